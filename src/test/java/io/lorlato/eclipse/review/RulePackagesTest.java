/*
 * Tests how the helpers that read a rule-package import result behave. A failed import arrives as
 * untyped JSON under data.report, and unsignedOnly decides from it whether to offer a local-draft
 * retry. The typed ValidationReport is turned into capped dialog lines by issues. The active
 * packages of a RulesStatus are joined into one line by active.
 */
package io.lorlato.eclipse.review;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.RulesStatus;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.Messages;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Reading an import's report: the local-draft offer and the dialog texts. */
class RulePackagesTest {

    /**
     * Only severity and code matter to the untrusted check, so the message is a fixed placeholder.
     */
    private static Map<String, Object> issue(String severity, String code) {
        return Map.of("severity", severity, "code", code, "message", "m");
    }

    /** A failed import as the engine sends it: the report as untyped JSON under data.report. */
    @SafeVarargs
    private static Messages.GenericResult failedImport(Map<String, Object>... issues) {
        Messages.GenericResult r = new Messages.GenericResult();
        r.ok = false;
        // Each issue goes into the list in argument order, inside a report whose own ok is false.
        r.data.put("report", Map.of("ok", false, "issues", List.of(issues)));
        return r;
    }

    @Test
    void unsignedOnlyWhenEveryErrorIsAnUntrustedPackage() {
        Map<String, Object> untrusted = issue("ERROR", "PACKAGE_UNTRUSTED");
        // A warning next to the untrusted error does not spoil the offer, since only ERROR issues
        // are weighed.
        assertTrue(RulePackages.unsignedOnly(failedImport(issue("WARNING", "RULE_TEST_FAILED"), untrusted)));
        // Any other ERROR code, here MANIFEST_INVALID, withdraws the offer.
        assertFalse(RulePackages.unsignedOnly(failedImport(untrusted, issue("ERROR", "MANIFEST_INVALID"))));
        // PACKAGE_UNTRUSTED at WARNING is not enough: an ERROR with that code is required.
        assertFalse(RulePackages.unsignedOnly(failedImport(issue("WARNING", "PACKAGE_UNTRUSTED"))));
        Messages.GenericResult imported = failedImport(untrusted);
        // An import that succeeded gets no offer, even though its report still holds the untrusted
        // error.
        imported.ok = true;
        assertFalse(RulePackages.unsignedOnly(imported));
        // A result with no report under data yields false rather than failing.
        assertFalse(RulePackages.unsignedOnly(new Messages.GenericResult()));
    }

    private static ValidationReport.Issue typed(Severity severity, ErrorCode code, String file, String message) {
        ValidationReport.Issue i = new ValidationReport.Issue();
        i.severity = severity;
        i.code = code;
        i.file = file;
        i.message = message;
        return i;
    }

    @Test
    void issuesShowAtMostMaxLinesThenAnEllipsis() {
        ValidationReport report = new ValidationReport();
        report.issues.add(typed(Severity.ERROR, ErrorCode.MANIFEST_INVALID, "manifest.json", "no rules"));
        report.issues.add(typed(Severity.WARNING, ErrorCode.RULE_TEST_FAILED, null, "bad fixture"));
        // Each line reads "- SEVERITY CODE file: message"; a null file drops the file and its
        // space. Lines are joined by newlines with no trailing one.
        String two = "- ERROR MANIFEST_INVALID manifest.json: no rules\n- WARNING RULE_TEST_FAILED: bad fixture";
        assertEquals(two, RulePackages.issues(report, 2));
        report.issues.add(typed(Severity.INFO, ErrorCode.INTERNAL_ERROR, null, "x"));
        // A third issue exceeds the cap of 2, so the first two lines stay and a separate "..."
        // line is added.
        assertEquals(two + "\n...", RulePackages.issues(report, 2));
        // A null report gives the empty string.
        assertEquals("", RulePackages.issues(null, 2));
    }

    @Test
    void activePackagesReadAsIdVersionAndTrust() {
        RulesStatus status = new RulesStatus();
        for (String[] p : List.of(new String[] {"base", "1.0", "TRUSTED"}, new String[] {"draft", "0.1", "LOCAL_DRAFT"})) {
            RulesStatus.PackageInfo info = new RulesStatus.PackageInfo();
            info.packageId = p[0];
            info.packageVersion = p[1];
            info.trust = p[2];
            status.active.add(info);
        }
        // Each package reads "id version (trust)", joined by ", " in list order.
        assertEquals("base 1.0 (TRUSTED), draft 0.1 (LOCAL_DRAFT)", RulePackages.active(status));
    }
}
