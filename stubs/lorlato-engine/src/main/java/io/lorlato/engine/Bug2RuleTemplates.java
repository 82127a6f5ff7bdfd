// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import io.lorlato.api.Finding;
import io.lorlato.api.Severity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Bug2Rule template catalog: rule shapes a text pattern can express. A template is a {@link Rule} pattern
 * with {@code ${name}} parameters, so a draft made from it runs like any other package rule, and a function
 * that reads parameter values off a faulty/correct code pair.
 */
final class Bug2RuleTemplates {
    private static final String LITERAL = "\"(?:[^\"\\\\\\r\\n]|\\\\.)*\"";
    private static final String EXPRESSION = "[\\w$][\\w$.]*(?:\\([^()]*\\))?";
    private static final String OPERATOR = "(?:==|${includeNotEquals}!=)";
    private static final Pattern CALL = Pattern.compile("([\\w$]+(?:\\s*\\.\\s*[\\w$]+)*)\\s*\\(");
    private static final Set<String> KEYWORDS = Set.of("if", "for", "while", "switch", "catch", "synchronized",
            "try", "return", "new", "throw", "super", "this", "assert", "yield");

    private Bug2RuleTemplates() {
    }

    /**
     * One template. {@code stem} names the rules and cases made from it; {@code counterHint}, when set, says
     * what a counter-example looks like, since the pattern has near misses a draft should be tested against.
     */
    record Template(String id, String label, String description, String group, Severity severity, String stem,
                    String pattern, List<Rule.Parameter> parameters, Finding.Message message, String counterHint,
                    BiFunction<String, String, Map<String, Object>> infer) {

        Map<String, Object> defaults() {
            Map<String, Object> values = new LinkedHashMap<>();
            parameters.forEach(p -> values.put(p.name, p.defaultValue));
            return values;
        }

        /** The defaults, overridden by what the code pair suggests, overridden by the given values. */
        Map<String, Object> values(String bad, String good, Map<String, Object> given) {
            Map<String, Object> values = defaults();
            values.putAll(infer.apply(bad, good));
            given.forEach((k, v) -> {
                if (values.containsKey(k)) {
                    values.put(k, v);
                }
            });
            return values;
        }

        /** The rule this template makes, its parameters' package defaults being {@code values}. */
        Rule rule(String ruleId, String title, Severity severity, String caseId, Map<String, Object> values) {
            Rule r = new Rule();
            r.id = ruleId;
            r.ruleVersion = "0.1.0";
            r.title = title;
            r.severity = severity;
            r.group = group;
            r.pattern = pattern;
            r.message = message;
            r.caseId = caseId;
            for (Rule.Parameter spec : parameters) {
                Rule.Parameter p = parameter(spec.name, spec.type, spec.description,
                        normalize(spec.type, values.get(spec.name)));
                p.allowedValues = spec.allowedValues;
                r.parameters.add(p);
            }
            return r;
        }

        /** The catalog entry; list defaults are comma-joined so that the wizard offers them for editing. */
        Map<String, Object> entry() {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("templateId", id);
            e.put("label", label);
            e.put("title", label);
            e.put("description", description);
            e.put("group", group);
            e.put("severity", severity);
            Map<String, Object> defaults = new LinkedHashMap<>();
            defaults().forEach((k, v) -> defaults.put(k, v instanceof Collection<?> c ? String.join(",",
                    c.stream().map(String::valueOf).toList()) : v));
            e.put("defaultParameters", defaults);
            e.put("parameters", parameters);
            e.put("needsCounterExample", counterHint != null);
            return e;
        }
    }

    /** The wizard's values ("a,b" arrays, numbers, booleans, strings) in the type the manifest keeps. */
    static Object normalize(String type, Object v) {
        if (v == null) {
            return null;
        }
        String s = String.valueOf(v).strip();
        return switch (type) {
            case "ENUM_LIST" -> (v instanceof Collection<?> c ? c.stream().map(String::valueOf)
                    : java.util.Arrays.stream(s.split(","))).map(String::strip).filter(x -> !x.isEmpty()).toList();
            case "BOOLEAN" -> s.equals("true") || s.equals("false") ? (Object) Boolean.valueOf(s) : v;
            case "INTEGER" -> s.matches("-?\\d{1,18}") ? (Object) Long.valueOf(s) : v;
            default -> s;
        };
    }

    private static Rule.Parameter parameter(String name, String type, String description, Object value) {
        Rule.Parameter p = new Rule.Parameter();
        p.name = name;
        p.type = type;
        p.description = description;
        p.defaultValue = value;
        return p;
    }

    private static Finding.Message message(String summary, String explanation, String suggestion) {
        Finding.Message m = new Finding.Message();
        m.summary = summary;
        m.explanation = explanation;
        m.suggestion = suggestion;
        return m;
    }

