/*
 * Tests ReviewLevel against a real JFace PreferenceStore. The six review settings are compared
 * with each level's values to detect the current level. The "level" key holds an explicit choice
 * or the custom marker. The "customLevel" key remembers the user's own values, so choosing custom
 * can bring them back after a level has overwritten them. Cancelling restores a saved baseline of
 * all of these.
 */
package io.lorlato.eclipse.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

/** How the main preference page detects, switches and rolls back review levels. */
class ReviewLevelTest {

    /** A store seeded with the defaults of Preferences.Initializer. */
    private static PreferenceStore store() {
        PreferenceStore s = new PreferenceStore();
        s.setDefault("reviewOnSave", true);
        s.setDefault("saveMaxFiles", 30);
        s.setDefault("includeUnsavedBuffers", false);
        s.setDefault("ruleGroupGeneral", true);
        s.setDefault("ruleGroupPerformance", true);
        s.setDefault("ruleGroupSecurity", true);
        // Both empty means no level was chosen and no own values are remembered.
        s.setDefault("level", "");
        s.setDefault("customLevel", "");
        return s;
    }

    @Test
    void ownValuesAreRememberedAcrossLevelChoicesAndChosenBackAsCustom() {
        PreferenceStore s = store();
        // With no choice stored, the defaults alone are recognised as STANDARD.
        assertEquals(ReviewLevel.STANDARD, ReviewLevel.current(s));
        s.setValue("ruleGroupSecurity", false);
        // After a hand edit that matches no level, current reports null.
        ReviewLevel.edited(s);
        assertNull(ReviewLevel.current(s));
        Map<String, String> mine = ReviewLevel.snapshot(s);

        // Applying a level writes its values and stores its name under "level".
        ReviewLevel.THOROUGH.apply(s);
        assertEquals(ReviewLevel.THOROUGH, ReviewLevel.current(s));
        assertEquals("THOROUGH", s.getString("level"));
        assertEquals(200, s.getInt("saveMaxFiles"));
        ReviewLevel.QUICK.apply(s);
        assertEquals(Map.of("reviewOnSave", "true", "saveMaxFiles", "10", "includeUnsavedBuffers", "false",
                "ruleGroupGeneral", "true", "ruleGroupPerformance", "false", "ruleGroupSecurity", "false"),
                ReviewLevel.snapshot(s));

        // The values remembered before THOROUGH and QUICK come back, and the custom marker makes
        // current null.
        ReviewLevel.chooseCustom(s);
        assertEquals(mine, ReviewLevel.snapshot(s));
        assertEquals(ReviewLevel.CUSTOM, s.getString("level"));
        assertNull(ReviewLevel.current(s));

        // An edit that lands on a level's values must not overwrite the remembered custom values.
        s.setValue("ruleGroupSecurity", true);
        ReviewLevel.edited(s);
        // The edit now equals STANDARD, so current reports it. The remembered custom record is
        // left unchanged.
        assertEquals(ReviewLevel.STANDARD, ReviewLevel.current(s));
        assertEquals(mine, ReviewLevel.custom(s));
    }

    @Test
    void customMarkerWinsOverMatchingValuesAndAnIncompleteRecordIsNotPutBack() {
        PreferenceStore s = store();
        ReviewLevel.chooseCustom(s);
        assertNull(ReviewLevel.current(s));
        // With no record, choosing custom keeps the STANDARD values, yet the marker still makes
        // current null.
        assertEquals(ReviewLevel.STANDARD.settings(), ReviewLevel.snapshot(s));

        ReviewLevel.edited(s);
        // This record lacks four of the six settings and carries an unknown and an empty key, so
        // custom returns null.
        s.setValue("customLevel", "saveMaxFiles=7\nother=1\n=true\nreviewOnSave=false");
        assertNull(ReviewLevel.custom(s));
        ReviewLevel.chooseCustom(s);
        // The rejected record is not applied: saveMaxFiles stays 30, not 7.
        assertEquals(30, s.getInt("saveMaxFiles"));
    }

    @Test
    void cancelPutsBackTheValuesLevelAndCustomRecordOfTheBaseline() {
        PreferenceStore s = store();
        s.setValue("saveMaxFiles", 50);
        ReviewLevel.edited(s);
        // The baseline holds the values, the level and the custom record, taken before the edits
        // that cancel must undo.
        Map<String, String> baseline = ReviewLevel.saved(s);

        ReviewLevel.QUICK.apply(s);
        s.setValue("includeUnsavedBuffers", true);
        ReviewLevel.edited(s);
        ReviewLevel.restore(s, baseline);

        assertEquals(baseline, ReviewLevel.saved(s));
        // Restored saveMaxFiles 50 matches no level, so current is null again.
        assertNull(ReviewLevel.current(s));
        assertEquals(50, s.getInt("saveMaxFiles"));
    }
}
