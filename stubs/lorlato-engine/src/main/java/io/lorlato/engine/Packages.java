// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.RuleInfo;
import io.lorlato.api.RulesStatus;
import io.lorlato.api.Severity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rule packages active for a project and the rules' effective state under the project's IDE settings.
 * Only the built-in package exists so far; installed packages and activations join here.
 */
public final class Packages {
    public static final String BUILTIN_RESOURCE = "/builtin/lorlato-java/manifest.json";
    /** The settings layer of the IDE's preferences, as {@code changedBy} and {@code valueSources} name it. */
    public static final String USER = "user";
    public static final String DETECTOR_ID = "text-pattern";
    public static final String DETECTOR_VERSION = "1.0";

    private final Projects projects;
    private final RulePackage builtin;

    public Packages(Projects projects) {
        this.projects = projects;
        try {
            builtin = RulePackage.readResource(BUILTIN_RESOURCE, RulePackage.BUILTIN);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A broken built-in package is a build fault; failing at start makes it impossible to miss.
        if (!builtin.validate().isEmpty()) {
            throw new IllegalStateException("built-in rule package: " + builtin.validate());
        }
    }

    /** The packages whose rules run for the project, in activation order. */
    public List<RulePackage> active(String projectId) {
        return List.of(builtin);
    }

    /** A rule as it applies to a project after the IDE settings. */
    public record EffectiveRule(RulePackage pkg, Rule rule, boolean enabled, Severity severity,
                                Map<String, Object> parameters, Map<String, String> sources) {

        public ReviewResult.RuleRef ref() {
            ReviewResult.RuleRef ref = new ReviewResult.RuleRef();
            ref.id = rule.id;
            ref.enabled = enabled;
            ref.changedBy = sources.isEmpty() ? null : new LinkedHashMap<>(sources);
            return ref;
        }

        public RuleInfo info() {
            RuleInfo i = new RuleInfo();
            i.id = rule.id;
            i.title = rule.title;
            i.enabled = true;
            i.severity = rule.severity;
            rule.parameters.forEach(p -> i.parameterSpecs.add(p.info()));
            i.packageParameters.putAll(rule.defaults());
            i.valueSources.putAll(sources);
            i.ruleVersion = rule.ruleVersion;
            i.effectiveEnabled = enabled;
            i.effectiveSeverity = severity;
            i.packageId = pkg.packageId;
            i.packageVersion = pkg.packageVersion;
            i.detectorId = DETECTOR_ID;
            i.detectorVersion = DETECTOR_VERSION;
            return i;
        }
    }

    /**
     * Every rule of the active packages with the project's settings applied: a switched-off group turns its
     * rules off whatever the rule's own setting says, since the group switch is how the IDE's review levels
     * leave whole groups out.
     */
    public List<EffectiveRule> effective(String projectId) {
        Projects.Project project = projects.get(projectId);
        ReviewRequest.ProjectDescriptor d = project == null ? new ReviewRequest.ProjectDescriptor() : project.descriptor;
        List<EffectiveRule> out = new ArrayList<>();
        for (RulePackage pkg : active(projectId)) {
            for (Rule rule : pkg.rules) {
                ReviewRequest.RuleSetting s = d.ruleSettings == null ? null : d.ruleSettings.get(rule.id);
                Map<String, String> sources = new LinkedHashMap<>();
                boolean enabled = true;
                if (s != null && s.enabled != null) {
                    enabled = s.enabled;
                    sources.put("enabled", USER);
                }
                if (d.disabledRuleGroups != null && d.disabledRuleGroups.contains(rule.group)) {
                    enabled = false;
                    sources.put("enabled", USER);
                }
                Severity severity = rule.severity;
                if (s != null && s.severity != null) {
                    severity = s.severity;
                    sources.put("severity", USER);
                }
                Map<String, Object> parameters = rule.defaults();
                if (s != null && s.parameters != null) {
                    s.parameters.forEach((name, value) -> {
                        if (rule.parameter(name) != null) {
                            parameters.put(name, value);
                            sources.put("parameters", USER);
                        }
                    });
                }
                out.add(new EffectiveRule(pkg, rule, enabled, severity, parameters, sources));
            }
        }
        return out;
    }

    /** {@code rules/status}: the active packages and every rule with its effective state. */
    public RulesStatus status(String projectId) {
        RulesStatus status = new RulesStatus();
        for (RulePackage pkg : active(projectId)) {
            RulesStatus.PackageInfo info = new RulesStatus.PackageInfo();
            info.packageId = pkg.packageId;
            info.packageVersion = pkg.packageVersion;
            info.trust = pkg.trust;
            status.active.add(info);
        }
        effective(projectId).forEach(r -> status.rules.add(r.info()));
        return status;
    }
}
