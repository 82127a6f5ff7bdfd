/*
 * Starts an Eclipse workbench in the Java perspective, reviews one workspace project and writes
 * PNG captures of the window and of several dialogs. The arguments are parsed once into locals and
 * static fields. postStartup schedules the review, and a helper thread waits for that job before
 * handing showAndCapture to the UI thread. Each later step is chained through Display.timerExec
 * delays and a Runnable passed along as the next step, so captures run one after another on the UI
 * thread. On the normal path the chain ends by stopping the engine and closing the workbench,
 * which lets createAndRunWorkbench return.
 */
package io.lorlato.eclipse.diagnostics;

import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.ui.FindingsView;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.ide.IDE;

/** Captures LorlaTo's UI to PNG files.
 *
 * <p>Arguments: {@code -project <name> [-file <relative.java>] [-out <file.png>] [-prefs <prefix>]
 * [-menuReview <dir>] [-viewReview <file.png>] [-viewMode <mode>] [-bug2rule <prefix> -select <text>
 * [-fix <text>]] [-svnHistory <file.png>]}
 *
 * <p>Reviews {@code -project} first, waits for it to finish, opens {@code -file} in the editor if given,
 * and captures the workbench window. The other arguments add further captures. */
public final class UiSnapshotApplication implements IApplication {

    /** The mode the findings view's review is started in; set by {@code -viewMode}. */
    private static io.lorlato.api.ReviewMode viewMode = io.lorlato.api.ReviewMode.SINGLE;

    /** Prefix of the Bug2Rule PNGs, null means: do not make them. */
    private static String bug2rule;
    /** The text in the file that is selected to start the Bug2Rule wizard. */
    private static String select;
    /** What the selected text is replaced with in the wizard's code, null means: left unchanged. */
    private static String fix;
    /** Where to make the SVN history dialog PNG, null means: do not make it. */
    private static String svnHistory;