    /**
     * The methods a text calls, as {@code Type.name} for a call on a capitalised name (a static call) and as
     * {@code name} otherwise; declarations, constructors, annotations and keywords are not calls.
     */
    static Set<String> calls(String code) {
        Source src = Source.of("snippet.java", code);
        Set<String> out = new LinkedHashSet<>();
        Matcher m = CALL.matcher(src.bare);
        while (m.find()) {
            String before = src.bare.substring(0, m.start()).stripTrailing();
            Matcher word = Pattern.compile("([\\w$]+)$").matcher(before);
            boolean declared = word.find() && !Set.of("return", "throw", "else", "case", "yield", "assert")
                    .contains(word.group(1));
            List<String> parts = List.of(m.group(1).split("\\s*\\.\\s*"));
            String name = parts.get(parts.size() - 1);
            if (declared || before.endsWith("@") || (before.endsWith(">") && !before.endsWith("->"))
                    || before.endsWith("]")
                    || KEYWORDS.contains(name)) {
                continue;
            }
            String owner = parts.size() > 1 ? parts.get(parts.size() - 2) : "";
            out.add(!owner.isEmpty() && Character.isUpperCase(owner.charAt(0)) ? owner + "." + name : name);
        }
        return out;
    }

    private static Map<String, Object> none(String bad, String good) {
        return Map.of();
    }

    static final List<Template> ALL = List.of(
            new Template("JAVA_EXPRESSION_REFERENCE_COMPARISON",
                    "Reference comparison (==, !=) with a string literal",
                    "An expression compared with == or != against a string literal: that compares object identity,"
                            + " not the text.",
                    "GENERAL", Severity.ERROR, "STRING-REF-EQ",
                    "(?:" + LITERAL + "\\s*" + OPERATOR + "\\s*" + EXPRESSION + "|(?<![\\w$.])" + EXPRESSION
                            + "\\s*" + OPERATOR + "\\s*" + LITERAL + ")",
                    List.of(parameter("includeNotEquals", "BOOLEAN", "Also report comparisons with !=", true)),
                    message("A String is compared by reference with a string literal",
                            "== and != compare object identity. Two equal strings are not always the same object,"
                                    + " so the comparison fails for text read or built at run time.",
                            "Compare the content, e.g. \"APPROVED\".equals(status)."),
                    "code that compares by reference on purpose, e.g. status == null",
                    Bug2RuleTemplates::none),
            new Template("JAVA_FORBIDDEN_METHOD_CALL", "Call of a forbidden method",
                    "A call of a method the team does not allow, named as name or Type.name.",
                    "GENERAL", Severity.WARNING, "FORBIDDEN-CALL",
                    "(?<![\\w$])${methods}\\s*\\(",
                    List.of(parameter("methods", "ENUM_LIST", "Methods that must not be called (name or Type.name)",
                            List.of("System.exit", "printStackTrace"))),
                    message("A forbidden method is called",
                            "The team does not allow this call here; an issue was traced back to it.",
                            "Use the approved alternative named in the team's rules."),
                    null,
                    (bad, good) -> {
                        Set<String> added = calls(bad);
                        added.removeAll(calls(good));
                        return added.isEmpty() ? Map.of() : Map.of("methods", new ArrayList<>(added));
                    }),
            new Template("JAVA_ARRAY_REPEATED_ELEMENT", "Array initializer repeating an element",
                    "An array initializer that lists the same element twice, as in new Object[] {a, b, a}.",
                    "GENERAL", Severity.WARNING, "ARRAY-REPEAT",
                    "new\\s+[\\w$.]+(?:\\s*<[^<>{};]*>)?\\s*(?:\\[\\s*\\]\\s*)+\\{(?:[^{};]*?,)?\\s*([\\w$.]+|"
                            + LITERAL + ")\\s*,(?:[^{};]*?,)?\\s*\\1\\s*[,}]",
                    List.of(),
                    message("The array initializer repeats an element",
                            "The same element appears twice in one array initializer, often a copy-and-paste slip.",
                            "Check whether one of the repeated elements should be another one."),
                    null, Bug2RuleTemplates::none),
            new Template("JAVA_EMPTY_CATCH_BLOCK", "Exception swallowed by an empty catch block",
                    "A catch block with no statements: the failure disappears without a trace.",
                    "GENERAL", Severity.WARNING, "EMPTY-CATCH",
                    "\\bcatch\\s*\\([^()]*\\)\\s*\\{\\s*\\}",
                    List.of(),
                    message("An exception is swallowed by an empty catch block",
                            "Nothing is logged, rethrown or handled, so the failure goes unnoticed.",
                            "Handle the exception, log it, or rethrow it wrapped."),
                    null, Bug2RuleTemplates::none));

    static Template get(String id) {
        return ALL.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
    }

    /** {@code bug2rule/templates}: the catalog, in the order the automatic choice tries it. */
    static List<Map<String, Object>> catalog() {
        return ALL.stream().map(Template::entry).toList();
    }
}
