package io.lorlato.eclipse.ui;

import io.lorlato.eclipse.Activator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/** Opens reports and report folders with the system's programs. */
public final class Reports {
    private Reports() {
    }

    /** Open a report with its associated program, falling back to the external browser. */
    public static void open(Path report) {
        // With no running workbench or a disposed display there is nowhere to open the report, so
        // the call does nothing.
        Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : null;
        if (display == null || display.isDisposed()) {
            return;
        }
        // `asyncExec` runs the launch on the UI thread, so `open` can be called from any thread.
        display.asyncExec(() -> {
            // Launch returns false when no program handles the file; the external browser is tried
            // then.
            if (Program.launch(report.toString())) {
                return;
            }
            try {
                PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser()
                        .openURL(report.toUri().toURL());
            } catch (Exception e) {
                Activator.error("LorlaTo: cannot open " + report, e);
            }
        });
    }

    /** Create the report folder if needed and open it. */
    public static void openFolder(Path folder) {
        try {
            // `createDirectories` does nothing when the folder already exists, so opening it again
            // still works.
            Files.createDirectories(folder);
            Program.launch(folder.toString());
        } catch (IOException e) {
            Activator.error("LorlaTo: cannot open " + folder, e);
        }
    }
}
