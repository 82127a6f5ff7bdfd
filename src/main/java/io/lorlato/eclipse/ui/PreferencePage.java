/*
 * Preference page built from the review level cards, the rule-group check boxes, a locale combo
 * field editor and export and import buttons, all over the plugin's preference store. Card and
 * check box clicks write to the store at once, and refresh then reads the store back into every
 * widget. The saved map is the rollback point that Cancel restores; it is retaken at init, on OK,
 * after an import and through detailsApplied from another page. The static open field points at
 * the live page so that detailsApplied can reach it, and OK and import both stop the engine in the
 * background when it is outdated.
 */
package io.lorlato.eclipse.ui;

import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.Preferences;
import io.lorlato.eclipse.SettingsFile;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.IWorkbenchPreferenceContainer;

/**
 * Main LorlaTo page: the review level cards, the rule-group switches, the
 * language choice, and settings export and import.
 */
public final class PreferencePage extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage {

    /** Workbench id of the sibling details page, for in-page navigation. */
    static final String DETAILS_ID = "io.lorlato.eclipse.preferences.details";

    /** Keys of the rule-group switches, in display order. */
    private static final List<String> GROUP_KEYS = List.of(
            "ruleGroupGeneral", "ruleGroupPerformance", "ruleGroupSecurity");

    /** The open main page, if any, so another page's Apply can refresh its saved baseline. */
    private static PreferencePage open;

    /**
     * Groups holding field editors get the parent's column count in adjustGridLayout; plain groups
     * keep one column; both kinds span the full row.
     */
    private final List<Group> editorGroups = new ArrayList<>();
    private final List<Group> plainGroups = new ArrayList<>();
    /**
     * Keyed by preference key; refresh sets each box from the store.
     */
    private final Map<String, Button> groupSwitches = new LinkedHashMap<>();
    /**
     * Null until createFieldEditors runs, which refresh checks for.
     */
    private LevelCards cards;
    private Label current;

    /** Saved level settings; Cancel restores these and Apply rebaselines them. */
    private Map<String, String> saved;

    public PreferencePage() {
        super(GRID);
        String version = Activator.version();
        // An empty version adds no suffix to the description.
        setDescription(Texts.get("prefMainDescription")
                + (version.isEmpty() ? "" : "   —   v" + version));
    }

    @Override
    public void init(IWorkbench workbench) {
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        // Baseline taken before any click on this page changes the store.
        saved = ReviewLevel.saved(getPreferenceStore());
    }

    @Override
    public void createControl(Composite parent) {
        // The superclass creates the contents and the Defaults and Apply buttons, so those buttons
        // can only be relabeled afterwards.
        super.createControl(parent);
        Dialogs.relabel(getDefaultsButton(), "btn.defaults");
        Dialogs.relabel(getApplyButton(), "btn.apply");
        open = this;
        // Clears open only if it still points here, so disposing an older page cannot clear a
        // newer one.
        getControl().addDisposeListener(e -> {
            if (open == this) {
                open = null;
            }
        });
    }

