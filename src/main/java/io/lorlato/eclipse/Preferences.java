package io.lorlato.eclipse;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import io.lorlato.api.ReviewRequest;
import io.lorlato.api.protocol.ProtocolJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Per-workspace configuration. Instance scope wins; the default scope is the fallback.
 */
public final class Preferences {

    public static final String JAVA_EXECUTABLE = "javaExecutable";
    public static final String REVIEW_ON_SAVE = "reviewOnSave";
    public static final String DEBOUNCE_MS = "debounceMillis";
    public static final String INCLUDE_UNSAVED = "includeUnsavedBuffers";
    public static final String LOCALE = "locale";
    public static final String ENGINE_HEAP_MB = "engineHeapMb";
    public static final String SAVE_MAX_FILES = "saveMaxFiles";
    public static final String SHOW_FINDINGS_VIEW = "showFindingsView";
    // Path globs excluded from review, one per line.
    public static final String EXCLUDE = "exclude";
    // The per-rule settings, as one JSON document.
    public static final String RULE_SETTINGS = "ruleSettings";
    public static final String OPEN_REPORT = "openReport";
    public static final String REPORT_DIRECTORY = "reportDirectory";
    // Switches turning whole rule groups off.
    public static final String GROUP_GENERAL = "ruleGroupGeneral";
    public static final String GROUP_PERFORMANCE = "ruleGroupPerformance";
    public static final String GROUP_SECURITY = "ruleGroupSecurity";

    /** Preference switch to the engine's rule-group id. */
    public static final Map<String, String> GROUPS = Map.of(
            GROUP_GENERAL, "GENERAL",
            GROUP_PERFORMANCE, "PERFORMANCE",
            GROUP_SECURITY, "SECURITY");

    /** The profile level; empty is unset. */
    public static final String LEVEL = "level";
    /** The custom level's name; empty is unset. */
    public static final String CUSTOM_LEVEL = "customLevel";

    private Preferences() {
    }

