/*
 * Seeds the Bug2Rule wizard with one SVN target resource. The target is the active text editor's
 * file, or else the first selected resource. When neither exists, an info dialog is shown instead
 * of the wizard. The wizard is shown through Bug2RuleHandler.open, so both commands share the same
 * dialog size.
 */
package io.lorlato.eclipse.handlers;

import io.lorlato.eclipse.ui.Bug2RuleWizard;
import io.lorlato.eclipse.ui.Dialogs;
import io.lorlato.eclipse.ui.Texts;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Opens the Bug2Rule wizard with an SVN source. Uses the file of the active text
 * editor when it has a text selection, otherwise the first selected resource.
 */
public final class Bug2RuleSvnHandler extends LabelledHandler {
    public Bug2RuleSvnHandler() {
        super("cmd.bug2ruleSvn");
    }

    @Override
    public Object execute(ExecutionEvent event) {
        IResource target = null;
        IEditorPart editor = HandlerUtil.getActiveEditor(event);
        ISelection sel = HandlerUtil.getCurrentSelection(event);
        // Unlike Bug2RuleHandler, any text selection counts here, even an empty caret, because
        // only the editor's file is used.
        if (sel instanceof ITextSelection && editor != null
                && Adapters.adapt(editor, ITextEditor.class) != null) {
            target = editor.getEditorInput().getAdapter(IFile.class);
        }
        // The fallback may yield a folder or project rather than a file, and startFromSvn receives
        // it unchanged.
        if (target == null) {
            List<IResource> res = Selections.resources(event);
            target = res.isEmpty() ? null : res.get(0);
        }
        // Reached when there is no editor file and no adaptable selection.
        if (target == null) {
            Dialogs.info(HandlerUtil.getActiveShell(event), Texts.get("svn.title"), Texts.get("svn.chooseFile"));
            return null;
        }
        Bug2RuleWizard wizard = new Bug2RuleWizard();
        wizard.startFromSvn(target);
        Bug2RuleHandler.open(HandlerUtil.getActiveShell(event), wizard);
        return null;
    }
}
