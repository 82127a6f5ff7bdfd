/*
 * Shows the text result of the bug-to-rule wizard and offers buttons to open the generated rule
 * file or checklist in an editor, or to import the draft package. Each action reads its path from
 * the result's data map by a fixed key, and a missing key makes the button do nothing. The dialog
 * closes on Close, and on Import only when the import reports success.
 */
package io.lorlato.eclipse.ui;

import io.lorlato.api.protocol.Messages;
import io.lorlato.eclipse.Activator;

import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/** Shows the result of the bug-to-rule wizard. */
final class Bug2RuleResultDialog extends Dialog {

    /**
     * Offsets from CLIENT_ID keep these button ids clear of the standard JFace ids such as
     * CLOSE_ID, which buttonPressed handles in its final branch.
     */
    private static final int OPEN_RULE = IDialogConstants.CLIENT_ID + 1;
    private static final int OPEN_CHECKLIST = IDialogConstants.CLIENT_ID + 2;
    private static final int IMPORT = IDialogConstants.CLIENT_ID + 3;

    private final IProject project;
    private final Messages.GenericResult result;

    Bug2RuleResultDialog(Shell parent, IProject project, Messages.GenericResult result) {
        super(parent);
        this.project = project;
        this.result = result;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Texts.get("b2r.resultTitle"));
    }

    @Override
    protected org.eclipse.swt.graphics.Point getInitialSize() {
        return new org.eclipse.swt.graphics.Point(820, 460);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);

        Text text = new Text(area,
                SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        text.setText(Bug2RuleWizard.resultText(result));
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, OPEN_RULE, Texts.get("b2r.openRule"), false);
        createButton(parent, OPEN_CHECKLIST, Texts.get("b2r.openChecklist"), false);
        // The import button is created as the default button, so Enter triggers the import.
        createButton(parent, IMPORT, Texts.get("b2r.importDraft"), true);
        createButton(parent, IDialogConstants.CLOSE_ID, Texts.get("b2r.close"), false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == OPEN_RULE) {
            // A null "ruleFile" entry makes openInEditor return at once, and the dialog stays open
            // either way.
            openInEditor(result.data.get("ruleFile"));
        } else if (buttonId == OPEN_CHECKLIST) {
            openInEditor(result.data.get("checklist"));
        } else if (buttonId == IMPORT) {
            // The draft path is used only if present; when importPackage returns false, for
            // instance on failure, the dialog stays open so the user can retry or open the files.
            Object draft = result.data.get("draft");
            if (draft != null
                    && RulePackageActions.importPackage(getShell(), project,
                            Path.of(String.valueOf(draft)))) {
                close();
            }
        } else {
            // Every other id, including CLOSE_ID, simply closes the dialog.
            close();
        }
    }

    private void openInEditor(Object location) {
        if (location == null) {
            return;
        }
        try {
            // Files under .lorlato may have been written on disk outside the workspace;
            // refreshing first lets the editor open them.
            project.getFolder(".lorlato").refreshLocal(IResource.DEPTH_INFINITE, null);
            // getFileForLocation yields null for a path outside the workspace, in which case no
            // editor is opened and nothing is reported.
            IFile file = project.getWorkspace().getRoot()
                    .getFileForLocation(new org.eclipse.core.runtime.Path(String.valueOf(location)));
            IWorkbenchPage page = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getActivePage();
            if (file != null && page != null) {
                IDE.openEditor(page, file, true);
            }
        } catch (CoreException | RuntimeException e) {
            // Failures are only logged, not shown to the user.
            Activator.error("LorlaTo: cannot open " + location, e);
        }
    }
}
