/*
 * Shows the engine's rule status for one chosen workspace project in a table, with toolbar actions
 * that reload, validate, import or roll back rule packages. createPartControl builds the project
 * combo, a status label, six columns and four actions. Choosing a project or pressing Refresh
 * calls refresh, which opens the project in the engine and requests "rules/status" under a
 * progress dialog, then fills the table and the status text. Columns and actions are stored with
 * their text keys so relabel can re-text them in place. Nothing loads while the combo is empty,
 * because refresh returns early without a project.
 */
package io.lorlato.eclipse.ui;

import io.lorlato.api.RuleInfo;
import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.engine.ProjectModels;

import java.util.function.Function;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.part.ViewPart;

/**
 * The effective rule set — rule id/version, enabled, effective severity, package id/version,
 * detector id/version, title — plus the management toolbar: Refresh, Validate, Import, Rollback.
 */
public final class RulesView extends ViewPart {

    public static final String ID = "io.lorlato.eclipse.views.rules";

    private TableViewer viewer;
    private Label status;
    /** The project the rules actions run against. */
    private Combo projectCombo;
    /** Widgets with their text keys, relabelled by {@link #relabel()}. */
    private final java.util.List<Object[]> columns = new java.util.ArrayList<>();
    /**
     * Pairs of an Action (index 0) and its label key (index 1), filled by action() and read by
     * relabel().
     */
    private final java.util.List<Object[]> actions = new java.util.ArrayList<>();

    @Override
    public void createPartControl(Composite parent) {
        setPartName(Texts.get("view.rules"));
        parent.setLayout(new GridLayout(1, false));

        Composite bar = new Composite(parent, SWT.NONE);
        bar.setLayout(new GridLayout(2, false));
        bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Filled once here with the projects accessible at creation, so projects opened later are
        // not listed until the view is created again.
        projectCombo = new Combo(bar, SWT.READ_ONLY);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
            if (p.isAccessible()) names.add(p.getName());
        projectCombo.setItems(names.toArray(new String[0]));
        // Picking a project is what loads the table; no load happens before a selection.
        projectCombo.addListener(SWT.Selection, e -> refresh());
        status = new Label(bar, SWT.WRAP);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        viewer = new TableViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);
        viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.getTable().setHeaderVisible(true);
        // The input is the rules collection set by refresh, one table row per rule.
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // For example id "naming" with rule version 3 shows as "naming@3"; the package and
        // detector columns follow the same id@version form.
        column("rule", 170, r -> r.id + "@" + r.ruleVersion);
        column("enabled", 70, r -> r.effectiveEnabled ? "✓" : "–");
        // A null severity shows blank; otherwise the text comes from the key "sev." plus the
        // severity, so it is re-translated by relabel.
        column("severity", 80, r -> r.effectiveSeverity == null
                ? "" : Texts.get("sev." + r.effectiveSeverity));
        column("package", 180, r -> r.packageId + "@" + r.packageVersion);
        column("detector", 230, r -> r.detectorId + "@" + r.detectorVersion);
        column("colTitle", 300, r -> r.title);

