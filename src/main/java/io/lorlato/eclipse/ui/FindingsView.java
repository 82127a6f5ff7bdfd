/*
 * Shows the review findings of one selected workspace project in a sortable table, with a
 * resolved-risk table that is hidden while empty and a detail text pane shared by both tables.
 * Results come from the result store. The store listener, the review-activity listener and the
 * workspace listener each post a refresh to the UI thread, and refresh rebuilds the project
 * selector, filters the findings, fills both tables and writes the status label. Selecting a row
 * in one table clears the other table and rewrites the details. Context-menu actions send
 * suppression and feedback requests to the engine through engineRequest. dispose unregisters the
 * three listeners that createPartControl registers.
 */
package io.lorlato.eclipse.ui;

import io.lorlato.api.Coverage;
import io.lorlato.api.EvidenceSource;
import io.lorlato.api.Finding;
import io.lorlato.api.ImpactHint;
import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.Severity;
import io.lorlato.api.TestHint;
import io.lorlato.api.protocol.Messages;
import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.Preferences;
import io.lorlato.eclipse.review.ResultStore;
import io.lorlato.eclipse.review.ReviewService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.ITextEditor;

/** Findings ordered by severity and review priority, with full evidence details. */
public final class FindingsView extends ViewPart {
    public static final String ID = "io.lorlato.eclipse.views.findings";
    /**
     * Negating the ordinal puts the highest ordinal first: ordinals 0, 1 and 2 map to 0, -1 and
     * -2, so ordinal 2 sorts first and a null value ties with ordinal 0. Ties then fall to path
     * (null counts as "") and to start line (0 without a range).
     */
    private static final Comparator<Finding> DEFAULT_ORDER =
            Comparator.comparing((Finding f) -> f.severity == null ? 0 : -f.severity.ordinal())
                      .thenComparing(f -> f.reviewPriority == null ? 0 : -f.reviewPriority.ordinal())
                      .thenComparing(f -> f.path == null ? "" : f.path)
                      .thenComparingInt(FindingsView::line);

    private Combo projectCombo;
    private Button reviewButton, svnButton;
    private Label statusLabel;
    /**
     * Project names with a review in progress. The activity callback writes this set and the
     * failure map directly, outside its asyncExec block, while refresh reads them on the UI
     * thread, so both use concurrent collections.
     */
    private final java.util.Set<String> running = ConcurrentHashMap.newKeySet();
    /**
     * Last failure text per project name; an entry is removed when a new review of that project
     * starts.
     */
    private final java.util.Map<String, String> failures = new ConcurrentHashMap<>();
    private TableViewer viewer;
    /**
     * Each entry pairs a TableColumn with its text key, for the columns of both tables, so relabel
     * can reset every header text.
     */
    private final List<Object[]> columns = new ArrayList<>(); // {TableColumn, key}
    private SashForm sash;
    private Composite resolvedPane;
    private Label resolvedTitle;
    private TableViewer resolvedViewer;
    /**
     * The comparator the viewer comparator delegates to; sortBy replaces it, and it starts as
     * DEFAULT_ORDER.
     */
    private Comparator<Finding> order = DEFAULT_ORDER;
    private Text details;

    /**
     * Passes the changed project to refresh as the wanted name, so a new result for another open
     * project switches the selector to that project.
     */
    private final Consumer<ResultStore.Entry> listener = e -> {
        if (viewer != null && !viewer.getControl().isDisposed()) {
            viewer.getControl().getDisplay().asyncExec(() -> refresh(e.project));
        }
    };

    /**
     * The sets are updated for every project, but only the project shown in the selector triggers
     * a refresh, so background reviews never change the selection.
     */
    private final ReviewService.Activity activity = (project, started, failure) -> {
        if (started) { running.add(project); failures.remove(project); }
        else { running.remove(project); if (failure != null) failures.put(project, failure); }
        if (viewer != null && !viewer.getControl().isDisposed()) {
            viewer.getControl().getDisplay().asyncExec(() -> {
                // Checked again inside the posted runnable because the view may be disposed
                // between posting and running.
                if (!viewer.getControl().isDisposed() && project.equals(projectCombo.getText())) {
                    refresh(project);
                }
            });
        }
    };

    /**
     * Called by the workspace for each resource change, possibly off the UI thread, so widget work
     * is posted with asyncExec.
     */
    private final IResourceChangeListener projectListener = event -> {
        IResourceDelta delta = event.getDelta();
        if (delta == null || viewer == null || viewer.getControl().isDisposed()) return;
        // Open/close/create/remove only changes the project list — but the current project
        // closing must also clear its listed findings, so just refresh the view entirely.
        for (IResourceDelta d : delta.getAffectedChildren(
                IResourceDelta.ADDED | IResourceDelta.REMOVED | IResourceDelta.CHANGED)) {
            // Reacts to an added or removed project, or a changed project whose OPEN flag shows an
            // open or close. Other content changes are ignored, and the return posts at most one
            // refresh per event. refresh(null) keeps the current project while it is still open,
            // else it picks the first open one.
            if (d.getKind() != IResourceDelta.CHANGED
                    || (d.getFlags() & IResourceDelta.OPEN) != 0) {
                viewer.getControl().getDisplay().asyncExec(() -> refresh(null));
                return;
            }
        }
    };

