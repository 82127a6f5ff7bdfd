/*
 * Collects a faulty and a correct code snippet, has the engine suggest a rule for the pair, lets
 * the user edit that suggestion, then asks the engine to generate the rule. The first page fills
 * its boxes by hand, from an editor selection completed by bug2rule/context, or from an SVN
 * revision pair. The second page sends the pair to bug2rule/recommend and fills its fields from
 * the reply. Both pages share the wizard's project, selection and SVN target, and reach each other
 * through the code and rule fields. Finishing builds the bug2rule/generate request from an Input
 * snapshot.
 */
package io.lorlato.eclipse.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.protocol.Messages.GenericResult;
import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.Preferences;
import io.lorlato.eclipse.engine.ProjectModels;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Generates an AST rule from a faulty/correct code pair, in two wizard pages:
 * <ol>
 *   <li><b>Code</b> &mdash; project, optional editor selection or SVN history, faulty
 *       and correct code.</li>
 *   <li><b>Rule</b> &mdash; the backend's suggestion for rule, template, parameters and
 *       case, editable, plus a counter-example.</li>
 * </ol>
 */
public final class Bug2RuleWizard extends Wizard implements INewWizard {

    /**
     * One mapper shared by every request builder in this class; it is only used to create nodes
     * and convert maps to trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Sentinel template id for letting the backend choose the template. It is always the first
     * entry of templateChoices, so combo index 0 means auto.
     */
    public static final String AUTO = "auto";

    /** The editor selection an invocation carried over; the wizard does not own it. */
    public static final class EditorSelection {
        /**
         * The code page reads text as the whole document: it cuts offset..offset+length out of it
         * for the faulty box and sends the full text with those bounds to the context call.
         */
        final IFile file;
        final String text;
        final int offset;
        final int length;
        /**
         * firstLine and lastLine only feed the origin label and the "line" entry of the origin
         * map; equal values switch the label to its single-line form.
         */
        final int firstLine;
        final int lastLine;

        public EditorSelection(IFile file, String text, int offset, int length,
                               int firstLine, int lastLine) {
            this.file = file;
            this.text = text;
            this.offset = offset;
            this.length = length;
            this.firstLine = firstLine;
            this.lastLine = lastLine;
        }
    }

    /** Raw inputs gathered across both pages; everything else is derived. */
    public static final class Input {
        public String caseId;
        public String title;
        public String confirmedCause;
        public String requestedPattern;
        public String owner;
        public boolean sanitized;
        public String badCode;
        public String goodCode;
        public String counterExample;
        /**
         * Sent as-is as the "template" of the generate request.
         */
        public String templateId;      // a template id, or AUTO
        public String ruleId;
        /**
         * One entry per line. Lines starting with '#' and lines without a key before '=' are
         * ignored when the request is built.
         */
        public String parameters;      // "key=value" lines
        /**
         * Built by RulePage.input from the severity combo index, which maps to these three names
         * in this order.
         */
        public String severity;        // ERROR | WARNING | INFO
        public String ruleTitle;
        public String referenceRuleId;
        /**
         * Each map is read for its "path" and "content" entries when the incident case is built.
         */
        public List<Map<String, Object>> supportFiles = List.of();
        public String history;         // SVN provenance note, if any
    }

    /**
     * Set by setProject, init, startFromSelection or startFromSvn, and only used to preselect the
     * project combo. After that the combo text is what counts.
     */
    private IProject project;
    /**
     * When non-null, the code page shows the role row, pre-fills the faulty box and runs the
     * context call on first display.
     */
    private EditorSelection selection;
    /**
     * When non-null, the code page opens the SVN history dialog for this resource on first
     * display.
     */
    private IResource svnTarget;
    /**
     * Both pages are created in addPages, so canFinish, describe and copyAndFix rely on addPages
     * having run.
     */
    private CodePage code;
    private RulePage rule;

    public Bug2RuleWizard() {
        setWindowTitle(Texts.get("b2r.window"));
        setNeedsProgressMonitor(true);
    }

    /** Preselects the project. */
    public void setProject(IProject project) {
        this.project = project;
    }

    /** Selection-aware entry point: the wizard opens with the selection already filled in. */
    public void startFromSelection(EditorSelection selection) {
        this.selection = selection;
        // The project comes from the selected file, so a later init call with a different
        // workbench selection could still replace it.
        this.project = selection.file.getProject();
    }

    /** The code page opens straight into the SVN picker on that resource. */
    public void startFromSvn(IResource target) {
        this.svnTarget = target;
        this.project = target.getProject();
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // Only the first selected element is adapted; if it is not a resource, or nothing is
        // selected, the project stays as it was.
        IResource resource = selection == null ? null
                : Adapters.adapt(selection.getFirstElement(), IResource.class);
        if (resource != null) project = resource.getProject();
    }

    @Override
    public void addPages() {
        code = new CodePage();
        rule = new RulePage();
        addPage(code);
        addPage(rule);
    }

    @Override
    public boolean canFinish() {
        // Generation starts from the last page only.
        return code.isPageComplete() && rule.isPageComplete()
                && getContainer().getCurrentPage() == rule;
    }

    // --- pages ------------------------------------------------------------

    /** Page 1: the code pair. */
    private final class CodePage extends WizardPage {

        /**
         * The chosen project name. project() resolves it on every call, so all backend calls use
         * whatever is selected at that moment.
         */
        private Combo projects;
        private Label origin;
        private Composite roleRow;
        private Button roleFaulty;
        private Button roleCorrect;
        private StyledText bad;
        private StyledText good;
        /**
         * Replaced, not merged, by the context call and by an SVN choice, so the files always
         * belong to the most recent source of the code.
         */
        private List<Map<String, Object>> supportFiles = List.of();
        /**
         * Sent as the "origin" of the recommend request. It holds path and line from an editor
         * selection, or path, revision, message and author from SVN.
         */
        private final Map<String, Object> originData = new LinkedHashMap<>();
        /**
         * The SVN provenance line. It stays null unless a revision pair was chosen.
         */
        private String history;
        /**
         * Offsets of the selected code inside the completed text returned by the context call. -1
         * means there is nothing to highlight; an SVN choice resets both to -1.
         */
        private int highlightStart = -1;
        private int highlightEnd = -1;
        /**
         * Guards setVisible so the selection and SVN start-up actions run only on the first
         * display of the page.
         */
        private boolean started;

