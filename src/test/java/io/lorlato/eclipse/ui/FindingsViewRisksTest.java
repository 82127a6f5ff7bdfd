/*
 * Tests how FindingsView.risks turns a review's resolved findings into risks. The indexes in
 * resolvedGroups gather findings into one risk. Without groups, each finding stands alone.
 */
package io.lorlato.eclipse.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.lorlato.api.Finding;
import io.lorlato.api.ReviewResult;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The "Resolved since the older revision" pane's risks. */
class FindingsViewRisksTest {

    private static Finding finding(String rule, String path, int line) {
        Finding f = new Finding();
        f.ruleId = rule;
        f.path = path;
        f.primaryLocation = new Finding.Location();
        f.primaryLocation.range = new Finding.Range();
        f.primaryLocation.range.startLine = line;
        return f;
    }

    private static List<List<Finding>> risks(ReviewResult r) {
        return FindingsView.risks(r).stream().map(k -> k.findings).toList();
    }

    @Test
    void resolvedFindingsFormOneRiskPerGroupOrEachAlone() {
        Finding a = finding("R1", "b/B.java", 5);
        Finding b = finding("R2", "a/A.java", 9);
        Finding c = finding("R3", "a/A.java", 3);
        ReviewResult r = new ReviewResult();
        r.resolvedFindings = List.of(a, b, c);
        // The indexes null, 7 and -1 are out of reach and ignored. The group [5] then has no
        // finding and yields no risk.
        r.resolvedGroups = List.of(Arrays.asList(0, null, 2, 7, -1), List.of(5), List.of(1));
        List<FindingsView.Risk> grouped = FindingsView.risks(r);
        // Risks are ordered by the path and line of their first finding. [b] (a/A.java:9) comes
        // before [a, c] (b/B.java:5), though c sits at a/A.java:3. Inside a group, findings keep
        // index order.
        assertEquals(List.of(List.of(b), List.of(a, c)), grouped.stream().map(k -> k.findings).toList());
        // rules() joins the rule ids of a risk's findings with " + ".
        assertEquals("R1 + R3", grouped.get(1).rules());

        r.resolvedGroups = null;
        // Ungrouped findings sort by path and then line: c (a/A.java:3), b (a/A.java:9), a
        // (b/B.java:5).
        assertEquals(List.of(List.of(c), List.of(b), List.of(a)), risks(r));
        r.resolvedGroups = List.of();
        assertEquals(List.of(List.of(c), List.of(b), List.of(a)), risks(r));
        r.resolvedFindings = null;
        // Null resolved findings give an empty list, not an error.
        assertEquals(List.of(), risks(r));
    }
}
