// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import io.lorlato.api.Finding;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.RpcException;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inline suppressions: {@code // lorlato:suppress RULE-ID reason="..." until=YYYY-MM-DD} on a comment line
 * right above a finding's method or type (where the plug-in inserts it) or above the finding's own line.
 * Until the date has passed the finding is kept but not effective; afterwards it counts again, and its
 * suppression says it expired.
 */
public final class Suppressions {
    public static final String KIND = "INLINE";
    private static final Pattern DIRECTIVE = Pattern.compile(
            "lorlato:suppress\\s+([A-Z][A-Z0-9]*(?:-[A-Z0-9]+)*)"
                    + "(?:\\s+reason=\"((?:[^\"\\\\]|\\\\.)*)\")?(?:\\s+until=(\\S+))?");

    private Suppressions() {
    }

    /** {@code suppression/inlineText}: the comment line that suppresses the rule where it is inserted. */
    public static Messages.GenericResult inlineText(Messages.InlineSuppressionParams p) throws RpcException {
        if (p.ruleId == null || !Rule.ID.matcher(p.ruleId).matches()) {
            throw new RpcException(-32602, "not a rule id: " + p.ruleId);
        }
        if (p.reason == null || p.reason.isBlank()) {
            throw new RpcException(-32602, "a suppression needs a reason");
        }
        if (p.until != null) {
            try {
                LocalDate.parse(p.until);
            } catch (DateTimeParseException e) {
                throw new RpcException(-32602, "until is no date of the form YYYY-MM-DD: " + p.until);
            }
        }
        // One line, and a quote or backslash cannot end the reason early.
        String reason = p.reason.strip().replaceAll("\\s+", " ").replace("\\", "\\\\").replace("\"", "\\\"");
        String text = "// lorlato:suppress " + p.ruleId + " reason=\"" + reason + "\""
                + (p.until == null ? "" : " until=" + p.until);
        Messages.GenericResult r = new Messages.GenericResult();
        r.ok = true;
        r.message = "insert above the method or line of the finding";
        r.data.put("text", text);
        r.data.put("ruleId", p.ruleId);
        r.data.put("until", p.until);
        return r;
    }

    /**
     * The suppression of a rule at an offset: the comment lines right above the finding's line and above each
     * member around it are searched, innermost first. Null when none names the rule.
     */
    public static Finding.Suppression find(Source src, String ruleId, int offset, LocalDate today) {
        List<Integer> lines = new ArrayList<>();
        lines.add(src.line(offset));
        src.containers(offset).forEach(m -> lines.add(src.line(m.start)));
        for (int line : lines) {
            for (int above = line - 1; above >= 1 && src.lineText(above).strip().startsWith("//"); above--) {
                Matcher m = DIRECTIVE.matcher(src.lineText(above));
                if (m.find() && m.group(1).equals(ruleId)) {
                    return suppression(m.group(2), m.group(3), today);
                }
            }
        }
        return null;
    }

    private static Finding.Suppression suppression(String reason, String until, LocalDate today) {
        Finding.Suppression s = new Finding.Suppression();
        s.kind = KIND;
        s.reason = reason == null ? "" : reason.replace("\\\"", "\"").replace("\\\\", "\\");
        if (until == null) {
            s.status = "ACTIVE";
        } else {
            try {
                // The named day is still covered; the day after, the finding counts again.
                s.status = today.isAfter(LocalDate.parse(until)) ? "EXPIRED since " + until : "ACTIVE until " + until;
            } catch (DateTimeParseException e) {
                s.status = "INVALID until=" + until;
            }
        }
        return s;
    }

    /** Whether the suppression still takes the finding out of the results. */
    public static boolean holds(Finding.Suppression s) {
        return s != null && s.status.startsWith("ACTIVE");
    }
}
