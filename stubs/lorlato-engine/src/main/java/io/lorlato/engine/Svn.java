// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewableFiles;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The {@code svn} command line (Debian {@code subversion}), for when the plug-in sends no reading of its own:
 * the working copy's status with BASE contents in the shape the plug-in's {@code svnStatus} has, the log, and
 * a file's text at a revision. Messages in English, XML and paths in UTF-8, never a prompt.
 */
final class Svn {
    /** The kinds that have no BASE, as the plug-in's reader names them. */
    static final Set<String> UNVERSIONED = Set.of("unversioned", "none", "ignored", "external");
    /** The item kinds that change a file's content against BASE. */
    static final Set<String> CHANGED = Set.of("modified", "merged", "replaced", "conflicted");
    /** What BASE contents of one set of local changes may take, as the plug-in reads them. */
    static final long BASE_BUDGET = 40L << 20;
    /** How much of an XML file is read to tell whether it is reviewable, as the plug-in reads it. */
    static final int HEAD_BYTES = 16384;
    /** Errors that mean a path does not exist at a revision. */
    private static final Pattern MISSING = Pattern.compile(
            "E160013|E195012|E160006|E200009|path not found|file not found|unable to find repository location",
            Pattern.CASE_INSENSITIVE);

    private Svn() {
    }