        CodePage() {
            super("code", Texts.get("b2r.codeTitle"), null);
            setDescription(Texts.get("b2r.codeDescription"));
        }

        @Override
        public void createControl(Composite parent) {
            Composite c = new Composite(parent, SWT.NONE);
            // Two equal columns hold the faulty and correct boxes side by side; the top and role
            // rows span both.
            c.setLayout(new GridLayout(2, true));

            Composite top = new Composite(c, SWT.NONE);
            top.setLayout(new GridLayout(4, false));
            ((GridLayout) top.getLayout()).marginWidth = 0;
            top.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            new Label(top, SWT.NONE).setText(Texts.get("b2r.project"));
            projects = new Combo(top, SWT.READ_ONLY);
            List<String> names = new ArrayList<>();
            for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                if (p.isAccessible()) names.add(p.getName());
            }
            names.sort(String.CASE_INSENSITIVE_ORDER);
            projects.setItems(names.toArray(new String[0]));
            // The combo is read-only, so setText only takes effect when the preselected project is
            // one of the accessible projects listed above.
            if (Bug2RuleWizard.this.project != null) {
                projects.setText(Bug2RuleWizard.this.project.getName());
            }
            // Changing the project re-runs validation, since a missing project is the first error
            // checked.
            projects.addListener(SWT.Selection, e -> validate());

            origin = new Label(top, SWT.NONE);
            origin.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            Button svn = new Button(top, SWT.PUSH);
            svn.setText(Texts.get("b2r.fromSvn"));
            // The button passes null, so chooseFromSvn falls back to the editor selection's file,
            // or to the whole project.
            svn.addListener(SWT.Selection, e -> chooseFromSvn(null));

            roleRow = new Composite(c, SWT.NONE);
            GridLayout rl = new GridLayout(3, false);
            rl.marginWidth = 0;
            roleRow.setLayout(rl);
            GridData rd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
            roleRow.setLayoutData(rd);
            new Label(roleRow, SWT.NONE).setText(Texts.get("b2r.selectedIs"));
            roleFaulty = new Button(roleRow, SWT.RADIO);
            roleFaulty.setText(Texts.get("b2r.roleFaulty"));
            roleFaulty.setSelection(true);
            roleCorrect = new Button(roleRow, SWT.RADIO);
            roleCorrect.setText(Texts.get("b2r.roleCorrect"));
            // SWT sends Selection to both radio buttons of a group, the deselected one and the
            // newly selected one. Checking getSelection makes each role change swap the boxes
            // exactly once.
            roleCorrect.addListener(SWT.Selection, e -> { if (roleCorrect.getSelection()) swap(); });
            roleFaulty.addListener(SWT.Selection, e -> { if (roleFaulty.getSelection()) swap(); });
            boolean fromSelection = Bug2RuleWizard.this.selection != null;
            roleRow.setVisible(fromSelection);
            // Excluding the row from the grid, not just hiding it, keeps it from leaving an empty
            // strip when the wizard is not started from a selection.
            rd.exclude = !fromSelection;

            bad = box(c, Texts.get("b2r.faulty"), Texts.get("b2r.copyRight"), true);
            good = box(c, Texts.get("b2r.correct"), Texts.get("b2r.copyLeft"), false);
            // The modify listeners are added before the selection text is set below, so
            // pre-filling the box also validates.
            bad.addModifyListener(e -> validate());
            good.addModifyListener(e -> validate());
            setControl(c);

            if (Bug2RuleWizard.this.selection != null) {
                // Only the selected slice goes in at first. The context call later replaces it
                // with a completed snippet, which runs asynchronously once the page is shown.
                bad.setText(Bug2RuleWizard.this.selection.text.substring(
                        Bug2RuleWizard.this.selection.offset,
                        Bug2RuleWizard.this.selection.offset
                                + Bug2RuleWizard.this.selection.length));
                origin.setText(Bug2RuleWizard.this.selection.firstLine ==
                        Bug2RuleWizard.this.selection.lastLine
                        ? Texts.format("b2r.originLine",
                        Bug2RuleWizard.this.selection.file.getName(),
                        Bug2RuleWizard.this.selection.firstLine)
                        : Texts.format("b2r.originSelection",
                        Bug2RuleWizard.this.selection.file.getName(),
                        Bug2RuleWizard.this.selection.firstLine,
                        Bug2RuleWizard.this.selection.lastLine));
                originData.put("path",
                        Bug2RuleWizard.this.selection.file.getProjectRelativePath().toString());
                originData.put("line", Bug2RuleWizard.this.selection.firstLine);
            }
            // Runs once more so a page without a selection starts with the page marked incomplete
            // but without an error message shown.
            validate();
        }

        /**
         * Builds one column: a banner-font title, a copy button and a code box spanning both cells
         * of the column's grid.
         */
        private StyledText box(Composite parent, String title, String copyLabel, boolean left) {
            Composite col = new Composite(parent, SWT.NONE);
            GridLayout l = new GridLayout(2, false);
            l.marginWidth = 0;
            col.setLayout(l);
            col.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            Label label = new Label(col, SWT.NONE);
            label.setText(title);
            label.setFont(JFaceResources.getBannerFont());
            label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            Button b = new Button(col, SWT.PUSH);
            b.setText(copyLabel);
            StyledText t = Bug2RuleWizard.codeBox(col);
            ((GridData) t.getLayoutData()).horizontalSpan = 2;
            // `left` marks the pane the button is attached to; the button copies that
            // pane into the other, regardless of which side of the dialog it sits on.
            b.addListener(SWT.Selection, e -> copy(left));
            return t;
        }

        /** Copies source's text (and its highlight spans) into the other code box. */
        private void copy(boolean leftToRight) {
            // leftToRight means faulty to correct. copyAndFix relies on copy(true) to fill the
            // correct box from the faulty one.
            StyledText from = leftToRight ? bad : good;
            StyledText to = leftToRight ? good : bad;
            // Asks before overwriting only when the target has real text that differs from the
            // source. An empty or identical target is replaced silently.
            if (!to.getText().isBlank() && !to.getText().equals(from.getText())) {
                if (!Dialogs.ask(getShell(), Texts.get("b2r.window"),
                        Texts.get("b2r.overwrite"))) {
                    return;
                }
            }
            to.setText(from.getText());
            // Style ranges, such as the context highlight, are carried over only when the source
            // has any.
            if (from.getStyleRanges().length > 0) to.setStyleRanges(from.getStyleRanges());
            to.setFocus();
            reveal(to);
        }

