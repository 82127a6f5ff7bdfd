package io.lorlato.eclipse.review;

import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.api.protocol.Messages;
import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.Preferences;
import io.lorlato.eclipse.engine.EngineClient;
import io.lorlato.eclipse.engine.ProjectModels;
import io.lorlato.eclipse.ui.Reports;
import io.lorlato.eclipse.ui.Texts;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.MultiRule;

/**
 * Runs reviews: opens the project on the engine, sends the text of dirty
 * editors, issues {@code review/run}, stores the result, replaces the
 * LorlaTo markers and can save and open the HTML report.
 *
 * <p>Scheduled reviews run in an Eclipse {@link Job}, so they show up in the
 * standard progress views and can be cancelled from there.
 */
public final class ReviewService {

    /**
     * Called on a job's worker thread: first with busy true and no failure, then with busy false
     * once the review ends, whatever the outcome.
     */
    public interface Activity {
        /** {@code failure} is set only when a finished review was cancelled or failed. */
        void changed(String project, boolean busy, String failure);
    }

    /** All review jobs belong to this family. */
    public static final Object JOB_FAMILY = new Object();

    private final EngineClient engine;
    private final ResultStore results;
    private final AtomicLong sequence = new AtomicLong();
    /**
     * Copy-on-write so listeners can be added or removed while a job thread is iterating over
     * them.
     */
    private final List<Activity> activity = new CopyOnWriteArrayList<>();

    public void addActivityListener(Activity listener) {
        activity.add(listener);
    }

    public void removeActivityListener(Activity listener) {
        activity.remove(listener);
    }

    public ReviewService(EngineClient engine, ResultStore results) {
        this.engine = engine;
        this.results = results;
        // A failed engine makes every cached result stale.
        engine.addStateListener(state -> {
            if (state == EngineClient.State.FAILED) {
                results.markAllStale();
            }
        });
    }

    /** Schedules a review as a cancellable, progress-reporting {@link Job}. */
    public Job schedule(IProject project, List<IFile> files, ReviewMode mode, boolean includeUnsaved) {
        return schedule(project, files, mode, includeUnsaved, false);
    }

    public Job schedule(IProject project, List<IFile> files, ReviewMode mode,
                        boolean includeUnsaved, boolean impact) {
        return schedule(project, files, mode, includeUnsaved, impact, false);
    }

    public Job schedule(IProject project, List<IFile> files, ReviewMode mode,
                        boolean includeUnsaved, boolean impact, boolean openReport) {
        Job job = new Job("LorlaTo: " + project.getName()) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // 100 ticks: 90 for the review and 10 for the report when one is opened, otherwise
                // all 100 for the review.
                SubMonitor progress = SubMonitor.convert(monitor, 100);
                String failure = null;
                activity.forEach(a -> a.changed(project.getName(), true, null));
                try {
                    ReviewResult result = review(project, files, mode, includeUnsaved, impact,
                            progress.split(openReport ? 90 : 100));
                    if (openReport) {
                        Path saved = saveReport(project, result, Preferences.reportDirectory(),
                                progress.split(10));
                        Reports.open(saved);
                    }
                    return Status.OK_STATUS;
                } catch (org.eclipse.core.runtime.OperationCanceledException e) {
                    failure = Texts.get("reviewCancelled");
                    return Status.CANCEL_STATUS;
                } catch (CoreException e) {
                    failure = e.getStatus().getMessage();
                    // An impact review or one that opens a report fails with an
                    // error; any other review only warns.
                    boolean manual = impact || openReport;
                    return new Status(manual ? IStatus.ERROR : IStatus.WARNING, "io.lorlato.eclipse",
                            Texts.format("reviewFailed", project.getName(), failure), e);
                } finally {
                    String outcome = failure;   // capture for the lambda
                    // Runs on every exit path, so listeners always see busy false; after a
                    // successful review the outcome is null.
                    activity.forEach(a -> a.changed(project.getName(), false, outcome));
                }
            }

