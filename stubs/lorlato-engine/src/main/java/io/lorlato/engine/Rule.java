// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.lorlato.api.EngineCapabilities;
import io.lorlato.api.Finding;
import io.lorlato.api.Severity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One rule of a package's {@code manifest.json}, and its detector: a Java regex run over the text with
 * comments blanked. The fields are the manifest's, so built-in rules, imported packages and Bug2Rule drafts
 * share one format.
 *
 * <p>{@code ${name}} in the pattern is replaced by the rule's parameter of that name: INTEGER by the number,
 * ENUM by the quoted value, ENUM_LIST by an alternation of the quoted values (none: matches nothing),
 * BOOLEAN by an empty pattern when true and by one that never matches when false, so that
 * {@code (?:==|${p}!=)} reports {@code !=} only while p is true.</p>
 */
public final class Rule {
    public static final Set<String> GROUPS = Set.of("GENERAL", "PERFORMANCE", "SECURITY");
    public static final Set<String> PARAMETER_TYPES = Set.of("INTEGER", "BOOLEAN", "ENUM", "ENUM_LIST");
    /** The rule-id syntax the plug-in's Bug2Rule wizard accepts, so every rule id could also come from it. */
    public static final Pattern ID = Pattern.compile("[A-Z][A-Z0-9]*(-[A-Z0-9]+){1,6}");
    private static final Pattern PLACEHOLDER = Pattern.compile("(?<!\\\\)\\$\\{([A-Za-z_][A-Za-z0-9_]*)}");
    private static final String NEVER = "(?!)";

    public String id;
    public String ruleVersion;
    public String title;
    public Severity severity;
    public String group;
    public String pattern;
    /** File extensions the rule reads; absent means {@code ["java"]}. */
    public List<String> fileTypes;
    public Finding.Message message;
    public List<Parameter> parameters = new ArrayList<>();
    /** The Bug2Rule case whose {@code fixtures/<caseId>-*} folders test the rule; null for other rules. */
    public String caseId;

    /** Patterns by parameter values: a review runs a rule over many files with the same values. */
    private final Map<String, Pattern> compiled = new ConcurrentHashMap<>();

    public Rule() {
    }

    /** A parameter spec of the manifest: the spec the plug-in's rule tables show, and {@code default}, the package's value. */
    public static final class Parameter extends EngineCapabilities.ParameterInfo {
        @JsonProperty("default")
        public Object defaultValue;

        public Parameter() {
        }
    }

    /** A hit: character offsets into the text and the text matched there. */
    public record Match(int start, int end, String text) {
    }

    public List<String> fileTypes() {
        return fileTypes == null || fileTypes.isEmpty() ? List.of("java") : fileTypes;
    }

    public boolean appliesTo(String path) {
        return fileTypes().contains(Source.fileType(path));
    }

    /** The package's parameter values, by name. */
    public Map<String, Object> defaults() {
        Map<String, Object> values = new LinkedHashMap<>();
        parameters.forEach(p -> values.put(p.name, p.defaultValue));
        return values;
    }

    public Parameter parameter(String name) {
        return parameters.stream().filter(p -> p.name.equals(name)).findFirst().orElse(null);
    }

    /** Runs the rule on a bare snippet, read as the rule's first file type (e.g. a fixture). */
    public List<Match> find(String text, Map<String, Object> effectiveParams) {
        return find(Source.of("snippet." + fileTypes().get(0), text), effectiveParams);
    }

    /**
     * Every hit in the source's comment-blanked text. A hit may take in string literals but not start inside
     * one, so code quoted in a string raises nothing.
     *
     * @throws IllegalArgumentException when a parameter value does not fit its spec or the pattern is invalid
     */
    public List<Match> find(Source source, Map<String, Object> effectiveParams) {
        Matcher m = compile(effectiveParams).matcher(source.code);
        List<Match> out = new ArrayList<>();
        while (m.find()) {
            boolean inLiteral = source.bare.charAt(m.start()) != source.code.charAt(m.start());
            if (m.end() > m.start() && !inLiteral) {
                out.add(new Match(m.start(), m.end(), source.text.substring(m.start(), m.end())));
            }
        }
        return out;
    }

