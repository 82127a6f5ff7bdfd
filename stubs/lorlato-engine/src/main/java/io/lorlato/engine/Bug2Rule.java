// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.Finding;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.Messages;
import io.lorlato.engine.Bug2RuleTemplates.Template;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Bug2Rule: from a faulty and a correct piece of code to a rule draft. {@code context} widens an editor
 * selection to its method; {@code recommend} tries every template of {@link Bug2RuleTemplates} on the pair and
 * suggests the first one whose pattern reports the faulty code and not the correct one; {@code generate} writes
 * that rule as a package under {@code <project>/.lorlato/drafts/<caseId>} (manifest, rule file, fixtures, case,
 * checklist), which {@code validate} tests like any package, as a local draft.
 */
public final class Bug2Rule {
    public static final String AUTO = "auto";
    public static final String SUPPORTED = "SUPPORTED";
    public static final String PARTIALLY_SUPPORTED = "PARTIALLY_SUPPORTED";
    public static final String UNSUPPORTED = "UNSUPPORTED";
    public static final String GENERATED = "GENERATED";
    public static final String DRAFT_VERSION = "0.1.0";
    /** The case-id syntax the wizard accepts; it is also a safe folder name. */
    private static final Pattern CASE_ID = Pattern.compile("[a-z0-9][a-z0-9-]{2,79}");
    private static final Pattern PUBLIC_TYPE =
            Pattern.compile("\\bpublic\\s+(?:[\\w-]+\\s+)*?(?:class|interface|enum|record)\\s+([\\w$]+)");
    private static final Pattern TYPE_NAME = Pattern.compile("(?<![\\w$.])[A-Z][\\w$]*");
    private static final int SUPPORT_FILES = 5;

    private final Projects projects;
    private final Packages packages;

    public Bug2Rule(Projects projects, Packages packages) {
        this.projects = projects;
        this.packages = packages;
    }

    // ---- bug2rule/context ----

