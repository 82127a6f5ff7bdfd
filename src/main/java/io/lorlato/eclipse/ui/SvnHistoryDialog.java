package io.lorlato.eclipse.ui;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.protocol.Messages;
import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.review.Subclipse;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Picks a faulty/correct code pair from the SVN history: a commit, one of the files it
 * changed, and one piece of the code it changed there. The code before the commit becomes
 * the faulty code, the code after it the correct code.
 *
 * <p>The history and the revisions are read with Subclipse when it is installed, otherwise by
 * the engine with the svn command line. Either way the engine works out the changed code, so
 * both paths give the same pieces.
 */
public final class SvnHistoryDialog extends Dialog {

    private static final ObjectMapper JSON = new ObjectMapper();
    /** Commits listed; older ones are rarely the fix being looked for. */
    private static final int LIMIT = 50;

    /** What the user chose; {@code before} and {@code after} are never null. */
    public static final class Choice {
        public String before;
        public String after;
        public List<Map<String, Object>> supportFiles = new ArrayList<>();
        public String path;
        public String revision;
        public String message;
        public String author;
        public String date;
        public List<String> notes = new ArrayList<>();
    }

    /** A read that runs off the UI thread. */
    private interface Read<T> {
        T run(IProgressMonitor monitor) throws CoreException;
    }

    private final IProject project;
    private final String path;
    private final boolean subclipse = Subclipse.installed();

    // The state describe() reports. It is written on the UI thread only, but volatile because
    // describe() may be called from any thread; each list is replaced, never changed in place.
    private volatile List<Map<String, Object>> entries = List.of();
    private volatile Map<String, Object> commit;
    private volatile String file;
    private volatile List<Map<String, Object>> changes = List.of();
    private volatile List<String> notes = List.of();
    private volatile List<Map<String, Object>> supportFiles = List.of();
    private volatile int changeIndex = -1;
    private volatile String error;
    private volatile Choice choice;

    /** Counts the reads started; a result whose ticket is no longer current is dropped. */
    private int generation;
    private Job running;

    private Table commits;
    private org.eclipse.swt.widgets.List files;
    private org.eclipse.swt.widgets.List changeList;
    private StyledText before;
    private StyledText after;
    private Label status;

