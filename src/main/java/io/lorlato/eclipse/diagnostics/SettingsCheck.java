/*
 * Runs up to three reviews of a project, each with one of the plugin's instance-scope preferences
 * changed. First every rule seen in the given markers is disabled, then the general rule group is
 * switched off, then an exclude pattern matching every file is set. After each review it reads
 * back the project's finding markers, or the rule and coverage data of the result. It adds a
 * problem when a setting had no visible effect. Each step clears its own change before the next,
 * and the finally block restores the user's values even when a review throws.
 */
package io.lorlato.eclipse.diagnostics;

import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.Preferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/** Checks that the preferences take effect: disabled rules, switched-off rule groups and the path filter. */
final class SettingsCheck {

    private SettingsCheck() {}

    /** Reviews with the preferences changed. Returns the problems found; the settings are restored before return. */
    static List<String> check(IProject project, IMarker[] markers, IProgressMonitor monitor) throws CoreException {
        List<String> problems = new ArrayList<>();
        // A TreeSet sorts and drops duplicate rule ids; markers without a ruleId attribute add "",
        // which is removed next.
        TreeSet<String> rules = new TreeSet<>();
        for (IMarker m : markers) {
            rules.add(m.getAttribute("ruleId", ""));
        }
        rules.remove("");
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("io.lorlato.eclipse");
        // The user's own values, given back in the finally block; a null records an absent key.
        Map<String, ReviewRequest.RuleSetting> ownRules = Preferences.ruleSettings();
        Map<String, String> own = new LinkedHashMap<>();
        for (String key : List.of("ruleGroupGeneral", "exclude")) {
            own.put(key, prefs.get(key, null));
        }
        try {
            // With no rule ids in the markers there is nothing to disable, and the step is
            // skipped.
            if (!rules.isEmpty()) {
                Map<String, ReviewRequest.RuleSetting> off = new LinkedHashMap<>();
                for (String id : rules) {
                    // Only enabled is set, so each setting switches its rule off and carries
                    // nothing else.
                    ReviewRequest.RuleSetting s = new ReviewRequest.RuleSetting();
                    s.enabled = false;
                    off.put(id, s);
                }
                // Replaces the whole rule map, so the user's own rule settings are gone during
                // this review, which is why they were captured above.
                Preferences.setRuleSettings(off);
                ReviewResult r = Activator.getDefault().reviews().review(
                        project, List.of(), ReviewMode.SINGLE, false, monitor);
                List<String> left = new ArrayList<>();
                // Subtypes are excluded and the depth is infinite, so this collects markers of
                // exactly this type anywhere in the project.
                for (IMarker m : project.findMarkers("io.lorlato.eclipse.finding", false, IResource.DEPTH_INFINITE)) {
                    left.add(m.getAttribute("ruleId", ""));
                }
                List<String> recorded = new ArrayList<>();
                for (ReviewResult.RuleRef ref : r.rules.rules) {
                    if (rules.contains(ref.id)) {
                        recorded.add(ref.id + ' ' + ref.changedBy);
                        // A rule passes only if the result shows it disabled and its changedBy map
                        // names "user" for "enabled"; for example, enabled false with a null
                        // changedBy still counts as a problem.
                        if (ref.enabled || ref.changedBy == null || !"user".equals(ref.changedBy.get("enabled"))) {
                            problems.add(ref.id + " is not recorded as disabled by the IDE settings: "
                                    + ref.changedBy);
                        }
                    }
                }
                System.out.println("settings: " + rules + " disabled in the preferences -> markers "
                        + left + ", recorded " + recorded);
                // Markers from rules outside the disabled set are allowed; only a disabled rule
                // still reporting fails.
                if (left.stream().anyMatch(rules::contains)) {
                    problems.add("disabled rules still report: " + left);
                }
                // Cleared so the group check below runs without rule-level settings; the user's
                // map comes back in the finally block.
                Preferences.setRuleSettings(Map.of());
            }
            // switching the general rule group off: none of its rules reports.
            prefs.putBoolean("ruleGroupGeneral", false);
            ReviewResult general = Activator.getDefault().reviews().review(
                    project, List.of(), ReviewMode.SINGLE, false, monitor);
            List<String> reporting = new ArrayList<>();
            for (IMarker m : project.findMarkers("io.lorlato.eclipse.finding", false, IResource.DEPTH_INFINITE)) {
                reporting.add(m.getAttribute("ruleId", ""));
            }
            List<String> switchedOff = new ArrayList<>();
            for (ReviewResult.RuleRef ref : general.rules.rules) {
                // Uses the same test as the disabled-rule check, but here it collects the rules
                // the group switch turned off.
                if (!ref.enabled && ref.changedBy != null && "user".equals(ref.changedBy.get("enabled"))) {
                    switchedOff.add(ref.id);
                }
            }
            System.out.println("settings: general rules switched off -> " + switchedOff.size()
                    + " rules disabled, markers " + reporting);
            // An empty list also fails, since otherwise the anyMatch over it would pass without
            // any rule being disabled.
            if (switchedOff.isEmpty() || reporting.stream().anyMatch(switchedOff::contains)) {
                problems.add("switching the general rules off did not disable them: "
                        + switchedOff + ", markers " + reporting);
            }
            // Removed so the exclude review runs with the group at its default; the finally block
            // puts back the user's value.
            prefs.remove("ruleGroupGeneral");

            // the path filter in the preferences.
            prefs.put("exclude", "**/*");
            ReviewResult ex = Activator.getDefault().reviews().review(
                    project, List.of(), ReviewMode.SINGLE, false, monitor);
            System.out.println("settings: exclude **/* -> files reviewed "
                    + ex.coverage.filesScanned + ", excluded " + ex.coverage.filesExcluded);
            // Passes only with nothing scanned and at least one file excluded, so a project with
            // no files to review also fails here.
            if (ex.coverage.filesScanned != 0 || ex.coverage.filesExcluded == 0) {
                problems.add("the exclude pattern of the preferences did not exclude the files ("
                        + ex.coverage.filesScanned + " reviewed)");
            }
        } finally {
            // A null value means the key was absent before, so it is removed instead of stored.
            own.forEach((key, value) -> {
                if (value == null) {
                    prefs.remove(key);
                } else {
                    prefs.put(key, value);
                }
            });
            // Flushes the node, with the two values above.
            Preferences.setRuleSettings(ownRules);
        }
        return problems;
    }
}
