/*
 * Builds a Bug2Rule wizard and shows it in a localized wizard dialog. The wizard is seeded from
 * the selected text of the active text editor when there is some. Otherwise it is seeded with the
 * project of the first selected resource. editorSelection decides between the two paths. open is
 * also reused by the SVN variant of this command.
 */
package io.lorlato.eclipse.handlers;

import io.lorlato.eclipse.ui.Bug2RuleWizard;
import io.lorlato.eclipse.ui.Dialogs;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Opens the Bug2Rule wizard.
 *
 * <p>If the active text editor has a non-empty selection, the wizard starts from
 * that selection. Otherwise it starts with the first selected project.</p>
 */
public final class Bug2RuleHandler extends LabelledHandler {
    public Bug2RuleHandler() {
        super("cmd.bug2rule");
    }

    @Override
    public Object execute(ExecutionEvent event) {
        Bug2RuleWizard wizard = new Bug2RuleWizard();
        var sel = editorSelection(event);
        if (sel != null) {
            wizard.startFromSelection(sel);
        } else {
            // Selections.projects keeps first-seen order, so the first element is the project of
            // the first resource. An empty selection leaves the wizard with a null project.
            var projects = Selections.projects(Selections.resources(event));
            wizard.setProject(projects.isEmpty() ? null : projects.iterator().next());
        }
        open(HandlerUtil.getActiveShell(event), wizard);
        return null;
    }

    /** Extracts the active text editor selection as an EditorSelection, or null. */
    static Bug2RuleWizard.EditorSelection editorSelection(ExecutionEvent event) {
        ISelection sel = HandlerUtil.getCurrentSelection(event);
        IEditorPart editor = HandlerUtil.getActiveEditor(event);
        // Adapting rather than casting also accepts editors that only expose an ITextEditor
        // through adaptation.
        ITextEditor te = editor == null ? null : Adapters.adapt(editor, ITextEditor.class);
        if (!(sel instanceof ITextSelection ts) || te == null) return null;
        IFile file = te.getEditorInput().getAdapter(IFile.class);
        IDocument doc = te.getDocumentProvider() == null ? null
                : te.getDocumentProvider().getDocument(te.getEditorInput());
        // A bare caret (length 0), an input that is not a workspace file, or a missing document
        // returns null, which sends execute to the project branch.
        if (ts.getLength() <= 0 || file == null || doc == null) return null;
        return new Bug2RuleWizard.EditorSelection(file, doc.get(), ts.getOffset(), ts.getLength(),
                ts.getStartLine() + 1, ts.getEndLine() + 1);
    }

    static void open(Shell shell, Bug2RuleWizard wizard) {
        var dialog = new Dialogs.LocalizedWizardDialog(shell, wizard);
        dialog.setPageSize(1040, 600);
        dialog.open();
    }
}