    /** {@code path} is project-relative; {@code ""} means the whole project's history. */
    public SvnHistoryDialog(Shell parent, IProject project, String path) {
        super(parent);
        this.project = project;
        this.path = path == null ? "" : path;
        // Resizable because the code panes can be long.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /** The chosen code, or {@code null} when the dialog was cancelled. */
    Choice choice() {
        return choice;
    }

    /** One line of state for the diagnostics, which poll it until changes or an error show. */
    public String describe() {
        Map<String, Object> c = commit;
        List<String> labels = new ArrayList<>();
        changes.forEach(ch -> labels.add(String.valueOf(ch.get("label"))));
        return "commits=" + entries.size()
                + " revision=" + (c == null ? "-" : revisionOf(c))
                + " file=" + (file == null ? "-" : file)
                + " files=" + (c == null ? List.of() : names(c.get("files")))
                + " changes=" + labels
                // Must stay last: the diagnostics test the end of the line.
                + " error=" + error;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Texts.get("svn.title"));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Label message = new Label(area, SWT.WRAP);
        message.setText(Texts.get("svn.message"));
        GridData md = new GridData(SWT.FILL, SWT.CENTER, true, false);
        md.widthHint = 900; // wraps the long message instead of widening the dialog
        message.setLayoutData(md);
        Label target = new Label(area, SWT.NONE);
        target.setText(Texts.format(subclipse ? "svn.targetSubclipse" : "svn.target",
                path.isEmpty() ? project.getName() : path));

        commits = new Table(area, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
        commits.setHeaderVisible(true);
        commits.setLinesVisible(true);
        commits.setLayoutData(sized(SWT.DEFAULT, 150));
        String[] keys = {"svn.colRevision", "svn.colAuthor", "svn.colDate", "svn.colMessage"};
        int[] widths = {80, 120, 180, 500};
        for (int i = 0; i < keys.length; i++) {
            TableColumn col = new TableColumn(commits, SWT.LEFT);
            col.setText(Texts.get(keys[i]));
            col.setWidth(widths[i]);
        }
        commits.addListener(SWT.Selection, e -> selectCommit(commits.getSelectionIndex()));

        Composite lists = columns(area, false);
        files = list(lists, "svn.files");
        files.addListener(SWT.Selection, e -> {
            int i = files.getSelectionIndex();
            if (i >= 0) selectFile(files.getItem(i));
        });
        changeList = list(lists, "svn.changes");
        changeList.addListener(SWT.Selection, e -> selectChange(changeList.getSelectionIndex()));

        Composite panes = columns(area, true);
        before = pane(panes, "svn.before");
        after = pane(panes, "svn.after");

        status = new Label(area, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        loadHistory();
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, Texts.get("svn.use"), true);
        createButton(parent, IDialogConstants.CANCEL_ID, Texts.get("btn.cancel"), false);
        updateOk();
    }

    @Override
    protected void okPressed() {
        int i = changeIndex;
        Map<String, Object> c = commit;
        // Enter can reach here through the default button only when it is enabled, but a stale
        // index after a reload must not produce a half-filled choice.
        if (c == null || i < 0 || i >= changes.size()) return;
        Map<String, Object> change = changes.get(i);
        Choice ch = new Choice();
        ch.before = text(change.get("before"));
        ch.after = text(change.get("after"));
        ch.supportFiles = new ArrayList<>(supportFiles);
        ch.path = file;
        ch.revision = revisionOf(c);
        ch.message = text(c.get("message"));
        ch.author = text(c.get("author"));
        ch.date = text(c.get("date"));
        ch.notes = new ArrayList<>(notes);
        choice = ch;
        super.okPressed();
    }

    @Override
    public boolean close() {
        // A read still running would only post into a disposed shell; cancelling also stops the
        // engine request behind it.
        if (running != null) running.cancel();
        return super.close();
    }

    // --- reading ------------------------------------------------------------

    private void loadHistory() {
        status.setText(Texts.get("svn.loading"));
        background(Texts.get("svn.loading"), monitor -> {
            if (subclipse) {
                Subclipse.prepareUi();
                try (Subclipse svn = Subclipse.open(project)) {
                    return svn.log(path, LIMIT);
                }
            }
            ObjectNode params = JSON.createObjectNode();
            params.put("path", path);
            params.put("limit", LIMIT);
            return Bug2RuleWizard.files(Bug2RuleWizard.request(
                    project, "bug2rule/history", params, monitor).data.get("entries"));
        }, this::showHistory);
    }

    private void showHistory(List<Map<String, Object>> list) {
        entries = List.copyOf(list);
        for (Map<String, Object> e : entries) {
            TableItem item = new TableItem(commits, SWT.NONE);
            item.setText(new String[] {revisionOf(e), text(e.get("author")), text(e.get("date")),
                    Bug2RuleWizard.firstLine(text(e.get("message")))});
        }
        status.setText(entries.isEmpty() ? Texts.get("svn.none") : "");
        // The newest commit that changed code is shown at once, so the dialog opens on code
        // rather than on an empty pane.
        for (int i = 0; i < entries.size(); i++) {
            if (!names(entries.get(i).get("files")).isEmpty()) {
                commits.setSelection(i);
                selectCommit(i);
                return;
            }
        }
    }

    private void selectCommit(int index) {
        if (index < 0 || index >= entries.size()) return;
        commit = entries.get(index);
        file = null;
        error = null;
        clearChanges();
        // A commit chosen while a revision is read makes that read's result stale.
        generation++;
        List<String> names = names(commit.get("files"));
        files.setItems(names.toArray(new String[0]));
        status.setText(names.isEmpty() ? Texts.get("svn.noFiles") : "");
        // The file the history was asked for is the one the user is after; otherwise the first
        // file is shown, so the panes are never empty while the commit has code to show.
        String pick = names.contains(path) ? path : names.isEmpty() ? null : names.get(0);
        if (pick != null) {
            files.setSelection(names.indexOf(pick));
            selectFile(pick);
        }
    }

    private void selectFile(String name) {
        Map<String, Object> c = commit;
        if (c == null) return;
        file = name;
        error = null;
        clearChanges();
        String revision = revisionOf(c);
        String loading = Texts.format("svn.loadingRevision", revision, name);
        status.setText(loading);
        background(loading, monitor -> subclipse
                ? revisionViaSubclipse(project, name, revision, monitor)
                : Bug2RuleWizard.request(project, "bug2rule/revision",
                        revisionParams(name, revision), monitor), this::showRevision);
    }

    private void showRevision(Messages.GenericResult r) {
        Map<?, ?> data = r.data.get("revision") instanceof Map<?, ?> m ? m : Map.of();
        List<Map<String, Object>> found = Bug2RuleWizard.files(data.get("changes"));
        // A refusal without any code is an error; with code, its notes still explain it.
        if (!r.ok && found.isEmpty()) {
            fail(String.valueOf(r.message));
            return;
        }
        List<String> n = new ArrayList<>();
        if (data.get("notes") instanceof List<?> l) l.forEach(o -> n.add(String.valueOf(o)));
        notes = List.copyOf(n);
        supportFiles = Bug2RuleWizard.files(data.get("supportFiles"));
        changes = List.copyOf(found);
        List<String> labels = new ArrayList<>();
        found.forEach(ch -> labels.add(text(ch.get("label"))));
        changeList.setItems(labels.toArray(new String[0]));
        // The notes say why a revision looks as it does (a file added, nothing changed); they
        // come from the engine in the user's language.
        status.setText(String.join(" ", n));
        if (!found.isEmpty()) {
            changeList.setSelection(0);
            selectChange(0);
        }
    }

    private void selectChange(int index) {
        if (index < 0 || index >= changes.size()) return;
        changeIndex = index;
        Map<String, Object> change = changes.get(index);
        before.setText(text(change.get("before")));
        after.setText(text(change.get("after")));
        updateOk();
    }

    private void clearChanges() {
        changes = List.of();
        notes = List.of();
        supportFiles = List.of();
        changeIndex = -1;
        changeList.removeAll();
        before.setText("");
        after.setText("");
        updateOk();
    }

    private void fail(String message) {
        error = message;
        status.setText(Texts.format("svn.failed", message));
    }

    private void updateOk() {
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null) ok.setEnabled(changeIndex >= 0);
    }

