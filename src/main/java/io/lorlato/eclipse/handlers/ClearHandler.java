/*
 * Deletes this plugin's finding markers from each selected resource and everything beneath it. It
 * also drops the cached review result of that resource's project.
 */
package io.lorlato.eclipse.handlers;

import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.review.MarkerSupport;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/** Removes markers + cached results. */
public final class ClearHandler extends LabelledHandler {
    public ClearHandler() {
        super("cmd.clear");
    }

    @Override
    public Object execute(ExecutionEvent event) {
        for (IResource r : Selections.resources(event)) {
            try {
                MarkerSupport.clear(r);
                // The store is keyed by project name, so clearing a single file discards the whole
                // project's cached result.
                Activator.getDefault().results().remove(r.getProject().getName());
            } catch (CoreException e) {
                // A failure is logged and the loop continues with the remaining resources.
                Activator.error("LorlaTo: cannot clear markers", e);
            }
        }
        return null;
    }
}
