/*
 * Builds message, input, progress and wizard dialogs whose button captions come from Texts rather
 * than from the platform's defaults. Most dialogs are created with their standard buttons and then
 * pass through relabel, which replaces the caption and widens the button's width hint so a longer
 * translation fits. Simple message dialogs instead get their labels directly from the constructor.
 */
package io.lorlato.eclipse.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * The plugin's own dialogs, with button labels in the plugin's UI language
 * rather than the workbench's.
 */
public final class Dialogs {

    /**
     * Static helpers only; no instances.
     */
    private Dialogs() {
    }

    public static void info(Shell shell, String title, String message) {
        show(shell, title, message, MessageDialog.INFORMATION);
    }

    public static void warning(Shell shell, String title, String message) {
        show(shell, title, message, MessageDialog.WARNING);
    }

    public static void error(Shell shell, String title, String message) {
        show(shell, title, message, MessageDialog.ERROR);
    }

    public static boolean ask(Shell shell, String title, String message) {
        MessageDialog dialog = new MessageDialog(shell, title, null, message,
                MessageDialog.QUESTION,
                new String[] {Texts.get("btn.yes"), Texts.get("btn.no")}, 0);
        return dialog.open() == 0;
    }

    private static void show(Shell shell, String title, String message, int kind) {
        // Information, warning and error dialogs share a single OK button at index 0.
        new MessageDialog(shell, title, null, message, kind,
                new String[] {Texts.get("btn.ok")}, 0).open();
    }

    /** Asks for a line of text, validated as the user types. */
    public static String input(Shell shell, String title, String message,
                               IInputValidator validator) {
        // The input starts empty, and the validator's message disables OK while the text is
        // invalid.
        InputDialog dialog = new InputDialog(shell, title, message, "", validator) {
            @Override
            protected void createButtonsForButtonBar(Composite parent) {
                super.createButtonsForButtonBar(parent);
                // The buttons exist only after super.createButtonsForButtonBar, so relabelling
                // must come after it.
                Dialogs.relabel(getButton(OK), "btn.ok");
                Dialogs.relabel(getButton(CANCEL), "btn.cancel");
            }
        };
        // Cancel or closing the dialog returns null, not an empty string.
        return dialog.open() == Window.OK ? dialog.getValue() : null;
    }

    /** A progress dialog whose Cancel button reads in the UI language. */
    public static org.eclipse.jface.dialogs.ProgressMonitorDialog progress(Shell shell) {
        return new org.eclipse.jface.dialogs.ProgressMonitorDialog(shell) {
            @Override
            protected void configureShell(Shell s) {
                super.configureShell(s);
                s.setText(Texts.get("progress.title"));
            }

            @Override
            protected void createCancelButton(Composite parent) {
                super.createCancelButton(parent);
                // cancel is the protected button field that ProgressMonitorDialog sets in
                // createCancelButton.
                Dialogs.relabel(cancel, "btn.cancel");
            }
        };
    }

    /** A wizard dialog whose buttons read in the UI language. */
    public static class LocalizedWizardDialog extends WizardDialog {

        public LocalizedWizardDialog(Shell parent, org.eclipse.jface.wizard.IWizard wizard) {
            super(parent, wizard);
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            super.createButtonsForButtonBar(parent);
            relabel(getButton(IDialogConstants.BACK_ID), "btn.back");
            relabel(getButton(IDialogConstants.NEXT_ID), "btn.next");
            // Finish takes its caption from the bug-to-rule key, not a generic button key.
            relabel(getButton(IDialogConstants.FINISH_ID), "b2r.finish");
            relabel(getButton(IDialogConstants.CANCEL_ID), "btn.cancel");
        }
    }

    public static void relabel(Button b, String key) {
        // A button that does not exist or is already disposed is skipped without error.
        if (b == null || b.isDisposed()) {
            return;
        }
        b.setText(Texts.get(key));
        // A translated label may be wider than the one the platform sized the
        // button for; widen the hint so the caption is not cut.
        if (b.getLayoutData() instanceof GridData) {
            GridData d = (GridData) b.getLayoutData();
            // Math.max keeps any larger hint the platform already set, so the button only ever
            // grows.
            d.widthHint = Math.max(d.widthHint, b.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        }
    }
}
