// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import io.lorlato.api.Finding;
import io.lorlato.api.ImpactHint;
import io.lorlato.api.TestHint;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** What a review adds around its findings: the tests of a reviewed class and the callers of flagged methods. */
final class Hints {

    private Hints() {
    }

    /**
     * For each Java file outside the test roots: {@code FooTest.java} or {@code FooTests.java} in the test
     * roots, first in the file's own package, else anywhere under them.
     */
    static List<TestHint> tests(Projects.Project project, Set<String> paths, Map<String, Source> sources) {
        List<TestHint> out = new ArrayList<>();
        List<String> roots = project.testRoots();
        for (String path : new TreeSet<>(paths)) {
            Source src = sources.get(path);
            if (src == null || src.kind != Source.Kind.JAVA || project.inTestRoot(path)) {
                continue;
            }
            String base = path.substring(path.lastIndexOf('/') + 1, path.length() - ".java".length());
            List<String> names = List.of(base + "Test.java", base + "Tests.java");
            String pkgDir = src.packageName().replace('.', '/');
            TestHint h = new TestHint();
            h.forPath = path;
            for (String root : roots) {
                for (String name : names) {
                    String candidate = join(join(root, pkgDir), name);
                    if (h.testPath == null && Files.isRegularFile(project.root.resolve(candidate))) {
                        h.testPath = candidate;
                        h.basis = "same package";
                        h.confidence = "HIGH";
                    }
                }
            }
            for (int i = 0; h.testPath == null && i < roots.size(); i++) {
                h.testPath = findByName(project, roots.get(i), names);
                h.basis = "same class name";
                h.confidence = "MEDIUM";
            }
            if (h.testPath == null) {
                h.basis = "none";
                h.confidence = "LOW";
                h.note = roots.isEmpty() ? "the project has no test source root"
                        : "no " + String.join(" or ", names) + " under " + String.join(", ", roots);
            } else {
                h.note = h.testPath.substring(h.testPath.lastIndexOf('/') + 1) + " likely tests "
                        + base + ".java";
            }
            out.add(h);
        }
        return out;
    }

    private static String findByName(Projects.Project project, String root, List<String> names) {
        Path dir = project.root.resolve(root);
        if (!Files.isDirectory(dir)) {
            return null;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(f -> names.contains(f.getFileName().toString())).map(project::relative)
                    .sorted().findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    private static String join(String dir, String name) {
        return dir.isEmpty() || dir.equals(".") ? name : dir + "/" + name;
    }

    /**
     * For each method holding an effective finding: the places in the project's Java sources that call a
     * method of that name. Calls are found by name alone, so when the name is declared more than once the
     * hint says the callers may belong to the other declarations.
     */
    static List<ImpactHint> impact(List<Finding> findings, Map<String, Source> javaSources) {
        Map<String, String> flagged = new TreeMap<>();
        for (Finding f : findings) {
            if (f.effective && f.containerSignature != null && f.containerSignature.contains("#")) {
                flagged.put(f.containerSignature, f.path);
            }
        }
        Map<String, List<Source.Member>> declared = new LinkedHashMap<>();
        for (Source src : javaSources.values()) {
            for (Source.Member m : src.members()) {
                if (m.method) {
                    declared.computeIfAbsent(m.name, k -> new ArrayList<>()).add(m);
                }
            }
        }
        List<ImpactHint> out = new ArrayList<>();
        flagged.forEach((signature, path) -> {
            String name = signature.substring(signature.indexOf('#') + 1, signature.indexOf('('));
            ImpactHint h = new ImpactHint();
            h.path = path;
            h.member = signature;
            Pattern call = Pattern.compile("(?<![\\w$])" + Pattern.quote(name) + "\\s*\\(");
            for (Source src : javaSources.values()) {
                // A declaration looks like a call to itself.
                Set<Integer> declaredAt = new HashSet<>();
                src.members().forEach(m -> declaredAt.add(m.nameOffset));
                Matcher m = call.matcher(src.bare);
                while (m.find()) {
                    if (declaredAt.contains(m.start())) {
                        continue;
                    }
                    ImpactHint.Caller c = new ImpactHint.Caller();
                    c.path = src.path;
                    c.line = src.line(m.start());
                    Source.Member at = src.container(m.start());
                    c.member = at == null ? "-" : at.signature;
                    c.basis = "call by name";
                    h.callers.add(c);
                }
            }
            Set<String> others = new TreeSet<>();
            for (Source.Member m : declared.getOrDefault(name, List.of())) {
                if (!m.signature.equals(signature)) {
                    others.add(m.signature);
                }
            }
            others.forEach(d -> h.unknowns.add(name + " is also declared as " + d
                    + "; calls by name cannot tell the two apart"));
            out.add(h);
        });
        return out;
    }
}