        private void swap() {
            // Text and style ranges are both exchanged, so a highlight moves with its code to the
            // other box.
            String left = bad.getText();
            StyleRange[] leftStyles = bad.getStyleRanges();
            String right = good.getText();
            StyleRange[] rightStyles = good.getStyleRanges();
            bad.setText(right);
            bad.setStyleRanges(rightStyles);
            good.setText(left);
            good.setStyleRanges(leftStyles);
            // Scrolls to the highlight in the box that now holds the selected code: the correct
            // box if the selection was marked correct, the faulty box otherwise.
            reveal(roleCorrect.getSelection() ? good : bad);
        }

        private void reveal(StyledText t) {
            // Only moves the caret when a highlight exists, still fits the box's text, and the box
            // carries styles. A box without the highlight is left where it is.
            if (highlightStart >= 0 && highlightEnd <= t.getCharCount()
                    && t.getStyleRanges().length > 0) {
                t.setSelection(highlightStart, highlightStart);
                t.showSelection();
            }
        }

        private void highlight(StyledText t) {
            // Needs a non-empty range that fits the text. For example, start 40 and end 55 in a
            // 300-character box give a 15-character range; start 55 and end 40 skip.
            if (highlightStart >= 0 && highlightEnd > highlightStart
                    && highlightEnd <= t.getCharCount()) {
                StyleRange r = new StyleRange(highlightStart, highlightEnd - highlightStart,
                        null, t.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
                r.foreground = t.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND);
                t.setStyleRange(r);
                t.setTopIndex(Math.max(0, t.getLineAtOffset(highlightStart) - 3));
            }
        }

        @Override
        public void setVisible(boolean visible) {
            super.setVisible(visible);
            if (visible && !started) {
                started = true;
                // Open the wizard instantly; the backend call fills the box below.
                if (Bug2RuleWizard.this.selection != null) {
                    // The call is posted so the page is on screen first. The dispose check skips
                    // it if the wizard was closed before the runnable got its turn.
                    getShell().getDisplay().asyncExec(() -> {
                        if (!getControl().isDisposed()) completeSelection();
                    });
                }
                if (Bug2RuleWizard.this.svnTarget != null) {
                    IResource target = Bug2RuleWizard.this.svnTarget;
                    getShell().getDisplay().asyncExec(() -> chooseFromSvn(target));
                }
            }
        }

        private void completeSelection() {
            // Without a project the request cannot be scoped, so the pre-filled selection text is
            // left as it is.
            IProject p = project();
            if (p == null) return;
            ObjectNode params = JSON.createObjectNode();
            params.put("path", Bug2RuleWizard.this.selection.file.getProjectRelativePath().toString());
            params.put("text", Bug2RuleWizard.this.selection.text);
            params.put("selectionStart", Bug2RuleWizard.this.selection.offset);
            params.put("selectionEnd", Bug2RuleWizard.this.selection.offset + Bug2RuleWizard.this.selection.length);
            // One-element arrays carry the result out of the runnable lambda, since its locals
            // must be effectively final.
            GenericResult[] holder = new GenericResult[1];
            try {
                // Runs forked and cancellable in the wizard's progress area. Cancelling surfaces
                // as InterruptedException and ends up in the warning below.
                getContainer().run(true, true, monitor -> {
                    monitor.beginTask(Texts.get("b2r.contextLoading"),
                            IProgressMonitor.UNKNOWN);
                    try {
                        holder[0] = request(p, "bug2rule/context", params, monitor);
                    } catch (CoreException e) {
                        // CoreException is wrapped because the runnable may only throw
                        // InvocationTargetException or InterruptedException. message() unwraps it
                        // again.
                        throw new InvocationTargetException(e);
                    } finally {
                        monitor.done();
                    }
                });
            } catch (InvocationTargetException | InterruptedException e) {
                // A failed context call is only a warning; the user can go on with the plain
                // selected text.
                setMessage(Texts.format("b2r.contextFailed", message(e)), IMessageProvider.WARNING);
                return;
            }
            Map<String, Object> d = holder[0].data;
            Object completed = d.get("code");
            // A missing or blank completion leaves the box, the highlight offsets and the support
            // files unchanged.
            if (!(completed instanceof String s) || s.isBlank()) return;
            // Highlight offsets are relative to the completed code, not to the original document.
            // A missing or non-numeric value resets to -1, which turns highlighting off.
            highlightStart = d.get("selectionStart") instanceof Number n ? n.intValue() : -1;
            highlightEnd = d.get("selectionEnd") instanceof Number n ? n.intValue() : -1;
            supportFiles = files(d.get("supportFiles"));
            // The completed code goes to whichever box currently plays the selection's role.
            StyledText target = roleCorrect.getSelection() ? good : bad;
            target.setText(s);
            highlight(target);
            Object notes = d.get("notes");
            if (notes instanceof List<?> l && !l.isEmpty()) {
                // Notes are joined into one informational message, each converted with
                // String.valueOf.
                setMessage(String.join(" ", l.stream().map(String::valueOf).toArray(String[]::new)),
                        IMessageProvider.INFORMATION);
            }
        }