            @Override
            public boolean belongsTo(Object family) {
                // Lets the job manager cancel or join all reviews at once through JOB_FAMILY.
                return family == JOB_FAMILY;
            }
        };
        // The job holds no scheduling rule while it waits on the engine; only the marker step
        // below locks the analysed files.
        job.setRule(null);
        // Reviews of a whole scope or in a non-single mode are shown as user jobs.
        job.setUser(files.isEmpty() || mode != ReviewMode.SINGLE);
        job.schedule();
        return job;
    }

    /** Runs a synchronous review without impact analysis. */
    public ReviewResult review(IProject project, List<IFile> files, ReviewMode mode,
                               boolean includeUnsavedBuffers, IProgressMonitor monitor)
            throws CoreException {
        return review(project, files, mode, includeUnsavedBuffers, false, monitor);
    }

    /** Runs a synchronous review, reading the SVN status through Subclipse when available. */
    public ReviewResult review(IProject project, List<IFile> files, ReviewMode mode,
                               boolean includeUnsavedBuffers, boolean impact,
                               IProgressMonitor monitor) throws CoreException {
        return review(project, files, mode, includeUnsavedBuffers, impact, true, monitor);
    }

    /** Runs a synchronous review and replaces the markers of the analysed files. */
    public ReviewResult review(IProject project, List<IFile> files, ReviewMode mode,
                               boolean includeUnsavedBuffers, boolean impact, boolean useSubclipse,
                               IProgressMonitor monitor) throws CoreException {
        // 1000 ticks: open 50, SVN status 50, engine review 850 and markers 50; without the SVN
        // step the review gets 900.
        SubMonitor progress = SubMonitor.convert(monitor, Texts.format("reviewing", project.getName()), 1000);

        progress.subTask(Texts.get("phaseOpen"));
        engine.openProject(project, ProjectModels.openParams(project), progress.split(50));

        ReviewRequest request = new ReviewRequest();
        request.protocolVersion = "1.0";
        // For example "eclipse-7-" followed by the first 8 characters of a random UUID; the
        // counter keeps ids in order and the UUID part tells apart ids with the same number.
        request.requestId = "eclipse-" + sequence.incrementAndGet() + "-"
                + UUID.randomUUID().toString().substring(0, 8);
        request.projectId = project.getName();
        request.mode = mode;
        request.locale = Preferences.locale();
        request.includeUnsavedBuffers = includeUnsavedBuffers;
        request.includeImpact = impact;

        // Stamps keyed by project-relative path, used after the run to tell whether the file on
        // disk changed while it was being analysed.
        Map<String, Long> diskStamps = new HashMap<>();
        for (IFile file : files) {
            String path = ProjectModels.relativePath(file);
            request.paths.add(path);
            diskStamps.put(path, file.getModificationStamp());
        }

        // Ship the text of every dirty editor among the buffer candidates.
        Map<String, Long> bufferStamps = new HashMap<>();
        // An empty file list sends every dirty, reviewable editor of the project; no buffers at
        // all are sent without includeUnsaved.
        for (IFile file : includeUnsavedBuffers ? bufferCandidates(project, files) : List.<IFile>of()) {
            ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager()
                    .getTextFileBuffer(file.getFullPath(), LocationKind.IFILE);
            // Clean buffers match the disk and are not sent.
            if (buffer != null && buffer.isDirty()) {
                String path = ProjectModels.relativePath(file);
                long stamp = buffer.getModificationStamp();
                request.buffers.add(new ReviewRequest.BufferSnapshot(
                        path, buffer.getDocument().get(), stamp));
                bufferStamps.put(path, stamp);
            }
        }
        // Read after the increment above, so it is at least the number in requestId.
        request.documentVersion = sequence.get();

        boolean readViaSubclipse = mode == ReviewMode.SVN_BASE_TO_SNAPSHOT && useSubclipse;
        // Must run after the buffers are collected, because the SVN status is read for the paths
        // of the shipped buffers.
        String vcsReadFailure = readViaSubclipse ? readSvnStatus(project, request, progress.split(50)) : null;
        // Taken before the request so the stored result carries the engine generation it was
        // produced under.
        long generation = engine.generation();
        // Engine progress reports drive the review's share of the monitor.
        ReviewProgress reviewProgress = new ReviewProgress(progress.split(readViaSubclipse ? 850 : 900));
        ReviewResult result = engine.request("review/run", request, ReviewResult.class, progress,
                request.requestId, reviewProgress::update);

        // Only a failed run that scanned no file is reported as an error.
        if (result.status == ReviewStatus.FAILED && result.coverage.filesScanned == 0) {
            List<String> reasons = new ArrayList<>();
            result.errors.forEach(e -> reasons.add(
                    (e.code == null ? "" : e.code + ": ") + e.message
                            + (e.path == null ? "" : " (" + e.path + ")")));
            // Each reason reads "code: message (path)"; with no error entries the status name is
            // the whole message.
            String why = reasons.isEmpty() ? String.valueOf(result.status) : String.join("; ", reasons);
            throw new CoreException(new Status(IStatus.ERROR, "io.lorlato.eclipse",
                    vcsReadFailure == null ? why : Texts.format("svn.failedBoth", vcsReadFailure, why)));
        }

        // Files whose content changed since the snapshot was taken get stale markers.
        java.util.Set<String> analysed = new java.util.LinkedHashSet<>();
        // Linked set: keeps the engine's order and drops paths reported twice.
        result.coverage.files.forEach(fc -> analysed.add(fc.path));
        java.util.Set<String> stale = new java.util.HashSet<>();
        for (String path : analysed) {
            IFile file = project.getFile(path);
            Long before = diskStamps.get(path);
            Long buffered = bufferStamps.get(path);
            if (buffered != null) {
                // The snapshot was the buffer's state: drift is a newer edit.
                ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager()
                        .getTextFileBuffer(file.getFullPath(), LocationKind.IFILE);
                if (buffer == null || buffer.getModificationStamp() != buffered) {
                    stale.add(path);
                }
            } else if (before != null) {
                // The snapshot was the file's content at request time.
                if (file.getModificationStamp() != before) {
                    stale.add(path);
                }
            } else if (includeUnsavedBuffers) {
                // Not sent by this request: a dirty editor no longer matches the analysed text.
                ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager()
                        .getTextFileBuffer(file.getFullPath(), LocationKind.IFILE);
                if (buffer != null && buffer.isDirty()) {
                    stale.add(path);
                }
            }
        }

        // The marker update is one workspace operation.
        IWorkspaceRunnable markers = m -> MarkerSupport.apply(project, analysed, stale, result);
        // Without an existing analysed file the operation runs without a rule.
        List<IResource> touched = new ArrayList<>();
        for (String path : analysed) {
            IFile file = project.getFile(path);
            // Deleted or missing files are left out of the scheduling rule but are still passed to
            // the marker update.
            if (file.exists()) {
                touched.add(file);
            }
        }
        progress.subTask(Texts.get("phaseMarkers"));
        // AVOID_UPDATE batches the marker changes so the workspace can report them together rather
        // than one delta per marker.
        ResourcesPlugin.getWorkspace().run(markers,
                touched.isEmpty() ? null : MultiRule.combine(touched.toArray(new IResource[0])),
                IWorkspace.AVOID_UPDATE, progress.split(50));

        // Stored only after the markers are replaced; a run that fails above leaves the previous
        // result in place.
        results.put(project.getName(), result, generation, new ArrayList<>(stale));
        return result;
    }

    /**
     * Reads the local SVN changes through Subclipse into the request.
     *
     * @return {@code null} when the status was read or Subclipse is not
     * installed; otherwise the reason Subclipse could not be used
     */
    private static String readSvnStatus(IProject project, ReviewRequest request,
                                        IProgressMonitor monitor) {
        // A missing Subclipse also returns null, so no svnStatus is set and no failure is
        // reported.
        if (!Subclipse.installed()) {
            return null;
        }
        monitor.subTask(Texts.get("phaseSvnStatus"));
        java.util.Set<String> files = new java.util.LinkedHashSet<>();
        request.buffers.forEach(buffer -> files.add(buffer.path));
        String failure;
        try (Subclipse svn = Subclipse.open(project)) {
            request.svnStatus = svn.localChanges(files, monitor);
            return null;
        } catch (CoreException e) {
            failure = e.getStatus().getMessage();
        } catch (org.eclipse.core.runtime.OperationCanceledException canceled) {
            // OperationCanceledException is a RuntimeException, so this catch has to come before
            // the one below or cancellation would be reported as a Subclipse failure.
            throw canceled;
        } catch (RuntimeException | LinkageError probeFailure) {
            failure = "Subclipse cannot be used: " + probeFailure;
        }
        // The cause is logged and returned to the caller.
        Activator.log(IStatus.INFO,
                "LorlaTo [" + project.getName()
                        + "]: Subclipse cannot read the SVN status ("
                        + failure + "); the svn command line is used", null);
        // The caller adds this text to the error only if the review itself fails.
        return failure;
    }

    /** Converts raw {@code progress} reports into a bounded workspace-job curve. */
    private static final class ReviewProgress {
        /**
         * 900 = 50 ticks up to the end of analysis plus 850 spread over rule progress.
         */
        private static final int TICKS = 900;
        private static final int ANALYSED = 50;   // snapshot + analysis complete
        private final SubMonitor monitor;
        private int reported;

        ReviewProgress(SubMonitor monitor) {
            // Rescales to 900 units whatever share of the parent was split off, whether 850 or 900
            // ticks.
            this.monitor = monitor.setWorkRemaining(TICKS);
        }

        void update(Messages.Progress payload) {
            // Phases that are not mapped change only the subtask text, never the progress.
            int target = reported;
            if ("snapshot".equals(payload.phase)) {
                monitor.subTask(Texts.get("phaseSnapshot"));
            } else if ("analyze".equals(payload.phase)) {
                monitor.subTask(Texts.format("phaseAnalyze", payload.total));
                target = ANALYSED;
            } else if ("rules".equals(payload.phase) && payload.total > 0) {
                monitor.subTask(Texts.format("phaseRules", payload.done, payload.total));
                // For example done 3 of total 10 gives 50 + 850*3/10 = 305. The long product
                // cannot overflow, and min() keeps the target at or below 900.
                target = ANALYSED + (int) (850L * Math.min(payload.done, payload.total) / payload.total);
            } else if (payload.phase != null) {
                monitor.subTask(payload.total > 0
                        ? payload.phase + " " + payload.done + "/" + payload.total
                        : payload.phase);
            }
            // Progress only moves forward; an out-of-order or repeated report does no work.
            if (target > reported) {
                monitor.worked(target - reported);
                reported = target;
            }
        }
    }

    /**
     * Renders the HTML report for {@code result} and writes it into {@code directory}.
     *
     * <p>Throws {@link CoreException} on an engine or I/O failure.</p>
     */
    public Path saveReport(IProject project, ReviewResult result,
                           Path directory, IProgressMonitor monitor) throws CoreException {
        Messages.ReportRenderResult rendered = report(project, result, monitor);
        try {
            Files.createDirectories(directory);
            // A null or blank name from the engine falls back to a fixed file name.
            Path target = directory.resolve(rendered.fileName == null || rendered.fileName.isBlank()
                    ? "lorlato-report.html" : rendered.fileName);
            // Overwrites an existing report of the same name.
            Files.writeString(target, rendered.html, StandardCharsets.UTF_8);
            return target;
        } catch (java.io.IOException e) {
            // A write failure is only a warning; the engine render failure above is passed through
            // unchanged.
            throw new CoreException(new Status(IStatus.WARNING, "io.lorlato.eclipse",
                    Texts.format("reportFailed", e.getMessage()), e));
        }
    }

    /** Renders an HTML report for a project without requiring a fresh scan. */
    public Messages.ReportRenderResult report(IProject project, ReviewResult result, IProgressMonitor monitor)
            throws CoreException {
        Messages.ReportRenderParams params = new Messages.ReportRenderParams();
        params.projectId = project.getName();
        // Selects the run whose result is rendered, so no new scan is needed.
        params.requestId = result.requestId;
        params.projectName = project.getName();
        params.locale = Preferences.locale();
        return engine.request("report/render", params, Messages.ReportRenderResult.class, monitor);
    }

    /** @return whether LorlaTo reviews {@code resource}. */
    public static boolean isReviewable(IResource resource) {
        String name = resource.getName();
        if (ReviewableFiles.byName(name)) {
            return true;
        }
        // Other XML files are reviewed only when their content qualifies.
        return resource instanceof IFile file && ReviewableFiles.isXml(name)
                && ReviewableFiles.isReviewable(name, start(file));
    }

    /**
     * Cheap, read-free pre-filter: reviewable by name, or a candidate whose
     * content must be read to decide.
     */
    public static boolean mayBeReviewable(IResource resource) {
        return ReviewableFiles.isCandidate(resource.getName());
    }

    /** Text of the live buffer, else the head of the file on disk; null when unreadable. */
    private static String start(IFile file) {
        ITextFileBuffer buffer = FileBuffers.getTextFileBufferManager()
                .getTextFileBuffer(file.getFullPath(), LocationKind.IFILE);
        // An open editor's text wins over the disk, so unsaved edits decide reviewability.
        if (buffer != null) {
            return buffer.getDocument().get();
        }
        IPath location = file.getLocation();
        return location == null ? null : head(location.toFile());
    }

    /** First 16 KiB of {@code file}; null when it cannot be read. */
    static String head(File file) {
        try (java.io.InputStream in = Files.newInputStream(file.toPath())) {
            // Reads at most 16384 bytes and fewer at end of file; the actual count is passed on.
            byte[] bytes = in.readNBytes(16384);
            return ReviewableFiles.head(bytes, bytes.length);
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /** The given files; for an empty selection every dirty, reviewable editor of the project. */
    private static List<IFile> bufferCandidates(IProject project, List<IFile> files) {
        if (!files.isEmpty()) {
            return files;
        }
        List<IFile> out = new ArrayList<>();
        for (var buffer : FileBuffers.getTextFileBufferManager().getFileBuffers()) {
            if (buffer.getLocation() != null && buffer.isDirty()) {
                IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(buffer.getLocation());
                // Dirty editors of other projects are skipped.
                if (file.getProject().equals(project) && isReviewable(file)) {
                    out.add(file);
                }
            }
        }
        return out;
    }

    /**
     * Rule set changed: files with findings of the affected rules are reviewed
     * again and the cached result is marked stale.
     */
    public void rulesChanged(Messages.RulesChanged event) {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(event.projectId);
        // Nothing to do for a closed or missing project or when no rule was affected.
        if (!project.isAccessible() || event.affectedRuleIds.isEmpty()) {
            return;
        }
        try {
            java.util.Set<IFile> files = new java.util.LinkedHashSet<>();
            for (var marker : project.findMarkers("io.lorlato.eclipse.finding", false, IResource.DEPTH_INFINITE)) {
                if (marker.getResource() instanceof IFile file
                        && event.affectedRuleIds.contains(marker.getAttribute("ruleId", ""))) {
                    files.add(file);
                }
            }
            if (!files.isEmpty()) {
                // A SINGLE review of an explicit file list without unsaved buffers, so it runs as
                // a background job rather than a user job.
                schedule(project, new ArrayList<>(files), ReviewMode.SINGLE, false);
            }
            // Marked stale even when no file had findings of the affected rules.
            results.markStale(project.getName());
        } catch (CoreException e) {
            Activator.error("LorlaTo: cannot refresh after rule change", e);
        }
    }

}