    /**
     * Returns only after the workbench has closed, because createAndRunWorkbench runs the event
     * loop until then.
     */
    @Override
    public Object start(final org.eclipse.equinox.app.IApplicationContext context) {
        // The array may be null when no program arguments were given; the loop condition guards
        // against that.
        final String[] args = (String[]) context.getArguments().get("application.args");
        String project = null;
        String file = null;
        String out = "lorlato-ui.png";
        String prefsOut = null;
        String menuReviewOut = null;
        String viewReviewOut = null;
        // The bound of length - 1 guarantees that args[++i] exists, so a flag given as the last
        // argument has no value and is ignored; unknown tokens are skipped one at a time. For
        // example, with {"-project", "demo", "-out"}, project becomes "demo", index 2 is never
        // examined, and out stays "lorlato-ui.png".
        for (int i = 0; args != null && i < args.length - 1; i++) {
            if ("-project".equals(args[i])) {
                project = args[++i];
            } else if ("-file".equals(args[i])) {
                file = args[++i];
            } else if ("-out".equals(args[i])) {
                out = args[++i];
            } else if ("-prefs".equals(args[i])) {
                prefsOut = args[++i];
            } else if ("-menuReview".equals(args[i])) {
                menuReviewOut = args[++i];
            } else if ("-viewReview".equals(args[i])) {
                viewReviewOut = args[++i];
            } else if ("-viewMode".equals(args[i])) {
                // valueOf throws IllegalArgumentException for a name that is not a ReviewMode
                // constant, which ends start before any display is created.
                viewMode = io.lorlato.api.ReviewMode.valueOf(args[++i]);
            } else if ("-bug2rule".equals(args[i])) {
                bug2rule = args[++i];
            } else if ("-select".equals(args[i])) {
                select = args[++i];
            } else if ("-fix".equals(args[i])) {
                fix = args[++i];
            } else if ("-svnHistory".equals(args[i])) {
                svnHistory = args[++i];
            }
        }
        // The loop reassigns these locals, so they are not effectively final; final copies are
        // needed for the anonymous advisor and the lambdas to capture them.
        final String name = project;
        final String path = file;
        final String target = out;
        final String prefs = prefsOut;
        final String menuReview = menuReviewOut;
        final String viewReview = viewReviewOut;
        // The display is created before the workbench runs and is disposed in the finally block
        // after the event loop has returned.
        final Display display = PlatformUI.createDisplay();
        try {
            final int code = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
                @Override
                public String getInitialWindowPerspectiveId() {
                    return "org.eclipse.jdt.ui.JavaPerspective";
                }

                @Override
                public void postStartup() {
                    final IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
                    // The startup review always runs in SINGLE mode; -viewMode affects only the
                    // second review started from the findings view.
                    final org.eclipse.core.runtime.jobs.Job job
                            = Activator.getDefault().reviews().schedule(p,
                            java.util.List.of(), io.lorlato.api.ReviewMode.SINGLE, false);
                    // The menu review runs on the UI thread right after scheduling and does not
                    // wait for the startup job.
                    if (menuReview != null) {
                        menuReview(p, java.nio.file.Path.of(menuReview));
                    }
                    // Joining on the UI thread would block the event loop that the job and the
                    // workbench need, so the wait runs on a separate thread and only the capture
                    // is posted back with asyncExec.
                    new Thread(() -> {
                        try {
                            job.join();
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        display.asyncExec(
                                () -> showAndCapture(p, path, target, prefs, viewReview, display));
                    }).start();
                }
            });
            // Any workbench return code other than RETURN_OK, for example a restart request, is
            // reported as exit code 1.
            return code == PlatformUI.RETURN_OK ? IApplication.EXIT_OK : 1;
        } finally {
            display.dispose();
        }
    }

    /** Runs the review command on the project with the report directory set to {@code folder},
     *  then waits up to a minute for an HTML report to appear there and prints what it found. */
    private static void menuReview(final IProject p, final java.nio.file.Path folder) {
        // The report directory is stored in the plug-in's instance preferences before the command
        // runs, so the command's handler reads the new folder.
        try {
            org.eclipse.core.runtime.preferences.InstanceScope.INSTANCE
                    .getNode("io.lorlato.eclipse")
                    .put("reportDirectory", folder.toString());
            final org.eclipse.ui.handlers.IHandlerService handlers
                    = PlatformUI.getWorkbench().getService(org.eclipse.ui.handlers.IHandlerService.class);
            final org.eclipse.ui.commands.ICommandService commands
                    = PlatformUI.getWorkbench().getService(org.eclipse.ui.commands.ICommandService.class);
            // A context snapshot with the project as its "selection" variable lets the review
            // command run as if the project were selected in the workbench.
            final org.eclipse.core.expressions.IEvaluationContext context
                    = handlers.createContextSnapshot(false);
            context.addVariable("selection",
                    new org.eclipse.jface.viewers.StructuredSelection(p));
            handlers.executeCommandInContext(new org.eclipse.core.commands.ParameterizedCommand(
                    commands.getCommand("io.lorlato.eclipse.commands.review"), null),
                    null, context);
            // The polling runs on its own thread so the UI thread stays free while the report is
            // written: 120 rounds of 500 ms give the one minute, and only the first .html file
            // listed is reported.
            new Thread(() -> {
                for (int i = 0; i < 120; i++) {
                    try (java.util.stream.Stream<java.nio.file.Path> s
                            = java.nio.file.Files.list(folder)) {
                        final java.util.Optional<java.nio.file.Path> report = s
                                .filter(f -> f.getFileName().toString().endsWith(".html"))
                                .findFirst();
                        if (report.isPresent()) {
                            System.out.println("menu review report: " + report.get());
                            return;
                        }
                    } catch (java.io.IOException ignored) {
                        // the folder may simply not have been written yet
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                System.out.println("menu review report: none in " + folder);
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Starts a review from the findings view, hides the view behind the progress view while the
     *  review jobs run, then shows the view again and captures the window. */
    private static void viewReview(final IWorkbenchPage page, final Shell shell, final String out,
                                   final Runnable then) {
        try {
            // The cast and the calls to describe below depend on the findings view already being
            // open; showAndCapture shows it before calling here.
            final IViewPart view = page.findView("io.lorlato.eclipse.views.findings");
            final FindingsView findings = (FindingsView) view;
            System.out.println("view review: pressing " + io.lorlato.eclipse.ui.Texts.get("reviewProject")
                    + "; before: " + findings.describe());
            findings.review(viewMode);
            System.out.println("view review: just after pressing: " + findings.describe());
            page.showView("org.eclipse.ui.views.ProgressView");
            new Thread(() -> {
                try {
                    // The short sleep gives the review jobs time to be scheduled, because joining
                    // a job family returns immediately while it has no jobs.
                    Thread.sleep(500);
                    org.eclipse.core.runtime.jobs.Job.getJobManager()
                            .join(io.lorlato.eclipse.review.ReviewService.JOB_FAMILY, null);
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                shell.getDisplay().asyncExec(() -> {
                    System.out.println("view review: after, while hidden: " + findings.describe());
                    // Activating the view brings it back in front of the progress view, and the 1
                    // s timer lets it repaint before the capture.
                    page.activate(view);
                    shell.getDisplay().timerExec(1000, () -> {
                        System.out.println("view review: after, shown again: " + findings.describe());
                        capture(shell, out);
                        then.run();
                    });
                });
            }).start();
        } catch (Exception e) {
            // On failure the next step still runs, so the workbench is closed instead of being
            // left open.
            e.printStackTrace();
            then.run();
        }
    }

    /**
     * Closes the intro, opens the optional file and the findings view, sizes the window, captures
     * it after a delay and then starts at most one further capture chain.
     */
    private static void showAndCapture(final IProject p, final String path, final String target,
                                       final String prefs, final String viewReview, final Display display) {
        try {
            final org.eclipse.ui.intro.IIntroPart intro
                    = PlatformUI.getWorkbench().getIntroManager().getIntro();
            // The intro page would otherwise cover the workbench window in the capture.
            if (intro != null) {
                PlatformUI.getWorkbench().getIntroManager().closeIntro(intro);
            }
            final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            if (path != null) {
                // The path is resolved relative to the project, for example "src/A.java" inside
                // the named project.
                final org.eclipse.core.resources.IFile f = p.getFile(path);
                final org.eclipse.ui.IEditorPart editor = IDE.openEditor(page, f);
                if (editor instanceof org.eclipse.ui.texteditor.ITextEditor te) {
                    // Log the plug-in's annotations in the editor, so the output shows what the capture shows.
                    final org.eclipse.jface.text.source.IAnnotationModel model
                            = te.getDocumentProvider().getAnnotationModel(te.getEditorInput());
                    final java.util.Iterator<org.eclipse.jface.text.source.Annotation> it
                            = model.getAnnotationIterator();
                    while (it.hasNext()) {
                        final org.eclipse.jface.text.source.Annotation a = it.next();
                        // Only annotations whose type starts with the plug-in's prefix are logged;
                        // other editor markers are skipped.
                        if (a.getType().startsWith("io.lorlato.")) {
                            System.out.println("editor annotation: " + a.getType() + " " + a.getText());
                        }
                    }
                }
            }
            page.showView("io.lorlato.eclipse.views.findings");
            final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            // A fixed size of 1500 by 950 gives every main capture the same dimensions.
            shell.setSize(1500, 950);
            // Stopping the engine before closing the workbench ends the run; the close makes
            // createAndRunWorkbench return in start.
            final Runnable finish = () -> {
                Activator.getDefault().engine().stop();
                PlatformUI.getWorkbench().close();
            };
            // The 2.5 s delay lets the editor and views paint before the first capture. After it,
            // the follow-up chains are checked in the order view review, rule wizard, history
            // dialog and preferences, and only the first one whose option is set runs.
            display.timerExec(2500, () -> {
                capture(shell, target);
                if (viewReview != null) {
                    viewReview(page, shell, viewReview, finish);
                } else if (bug2rule != null) {
                    bug2rule(p, path, shell, finish);
                } else if (svnHistory != null) {
                    svnHistory(p, shell, finish);
                } else if (prefs == null) {
                    finish.run();
                } else {
                    // The preference captures are nested so each dialog is closed before the next
                    // opens. With the prefix "shots/p" the files are shots/p-rules.png,
                    // shots/p-main.png and shots/p-details.png, followed by the level captures.
                    preferences(shell, "io.lorlato.eclipse.preferences.rules", prefs + "-rules.png",
                            () -> preferences(shell, "io.lorlato.eclipse.preferences",
                                    prefs + "-main.png",
                                    () -> preferences(shell, "io.lorlato.eclipse.preferences.details",
                                            prefs + "-details.png", () -> levels(shell, prefs, finish))));
                }
            });
        } catch (Exception e) {
            // After a failure the workbench is closed directly, without stopping the engine.
            e.printStackTrace();
            PlatformUI.getWorkbench().close();
        }
    }

    /** Exposes the wizard dialog's next action. */
    private static final class PressableWizardDialog
            extends io.lorlato.eclipse.ui.Dialogs.LocalizedWizardDialog {
        /**
         * nextPressed is protected in the wizard dialog, so this subclass exposes it as next() for
         * the timer chain.
         */
        PressableWizardDialog(final Shell shell, final org.eclipse.jface.wizard.IWizard wizard) {
            super(shell, wizard);
        }

        void next() {
            nextPressed();
        }
    }

    /** Selects {@code select} in the file, opens the Bug2Rule wizard on that selection and captures
     *  the code page, the code page after the fix is applied, and the rule page. */
    private static void bug2rule(final IProject p, final String path, final Shell shell, final Runnable then) {
        // This step needs -file, because the selection is searched in that file's document.
        try {
            final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            final org.eclipse.core.resources.IFile f = p.getFile(path);
            final org.eclipse.ui.texteditor.ITextEditor te
                    = (org.eclipse.ui.texteditor.ITextEditor) IDE.openEditor(page, f);
            final org.eclipse.jface.text.IDocument doc
                    = te.getDocumentProvider().getDocument(te.getEditorInput());
            final String text = doc.get();
            // Only the first occurrence of the text is selected.
            final int offset = text.indexOf(select);
            te.selectAndReveal(offset, select.length());
            final io.lorlato.eclipse.ui.Bug2RuleWizard wizard = new io.lorlato.eclipse.ui.Bug2RuleWizard();
            // IDocument line numbers start at zero, so one is added to each. A selection that
            // starts on the third line of the file gives a start line of 3, and its end line is
            // taken from the offset just past the selection.
            wizard.startFromSelection(new io.lorlato.eclipse.ui.Bug2RuleWizard.EditorSelection(
                    f, text, offset, select.length(),
                    doc.getLineOfOffset(offset) + 1,
                    doc.getLineOfOffset(offset + select.length()) + 1));
            final PressableWizardDialog d = new PressableWizardDialog(shell, wizard);
            d.setPageSize(1040, 600);
            // Without this, open would block until the dialog closed and the timers below would
            // never run.
            d.setBlockOnOpen(false);
            d.open();
            final Display display = shell.getDisplay();
            display.timerExec(2000, () -> {
                System.out.println("bug2rule code page: " + wizard.describe());
                capture(d.getShell(), bug2rule + "-code.png");
                // The fixed code replaces the selected text with -fix, if given.
                wizard.copyAndFix(code -> fix == null ? code : code.replace(select, fix));
                display.timerExec(1000, () -> {
                    System.out.println("bug2rule code page after the fix: " + wizard.describe());
                    capture(d.getShell(), bug2rule + "-fixed.png");
                    d.next(); // into the rule page, as the forward button does
                    display.timerExec(2000, () -> {
                        System.out.println("bug2rule rule page: " + wizard.describe());
                        capture(d.getShell(), bug2rule + "-rule.png");
                        // The dialog is closed before the next step, so a later dialog does not
                        // open on top of it.
                        d.close();
                        then.run();
                    });
                });
            });
        } catch (Exception e) {
            e.printStackTrace();
            then.run();
        }
    }

    /** Opens the SVN history dialog on the project and captures it once it shows changes or an error,
     *  or after two minutes at the latest. */
    private static void svnHistory(final IProject p, final Shell shell, final Runnable then) {
        final io.lorlato.eclipse.ui.SvnHistoryDialog d
                = new io.lorlato.eclipse.ui.SvnHistoryDialog(shell, p, "");
        d.setBlockOnOpen(false);
        d.open();
        // Polls every half second; the runnable reschedules itself through the array.
        final long deadline = System.currentTimeMillis() + 120_000;
        final Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            final String state = d.describe();
            // The poll is done as soon as the description no longer contains an empty change list
            // or no longer ends with a null error, that is, once changes or an error are shown.
            final boolean done = state.contains(" changes=[]") == false || state.endsWith(" error=null") == false;
            if (done || System.currentTimeMillis() >= deadline) {
                System.out.println("svn history dialog: " + state);
                capture(d.getShell(), svnHistory);
                d.close();
                then.run();
            } else {
                shell.getDisplay().timerExec(500, poll[0]);
            }
        };
        // The first poll comes 1 s after opening and then repeats every 500 ms until the poll is
        // done or the 120 s deadline passes.
        shell.getDisplay().timerExec(1000, poll[0]);
    }

    private static void capture(final Shell shell, final String file) {
        final Display display = shell.getDisplay();
        // The image takes the size of the shell's full bounds, trim included.
        final org.eclipse.swt.graphics.Image img = new org.eclipse.swt.graphics.Image(display,
                shell.getBounds().width,
                shell.getBounds().height);
        final GC gc = new GC(img);
        shell.print(gc);
        gc.dispose();
        if (blank(img.getImageData())) {
            // Printing gave a blank image; copy the shell's area from the screen instead.
            shell.forceActive();
            shell.moveAbove(null);
            display.update();
            final org.eclipse.swt.graphics.Rectangle b = shell.getBounds();
            final GC screen = new GC(display);
            // copyArea fills the image with the screen area that starts at the shell's position
            // and has the image's size.
            screen.copyArea(img, b.x, b.y);
            screen.dispose();
        }
        final org.eclipse.swt.graphics.ImageLoader loader
                = new org.eclipse.swt.graphics.ImageLoader();
        loader.data = new org.eclipse.swt.graphics.ImageData[] {img.getImageData()};
        // The image data is written as PNG, and the image is disposed afterwards to release its
        // resources.
        loader.save(file, SWT.IMAGE_PNG);
        img.dispose();
        System.out.println("snapshot written: " + file);
    }

    /** Whether every sampled pixel (every 7th in both directions) equals the corner pixel. */
    private static boolean blank(final org.eclipse.swt.graphics.ImageData data) {
        // A uniformly coloured image also counts as blank. For a 1500 by 950 image, 215 columns (x
        // = 0 to 1498) and 136 rows (y = 0 to 945) are sampled, and the loop stops at the first
        // pixel that differs.
        final int first = data.getPixel(0, 0);
        for (int y = 0; y < data.height; y += 7) {
            for (int x = 0; x < data.width; x += 7) {
                if (data.getPixel(x, y) != first) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The plug-in's preference pages shown in the preference dialogs. */
    private static final String[] PREFERENCE_PAGES = {
            "io.lorlato.eclipse.preferences",
            "io.lorlato.eclipse.preferences.details",
            "io.lorlato.eclipse.preferences.rules"};

    /** Clicks the Quick level card and checks that it applies at once, that the Details page shows its
     *  file limit and that Cancel restores the settings; then selects Thorough with OK, checks that it
     *  is kept, and removes the keys the dialogs wrote. */
    private static void levels(final Shell shell, final String prefix, final Runnable then) {
        // This dialog opens on the Details page and switches to the main page after 1.5 s.
        final PreferenceDialog d = org.eclipse.ui.dialogs.PreferencesUtil.createPreferenceDialogOn(
                shell, "io.lorlato.eclipse.preferences.details", PREFERENCE_PAGES, null);
        d.setBlockOnOpen(false);
        d.open();
        d.getShell().setSize(1080, 760);
        final Display display = shell.getDisplay();
        // The file limit is recorded first, so the check after Cancel can compare against it.
        final int before = io.lorlato.eclipse.Preferences.saveMaxFiles();
        display.timerExec(1500, () -> {
            ((org.eclipse.ui.preferences.IWorkbenchPreferenceContainer) d).openPage(
                    "io.lorlato.eclipse.preferences", null);
            display.timerExec(1500, () -> {
                click(card(d.getShell(), "level.quick"));
                // The check expects a limit of 10 and exactly the groups PERFORMANCE and SECURITY
                // disabled, in that order, because List.equals compares by position.
                final boolean applied = io.lorlato.eclipse.Preferences.saveMaxFiles() == 10
                        && io.lorlato.eclipse.Preferences.disabledRuleGroups()
                        .equals(java.util.List.of("PERFORMANCE", "SECURITY"));
                display.timerExec(1000, () -> {
                    capture(d.getShell(), prefix + "-levels-main.png");
                    // Both cards are read again after the delay, to check that the Quick selection
                    // did not leave Standard selected as well.
                    final boolean radios = card(d.getShell(), "level.quick").getSelection()
                            && card(d.getShell(), "level.standard").getSelection() == false;
                    System.out.println("levels: only the Quick card's radio button is selected "
                            + radios);
                    click(find(d.getShell(), Link.class, l -> true)); // the first link, to the Details page
                    display.timerExec(1500, () -> {
                        capture(d.getShell(), prefix + "-levels-details.png");
                        // The limit is read from the text field that follows the Details page's
                        // label, so the capture and the log can be compared.
                        final String shown = fieldAfter(d.getShell(),
                                io.lorlato.eclipse.ui.Texts.get("prefSaveMax"));
                        // The Cancel button is found by the dialog's standard label.
                        click(find(d.getShell(), Button.class,
                                b -> b.getText().equals(org.eclipse.jface.dialogs.IDialogConstants.CANCEL_LABEL)));
                        final boolean restored = io.lorlato.eclipse.Preferences.saveMaxFiles() == before
                                && io.lorlato.eclipse.Preferences.disabledRuleGroups().isEmpty();
                        System.out.println("levels: Quick applied at once " + applied
                                + ", Details page shows " + shown + " files per save "
                                + "10".equals(shown) + ", Cancel restored " + restored);
                        // A second dialog, opened on the main page, checks that a level chosen
                        // with OK is kept.
                        final PreferenceDialog ok = org.eclipse.ui.dialogs.PreferencesUtil
                                .createPreferenceDialogOn(
                                        shell, "io.lorlato.eclipse.preferences", PREFERENCE_PAGES,
                                        null);
                        ok.setBlockOnOpen(false);
                        ok.open();
                        display.timerExec(1500, () -> {
                            click(card(ok.getShell(), "level.thorough"));
                            // The default button of the preference dialog is clicked as the OK
                            // button.
                            click(ok.getShell().getDefaultButton());
                            // Thorough is expected to set a limit of 200, include unsaved buffers
                            // and leave no rule group disabled.
                            final boolean kept = io.lorlato.eclipse.Preferences.saveMaxFiles() == 200
                                    && io.lorlato.eclipse.Preferences.includeUnsaved()
                                    && io.lorlato.eclipse.Preferences.disabledRuleGroups().isEmpty();
                            System.out.println("levels: Thorough kept after OK " + kept);
                            // Remove the keys written by the level choice, so the workspace is left as found.
                            final org.eclipse.core.runtime.preferences.IEclipsePreferences node
                                    = org.eclipse.core.runtime.preferences.InstanceScope.INSTANCE
                                    .getNode("io.lorlato.eclipse");
                            for (final String k : java.util.List.of("saveMaxFiles", "includeUnsavedBuffers",
                                    "level", "customLevel")) {
                                node.remove(k);
                            }
                            then.run();
                        });
                    });
                });
            });
        });
    }

    /** The radio button whose text starts with the level's label. */
    private static Button card(final Shell shell, final String levelKey) {
        // The search is depth-first and returns the first radio button that matches, or null.
        // Because it uses startsWith, a button whose text continues past the label still matches.
        return find(shell, Button.class, b -> (b.getStyle() & SWT.RADIO) != 0
                && b.getText().startsWith(io.lorlato.eclipse.ui.Texts.get(levelKey)));
    }

    /** Simulates a click: check and radio buttons are selected first, then a selection event is sent. */
    private static void click(final Control c) {
        // setSelection sends no Selection event, so the listeners are notified explicitly after
        // it, as a real click would.
        if (c instanceof Button b && (b.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
            b.setSelection(true);
        }
        c.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
    }

    /**
     * Returns the text of the Text control placed directly after the label with exactly this text
     * among the same parent's children. It returns null if no such label exists or if the next
     * sibling is not a Text; for example, children [Label, Text "10"] give "10".
     */
    private static String fieldAfter(final Shell shell, final String label) {
        final Label l = find(shell, Label.class, x -> x.getText().equals(label));
        if (l == null) {
            return null;
        }
        final Control[] siblings = l.getParent().getChildren();
        for (int i = 0; i < siblings.length - 1; i++) {
            if (siblings[i] == l && siblings[i + 1] instanceof Text t) {
                return t.getText();
            }
        }
        return null;
    }

    /**
     * Searches depth-first in child order and checks a control before its children, so a matching
     * composite is returned ahead of anything inside it; returns null when nothing matches.
     */
    private static <T extends Control> T find(final Composite root, final Class<T> type,
                                              final java.util.function.Predicate<T> test) {
        for (final Control c : root.getChildren()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Composite comp) {
                final T hit = find(comp, type, test);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Opens the preference dialog on the page, captures it and closes it again. */
    private static void preferences(final Shell shell, final String pageId, final String file,
                                    final Runnable then) {
        final PreferenceDialog d = org.eclipse.ui.dialogs.PreferencesUtil.createPreferenceDialogOn(
                shell, pageId, PREFERENCE_PAGES, null);
        d.setBlockOnOpen(false);
        d.open();
        d.getShell().setSize(1080, 760);
        // The 3.5 s delay lets the page lay out and paint before it is captured and closed.
        shell.getDisplay().timerExec(3500, () -> {
            capture(d.getShell(), file);
            d.close();
            then.run();
        });
    }

    /**
     * Nothing is done here; shutdown happens through the capture chain closing the workbench.
     */
    @Override
    public void stop() {
    }
}
