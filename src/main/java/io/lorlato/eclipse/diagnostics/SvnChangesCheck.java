/*
 * Asks Subclipse for the project's local changes and logs every entry, then picks one .java file
 * that the status leaves out and appends text to it in a connected file buffer without saving. It
 * runs a BASE-to-snapshot review through Subclipse and a second review of the same mode with the
 * last flag false, which the code treats as the svn command line. Both results are rendered by
 * summary and compared line by line, with an expected file read instead when the second review
 * throws. Problems are collected as messages and returned, and the buffer is disconnected in
 * finally so the unsaved edit is dropped.
 */
package io.lorlato.eclipse.diagnostics;

import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.review.Subclipse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * Reads the local changes of one project the way Subclipse reports them and runs a review of
 * {@code BASE} against the working copy on them.
 *
 * <p>What is said is written to the log whole, and what is said when the {@code svn} command
 * line is read instead (or what an expected file holds) is checked to say the same.
 *
 * <p>One of the files is opened in an editor buffer and changed without saving it.
 */
final class SvnChangesCheck {

    /** spliced onto one opened file without saving it */
    static final String UNSAVED =
            "\nclass SrDiagnosticsUnsaved {\n"
            + "    Object[] pair(Object a, Object b) {\n"
            + "        return new Object[] {a, b, a};\n"
            + "    }\n"
            + "}\n";

    private SvnChangesCheck() {
    }

    @SneakyThrows
    static List<String> check(IProject p, Path expectFile, Path summaryOut, IProgressMonitor monitor) {
        // Each problem adds one message, so an empty list means the check found nothing wrong.
        final List<String> failures = new ArrayList<>();
        if (!Subclipse.installed()) {
            failures.add("Subclipse is not installed");
            return failures;
        }
        final ReviewRequest.SvnStatus status;
        // The Subclipse handle is closed by try-with-resources before either review runs, and only
        // the status read through it is kept.
        try (Subclipse subclipse = Subclipse.open(p)) {
            status = subclipse.localChanges(List.of(), monitor);
        } catch (CoreException e) {
            failures.add("Subclipse: " + e.getStatus().getMessage());
            return failures;
        }
        System.out.println("svn changes: " + status.client + " read " + status.entries.size()
                + " entries, depth " + status.depth);
        for (ReviewRequest.SvnStatusEntry e : status.entries) {
            // BASE is shown either as its byte count or as the error that stopped it from being
            // read, and as nothing when both are null.
            System.out.println("svn changes:   " + e.path + " " + e.item + " props=" + e.props
                    + " r" + e.revision
                    + (e.copied ? " copied" : "")
                    + (e.switched ? " switched" : "")
                    + (e.treeConflicted ? " tree-conflicted" : "")
                    + (e.base != null ? ", BASE " + e.base.length + " bytes"
                            : (e.baseError != null ? ", BASE: " + e.baseError : "")));
        }

        final ITextFileBufferManager buffers = FileBuffers.getTextFileBufferManager();
        // This can be null when every .java file is listed or the walk fails, and then no buffer
        // is touched.
        final IFile unsaved = unlisted(p, status);
        IPath opened = null;
        try {
            if (unsaved != null) {
                // The path is kept in opened only after connect returns, so finally disconnects
                // only a buffer that was really connected.
                buffers.connect(unsaved.getFullPath(), LocationKind.IFILE, monitor);
                opened = unsaved.getFullPath();
                IDocument doc = buffers.getTextFileBuffer(opened, LocationKind.IFILE).getDocument();
                // Replacing zero characters at the document's length appends UNSAVED at the end,
                // changing the buffer but not the file on disk.
                doc.replace(doc.getLength(), 0, UNSAVED);
                System.out.println("svn changes: unsaved change in "
                        + unsaved.getProjectRelativePath());
            }

            final ReviewResult viaSubclipse = Activator.getDefault().reviews().review(
                    p, List.of(), ReviewMode.SVN_BASE_TO_SNAPSHOT, true, true, true, monitor);
            final List<String> said = summary(viaSubclipse);
            System.out.println("svn changes: review read with " + viaSubclipse.svnClient
                    + ": " + counts(viaSubclipse));
            said.forEach(line -> System.out.println("svn changes:   | " + line));
            // A null client name also counts as a failure, because the name must start with
            // "Subclipse".
            if (viaSubclipse.svnClient == null
                    || !viaSubclipse.svnClient.startsWith("Subclipse")) {
                failures.add("the review did not read the working copy with Subclipse but with "
                        + viaSubclipse.svnClient);
            }

            // what the svn command line says about the same working copy
            List<String> viaCommandLine = null;
            String commandLineName = null;
            try {
                final ReviewResult viaSvn = Activator.getDefault().reviews().review(
                        p, List.of(), ReviewMode.SVN_BASE_TO_SNAPSHOT, true, true, false, monitor);
                viaCommandLine = summary(viaSvn);
                commandLineName = viaSvn.svnClient;
                System.out.println("svn changes: review read with " + viaSvn.svnClient
                        + ": " + counts(viaSvn));
                if (summaryOut != null) {
                    // The summary is written before the comparison, so the file exists even when
                    // the two reviews differ.
                    Files.write(summaryOut, viaCommandLine, StandardCharsets.UTF_8);
                    System.out.println("svn changes: what the review with " + viaSvn.svnClient
                            + " said is written to " + summaryOut);
                }
            } catch (CoreException e) {
                System.out.println("svn changes: the svn command line: " + e.getStatus().getMessage());
            }
            // The expected file is read only when the second review threw, so it is ignored
            // whenever that review succeeds.
            if (viaCommandLine == null && expectFile != null) {
                viaCommandLine = Files.readAllLines(expectFile, StandardCharsets.UTF_8);
                commandLineName = expectFile.toString();
            }
            if (viaCommandLine == null) {
                failures.add("nothing to compare with: the svn command line cannot be used"
                        + " and no -svnChangesExpect file is given");
            } else if (!said.equals(viaCommandLine)) {
                failures.add("the review with Subclipse differs from the one with "
                        + commandLineName + ": " + differences(said, viaCommandLine));
            } else {
                System.out.println("svn changes: the reviews with Subclipse and with "
                        + commandLineName + " agree (" + said.size() + " lines)");
            }
        } catch (CoreException e) {
            failures.add(e.getStatus().getMessage());
        } catch (IOException | BadLocationException e) {
            failures.add(String.valueOf(e));
        } finally {
            if (opened != null) {
                try {
                    buffers.disconnect(opened, LocationKind.IFILE, monitor);
                } catch (CoreException e) {
                    failures.add("cannot close the editor buffer: " + e.getStatus().getMessage());
                }
            }
        }
        return failures;
    }

