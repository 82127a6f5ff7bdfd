package io.lorlato.eclipse;

import io.lorlato.eclipse.ui.Languages;

import org.eclipse.ui.IStartup;

/** Activates the plugin when the workbench opens. */
public final class Startup implements IStartup {

    /**
     * Called by the workbench after it has started; install has already run during bundle start.
     */
    @Override
    public void earlyStartup() {
        // Touching the class activates the bundle.
        Activator.getDefault();
        // Retranslate what was drawn before the languages were installed.
        Languages.refresh();
    }
}