        private void chooseFromSvn(IResource target) {
            IProject p = project();
            if (p == null) {
                setErrorMessage(Texts.get("b2r.errorProject"));
                return;
            }
            // A null target (the button) or a project target means no file path; the editor
            // selection's file is then used if there is one.
            String path = target == null || target instanceof IProject ? ""
                    : target.getProjectRelativePath().toString();
            if (path.isEmpty() && Bug2RuleWizard.this.selection != null) {
                path = Bug2RuleWizard.this.selection.file.getProjectRelativePath().toString();
            }
            SvnHistoryDialog dialog = new SvnHistoryDialog(getShell(), p, path);
            // Cancelling, or closing without a choice, leaves both boxes and the origin untouched.
            if (dialog.open() != Window.OK || dialog.choice() == null) return;
            SvnHistoryDialog.Choice ch = dialog.choice();
            // An SVN pair fixes the roles: the old revision is faulty, the new one correct.
            roleRow.setVisible(false);
            ((GridData) roleRow.getLayoutData()).exclude = true;
            // Relayouts the whole page so the excluded role row no longer takes space.
            roleRow.getParent().layout(true, true);
            roleFaulty.setSelection(true);
            roleCorrect.setSelection(false);
            // The previous highlight offsets belong to the selection's completed text, so they are
            // dropped for the revision pair.
            highlightStart = highlightEnd = -1;
            bad.setText(ch.before);
            good.setText(ch.after);
            supportFiles = ch.supportFiles;
            // The SVN origin replaces any editor-selection origin, so the recommend call never
            // mixes path and line from one source with a revision from another.
            originData.clear();
            originData.put("path", ch.path);
            originData.put("revision", ch.revision);
            originData.put("message", ch.message);
            originData.put("author", ch.author);
            // Shaped as "SVN r<revision> (<author>, <date>): <message>" and sent as the case
            // history.
            history = "SVN r" + ch.revision + " (" + ch.author + ", " + ch.date + "): " + ch.message;
            origin.setText(Texts.format("b2r.originSvn", ch.path, ch.revision, ch.author,
                    firstLine(ch.message)));
            origin.getParent().layout(true);
            // Clears the message when the dialog gave no notes, so an earlier context warning does
            // not stay on the page.
            setMessage(ch.notes.isEmpty() ? null : String.join(" ", ch.notes),
                    ch.notes.isEmpty() ? IMessageProvider.NONE : IMessageProvider.INFORMATION);
        }

        IProject project() {
            String n = projects.getText();
            // An empty combo text gives null. Otherwise the workspace returns a handle for the
            // name without checking that the project exists.
            return n == null || n.isEmpty() ? null
                    : ResourcesPlugin.getWorkspace().getRoot().getProject(n);
        }

        String badCode() {
            return bad.getText();
        }

        String goodCode() {
            return good.getText();
        }

        List<Map<String, Object>> supportFiles() {
            return supportFiles;
        }

        Map<String, Object> origin() {
            return originData;
        }

        String history() {
            return history;
        }


        /**
         * Checks in order: a project, two non-blank boxes, then boxes that differ once leading and
         * trailing whitespace is stripped. So "x = 1;" and "  x = 1;\n" count as the same. Only
         * the first problem found is reported.
         */
        private void validate() {
            String problem = null;
            if (project() == null) {
                problem = Texts.get("b2r.errorProject");
            } else if (bad.getText().isBlank() || good.getText().isBlank()) {
                problem = Texts.get("b2r.errorEmpty");
            } else if (bad.getText().strip().equals(good.getText().strip())) {
                problem = Texts.get("b2r.errorSame");
            }
            // The error is shown only once at least one box has text, so a fresh empty page is
            // incomplete without showing red text.
            setErrorMessage((problem != null) && (!bad.getText().isBlank() || !good.getText().isBlank())
                    ? problem : null);
            setPageComplete(problem == null);
        }

