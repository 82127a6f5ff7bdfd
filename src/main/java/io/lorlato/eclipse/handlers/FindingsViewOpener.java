package io.lorlato.eclipse.handlers;

import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.ui.FindingsView;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/** Shows the findings view in the active workbench page; the handlers call it on the UI thread. */
final class FindingsViewOpener {

    private FindingsViewOpener() {
    }

    static void open() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        // No active window (the workbench is closing, or a dialog has focus): nothing to show it in.
        if (window == null || window.getActivePage() == null) {
            return;
        }
        try {
            window.getActivePage().showView(FindingsView.ID);
        } catch (PartInitException e) {
            Activator.error("LorlaTo: cannot open the findings view", e);
        }
    }
}
