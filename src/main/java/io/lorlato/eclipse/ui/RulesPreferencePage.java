/*
 * Lets the user view and edit per-rule overrides (enabled flag, severity, parameter values) in a
 * checkbox table whose rows are the engine's rules as reported for one chosen open project. Edits
 * change only the in-memory settings map. The check state, severity and parameter cells read that
 * map and fall back to the rule's own values, and performOk writes a copy to the preferences. Rule
 * data is fetched in a background job and handed to the UI thread, where results for a project no
 * longer selected are dropped. A preference listener and the import action replace the map from
 * the store, and export stores the map before writing the file.
 */
package io.lorlato.eclipse.ui;

import io.lorlato.api.EngineCapabilities;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.RuleInfo;
import io.lorlato.api.RulesStatus;
import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.Preferences;
import io.lorlato.eclipse.review.RulePackages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Workspace-wide rule configuration: one table listing the rules of the engine (RULE, name,
 * severity, parameters, note), where the state read from a chosen project is shown and the
 * stored overrides can be changed.
 *
 * <p>Three kinds of setting live in the table and are persisted here:
 * <ul>
 *   <li>enabled — a checkbox; only deviations from the rule's own state are stored;
 *   <li>severity — a single-value combobox: the rule's default or a concrete level;
 *   <li>parameters — inline editing: typing {@code content=function; target=res} saves an
 *       override, an empty value removes it. Valid names and values follow the rule's specs.
 * </ul>
 */