    @Override
    public void createPartControl(Composite parent) {
        setPartName(Texts.get("view.findings"));
        parent.setLayout(new GridLayout(1, false));
        Composite top = new Composite(parent, SWT.NONE);
        top.setLayout(new GridLayout(3, false));
        top.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        projectCombo = new Combo(top, SWT.READ_ONLY);
        projectCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        // The read-only combo's text is the selected project name, so refresh re-reads that
        // project's stored result.
        projectCombo.addListener(SWT.Selection, e -> refresh(projectCombo.getText()));
        reviewButton = reviewButton(top, Texts.get("reviewProject"), ReviewMode.SINGLE);
        svnButton = reviewButton(top, Texts.get("reviewSvn"), ReviewMode.SVN_BASE_TO_SNAPSHOT);
        statusLabel = new Label(parent, SWT.WRAP);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The sash fills the remaining area: findings list on top, resolved-risk list below,
        // and a single detail pane shared by whichever list was selected last.
        sash = new SashForm(parent, SWT.VERTICAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The findings table is the first child of the sash; the resolved pane and the details
        // text are created after it in that order, which the weights below rely on.
        viewer = new TableViewer(sash, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // Default: severity desc, review priority desc, then path, line. Column header clicks sort locally.
        viewer.setComparator(new ViewerComparator() {
            @Override public int compare(Viewer v, Object a, Object b) {
                return order.compare((Finding) a, (Finding) b);
            }
        });
        // Each column's sort key mirrors one part of DEFAULT_ORDER, so a header click on severity
        // gives the same first key as the default order.
        column("severity", 100, f -> Texts.get("sev." + f.severity),
               f -> Activator.markerImage(f.severity),
               Comparator.comparing(f -> f.severity == null ? 0 : -f.severity.ordinal()));
        column("priority", 90, f -> Texts.get("prio." + f.reviewPriority), null,
               Comparator.comparing(f -> f.reviewPriority == null ? 0 : -f.reviewPriority.ordinal()));
        column("rule", 170, f -> f.ruleId, null,
               Comparator.comparing(f -> f.ruleId == null ? "" : f.ruleId));
        // The line suffix appears only when the finding has a primary range.
        column("location", 220, f ->
                f.path + (f.primaryLocation != null && f.primaryLocation.range != null
                    ? ":" + f.primaryLocation.range.startLine : ""), null,
               Comparator.comparing((Finding f) -> f.path == null ? "" : f.path)
                   .thenComparingInt(FindingsView::line));
        // Falls back to the title when there is no message; String.valueOf keeps the comparator
        // from throwing on a null title or summary.
        column("summary", 520, f -> f.message == null ? f.title : f.message.summary, null,
               Comparator.comparing(f -> f.message == null ? String.valueOf(f.title)
                   : String.valueOf(f.message.summary)));

        // Must run between the table and the details text so the sash children match the weights
        // 50, 20 and 30 in order.
        createResolvedPane();
        details = new Text(sash, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        sash.setWeights(new int[]{50, 20, 30});

        // Exactly one pane shows detail: selecting in one clears the other, so the pane
        // below always describes the most recent choice and is never stale.
        viewer.addSelectionChangedListener(e -> {
            // Clearing the resolved selection fires its listener with no risk, which does nothing,
            // so the details written next are not overwritten.
            Finding f = selected();
            if (f != null) resolvedViewer.setSelection(StructuredSelection.EMPTY);
            showDetails(f);
        });
        // Double-click reveals the finding's range in an editor; see open.
        viewer.addDoubleClickListener(e -> open(selected()));
        createActions();
        // These three registrations are undone in dispose.
        Activator.getDefault().results().addListener(listener);
        Activator.getDefault().reviews().addActivityListener(activity);
        ResourcesPlugin.getWorkspace().addResourceChangeListener(projectListener,
                IResourceChangeEvent.POST_CHANGE);
        // Takes the last project name the store's map yields. It stays null when the store is
        // empty, and refresh then falls back to the current or first open project.
        String latest = null;
        for (String p : Activator.getDefault().results().all().keySet()) latest = p;
        refresh(latest);
    }

    /** Pane listing the resolved findings grouped per risk; hidden while there are none. */
    private void createResolvedPane() {
        // Zero margins let the title label and the table fill the sash slot edge to edge.
        resolvedPane = new Composite(sash, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        resolvedPane.setLayout(layout);
        resolvedTitle = new Label(resolvedPane, SWT.NONE);
        resolvedTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        resolvedViewer = new TableViewer(resolvedPane, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        resolvedViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        resolvedViewer.getTable().setHeaderVisible(true);
        resolvedViewer.getTable().setLinesVisible(true);
        resolvedViewer.setContentProvider(ArrayContentProvider.getInstance());
        // No header sort here: the rows keep the order risks produced.
        resolvedColumn("resolved.rules", 270, Risk::rules);
        resolvedColumn("resolved.location", 220,
                r -> r.primary().path + ":" + line(r.primary()));
        resolvedColumn("summary", 520, r -> summary(r.primary()));
        resolvedViewer.addSelectionChangedListener(e -> {
            Risk r = selectedRisk();
            if (r != null) {
                // The order matters: clearing the findings selection fires its listener, which
                // clears the details, and only then does showResolved write the risk text.
                viewer.setSelection(StructuredSelection.EMPTY);
                showResolved(r);
            }
        });
        resolvedViewer.addDoubleClickListener(e -> openFile(selectedRisk()));
        // Starts hidden; showResolvedPane shows it once at least one risk exists.
        resolvedPane.setVisible(false);
    }

    private void resolvedColumn(String key, int width, Function<Risk, String> text) {
        TableViewerColumn c = new TableViewerColumn(resolvedViewer, SWT.LEFT);
        c.getColumn().setText(Texts.get(key));
        // Registered in the shared list so relabel updates these headers too.
        columns.add(new Object[]{c.getColumn(), key});
        c.getColumn().setWidth(width);
        c.setLabelProvider(new ColumnLabelProvider() {
            @Override public String getText(Object element) { return text.apply((Risk) element); }
        });
    }

    /** One resolved risk and the findings grouped into it — exactly one when nothing
     *  was grouped. */
    static final class Risk {
        final List<Finding> findings;
        Risk(List<Finding> findings) { this.findings = findings; }
        Finding primary() { return findings.get(0); }
        String rules() {
            // Distinct rule ids in group order: ids A, B, A give "A + B".
            return findings.stream().map(f -> f.ruleId).distinct()
                    .collect(Collectors.joining(" + "));
        }
    }

    /**
     * Turns resolvedFindings into risks using resolvedGroups as lists of indexes. Example:
     * findings [a, b, c] with groups [[2, 0], [5], [1]] give Risk(c, a) and Risk(b). [5] is
     * dropped because its index is out of range and the group ends up empty. A finding named by no
     * group is not listed, and one named twice appears twice. A null or empty group list makes
     * every finding its own risk.
     */
    static List<Risk> risks(ReviewResult r) {
        List<Risk> out = new ArrayList<>();
        List<Finding> resolved = r.resolvedFindings == null ? List.of() : r.resolvedFindings;
        if (r.resolvedGroups != null && !r.resolvedGroups.isEmpty()) {
            for (List<Integer> group : r.resolvedGroups) {
                List<Finding> findings = new ArrayList<>();
                for (Integer i : group) {
                    if (i != null && i >= 0 && i < resolved.size()) findings.add(resolved.get(i));
                }
                if (!findings.isEmpty()) out.add(new Risk(findings));
            }
        } else {
            // No grouping given: every resolved finding stands alone.
            resolved.forEach(f -> out.add(new Risk(List.of(f))));
        }
        // Sorted by the primary finding's path, then line; String.valueOf lets a null path sort as
        // the text "null".
        out.sort(Comparator.comparing((Risk k) -> String.valueOf(k.primary().path))
                .thenComparingInt(k -> line(k.primary())));
        return out;
    }

    /**
     * Same fallback as the summary column: the title when there is no message.
     */
    private static String summary(Finding f) {
        return f.message == null ? f.title : f.message.summary;
    }

    private Risk selectedRisk() {
        // Returns null when nothing is selected, so callers can pass the result straight on.
        Object o = ((IStructuredSelection) resolvedViewer.getSelection()).getFirstElement();
        return o instanceof Risk ? (Risk) o : null;
    }

    /**
     * Writes the risk's rules and primary location, then the summary and explanation of each
     * grouped finding, into the shared details pane.
     */
    private void showResolved(Risk risk) {
        Finding f = risk.primary();
        StringBuilder sb = new StringBuilder(Texts.get("resolved.details")).append("\n\n");
        sb.append(Texts.get("rule")).append(": ").append(risk.rules()).append('\n');
        sb.append(Texts.get("resolved.location")).append(": ")
          .append(f.path).append(':').append(line(f)).append('\n');
        // Each grouped finding keeps its own rule and explanation.
        for (Finding each : risk.findings) {
            // The rule prefix is added only when several findings share the risk, since a single
            // rule is already shown above.
            sb.append('\n').append(risk.findings.size() > 1 ? each.ruleId + ": " : "")
              .append(summary(each)).append('\n');
            if (each.message != null && each.message.explanation != null) {
                sb.append(each.message.explanation).append('\n');
            }
        }
        details.setText(sb.toString());
    }

    /** Double-clicking a resolved risk opens its file. */
    private void openFile(Risk risk) {
        // Opens the file without selecting a range, and does nothing unless a project is open and
        // the file exists.
        IProject p = project();
        if (risk == null || p == null || risk.primary().path == null) return;
        IFile file = p.getFile(risk.primary().path);
        if (!file.exists()) return;
        try {
            IDE.openEditor(getSite().getPage(), file);
        } catch (PartInitException e) {
            Activator.error("LorlaTo: cannot open " + risk.primary().path, e);
        }
    }

    /** Re-applies all texts of the view, e.g. after the language changed. */
    public void relabel() {
        // Does nothing before createPartControl or after disposal.
        if (viewer == null || viewer.getControl().isDisposed()) return;
        setPartName(Texts.get("view.findings"));
        reviewButton.setText(Texts.get("reviewProject"));
        svnButton.setText(Texts.get("reviewSvn"));
        for (Object[] c : columns) ((TableColumn) c[0]).setText(Texts.get((String) c[1]));
        // Menu items keep their old labels: rebuild the menu.
        Menu old = viewer.getControl().getMenu();
        createActions();
        if (old != null) old.dispose();
        // Button texts change width in another language, so the top row is laid out again.
        reviewButton.getParent().layout(true);
        refresh(projectCombo.getText());
        showDetails(selected()); // redraw detail text in the new language
    }

    private void column(String key, int width, Function<Finding, String> text,
                        Function<Finding, Image> image, Comparator<Finding> sortKey) {
        // Column headers get their sort listener here; resolvedColumn adds none.
        TableViewerColumn c = new TableViewerColumn(viewer, SWT.LEFT);
        c.getColumn().setText(Texts.get(key));
        columns.add(new Object[]{c.getColumn(), key});
        c.getColumn().setWidth(width);
        c.setLabelProvider(new ColumnLabelProvider() {
            @Override public String getText(Object element) { return text.apply((Finding) element); }
            @Override public Image getImage(Object element) {
                return image == null ? null : image.apply((Finding) element);
            }
        });
        c.getColumn().addListener(SWT.Selection, e -> sortBy(c.getColumn(), sortKey));
    }

    private void sortBy(TableColumn column, Comparator<Finding> sortKey) {
        Table table = viewer.getTable();
        // Toggles only when the same column is already ascending. Clicking severity gives UP, then
        // DOWN, then UP again, and clicking any other column restarts at UP.
        int direction = table.getSortColumn() == column && table.getSortDirection() == SWT.UP
            ? SWT.DOWN : SWT.UP;
        table.setSortColumn(column);
        table.setSortDirection(direction);
        // UP uses the key as is, which for severity already means highest first; DOWN reverses it.
        // Ties fall back to DEFAULT_ORDER either way.
        order = (direction == SWT.UP ? sortKey : sortKey.reversed()).thenComparing(DEFAULT_ORDER);
        viewer.refresh();
    }

    /**
     * Start line of the primary range, or 0 when the location or its range is missing.
     */
    private static int line(Finding f) {
        return f.primaryLocation != null && f.primaryLocation.range != null
            ? f.primaryLocation.range.startLine : 0;
    }

    /** Per-severity tally of the rows actually shown. */
    private static String counts(List<Finding> shown) {
        // Example: two ERROR and one INFO row give the parts for ERROR 2 and INFO 1, combined with
        // the total of 3. Other severities count only in the total.
        List<String> parts = new ArrayList<>();
        for (Severity s : new Severity[]{Severity.ERROR, Severity.WARNING, Severity.INFO}) {
            long n = shown.stream().filter(f -> f.severity == s).count();
            if (n > 0) parts.add(Texts.get("sev." + s) + " " + n);
        }
        String total = Texts.format("count", shown.size());
        // With no ERROR, WARNING or INFO rows, only the total is shown.
        return parts.isEmpty() ? total
            : Texts.format("countDetail", total, String.join(Texts.get("listSeparator"), parts));
    }

    private Button reviewButton(Composite parent, String text, ReviewMode mode) {
        Button b = new Button(parent, SWT.PUSH);
        b.setText(text);
        b.setImage(Activator.icon("lorlato"));
        // Both buttons share this factory and differ only in text and review mode.
        b.addListener(SWT.Selection, e -> review(mode));
        return b;
    }

    public void review(ReviewMode mode) {
        IProject p = project();
        // Without an open project nothing is scheduled; the refresh re-syncs the selector with the
        // workspace.
        if (p == null) { refresh(null); return; }
        Activator.getDefault().reviews().schedule(p, List.of(), mode,
                Preferences.includeUnsaved(), true, Preferences.openReport());
    }

    /**
     * The actions read the selection when they run, not when the menu is built. The menu is
     * attached only to the findings table.
     */
    private void createActions() {
        MenuManager menu = new MenuManager();
        menu.add(new Action(Texts.get("suppress")) {
            public void run() { insertSuppression(selected()); }
        });
        menu.add(new Action(Texts.get("feedback")) {
            public void run() { recordFeedback(selected()); }
        });
        menu.add(new Action(Texts.get("copyFingerprint")) {
            public void run() {
                Finding f = selected();
                if (f != null) {
                    // The clipboard is disposed right after setting the contents, so each copy
                    // uses its own instance.
                    Clipboard cb = new Clipboard(viewer.getControl().getDisplay());
                    cb.setContents(new Object[]{f.fingerprint},
                            new Transfer[]{TextTransfer.getInstance()});
                    cb.dispose();
                }
            }
        });
        viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
    }

    private Finding selected() {
        // Null when nothing is selected or the element is not a Finding.
        Object o = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
        return o instanceof Finding ? (Finding) o : null;
    }

    /** The project named in the selector, or null when no open project is selected. */
    private IProject project() {
        String name = projectCombo.getText();
        if (name == null || name.isEmpty()) return null;
        IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // isAccessible is false for a project that is closed or no longer exists, so callers get
        // null then.
        return p.isAccessible() ? p : null;
    }

    /** One-line textual dump of the view's current state for diagnostics. */
    public String describe() {
        // Reads widgets directly, so it needs createPartControl to have run. Line breaks in the
        // status text become spaces to keep one line.
        return viewer.getTable().getItemCount() + " listed; "
                + (resolvedPane.getVisible()
                    ? resolvedTitle.getText() + ": "
                        + resolvedViewer.getTable().getItemCount() + " rows; " : "")
                + "project " + projectCombo.getText() + "; status: "
                + statusLabel.getText().replace('\n', ' ');
    }

    /** Rebuild the project selector from the open projects of the workspace. Keeps the
     *  wanted project if open, else the current one, else the first. Returns the selected
     *  name, or "" when there is no open project. */
    private String fillProjects(String wanted) {
        // Example: open projects "beta" and "Alpha" sort to Alpha, beta. With no wanted name and a
        // selector showing a now-closed "gamma", "Alpha" is chosen.
        List<String> names = new ArrayList<>();
        for (IProject p : ResourcesPlugin.getWorkspace()
                .getRoot().getProjects()) {
            if (p.isAccessible()) names.add(p.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        String chosen = wanted != null && names.contains(wanted) ? wanted
                : names.contains(projectCombo.getText()) ? projectCombo.getText()
                : names.isEmpty() ? "" : names.get(0);
        // setItems drops the old selection, so setText re-selects the chosen name. With no open
        // project the selector stays empty.
        projectCombo.setItems(names.toArray(new String[0]));
        if (!chosen.isEmpty()) projectCombo.setText(chosen);
        // The selector's items changed; re-layout its row.
        projectCombo.getParent().layout(true);
        return chosen;
    }

    private void refresh(String project) {
        // Also guards the posted refreshes that run after the view closed.
        if (viewer.getControl().isDisposed()) return;
        String current = fillProjects(project);
        // While a review runs, both buttons are disabled so the same project is not scheduled
        // twice from this view.
        boolean busy = running.contains(current);
        reviewButton.setEnabled(!current.isEmpty() && !busy);
        svnButton.setEnabled(!current.isEmpty() && !busy);
        // A running review outranks a recorded failure in the status text.
        String activityText = busy
            ? Texts.format("viewReviewing", current)
            : failures.containsKey(current)
                ? Texts.format("viewFailed", failures.get(current))
                : null;
        ResultStore.Entry e = current.isEmpty() ? null : Activator.getDefault().results().get(current);
        // No result (or no project): both tables and the details are emptied, and the status shows
        // activity, no projects, or no result, in that priority.
        if (e == null) {
            viewer.setInput(new Finding[0]);
            showResolvedPane(List.of());
            details.setText("");
            statusLabel.setText(activityText != null ? activityText
                : current.isEmpty() ? Texts.get("viewNoProjects")
                : Texts.format("viewNoResult", current));
            statusLabel.getParent().layout(true);
            return;
        }
        ReviewResult r = e.result;
        // Only effective, unmerged findings are listed here.
        List<Finding> shown = new ArrayList<>();
        // Only effective findings not merged into another are listed; every count below uses this
        // list.
        for (Finding f : r.findings) if (f.effective && f.mergedInto == null) shown.add(f);
        viewer.setInput(shown);
        showResolvedPane(risks(r));
        Coverage c = r.coverage;
        StringBuilder s = new StringBuilder();
        // Counts only what is actually listed.
        s.append(counts(shown)).append("   ")
         .append(Texts.get("status")).append(": ").append(r.status).append("   ")
         .append(Texts.get("quality")).append(": ").append(r.analysisQuality).append("   ")
         .append(Texts.format("view.coverage", c.filesScanned, c.filesFailed,
                c.filesSkipped, c.rulesExecuted));
        // The stale note appears when the entry is stale or has stale files.
        if (e.stale || !e.staleFiles.isEmpty()) s.append("\n").append(Texts.get("stale"));
        // An empty list only means "no risk" when the result allows that statement.
        if (shown.isEmpty()) {
            // An empty list is reported as no risk only when the result allows that statement;
            // otherwise it is reported as incomplete.
            s.append("\n").append(r.noRiskStatementAllowed()
                ? Texts.get("noRisk") : Texts.get("incomplete"));
        }
        if (activityText != null) s.append("\n").append(activityText);
        statusLabel.setText(s.toString());
        statusLabel.getParent().layout(true); // label row grows with its text: keep detail fixed
    }

    /** Fills the resolved-risk pane and shows it only when there are risks. */
    private void showResolvedPane(List<Risk> risks) {
        // The title shows the risk count even while the pane is hidden.
        resolvedViewer.setInput(risks);
        resolvedTitle.setText(Texts.format("resolved.title", risks.size()));
        boolean visible = !risks.isEmpty();
        // The sash is laid out only when visibility actually changes, so the other panes take or
        // give back the space.
        if (resolvedPane.getVisible() != visible) {
            resolvedPane.setVisible(visible);
            sash.layout(true);
        }
    }

    /**
     * A null finding clears the pane; this is how selecting a resolved risk or clearing the table
     * empties it.
     */
    private void showDetails(Finding f) {
        if (f == null) { details.setText(""); return; }
        StringBuilder sb = new StringBuilder();
        sb.append(Texts.get("sev." + f.severity)).append(" / ")
          .append(Texts.get("priority")).append(' ')
          .append(Texts.get("prio." + f.reviewPriority));
        // The priority policy is appended in parentheses only when present.
        if (f.priorityPolicy != null) sb.append(" (").append(f.priorityPolicy).append(')');
        sb.append('\n');
        sb.append(Texts.get("rule")).append(": ").append(f.ruleId).append(' ').append(f.ruleVersion).append("   ")
          .append(Texts.get("detector")).append(": ").append(f.detectorId).append('@').append(f.detectorVersion).append("   ")
          .append(Texts.get("package")).append(": ").append(f.packageId).append('@').append(f.packageVersion).append('\n');
        if (f.primaryElementIndex != null) {
            // Shown one-based: index 0 prints as element 1.
            sb.append(Texts.format("det.element", f.primaryElementIndex + 1)).append('\n');
        }
        if (f.message != null) {
            sb.append('\n').append(f.message.summary).append('\n');
            if (f.message.explanation != null) sb.append(f.message.explanation).append('\n');
            if (f.message.suggestion != null) sb.append(f.message.suggestion).append('\n');
        }
        sb.append('\n').append(Texts.get("det.verdict")).append(": ").append(f.businessVerdict)
          .append("   ").append(Texts.get("det.confidence")).append(": ").append(f.confidenceBand)
          .append("   ").append(Texts.get("quality")).append(": ").append(f.analysisQuality).append('\n');
        for (java.util.Map.Entry<String, Object> ev : f.evidence.entrySet()) {
            // These two evidence keys are skipped; every other entry is printed as key = value.
            if (ev.getKey().equals("sourceRanges") || ev.getKey().equals("symbolIdentity")) continue;
            sb.append("  ").append(ev.getKey()).append(" = ").append(ev.getValue()).append('\n');
        }
        // Sources are listed only when there are at least two.
        if (f.evidenceSources.size() > 1) {
            sb.append('\n').append(Texts.get("det.sources")).append('\n');
            for (EvidenceSource src : f.evidenceSources) {
                sb.append("  - ").append(src.kind).append(" [").append(src.ruleId).append("] ")
                  .append(src.summary).append('\n');
            }
        }
        if (f.suppression != null) {
            sb.append('\n').append(Texts.get("det.suppression")).append(": ")
              .append(f.suppression.kind).append(' ').append(f.suppression.status)
              .append(" — ").append(f.suppression.reason).append('\n');
        }
        sb.append('\n').append(Texts.get("det.fingerprint")).append(": ").append(f.fingerprint).append('\n');
        // Test hints and callers come from the stored result of the selected project; a finding
        // without a path has none.
        ResultStore.Entry entry = Activator.getDefault().results().get(projectCombo.getText());
        if (entry != null && f.path != null) {
            for (TestHint h : entry.result.testHints) {
                if (f.path.equals(h.forPath)) {
                    sb.append('\n').append(Texts.get("det.test")).append(": ")
                      .append(h.testPath == null ? "-" : h.testPath)
                      .append(" [").append(h.basis).append(", ").append(h.confidence)
                      .append("] ").append(h.note).append('\n');
                }
            }
            // Callers belong to the method, not the line that happens to carry the finding.
            String member = memberOf(f.containerSignature);
            for (ImpactHint h : entry.result.impact) {
                // A finding without a container signature yields "", which matches only an impact
                // entry whose member is "".
                if (f.path.equals(h.path) && h.member.equals(member)) {
                    sb.append("\n").append(Texts.get("callers")).append(": ").append(h.member).append('\n');
                    for (ImpactHint.Caller c : h.callers) {
                        sb.append("  <- ").append(c.path).append(':').append(c.line).append("  ")
                          .append(c.member).append(" [").append(c.basis).append("]\n");
                    }
                    // Each unknown is listed under the callers with a "?" marker.
                    h.unknowns.forEach(u -> sb.append("  ? ").append(u).append('\n'));
                }
            }
        }
        details.setText(sb.toString());
    }

    /** Cuts the signature at the first '$' after '#': "type#m(sig)$x" -> "type#m(sig)" */
    private static String memberOf(String containerSignature) {
        // Example: "T#m(I)$1" gives "T#m(I)". In "T$Inner#m()" the '$' before '#' is kept, and a
        // signature without '#' is returned whole.
        if (containerSignature == null) return "";
        int hash = containerSignature.indexOf('#');
        int dollar = hash < 0 ? -1 : containerSignature.indexOf('$', hash + 1);
        // A '$' found after a '#' is at index 1 or more, so dollar > 0 means a cut point was
        // found.
        return dollar > 0 ? containerSignature.substring(0, dollar) : containerSignature;
    }

    private void open(Finding f) {
        IProject p = project();
        // Needs a selected finding and an open project.
        if (f == null || p == null) return;
        // Without a path there is no file, and without a range nothing to reveal, so the editor is
        // not opened at all.
        if (f.path == null || f.primaryLocation == null || f.primaryLocation.range == null) return;
        IFile file = p.getFile(f.path);
        IWorkbenchPage page = getSite().getPage();
        try {
            // Only text editors get the range selected; any other editor just opens.
            IEditorPart editor = IDE.openEditor(page, file);
            if (editor instanceof ITextEditor) {
                ((ITextEditor) editor).selectAndReveal(
                    f.primaryLocation.range.startOffset, f.primaryLocation.range.length());
            }
        } catch (PartInitException e) {
            Activator.error("LorlaTo: cannot open " + f.path, e);
        }
    }

    /**
     * Inserts an inline suppression comment above the finding's container, or above the finding's
     * own line, in a Java file. It asks for a reason (required) and an optional date of the shape
     * yyyy-mm-dd. It requests the comment text from the engine, then inserts it into the editor's
     * document with the target line's indentation. The document is changed but not saved.
     */
    private void insertSuppression(Finding f) {
        IProject p = project();
        if (f == null || p == null || f.primaryLocation == null
                || f.primaryLocation.range == null) return;
        if (f.path == null || !f.path.endsWith(".java")) {
            Dialogs.info(getSite().getShell(), "LorlaTo", Texts.get("suppressJavaOnly"));
            return;
        }
        String reason = Dialogs.input(getSite().getShell(), "LorlaTo", Texts.get("reason"),
                s -> s == null || s.isBlank() ? Texts.get("reason") : null);
        if (reason == null) return;
        // Blank is accepted and later sent as null; only the digit pattern is checked, not whether
        // the date exists.
        String until = Dialogs.input(getSite().getShell(), "LorlaTo", Texts.get("until"),
                s -> s == null || s.isBlank() || s.matches("\\d{4}-\\d{2}-\\d{2}")
                        ? null : Texts.get("dateFormat"));
        if (until == null) return;
        Messages.InlineSuppressionParams params = new Messages.InlineSuppressionParams();
        params.ruleId = f.ruleId;
        params.reason = reason;
        params.until = until.isBlank() ? null : until;
        try {
            Messages.GenericResult r = engineRequest(Texts.get("progress.suppression"),
                    "suppression/inlineText", params, Messages.GenericResult.class);
            // Null from engineRequest means cancelled or no result, so nothing is inserted.
            if (r == null) return; // cancelled
            String comment = String.valueOf(r.data.get("text"));
            IEditorPart editor = IDE.openEditor(getSite().getPage(), p.getFile(f.path));
            if (!(editor instanceof ITextEditor)) return;
            ITextEditor te = (ITextEditor) editor;
            IDocument doc = te.getDocumentProvider().getDocument(te.getEditorInput());
            int line = (f.containerRange != null
                    ? f.containerRange.startLine : f.primaryLocation.range.startLine) - 1;
            int offset = doc.getLineOffset(line);
            String text = doc.get(offset, doc.getLineLength(line));
            // Copies the leading whitespace: for "    int x;" the indent is four spaces, so the
            // comment lines up with the code it precedes.
            String indent = text.substring(0, text.length() - text.stripLeading().length());
            // The last line of a document has no delimiter, so the system line separator is used
            // instead.
            String delimiter = doc.getLineDelimiter(line) == null
                ? System.lineSeparator() : doc.getLineDelimiter(line);
            // Replacing zero characters at the line start inserts the comment as a new line above
            // the target.
            doc.replace(offset, 0, indent + comment + delimiter);
        } catch (CoreException | BadLocationException e) {
            Dialogs.error(getSite().getShell(), Texts.get("engineError"), e.getMessage());
        }
    }

    private void recordFeedback(Finding f) {
        IProject p = project();
        if (f == null || p == null) return;
        // Each button index maps to the label at the same index, and the label is sent as the
        // classification.
        String[] labels = {"CONFIRMED_DEFECT", "RISK_WORTH_REVIEW", "INTENTIONAL_DUPLICATE",
                           "FALSE_POSITIVE", "ENVIRONMENT_INSUFFICIENT", "UNCONFIRMED"};
        String[] buttons = new String[labels.length];
        for (int i = 0; i < labels.length; i++) buttons[i] = Texts.get("fb." + labels[i]);
        org.eclipse.jface.dialogs.MessageDialog d = new org.eclipse.jface.dialogs.MessageDialog(
            getSite().getShell(), Texts.get("feedback").replace("...", ""), null,
            f.ruleId + ": " + (f.message == null ? "" : f.message.summary),
            org.eclipse.jface.dialogs.MessageDialog.QUESTION, buttons, 1);
        int choice = d.open();
        // A result outside the button range means no button was chosen, so nothing is recorded.
        if (choice < 0 || choice >= labels.length) return;
        Messages.FeedbackParams fp = new Messages.FeedbackParams();
        fp.projectId = p.getName();
        fp.fingerprint = f.fingerprint;
        fp.ruleId = f.ruleId;
        fp.ruleVersion = f.ruleVersion;
        fp.path = f.path;
        fp.classification = labels[choice];
        // The author is the operating-system user name from the JVM property.
        fp.author = System.getProperty("user.name");
        try {
            // The engine's result is not used; only a failure is shown.
            engineRequest(Texts.get("progress.feedback"),
                    "feedback/record", fp, Messages.GenericResult.class);
        } catch (CoreException e) {
            Dialogs.error(getSite().getShell(), Texts.get("engineError"), e.getMessage());
        }
    }

    /** Runs an engine request under the workbench busy cursor with a progress task.
     *  Null means the user cancelled or there was no result. */
    private <T> T engineRequest(String task, String method, Object params, Class<T> type)
            throws CoreException {
        // The list holds the result because the lambda can only capture effectively final
        // variables.
        List<T> result = new ArrayList<>(1);
        try {
            PlatformUI.getWorkbench().getProgressService().busyCursorWhile(monitor -> {
                monitor.beginTask(task, org.eclipse.core.runtime.IProgressMonitor.UNKNOWN);
                try {
                    result.add(Activator.getDefault().engine()
                            .request(method, params, type, monitor));
                } catch (CoreException e) {
                    // The runnable may only throw InvocationTargetException, so CoreException
                    // travels wrapped and is unwrapped below.
                    throw new java.lang.reflect.InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            });
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof CoreException) throw (CoreException) e.getCause();
            // Any other cause is rethrown as a CoreException with an ERROR status.
            throw new CoreException(new org.eclipse.core.runtime.Status(
                    org.eclipse.core.runtime.IStatus.ERROR, "io.lorlato.eclipse",
                    String.valueOf(e.getCause()), e.getCause()));
        } catch (InterruptedException e) {
            return null; // cancelled by the user
        }
        // Empty only if the runnable ended without adding a result.
        return result.isEmpty() ? null : result.get(0);
    }

    @Override public void setFocus() { viewer.getControl().setFocus(); }

    @Override public void dispose() {
        // Undoes the three registrations made in createPartControl.
        Activator.getDefault().results().removeListener(listener);
        Activator.getDefault().reviews().removeActivityListener(activity);
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(projectListener);
        super.dispose();
    }
}
