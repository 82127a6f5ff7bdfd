// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.RuleInfo;
import io.lorlato.api.RuleTestReport;
import io.lorlato.api.RulesStatus;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.JsonRpcConnection;
import io.lorlato.api.protocol.Messages;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The rule packages active for a project and the rules' effective state under the project's IDE settings:
 * the built-in package, and the packages imported into the {@link PackageStore} under the {@link UserHome}
 * and activated for the project ({@code rules/validate}, {@code rules/import}, {@code rules/rollback}).
 */
public final class Packages {
    public static final String BUILTIN_RESOURCE = "/builtin/lorlato-java/manifest.json";
    /** The settings layer of the IDE's preferences, as {@code changedBy} and {@code valueSources} name it. */
    public static final String USER = "user";
    public static final String DETECTOR_ID = "text-pattern";
    public static final String DETECTOR_VERSION = "1.0";
    /** What packageId and packageVersion may be, since they name folders of the store. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,99}");

    private final Projects projects;
    private final RulePackage builtin;
    private final PackageStore store;

    public Packages(Projects projects) {
        this(projects, UserHome.dir());
    }

    public Packages(Projects projects, Path home) {
        this.projects = projects;
        this.store = new PackageStore(home);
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

    /**
     * The packages whose rules run for the project, in activation order: the built-in package unless an
     * active package has its id, then the project's current activation. An activated package whose folder
     * has gone from the store is left out, since a review cannot run it.
     */
    public List<RulePackage> active(String projectId) {
        List<RulesStatus.PackageInfo> set;
        try {
            set = projectId == null ? List.of() : store.activations(projectId).current();
        } catch (IOException e) {
            System.err.println("lorlato-engine: cannot read the activations of " + projectId + ": " + e);
            set = List.of();
        }
        List<RulePackage> out = new ArrayList<>();
        if (set.stream().noneMatch(i -> i.packageId.equals(builtin.packageId))) {
            out.add(builtin);
        }
        for (RulesStatus.PackageInfo info : set) {
            try {
                out.add(store.load(info));
            } catch (IOException e) {
                System.err.println("lorlato-engine: active package " + info.packageId + " " + info.packageVersion
                        + " of " + projectId + " cannot be read: " + e);
            }
        }
        return out;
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
            i.parameterSpecs.addAll(rule.parameters);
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
     * leave whole groups out. A rule id an earlier package already has is left out (rules/import refuses to
     * activate such a package, but a package re-installed under the same version may have come to clash).
     */
    public List<EffectiveRule> effective(String projectId) {
        Projects.Project project = projects.get(projectId);
        ReviewRequest.ProjectDescriptor d = project == null ? new ReviewRequest.ProjectDescriptor() : project.descriptor;
        List<EffectiveRule> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (RulePackage pkg : active(projectId)) {
            for (Rule rule : pkg.rules) {
                if (!seen.add(rule.id)) {
                    continue;
                }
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
        try {
            status.lastUpdate = projectId == null ? null : store.activations(projectId).lastUpdate;
        } catch (IOException e) {
            status.lastUpdate = null;
        }
        return status;
    }

    /**
     * {@code rules/import}: validates the folder, copies it into the store and, with {@code activate}, makes
     * the project's active set the current one plus this package (replacing one of the same id). A refused
     * package answers {@code ok=false} with {@code data.report}; one installed but clashing with the active
     * rules answers {@code message "installed"} with {@code data.activation}.
     */
    public synchronized Messages.GenericResult importPackage(Messages.RulePackageParams p, JsonRpcConnection rpc)
            throws IOException {
        Path dir = folder(p.path);
        Messages.GenericResult r = new Messages.GenericResult();
        ValidationReport report = validate(dir, p.projectId, p.localDraft);
        r.data.put("report", report);
        if (!report.ok) {
            r.message = "rejected at " + report.stage;
            return r;
        }
        RulePackage pkg = RulePackage.read(dir, RulePackage.LOCAL_DRAFT);
        Path installed = store.install(pkg);
        r.data.put("packageId", pkg.packageId);
        r.data.put("packageVersion", pkg.packageVersion);
        r.data.put("trust", pkg.trust);
        r.data.put("location", installed.toString());
        String what = pkg.packageId + " " + pkg.packageVersion + " (" + pkg.trust + ")";
        if (!p.activate || p.projectId == null) {
            r.ok = true;
            r.message = "installed " + what + ", not activated";
            return r;
        }
        ValidationReport activation = new ValidationReport();
        clashes(pkg, p.projectId).forEach(m -> issue(activation, Severity.ERROR, ErrorCode.MANIFEST_INVALID,
                RulePackage.MANIFEST, m));
        if (!finish(activation, "activation").ok) {
            r.message = "installed";
            r.data.put("activation", activation);
            return r;
        }
        PackageStore.Activations a = store.activations(p.projectId);
        List<RulesStatus.PackageInfo> set = new ArrayList<>(a.current());
        set.removeIf(i -> i.packageId.equals(pkg.packageId));
        RulesStatus.PackageInfo info = new RulesStatus.PackageInfo();
        info.packageId = pkg.packageId;
        info.packageVersion = pkg.packageVersion;
        info.trust = pkg.trust;
        set.add(info);
        r.data.put("affectedRuleIds", change(p.projectId, a, set, "IMPORTED", "imported " + what, rpc));
        r.ok = true;
        r.message = "imported " + what + " and activated it for " + p.projectId;
        return r;
    }

    /** {@code rules/rollback}: makes the project's previous active set current again, or says why it cannot. */
    public synchronized ValidationReport rollback(Messages.ActivateParams p, JsonRpcConnection rpc) throws IOException {
        if (p.projectId == null) {
            throw new IllegalArgumentException("rules/rollback needs a projectId");
        }
        ValidationReport report = new ValidationReport();
        PackageStore.Activations a = store.activations(p.projectId);
        if (a.stack.isEmpty()) {
            issue(report, Severity.ERROR, ErrorCode.PACKAGE_NOT_FOUND, null, "project " + p.projectId
                    + " has no earlier rule activation to return to; it uses the built-in package alone");
            return finish(report, "rollback");
        }
        List<RulesStatus.PackageInfo> previous = a.stack.size() > 1 ? a.stack.get(a.stack.size() - 2) : List.of();
        for (RulesStatus.PackageInfo i : previous) {
            if (!Files.isRegularFile(store.dir(i.packageId, i.packageVersion).resolve(RulePackage.MANIFEST))) {
                issue(report, Severity.ERROR, ErrorCode.PACKAGE_NOT_FOUND, null, "the previous activation needs "
                        + i.packageId + " " + i.packageVersion + ", which is no longer installed under "
                        + store.dir(i.packageId, i.packageVersion));
            }
        }
        if (!report.issues.isEmpty()) {
            return finish(report, "rollback");
        }
        String why = p.reason == null || p.reason.isBlank() ? "" : ": " + p.reason;
        change(p.projectId, a, null, "ROLLED_BACK", "returned to " + (previous.isEmpty() ? "the built-in package"
                : previous.stream().map(i -> i.packageId + " " + i.packageVersion + " (" + i.trust + ")")
                .collect(Collectors.joining(", "))) + why, rpc);
        return finish(report, "rollback");
    }

    /**
     * Makes {@code set} the project's active set (pushed onto its stack, or with {@code set == null} the stack
     * popped), records the update and tells a project watching its rules which rules changed.
     *
     * @return the ids of the rules added, removed or changed
     */
    private List<String> change(String projectId, PackageStore.Activations a, List<RulesStatus.PackageInfo> set,
                                String state, String message, JsonRpcConnection rpc) throws IOException {
        Map<String, String> before = ruleTexts(projectId);
        if (set == null) {
            a.stack.remove(a.stack.size() - 1);
        } else {
            a.stack.add(set);
        }
        a.lastUpdate = new RulesStatus.LastUpdate();
        a.lastUpdate.state = state;
        a.lastUpdate.message = message;
        store.save(projectId, a);
        Map<String, String> after = ruleTexts(projectId);
        Set<String> ids = new TreeSet<>(before.keySet());
        ids.addAll(after.keySet());
        ids.removeIf(id -> Objects.equals(before.get(id), after.get(id)));
        Projects.Project project = projects.get(projectId);
        if (!ids.isEmpty() && project != null && project.watchRules && rpc != null) {
            Messages.RulesChanged event = new Messages.RulesChanged();
            event.projectId = projectId;
            event.affectedRuleIds.addAll(ids);
            rpc.notify("rules/changed", event);
        }
        return new ArrayList<>(ids);
    }

    /** Each active rule's id with its package and definition, to tell which rules a change touched. */
    private Map<String, String> ruleTexts(String projectId) throws IOException {
        Map<String, String> texts = new LinkedHashMap<>();
        for (RulePackage pkg : active(projectId)) {
            for (Rule rule : pkg.rules) {
                texts.put(rule.id, pkg.packageId + " " + pkg.packageVersion + " " + pkg.trust + " "
                        + RulePackage.MAPPER.writeValueAsString(rule));
            }
        }
        return texts;
    }

    /** The rules of the package that another package active for the project already has. */
    private List<String> clashes(RulePackage pkg, String projectId) {
        List<String> out = new ArrayList<>();
        for (RulePackage other : active(projectId)) {
            if (!other.packageId.equals(pkg.packageId)) {
                pkg.rules.stream().filter(r -> r.id != null && other.rule(r.id) != null).forEach(r -> out.add(r.id
                        + " is already a rule of " + other.packageId + " " + other.packageVersion + ", active for "
                        + projectId));
            }
        }
        return out;
    }

    /** The package folder a request names; it must be absolute, since the engine's working folder is no one's. */
    public static Path folder(String path) {
        if (path == null || path.isBlank() || !Path.of(path).isAbsolute()) {
            throw new IllegalArgumentException("path must be the absolute folder of a rule package: " + path);
        }
        return Path.of(path).normalize();
    }

    /**
     * {@code rules/validate}: reads the package folder's manifest, runs each rule on its fixtures and decides
     * the trust. No package carries a signature the stand-in could verify, so without {@code localDraft} the
     * trust step is an ERROR {@link ErrorCode#PACKAGE_UNTRUSTED}; with it the package passes as LOCAL_DRAFT.
     * {@code stage} names the first step that failed, or {@code "complete"}. With a project, rules that an
     * other package active for it already has are WARNINGs: activating the package would fail.
     * Manifest entries the engine does not read become {@code developmentRequests}.
     */
    public ValidationReport validate(Path dir, String projectId, boolean localDraft) {
        ValidationReport report = new ValidationReport();
        RulePackage pkg;
        try {
            pkg = RulePackage.read(dir, localDraft ? RulePackage.LOCAL_DRAFT : null);
        } catch (IOException e) {
            boolean missing = !Files.isRegularFile(dir.resolve(RulePackage.MANIFEST));
            issue(report, Severity.ERROR, missing ? ErrorCode.PACKAGE_NOT_FOUND : ErrorCode.MANIFEST_INVALID,
                    RulePackage.MANIFEST, missing ? "no " + RulePackage.MANIFEST + " in " + dir
                            : e instanceof JsonProcessingException j && j.getLocation() != null ? j.getOriginalMessage()
                            + " (line " + j.getLocation().getLineNr() + ")" : e.getMessage());
            return finish(report, "manifest");
        }
        List<String> problems = new ArrayList<>(pkg.validate());
        if (pkg.packageId != null && !NAME.matcher(pkg.packageId).matches()
                || pkg.packageVersion != null && !NAME.matcher(pkg.packageVersion).matches()) {
            problems.add("packageId and packageVersion must match " + NAME.pattern());
        }
        problems.forEach(m -> issue(report, Severity.ERROR, ErrorCode.MANIFEST_INVALID, RulePackage.MANIFEST, m));
        if (!problems.isEmpty()) {
            return finish(report, "manifest");
        }
        try {
            JsonNode tree = RulePackage.MAPPER.readTree(dir.resolve(RulePackage.MANIFEST).toFile());
            unread(tree, RulePackage.class, "", report);
            for (JsonNode rule : tree.path("rules")) {
                String at = rule.path("id").asText() + ": ";
                unread(rule, Rule.class, at, report);
                rule.path("parameters").forEach(par -> unread(par, Rule.Parameter.class, at, report));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e); // read as a RulePackage a moment ago
        }
        if (projectId != null) {
            clashes(pkg, projectId).forEach(m -> issue(report, Severity.WARNING, ErrorCode.MANIFEST_INVALID,
                    RulePackage.MANIFEST, m));
        }
        for (Rule rule : pkg.rules) {
            report.testReports.add(test(pkg, rule, report));
        }
        String stage = report.issues.stream().anyMatch(i -> i.severity == Severity.ERROR) ? "fixtures" : null;
        if (!localDraft) {
            issue(report, Severity.ERROR, ErrorCode.PACKAGE_UNTRUSTED, null, "the package carries no signature this"
                    + " engine can verify; it can only be taken in as a local draft");
            stage = stage == null ? "trust" : stage;
        }
        return finish(report, stage == null ? "complete" : stage);
    }

    /**
     * Runs a rule on {@code fixtures/<caseId>-bad}, {@code -good} and {@code -counter-<n>} (caseId: the rule's,
     * else its id lower-cased): every bad file must hit, no good or counter file may.
     */
    private static RuleTestReport test(RulePackage pkg, Rule rule, ValidationReport report) {
        RuleTestReport t = new RuleTestReport();
        t.ruleId = rule.id;
        String caseId = rule.caseId != null && !rule.caseId.isBlank() ? rule.caseId : rule.id.toLowerCase(Locale.ROOT);
        Path fixtures = pkg.dir.resolve("fixtures");
        List<Path> cases = new ArrayList<>();
        if (Files.isDirectory(fixtures)) {
            try (Stream<Path> s = Files.list(fixtures)) {
                s.filter(Files::isDirectory).filter(d -> {
                    String n = d.getFileName().toString();
                    return n.equals(caseId + "-bad") || n.equals(caseId + "-good") || n.matches(
                            Pattern.quote(caseId) + "-counter-\\d+");
                }).sorted().forEach(cases::add);
            } catch (IOException e) {
                issue(report, Severity.ERROR, ErrorCode.INTERNAL_ERROR, "fixtures", e.getMessage());
            }
        }
        for (Path c : cases) {
            boolean bad = c.getFileName().toString().endsWith("-bad");
            List<Path> files;
            try (Stream<Path> s = Files.walk(c)) {
                files = s.filter(Files::isRegularFile).sorted().toList();
            } catch (IOException e) {
                files = List.of();
            }
            for (Path f : files) {
                String rel = pkg.dir.relativize(f).toString().replace('\\', '/');
                if (!rule.appliesTo(rel)) {
                    t.skippedCount++;
                    continue;
                }
                try {
                    int hits = rule.find(Source.of(rel, Files.readString(f, StandardCharsets.UTF_8)), Map.of()).size();
                    if (bad == (hits > 0)) {
                        t.passedCount++;
                    } else {
                        t.failedCount++;
                        issue(report, Severity.ERROR, ErrorCode.RULE_TEST_FAILED, rel, rule.id + (bad
                                ? " does not hit this bad example" : " hits this " + (rel.contains("-counter-")
                                ? "counter-example" : "good example") + " " + hits + " time(s)"));
                    }
                } catch (IOException | RuntimeException e) {
                    t.errorCount++;
                    issue(report, Severity.ERROR, ErrorCode.RULE_TEST_FAILED, rel, rule.id + ": " + e.getMessage());
                }
            }
        }
        if (t.passedCount + t.failedCount + t.errorCount == 0) {
            issue(report, Severity.WARNING, ErrorCode.RULE_TEST_FAILED, "fixtures", rule.id + ": no fixtures ("
                    + "fixtures/" + caseId + "-bad, -good, -counter-<n>)");
        }
        t.passed = t.failedCount == 0 && t.errorCount == 0;
        return t;
    }

    /** Adds a development request for each entry of the manifest object that {@code type} does not read. */
    private static void unread(JsonNode node, Class<?> type, String at, ValidationReport report) {
        Set<String> known = new HashSet<>();
        RulePackage.MAPPER.getDeserializationConfig().introspect(RulePackage.MAPPER.constructType(type))
                .findProperties().forEach(d -> known.add(d.getName()));
        node.fieldNames().forEachRemaining(n -> {
            if (!known.contains(n)) {
                report.developmentRequests.add(at + "the manifest entry \"" + n + "\" means nothing to this engine");
            }
        });
    }

    private static void issue(ValidationReport report, Severity severity, ErrorCode code, String file, String message) {
        ValidationReport.Issue i = new ValidationReport.Issue();
        i.severity = severity;
        i.code = code;
        i.file = file;
        i.message = message;
        report.issues.add(i);
    }

    private static ValidationReport finish(ValidationReport report, String stage) {
        report.stage = stage;
        report.ok = report.issues.stream().noneMatch(i -> i.severity == Severity.ERROR);
        return report;
    }
}
