// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import io.lorlato.api.ReviewRequest;
import io.lorlato.api.protocol.Messages;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** The projects the plug-in opened: their descriptors with the IDE settings, by projectId. */
public final class Projects {
    /** Folders no review walks into: build output, whose copies of sources would be reviewed twice. */
    private static final Set<String> OUTPUT_DIRS = Set.of("bin", "target", "build", "out");

    private final Map<String, Project> open = new ConcurrentHashMap<>();

    /** An opened project. Immutable: a re-open replaces the whole object, so a running review keeps its view. */
    public static final class Project {
        public final String id;
        public final Path root;
        public final ReviewRequest.ProjectDescriptor descriptor;
        public final boolean watchRules;
        private final List<Pattern> excludes = new ArrayList<>();

        Project(String id, Path root, ReviewRequest.ProjectDescriptor descriptor, boolean watchRules) {
            this.id = id;
            this.root = root;
            this.descriptor = descriptor;
            this.watchRules = watchRules;
            if (descriptor.exclude != null) {
                descriptor.exclude.forEach(g -> excludes.add(glob(g)));
            }
        }

        /** Whether an exclude glob of the IDE settings matches the project-relative path. */
        public boolean excluded(String path) {
            return excludes.stream().anyMatch(p -> p.matcher(path).matches());
        }

        public Charset charset() {
            try {
                return descriptor.encoding == null ? StandardCharsets.UTF_8 : Charset.forName(descriptor.encoding);
            } catch (IllegalArgumentException e) {
                return StandardCharsets.UTF_8;
            }
        }

        /** The project file of a project-relative path; refuses paths that leave the project. */
        public Path file(String path) throws IOException {
            Path f = root.resolve(path).normalize();
            if (!f.startsWith(root)) {
                throw new IOException(path + " lies outside the project");
            }
            return f;
        }

        /**
         * The file's text in the project's encoding. A leading byte-order mark is dropped, as the IDE's
         * documents drop it, so offsets agree with the editor.
         */
        public String read(String path) throws IOException {
            String text = new String(Files.readAllBytes(file(path)), charset());
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        }

        /** Project-relative paths of the files that may be reviewable (by name or as XML), sorted. */
        public List<String> candidates() throws IOException {
            List<String> out = new ArrayList<>();
            if (!Files.isDirectory(root)) {
                return out;
            }
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    String name = dir.getFileName() == null ? "" : dir.getFileName().toString();
                    boolean skip = !dir.equals(root) && (name.startsWith(".")
                            || (dir.getParent().equals(root) && OUTPUT_DIRS.contains(name)));
                    return skip ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile() && io.lorlato.api.ReviewableFiles.isCandidate(file.getFileName().toString())) {
                        out.add(relative(file));
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) {
                    return FileVisitResult.CONTINUE; // an unreadable folder only narrows the walk
                }
            });
            Collections.sort(out);
            return out;
        }

        public String relative(Path file) {
            return root.relativize(file).toString().replace('\\', '/');
        }

        /** Declared test source roots; without any, the Maven layout's {@code src/test/java} if present. */
        public List<String> testRoots() {
            if (!descriptor.testSourceRoots.isEmpty()) {
                return descriptor.testSourceRoots;
            }
            return Files.isDirectory(root.resolve("src/test/java")) ? List.of("src/test/java") : List.of();
        }

        public boolean inTestRoot(String path) {
            return testRoots().stream().anyMatch(r -> r.equals(".") || path.startsWith(r + "/"));
        }
    }

    /**
     * A project-relative glob as a regex over the whole path: {@code **}{@code /} any folders (or none),
     * {@code /**} at the end anything below, {@code **} anything, {@code *} and {@code ?} within one name.
     */
    public static Pattern glob(String glob) {
        StringBuilder re = new StringBuilder();
        String g = glob.strip();
        for (int i = 0; i < g.length(); i++) {
            char c = g.charAt(i);
            if (g.startsWith("**/", i)) {
                re.append("(?:.*/)?");
                i += 2;
            } else if (g.startsWith("/**", i) && i + 3 == g.length()) {
                re.append("(?:/.*)?");
                i += 2;
            } else if (g.startsWith("**", i)) {
                re.append(".*");
                i++;
            } else if (c == '*') {
                re.append("[^/]*");
            } else if (c == '?') {
                re.append("[^/]");
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString());
    }

    /** Opens or re-opens a project: the new descriptor and its settings replace the old ones. */
    public Project open(Messages.ProjectOpenParams params) {
        ReviewRequest.ProjectDescriptor d = params.project != null ? params.project : new ReviewRequest.ProjectDescriptor();
        String root = params.root != null ? params.root : d.root;
        if (params.projectId == null || root == null) {
            throw new IllegalArgumentException("project/open needs a projectId and a root");
        }
        Project p = new Project(params.projectId, Path.of(root).toAbsolutePath().normalize(), d, params.watchRules);
        open.put(p.id, p);
        remember(p);
        return p;
    }

    /** The open project, or null. */
    public Project get(String projectId) {
        return projectId == null ? null : open.get(projectId);
    }

    /**
     * The project's folder even when this process never opened it: requests such as {@code feedback/record}
     * may come right after an engine restart, so roots are remembered in the user home.
     */
    public Path root(String projectId) {
        Project p = get(projectId);
        if (p != null) {
            return p.root;
        }
        String known = remembered().getProperty(projectId);
        return known == null ? null : Path.of(known);
    }

    private static Path rootsFile() {
        return UserHome.dir().resolve("projects.properties");
    }

    private static synchronized Properties remembered() {
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(rootsFile(), StandardCharsets.UTF_8)) {
            props.load(r);
        } catch (IOException e) {
            // none remembered yet
        }
        return props;
    }

    private static synchronized void remember(Project p) {
        Properties props = remembered();
        if (p.root.toString().equals(props.getProperty(p.id))) {
            return;
        }
        props.setProperty(p.id, p.root.toString());
        try {
            Files.createDirectories(rootsFile().getParent());
            try (Writer w = Files.newBufferedWriter(rootsFile(), StandardCharsets.UTF_8)) {
                props.store(w, "project roots the IDE opened, by projectId");
            }
        } catch (IOException e) {
            System.err.println("lorlato-engine: cannot remember the root of " + p.id + ": " + e.getMessage());
        }
    }
}