    /**
     * {@code {path, text, selectionStart, selectionEnd}}: the method around the selection, dedented, after the
     * declarations of the fields it uses, with the selection's offsets in that code; {@code supportFiles} are
     * the project's files declaring types it names. Without a method around it the selection's lines are used.
     */
    public Messages.GenericResult context(JsonNode params) throws IOException {
        JsonNode p = or(params);
        String path = p.path("path").asText("");
        Projects.Project project = projects.get(text(p, "projectId"));
        String text = p.hasNonNull("text") ? p.get("text").asText() : null;
        if (text == null) {
            if (project == null || path.isEmpty()) {
                throw new IllegalArgumentException("bug2rule/context needs the text or the path in an open project");
            }
            text = project.read(path);
        }
        int s = Math.max(0, Math.min(p.path("selectionStart").asInt(0), text.length()));
        int e = Math.max(s, Math.min(p.path("selectionEnd").asInt(s), text.length()));
        Source src = Source.of(path.isEmpty() ? "Selection.java" : path, text);
        Source.Member method = src.members().stream().filter(m -> m.method && m.start <= s && e <= m.end)
                .max(Comparator.comparingInt(m -> m.start)).orElse(null);
        List<String> notes = new ArrayList<>();
        int[] at = {s, e};
        String code;
        StringBuilder fields = new StringBuilder();
        Set<String> named = new LinkedHashSet<>();
        if (method != null) {
            code = dedent(text, method.start, method.end, at);
            String body = src.bare.substring(method.start, method.end);
            named.addAll(typeNames(body));
            List<String> used = new ArrayList<>();
            for (int[] f : fields(src, method)) {
                String name = src.bare.substring(f[2], f[3]);
                if (Pattern.compile("(?<![\\w$])" + Pattern.quote(name) + "(?![\\w$])").matcher(body).find()) {
                    fields.append(dedent(text, f[0], f[1], new int[0]).strip()).append('\n');
                    named.addAll(typeNames(src.bare.substring(f[0], f[1])));
                    used.add(name);
                }
            }
            notes.add("The selection was widened to the method " + method.name + " (lines " + src.line(method.start)
                    + "-" + src.line(method.end) + ")" + (used.isEmpty() ? "." : ", after the fields it uses: "
                    + String.join(", ", used) + "."));
        } else {
            int from = text.lastIndexOf('\n', Math.max(0, s - 1)) + 1;
            int to = text.indexOf('\n', Math.max(e - 1, from));
            code = dedent(text, from, to < 0 ? text.length() : to, at);
            named.addAll(typeNames(src.bare.substring(from, to < 0 ? text.length() : to)));
            notes.add("The selection is not inside one method, so its whole lines are used.");
        }
        if (!fields.isEmpty()) {
            fields.append('\n');
            code = fields + code;
            at[0] += fields.length();
            at[1] += fields.length();
        }
        src.members().stream().filter(m -> !m.method).forEach(m -> named.remove(m.name));
        List<Map<String, Object>> support = new ArrayList<>();
        if (project != null && !named.isEmpty()) {
            for (String candidate : project.candidates()) {
                String name = candidate.substring(candidate.lastIndexOf('/') + 1);
                if (support.size() < SUPPORT_FILES && !candidate.equals(path) && name.endsWith(".java")
                        && named.contains(name.substring(0, name.length() - 5))
                        && Files.size(project.file(candidate)) < 100_000) {
                    support.add(Map.of("path", candidate, "content", project.read(candidate)));
                }
            }
        }
        if (!support.isEmpty()) {
            notes.add("Declarations it uses come along: " + String.join(", ",
                    support.stream().map(f -> String.valueOf(f.get("path"))).toList()) + ".");
        }
        Messages.GenericResult r = new Messages.GenericResult();
        r.ok = true;
        r.message = method != null ? "method" : "lines";
        r.data.put("code", code);
        r.data.put("selectionStart", at[0]);
        r.data.put("selectionEnd", at[1]);
        r.data.put("supportFiles", support);
        r.data.put("notes", notes);
        if (method != null) {
            r.data.put("method", method.signature);
            r.data.put("line", src.line(method.start));
        }
        return r;
    }

    /**
     * {@code text[from, to)} from the start of its first line when only blanks precede it, with that line's
     * indentation taken off every line; {@code at} holds offsets into {@code text} and gets them in the result.
     */
    static String dedent(String text, int from, int to, int[] at) {
        int lineStart = text.lastIndexOf('\n', Math.max(0, from - 1)) + 1;
        if (from > 0 && text.substring(lineStart, from).isBlank()) {
            from = lineStart;
        }
        int cut = 0;
        while (lineStart + cut < text.length() && (text.charAt(lineStart + cut) == ' '
                || text.charAt(lineStart + cut) == '\t')) {
            cut++;
        }
        StringBuilder out = new StringBuilder();
        int[] mapped = new int[at.length];
        boolean lead = from == lineStart;
        int column = 0;
        for (int i = from; i <= to; i++) {
            for (int k = 0; k < at.length; k++) {
                if (at[k] == i || (i == from && at[k] < from) || (i == to && at[k] > to)) {
                    mapped[k] = out.length();
                }
            }
            if (i == to) {
                break;
            }
            char c = text.charAt(i);
            if (c == '\n') {
                lead = true;
                column = 0;
            } else if (lead && column < cut && (c == ' ' || c == '\t')) {
                column++;
                continue;
            } else {
                lead = false;
            }
            out.append(c);
        }
        System.arraycopy(mapped, 0, at, 0, at.length);
        return out.toString();
    }

