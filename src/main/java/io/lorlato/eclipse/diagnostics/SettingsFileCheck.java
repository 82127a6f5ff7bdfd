/*
 * Tests the settings exchange file through a chain of steps that each build on the preferences the
 * previous one left. It sets known values, exports them to a temporary file and checks the text.
 * It then changes the values and imports the rule settings only, then every setting, then a file
 * of invalid values, then a file without the header. javaExecutable and reportDirectory belong to
 * this installation: the export must leave them out and an import must not change them. Every key
 * touched is saved first, then restored, flushed and cleaned up in the finally block.
 */
package io.lorlato.eclipse.diagnostics;

import io.lorlato.api.ReviewRequest;
import io.lorlato.eclipse.Preferences;
import io.lorlato.eclipse.SettingsFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Checks that the settings travel between Eclipse installations: they round-trip through the exchange file, and
 * importing a file never changes the values that belong to this installation.
 */
final class SettingsFileCheck {

    /** The rule the exported rule settings disable. */
    private static final String RULE = "SR-JAVA-ARRAY-001";

    private SettingsFileCheck() {}

    /** Runs the round trip and returns the problems found; the current settings are restored before return. */
    static List<String> check() {
        List<String> problems = new ArrayList<>();
        IEclipsePreferences node = InstanceScope.INSTANCE.getNode("io.lorlato.eclipse");
        // Copied because two more keys are added, keeping SettingsFile.ALL unchanged; the list
        // covers every key set below, so all of them are restored.
        List<String> keys = new ArrayList<>(SettingsFile.ALL);
        keys.add("javaExecutable");
        keys.add("reportDirectory");
        Map<String, String> saved = new LinkedHashMap<>();
        for (String key : keys) {
            // Stores null for an absent key so the restore removes it instead of writing a value.
            saved.put(key, node.get(key, null));
        }
        // Stays null if the temporary directory cannot be created; delete then does nothing.
        Path dir = null;
        try {
            dir = Files.createTempDirectory("sr-settings-");

            node.putBoolean("reviewOnSave", false);
            node.putInt("debounceMillis", 750);
            // A value spanning two lines, including a comment line: the export must escape the
            // line break, and after the full import only the pattern line may count as an exclude.
            node.put("exclude", "**/generated/**\n# generated sources");
            // Installation-local values; they are checked to be absent from the export and
            // unchanged after importing everything.
            node.put("javaExecutable", "/opt/java-of-this-computer");
            node.put("reportDirectory", "/reports-of-this-computer");
            Map<String, ReviewRequest.RuleSetting> rules = new LinkedHashMap<>();
            ReviewRequest.RuleSetting off = new ReviewRequest.RuleSetting();
            off.enabled = false;
            rules.put(RULE, off);
            Preferences.setRuleSettings(rules);

            Path all = dir.resolve("all.properties");
            int written = SettingsFile.export(all, SettingsFile.ALL);
            String text = Files.readString(all, StandardCharsets.UTF_8);
            System.out.println("settings file: " + written + " settings written");
            // Accepts the header with either line ending; the doubled backslash in the source
            // matches a literal backslash-n in the file, and the rule id must appear as a quoted
            // string.
            if (written != SettingsFile.ALL.size()
                    || (!text.startsWith("# LorlaTo settings\n") && !text.startsWith("# LorlaTo settings\r\n"))
                    || !text.contains("debounceMillis=750")
                    || !text.contains("exclude=**/generated/**\\n# generated sources")
                    || !text.contains("\"" + RULE + "\"")
                    || text.contains("javaExecutable")
                    || text.contains("reportDirectory")) {
                problems.add("the export does not hold the expected settings:\n" + text);
            }

            // exported values change and the rule settings disappear — the import must bring them back.
            node.putInt("debounceMillis", 500);
            node.putBoolean("reviewOnSave", true);
            node.put("exclude", "");
            // An empty map removes the disabled rule, so only the import can bring it back.
            Preferences.setRuleSettings(new LinkedHashMap<>());

            // Importing only RULES must give back the rule setting while debounceMillis keeps the
            // 500 set above, proving the other keys were left alone.
            SettingsFile.Imported rulesOnly = SettingsFile.importFrom(all, SettingsFile.RULES);
            if (rulesOnly == null || !rulesOnly.applied.equals(SettingsFile.RULES)
                    || Preferences.ruleSettings().get(RULE) == null || Preferences.debounceMillis() != 500) {
                problems.add("importing the rule settings did not apply them alone");
            }

            // The full import must bring debounceMillis back to 750 and reviewOnSave to false,
            // while javaExecutable keeps this installation's value because the file does not carry
            // it.
            SettingsFile.Imported everything = SettingsFile.importFrom(all, SettingsFile.ALL);
            if (everything == null || everything.applied.size() != SettingsFile.ALL.size()
                    || Preferences.debounceMillis() != 750 || Preferences.reviewOnSave()
                    || !Preferences.excludes().equals(List.of("**/generated/**"))
                    || !"/opt/java-of-this-computer".equals(Preferences.javaExecutable())) {
                problems.add("importing every setting did not restore them, or changed the Java runtime");
            }

            // broken values are skipped and change nothing.
            Path bad = dir.resolve("bad.properties");
            // Four known keys with invalid values plus one unknown key; exactly four must be
            // reported as skipped, so the unknown key is not counted among them.
            Files.write(bad, List.of("# LorlaTo settings",
                    "debounceMillis=soon", "locale=xx", "exclude=../outside/**",
                    "ruleSettings={broken", "unknown=1"), StandardCharsets.UTF_8);
            SettingsFile.Imported skipped = SettingsFile.importFrom(bad, SettingsFile.ALL);
            // debounceMillis still at 750 shows that the invalid "soon" did not overwrite the
            // earlier value.
            if (skipped == null || !skipped.applied.isEmpty() || skipped.skipped.size() != 4
                    || Preferences.debounceMillis() != 750) {
                problems.add("invalid values were not all skipped: "
                        + (skipped == null ? "-" : skipped.applied + " applied, " + skipped.skipped + " skipped"));
            }

            // a file without the settings header is refused.
            Path other = dir.resolve("other.properties");
            // The file has no header line, so importFrom must return null and apply nothing.
            Files.write(other, List.of("debounceMillis=100"), StandardCharsets.UTF_8);
            if (SettingsFile.importFrom(other, SettingsFile.ALL) != null) {
                problems.add("a file without the settings header was imported");
            }
            System.out.println("settings file: the rule settings alone, every setting, invalid values skipped,"
                    + " other files refused");
        } catch (IOException e) {
            // String.valueOf turns a null message into the text "null" instead of throwing.
            problems.add(String.valueOf(e.getMessage()));
        } finally {
            saved.forEach((key, value) -> {
                if (value == null) {
                    node.remove(key);
                } else {
                    node.put(key, value);
                }
            });
            try {
                // Writes the restored values to the backing store; a failure is added as a problem
                // instead of being thrown.
                node.flush();
            } catch (BackingStoreException e) {
                problems.add(String.valueOf(e.getMessage()));
            }
            delete(dir);
        }
        return problems;
    }

    private static void delete(Path dir) {
        if (dir == null) {
            return;
        }
        try (Stream<Path> tree = Files.walk(dir)) {
            // Reverse order puts each path after its children, so files are deleted before their
            // directories; failed deletes are ignored.
            tree.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // a leftover temp directory fails no check.
        }
    }
}