        @Override
        public IWizardPage getNextPage() {
            // The code page always leads to the rule page, whatever state it is in.
            return rule;
        }
    }

    /** Page 2: rule shape, parameters and case metadata. */
    private final class RulePage extends WizardPage {

        private Text notes;
        private Text ruleName;
        private Text ruleId;
        private Combo severity;
        private Combo templates;
        private Text parameters;
        private Text title;
        private Text caseId;
        private Text cause;
        private Text owner;
        private StyledText counter;
        private Button sanitized;
        /**
         * Loaded on the first successful recommendation, then kept for the life of the wizard.
         */
        private JsonNode catalog;
        /**
         * Parallel to the template combo items: entry i is the template id of item i, with AUTO at
         * 0.
         */
        private final List<String> templateIds = new ArrayList<>();
        private String referenceRuleId;
        /**
         * The template the backend suggested. templateChanged restores suggestedParameters when
         * the user returns to it.
         */
        private String suggestedTemplate;
        private String suggestedParameters = "";
        /**
         * Key of the code-page state the current suggestion was made for. It stays null until one
         * recommendation succeeds, and the page cannot complete while it is null.
         */
        private String suggestedFor;

        RulePage() {
            super("rule", Texts.get("b2r.ruleTitle"), null);
            setDescription(Texts.get("b2r.ruleDescription"));
            setPageComplete(false);
        }

        @Override
        public void createControl(Composite parent) {
            Composite c = new Composite(parent, SWT.NONE);
            // Four columns hold two label and field pairs per row, as built by field().
            c.setLayout(new GridLayout(4, false));

            notes = new Text(c, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
            GridData nd = new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1);
            nd.heightHint = 86;
            notes.setLayoutData(nd);

            ruleName = Bug2RuleWizard.field(c, Texts.get("b2r.ruleName"), SWT.BORDER);
            ruleId = Bug2RuleWizard.field(c, Texts.get("b2r.ruleId"), SWT.BORDER);
            new Label(c, SWT.NONE).setText(Texts.get("b2r.severity"));
            severity = new Combo(c, SWT.READ_ONLY);
            severity.setItems(new String[]{Texts.get("sev.ERROR"), Texts.get("sev.WARNING"), Texts.get("sev.INFO")});
            // Index 1 is WARNING, the default when the backend suggests no severity.
            severity.select(1);
            new Label(c, SWT.NONE).setText(Texts.get("b2r.template"));
            templates = new Combo(c, SWT.READ_ONLY);
            templates.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            templates.addListener(SWT.Selection, e -> templateChanged());
            parameters = Bug2RuleWizard.field(c, Texts.get("b2r.parameters"),
                    SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
            parameters.setToolTipText(Texts.get("b2r.parametersHint"));
            parameters.setFont(JFaceResources.getTextFont());
            Label hint = new Label(c, SWT.WRAP);
            hint.setText(Texts.get("b2r.parametersHint"));
            // Spans the two columns left after the parameters field so the next pair starts a new
            // row.
            hint.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

            title = Bug2RuleWizard.field(c, Texts.get("b2r.incidentTitle"), SWT.BORDER);
            caseId = Bug2RuleWizard.field(c, Texts.get("b2r.caseId"), SWT.BORDER);
            cause = Bug2RuleWizard.field(c, Texts.get("b2r.cause"),
                    SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
            owner = Bug2RuleWizard.field(c, Texts.get("b2r.owner"), SWT.BORDER);

            Label cl = new Label(c, SWT.NONE);
            cl.setText(Texts.get("b2r.counter"));
            cl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
            counter = Bug2RuleWizard.codeBox(c);
            GridData cd = (GridData) counter.getLayoutData();
            cd.horizontalSpan = 4;
            cd.heightHint = 110;
            sanitized = new Button(c, SWT.CHECK);
            sanitized.setText(Texts.get("b2r.sanitized"));
            sanitized.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
            // Only fields checked by validate are watched. Cause, owner, counter-example and the
            // sanitized flag do not affect completeness.
            for (Text t : new Text[]{ruleName, ruleId, parameters, title, caseId}) {
                t.addModifyListener(e -> validate());
            }
            setControl(c);
        }

        @Override
        public void setVisible(boolean visible) {
            super.setVisible(visible);
            // Runs on every display of the page; suggest itself skips the backend call when
            // nothing relevant changed.
            if (visible) suggest();
        }

        /** Runs the backend recommendation whenever the incident inputs changed. */
        private void suggest() {
            IProject p = Bug2RuleWizard.this.code.project();
            // The key joins faulty code, correct code, support-file count and project name with
            // NUL characters. Editing either box, picking another project or getting a different
            // number of files forces a new recommendation; the counter-example does not.
            String key = Bug2RuleWizard.this.code.badCode() + "\0" + Bug2RuleWizard.this.code.goodCode() + "\0"
                    + Bug2RuleWizard.this.code.supportFiles().size() + "\0" + (p == null ? "" : p.getName());
            // With no project, or with unchanged inputs, the current fields and any user edits are
            // kept and only revalidated.
            if (p == null || key.equals(suggestedFor)) {
                validate();
                return;
            }
            Input in = new Input();
            in.badCode = Bug2RuleWizard.this.code.badCode();
            in.goodCode = Bug2RuleWizard.this.code.goodCode();
            // The counter-example at this point is whatever the user typed on an earlier visit,
            // since the key ignores it.
            in.counterExample = counter.getText();
            in.supportFiles = Bug2RuleWizard.this.code.supportFiles();
            in.history = Bug2RuleWizard.this.code.history();
            ObjectNode params = JSON.createObjectNode();
            params.set("case", incidentCase(in));
            params.set("origin", JSON.valueToTree(Bug2RuleWizard.this.code.origin()));
            GenericResult[] holder = new GenericResult[1];
            JsonNode[] cat = new JsonNode[1];
            try {
                getContainer().run(true, true, monitor -> {
                    monitor.beginTask(Texts.get("b2r.analyzing"),
                            IProgressMonitor.UNKNOWN);
                    try {
                        // The catalog is fetched in the same run only while none is loaded. It is
                        // kept only when the whole run succeeds.
                        if (catalog == null) cat[0] = templateCatalog(p, monitor);
                        holder[0] = request(p, "bug2rule/recommend", params, monitor);
                    } catch (CoreException e) {
                        throw new InvocationTargetException(e);
                    } finally {
                        monitor.done();
                    }
                });
            } catch (InvocationTargetException | InterruptedException e) {
                // On failure suggestedFor stays unchanged, so the next display of the page retries
                // the call.
                setErrorMessage(message(e));
                return;
            }
            if (cat[0] != null) {
                catalog = cat[0];
                templateIds.clear();
                List<String> labels = new ArrayList<>();
                // templateChoices keeps catalog order with AUTO first, so templateIds and the
                // combo items stay index-aligned.
                templateChoices(catalog).forEach((id, label) -> {
                    templateIds.add(id);
                    labels.add(label);
                });
                templates.setItems(labels.toArray(new String[0]));
            }
            // Recorded only after a successful call, which makes the page eligible for completion
            // in validate.
            suggestedFor = key;
            fill(holder[0]);
        }

        private void fill(GenericResult r) {
            // A result without a suggestion map only shows its text summary. The edit fields keep
            // their previous contents.
            Object s = r.data.get("suggestion");
            if (!(s instanceof Map<?, ?> m)) {
                notes.setText(resultText(r));
                validate();
                return;
            }
            ruleName.setText(text(m.get("ruleTitle")));
            ruleId.setText(text(m.get("ruleId")));
            title.setText(text(m.get("title")));
            caseId.setText(text(m.get("caseId")));
            String sev = text(m.get("severity"));
            // Any severity other than ERROR or INFO, including none, selects WARNING.
            severity.select("ERROR".equals(sev) ? 0 : "INFO".equals(sev) ? 2 : 1);
            referenceRuleId = m.get("referenceRuleId") == null ? null : String.valueOf(m.get("referenceRuleId"));
            // No suggested template means AUTO.
            suggestedTemplate = m.get("template") == null ? AUTO : String.valueOf(m.get("template"));
            suggestedParameters = Bug2RuleWizard.parametersText(
                    m.get("parameters") instanceof Map<?, ?> pm ? pm : Map.of());
            int index = templateIds.indexOf(suggestedTemplate);
            // A suggested template missing from the catalog gives index -1, which falls back to
            // item 0, AUTO.
            templates.select(Math.max(0, index));
            templateChanged();
            List<String> lines = new ArrayList<>();
            if (m.get("notes") instanceof List<?> l) {
                // Each note gets a two-character bullet prefix, which the warning below strips
                // again with substring(2).
                for (Object n : l) lines.add("\u2022 " + n);
            }
            notes.setText(String.join("\n", lines));
            String decision = text(m.get("decision"));
            // Only SUPPORTED and PARTIALLY_SUPPORTED count as a pair the rule can catch. Any other
            // decision shows a warning with the first note, or with the decision itself when there
            // are no notes.
            boolean caught = "SUPPORTED".equals(decision) || "PARTIALLY_SUPPORTED".equals(decision);
            setMessage(null);
            if (!caught) {
                setMessage(lines.isEmpty() ? decision : lines.get(0).substring(2), IMessageProvider.WARNING);
            } else if (Boolean.TRUE.equals(m.get("needsCounterExample"))) {
                setMessage(Texts.get("b2r.counterNeeded"), IMessageProvider.INFORMATION);
            }
            validate();
        }

        private void templateChanged() {
            int i = templates.getSelectionIndex();
            // An index outside templateIds, such as -1 with nothing selected, is treated as AUTO.
            String id = i >= 0 && i < templateIds.size() ? templateIds.get(i) : AUTO;
            parameters.setEnabled(!AUTO.equals(id));
            // AUTO clears and disables the parameters. The suggested template restores the
            // backend's parameters, and any other template shows the catalog defaults. So
            // switching templates drops hand edits.
            parameters.setText(AUTO.equals(id) ? "" : id.equals(suggestedTemplate)
                    ? suggestedParameters : parametersText(catalog, id));
        }

        void showResult(GenericResult r) {
            notes.setText(resultText(r));
            // Uses stateText, then state, then the result's own message, whichever is present
            // first.
            Object state = r.data.get("stateText") != null ? r.data.get("stateText")
                    : r.data.get("state") != null ? r.data.get("state") : r.message;
            setErrorMessage(Texts.format("b2r.notGenerated", state));
        }

        Input input() {
            Input in = new Input();
            // Case id, title, rule id and rule title are trimmed here. Cause, owner and parameters
            // keep their whitespace; putIfSet trims cause and owner later.
            in.caseId = caseId.getText().trim();
            in.title = title.getText().trim();
            in.confirmedCause = cause.getText();
            in.owner = owner.getText();
            in.sanitized = sanitized.getSelection();
            in.badCode = Bug2RuleWizard.this.code.badCode();
            in.goodCode = Bug2RuleWizard.this.code.goodCode();
            in.counterExample = counter.getText();
            in.supportFiles = Bug2RuleWizard.this.code.supportFiles();
            in.history = Bug2RuleWizard.this.code.history();
            int i = templates.getSelectionIndex();
            in.templateId = i >= 0 && i < templateIds.size() ? templateIds.get(i) : AUTO;
            in.ruleId = ruleId.getText().trim();
            in.ruleTitle = ruleName.getText().trim();
            // An unselected severity, index -1, is clamped to 0, so it maps to ERROR.
            in.severity = new String[]{"ERROR", "WARNING", "INFO"}[Math.max(0, severity.getSelectionIndex())];
            in.referenceRuleId = referenceRuleId;
            in.parameters = parameters.getText();
            return in;
        }

        private void validate() {
            String problem = null;
            // Checks run in order and only the first problem is reported. A rule id must be
            // uppercase groups joined by 2 to 7 hyphen-separated parts, so "NPE-GUARD" passes and
            // "NPE" fails. A case id must be 3 to 80 lowercase letters, digits or hyphens, not
            // starting with a hyphen, so "abc" passes and "ab" fails.
            if (ruleName.getText().isBlank() || title.getText().isBlank()) {
                problem = Texts.get("b2r.errorTitle");
            } else if (!ruleId.getText().trim().matches("[A-Z][A-Z0-9]*(-[A-Z0-9]+){1,6}")) {
                problem = Texts.get("b2r.errorRuleId");
            } else if (!caseId.getText().trim().matches("[a-z0-9][a-z0-9-]{2,79}")) {
                problem = Texts.get("b2r.errorCaseId");
            } else if (Bug2RuleWizard.parameterProblem(parameters.getText()) > 0) {
                problem = Texts.format("b2r.errorParameters",
                        Bug2RuleWizard.parameterProblem(parameters.getText()));
            }
            setErrorMessage(problem);
            // Even a fully valid form stays incomplete until a recommendation has succeeded.
            setPageComplete(problem == null && suggestedFor != null);
            if (getContainer() != null && getContainer().getCurrentPage() != null) {
                // updateButtons makes the container ask canFinish again. It is skipped before the
                // page is part of a shown container.
                getContainer().updateButtons();
            }
        }

        private String text(Object o) {
            return o == null ? "" : String.valueOf(o);
        }
    }

    // --- actions ----------------------------------------------------------

    /** Overwrites the correct side with the faulty side, then applies a fix to it. */
    public void copyAndFix(UnaryOperator<String> fix) {
        // copy(true) may ask before overwriting; if the user declines, the fix is applied to the
        // correct box's existing text.
        code.copy(true);
        code.good.setText(fix.apply(code.good.getText()));
    }

    /** A one-line summary of the wizard state. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("faulty ").append(code.badCode().length())
                .append(" chars, correct ").append(code.goodCode().length())
                .append(" chars, stubs ").append(code.supportFiles().size())
                .append(", message: ").append(code.getMessage());
        // The rule fields are described only once the rule page's controls exist and are showing.
        if (rule.ruleName != null && rule.getControl() != null && rule.getControl().isVisible()) {
            sb.append("; rule ").append(rule.ruleId.getText())
                    .append(" \"").append(rule.ruleName.getText()).append("\"")
                    .append(" severity ").append(rule.severity.getText())
                    .append(", template ").append(rule.templates.getText())
                    .append(", parameters ").append(rule.parameters.getText().replace('\n', ' '))
                    .append(", title \"").append(rule.title.getText()).append("\"")
                    .append(", case ").append(rule.caseId.getText())
                    .append(", notes: ").append(rule.notes.getText().replace('\n', ' '));
        }
        return sb.toString();
    }

    @Override
    public boolean performFinish() {
        IProject p = code.project();
        // The rule page can only complete with a project, so this guards a project that was
        // cleared after the recommendation.
        if (p == null) return false;
        Input in = rule.input();
        ObjectNode params = generateParams(p.getName(), in);
        GenericResult[] result = new GenericResult[1];
        try {
            getContainer().run(true, true, monitor -> {
                monitor.beginTask(Texts.get("b2r.generating"),
                        IProgressMonitor.UNKNOWN);
                try {
                    result[0] = generate(p, params, monitor);
                } catch (CoreException e) {
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            });
        } catch (InvocationTargetException | InterruptedException e) {
            // Errors go to the rule page and returning false keeps the wizard open, so the user's
            // inputs survive.
            rule.setErrorMessage(message(e));
            return false;
        }
        GenericResult r = result[0];
        // A result that is not ok, or that carries no draft, is shown on the rule page and the
        // wizard stays open.
        if (!r.ok || r.data.get("draft") == null) {
            rule.showResult(r);
            return false;
        }
        // The result dialog opens after the wizard has closed.
        Display display = getShell().getDisplay();
        // Posted so the dialog opens once the wizard has closed, with the then-active shell as
        // parent.
        display.asyncExec(() -> new Bug2RuleResultDialog(display.getActiveShell(), p, r).open());
        return true;
    }

    // --- shared helpers -----------------------------------------------------

    /** Ensures the project model is open and fetches the template catalog. */
    public static JsonNode templateCatalog(IProject p, IProgressMonitor monitor) throws CoreException {
        if (p != null) {
            // With a null project the model is not opened and projectId is sent as JSON null.
            Activator.getDefault().engine().openProject(p, ProjectModels.openParams(p), monitor);
        }
        ObjectNode params = JSON.createObjectNode();
        params.put("projectId", p == null ? null : p.getName());
        params.put("locale", Preferences.locale());
        // The reply is read as a raw tree; callers iterate it as an array of template objects.
        return Activator.getDefault().engine().request("bug2rule/templates", params, JsonNode.class, monitor);
    }

    /** Selector entries: the auto mode plus every catalog template, in catalog order. */
    public static Map<String, String> templateChoices(JsonNode catalog) {
        Map<String, String> choices = new LinkedHashMap<>();
        choices.put(AUTO, Texts.get("b2r.templateAuto"));
        // Each template's label falls back to its title, then to empty. An empty label, or one
        // equal to the id, shows the id alone; otherwise it shows "Null guard  (null-guard)". A
        // repeated id keeps its first position and takes the later label.
        for (JsonNode t : catalog) {
            String id = t.path("templateId").asText();
            String label = t.path("label").asText(t.path("title").asText());
            choices.put(id, label.isEmpty() || label.equals(id) ? id : label + "  (" + id + ")");
        }
        return choices;
    }

    /** A fresh template's parameters as the editable "key=value" text. */
    public static String parametersText(JsonNode catalog, String templateId) {
        if (AUTO.equals(templateId)) return "";
        StringBuilder sb = new StringBuilder();
        // Every catalog entry with a matching id contributes its defaults. An unknown id yields an
        // empty string.
        for (JsonNode t : catalog) {
            if (t.path("templateId").asText().equals(templateId)) {
                // Each scalar default becomes one "key=value" line, for example "max=3\n".
                t.path("defaultParameters").fields().forEachRemaining(e -> {
                    // Only scalar defaults are listed.
                    if (!e.getValue().isArray()) {
                        sb.append(e.getKey()).append('=')
                                .append(e.getValue().asText()).append('\n');
                    }
                });
            }
        }
        return sb.toString();
    }

    /** The "key=value" text for a backend parameter map (list values are comma-joined). */
    static String parametersText(Map<?, ?> parameters) {
        StringBuilder sb = new StringBuilder();
        if (parameters == null) return "";
        for (Map.Entry<?, ?> e : parameters.entrySet()) {
            Object v = e.getValue();
            // For example, names=[a, b] and max=3 give "names=a,b\nmax=3\n". generateParams turns
            // "a,b" back into a list and "3" into a number.
            String text = v instanceof List<?> l
                    ? String.join(",", l.stream().map(String::valueOf).toArray(String[]::new))
                    : String.valueOf(v);
            sb.append(e.getKey()).append('=').append(text).append('\n');
        }
        return sb.toString();
    }

    /** First malformed parameter line (1-based), or 0 when all lines are well-formed. */
    static int parameterProblem(String text) {
        // \R splits on any line break, so CRLF text counts lines the same as LF text.
        String[] lines = text.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].strip();
            if (!line.isEmpty() && !line.startsWith("#") && line.indexOf('=') <= 0) return i + 1;
        }
        return 0;
    }

    /** Case understandable by the backend: both sides, plus any related files. */
    static ObjectNode incidentCase(Input in) {
        ObjectNode c = JSON.createObjectNode();
        c.put("caseFormatVersion", "1.0");
        // Optional fields are left out when blank instead of being sent empty. Caller-set values
        // are trimmed on the way in.
        if (in.caseId != null && !in.caseId.isBlank()) c.put("caseId", in.caseId.trim());
        if (in.title != null && !in.title.isBlank()) c.put("title", in.title.trim());
        putIfSet(c, "history", in.history);
        putIfSet(c, "confirmedCause", in.confirmedCause);
        putIfSet(c, "requestedPattern", in.requestedPattern);
        putIfSet(c, "owner", in.owner);
        ObjectNode src = c.putObject("source");
        // Both sides are sent inline as snippets. Only one counter-example is sent, and only when
        // it is non-blank.
        src.put("mode", "SNIPPETS");
        src.put("badCode", in.badCode);
        src.put("goodCode", in.goodCode);
        if (in.counterExample != null && !in.counterExample.isBlank()) {
            src.putArray("counterExamples").add(in.counterExample);
        }
        if (in.supportFiles != null && !in.supportFiles.isEmpty()) {
            ArrayNode files = src.putArray("supportFiles");
            for (Map<String, Object> f : in.supportFiles) {
                files.addObject()
                        .put("path", String.valueOf(f.get("path")))
                        .put("content", String.valueOf(f.get("content")));
            }
        }
        // Snippets are never sent to an external AI; only sanitized ones are shareable.
        ObjectNode privacy = c.putObject("privacy");
        // The sanitized check box is the only input to classification and shareability; aiAllowed
        // is NEVER in both cases.
        privacy.put("classification", in.sanitized ? "SANITIZED_EXAMPLE" : "INTERNAL");
        privacy.put("aiAllowed", "NEVER");
        privacy.put("shareable", in.sanitized);
        return c;
    }

    /** The {@code bug2rule/generate} wire model for the given inputs. */
    public static ObjectNode generateParams(String projectId, Input in) {
        ObjectNode params = JSON.createObjectNode();
        params.put("projectId", projectId);
        params.put("template", in.templateId);
        // Trimmed again because generateParams is public and may receive an Input not built by
        // RulePage.input.
        params.put("ruleId", in.ruleId.trim());
        // The actor is the operating-system user name of the running JVM.
        params.put("actor", System.getProperty("user.name"));
        params.put("locale", Preferences.locale());
        putIfSet(params, "severity", in.severity);
        putIfSet(params, "ruleTitle", in.ruleTitle);
        putIfSet(params, "referenceRuleId", in.referenceRuleId);
        params.set("case", incidentCase(in));
        ObjectNode parameters = params.putObject("parameters");
        // The comma test runs before the number and boolean tests. So "names = a, b ," becomes
        // ["a","b"], "max=3" becomes the number 3, "-5" stays numeric, and "strict=true" becomes a
        // boolean. "ids=1,2" becomes the strings "1" and "2", and "True" stays a string.
        for (String line : (in.parameters == null ? "" : in.parameters).split("\\R")) {
            int eq = line.indexOf('=');
            if (eq <= 0 || line.strip().startsWith("#")) continue;
            String k = line.substring(0, eq).trim();
            String v = line.substring(eq + 1).trim();
            if (v.contains(",")) {
                ArrayNode list = parameters.putArray(k);
                for (String part : v.split(",")) {
                    // Blank parts, such as the one after a trailing comma, are dropped.
                    if (!part.isBlank()) list.add(part.trim());
                }
            } else if (v.matches("-?\\d+")) {
                parameters.put(k, Long.parseLong(v));
            } else if (v.equals("true") || v.equals("false")) {
                parameters.put(k, Boolean.parseBoolean(v));
            } else {
                parameters.put(k, v);
            }
        }
        return params;
    }

    /** Opens the project model and runs generation for it. */
    public static GenericResult generate(IProject p, ObjectNode params, IProgressMonitor monitor)
            throws CoreException {
        // Unlike request, projectId and locale are not added here; they must already be in params,
        // as generateParams puts them.
        Activator.getDefault().engine().openProject(p, ProjectModels.openParams(p), monitor);
        return Activator.getDefault().engine().request(
                "bug2rule/generate", params, GenericResult.class, monitor);
    }

    /** Opens the project model and runs any project-scoped request for it. */
    public static GenericResult request(IProject p, String method, ObjectNode params,
                                        IProgressMonitor monitor) throws CoreException {
        // The project model is opened before every call, so each request works on its own without
        // an earlier setup call.
        Activator.getDefault().engine().openProject(p, ProjectModels.openParams(p), monitor);
        // Writes projectId and locale into the caller's node, replacing any values already there.
        params.put("projectId", p.getName());
        params.put("locale", Preferences.locale());
        return Activator.getDefault().engine().request(method, params, GenericResult.class, monitor);
    }

    /** Text summary of a backend result. */
    public static String resultText(GenericResult r) {
        StringBuilder sb = new StringBuilder();
        Object stateText = r.data.get("stateText");
        // The first line is stateText when present, otherwise state.
        sb.append(stateText != null ? stateText : r.data.get("state")).append('\n');
        appendLines(sb, r.data.get("summary"), "");
        Object messages = r.data.get("messages");
        // The details heading is written only when there is at least one message.
        if (messages instanceof List<?> && !((List<?>) messages).isEmpty()) {
            sb.append('\n').append(Texts.get("b2r.details")).append('\n');
            appendLines(sb, messages, "- ");
        }
        appendLines(sb, r.data.get("developmentRequests"), "- ");
        if (r.data.get("report") != null) {
            sb.append(r.data.get("report")).append('\n');
        }
        return sb.toString();
    }

    private static void appendLines(StringBuilder sb, Object lines, String prefix) {
        // Anything that is not a List is ignored, so missing keys add nothing.
        if (!(lines instanceof List<?> l)) return;
        for (Object line : l) sb.append(prefix).append(line).append('\n');
    }

    private static void putIfSet(ObjectNode n, String field, String value) {
        // Blank values leave the field absent instead of sending an empty string.
        if (value != null && !value.isBlank()) n.put(field, value.trim());
    }

    static String message(Exception e) {
        // Runnable failures arrive wrapped in InvocationTargetException, so the cause is reported
        // instead of the wrapper.
        Throwable c = e instanceof InvocationTargetException && e.getCause() != null
                ? e.getCause() : e;
        // A CoreException reports its status message. Other throwables report their message, or
        // their toString when the message is null.
        return c instanceof CoreException ce ? ce.getStatus().getMessage()
                : String.valueOf(c.getMessage() == null ? c : c.getMessage());
    }

    private static StyledText codeBox(Composite parent) {
        // Callers change the span and height through the returned GridData, so this layout-data
        // type must stay.
        StyledText t = new StyledText(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        t.setFont(JFaceResources.getTextFont());
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.widthHint = 480;
        gd.heightHint = 380;
        t.setLayoutData(gd);
        return t;
    }

    private static Text field(Composite parent, String label, int style) {
        Label l = new Label(parent, SWT.NONE);
        l.setText(label);
        // Multi-line fields get a top-aligned label and a 54-pixel height hint. Single-line fields
        // are centred.
        l.setLayoutData(new GridData(SWT.LEFT, (style & SWT.MULTI) != 0 ? SWT.TOP : SWT.CENTER, false, false));
        Text t = new Text(parent, style);
        GridData gd = new GridData(SWT.FILL, (style & SWT.MULTI) != 0 ? SWT.FILL : SWT.CENTER, true, false);
        if ((style & SWT.MULTI) != 0) gd.heightHint = 54;
        t.setLayoutData(gd);
        return t;
    }

    /** Turns a backend file list into the Input.supportFiles shape. */
    public static List<Map<String, Object>> files(Object value) {
        // Non-list input gives an empty list. List elements that are not maps are skipped.
        List<Map<String, Object>> out = new ArrayList<>();
        if (value instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof Map<?, ?> m) {
                    // The map keys are assumed to be strings without checking.
                    @SuppressWarnings("unchecked")
                    Map<String, Object> file = (Map<String, Object>) m;
                    out.add(file);
                }
            }
        }
        return out;
    }

    static String firstLine(String s) {
        if (s == null) return "";
        // Takes the first line of the stripped text. Anything over 80 characters is cut to 80 plus
        // an ellipsis, so a 100-character subject shows 80.
        String first = s.strip().lines().findFirst().orElse("");
        return first.length() > 80 ? first.substring(0, 80) + "…" : first;
    }
}
