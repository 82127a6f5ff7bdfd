// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import io.lorlato.api.RulesStatus;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * The packages installed under the user home and each project's activations:
 * <pre>
 * &lt;home&gt;/packages/&lt;packageId&gt;/&lt;packageVersion&gt;/   a copy of the imported folder (manifest.json, fixtures/ ...)
 * &lt;home&gt;/activations/&lt;projectId&gt;.json            {"stack": [[PackageInfo...]...], "lastUpdate": {state, message}}
 * </pre>
 * Each stack entry is a whole active set of installed packages, the last one in force; the built-in package is
 * not listed, it is active unless a listed package has its id. An empty stack is the built-in package alone.
 */
final class PackageStore {
    private final Path home;
    /** Read packages by folder and trust; an install of the same folder drops its entry. */
    private final Map<String, RulePackage> loaded = new ConcurrentHashMap<>();

    PackageStore(Path home) {
        this.home = home;
    }

    /** A project's activation history as stored. */
    static final class Activations {
        public List<List<RulesStatus.PackageInfo>> stack = new ArrayList<>();
        public RulesStatus.LastUpdate lastUpdate;

        List<RulesStatus.PackageInfo> current() {
            return stack.isEmpty() ? List.of() : stack.get(stack.size() - 1);
        }
    }

    Path dir(String packageId, String packageVersion) {
        return home.resolve("packages").resolve(packageId).resolve(packageVersion);
    }

    /** The installed package an activation entry names. */
    RulePackage load(RulesStatus.PackageInfo info) throws IOException {
        Path dir = dir(info.packageId, info.packageVersion);
        String key = dir + "\n" + info.trust;
        RulePackage p = loaded.get(key);
        if (p == null) {
            p = RulePackage.read(dir, info.trust);
            loaded.put(key, p);
        }
        return p;
    }

    /** Copies the package folder into the store, replacing an earlier install of the same id and version. */
    Path install(RulePackage pkg) throws IOException {
        Path target = dir(pkg.packageId, pkg.packageVersion);
        if (Files.isDirectory(target) && Files.isSameFile(target, pkg.dir)) {
            return target; // imported from the store itself
        }
        Path temp = Files.createDirectories(target.getParent()).resolve("." + pkg.packageVersion + ".new");
        delete(temp);
        try (Stream<Path> files = Files.walk(pkg.dir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = temp.resolve(pkg.dir.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        delete(target);
        Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
        loaded.keySet().removeIf(k -> k.startsWith(target + "\n"));
        return target;
    }

    Activations activations(String projectId) throws IOException {
        Path f = activationFile(projectId);
        return Files.isRegularFile(f) ? RulePackage.MAPPER.readValue(f.toFile(), Activations.class) : new Activations();
    }

    void save(String projectId, Activations a) throws IOException {
        Path f = activationFile(projectId);
        Path temp = Files.createDirectories(f.getParent()).resolve(f.getFileName() + ".new");
        RulePackage.MAPPER.writeValue(temp.toFile(), a);
        Files.move(temp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private Path activationFile(String projectId) {
        return home.resolve("activations").resolve(URLEncoder.encode(projectId, StandardCharsets.UTF_8) + ".json");
    }

    private static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(f);
                }
            }
        }
    }
}
