package io.lorlato.eclipse.handlers;

import io.lorlato.api.ReviewMode;
import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.Preferences;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Schedules a SINGLE review per project for the selected files/packages (or the
 * whole project when the project itself is selected).
 */
public final class ReviewHandler extends LabelledHandler {
    public ReviewHandler() {
        super("cmd.review");
    }

    @Override
    public Object execute(ExecutionEvent event) {
        // An empty file list means the whole project was selected.
        Map<IProject, List<IFile>> byProject = Selections.javaFilesByProject(Selections.resources(event));
        for (var e : byProject.entrySet()) {
            // One SINGLE review per project, however many files were selected in it.
            Activator.getDefault().reviews().schedule(e.getKey(), e.getValue(), ReviewMode.SINGLE,
                    Preferences.includeUnsaved(), true, Preferences.openReport());
        }
        // Opens after scheduling, even when nothing was scheduled.
        if (Preferences.showFindingsView()) FindingsViewOpener.open();
        return null;
    }
}
