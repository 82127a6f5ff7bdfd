/*
 * Tests RulesPreferencePage.parse, which reads the parameter editor's "name=value" text against a
 * rule's parameter specs. The result is a map of typed values in order of first appearance. Text
 * that breaks a spec is refused with an exception.
 */
package io.lorlato.eclipse.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.api.EngineCapabilities;
import io.lorlato.api.RuleInfo;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The parameter editor's text, parsed against the rule's parameter specs. */
class RulesParametersTest {

    private static EngineCapabilities.ParameterInfo spec(String name, String type, Long min, Long max,
            String... allowed) {
        EngineCapabilities.ParameterInfo p = new EngineCapabilities.ParameterInfo();
        p.name = name;
        p.type = type;
        p.min = min;
        p.max = max;
        p.allowedValues = List.of(allowed);
        return p;
    }

    private static final RuleInfo RULE = new RuleInfo();

    static {
        RULE.id = "R1";
        // One spec per type: a bounded and an unbounded INTEGER, BOOLEAN, ENUM, ENUM_LIST, and
        // TEXT as free text.
        RULE.parameterSpecs = List.of(spec("limit", "INTEGER", 1L, 10L), spec("any", "INTEGER", null, null),
                spec("strict", "BOOLEAN", null, null), spec("kind", "ENUM", null, null, "a", "b"),
                spec("list", "ENUM_LIST", null, null, "a", "b"), spec("note", "TEXT", null, null));
    }

    @Test
    void valuesAreTypedByTheirSpec() {
        // Entries split on ";" or newline, and empty ones are skipped. The later limit=1 replaces
        // limit=10, but limit keeps its first position. List items are trimmed, blanks dropped and
        // duplicates kept. A text value splits only at its first "=", and an integer beyond int
        // range becomes a Long.
        Map<String, Object> typed = RulesPreferencePage.parse(
                "limit=10; any=-99999999999\nstrict=false;; kind=b; list=a, ,b,a; note= free = text ;limit=1", RULE);
        assertEquals(List.of("limit", "any", "strict", "kind", "list", "note"), List.copyOf(typed.keySet()));
        assertEquals(Map.of("limit", 1L, "any", -99999999999L, "strict", false, "kind", "b",
                "list", List.of("a", "b", "a"), "note", "free = text"), typed);
        // Blank text yields an empty map.
        assertEquals(Map.of(), RulesPreferencePage.parse(" \n ", RULE));
        // An empty list value yields an empty list, not a missing entry.
        assertEquals(List.of(), RulesPreferencePage.parse("list=", RULE).get("list"));
    }

    @Test
    void valuesOutsideTheSpecAreRejected() {
        // Each is refused: 0 and 11 lie outside 1..10, "x" is no number, and "True" fails though
        // "false" passed above. "c" is not allowed, "other" has no spec, the name is empty, or "="
        // is missing.
        for (String bad : List.of("limit=0", "limit=11", "limit=x", "strict=True", "kind=c", "list=a,c",
                "other=1", "=5", "limit")) {
            // The rejection message is looked up in the language preference, which outside the running
            // platform fails as a class-initialisation error; either way the text is not accepted.
            Throwable t = assertThrows(Throwable.class, () -> RulesPreferencePage.parse(bad, RULE), bad);
            assertTrue(t instanceof IllegalArgumentException || t instanceof LinkageError, bad + ": " + t);
        }
    }
}