    /**
     * Runs a read in a job and hands its result to {@code done} on the UI thread. Only the
     * latest read counts: a newer one cancels it and a stale result is dropped.
     */
    private <T> void background(String name, Read<T> read, Consumer<T> done) {
        if (running != null) running.cancel();
        int ticket = ++generation;
        Display display = getShell().getDisplay();
        Job job = Job.create(name, monitor -> {
            try {
                T value = read.run(monitor);
                post(display, ticket, () -> done.accept(value));
            } catch (CoreException e) {
                post(display, ticket, () -> fail(e.getStatus().getMessage()));
            } catch (OperationCanceledException e) {
                // Cancelled because a newer read or the closing dialog replaced it.
            } catch (RuntimeException e) {
                post(display, ticket, () -> fail(Bug2RuleWizard.message(e)));
            }
            return Status.OK_STATUS;
        });
        // The status line shows the progress; the progress view need not.
        job.setSystem(true);
        running = job;
        job.schedule();
    }

    private void post(Display display, int ticket, Runnable r) {
        if (display.isDisposed()) return;
        display.asyncExec(() -> {
            // The dialog may have closed, or a newer read started, while this one ran.
            Shell shell = getShell();
            if (shell == null || shell.isDisposed() || ticket != generation) return;
            r.run();
        });
    }

