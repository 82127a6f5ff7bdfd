package io.lorlato.eclipse.ui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The named review levels. {@link #QUICK} reviews few files on save with the general
 * rule group only, {@link #STANDARD} adds the performance and security groups and
 * {@link #THOROUGH} also reviews more files and includes unsaved buffers.
 *
 * <p>Every level is expressed over the {@linkplain #KEYS governed preference keys}.</p>
 *
 * <p>{@link #CUSTOM} is not a fourth level: it marks, in the {@code level} preference,
 * that the user chose their own values, which are remembered in the
 * {@code customLevel} preference.</p>
 */
enum ReviewLevel {
    /**
     * The arguments are saveMaxFiles, whether the performance and security groups are on, and
     * whether unsaved buffers are included.
     */
    QUICK(10, false, false),
    STANDARD(30, true, false),
    THOROUGH(200, true, true);

    static final String CUSTOM = "CUSTOM";

    /**
     * The preferences a level governs, in a fixed order.
     */
    static final List<String> KEYS = List.of("reviewOnSave", "saveMaxFiles", "includeUnsavedBuffers",
            "ruleGroupGeneral", "ruleGroupPerformance", "ruleGroupSecurity");

    private final int saveMaxFiles;

    private final boolean allGroups;

    private final boolean includeUnsaved;

    ReviewLevel(final int saveMaxFiles, final boolean allGroups, final boolean includeUnsaved) {
        this.saveMaxFiles = saveMaxFiles;
        this.allGroups = allGroups;
        this.includeUnsaved = includeUnsaved;
    }

    /** The preference values this level selects. */
    Map<String, String> settings() {
        // Entries go in KEYS order so the map lines up with snapshot. Map equality itself ignores
        // order.
        final Map<String, String> m = new LinkedHashMap<>();
        m.put("reviewOnSave", "true");
        m.put("saveMaxFiles", String.valueOf(saveMaxFiles));
        m.put("includeUnsavedBuffers", String.valueOf(includeUnsaved));
        m.put("ruleGroupGeneral", "true");
        m.put("ruleGroupPerformance", String.valueOf(allGroups));
        m.put("ruleGroupSecurity", String.valueOf(allGroups));
        return m;
    }

    /** Which named settings the current preferences fit, or {@code null} for customised. */
    static ReviewLevel current(final IPreferenceStore s) {
        // The custom selection is not a configuration, so it has no level.
        if (ReviewLevel.CUSTOM.equals(s.getString("level"))) {
            // A stored CUSTOM marker wins even when the current values happen to equal a level.
            return null;
        }
        final Map<String, String> now = snapshot(s);
        // Otherwise the level is recomputed from the current values rather than taken
        // from the stored marker.
        for (final ReviewLevel level : values()) {
            // Values are compared as strings, which works only because snapshot normalises them.
            // For example, QUICK matches only saveMaxFiles=10 with performance, security and
            // unsaved buffers all false.
            if (level.settings().equals(now)) {
                return level;
            }
        }
        return null;
    }

    /**
     * Applies this level's settings to the preference store and stores its name as the
     * selected level. The values being replaced are remembered first when they match no
     * level, so they can be chosen again as the custom selection.
     */
    void apply(final IPreferenceStore s) {
        // This must run before the new values are written, or the values being replaced would be
        // lost.
        rememberCustom(s);
        settings().forEach(s::setValue);
        s.setValue("level", name());
    }

    /**
     * Selects the custom settings: the remembered custom values, if complete, are
     * written back and the marker is stored.
     */
    static void chooseCustom(final IPreferenceStore s) {
        // Record what is being replaced before letting it go.
        rememberCustom(s);
        final Map<String, String> custom = custom(s);
        if (custom != null) {
            custom.forEach(s::setValue);
        }
        s.setValue("level", ReviewLevel.CUSTOM);
    }

    /**
     * Clears the stored level because something in {@link #KEYS} was changed outside of
     * this class, then remembers the current values if they match no level.
     */
    static void edited(final IPreferenceStore s) {
        // Clearing the marker first matters. With CUSTOM still stored, current would return null,
        // and values matching a level would overwrite the remembered custom record.
        s.setValue("level", "");
        rememberCustom(s);
    }

    /**
     * Parses the remembered custom values. Lines for other keys are ignored; returns
     * {@code null} unless every governed key is present, so an incomplete record is not
     * put back.
     */
    static Map<String, String> custom(final IPreferenceStore s) {
        final Map<String, String> values = new LinkedHashMap<>();
        // An empty record yields one empty line, which is skipped, so the result is null. A
        // repeated key keeps its last value.
        for (final String line : s.getString("customLevel").split("\\R")) {
            final int eq = line.indexOf('=');
            // eq > 0 skips lines with an empty key. The value is everything after the first '=',
            // so it may itself contain '='.
            if (eq > 0 && KEYS.contains(line.substring(0, eq))) {
                values.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return values.size() == KEYS.size() ? values : null;
    }

    /**
     * Stores the current values as {@code key=value} lines in {@code customLevel} when
     * they match no level.
     */
    private static void rememberCustom(final IPreferenceStore s) {
        if (current(s) == null) {
            final StringBuilder b = new StringBuilder();
            snapshot(s).forEach((key, value) -> b.append(key).append('=').append(value).append('\n'));
            // strip drops the trailing line break after the last key=value line.
            s.setValue("customLevel", b.toString().strip());
        }
    }

    /** The governed preferences as they stand now, by key. */
    static Map<String, String> snapshot(final IPreferenceStore s) {
        final Map<String, String> values = new LinkedHashMap<>();
        for (final String key : KEYS) {
            // Reading through getInt and getBoolean normalises the stored text, so it compares
            // equal to what settings() produces.
            values.put(key, key.equals("saveMaxFiles") ? String.valueOf(s.getInt(key))
                    : String.valueOf(s.getBoolean(key)));
        }
        return values;
    }

    /**
     * The governed preferences as strings, by key, together with the stored level and
     * the remembered custom values, so they can be put back with {@link #restore}.
     */
    static Map<String, String> saved(final IPreferenceStore s) {
        final Map<String, String> values = new LinkedHashMap<>();
        for (final String key : KEYS) {
            // Unlike snapshot, this keeps the raw strings, so restore writes back exactly what was
            // stored.
            values.put(key, s.getString(key));
        }
        values.put("level", s.getString("level"));
        values.put("customLevel", s.getString("customLevel"));
        return values;
    }

    /**
     * Puts back what {@link #saved} captured.
     */
    static void restore(final IPreferenceStore s, final Map<String, String> saved) {
        // The level and customLevel entries are written too, after the governed keys.
        saved.forEach(s::setValue);
    }

    /** The level's name in lower case. */
    String key() {
        // Locale.ROOT keeps the result independent of the default locale. For example, THOROUGH
        // gives thorough.
        return name().toLowerCase(Locale.ROOT);
    }
}