    /** {@code svn <args> --non-interactive} in a folder; its standard output, or its error text as the exception. */
    static byte[] run(Path folder, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("svn"));
        command.addAll(List.of(args));
        command.add("--non-interactive");
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder.toFile());
        builder.environment().put("LC_ALL", "C.UTF-8");
        builder.environment().remove("LANGUAGE");
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new IOException("cannot run svn (Debian package subversion): " + e.getMessage(), e);
        }
        try {
            process.getOutputStream().close();
            CompletableFuture<byte[]> errors = CompletableFuture.supplyAsync(() -> readAll(process.getErrorStream()));
            byte[] out = readAll(process.getInputStream());
            int code = process.waitFor();
            String error = new String(errors.join(), StandardCharsets.UTF_8).strip();
            // svn status only warns (W155007) about a folder that is not a working copy, and exits with 0
            if (code != 0 || error.contains("W155007")) {
                throw new IOException(error.isEmpty() ? "svn " + args[0] + " ended with exit code " + code : error);
            }
            return out;
        } catch (UncheckedIOException | CompletionException e) {
            throw new IOException("svn " + args[0] + " failed: " + e.getMessage(), e);
        } finally {
            process.destroy();
        }
    }

    private static byte[] readAll(InputStream in) {
        try (in) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Element xml(byte[] output) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(output)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("cannot read the XML svn wrote: " + e.getMessage(), e);
        }
    }

    /** The elements of a tag anywhere below an element, in document order. */
    static List<Element> all(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            out.add((Element) nodes.item(i));
        }
        return out;
    }

    /** The text of the first element of a tag below an element, null where there is none. */
    static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /** How the result names this reader: {@code svn 1.14.2 (command line)}. */
    static String client(Path folder) throws IOException, InterruptedException {
        return "svn " + new String(run(folder, "--version", "--quiet"), StandardCharsets.UTF_8).strip() + " (command line)";
    }

    /**
     * The local changes of the project folder as the plug-in's {@code svnStatus} would carry them: one entry
     * per item {@code svn status} lists, BASE contents for changed reviewable files (and copies), and an entry
     * of kind {@code normal} with BASE for each of the {@code unchanged} paths the status does not list.
     */
    static ReviewRequest.SvnStatus status(Projects.Project project, Collection<String> unchanged)
            throws IOException, InterruptedException {
        ReviewRequest.SvnStatus out = new ReviewRequest.SvnStatus();
        out.client = client(project.root);
        Element status = xml(run(project.root, "status", "--xml", "--depth", "infinity", "--ignore-externals",
                project.root + "@"));
        long[] budget = {BASE_BUDGET};
        Set<String> listed = new HashSet<>();
        for (Element entry : all(status, "entry")) {
            String path = relative(project, Path.of(entry.getAttribute("path")));
            Element wc = all(entry, "wc-status").get(0);
            if (path == null) {
                continue;
            }
            ReviewRequest.SvnStatusEntry e = new ReviewRequest.SvnStatusEntry();
            e.path = path;
            e.item = word(wc.getAttribute("item"));
            e.props = "deleted".equals(e.item) ? "none" : word(wc.getAttribute("props"));
            e.copied = "true".equals(wc.getAttribute("copied"));
            e.switched = "true".equals(wc.getAttribute("switched"));
            e.treeConflicted = "true".equals(wc.getAttribute("tree-conflicted"));
            if (!UNVERSIONED.contains(e.item) && !e.copied) {
                long revision = number(wc.getAttribute("revision"));
                if (revision < 0 && ("deleted".equals(e.item) || "replaced".equals(e.item))) {
                    revision = infoRevision(project, path);
                }
                e.revision = String.valueOf(revision);
            }
            boolean propsOnly = ("normal".equals(e.item) || "none".equals(e.item))
                    && ("modified".equals(e.props) || "conflicted".equals(e.props));
            if (CHANGED.contains(e.item) || propsOnly || "added".equals(e.item) && e.copied) {
                readBase(project, e, budget);
            }
            listed.add(path);
            out.entries.add(e);
        }
        for (String path : unchanged) {
            if (listed.add(path)) {
                ReviewRequest.SvnStatusEntry e = new ReviewRequest.SvnStatusEntry();
                e.path = path;
                e.item = "normal";
                e.props = "none";
                readBase(project, e, budget);
                out.entries.add(e);
            }
        }
        return out;
    }

    private static String word(String attribute) {
        return attribute == null || attribute.isEmpty() ? "none" : attribute;
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long infoRevision(Projects.Project project, String path) throws InterruptedException {
        try {
            return number(all(xml(run(project.root, "info", "--xml", project.file(path) + "@")), "entry")
                    .get(0).getAttribute("revision"));
        } catch (IOException | IndexOutOfBoundsException e) {
            return -1;
        }
    }

    /** Reads the BASE of a reviewable file into the entry, or says why not, as the plug-in's reader does. */
    private static void readBase(Projects.Project project, ReviewRequest.SvnStatusEntry e, long[] budget)
            throws IOException, InterruptedException {
        Path file = project.file(e.path);
        if (!Files.isRegularFile(file) || !ReviewableFiles.byName(e.path) && !(ReviewableFiles.isXml(e.path)
                && ReviewableFiles.isReviewable(e.path, ReviewableFiles.head(Files.readAllBytes(file), HEAD_BYTES)))) {
            return;
        }
        boolean added = "added".equals(e.item) || "replaced".equals(e.item);
        if (added && !e.copied) {
            e.baseError = "'" + file + "' has no pristine version until it is committed";
            return;
        }
        try {
            byte[] base = run(project.root, "cat", "-r", "BASE", file + "@BASE");
            if (base.length > budget[0]) {
                e.baseError = "not read: the BASE contents of the local changes exceed 40 MB";
            } else {
                budget[0] -= base.length;
                e.base = base;
            }
        } catch (IOException ex) {
            e.baseError = ex.getMessage();
        }
    }

    /** The project-relative path of a file svn named, {@code "."} for the root, null outside the project. */
    static String relative(Projects.Project project, Path file) {
        Path root = project.root;
        Path f = file.toAbsolutePath().normalize();
        if (!f.startsWith(root)) {
            try {
                root = root.toRealPath();
                f = f.toRealPath();
            } catch (IOException e) {
                return null;
            }
        }
        if (!f.startsWith(root)) {
            return null;
        }
        String rel = root.relativize(f).toString().replace('\\', '/');
        return rel.isEmpty() ? "." : rel;
    }

    /** The working copy's {@code svn info} of the project folder: {url, repository root, revision}. */
    static String[] info(Path target, Path folder) throws IOException, InterruptedException {
        Element entry = all(xml(run(folder, "info", "--xml", target + "@")), "entry").get(0);
        return new String[] {text(entry, "url"), text(entry, "root"), entry.getAttribute("revision")};
    }

    /** The repository path the project folder holds, such as {@code /trunk/shop}; "" at the repository root. */
    static String repositoryPath(Projects.Project project) throws IOException, InterruptedException {
        String[] info = info(project.root, project.root);
        if (info[0] == null || info[1] == null) {
            throw new IOException(project.root + " is not in an SVN working copy");
        }
        String rel = info[0].substring(Math.min(info[1].length(), info[0].length()));
        rel = URLDecoder.decode(rel.replace("+", "%2B"), StandardCharsets.UTF_8);
        return rel.endsWith("/") ? rel.substring(0, rel.length() - 1) : rel;
    }

    /** A repository path of the log relative to the project, or null outside of it. */
    static String projectPath(String prefix, String repositoryPath) {
        if (prefix.isEmpty() || prefix.equals("/")) {
            return repositoryPath.startsWith("/") ? repositoryPath.substring(1) : repositoryPath;
        }
        return repositoryPath.startsWith(prefix + "/") ? repositoryPath.substring(prefix.length() + 1) : null;
    }

    /**
     * A file's text after revision {@code revision} and before it (at {@code revision - 1}), pegged at its
     * working copy revision; a side is null where the file did not exist, the before side also for r1.
     */
    static String[] texts(Projects.Project project, String path, long revision) throws IOException, InterruptedException {
        String url;
        String peg;
        try {
            String[] info = info(project.file(path), project.root);
            url = info[0];
            peg = info[2];
        } catch (IOException | IndexOutOfBoundsException e) {
            url = null; // not in the working copy: addressed by its path under the project's URL
            peg = null;
        }
        if (url == null || number(peg) < 0) {
            String[] root = info(project.root, project.root);
            StringBuilder u = new StringBuilder(root[0]);
            for (String name : path.split("/")) {
                u.append('/').append(URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
            }
            url = u.toString();
            peg = root[2];
        }
        String after = cat(project, url, revision, peg);
        String before = revision > 1 ? cat(project, url, revision - 1, peg) : null;
        return new String[] {before, after};
    }

    private static String cat(Projects.Project project, String url, long revision, String peg)
            throws IOException, InterruptedException {
        byte[] bytes;
        try {
            bytes = run(project.root, "cat", "-r", String.valueOf(revision), url + "@" + peg);
        } catch (IOException e) {
            if (MISSING.matcher(String.valueOf(e.getMessage())).find()) {
                return null;
            }
            throw e;
        }
        String text = new String(bytes, project.charset());
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }
}