    @Override
    protected void createFieldEditors() {
        Group levels = group(Texts.get("prefLevels"), plainGroups);
        levels.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        cards = new LevelCards(levels, getPreferenceStore(), this::choose, this::chooseCustom);

        var status = new Composite(levels, SWT.NONE);
        var sl = new GridLayout(2, false);
        sl.marginWidth = 0;
        sl.marginHeight = 0;
        status.setLayout(sl);
        status.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        current = new Label(status, SWT.NONE);
        current.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        var details = new Link(status, SWT.NONE);
        details.setText(Texts.get("prefOpenDetails"));
        details.addListener(SWT.Selection, e -> {
            // The link only navigates when the page is hosted in a workbench preference container;
            // otherwise it does nothing.
            if (getContainer() instanceof IWorkbenchPreferenceContainer host) {
                host.openPage(DETAILS_ID, null);
            }
        });

        Group rules = group(Texts.get("prefGroups"), plainGroups);
        for (String key : GROUP_KEYS) {
            String name = Preferences.GROUPS.get(key);
            var groupSwitch = new Button(rules, SWT.CHECK);
            groupSwitch.setText(Texts.get("group." + name) + "  —  " + Texts.get("group." + name + ".what"));
            // Each switch writes its key immediately rather than waiting for OK.
            groupSwitch.addListener(SWT.Selection, e -> switchGroup(key, groupSwitch.getSelection()));
            groupSwitches.put(key, groupSwitch);
        }
        var note = new Label(rules, SWT.WRAP);
        note.setText(Texts.get("prefGroupsNote"));
        var nd = new GridData(SWT.FILL, SWT.TOP, true, false);
        nd.widthHint = 500;
        note.setLayoutData(nd);

        Group language = group(Texts.get("prefLanguageGroup"), editorGroups);
        // The first entry of each pair is the label and the second is the value stored under
        // "locale".
        addField(new ComboFieldEditor("locale", Texts.get("prefLanguage"), new String[][] {
            { Texts.get("prefLanguageSystem"), "system" },
            { "中文", "zh" }, { "日本語", "ja" }, { "English", "en" } }, language));

        // Placed directly on the field editor parent and spanning two columns; adjustGridLayout
        // does not touch it.
        var files = new Composite(getFieldEditorParent(), SWT.NONE);
        files.setLayout(new RowLayout(SWT.HORIZONTAL));
        files.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false, 2, 1));
        var export = new Button(files, SWT.PUSH);
        export.setText(Texts.get("prefExportSettings"));
        export.addListener(SWT.Selection, e -> exportSettings());
        var imp = new Button(files, SWT.PUSH);
        imp.setText(Texts.get("prefImportSettings"));
        imp.addListener(SWT.Selection, e -> importSettings());

        // Brings the cards, status line and switches in line with the store on first display.
        refresh();
    }

    private void choose(ReviewLevel level) {
        // Writes the level's settings only when it is not already current; refresh runs either way
        // so the radios match the store.
        if (ReviewLevel.current(getPreferenceStore()) != level) {
            level.apply(getPreferenceStore());
        }
        refresh();
    }

    private void chooseCustom() {
        if (ReviewLevel.current(getPreferenceStore()) != null) {
            // Only switch when a level is active; otherwise Custom is already current.
            ReviewLevel.chooseCustom(getPreferenceStore());
        }
        refresh();
    }

    private void switchGroup(String key, boolean on) {
        // Store first, then mark the level edited, then refresh, since refresh reads the store to
        // choose the marked card.
        getPreferenceStore().setValue(key, on);
        ReviewLevel.edited(getPreferenceStore());
        refresh();
    }

    /** Project the store into the cards and the status line. */
    private void refresh() {
        // Skips the call before the widgets exist or after they are disposed.
        if (cards == null || current.isDisposed()) {
            return;
        }
        ReviewLevel level = ReviewLevel.current(getPreferenceStore());
        cards.select(level);
        current.setText(Texts.format("level.current",
                Texts.get("level." + (level == null ? "custom" : level.key()))));
        // Rereads every switch, because choosing a level can change group keys too.
        groupSwitches.forEach((key, groupSwitch) -> groupSwitch.setSelection(getPreferenceStore().getBoolean(key)));
        current.getParent().layout(true);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Refreshing when shown again picks up store changes made on other pages.
        if (visible) {
            refresh();
        }
    }

    @Override
    protected void performDefaults() {
        // The superclass resets the field editors; the level settings are reset by choosing
        // Standard, and the "level" key is reset afterwards so whatever choose left there is
        // replaced by its default.
        super.performDefaults();
        // Apply the Standard level, then reset the stored level choice.
        choose(ReviewLevel.STANDARD);
        getPreferenceStore().setToDefault("level");
        refresh();
    }

    @Override
    public boolean performOk() {
        boolean ok = super.performOk();
        // Rebaselines after storing so a later Cancel does not undo what was just applied.
        saved = ReviewLevel.saved(getPreferenceStore());
        restartEngineIfOutdated();
        return ok;
    }

    @Override
    public boolean performCancel() {
        // Roll the store back to the last saved level settings.
        ReviewLevel.restore(getPreferenceStore(), saved);
        return super.performCancel();
    }

    /** Refreshes the open page's saved baseline after another page applied its settings. */
    static void detailsApplied() {
        if (open != null) {
            open.saved = ReviewLevel.saved(open.getPreferenceStore());
        }
    }

    private void exportSettings() {
        // Drops a trailing "..." from the button text, so "Export Settings..." becomes "Export
        // Settings".
        String title = Texts.get("prefExportSettings").replace("...", "");
        // Exports only after a successful OK, so the file holds the page's current values; this
        // also rebaselines saved.
        if (!isValid() || !performOk()) {
            return;
        }
        var dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setFilterExtensions(new String[] { "*.properties", "*.*" });
        dialog.setFileName("lorlato-settings.properties");
        // Makes the dialog ask before overwriting an existing file.
        dialog.setOverwrite(true);
        String file = dialog.open();
        // A null result means the dialog was cancelled.
        if (file == null) {
            return;
        }
        try {
            // The count returned by export is shown in the message.
            int n = SettingsFile.export(Path.of(file), SettingsFile.ALL);
            Dialogs.info(getShell(), title, Texts.format("settingsExported", n, file));
        } catch (IOException e) {
            Dialogs.error(getShell(), title, Texts.format("settingsFailed", e.getMessage()));
        }
    }

    private void importSettings() {
        String title = Texts.get("prefImportSettings").replace("...", "");
        var dialog = new FileDialog(getShell(), SWT.OPEN);
        dialog.setFilterExtensions(new String[] { "*.properties", "*.*" });
        String file = dialog.open();
        if (file == null) {
            return;
        }
        try {
            SettingsFile.Imported imported = SettingsFile.importFrom(Path.of(file), SettingsFile.ALL);
            // A null result marks a file that could not be used; a warning is shown and the page
            // is not reloaded.
            if (imported == null) {
                Dialogs.warning(getShell(), title, Texts.format("settingsBadFile", file));
                return;
            }
            // Treats the imported values as edited and makes them the new baseline, so Cancel does
            // not undo the import.
            ReviewLevel.edited(getPreferenceStore());
            saved = ReviewLevel.saved(getPreferenceStore());

            // Reload the field editors and cards from the imported values.
            initialize();
            // Revalidates the page after the field editors reload.
            checkState();
            refresh();
            restartEngineIfOutdated();

            // Skipped keys are appended after a blank line, joined by commas, e.g. two skipped
            // keys a and b show as "a, b".
            String message = Texts.format("settingsImported", imported.applied.size());
            if (!imported.skipped.isEmpty()) {
                message += "\n\n" + Texts.format("settingsSkipped", String.join(", ", imported.skipped));
            }
            Dialogs.info(getShell(), title, message);
        } catch (IOException e) {
            Dialogs.error(getShell(), title, Texts.format("settingsFailed", e.getMessage()));
        }
    }

    /**
     * Starts with a one-column layout; adjustGridLayout later replaces it for editor groups.
     */
    private Group group(String title, List<Group> list) {
        var g = new Group(getFieldEditorParent(), SWT.NONE);
        g.setText(title);
        var layout = new GridLayout(1, false);
        layout.marginWidth = 8;
        layout.marginHeight = 6;
        g.setLayout(layout);
        g.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        list.add(g);
        return g;
    }

    @Override
    protected void adjustGridLayout() {
        super.adjustGridLayout();
        int columns = ((GridLayout) getFieldEditorParent().getLayout()).numColumns;
        for (Group g : editorGroups) {
            var layout = new GridLayout(columns, false);
            layout.marginWidth = 8;
            layout.marginHeight = 6;
            g.setLayout(layout);
        }
        var all = new ArrayList<>(plainGroups);
        all.addAll(editorGroups);
        for (Group g : all) {
            g.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, columns, 1));
        }
    }

    /** Stops an outdated engine in a background job; a no-op when it is not outdated. */
    static void restartEngineIfOutdated() {
        if (!Activator.getDefault().engine().outdated()) {
            return;
        }
        // Stopping runs in a background Job off the UI thread and always reports OK.
        Job job = Job.create(Texts.get("progress.restart"), monitor -> {
            Activator.getDefault().engine().stop();
            return Status.OK_STATUS;
        });
        job.schedule();
    }
}