    /**
     * The field declarations of the type around a method: {start, end, nameStart, nameEnd} for each statement
     * directly in the type's body, outside its methods and nested types.
     */
    private static List<int[]> fields(Source src, Source.Member method) {
        Source.Member type = src.members().stream()
                .filter(m -> !m.method && m.start <= method.start && method.end <= m.end)
                .max(Comparator.comparingInt(m -> m.start)).orElse(null);
        List<int[]> out = new ArrayList<>();
        if (type == null) {
            return out;
        }
        Map<Integer, Integer> nested = new LinkedHashMap<>();
        src.members().stream().filter(m -> m != type && type.start < m.start && m.end <= type.end)
                .forEach(m -> nested.merge(m.start, m.end, Math::max));
        String bare = src.bare;
        int open = bare.indexOf('{', type.nameOffset);
        int start = open + 1;
        int depth = 0;
        Pattern declaration = Pattern.compile("(?s).*[\\w$>\\]]\\s+([\\w$]+)\\s*(?:\\[\\s*]\\s*)*$");
        for (int i = open + 1; i < type.end - 1; i++) {
            while (start < i && Character.isWhitespace(bare.charAt(start))) {
                start++;
            }
            if (depth == 0 && nested.containsKey(i)) {
                i = nested.get(i) - 1;
                start = i + 1;
                continue;
            }
            char c = bare.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0 && bare.substring(start, i).indexOf('=') < 0) {
                start = i + 1; // an initializer block
            } else if (c == ';' && depth == 0) {
                int eq = bare.indexOf('=', start);
                int declEnd = eq >= 0 && eq < i ? eq : i;
                Matcher m = declaration.matcher(bare.substring(start, declEnd).stripTrailing());
                if (m.matches()) {
                    out.add(new int[] {start, i + 1, start + m.start(1), start + m.end(1)});
                }
                start = i + 1;
            }
        }
        return out;
    }

    private static Set<String> typeNames(String bare) {
        Set<String> out = new LinkedHashSet<>();
        Matcher m = TYPE_NAME.matcher(bare);
        while (m.find()) {
            out.add(m.group());
        }
        return out;
    }

    // ---- bug2rule/recommend ----

    /** The code of a case: the faulty, the correct and the counter-examples (correct code a rule must not report). */
    private record Code(String bad, String good, List<String> counters) {
        static Code of(JsonNode source) {
            List<String> counters = new ArrayList<>();
            source.path("counterExamples").forEach(c -> {
                if (!c.asText().isBlank()) {
                    counters.add(c.asText());
                }
            });
            return new Code(source.path("badCode").asText(""), source.path("goodCode").asText(""), counters);
        }
    }

    /** How a template with its parameter values fares on a case: its hits in the faulty, correct and counter code. */
    private record Fit(Template template, Map<String, Object> values, List<Rule.Match> bad, int good,
                       List<Integer> counters) {

        String decision() {
            return bad.isEmpty() || good > 0 ? UNSUPPORTED
                    : counters.stream().allMatch(n -> n == 0) ? SUPPORTED : PARTIALLY_SUPPORTED;
        }

        String hit() {
            return bad.isEmpty() ? "" : bad.get(0).text().replaceAll("\\s+", " ").replaceAll("\\s*\\($", "").strip();
        }

        List<String> notes() {
            List<String> notes = new ArrayList<>();
            String id = template.id();
            notes.add(bad.isEmpty() ? id + " does not report the faulty code."
                    : good > 0 ? id + " reports the correct code too (" + good + " time(s))."
                    : id + " reports `" + hit() + "` in the faulty code and nothing in the correct code.");
            for (int i = 0; i < counters.size(); i++) {
                notes.add(id + (counters.get(i) > 0 ? " also reports counter-example " + (i + 1)
                        + ", so the draft fails that fixture." : " leaves counter-example " + (i + 1) + " alone."));
            }
            return notes;
        }
    }

    private static Fit fit(Template t, Code code, Map<String, Object> given) {
        Map<String, Object> values = t.values(code.bad, code.good, given);
        Rule r = t.rule(t.id(), t.label(), t.severity(), null, values);
        List<Integer> counters = code.counters.stream().map(c -> r.find(c, Map.of()).size()).toList();
        return new Fit(t, values, r.find(code.bad, Map.of()), r.find(code.good, Map.of()).size(), counters);
    }

    /** The automatic choice: the first template that is fully supported, else the first partly supported one. */
    private static Fit choose(Code code) {
        List<Fit> fits = Bug2RuleTemplates.ALL.stream().map(t -> fit(t, code, Map.of())).toList();
        return fits.stream().filter(f -> f.decision().equals(SUPPORTED)).findFirst()
                .orElse(fits.stream().filter(f -> f.decision().equals(PARTIALLY_SUPPORTED)).findFirst().orElse(null));
    }

    /**
     * {@code {case, origin}}: {@code data.suggestion} with the rule and case fields for the wizard's rule page,
     * the template and its parameters, notes and the decision.
     */
    public Messages.GenericResult recommend(JsonNode params) {
        JsonNode p = or(params);
        Code code = Code.of(p.path("case").path("source"));
        String projectId = text(p, "projectId");
        Path root = projectId == null ? null : projects.root(projectId);
        Fit chosen = choose(code);
        String method = methodName(code.bad);
        String stem = chosen == null ? "CASE" : chosen.template.stem();
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("ruleTitle", chosen != null ? chosen.template.label()
                : "Issue in " + (method == null ? "this code" : method));
        s.put("ruleId", freeRuleId(stem, ruleIds(projectId, root)));
        String what = chosen != null ? chosen.hit() : changed(code.bad, code.good);
        s.put("title", cut((method == null ? "" : method + ": ") + (what.isEmpty() ? "faulty code" : what), 120));
        s.put("caseId", freeCaseId(root, kebab(method) + "-" + stem.toLowerCase()));
        s.put("severity", (chosen == null ? Severity.WARNING : chosen.template.severity()).name());
        String reference = referenceRule(projectId, code);
        if (reference != null) {
            s.put("referenceRuleId", reference);
        }
        List<String> notes = new ArrayList<>();
        if (chosen != null) {
            s.put("template", chosen.template.id());
            s.put("parameters", chosen.values);
            notes.addAll(chosen.notes());
            if (chosen.template.counterHint() != null && code.counters.isEmpty()) {
                notes.add("Add a counter-example, " + chosen.template.counterHint()
                        + ": the draft is tested against it.");
            }
        } else {
            notes.add("No template tells the faulty code from the correct one, so no rule draft can be generated"
                    + " from this pair.");
            Bug2RuleTemplates.ALL.forEach(t -> notes.add(fit(t, code, Map.of()).notes().get(0)));
            notes.add(difference(code));
        }
        if (reference != null) {
            notes.add("The active rule " + reference + " already reports the faulty code.");
        }
        s.put("notes", notes);
        s.put("decision", chosen == null ? UNSUPPORTED : chosen.decision());
        s.put("needsCounterExample", chosen != null && chosen.template.counterHint() != null
                && code.counters.isEmpty());
        Messages.GenericResult r = new Messages.GenericResult();
        r.ok = true;
        r.message = String.valueOf(s.get("decision"));
        r.data.put("suggestion", s);
        return r;
    }

    /** The first rule active for the project that reports the faulty code and not the correct one. */
    private String referenceRule(String projectId, Code code) {
        for (Packages.EffectiveRule e : packages.effective(projectId)) {
            try {
                if (e.enabled() && e.rule().appliesTo("Case.java") && !e.rule().find(code.bad, e.parameters()).isEmpty()
                        && e.rule().find(code.good, e.parameters()).isEmpty()) {
                    return e.rule().id;
                }
            } catch (IllegalArgumentException ignored) {
                // a rule whose settings do not fit it reports nothing in a review either
            }
        }
        return null;
    }

    /** Rule ids in use: the project's active rules and those of its drafts. */
    private Set<String> ruleIds(String projectId, Path root) {
        Set<String> ids = new HashSet<>();
        packages.effective(projectId).forEach(e -> ids.add(e.rule().id));
        if (root != null && Files.isDirectory(draftsDir(root))) {
            try (Stream<Path> drafts = Files.list(draftsDir(root))) {
                drafts.forEach(d -> {
                    try {
                        RulePackage.read(d, null).rules.forEach(r -> ids.add(r.id));
                    } catch (IOException | RuntimeException ignored) {
                        // not a draft, or one being written
                    }
                });
            } catch (IOException ignored) {
                // no drafts to avoid
            }
        }
        return ids;
    }

    private static String freeRuleId(String stem, Set<String> taken) {
        int n = 1;
        while (taken.contains("SR-" + stem + "-" + String.format("%03d", n))) {
            n++;
        }
        return "SR-" + stem + "-" + String.format("%03d", n);
    }

    private static String freeCaseId(Path root, String base) {
        String id = cut(base.replaceAll("[^a-z0-9-]+", "-").replaceAll("-{2,}", "-").replaceAll("^-|-$", ""), 72);
        id = id.length() < 3 ? "case-" + id : id;
        String free = id;
        for (int n = 2; root != null && Files.exists(draftsDir(root).resolve(free)); n++) {
            free = id + "-" + n;
        }
        return free;
    }

    private static String kebab(String name) {
        return name == null ? "case" : name.replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase();
    }

    /** The first method the code declares, as a bare method or in a class; null for statements. */
    private static String methodName(String code) {
        for (String unit : List.of(code, "class Case {\n" + code + "\n}")) {
            for (Source.Member m : Source.of("Case.java", unit).members()) {
                if (m.method) {
                    return m.name;
                }
            }
        }
        return null;
    }

    /** The first line of {@code a} that {@code b} does not have, stripped. */
    private static String changed(String a, String b) {
        Set<String> other = new HashSet<>(b.lines().map(String::strip).toList());
        return a.lines().map(String::strip).filter(l -> !l.isEmpty() && !other.contains(l)).findFirst().orElse("");
    }

    private static String difference(Code code) {
        return "The faulty and the correct code differ in `" + changed(code.bad, code.good) + "` / `"
                + changed(code.good, code.bad) + "`.";
    }

    // ---- bug2rule/generate ----

    /**
     * {@code {projectId, template, ruleId, severity?, ruleTitle?, referenceRuleId?, case, parameters, actor}}:
     * the draft package, state GENERATED; or, when the template (the chosen one, or with {@code auto} every
     * one) does not tell the faulty code from the correct one, {@code ok=false}, state UNSUPPORTED and no draft.
     */
    public Messages.GenericResult generate(JsonNode params) throws IOException {
        JsonNode p = or(params);
        String projectId = text(p, "projectId");
        Path root = projectId == null ? null : projects.root(projectId);
        String ruleId = text(p, "ruleId");
        JsonNode c = p.path("case");
        String caseId = text(c, "caseId");
        Code code = Code.of(c.path("source"));
        if (root == null) {
            throw new IllegalArgumentException("bug2rule/generate: project " + projectId + " was never opened");
        } else if (ruleId == null || !Rule.ID.matcher(ruleId).matches()) {
            throw new IllegalArgumentException("bug2rule/generate: the ruleId must match " + Rule.ID.pattern());
        } else if (caseId == null || !CASE_ID.matcher(caseId).matches()) {
            throw new IllegalArgumentException("bug2rule/generate: the case needs a caseId matching " + CASE_ID);
        } else if (code.bad.isBlank() || code.good.isBlank()) {
            throw new IllegalArgumentException("bug2rule/generate: the case needs both badCode and goodCode");
        }
        String templateId = text(p, "template") == null ? AUTO : text(p, "template");
        List<String> messages = new ArrayList<>();
        Fit fit;
        if (templateId.equals(AUTO)) {
            fit = choose(code);
            if (fit != null) {
                messages.add("template chosen automatically: " + fit.template.id() + " is the first template"
                        + " that reports the faulty code and not the correct code");
            } else {
                Bug2RuleTemplates.ALL.forEach(t -> messages.add(fit(t, code, Map.of()).notes().get(0)));
            }
        } else {
            Template t = Bug2RuleTemplates.get(templateId);
            if (t == null) {
                throw new IllegalArgumentException("bug2rule/generate: there is no template " + templateId);
            }
            Map<String, Object> given = p.path("parameters").isObject() ? RulePackage.MAPPER.convertValue(
                    p.get("parameters"), new TypeReference<LinkedHashMap<String, Object>>() { }) : Map.of();
            messages.add("template chosen in the wizard: " + t.id());
            given.keySet().stream().filter(k -> !t.defaults().containsKey(k)).forEach(k -> messages.add(
                    "the parameter " + k + " is not one of " + t.id() + "'s and was left out"));
            Fit f = fit(t, code, given);
            if (f.decision().equals(UNSUPPORTED)) {
                messages.add(f.notes().get(0));
            }
            fit = f.decision().equals(UNSUPPORTED) ? null : f;
        }
        Messages.GenericResult r = new Messages.GenericResult();
        if (fit == null) {
            r.message = UNSUPPORTED;
            r.data.put("state", UNSUPPORTED);
            r.data.put("stateText", UNSUPPORTED + ": " + (templateId.equals(AUTO) ? "no template tells"
                    : templateId + " with these parameters does not tell") + " the faulty code from the correct code");
            r.data.put("decision", UNSUPPORTED);
            r.data.put("summary", List.of("No rule draft was generated for case " + caseId + "."));
            r.data.put("messages", messages);
            r.data.put("developmentRequests", List.of("a template that tells `" + changed(code.bad, code.good)
                    + "` from `" + changed(code.good, code.bad) + "`; no template of this engine does"));
            return r;
        }
        messages.addAll(fit.notes());
        Severity severity = Stream.of(Severity.values()).filter(v -> v.name().equals(text(p, "severity")))
                .findFirst().orElse(fit.template.severity());
        String title = text(p, "ruleTitle") == null ? fit.template.label() : text(p, "ruleTitle");
        Rule rule = fit.template.rule(ruleId, title, severity, caseId, fit.values);
        if (text(c, "confirmedCause") != null) {
            Finding.Message m = new Finding.Message();
            m.summary = rule.message.summary;
            m.explanation = rule.message.explanation + " Cause found in case " + caseId + ": "
                    + text(c, "confirmedCause");
            m.suggestion = rule.message.suggestion;
            rule.message = m;
        }
        if (!rule.validate().isEmpty()) {
            throw new IllegalArgumentException(String.join("; ", rule.validate()));
        }
        RulePackage pkg = new RulePackage();
        pkg.packageId = "draft-" + caseId;
        pkg.packageVersion = DRAFT_VERSION;
        pkg.description = "Bug2Rule draft of case " + caseId + (text(c, "title") == null ? "" : ": " + text(c, "title"))
                + ". Local to this computer until it is released in a rule package.";
        pkg.rules.add(rule);
        Path dir = draftsDir(root).resolve(caseId);
        // The manifest is the rule file: validation and import read it, so an edit there is what counts.
        Path ruleFile = dir.resolve("manifest.json");
        Path checklist = dir.resolve("CHECKLIST.md");
        List<String> fixtures = new ArrayList<>();
        synchronized (this) {
            delete(dir); // a case generated again replaces its draft
            pkg.write(dir);
            String cls = className(caseId);
            fixtures.add(fixture(dir, caseId + "-bad", code.bad, cls));
            fixtures.add(fixture(dir, caseId + "-good", code.good, cls));
            for (int i = 0; i < code.counters.size(); i++) {
                fixtures.add(fixture(dir, caseId + "-counter-" + (i + 1), code.counters.get(i), cls));
            }
            ObjectNode caseFile = RulePackage.MAPPER.createObjectNode();
            caseFile.set("case", c);
            caseFile.put("template", fit.template.id());
            caseFile.set("parameters", RulePackage.MAPPER.valueToTree(fit.values));
            caseFile.put("referenceRuleId", text(p, "referenceRuleId"));
            caseFile.put("actor", text(p, "actor"));
            caseFile.put("generatedAt", Instant.now().toString());
            RulePackage.MAPPER.writeValue(dir.resolve("case.json").toFile(), caseFile);
            Files.writeString(checklist, checklist(p, rule, fit, fixtures, templateId.equals(AUTO)));
        }
        String where = root.relativize(dir).toString().replace('\\', '/');
        r.ok = true;
        r.message = GENERATED;
        r.data.put("state", GENERATED);
        r.data.put("stateText", GENERATED + ": rule draft " + pkg.packageId + " " + pkg.packageVersion + " in "
                + where);
        r.data.put("template", fit.template.id());
        r.data.put("decision", fit.decision());
        r.data.put("parameters", fit.values);
        r.data.put("ruleId", ruleId);
        r.data.put("caseId", caseId);
        r.data.put("draft", dir.toString());
        r.data.put("ruleFile", ruleFile.toString());
        r.data.put("checklist", checklist.toString());
        r.data.put("fixtures", fixtures);
        r.data.put("summary", List.of(
                "Rule " + ruleId + " \"" + title + "\" (" + severity + ") from template " + fit.template.id() + ".",
                "Draft package " + pkg.packageId + " " + pkg.packageVersion + " in " + where + ": manifest.json, "
                        + fixtures.size() + " fixtures, case.json, CHECKLIST.md.",
                "Go through CHECKLIST.md, then validate the draft and use it on this computer (LOCAL_DRAFT)."));
        r.data.put("messages", messages);
        r.data.put("developmentRequests", List.of());
        return r;
    }

    private static String checklist(JsonNode p, Rule rule, Fit fit, List<String> fixtures, boolean auto) {
        JsonNode c = p.path("case");
        String caseId = rule.caseId;
        StringBuilder b = new StringBuilder();
        b.append("# Review checklist: ").append(rule.id).append(" ").append(rule.title).append("\n\n");
        b.append("Case `").append(caseId).append("`").append(text(c, "title") == null ? "" : ": " + text(c, "title"))
                .append("  \nTemplate `").append(fit.template.id()).append("` (").append(auto ? "chosen automatically"
                        : "chosen in the wizard").append("), parameters ").append(fit.values).append(", decision ")
                .append(fit.decision()).append("  \n");
        for (String key : List.of("history", "confirmedCause", "owner", "requestedPattern")) {
            if (text(c, key) != null) {
                b.append(key).append(": ").append(text(c, key)).append("  \n");
            }
        }
        if (text(p, "referenceRuleId") != null) {
            b.append("Reference rule: ").append(text(p, "referenceRuleId")).append("  \n");
        }
        b.append("Generated by ").append(text(p, "actor")).append(" at ").append(Instant.now()).append("\n\n");
        b.append("- [ ] `fixtures/").append(caseId).append("-bad` is the defect of the issue, and the rule")
                .append(" reports it: `").append(fit.hit()).append("`.\n");
        b.append("- [ ] `fixtures/").append(caseId).append("-good` is the accepted fix, and the rule leaves it")
                .append(" alone.\n");
        b.append(fixtures.size() > 2 ? "- [ ] The counter-examples (`" + String.join("`, `", fixtures.subList(2,
                fixtures.size())) + "`) are correct code the rule must leave alone"
                + (fit.decision().equals(SUPPORTED) ? "; it does.\n" : "; it reports some: narrow the pattern.\n")
                : "- [ ] Add a counter-example: a folder `fixtures/" + caseId + "-counter-1` with correct code that"
                + " looks like the defect" + (fit.template.counterHint() == null ? ""
                : " (" + fit.template.counterHint() + ")") + ".\n");
        b.append("- [ ] Title, message and severity (").append(rule.severity).append(") tell a developer who meets the")
                .append(" finding what is wrong and how to fix it.\n");
        b.append("- [ ] The pattern of ").append(rule.id).append(" in `manifest.json` is no broader than the issue: use")
                .append(" the draft, review the project and look at every new finding.\n");
        b.append("- [ ] The fixtures and `case.json` hold nothing confidential (privacy: ")
                .append(c.path("privacy").path("classification").asText("INTERNAL")).append(").\n");
        b.append("- [ ] Validated and used on this computer (trust LOCAL_DRAFT); released through the team's rule")
                .append(" package once reviewed.\n");
        return b.toString();
    }

    /** Writes a fixture folder with the code as a Java file; returns the folder name. */
    private static String fixture(Path dir, String name, String code, String cls) throws IOException {
        String unit = unit(code, cls);
        Matcher pub = PUBLIC_TYPE.matcher(Source.of("Case.java", unit).bare);
        String type = unit.equals(code) && pub.find() ? pub.group(1) : cls;
        Path file = dir.resolve("fixtures").resolve(name).resolve(type + ".java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, unit);
        return name;
    }

    /** A compilation unit: the code if it declares a type, else the code in a class (in a method for statements). */
    static String unit(String code, String cls) {
        if (code.strip().matches("(?s)(?:package|import)\\s.*")
                || Source.of("Case.java", code).members().stream().anyMatch(m -> !m.method)) {
            return code;
        }
        String wrapped = "class " + cls + " {\n" + indent(code, "    ") + "}\n";
        return Source.of("Case.java", wrapped).members().stream().anyMatch(m -> m.method) ? wrapped
                : "class " + cls + " {\n    void snippet() {\n" + indent(code, "        ") + "    }\n}\n";
    }

    private static String indent(String code, String prefix) {
        StringBuilder b = new StringBuilder();
        code.stripTrailing().lines().forEach(l -> b.append(l.isBlank() ? "" : prefix + l).append('\n'));
        return b.toString();
    }

    private static String className(String caseId) {
        StringBuilder b = new StringBuilder();
        for (String part : caseId.split("-")) {
            if (!part.isEmpty()) {
                b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return Character.isDigit(b.charAt(0)) ? "Case" + b : b.toString();
    }

    private static void delete(Path dir) throws IOException {
        if (Files.isDirectory(dir)) {
            try (Stream<Path> all = Files.walk(dir)) {
                for (Path f : all.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(f);
                }
            }
        }
    }

    // ---- bug2rule/validate ----

    /** {@code {projectId, caseId, actor}}: the case's draft validated as a local draft; message = that trust. */
    public Messages.GenericResult validate(Messages.Bug2RuleStepParams p) {
        Path root = p.projectId == null ? null : projects.root(p.projectId);
        if (root == null || p.caseId == null || !CASE_ID.matcher(p.caseId).matches()) {
            throw new IllegalArgumentException("bug2rule/validate needs an opened projectId and a caseId");
        }
        Path dir = draftsDir(root).resolve(p.caseId);
        if (!Files.isRegularFile(dir.resolve(RulePackage.MANIFEST))) {
            throw new IllegalArgumentException("there is no Bug2Rule draft of case " + p.caseId + " in " + dir);
        }
        ValidationReport report = packages.validate(dir, p.projectId, true);
        Messages.GenericResult r = new Messages.GenericResult();
        r.ok = report.ok;
        r.message = RulePackage.LOCAL_DRAFT;
        r.data.put("report", report);
        r.data.put("draft", dir.toString());
        r.data.put("trust", RulePackage.LOCAL_DRAFT);
        return r;
    }

    // ---- helpers ----

    static Path draftsDir(Path root) {
        return root.resolve(".lorlato").resolve("drafts");
    }

    private static JsonNode or(JsonNode params) {
        return params == null ? MissingNode.getInstance() : params;
    }

    /** A non-blank text value, stripped; null otherwise. */
    private static String text(JsonNode n, String key) {
        JsonNode v = n.get(key);
        return v == null || v.isNull() || v.asText().isBlank() ? null : v.asText().strip();
    }

    private static String cut(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }
}