    /**
     * Read on every call, not cached, so a changed preference applies on the next read.
     */
    private static IEclipsePreferences node() {
        return InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID);
    }

    private static IEclipsePreferences defaults() {
        return DefaultScope.INSTANCE.getNode(Activator.PLUGIN_ID);
    }

    public static String javaExecutable() {
        // The literal fallback only applies if the initializer has not seeded the default scope;
        // it must match the value seeded there.
        return node().get(JAVA_EXECUTABLE, defaults().get(JAVA_EXECUTABLE, ""));
    }

    public static boolean reviewOnSave() {
        return node().getBoolean(REVIEW_ON_SAVE, defaults().getBoolean(REVIEW_ON_SAVE, true));
    }

    public static int debounceMillis() {
        // Floored at 100 ms: a stored 0 or a negative number reads as 100.
        return Math.max(100, node().getInt(DEBOUNCE_MS, defaults().getInt(DEBOUNCE_MS, 500)));
    }

    public static boolean includeUnsaved() {
        return node().getBoolean(INCLUDE_UNSAVED,
                defaults().getBoolean(INCLUDE_UNSAVED, false));
    }

    /** The engine JVM's heap size in MB, at least 256. */
    public static int engineHeapMb() {
        // Floored at 256; values below it, such as 128, read as 256.
        return Math.max(256, node().getInt(ENGINE_HEAP_MB, defaults().getInt(ENGINE_HEAP_MB, 1536)));
    }

    /** The cap on files per save-triggered review, at least 1. */
    public static int saveMaxFiles() {
        return Math.max(1, node().getInt(SAVE_MAX_FILES, defaults().getInt(SAVE_MAX_FILES, 30)));
    }

    /** Whether the Findings view is shown after a review. */
    public static boolean showFindingsView() {
        return node().getBoolean(SHOW_FINDINGS_VIEW,
                defaults().getBoolean(SHOW_FINDINGS_VIEW, true));
    }

    /** Whether a report is opened after a review. */
    public static boolean openReport() {
        return node().getBoolean(OPEN_REPORT, defaults().getBoolean(OPEN_REPORT, true));
    }

    /** Where reports land; empty means lorlato-reports under the home folder. */
    public static java.nio.file.Path reportDirectory() {
        // Stripped so a whitespace-only entry also means the default folder.
        String raw = node().get(REPORT_DIRECTORY, defaults().get(REPORT_DIRECTORY, "")).strip();
        return raw.isEmpty() ? defaultReportDirectory() : java.nio.file.Path.of(raw);
    }

    public static java.nio.file.Path defaultReportDirectory() {
        return java.nio.file.Path.of(System.getProperty("user.home"), "lorlato-reports");
    }

    /**
     * The configured excludes, one glob per line. “#” lines and blanks are ignored.
     */
    public static List<String> excludes() {
        List<String> out = new ArrayList<>();
        // \R splits on \n, \r\n and \r alike.
        for (String line : node().get(EXCLUDE, defaults().get(EXCLUDE, "")).split("\\R")) {
            String glob = line.strip();
            if (!glob.isEmpty() && !glob.startsWith("#")) {
                out.add(glob);
            }
        }
        return out;
    }

    /**
     * The 1-based line of the first glob that is not a relative, slash-separated pattern, or 0 when
     * all are legal. Leading slashes, backslashes, drive letters, empty segments and "." or ".."
     * segments are rejected.
     */
    public static int excludeProblem(String text) {
        String[] lines = text.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            String glob = lines[i].strip();
            if (glob.isEmpty() || glob.startsWith("#")) {
                continue;
            }
            // The drive-letter pattern catches "C:..." forms; "//" catches an empty segment
            // between slashes.
            boolean bad = glob.startsWith("/") || glob.contains("\\")
                    || glob.matches("^[A-Za-z]:.*") || glob.contains("//");
            for (String segment : glob.split("/")) {
                bad |= segment.equals("..") || segment.equals(".");
            }
            if (bad) {
                return i + 1;
            }
        }
        return 0;
    }

    /** The per-rule settings; an empty map when nothing is set or they cannot be read. */
    public static Map<String, ReviewRequest.RuleSetting> ruleSettings() {
        // Instance scope only; the default scope seeds no rule settings.
        String json = node().get(RULE_SETTINGS, "");
        if (json.isBlank()) {
            return new LinkedHashMap<>();
        }
        try {
            // LinkedHashMap keeps the rules in document order.
            return ProtocolJson.mapper().readValue(
                    json, new TypeReference<LinkedHashMap<String, ReviewRequest.RuleSetting>>() { });
        } catch (IOException e) {
            Activator.error(
                    "LorlaTo: rule settings cannot be read; using the rule packages' settings", e);
            return new LinkedHashMap<>();
        }
    }

    public static void setRuleSettings(Map<String, ReviewRequest.RuleSetting> settings) {
        IEclipsePreferences prefs = node();
        try {
            // An empty map removes the key rather than storing "{}", so it reads back as unset.
            if (settings.isEmpty()) {
                prefs.remove(RULE_SETTINGS);
            } else {
                prefs.put(RULE_SETTINGS, ProtocolJson.mapper().writeValueAsString(settings));
            }
            // Flushed at once; a failure is only logged, and the in-memory value stays set.
            prefs.flush();
        } catch (JsonProcessingException | org.osgi.service.prefs.BackingStoreException e) {
            Activator.error("LorlaTo: rule settings not saved", e);
        }
    }

    /** The settings this surface sends, every review; empty lists and maps are sent as null. */
    public static void applyTo(ReviewRequest.ProjectDescriptor descriptor) {
        // Read fresh for each request, so edits apply to the next review.
        List<String> exclude = excludes();
        descriptor.exclude = exclude.isEmpty() ? null : exclude;
        Map<String, ReviewRequest.RuleSetting> rules = ruleSettings();
        descriptor.ruleSettings = rules.isEmpty() ? null : rules;
        List<String> off = disabledRuleGroups();
        descriptor.disabledRuleGroups = off.isEmpty() ? null : off;
    }

    /** The rule groups this surface has switched off. */
    public static List<String> disabledRuleGroups() {
        List<String> off = new ArrayList<>();
        // Fixed order keeps the sent list stable; a missing switch counts as on.
        for (String key : List.of(GROUP_GENERAL, GROUP_PERFORMANCE, GROUP_SECURITY)) {
            if (!node().getBoolean(key, defaults().getBoolean(key, true))) {
                off.add(GROUPS.get(key));
            }
        }
        return off;
    }

    /** The plugin's own display language, resolved to a concrete tag. */
    public static String locale() {
        String tag = node().get(LOCALE, defaults().get(LOCALE, "system"));
        // "system" resolves to the JVM default, e.g. "en-US"; any other stored tag is returned
        // unchanged.
        return "system".equals(tag) ? java.util.Locale.getDefault().toLanguageTag() : tag;
    }

    /** Seeds the defaults so every key has a known type from the first read. */
    public static final class Initializer extends AbstractPreferenceInitializer {

        @Override
        public void initializeDefaultPreferences() {
            // These values must match the literal fallbacks in the getters above.
            IEclipsePreferences defaultNode = defaults();
            defaultNode.put(JAVA_EXECUTABLE, "");
            defaultNode.putBoolean(REVIEW_ON_SAVE, true);
            defaultNode.putInt(DEBOUNCE_MS, 500);
            defaultNode.putBoolean(INCLUDE_UNSAVED, false);
            defaultNode.put(LOCALE, "system");
            defaultNode.putInt(ENGINE_HEAP_MB, 1536);
            defaultNode.putInt(SAVE_MAX_FILES, 30);
            defaultNode.putBoolean(SHOW_FINDINGS_VIEW, true);
            defaultNode.put(EXCLUDE, "");
            defaultNode.putBoolean(OPEN_REPORT, true);
            defaultNode.put(REPORT_DIRECTORY, "");
            // Three group switches, all on.
            defaultNode.putBoolean(GROUP_GENERAL, true);
            defaultNode.putBoolean(GROUP_PERFORMANCE, true);
            defaultNode.putBoolean(GROUP_SECURITY, true);
            // Audit level: empty = no override.
            defaultNode.put(LEVEL, "");
            defaultNode.put(CUSTOM_LEVEL, "");
        }
    }
}
