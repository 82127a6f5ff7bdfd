package io.lorlato.eclipse.review;

import io.lorlato.api.ReviewMode;
import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.Preferences;
import io.lorlato.eclipse.ui.Texts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Reviews saved files: collects the files whose content changed, waits until saving has been
 * quiet for {@link Preferences#debounceMillis()} and then schedules one SINGLE review per project.
 */
public final class SaveTrigger implements IResourceChangeListener {

    private final ReviewService reviews;
    /** Saved files not yet handed to a review; guarded by itself. */
    private final Set<IFile> pending = new LinkedHashSet<>();
    private final Job job;

    public SaveTrigger(ReviewService reviews) {
        this.reviews = reviews;
        this.job = new Job(Texts.get("job.saved")) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                return reviewPending(monitor);
            }

            @Override
            public boolean belongsTo(Object family) {
                // Joined and cancelled together with the reviews it starts.
                return family == ReviewService.JOB_FAMILY;
            }
        };
    }

    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        if (event.getDelta() == null || !Preferences.reviewOnSave()) {
            return;
        }
        List<IFile> saved = new ArrayList<>();
        try {
            event.getDelta().accept(delta -> {
                // Only a content change of an existing file is a save; the name alone decides here,
                // the content is read later in the job, off the thread that reports the change.
                if (delta.getResource() instanceof IFile file && delta.getKind() == IResourceDelta.CHANGED
                        && (delta.getFlags() & IResourceDelta.CONTENT) != 0
                        && !file.isDerived() && ReviewService.mayBeReviewable(file)) {
                    saved.add(file);
                }
                return true;
            });
        } catch (CoreException e) {
            Activator.error("LorlaTo: cannot read the saved files", e);
            return;
        }
        if (saved.isEmpty()) {
            return;
        }
        synchronized (pending) {
            pending.addAll(saved);
        }
        // Every save restarts the wait, so a burst of saves is reviewed once it has settled.
        if (job.getState() == Job.SLEEPING) {
            job.cancel();
        }
        job.schedule(Preferences.debounceMillis());
    }

    private IStatus reviewPending(IProgressMonitor monitor) {
        List<IFile> files;
        synchronized (pending) {
            files = new ArrayList<>(pending);
            pending.clear();
        }
        // More files at once than a person saves (an SVN update, a checkout): none is reviewed.
        if (monitor.isCanceled() || files.size() > Preferences.saveMaxFiles()) {
            return Status.OK_STATUS;
        }
        Map<IProject, List<IFile>> byProject = new LinkedHashMap<>();
        for (IFile file : files) {
            if (file.isAccessible() && ReviewService.isReviewable(file)) {
                byProject.computeIfAbsent(file.getProject(), p -> new ArrayList<>()).add(file);
            }
        }
        // The saved text is on disk, so no editor buffer needs to be sent.
        byProject.forEach((project, list) -> reviews.schedule(project, list, ReviewMode.SINGLE, false));
        return Status.OK_STATUS;
    }

    /** Drops the saves that wait for review. */
    public void cancel() {
        job.cancel();
        synchronized (pending) {
            pending.clear();
        }
    }
}
