/*
 * Exports and imports a chosen subset of the instance-scope preferences as a UTF-8 text file: a
 * header, a comment line, then key=value lines in the order of ALL, with backslashes, carriage
 * returns and line feeds escaped so multi-line values such as exclude globs stay on one line.
 * Import rejects any file whose first line is not the header. Otherwise it parses every key=value
 * line, then checks each key that is both requested and present against its type and range before
 * writing it. It records applied and skipped keys and flushes once at the end.
 */
package io.lorlato.eclipse;

import com.fasterxml.jackson.core.type.TypeReference;

import io.lorlato.api.protocol.ProtocolJson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Portable LorlaTo settings as plain key=value lines under a header line.
 *
 * The Java runtime path and the report directory are left out: they are paths of one computer.
 */
public final class SettingsFile {

    /**
     * Import compares the first line against this after removing a byte-order mark and surrounding
     * whitespace.
     */
    public static final String HEADER = "# LorlaTo settings";

    // The exportable keys, in file order.
    public static final List<String> ALL = List.of(
            Preferences.LOCALE, Preferences.ENGINE_HEAP_MB, Preferences.REVIEW_ON_SAVE,
            Preferences.DEBOUNCE_MS, Preferences.SAVE_MAX_FILES, Preferences.INCLUDE_UNSAVED,
            Preferences.SHOW_FINDINGS_VIEW, Preferences.OPEN_REPORT,
            Preferences.GROUP_GENERAL, Preferences.GROUP_PERFORMANCE, Preferences.GROUP_SECURITY,
            Preferences.EXCLUDE, Preferences.RULE_SETTINGS);
    // Just the per-rule settings.
    public static final List<String> RULES = List.of(Preferences.RULE_SETTINGS);

    private SettingsFile() {
    }

    /**
     * These keys accept only the exact text true or false.
     */
    private static final Set<String> BOOLEANS = Set.of(Preferences.REVIEW_ON_SAVE,
            Preferences.INCLUDE_UNSAVED, Preferences.SHOW_FINDINGS_VIEW, Preferences.OPEN_REPORT,
            Preferences.GROUP_GENERAL, Preferences.GROUP_PERFORMANCE, Preferences.GROUP_SECURITY);

    /** Writes the chosen keys and returns the number of entries written. */
    public static int export(Path file, Collection<String> keys) throws IOException {
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
        IEclipsePreferences defaults = DefaultScope.INSTANCE.getNode(Activator.PLUGIN_ID);
        List<String> lines = new ArrayList<>();
        lines.add(HEADER);
        // Starts with "#", so import skips this timestamp line like any comment.
        lines.add("# " + java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
                .format(java.time.LocalDateTime.now()) + ", Eclipse. Not included: the Java runtime "
                + "and the report folder (paths of one computer).");
        int written = 0;
        for (String key : ALL) {
            if (keys.contains(key)) {
                lines.add(key + "=" + escape(node.get(key, defaults.get(key, ""))));
                // Only keys that are both in ALL and chosen are counted; other chosen keys are
                // ignored.
                written++;
            }
        }
        // An existing file is overwritten.
        Files.write(file, lines, StandardCharsets.UTF_8);
        return written;
    }

    /** Applied and skipped keys, for the summary line after an import. */
    public static final class Imported {
        public final List<String> applied = new ArrayList<>();
        public final List<String> skipped = new ArrayList<>();
    }

    /** Null when the file does not start with the header; nothing is touched then. */
    public static Imported importFrom(Path file, Collection<String> keys) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        if (lines.isEmpty() || !lines.get(0).replace("\ufeff", "").strip().equals(HEADER)) {
            return null;
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : lines) {
            String trimmed = line.strip();
            int eq = trimmed.indexOf('=');
            // eq > 0 drops lines with no "=" and lines whose key would be empty; values split at
            // the first "=", so they may contain more, and a repeated key keeps its last value.
            if (!trimmed.isEmpty() && !trimmed.startsWith("#") && eq > 0) {
                // Whitespace is stripped after unescaping, so escaped leading or trailing line
                // breaks are lost.
                values.put(trimmed.substring(0, eq).strip(), unescape(trimmed.substring(eq + 1)).strip());
            }
        }
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
        Imported result = new Imported();
        // Walking ALL ignores unknown keys in the file; a chosen key absent from the file is
        // neither applied nor skipped.
        for (String key : ALL) {
            String value = values.get(key);
            if (value == null || !keys.contains(key)) {
                continue;
            }
            if (!valid(key, value)) {
                result.skipped.add(key); // never let a bad file clear a setting
                continue;
            }
            // An empty rule-settings value removes the key, as Preferences.setRuleSettings does
            // for an empty map.
            if (key.equals(Preferences.RULE_SETTINGS) && value.isEmpty()) {
                node.remove(key);
                result.applied.add(key);
            } else {
                node.put(key, value);
                result.applied.add(key);
            }
        }
        try {
            // A single flush persists every applied key; a store failure surfaces as an
            // IOException.
            node.flush();
        } catch (org.osgi.service.prefs.BackingStoreException e) {
            throw new IOException(e.getMessage(), e);
        }
        return result;
    }

    /** Parses a rule-settings document; an empty map for empty text, null when it cannot be read. */
    public static Map<String, io.lorlato.api.ReviewRequest.RuleSetting> ruleSettings(String json) {
        try {
            // Empty text counts as valid, so an import can clear the rule settings.
            return json.isEmpty()
                    ? new LinkedHashMap<>()
                    : ProtocolJson.mapper().readValue(json,
                            new TypeReference<LinkedHashMap<String, io.lorlato.api.ReviewRequest.RuleSetting>>() {
                            });
        } catch (IOException e) {
            // Null lets valid turn an unreadable document into a skipped key.
            return null;
        }
    }

    private static boolean valid(String key, String value) {
        if (BOOLEANS.contains(key)) {
            return value.equals("true") || value.equals("false");
        }
        return switch (key) {
            // Only these four tags are accepted.
            case Preferences.LOCALE -> Set.of("system", "zh", "ja", "en").contains(value);
            case Preferences.ENGINE_HEAP_MB -> integer(value, 256, 1_048_576);
            case Preferences.SAVE_MAX_FILES -> integer(value, 1, 100_000);
            case Preferences.DEBOUNCE_MS -> integer(value, 0, 600_000);
            case Preferences.EXCLUDE -> Preferences.excludeProblem(value) == 0;
            case Preferences.RULE_SETTINGS -> ruleSettings(value) != null;
            // Every key in ALL is covered by BOOLEANS or a case above, so only keys outside it
            // reach false.
            default -> false;
        };
    }

    /**
     * Both bounds are inclusive: for the heap, "1536" passes, while "128" and "1.5" fail.
     */
    private static boolean integer(String value, int min, int max) {
        try {
            int number = Integer.parseInt(value);
            return number >= min && number <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static String escape(String value) {
        // Backslashes are doubled first, so the backslashes added for CR and LF are not doubled
        // again.
        return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    static String unescape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A trailing lone backslash is kept as is; any other escaped character yields itself,
            // so a doubled backslash becomes one.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                sb.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
