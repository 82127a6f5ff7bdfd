/*
 * Converts a review result into workspace markers of one custom type. apply first clears old
 * markers on each analysed, existing, non-stale file. It then creates one marker per qualifying
 * finding on those files only. clear removes the same marker type recursively.
 */
package io.lorlato.eclipse.review;

import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.Severity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/** Translates a {@link ReviewResult} into Eclipse markers on the reviewed files. */
public final class MarkerSupport {
    public static final String MARKER_TYPE = "io.lorlato.eclipse.finding";

    private MarkerSupport() {
    }

    /** Replaces markers on the analysed files that are not stale. */
    public static void apply(IProject project, Collection<String> analysedPaths,
                             Set<String> stalePaths,
                             ReviewResult result) throws CoreException {
        // Holds only the files whose markers were just cleared. Findings for stale, missing or
        // unanalysed paths find no entry and are dropped.
        Map<String, IFile> files = new HashMap<>();
        for (String path : analysedPaths) {
            // a stale file keeps its previous markers
            if (stalePaths.contains(path)) continue;
            IFile f = project.getFile(path);
            if (!f.exists()) continue;
            // Only this file's markers of exactly this type are removed, not subtypes or
            // descendants.
            f.deleteMarkers(MARKER_TYPE, false, IResource.DEPTH_ZERO);
            files.put(path, f);
        }
        for (Finding f : result.findings) {
            // Findings that are not effective, were merged into another, or have no location
            // produce no marker.
            if (!f.effective || f.mergedInto != null || f.primaryLocation == null) continue;
            IFile file = files.get(f.path);
            if (file == null) continue;
            IMarker m = file.createMarker(MARKER_TYPE);
            Map<String, Object> attrs = new HashMap<>();
            // The text comes out as, e.g., "[R1] summary". The title is used when there is no
            // message.
            attrs.put(IMarker.MESSAGE, "[" + f.ruleId + "] "
                    + (f.message == null ? f.title : f.message.summary));
            attrs.put(IMarker.SEVERITY, severity(f.severity));
            // Only the HIGH band raises priority, and every other band, including null, is normal.
            attrs.put(IMarker.PRIORITY,
                    f.reviewPriority == ConfidenceBand.HIGH ? IMarker.PRIORITY_HIGH : IMarker.PRIORITY_NORMAL);
            // Without a range the marker carries no line or character position.
            if (f.primaryLocation.range != null) {
                attrs.put(IMarker.LINE_NUMBER, f.primaryLocation.range.startLine);
                attrs.put(IMarker.CHAR_START, f.primaryLocation.range.startOffset);
                attrs.put(IMarker.CHAR_END, f.primaryLocation.range.endOffset);
            }
            attrs.put(IMarker.SOURCE_ID, "LorlaTo");
            attrs.put("ruleId", f.ruleId);
            attrs.put("resultId", f.resultId);
            attrs.put("fingerprint", f.fingerprint);
            attrs.put("requestId", result.requestId);
            // String.valueOf turns a null band into the text "null".
            attrs.put("reviewPriority", String.valueOf(f.reviewPriority));
            attrs.put("snapshot", f.snapshotContentHash);
            m.setAttributes(attrs);
        }
    }

    /**
     * ERROR and WARNING map directly, and anything else, including null, becomes info.
     */
    static int severity(Severity s) {
        if (s == Severity.ERROR) return IMarker.SEVERITY_ERROR;
        if (s == Severity.WARNING) return IMarker.SEVERITY_WARNING;
        return IMarker.SEVERITY_INFO;
    }

    public static void clear(IResource resource) throws CoreException {
        // DEPTH_INFINITE covers the resource and all descendants, so clearing a project removes
        // every finding marker in it.
        resource.deleteMarkers(MARKER_TYPE, false, IResource.DEPTH_INFINITE);
    }
}
