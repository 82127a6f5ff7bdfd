/*
 * Refreshes the LorlaTo command labels and the findings and rules views when the "locale"
 * preference changes. install and uninstall add and remove one shared static listener on the
 * plugin's instance preference node. refresh does its work in an asyncExec on the workbench
 * display, and returns without doing anything when the workbench is not running or the display is
 * gone.
 */
package io.lorlato.eclipse.ui;

import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * Re-reads every visible LorlaTo label when the UI language changes.
 */
public final class Languages {

    /** Commands whose labels are refreshed when the language changes. */
    static final List<String> COMMANDS = List.of(
            "io.lorlato.eclipse.commands.review",
            "io.lorlato.eclipse.commands.reviewSvn",
            "io.lorlato.eclipse.commands.clear",
            "io.lorlato.eclipse.commands.showFindings",
            "io.lorlato.eclipse.commands.bug2rule",
            "io.lorlato.eclipse.commands.bug2ruleSvn");

    /**
     * Changes to any key other than "locale" are ignored.
     */
    private static final IEclipsePreferences.IPreferenceChangeListener LISTENER = event -> {
        if ("locale".equals(event.getKey())) {
            refresh();
        }
    };

    private Languages() {
    }

    public static void install() {
        // Adding the same listener instance again is what lets uninstall remove it by identity.
        InstanceScope.INSTANCE.getNode("io.lorlato.eclipse")
                .addPreferenceChangeListener(LISTENER);
    }

    public static void uninstall() {
        InstanceScope.INSTANCE.getNode("io.lorlato.eclipse")
                .removePreferenceChangeListener(LISTENER);
    }

    /** Refreshes the command labels and the LorlaTo views on the UI thread. */
    public static void refresh() {
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        Display display = PlatformUI.getWorkbench().getDisplay();
        if (display == null || display.isDisposed()) {
            return;
        }
        // The work runs on the UI thread, because preference events can arrive on any thread and
        // SWT widgets may only be touched there.
        display.asyncExec(() -> {
            ICommandService commands = PlatformUI.getWorkbench()
                    .getService(ICommandService.class);
            if (commands != null) {
                for (String id : COMMANDS) {
                    // A null filter asks the command service to refresh every UI element bound to
                    // the command.
                    commands.refreshElements(id, null);
                }
            }
            for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                for (IWorkbenchPage page : w.getPages()) {
                    // findView returns null for a view that is not open, so the instanceof check
                    // skips it as well as any unexpected view type.
                    IViewPart findings = page.findView("io.lorlato.eclipse.views.findings");
                    if (findings instanceof FindingsView) {
                        ((FindingsView) findings).relabel();
                    }
                    IViewPart rules = page.findView("io.lorlato.eclipse.views.rules");
                    if (rules instanceof RulesView) {
                        ((RulesView) rules).relabel();
                    }
                }
            }
        });
    }
}
