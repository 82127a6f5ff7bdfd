/*
 * Presents the full plugin settings as grouped field editors on one preference page, with an
 * exclude-glob editor that validates line by line. A preference-node listener records keys that
 * change outside the page while it is open, and those editors alone are reloaded before the page
 * is shown or stored, so other unsaved edits on the page are kept. The listener ignores the page's
 * own writes during performOk by way of the storing flag. After storing, performOk compares
 * review-level snapshots and notifies the rest of the plugin.
 */
package io.lorlato.eclipse.ui;

import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.Preferences;

import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/** The full settings, grouped, on one page. */
public final class DetailsPreferencePage extends FieldEditorPreferencePage
                                       implements IWorkbenchPreferencePage {

    /**
     * Each section group is kept here so that adjustGridLayout can give it the same column count
     * as the field editor parent.
     */
    private final java.util.List<Group> groups = new java.util.ArrayList<>();
    /**
     * Filled by addField in creation order; reloadChanged matches these editors by preference
     * name.
     */
    private final java.util.List<org.eclipse.jface.preference.FieldEditor> editors =
            new java.util.ArrayList<>();
    /**
     * Keys reported by the listener while storing is false; cleared by reloadChanged.
     */
    private final java.util.Set<String> changedElsewhere = new java.util.HashSet<>();
    private boolean storing;
    private final IEclipsePreferences.IPreferenceChangeListener listener = event -> {
        if (!storing) {
            changedElsewhere.add(event.getKey());
        }
    };

    public DetailsPreferencePage() {
        // GRID keeps one field editor parent and calls adjustGridLayout; the groups are added by
        // hand in createFieldEditors.
        super(GRID);
    }

    @Override
    public void init(IWorkbench workbench) {
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
    }

    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);
        Dialogs.relabel(getDefaultsButton(), "btn.defaults");
        Dialogs.relabel(getApplyButton(), "btn.apply");
        // Track changes made elsewhere while this page sits open, so that a later
        // OK cannot write back a stale snapshot over them.
        InstanceScope.INSTANCE.getNode("io.lorlato.eclipse")
                .addPreferenceChangeListener(listener);
        // Removing the listener on dispose keeps the preference node from holding on to a closed
        // page.
        getControl().addDisposeListener(e -> InstanceScope.INSTANCE
                .getNode("io.lorlato.eclipse").removePreferenceChangeListener(listener));
    }

    /** Remembers each editor so that preferences changed elsewhere can be reloaded. */
    @Override
    protected void addField(org.eclipse.jface.preference.FieldEditor editor) {
        super.addField(editor);
        editors.add(editor);
    }

    @Override
    protected void createFieldEditors() {
        Composite save = group(Texts.get("prefSaveReview"));
        addField(new BooleanFieldEditor("reviewOnSave", Texts.get("prefReviewOnSave"), save));
        addField(new IntegerFieldEditor("debounceMillis", Texts.get("prefDelay"), save));
        IntegerFieldEditor saveMax = new IntegerFieldEditor("saveMaxFiles",
                Texts.get("prefSaveMax"), save);
        // Values outside 1 to 100,000 make the editor invalid and block OK.
        saveMax.setValidRange(1, 100_000);
        addField(saveMax);
        // The same tip goes on both the label and the text box, so hovering either shows it.
        saveMax.getLabelControl(save).setToolTipText(Texts.get("prefSaveMaxTip"));
        saveMax.getTextControl(save).setToolTipText(Texts.get("prefSaveMaxTip"));

        Composite manual = group(Texts.get("prefManualReview"));
        addField(new BooleanFieldEditor("includeUnsavedBuffers",
                Texts.get("prefIncludeUnsaved"), manual));
        addField(new BooleanFieldEditor("showFindingsView",
                Texts.get("prefShowView"), manual));
        addField(new BooleanFieldEditor("openReport", Texts.get("prefOpenReport"), manual));
        DirectoryFieldEditor folder = new DirectoryFieldEditor("reportDirectory",
                Texts.get("prefReportDir"), manual);
        // An empty directory is accepted and stands for the default report location, which is how
        // the open-folder button below treats it.
        folder.setEmptyStringAllowed(true);
        addField(folder);

        // A button that opens the report folder, with a note on its default location.
        Composite folderRow = new Composite(manual, SWT.NONE);
        GridLayout fl = new GridLayout(2, false);
        fl.marginWidth = 0;
        fl.marginHeight = 0;
        folderRow.setLayout(fl);
        // Spans three columns here; adjustGridLayout later fixes the group layouts to the real
        // column count.
        folderRow.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
        Button openFolder = new Button(folderRow, SWT.PUSH);
        openFolder.setText(Texts.get("prefOpenReportFolder"));
        Label reportNote = new Label(folderRow, SWT.WRAP);
        reportNote.setText(Texts.format("prefReportDirDefault", Preferences.defaultReportDirectory()));
        reportNote.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        openFolder.addListener(SWT.Selection, e -> {
            // Uses the typed value, even if not yet stored, falling back to the default directory
            // when it is blank after stripping.
            String dir = folder.getStringValue().strip();
            Reports.openFolder(dir.isEmpty()
                    ? Preferences.defaultReportDirectory() : java.nio.file.Path.of(dir));
        });

        Composite exclude = group(Texts.get("prefExcludeGroup"));
        addField(new GlobListFieldEditor("exclude", Texts.get("prefExclude"), exclude));

        Composite engine = group(Texts.get("prefEngine"));
        addField(new FileFieldEditor("javaExecutable", Texts.get("prefJava"), engine));
        addField(new IntegerFieldEditor("engineHeapMb", Texts.get("prefHeap"), engine));
        Label restart = new Label(engine, SWT.NONE);
        restart.setText(Texts.get("prefEngineNote"));
        restart.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
        Label status = new Label(engine, SWT.WRAP);
        // The Java status text is computed once, when the page is built.
        status.setText(io.lorlato.eclipse.engine.JavaLocatorAccess.describe());
        GridData sd = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
        // A width hint bounds the wrapping label so a long status does not stretch the page.
        sd.widthHint = 500;
        status.setLayoutData(sd);

        Label note = new Label(getFieldEditorParent(), SWT.WRAP);
        note.setText(Texts.get("prefNote"));
        GridData nd = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
        nd.widthHint = 500;
        note.setLayoutData(nd);
    }

    /** Reloads only the editors whose preferences changed elsewhere. */
    private void reloadChanged() {
        if (changedElsewhere.isEmpty()) {
            return;
        }
        for (org.eclipse.jface.preference.FieldEditor editor : editors) {
            if (changedElsewhere.contains(editor.getPreferenceName())) {
                // Only editors whose key changed elsewhere are reloaded, so pending edits in the
                // others survive.
                editor.load();
            }
        }
        changedElsewhere.clear();
        // A reloaded value may differ in validity, so the page's valid state is recomputed.
        checkState();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Reloading before the page becomes visible shows outside changes made while another
            // page was active.
            reloadChanged();
        }
        super.setVisible(visible);
    }

    @Override
    public boolean performOk() {
        // Pick up outside changes, then note whether storing this page edits the review level.
        reloadChanged();
        // Taken after reloadChanged, so the comparison below reflects only what this page stores,
        // not outside changes.
        Map<String, String> before = ReviewLevel.snapshot(getPreferenceStore());
        // Suppresses the listener for the page's own writes; the finally block resets it even if
        // storing throws.
        storing = true;
        boolean ok;
        try {
            ok = super.performOk();
        } finally {
            storing = false;
        }
        // ReviewLevel.edited runs only when the stored review-level values actually differ from
        // the snapshot.
        if (!before.equals(ReviewLevel.snapshot(getPreferenceStore()))) {
            ReviewLevel.edited(getPreferenceStore());
        }
        PreferencePage.detailsApplied();
        PreferencePage.restartEngineIfOutdated();
        return ok;
    }

    private Composite group(String title) {
        Group g = new Group(getFieldEditorParent(), SWT.NONE);
        g.setText(title);
        g.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
        groups.add(g);
        return g;
    }

    @Override
    protected void adjustGridLayout() {
        super.adjustGridLayout();
        // super.adjustGridLayout has already set the column count, which every group then reuses.
        int columns = ((GridLayout) getFieldEditorParent().getLayout()).numColumns;
        for (Group g : groups) {
            GridLayout layout = new GridLayout(columns, false);
            layout.marginWidth = 8;
            layout.marginHeight = 6;
            g.setLayout(layout);
            g.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, columns, 1));
        }
    }

    /** One glob per line, validated, stored stripped. */
    private static final class GlobListFieldEditor
            extends org.eclipse.jface.preference.FieldEditor {

        /**
         * Null until doFillIntoGrid runs; problem() treats that as no error.
         */
        private org.eclipse.swt.widgets.Text text;

        GlobListFieldEditor(String name, String label, Composite parent) {
            // init must precede createControl, which lays out the controls through doFillIntoGrid.
            init(name, label);
            createControl(parent);
        }

        @Override
        protected void adjustForNumColumns(int numColumns) {
            ((GridData) getLabelControl().getLayoutData()).horizontalSpan = numColumns;
            ((GridData) text.getLayoutData()).horizontalSpan = numColumns;
        }

        @Override
        protected void doFillIntoGrid(Composite parent, int numColumns) {
            Label label = getLabelControl(parent);
            label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, numColumns, 1));
            text = new org.eclipse.swt.widgets.Text(
                    parent, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER | SWT.H_SCROLL);
            GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, numColumns, 1);
            gd.heightHint = 50;
            text.setLayoutData(gd);
            // Each edit revalidates, so the page's error message and OK button follow the text as
            // typed.
            text.addModifyListener(e -> refreshValidState());
        }

        @Override
        protected void doLoad() {
            text.setText(getPreferenceStore().getString(getPreferenceName()));
        }

        @Override
        protected void doLoadDefault() {
            text.setText(getPreferenceStore().getDefaultString(getPreferenceName()));
        }

        @Override
        protected void doStore() {
            // Only the whole text is stripped, so blank lines at the ends go but inner lines keep
            // their spacing.
            getPreferenceStore().setValue(getPreferenceName(), text.getText().strip());
        }

        @Override
        public int getNumberOfControls() {
            return 1;
        }

        @Override
        public boolean isValid() {
            return problem() == null;
        }

        /** Shows or clears the exclude error and reports the validity to the page. */
        @Override
        protected void refreshValidState() {
            String problem = problem();
            if (problem == null) {
                clearErrorMessage();
            } else {
                showErrorMessage(problem);
            }
            // The old and new values always differ, so FieldEditor fires the event on each call
            // and the page rechecks validity.
            fireStateChanged(IS_VALID, problem != null, problem == null);
        }

        private String problem() {
            int line = text == null ? 0 : Preferences.excludeProblem(text.getText());
            return line == 0 ? null : Texts.format("prefExcludeInvalid", line);
        }
    }
}