    /**
     * Reads one revision of one file with Subclipse and lets the engine work out the changed
     * code. The texts go along so the engine needs no svn of its own; where Subclipse cannot
     * read them, the engine reads the revision with the svn command line instead.
     *
     * <p>With texts, {@code client} is {@code "Subclipse"} and {@code before}/{@code after} are
     * both present, a null side meaning the file did not exist there (added, or revision 1).
     * Without texts neither key nor {@code client} is sent.
     */
    public static Messages.GenericResult revisionViaSubclipse(IProject project, String file,
            String revision, IProgressMonitor monitor) throws CoreException {
        ObjectNode params = revisionParams(file, revision);
        String failure;
        try (Subclipse svn = Subclipse.open(project)) {
            String[] texts = svn.texts(file, Long.parseLong(revision.trim()), charset(project, file));
            params.put("before", texts[0]);
            params.put("after", texts[1]);
            params.put("client", "Subclipse");
            failure = null;
        } catch (CoreException e) {
            failure = e.getStatus().getMessage();
        } catch (OperationCanceledException e) {
            throw e;
        } catch (RuntimeException | LinkageError e) {
            // A bad revision text or a Subclipse whose classes do not fit.
            failure = String.valueOf(e);
        }
        if (failure == null) {
            return Bug2RuleWizard.request(project, "bug2rule/revision", params, monitor);
        }
        Activator.log(IStatus.INFO, "[" + project.getName() + "]: Subclipse cannot read r"
                + revision + " of " + file + " (" + failure + "); the svn command line is used", null);
        try {
            return Bug2RuleWizard.request(project, "bug2rule/revision",
                    revisionParams(file, revision), monitor);
        } catch (CoreException e) {
            // Same argument order as the review's message: Subclipse first, then the command line.
            throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                    Texts.format("svn.failedBoth", failure, e.getStatus().getMessage()), e));
        }
    }

    private static ObjectNode revisionParams(String file, String revision) {
        ObjectNode params = JSON.createObjectNode();
        params.put("path", file);
        // Decimal text, as the history entries carry it.
        params.put("revision", revision);
        return params;
    }

    /** The file's workspace encoding, so the texts decode as the editor would show them. */
    private static Charset charset(IProject project, String file) {
        try {
            return Charset.forName(project.getFile(file).getCharset());
        } catch (CoreException | RuntimeException e) {
            try {
                return Charset.forName(project.getDefaultCharset());
            } catch (CoreException | RuntimeException again) {
                return StandardCharsets.UTF_8;
            }
        }
    }

    // --- helpers ------------------------------------------------------------

    private static String revisionOf(Map<String, Object> entry) {
        return text(entry.get("revision"));
    }

    private static String text(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static List<String> names(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> l) l.forEach(o -> out.add(String.valueOf(o)));
        return out;
    }

    /** A row of two equal columns; only the code panes take the extra height. */
    private static Composite columns(Composite parent, boolean grab) {
        Composite c = new Composite(parent, SWT.NONE);
        GridLayout l = new GridLayout(2, true);
        l.marginWidth = l.marginHeight = 0;
        c.setLayout(l);
        c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, grab));
        return c;
    }

    private static org.eclipse.swt.widgets.List list(Composite parent, String key) {
        org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(column(parent, key),
                SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
        list.setLayoutData(sized(SWT.DEFAULT, 90));
        return list;
    }

    private static StyledText pane(Composite parent, String key) {
        StyledText t = new StyledText(column(parent, key),
                SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        t.setFont(JFaceResources.getTextFont());
        t.setLayoutData(sized(440, 260));
        return t;
    }

    private static Composite column(Composite parent, String key) {
        Composite col = new Composite(parent, SWT.NONE);
        GridLayout l = new GridLayout(1, false);
        l.marginWidth = 0;
        col.setLayout(l);
        col.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        new Label(col, SWT.NONE).setText(Texts.get(key));
        return col;
    }

    private static GridData sized(int width, int height) {
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.widthHint = width;
        gd.heightHint = height;
        return gd;
    }
}
