/*
 * Exercises SettingsFile's static helpers and Preferences.excludeProblem without a running
 * workbench. Escaping is checked by round trips, the import gate by files written into a JUnit
 * temporary directory, and the private value check through reflection.
 */
package io.lorlato.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lorlato.api.ReviewRequest;
import io.lorlato.api.Severity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The settings file: one-line escaping, the header gate and which values an import may apply. */
class SettingsFileTest {

    @Test
    void escapedValuesStayOnOneLineAndReadBackUnchanged() {
        // The values cover \n and \r\n line breaks, backslashes inside and at the very end of a
        // value, and repeated equals signs.
        for (String value : List.of("**/gen/**\n# old\r\ntarget/**", "C:\\new\\readme", "ends with \\", "a=b=c")) {
            String escaped = SettingsFile.escape(value);
            // No escaped value may hold a line break, so one value never spans two lines of the
            // file.
            assertFalse(escaped.contains("\n") || escaped.contains("\r"), escaped);
            assertEquals(value, SettingsFile.unescape(escaped));
        }
        // A hand-edited file: a lone trailing backslash is kept, other escapes stand for the character.
        assertEquals("xt\\", SettingsFile.unescape("\\x\\t\\"));
    }

    @Test
    void importRefusesAFileWithoutTheHeader(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("settings.properties");
        // The header is present but follows another line, and the file is still refused; the empty
        // file below is refused too.
        Files.writeString(file, "locale=en\n" + SettingsFile.HEADER + "\n");
        assertNull(SettingsFile.importFrom(file, SettingsFile.ALL));
        Files.writeString(file, "");
        assertNull(SettingsFile.importFrom(file, SettingsFile.ALL));
    }

    @Test
    void ruleSettingsParseOrReportUnreadableText() {
        // Empty text gives an empty map but unparseable JSON gives null, so a caller can tell "no
        // settings" from "unreadable".
        assertEquals(Map.of(), SettingsFile.ruleSettings(""));
        assertNull(SettingsFile.ruleSettings("{broken"));
        Map<String, ReviewRequest.RuleSetting> read = SettingsFile.ruleSettings(
                "{\"R2\":{\"enabled\":false},\"R1\":{\"severity\":\"ERROR\",\"parameters\":{\"max\":5}}}");
        // The keys keep the order of the JSON text, R2 before R1, rather than being sorted.
        assertEquals(List.of("R2", "R1"), List.copyOf(read.keySet()));
        assertEquals(Boolean.FALSE, read.get("R2").enabled);
        assertEquals(Severity.ERROR, read.get("R1").severity);
        // The parameter comes back as some Number, so intValue compares it whatever numeric type
        // the parser chose.
        assertEquals(5, ((Number) read.get("R1").parameters.get("max")).intValue());
    }

    /** The import's value check (private; the import itself needs the running platform's preferences). */
    private static boolean valid(String key, String value) throws Exception {
        // The method is static, so invoke takes a null receiver.
        Method m = SettingsFile.class.getDeclaredMethod("valid", String.class, String.class);
        m.setAccessible(true);
        return (boolean) m.invoke(null, key, value);
    }

    @Test
    void importAppliesOnlyValuesTheSettingCanHold() throws Exception {
        assertTrue(valid(Preferences.GROUP_SECURITY, "false"));
        // Booleans are case-sensitive: "false" passes but "True" does not.
        assertFalse(valid(Preferences.REVIEW_ON_SAVE, "True"));
        assertTrue(valid(Preferences.LOCALE, "ja"));
        assertFalse(valid(Preferences.LOCALE, "de"));
        assertTrue(valid(Preferences.ENGINE_HEAP_MB, "256"));
        // 256 passes and 255 does not, so the heap's lower bound lies between them.
        assertFalse(valid(Preferences.ENGINE_HEAP_MB, "255"));
        assertFalse(valid(Preferences.SAVE_MAX_FILES, "0"));
        // The file limit is bounded at both ends: zero and 100001 are both refused.
        assertFalse(valid(Preferences.SAVE_MAX_FILES, "100001"));
        assertTrue(valid(Preferences.DEBOUNCE_MS, "0"));
        // A debounce of zero is allowed, but the value must be a whole number.
        assertFalse(valid(Preferences.DEBOUNCE_MS, "1.5"));
        assertTrue(valid(Preferences.EXCLUDE, "**/generated/**\n# note"));
        // One line that climbs out with ../ makes the whole exclude text invalid, although its
        // first line is fine.
        assertFalse(valid(Preferences.EXCLUDE, "src/**\n../other/**"));
        assertTrue(valid(Preferences.RULE_SETTINGS, ""));
        assertFalse(valid(Preferences.RULE_SETTINGS, "{broken"));
        // Paths of one computer are never exported, so they are never imported either.
        assertFalse(valid(Preferences.JAVA_EXECUTABLE, "/usr/bin/java"));
        assertFalse(valid(Preferences.REPORT_DIRECTORY, "/tmp"));
    }

    @Test
    void excludeProblemGivesTheLineOfTheFirstIllegalGlob() {
        // Zero means no problem; the blank line and the comment line holding a slash are not
        // checked as globs.
        assertEquals(0, Preferences.excludeProblem("**/generated/**\n\n# /not a glob\nsrc/*.xml"));
        assertEquals(0, Preferences.excludeProblem(""));
        // Blank and comment lines still count, and \r\n separates lines.
        assertEquals(3, Preferences.excludeProblem("a/**\r\n# x\r\n/abs/**\r\n../b"));
        for (String bad : List.of("/abs", "a\\b", "C:/x", "a//b", "../x", "a/./b", "a/..")) {
            assertEquals(1, Preferences.excludeProblem(bad), bad);
        }
    }
}