public final class RulesPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * Concrete levels in combobox order: row 0 of the severity editor is the rule's default, and
     * rows 1 to 3 are these, so row 2 maps to SEVERITIES[1], WARNING.
     */
    private static final String[] SEVERITIES = {"INFO", "WARNING", "ERROR"};

    /** Stored rule overrides by rule id. */
    private final Map<String, ReviewRequest.RuleSetting> settings = new LinkedHashMap<>();
    /**
     * Shows the loading text, the no-project text, a load error, or which project the table was
     * read from.
     */
    private Label status;
    /**
     * Lists the active rule packages of the shown project, or is empty when the load failed.
     */
    private Label packages;
    private Combo projectChoice;
    /**
     * Parallel to the combo items: both are filled in the same loop, so combo index i is
     * projects.get(i).
     */
    private final List<org.eclipse.core.resources.IProject> projects = new ArrayList<>();
    private CheckboxTableViewer viewer;
    /** The project whose state backs the table (for the notes). */
    private String sampleProject;

    /** Reloads the table when the stored rule settings are changed elsewhere, e.g. by an import. */
    private final IEclipsePreferences.IPreferenceChangeListener ruleSettingsListener = event -> {
        // Only the ruleSettings key matters, and the viewer must still exist. Preference events
        // may arrive on any thread, hence the posted reload. Writes made by this page's own
        // performOk also arrive here and reload the same values.
        if ("ruleSettings".equals(event.getKey()) && viewer != null && !viewer.getControl().isDisposed()) {
            viewer.getControl().getDisplay().asyncExec(this::reloadSettings);
        }
    };

    @Override
    public void init(IWorkbench workbench) {
        // Runs before any controls exist, so the table's first render already sees the stored
        // overrides.
        settings.putAll(Preferences.ruleSettings());
    }

    @Override
    public void createControl(Composite parent) {
        // The Restore Defaults and Apply buttons only exist once super.createControl has built
        // them, so relabelling has to follow it.
        super.createControl(parent);
        Dialogs.relabel(getDefaultsButton(), "btn.defaults");
        Dialogs.relabel(getApplyButton(), "btn.apply");
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite c = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        c.setLayout(layout);

        Label intro = new Label(c, SWT.WRAP);
        intro.setText(Texts.get("prefRulesIntro"));
        GridData introData = new GridData(SWT.FILL, SWT.TOP, true, false);
        introData.widthHint = 600;
        intro.setLayoutData(introData);

        // Which project the rule state is shown for — this selects what sits under the checkboxes.
        Composite choose = new Composite(c, SWT.NONE);
        GridLayout cl = new GridLayout(2, false);
        cl.marginWidth = 0;
        choose.setLayout(cl);
        new Label(choose, SWT.NONE).setText(Texts.get("prefRulesProject"));
        projectChoice = new Combo(choose, SWT.READ_ONLY);
        // When sampleProject() returns null, no item is selected and the first load shows the
        // no-project text.
        var sample = sampleProject();
        for (var p : openProjects()) {
            projects.add(p);
            projectChoice.add(p.getName());
            if (p.equals(sample)) {
                // The item just added is the last one, so its index is getItemCount() - 1.
                projectChoice.select(projectChoice.getItemCount() - 1);
            }
        }
        // Each change of project starts a fresh load, and loads still running for the previous
        // choice are discarded by the check in show().
        projectChoice.addListener(SWT.Selection, e -> load(selectedProject()));

        status = new Label(c, SWT.WRAP);
        status.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Replaced by show() once the first load completes.
        status.setText(Texts.get("prefRulesLoading"));

        packages = new Label(c, SWT.WRAP);
        packages.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        viewer = CheckboxTableViewer.newCheckList(c, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        GridData td = new GridData(SWT.FILL, SWT.FILL, true, true);
        td.heightHint = 320;
        td.widthHint = 760;
        viewer.getTable().setLayoutData(td);
        // The input is the rules list of the loaded status, set in show(); until then the table is
        // empty.
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // The parameters column shows the parameter specs as a tooltip.
        ColumnViewerToolTipSupport.enableFor(viewer);

        // The rule id and title columns are read-only, severity and parameters get editors, and
        // only the parameters column supplies a tooltip.
        column(Texts.get("rule"), 210, r -> r.id, null);
        column(Texts.get("colName"), 220, r -> r.title, null);
        column(Texts.get("severity"), 110, this::severityText, null)
                .setEditingSupport(new SeverityEditing());
        column(Texts.get("colParameters"), 200, r -> format(parametersOf(r)), this::parametersHint)
                .setEditingSupport(new ParameterEditing());
        column(Texts.get("colNote"), 220, this::note, null);

        // Check state is derived rather than kept by the viewer: an override's enabled flag wins,
        // otherwise the rule's own state applies.
        viewer.setCheckStateProvider(new ICheckStateProvider() {
            @Override public boolean isChecked(Object element) {
                return enabled((RuleInfo) element);
            }
            @Override public boolean isGrayed(Object element) {
                return false;
            }
        });
        // Example: unchecking a rule that is enabled by default stores enabled=false. Checking it
        // again stores null, and clean then drops the entry if severity and parameters are unset
        // too.
        viewer.addCheckStateListener(e -> {
            RuleInfo r = (RuleInfo) e.getElement();
            // Only deviations from the rule's own state count as settings.
            setting(r).enabled = e.getChecked() == r.enabled ? null : e.getChecked();
            // clean runs after every edit, so the map only holds entries with at least one
            // override, which keeps settings.size() a count of changed rules.
            clean(r.id);
            // Passing null properties redraws the whole row, including its checkbox and severity
            // text.
            viewer.update(r, null);
        });

        Composite buttons = new Composite(c, SWT.NONE);
        buttons.setLayout(new org.eclipse.swt.layout.RowLayout(SWT.HORIZONTAL));
        // Package import and rollback act on the selected project and may trigger a reload, while
        // export and import act on the stored rule settings.
        button(buttons, "rulesImportPackage", this::importPackage);
        button(buttons, "rulesRollback", this::rollback);
        new Label(buttons, SWT.NONE).setText("   ");
        button(buttons, "rulesExportSettings", this::exportSettings);
        button(buttons, "rulesImportSettings", this::importSettings);

        // Changes of the stored settings made outside this page must show up in the table,
        // or the next OK would write the old values back.
        InstanceScope.INSTANCE.getNode("io.lorlato.eclipse").addPreferenceChangeListener(ruleSettingsListener);
        // The first load uses the preselected project; with none selected it only sets the
        // no-project text.
        load(selectedProject());

        return c;
    }

    /** A push button labelled with the given text key that runs the action. */
    private static void button(Composite parent, String text, Runnable action) {
        Button b = new Button(parent, SWT.PUSH);
        b.setText(Texts.get(text));
        b.addListener(SWT.Selection, e -> action.run());
    }

    @Override
    public void dispose() {
        // The instance node outlives the page, so without removing the listener it would keep
        // referencing the disposed page.
        InstanceScope.INSTANCE.getNode("io.lorlato.eclipse").removePreferenceChangeListener(ruleSettingsListener);
        super.dispose();
    }

    private TableViewerColumn column(String title, int width,
                                     Function<RuleInfo, String> text, Function<RuleInfo, String> tooltip) {
        TableViewerColumn c = new TableViewerColumn(viewer, SWT.LEFT);
        c.getColumn().setText(title);
        c.getColumn().setWidth(width);
        // A null text is shown as an empty cell, and with no tooltip function the provider returns
        // null, which shows no tooltip.
        c.setLabelProvider(new ColumnLabelProvider() {
            @Override public String getText(Object element) {
                String t = text.apply((RuleInfo) element);
                return t == null ? "" : t;
            }
            @Override public String getToolTipText(Object element) {
                return tooltip == null ? null : tooltip.apply((RuleInfo) element);
            }
        });
        return c;
    }

    /** Loads engine rules and the active state for the project chosen above. */
    private void load(org.eclipse.core.resources.IProject project) {
        // Without a project the previous table contents stay in place; only the status text
        // changes.
        if (project == null) {
            status.setText(Texts.get("prefRulesNoProject"));
            return;
        }
        status.setText(Texts.get("prefRulesLoading"));
        // RulePackages.status runs in a job off the UI thread, and show() moves the result back to
        // it.
        org.eclipse.core.runtime.jobs.Job job = org.eclipse.core.runtime.jobs.Job.create(Texts.get("job.rules"), monitor -> {
            try {
                show(project.getName(), RulePackages.status(project, monitor), null);
            } catch (org.eclipse.core.runtime.CoreException e) {
                // On failure the table is emptied and the status label shows the core status
                // message instead of the source project.
                show(project.getName(), null, e.getStatus().getMessage());
            }
            return org.eclipse.core.runtime.Status.OK_STATUS;
        });
        // A system job is not shown in the progress view by default.
        job.setSystem(true);
        job.schedule();
    }

    private void show(String project, RulesStatus st, String error) {
        // If the page closed before the job finished, nothing is posted.
        if (viewer == null || viewer.getControl().isDisposed()) {
            return;
        }
        viewer.getControl().getDisplay().asyncExec(() -> {
            // Checked again because the page may have closed between posting and running. A load
            // for a project no longer chosen, finishing after the chosen one's, is dropped.
            var chosen = selectedProject();
            if (viewer.getControl().isDisposed() || chosen == null || !chosen.getName().equals(project)) {
                return;
            }
            // Remembered for note(), which names this project in project-layer notes.
            sampleProject = project;
            status.setText(error != null ? error : Texts.format("prefRulesFrom", project));
            // Three cases: a failed load (no status) empties the label, a status without active
            // packages gives the rulesNoActive text, and otherwise the active packages are listed.
            packages.setText(st == null ? "" : st.active.isEmpty() ? Texts.get("rulesNoActive")
                    : Texts.format("rulesActive", RulePackages.active(st)));
            viewer.setInput(st == null ? List.of() : st.rules);
            // The packages label may now be multi-line (or empty again), so restack the layout.
            status.getParent().layout(true);
        });
    }

    /** The project chosen in the selector, or null when none is selected. */
    private org.eclipse.core.resources.IProject selectedProject() {
        // Both a missing combo (before createContents) and no selection give -1 and thus null.
        int i = projectChoice == null ? -1 : projectChoice.getSelectionIndex();
        return i >= 0 && i < projects.size() ? projects.get(i) : null;
    }

    private static List<org.eclipse.core.resources.IProject> openProjects() {
        List<org.eclipse.core.resources.IProject> open = new ArrayList<>();
        // Only accessible projects, meaning existing and open, are offered, sorted
        // case-insensitively, for example alpha, Beta, gamma.
        for (var p : org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (p.isAccessible()) {
                open.add(p);
            }
        }
        open.sort(java.util.Comparator.comparing(org.eclipse.core.resources.IResource::getName,
                String.CASE_INSENSITIVE_ORDER));
        return open;
    }

    private void importPackage() {
        var project = selectedProject();
        // The table is reloaded only when the action returns true.
        if (RulePackageActions.importPackage(getShell(), project)) {
            load(project);
        }
    }

    private void rollback() {
        var project = selectedProject();
        if (RulePackageActions.rollback(getShell(), project)) {
            load(project);
        }
    }

    /**
     * Exports exactly what is on the screen: pending edits are applied first, so the file
     * matches the table.
     */
    private void exportSettings() {
        // The button label minus its ellipsis serves as the dialog title.
        String title = Texts.get("rulesExportSettings").replace("...", "");
        // This write also fires the preference listener, which reloads the same values from the
        // store.
        performOk();
        org.eclipse.swt.widgets.FileDialog dialog =
                new org.eclipse.swt.widgets.FileDialog(getShell(), SWT.SAVE);
        dialog.setFilterExtensions(new String[] {"*.properties", "*.*"});
        dialog.setFileName("lorlato-rules.properties");
        // With overwrite set, SWT asks for confirmation before an existing file is replaced.
        dialog.setOverwrite(true);
        String file = dialog.open();
        // A cancelled dialog returns null and nothing is written, while the settings stored by
        // performOk stay stored.
        if (file == null) {
            return;
        }
        try {
            io.lorlato.eclipse.SettingsFile.export(java.nio.file.Path.of(file),
                    io.lorlato.eclipse.SettingsFile.RULES);
            // The count is the number of rules with an override, since clean keeps empty entries
            // out of the map.
            Dialogs.info(getShell(), title, Texts.format("rulesSettingsExported", settings.size(), file));
        } catch (java.io.IOException e) {
            Dialogs.error(getShell(), title, Texts.format("settingsFailed", e.getMessage()));
        }
    }

    /** Imports rule settings from a file and reloads the table; skipped keys are reported. */
    private void importSettings() {
        String title = Texts.get("rulesImportSettings").replace("...", "");
        org.eclipse.swt.widgets.FileDialog dialog =
                new org.eclipse.swt.widgets.FileDialog(getShell(), SWT.OPEN);
        dialog.setFilterExtensions(new String[] {"*.properties", "*.*"});
        String file = dialog.open();
        if (file == null) {
            return;
        }
        try {
            var imported = io.lorlato.eclipse.SettingsFile.importFrom(java.nio.file.Path.of(file),
                    io.lorlato.eclipse.SettingsFile.RULES);
            // Checked in order: an unreadable file, then skipped keys, then nothing applied; only
            // the final branch reloads the table explicitly.
            if (imported == null) {
                Dialogs.warning(getShell(), title, Texts.format("settingsBadFile", file));
            } else if (!imported.skipped.isEmpty()) {
                Dialogs.warning(getShell(), title,
                        Texts.format("settingsSkipped", String.join(", ", imported.skipped)));
            } else if (imported.applied.isEmpty()) {
                Dialogs.info(getShell(), title, Texts.format("rulesSettingsNone", file));
            } else {
                reloadSettings();
                Dialogs.info(getShell(), title, Texts.format("rulesSettingsImported", settings.size()));
            }
        } catch (java.io.IOException e) {
            Dialogs.error(getShell(), title, Texts.format("settingsFailed", e.getMessage()));
        }
    }

    /**
     * Takes the stored settings as the new state of the table and refreshes it. Validation
     * errors left over from the replaced editor values are cleared too.
     */
    private void reloadSettings() {
        // The reload is posted, so it can run after OK has stored the settings and closed the page.
        if (viewer == null || viewer.getControl().isDisposed()) {
            return;
        }
        // Clearing first matters, because overrides removed from the store would otherwise survive
        // in the map.
        settings.clear();
        settings.putAll(Preferences.ruleSettings());
        setErrorMessage(null);
        // refresh re-reads every label and check state from the new map.
        viewer.refresh();
    }

    /** The project the table starts with: one with review results, else the alphabetically first open one. */
    private static org.eclipse.core.resources.IProject sampleProject() {
        // Projects with stored review results win, taking the first accessible one in the order
        // the results map yields its names.
        for (String name : Activator.getDefault().results().all().keySet()) {
            var p = org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProject(name);
            if (p.isAccessible()) {
                return p;
            }
        }
        // Otherwise the minimum by case-insensitive name is used, the same project openProjects
        // lists first; the result is null when no project is open.
        org.eclipse.core.resources.IProject first = null;
        for (var p : org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (p.isAccessible() && (first == null || p.getName().compareToIgnoreCase(first.getName()) < 0)) {
                first = p;
            }
        }
        return first;
    }

    private ReviewRequest.RuleSetting setting(RuleInfo r) {
        // Creates an empty entry on the first edit of a rule; every caller follows with clean, so
        // an edit that sets nothing leaves no entry behind.
        return settings.computeIfAbsent(r.id, k -> new ReviewRequest.RuleSetting());
    }

    /** A stored setting that ended up empty again disappears. */
    private void clean(String id) {
        ReviewRequest.RuleSetting s = settings.get(id);
        // An empty parameters map counts as unset, matching ParameterEditing.setValue, which
        // stores null for an empty result.
        if (s != null && s.enabled == null && s.severity == null && (s.parameters == null || s.parameters.isEmpty())) {
            settings.remove(id);
        }
    }

    private boolean enabled(RuleInfo r) {
        ReviewRequest.RuleSetting s = settings.get(r.id);
        // The override is used when present, with the rule's own state as the fallback.
        return s != null && s.enabled != null ? s.enabled : r.enabled;
    }

    private String severityText(RuleInfo r) {
        ReviewRequest.RuleSetting s = settings.get(r.id);
        // An override shows its level; otherwise the sevDefault text wraps the rule's own level,
        // the same text as row 0 of the severity combobox.
        return s != null && s.severity != null ? Texts.get("sev." + s.severity)
                : Texts.format("sevDefault", Texts.get("sev." + r.severity));
    }

    private Map<String, Object> parametersOf(RuleInfo r) {
        ReviewRequest.RuleSetting s = settings.get(r.id);
        // Never null, so format() and the editor always receive a map.
        return s != null && s.parameters != null ? s.parameters : Map.of();
    }

    /** Renders a values map as the editor syntax: {@code content=function; target=res}. */
    static String format(Map<String, Object> parameters) {
        List<String> parts = new ArrayList<>();
        // Collections are joined by commas and anything else goes through String.valueOf, so
        // {content=function, target=[a, b]} gives content=function; target=a,b, which parse()
        // reads back.
        parameters.forEach((name, value) -> parts.add(name + "=" + (value instanceof Collection
                ? String.join(",", ((Collection<?>) value).stream().map(String::valueOf).toArray(String[]::new))
                : String.valueOf(value))));
        return String.join("; ", parts);
    }

    /** Tooltip of the parameters column: all parameter specs with the package's value. */
    private String parametersHint(RuleInfo r) {
        // Rules without specs also cannot be edited; see ParameterEditing.canEdit.
        if (r.parameterSpecs.isEmpty()) {
            return Texts.get("paramNone");
        }
        StringBuilder sb = new StringBuilder();
        for (EngineCapabilities.ParameterInfo p : r.parameterSpecs) {
            // Each line reads name = package value (TYPE: allowed values) description, and a
            // missing package value prints as null.
            sb.append("  ").append(p.name).append(" = ").append(display(r.packageParameters.get(p.name)))
                    .append("  (").append(p.type);
            if (!p.allowedValues.isEmpty()) {
                sb.append(": ").append(String.join(", ", p.allowedValues));
            } else if (p.min != null || p.max != null) {
                // An open bound stays blank, so min 1 with no max gives 1..
                sb.append(": ").append(p.min == null ? "" : p.min).append("..").append(p.max == null ? "" : p.max);
            }
            sb.append(')');
            if (p.description != null && !p.description.isBlank()) {
                sb.append(" ").append(p.description);
            }
            sb.append('\n');
        }
        // stripTrailing removes the final newline before the text is wrapped.
        return Texts.format("paramsHint", sb.toString().stripTrailing());
    }

    private static String display(Object value) {
        // Reuses format for lists: the key "" renders as =a,b, and substring(1) drops the leading
        // equals sign, leaving a,b.
        return value instanceof Collection ? format(Map.of("", value)).substring(1) : String.valueOf(value);
    }

    /** Notes appear from the sample project's perspective; empty when nothing applies. */
    private String note(RuleInfo r) {
        List<String> notes = new ArrayList<>();
        // Fields whose value comes from the project layer.
        List<String> fromProject = new ArrayList<>();
        // valueSources maps a field to the layer that supplied it, and only the project layer is
        // noted; for example {enabled=project, severity=package} notes only enabled.
        r.valueSources.forEach((field, layer) -> {
            if ("project".equals(layer)) {
                fromProject.add(field);
            }
        });
        // Before the first load completes there is no sample project, so the project note is left
        // out.
        if (!fromProject.isEmpty() && sampleProject != null) {
            notes.add(Texts.format("noteProject", sampleProject, String.join(", ", fromProject)));
        }
        if (r.protectedRule) {
            notes.add(Texts.get("noteProtected"));
        }
        return String.join("; ", notes);
    }

    /**
     * Parses {@code a=1,2; b=x} into typed values against the rule's parameter specs.
     *
     * @throws IllegalArgumentException with a user-facing message on any invalid input
     */
    static Map<String, Object> parse(String text, RuleInfo r) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Entries split on semicolons or newlines, and blank ones, such as after a trailing
        // semicolon, are skipped, so an empty text yields an empty map.
        for (String part : text.split("[;\\n]")) {
            String p = part.strip();
            if (p.isEmpty()) {
                continue;
            }
            int eq = p.indexOf('=');
            // -1 means there is no equals sign and 0 means an empty name, as in =5; both are
            // syntax errors.
            if (eq <= 0) {
                throw new IllegalArgumentException(Texts.get("paramSyntax"));
            }
            String name = p.substring(0, eq).strip();
            String value = p.substring(eq + 1).strip();
            // Names must match a spec exactly. A repeated name keeps its first position but its
            // last value, because LinkedHashMap.put replaces the value.
            EngineCapabilities.ParameterInfo spec = r.parameterSpecs.stream().filter(s -> s.name.equals(name)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(Texts.format("paramUnknown", name, r.id)));
            out.put(name, typed(spec, value));
        }
        return out;
    }

    private static Object typed(EngineCapabilities.ParameterInfo spec, String value) {
        // Each branch yields the typed value or throws with a message naming the parameter.
        return switch (spec.type) {
            case "INTEGER" -> {
                try {
                    // Example with min 1 and max 10: 5 gives 5L, while 12 and abc both reach the
                    // same range message, where absent bounds print as blank.
                    long n = Long.parseLong(value);
                    if ((spec.min == null || n >= spec.min) && (spec.max == null || n <= spec.max)) {
                        yield n;
                    }
                } catch (NumberFormatException ignored) {
                }
                throw new IllegalArgumentException(Texts.format("paramInt", spec.name,
                        spec.min == null ? "" : spec.min, spec.max == null ? "" : spec.max));
            }
            case "BOOLEAN" -> {
                // Only lowercase true and false are accepted, so TRUE is rejected.
                if (!value.equals("true") && !value.equals("false")) {
                    throw new IllegalArgumentException(Texts.format("paramBool", spec.name));
                }
                yield Boolean.valueOf(value);
            }
            case "ENUM" -> {
                // Matching is exact and case-sensitive.
                if (spec.allowedValues.contains(value)) {
                    yield value;
                }
                throw new IllegalArgumentException(Texts.format("paramEnum", spec.name,
                        String.join(", ", spec.allowedValues)));
            }
            case "ENUM_LIST" -> {
                List<String> values = new ArrayList<>();
                // Blank entries are skipped, so a,,b gives [a, b] and an empty value gives an
                // empty list; one unknown entry rejects the whole value.
                for (String v : value.split(",")) {
                    String x = v.strip();
                    if (x.isEmpty()) {
                        continue;
                    }
                    if (!spec.allowedValues.contains(x)) {
                        throw new IllegalArgumentException(Texts.format("paramEnum", spec.name,
                                String.join(", ", spec.allowedValues)));
                    }
                    values.add(x);
                }
                yield values;
            }
            // Other types keep the stripped text unchanged.
            default -> value;
        };
    }

    /** Setting the severity: a combobox with "as the rule" plus the concrete levels. */
    private final class SeverityEditing extends EditingSupport {
        SeverityEditing() {
            super(viewer);
        }
        @Override protected CellEditor getCellEditor(Object element) {
            String[] items = new String[SEVERITIES.length + 1];
            // Row 0 names the rule's own level, so choosing it clears the override rather than
            // copying the level.
            items[0] = Texts.format("sevDefault", Texts.get("sev." + ((RuleInfo) element).severity));
            for (int i = 0; i < SEVERITIES.length; i++) {
                items[i + 1] = Texts.get("sev." + SEVERITIES[i]);
            }
            return new ComboBoxCellEditor(viewer.getTable(), items, SWT.READ_ONLY);
        }
        @Override protected boolean canEdit(Object element) {
            return true;
        }
        @Override protected Object getValue(Object element) {
            ReviewRequest.RuleSetting s = settings.get(((RuleInfo) element).id);
            // The stored level's ordinal plus one selects its row, and without an override row 0
            // is shown.
            return s != null && s.severity != null ? s.severity.ordinal() + 1 : 0;
        }
        @Override protected void setValue(Object element, Object value) {
            RuleInfo r = (RuleInfo) element;
            // Example: row 2 gives SEVERITIES[1], WARNING. Row 0 stores null and clean may drop
            // the entry, and i <= 0 also covers the -1 a ComboBoxCellEditor reports with no
            // selection.
            int i = (Integer) value;
            setting(r).severity = i <= 0 ? null : io.lorlato.api.Severity.valueOf(SEVERITIES[i - 1]);
            clean(r.id);
            viewer.update(r, null);
        }
    }

    /** Inline parameter editing; invalid input is shown as the page's error message. */
    private final class ParameterEditing extends EditingSupport {
        ParameterEditing() {
            super(viewer);
        }
        @Override protected CellEditor getCellEditor(Object element) {
            RuleInfo r = (RuleInfo) element;
            var editor = new TextCellEditor(viewer.getTable());
            // The validator runs the same parse as setValue, so the editor's valid state matches
            // what would be stored, and the exception message becomes the editor's error text.
            editor.setValidator(value -> {
                try {
                    parse(String.valueOf(value), r);
                    return null;
                } catch (IllegalArgumentException e) {
                    return e.getMessage();
                }
            });
            editor.addListener(new ICellEditorListener() {
                @Override public void applyEditorValue() {
                    setErrorMessage(null);
                }
                @Override public void cancelEditor() {
                    setErrorMessage(null);
                }
                @Override public void editorValueChanged(boolean oldValid, boolean newValid) {
                    // Mirrors the editor's validity into the page's error line while typing;
                    // applying or cancelling clears it.
                    setErrorMessage(newValid ? null : editor.getErrorMessage());
                }
            });
            return editor;
        }
        @Override protected boolean canEdit(Object element) {
            // Rules without parameter specs would reject any name, so their cells are read-only.
            return !((RuleInfo) element).parameterSpecs.isEmpty();
        }
        @Override protected Object getValue(Object element) {
            return format(parametersOf((RuleInfo) element));
        }
        @Override protected void setValue(Object element, Object value) {
            RuleInfo r = (RuleInfo) element;
            // CellEditor.getValue returns null for text the validator rejected, so invalid input
            // leaves the stored setting untouched.
            if (value == null) {
                return;
            }
            Map<String, Object> parsed = parse(String.valueOf(value), r);
            // An empty result unsets the parameters, so clean can drop the whole entry.
            setting(r).parameters = parsed.isEmpty() ? null : parsed;
            clean(r.id);
            viewer.update(r, null);
        }
    }

    @Override
    protected void performDefaults() {
        // Only the in-memory map is cleared; nothing reaches the store until performOk.
        settings.clear();
        setErrorMessage(null);
        if (viewer != null && !viewer.getControl().isDisposed()) {
            viewer.refresh();
        }
        super.performDefaults();
    }

    @Override
    public boolean performOk() {
        // Apply and OK both end here. A copy is stored, so later edits on this page do not change
        // the map handed to Preferences, and the write fires ruleSettingsListener.
        Preferences.setRuleSettings(new LinkedHashMap<>(settings));
        return true;
    }
}