        IToolBarManager tb = getViewSite().getActionBars().getToolBarManager();
        action(tb, "refresh", this::refresh);
        action(tb, "validate", this::validate);
        action(tb, "import", () -> {
            // The table reloads only when importPackage returns true; project() may be null here.
            if (RulePackageActions.importPackage(getSite().getShell(), project())) refresh();
        });
        action(tb, "rollback", () -> {
            if (RulePackageActions.rollback(getSite().getShell(), project())) refresh();
        });
    }

    /** A toolbar action tracked so {@link #relabel()} can re-text it via {@link Texts}. */
    private void action(IToolBarManager tb, String labelKey, Runnable run) {
        Action a = new Action(Texts.get(labelKey)) {
            @Override public void run() { run.run(); }
        };
        tb.add(a);
        actions.add(new Object[]{a, labelKey});
    }

    /** Re-applies the translated texts in place. */
    public void relabel() {
        // Guards calls made before createPartControl has run or after the view's widgets are
        // disposed.
        if (viewer == null || viewer.getControl().isDisposed()) return;
        setPartName(Texts.get("view.rules"));
        for (Object[] c : columns) ((TableColumn) c[0]).setText(Texts.get((String) c[1]));
        for (Object[] a : actions) ((Action) a[0]).setText(Texts.get((String) a[1]));
        // Forces the toolbar items to redraw with their new texts.
        getViewSite().getActionBars().getToolBarManager().update(true);
        // Re-runs the label providers so cell texts built from Texts pick up the new language.
        viewer.refresh();
    }

    private void column(String titleKey, int width, Function<RuleInfo, String> text) {
        TableViewerColumn c = new TableViewerColumn(viewer, SWT.LEFT);
        c.getColumn().setText(Texts.get(titleKey));
        c.getColumn().setWidth(width);
        c.setLabelProvider(new ColumnLabelProvider() {
            // Assumes every input element is a RuleInfo, as set from the status rules.
            @Override public String getText(Object element) { return text.apply((RuleInfo) element); }
        });
        columns.add(new Object[]{c.getColumn(), titleKey});
    }

    /** The project selected in the target combo; {@code null} when none is selected. */
    private IProject project() {
        String n = projectCombo.getText();
        // The combo is read-only, so its text is either empty or one of the listed project names.
        return n == null || n.isEmpty()
                ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(n);
    }

    private void refresh() {
        IProject p = project();
        if (p == null) return;
        try {
            // A one-element array lets the lambda hand back its result, since captured locals must
            // be effectively final.
            final io.lorlato.api.RulesStatus[] holder = new io.lorlato.api.RulesStatus[1];
            // Runs with fork and cancelable both true, so the request can be cancelled from the
            // dialog.
            Dialogs.progress(getSite().getShell()).run(true, true, monitor -> {
                try {
                    // The project is opened in the engine first, then its status is requested by
                    // name with the same monitor.
                    Activator.getDefault().engine().openProject(p, ProjectModels.openParams(p), monitor);
                    holder[0] = Activator.getDefault().engine().request("rules/status",
                            new io.lorlato.api.protocol.Messages.ProjectRef(p.getName()),
                            io.lorlato.api.RulesStatus.class, monitor);
                } catch (org.eclipse.core.runtime.CoreException e) {
                    // The runnable may throw only InvocationTargetException or
                    // InterruptedException, so the CoreException is wrapped and reported by the
                    // catch below.
                    throw new java.lang.reflect.InvocationTargetException(e);
                }
            });
            io.lorlato.api.RulesStatus st = holder[0];
            // The widgets are updated only after run has returned, back on the calling thread.
            viewer.setInput(st.rules);
            StringBuilder s = new StringBuilder();
            st.active.forEach(a -> s.append(a.packageId).append('@').append(a.packageVersion)
                    .append(" (").append(a.trust).append(")  "));
            if (st.lastUpdate != null)
                s.append("\n").append(st.lastUpdate.state).append(": ").append(st.lastUpdate.message);
            status.setText(s.toString());
            // Lays out again so the wrapping label resizes to the new text.
            status.getParent().layout(true);
        } catch (java.lang.reflect.InvocationTargetException | InterruptedException e) {
            // Shows the wrapped cause's message when there is one, otherwise the exception itself.
            Dialogs.error(getSite().getShell(), Texts.get("engineError"),
                    String.valueOf(e.getCause() == null ? e : e.getCause().getMessage()));
        }
    }

    private void validate() {
        // Runs without a project too; the project id is then null.
        IProject p = project();
        org.eclipse.swt.widgets.DirectoryDialog dd =
                new org.eclipse.swt.widgets.DirectoryDialog(getSite().getShell());
        dd.setMessage(Texts.get("rulesPackageFolder"));
        String dir = dd.open();
        // A cancelled folder dialog returns null and nothing is sent to the engine.
        if (dir == null) return;
        // The title is the validate label with "..." removed, so "Validate..." becomes "Validate".
        boolean draft = Dialogs.ask(getSite().getShell(),
                Texts.get("validate").replace("...", ""), Texts.get("rulesLocalDraftAsk"));
        io.lorlato.api.protocol.Messages.RulePackageParams params =
                new io.lorlato.api.protocol.Messages.RulePackageParams();
        params.projectId = p == null ? null : p.getName();
        params.path = dir;
        params.localDraft = draft;
        try {
            final io.lorlato.api.ValidationReport[] holder =
                    new io.lorlato.api.ValidationReport[1];
            Dialogs.progress(getSite().getShell()).run(true, true, monitor -> {
                try {
                    // The project is opened only when one is selected; validation is requested
                    // either way.
                    if (p != null) Activator.getDefault().engine().openProject(p, ProjectModels.openParams(p), monitor);
                    holder[0] = Activator.getDefault().engine().request("rules/validate",
                            params, io.lorlato.api.ValidationReport.class, monitor);
                } catch (org.eclipse.core.runtime.CoreException e) {
                    throw new java.lang.reflect.InvocationTargetException(e);
                }
            });
            // The returned report is formatted by report() and shown in an info dialog.
            Dialogs.info(getSite().getShell(),
                    Texts.get("validate").replace("...", ""), report(holder[0]));
        } catch (java.lang.reflect.InvocationTargetException | InterruptedException e) {
            Dialogs.error(getSite().getShell(), Texts.get("engineError"),
                    String.valueOf(e.getCause() == null ? e : e.getCause().getMessage()));
        }
    }

    /** The full validation report: verdict and stage, the issues, the declared development
     *  requests, then one test verdict line per rule. */
    static String report(io.lorlato.api.ValidationReport r) {
        // For example, an accepted report at stage "manifest" starts with the report.ok text
        // followed by " (manifest)" and a newline.
        StringBuilder sb = new StringBuilder(Texts.get(r.ok ? "report.ok" : "report.rejected"))
                .append(" (").append(r.stage).append(")\n");
        r.issues.forEach(i -> sb.append(i).append('\n'));
        r.developmentRequests.forEach(d -> sb.append(Texts.format("report.devRequest", d)).append('\n'));
        // Each test report adds one line, formatted with the rule id under report.testsPassed or
        // report.testsFailed depending on its result.
        r.testReports.forEach(t -> sb.append(Texts.format(
                t.passed ? "report.testsPassed" : "report.testsFailed", t.ruleId)).append('\n'));
        return sb.toString();
    }

    /**
     * Gives keyboard focus to the rules table when the view is activated.
     */
    @Override public void setFocus() { viewer.getControl().setFocus(); }
}
