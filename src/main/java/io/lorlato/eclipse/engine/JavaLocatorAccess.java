package io.lorlato.eclipse.engine;

import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.ui.Texts;

/** Small accessor for the preference page's read-only engine/Java status line. */
public final class JavaLocatorAccess {
    private JavaLocatorAccess() {
    }

    /**
     * Recomputed on every call, so the status follows the current preferences and engine state.
     */
    public static String describe() {
        String javaExe = JavaLocator.find().map(JavaLocator::describe).orElse(Texts.get("prefNoJava"));
        EngineClient e = Activator.getDefault().engine();
        // A failure reason says more than the bare state.
        String state = Texts.get("engineState." + e.state());
        if (e.state() == EngineClient.State.FAILED && e.lastError() != null) {
            state = state + " (" + e.lastError() + ")";
        }
        return Texts.format("prefEngineStatus", state, javaExe);
    }
}
