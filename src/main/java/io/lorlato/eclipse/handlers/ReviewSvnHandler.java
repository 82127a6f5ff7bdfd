/*
 * Schedules one SVN_BASE_TO_SNAPSHOT review per distinct project among the selected resources.
 * Files or folders in the same project collapse into one review.
 */
package io.lorlato.eclipse.handlers;

import io.lorlato.api.ReviewMode;
import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.Preferences;

import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IProject;

/** Schedules an SVN base-to-snapshot review for each selected project. */
public final class ReviewSvnHandler extends LabelledHandler {
    public ReviewSvnHandler() {
        super("cmd.reviewSvn");
    }

    @Override
    public Object execute(ExecutionEvent event) {
        Set<IProject> projects = Selections.projects(Selections.resources(event));
        for (IProject p : projects) {
            // The file list is empty, so no per-file selection is sent for this mode.
            Activator.getDefault().reviews().schedule(p, List.of(),
                    ReviewMode.SVN_BASE_TO_SNAPSHOT, Preferences.includeUnsaved(), true,
                    Preferences.openReport());
        }
        // Opened at most once after all scheduling, even when no project was selected.
        if (Preferences.showFindingsView()) FindingsViewOpener.open();
        return null;
    }
}
