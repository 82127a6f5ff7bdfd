/*
 * Opens the findings view unconditionally, without checking the preference that the review
 * commands consult.
 */
package io.lorlato.eclipse.handlers;

import org.eclipse.core.commands.ExecutionEvent;

/** Opens the findings view. */
public final class ShowFindingsHandler extends LabelledHandler {
    public ShowFindingsHandler() {
        super("cmd.showFindings");
    }

    @Override
    public Object execute(ExecutionEvent event) {
        FindingsViewOpener.open();
        return null;
    }
}
