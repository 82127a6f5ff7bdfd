package io.lorlato.eclipse.handlers;

import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.review.ReviewService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/** Extracts resources from a command selection (explorer trees or editor). */
final class Selections {
    private Selections() {}

    /**
     * The selected resources. Prefers the structured selection and falls back to
     * the active editor's file when nothing usable is selected.
     */
    static List<IResource> resources(ExecutionEvent event) {
        List<IResource> out = new ArrayList<>();
        ISelection sel = HandlerUtil.getCurrentSelection(event);
        // Adapters lets non-resource items resolve to their resource. Items that do not adapt are
        // skipped.
        if (sel instanceof IStructuredSelection ss && !sel.isEmpty()) {
            for (Object o : ss.toList()) {
                IResource r = Adapters.adapt(o, IResource.class);
                if (r != null) out.add(r);
            }
        }
        // The editor fallback runs whenever no resource came from the selection, including when
        // the selection is textual.
        if (out.isEmpty()) {
            IEditorPart editor = HandlerUtil.getActiveEditor(event);
            if (editor != null) {
                IFile f = editor.getEditorInput().getAdapter(IFile.class);
                if (f != null) out.add(f);
            }
        }
        return out;
    }

    /**
     * Groups reviewable files by project; selecting a project itself reviews
     * its whole source (marked by mapping it to an empty list). The value lists are
     * de-duplicated.
     */
    static Map<IProject, List<IFile>> javaFilesByProject(List<IResource> resources) {
        // Linked collections keep selection order and drop duplicates. A file selected together
        // with its folder appears once.
        Map<IProject, Set<IFile>> map = new LinkedHashMap<>();
        Set<IProject> whole = new LinkedHashSet<>();
        for (IResource r : resources) {
            if (r instanceof IProject p) {
                whole.add(p);
                // A selected project is reviewed whole even if files from it were also selected.
                map.computeIfAbsent(p, k -> new LinkedHashSet<>());
                continue;
            }
            if (r instanceof IFile) {
                if (ReviewService.isReviewable(r)) {
                    map.computeIfAbsent(r.getProject(), k -> new LinkedHashSet<>()).add((IFile) r);
                }
                continue;
            }
            // Folders are walked recursively. The visitor returns true to descend into every
            // member.
            if (r instanceof IContainer c) {
                Set<IFile> files = map.computeIfAbsent(r.getProject(), k -> new LinkedHashSet<>());
                try {
                    // Non-reviewable files are skipped but still visited.
                    c.accept((IResource x) -> {
                        if (x instanceof IFile f && ReviewService.isReviewable(x)) files.add(f);
                        return true;
                    });
                } catch (CoreException e) {
                    Activator.error("LorlaTo: cannot read " + c.getFullPath(), e);
                }
            }
        }
        // sets -> lists; whole projects map to an empty list, projects with nothing reviewable selected to none
        Map<IProject, List<IFile>> out = new LinkedHashMap<>();
        for (var e : map.entrySet()) {
            if (e.getValue().isEmpty() && !whole.contains(e.getKey())) continue;
            // Whole projects get an empty list even when files of theirs were collected.
            out.put(e.getKey(), whole.contains(e.getKey()) ? List.of() : new ArrayList<>(e.getValue()));
        }
        return out;
    }

    /**
     * The distinct projects of the resources, in first-seen order.
     */
    static Set<IProject> projects(List<IResource> resources) {
        Set<IProject> out = new LinkedHashSet<>();
        for (IResource r : resources) out.add(r.getProject());
        return out;
    }
}