    /** The pattern with the parameters substituted; a value missing from {@code values} takes the default. */
    public Pattern compile(Map<String, Object> values) {
        Map<String, Object> all = defaults();
        if (values != null) {
            all.putAll(values);
        }
        return compiled.computeIfAbsent(String.valueOf(new TreeMap<>(all)), key -> {
            Matcher m = PLACEHOLDER.matcher(pattern == null ? "" : pattern);
            StringBuilder regex = new StringBuilder();
            while (m.find()) {
                Parameter p = parameter(m.group(1));
                if (p == null) {
                    throw new IllegalArgumentException(id + ": the pattern names no parameter " + m.group(1));
                }
                m.appendReplacement(regex, Matcher.quoteReplacement(regexOf(p, all.get(p.name))));
            }
            m.appendTail(regex);
            return Pattern.compile(regex.toString());
        });
    }

    private String regexOf(Parameter p, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(id + ": parameter " + p.name + " has no value");
        }
        String type = p.type == null ? "" : p.type;
        switch (type) {
            case "INTEGER" -> {
                long n;
                try {
                    n = value instanceof Number num ? num.longValue() : Long.parseLong(String.valueOf(value).strip());
                } catch (NumberFormatException e) {
                    throw bad(p, value, "is not a whole number");
                }
                if ((p.min != null && n < p.min) || (p.max != null && n > p.max)) {
                    throw bad(p, value, "is outside " + (p.min == null ? "" : p.min) + ".." + (p.max == null ? "" : p.max));
                }
                return Long.toString(n);
            }
            case "BOOLEAN" -> {
                String b = String.valueOf(value);
                if (!b.equals("true") && !b.equals("false")) {
                    throw bad(p, value, "is not true or false");
                }
                return b.equals("true") ? "" : NEVER;
            }
            case "ENUM" -> {
                return Pattern.quote(allowed(p, String.valueOf(value)));
            }
            case "ENUM_LIST" -> {
                Collection<?> items = value instanceof Collection<?> c ? c
                        : List.of(String.valueOf(value).split("\\s*,\\s*"));
                List<String> quoted = new ArrayList<>();
                for (Object item : items) {
                    if (!String.valueOf(item).isBlank()) {
                        quoted.add(Pattern.quote(allowed(p, String.valueOf(item).strip())));
                    }
                }
                return quoted.isEmpty() ? NEVER : "(?:" + String.join("|", quoted) + ")";
            }
            default -> {
                return Pattern.quote(String.valueOf(value));
            }
        }
    }

    private String allowed(Parameter p, String value) {
        if (!p.allowedValues.isEmpty() && !p.allowedValues.contains(value)) {
            throw bad(p, value, "is not one of " + String.join(", ", p.allowedValues));
        }
        return value;
    }

    private IllegalArgumentException bad(Parameter p, Object value, String why) {
        return new IllegalArgumentException(id + ": parameter " + p.name + " = " + value + " " + why);
    }

    /** What is wrong with the rule as a manifest entry; empty when it can run. */
    public List<String> validate() {
        List<String> problems = new ArrayList<>();
        String at = id == null ? "a rule" : id;
        if (id == null || !ID.matcher(id).matches()) {
            problems.add(at + ": the id must match " + ID.pattern());
        }
        if (title == null || title.isBlank()) {
            problems.add(at + ": title missing");
        }
        if (severity == null) {
            problems.add(at + ": severity must be INFO, WARNING or ERROR");
        }
        if (group == null || !GROUPS.contains(group)) {
            problems.add(at + ": group must be GENERAL, PERFORMANCE or SECURITY");
        }
        if (message == null || message.summary == null || message.summary.isBlank()) {
            problems.add(at + ": message.summary missing");
        }
        for (Parameter p : parameters) {
            if (p.name == null || p.type == null || !PARAMETER_TYPES.contains(p.type)) {
                problems.add(at + ": parameter " + p.name + " needs a name and a type of " + PARAMETER_TYPES);
            }
        }
        if (pattern == null || pattern.isBlank()) {
            problems.add(at + ": pattern missing");
        } else if (problems.isEmpty()) {
            try {
                compile(Map.of());
            } catch (PatternSyntaxException e) {
                problems.add(at + ": the pattern is no valid Java regex: " + e.getDescription());
            } catch (IllegalArgumentException e) {
                problems.add(e.getMessage());
            }
        }
        return problems;
    }
}
