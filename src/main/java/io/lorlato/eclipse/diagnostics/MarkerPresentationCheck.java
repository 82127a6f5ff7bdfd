/*
 * Checks how Eclipse presents this plugin's finding markers, for each marker severity and then for
 * each given marker. For each severity it looks up the annotation type, its preference and its
 * icon at 100% and 200% zoom. It prints each lookup to standard output and adds a text to the list
 * when the type or icon differs from what is expected. It then checks that every given marker
 * resolves to an annotation type under the plugin's annotation prefix.
 */
package io.lorlato.eclipse.diagnostics;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.AnnotationPreference;

/** Checks how Eclipse presents the markers: the annotation type and icon per severity, and the annotation type of every marker. */
final class MarkerPresentationCheck {

    /**
     * Indexed by the severity value itself: IMarker.SEVERITY_INFO is 0, SEVERITY_WARNING 1 and
     * SEVERITY_ERROR 2, so the order of the entries must match.
     */
    private static final String[] SEVERITIES = {"info", "warning", "error"};

    private MarkerPresentationCheck() {}

    /** Reports what every marker looks like and returns the problems found. */
    static List<String> check(IMarker[] markers) {
        List<String> problems = new ArrayList<>();
        // Runs over every severity from SEVERITY_INFO up to SEVERITY_ERROR, so SEVERITIES needs one
        // entry per value.
        for (int severity = IMarker.SEVERITY_INFO; severity <= IMarker.SEVERITY_ERROR; severity++) {
            String expected = "io.lorlato.eclipse.annotation." + SEVERITIES[severity];
            // Looks up by marker type and severity alone, without a real marker, so the mapping
            // can be checked even when no marker of that severity exists.
            String type = EditorsUI.getAnnotationTypeLookup()
                    .getAnnotationType("io.lorlato.eclipse.finding", severity);
            // Each later value stays null once an earlier one is null, so the printout and the
            // checks below never dereference a missing preference or icon.
            AnnotationPreference p = type == null ? null
                    : EditorsUI.getAnnotationPreferenceLookup().getAnnotationPreference(type);
            ImageDescriptor icon = p == null ? null : p.getImageDescriptor();
            // The arguments are zoom levels in percent, so a 16px icon at 100 should come back
            // 32px wide at 200.
            ImageData small = icon == null ? null : icon.getImageData(100);
            ImageData large = icon == null ? null : icon.getImageData(200);
            RGB colour = p == null ? null : p.getColorPreferenceValue();
            System.out.println("annotation: " + SEVERITIES[severity] + " -> " + type
                    + " icon " + size(small) + "/" + size(large)
                    + (colour == null ? "" : " color " + colour.red + "," + colour.green + "," + colour.blue)
                    + (p == null ? "" : " " + p.getTextStyleValue() + " layer " + p.getPresentationLayer()));
            // The icon is checked only when the type is right, so a severity adds at most one
            // problem.
            if (!expected.equals(type)) {
                problems.add(SEVERITIES[severity] + " markers use the annotation type " + type
                        + " instead of " + expected);
            } else if (small == null || small.width != 16 || large == null || large.width != 32) {
                problems.add(type + ": icon missing (" + size(small) + "/" + size(large) + ", expected 16px and 32px)");
            }
        }
        for (IMarker m : markers) {
            // Resolves the actual marker, so its own severity attribute picks the type.
            String type = EditorsUI.getAnnotationTypeLookup().getAnnotationType(m);
            // A marker without a line number prints -1.
            System.out.println("annotation: " + m.getResource().getProjectRelativePath()
                    + ":" + m.getAttribute(IMarker.LINE_NUMBER, -1) + " -> " + type);
            // Any type under the plugin's prefix passes here; whether it is the one for the
            // marker's severity is not checked.
            if (type == null || !type.startsWith("io.lorlato.eclipse.annotation.")) {
                problems.add("marker at " + m.getResource().getProjectRelativePath()
                        + " is shown as " + type);
            }
        }
        return problems;
    }

    /**
     * Prints "-" for an image that is null, either because no icon exists or because the icon has
     * no data at that zoom.
     */
    private static String size(ImageData d) {
        return d == null ? "-" : d.width + "px";
    }
}
