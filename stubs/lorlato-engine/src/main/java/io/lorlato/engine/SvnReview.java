// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewableFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The SVN side of a {@code SVN_BASE_TO_SNAPSHOT} review: which files changed, their BASE texts and how each
 * was compared, and what comparing the two analyses gives. The working copy is read from the request's
 * {@code svnStatus} when the plug-in sent one, else with the svn command line into the same shape, so both
 * ways give the same result.
 */
final class SvnReview {
    static final String ORIGIN_WORKING_COPY = "working copy";
    static final String ORIGIN_BUFFER = "unsaved buffer";
    static final String REASON_COMPARED = "compared with BASE";
    static final String REASON_NO_BASE = "no BASE: ";
    static final String REASON_UNAVAILABLE = "BASE unavailable";
    static final String ISSUE_BASE_UNAVAILABLE = "BASE_UNAVAILABLE";

    /** Who read the working copy: the plug-in's client, e.g. "Subclipse 4.3.0 (javahl)", or the svn command line. */
    final String client;
    private final Projects.Project project;
    private final Map<String, ReviewRequest.SvnStatusEntry> entries = new HashMap<>();
    private final Set<String> buffered = new HashSet<>();

    private SvnReview(Projects.Project project, ReviewRequest.SvnStatus status, List<ReviewRequest.BufferSnapshot> buffers) {
        this.project = project;
        this.client = status.client;
        status.entries.forEach(e -> entries.put(e.path, e));
        buffers.forEach(b -> buffered.add(b.path));
    }

    /** The working copy as the request's {@code svnStatus} says, else as the svn command line reads it. */
    static SvnReview read(Projects.Project project, ReviewRequest request) throws IOException, InterruptedException {
        ReviewRequest.SvnStatus status = request.svnStatus;
        if (status == null) {
            Set<String> unsaved = new TreeSet<>();
            request.buffers.forEach(b -> unsaved.add(b.path));
            status = Svn.status(project, unsaved);
        }
        return new SvnReview(project, status, request.buffers);
    }

    /** The files to review, sorted: reviewable files whose content the status says changed, and the buffers. */
    List<String> changed() {
        Set<String> out = new TreeSet<>(buffered);
        for (ReviewRequest.SvnStatusEntry e : entries.values()) {
            if (!Svn.CHANGED.contains(e.item) && !"added".equals(e.item) || !ReviewableFiles.isCandidate(e.path)) {
                continue;
            }
            try {
                Path file = project.file(e.path);
                if (Files.isRegularFile(file) && (ReviewableFiles.byName(e.path) || ReviewableFiles.isReviewable(
                        e.path, ReviewableFiles.head(Files.readAllBytes(file), Svn.HEAD_BYTES)))) {
                    out.add(e.path);
                }
            } catch (IOException ex) {
                out.add(e.path); // the snapshot reports it unreadable
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * Fills in the SVN side of the snapshot's file entries and returns the BASE texts to compare with. A file
     * with no BASE by nature (added, unversioned) has every finding new; one whose BASE could not be read
     * too, and it gets a coverage issue saying so.
     */
    Map<String, String> bases(Reviewer.Snapshot snapshot) {
        Map<String, String> out = new TreeMap<>();
        for (Coverage.FileEntry f : snapshot.coverage.files) {
            ReviewRequest.SvnStatusEntry e = entries.get(f.path);
            f.origin = buffered.contains(f.path) ? ORIGIN_BUFFER : ORIGIN_WORKING_COPY;
            if (e != null) {
                f.svnStatus = e.item;
                f.baseRevision = e.revision;
            }
            if (!"ANALYSED".equals(f.status)) {
                continue;
            }
            if (e != null && e.base != null) {
                String text = new String(e.base, project.charset());
                out.put(f.path, text.startsWith("\uFEFF") ? text.substring(1) : text);
                f.reason = REASON_COMPARED;
            } else if (e != null && !e.copied && (Svn.UNVERSIONED.contains(e.item) || "added".equals(e.item)
                    || "replaced".equals(e.item))) {
                f.reason = REASON_NO_BASE + e.item;
            } else {
                f.reason = REASON_UNAVAILABLE;
                Reviewer.addIssue(snapshot.coverage, ISSUE_BASE_UNAVAILABLE, f.path, "BASE content unavailable: "
                        + (e == null ? "the SVN status has no entry for the file"
                        : e.baseError != null ? e.baseError : "not read"));
            }
        }
        return out;
    }

    /** The findings whose fingerprint (which holds no line or offset) none of the others has, in their order. */
    static List<Finding> notIn(List<Finding> findings, List<Finding> others) {
        Set<String> known = new HashSet<>();
        others.forEach(f -> known.add(f.fingerprint));
        return new ArrayList<>(findings.stream().filter(f -> !known.contains(f.fingerprint)).toList());
    }

    /** Resolved findings of one rule in one container form one risk; null when there are none. */
    static List<List<Integer>> groups(List<Finding> resolved) {
        Map<String, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < resolved.size(); i++) {
            Finding f = resolved.get(i);
            groups.computeIfAbsent(f.path + "\n" + f.containerSignature + "\n" + f.ruleId, k -> new ArrayList<>()).add(i);
        }
        return groups.isEmpty() ? null : new ArrayList<>(groups.values());
    }

    /**
     * The methods of the analysed Java texts that BASE lacks or holds with other code (layout and comments
     * aside; without a BASE every method), as effective placeholders in the form {@link Hints#impact} takes.
     */
    static List<Finding> changedMethods(Map<String, Source> analysed, Map<String, String> bases) {
        List<Finding> out = new ArrayList<>();
        for (Source src : analysed.values()) {
            String base = bases.get(src.path);
            Map<String, String> before = base == null || src.kind != Source.Kind.JAVA ? Map.of()
                    : methods(Source.of(src.path, base));
            methods(src).forEach((signature, code) -> {
                if (!code.equals(before.get(signature))) {
                    Finding f = new Finding();
                    f.path = src.path;
                    f.containerSignature = signature;
                    f.effective = true;
                    out.add(f);
                }
            });
        }
        return out;
    }

    /** Signature to code without whitespace, for each method of a Java text. */
    static Map<String, String> methods(Source src) {
        Map<String, String> out = new LinkedHashMap<>();
        src.members().stream().filter(m -> m.method)
                .forEach(m -> out.put(m.signature, src.code.substring(m.start, m.end).replaceAll("\\s+", "")));
        return out;
    }
}