    /** a {@code .java} file under the project that {@code svn status} does not list */
    private static IFile unlisted(IProject p, ReviewRequest.SvnStatus status) {
        // listed holds the status paths, and the project-relative paths from the walk are matched
        // against them.
        final Set<String> listed = new HashSet<>();
        final List<String> unversioned = new ArrayList<>();
        for (ReviewRequest.SvnStatusEntry e : status.entries) {
            listed.add(e.path);
            if ("unversioned".equals(e.item) || "ignored".equals(e.item) || "external".equals(e.item)) {
                // The trailing slash makes the prefix test match only paths inside the entry, so
                // "lib" excludes "lib/A.java" but not "library/A.java".
                unversioned.add(e.path + "/");
            }
        }
        final TreeSet<String> candidates = new TreeSet<>();
        try {
            p.accept(r -> {
                final String rel = r.getProjectRelativePath().toString();
                if (r.getType() == IResource.FILE && rel.endsWith(".java") && !listed.contains(rel)
                        && unversioned.stream().noneMatch(rel::startsWith)) {
                    candidates.add(rel);
                }
                // Returning false stops the walk from going into resources whose names start with
                // a dot, such as ".settings".
                return !r.getName().startsWith(".");
            });
        } catch (CoreException e) {
            // A failed walk gives no candidate, so the check runs without an unsaved change.
            return null;
        }
        // A TreeSet keeps paths sorted, so the choice is repeatable: "src/A.java" comes before
        // "src/b/B.java".
        return candidates.isEmpty() ? null : p.getFile(candidates.first());
    }

    /**
     * Gives a one-line tally for the log only; the comparison uses summary.
     */
    private static String counts(ReviewResult r) {
        return r.status + ", " + r.coverage.files.size() + " files, "
                + r.effectiveFindingCount + " findings, " + r.resolvedFindings.size()
                + " resolved, " + r.impact.size() + " changed members, " + r.errors.size() + " errors";
    }

    /** what the review says, rendered line by line */
    static List<String> summary(ReviewResult r) {
        // Lines follow a fixed order (status with errors, then files, issues, findings, resolved
        // findings and impact), so the order of each list in the result carries into the
        // comparison.
        final List<String> out = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        r.errors.forEach(e -> errors.add(e.code + " " + e.message));
        out.add(r.status + " " + errors);
        r.coverage.files.forEach(f -> out.add("file " + f.path + " " + f.status + " "
                + f.svnStatus + " r" + f.baseRevision + " " + f.origin + " " + f.reason
                + " " + f.contentHash));
        // Everything after "BASE content unavailable: " is cut off, with (?s) letting the dot
        // match newlines, so only the phrase itself is compared.
        r.coverage.issues.forEach(i -> out.add("issue " + i.code + " " + i.path + " "
                + (i.detail == null ? null : i.detail.replaceAll(
                        "(?s)BASE content unavailable: .*", "BASE content unavailable"))
                + " x" + i.count));
        // "-" stands in for the line when a finding has no primary location or range.
        r.findings.forEach(f -> out.add("finding " + f.ruleId + " " + f.path + ":"
                + ((f.primaryLocation == null || f.primaryLocation.range == null)
                        ? "-" : f.primaryLocation.range.startLine)
                + " " + f.fingerprint + " " + f.effective + " " + f.mergedInto));
        r.resolvedFindings.forEach(f -> out.add("resolved " + f.ruleId + " "
                + f.path + " " + f.fingerprint));
        // Only the number of callers of each changed member is compared, not the callers
        // themselves.
        r.impact.forEach(h -> out.add("impact " + h.path + " " + h.member + " " + h.callers.size()));
        return out;
    }

    /**
     * Lines of a that b lacks are marked "+" and lines of b that a lacks are marked "-", with at
     * most eight of each.
     */
    private static String differences(List<String> a, List<String> b) {
        final List<String> out = new ArrayList<>();
        // contains ignores position and count, so a=[x, y] and b=[y, x] give no lines and the
        // message about another order is returned.
        a.stream().filter(l -> !b.contains(l)).limit(8).forEach(l -> out.add("+ " + l));
        b.stream().filter(l -> !a.contains(l)).limit(8).forEach(l -> out.add("- " + l));
        return out.isEmpty() ? "the same lines in another order" : String.join(" | ", out);
    }
}
