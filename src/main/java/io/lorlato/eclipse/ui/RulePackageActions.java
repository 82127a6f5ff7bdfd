package io.lorlato.eclipse.ui;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.eclipse.review.RulePackages;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Rule-package import and rollback for a project, run under a progress dialog and
 * reported in message dialogs.
 */
public final class RulePackageActions {

    private RulePackageActions() {}

    /**
     * Asks for a package folder and imports it into the selected project.
     *
     * @return {@code true} when the import ran to a result
     */
    public static boolean importPackage(final Shell shell, final IProject project) {
        return importPackage(shell, project, null);
    }

    /**
     * Imports a specific package folder. A {@code null} folder keeps the standard chooser.
     *
     * <p>When the engine rejects the package only because it is not signed by a trusted
     * signer, the user is asked whether to import it again as a local draft.</p>
     *
     * @return {@code true} when the import ran to a result
     */
    public static boolean importPackage(final Shell shell, final IProject project, final Path folder) {
        // The menu label's ellipsis is dropped so the label can serve as a dialog title.
        final String title = Texts.get("rulesImportPackage").replace("...", "");
        if (project == null) {
            Dialogs.info(shell, title, Texts.get("prefRulesNoProject"));
            return false;
        }
        final Path dir;
        if (folder == null) {
            final DirectoryDialog chooser = new DirectoryDialog(shell);
            chooser.setText(title);
            chooser.setMessage(Texts.get("rulesPackageFolder"));
            final String selected = chooser.open();
            // A null selection means the chooser was cancelled.
            if (selected == null) {
                return false;
            }
            dir = Path.of(selected);
        } else {
            dir = folder;
        }
        // This is checked up front so a folder without a manifest never reaches the engine.
        if (!Files.isRegularFile(dir.resolve("manifest.json"))) {
            Dialogs.warning(shell, title, Texts.format("rulesNoManifest", dir));
            return false;
        }
        final String task = Texts.format("rulesImportJob", dir.getFileName());
        Messages.GenericResult result = engine(shell, title, task,
                monitor -> RulePackages.importPackage(project, dir, false, monitor));
        // A package rejected only for its signature may be retried as a local draft,
        // after asking.
        if (result != null && RulePackages.unsignedOnly(result)) {
            // Declining discards the first result without reporting it.
            if (!Dialogs.ask(shell, title, Texts.format("rulesLocalDraftQuestion", dir.getFileName()))) {
                return false;
            }
            // The retry replaces the first result. If it fails, the error has already been shown,
            // and null ends the import below.
            result = engine(shell, title, task,
                    monitor -> RulePackages.importPackage(project, dir, true, monitor));
        }
        if (result == null) {
            return false;
        }
        // An absent trust entry becomes the text "null", which never equals LOCAL_DRAFT.
        final String trust = String.valueOf(result.data.get("trust"));
        if (result.ok) {
            // This holds the package id and version, falling back to the folder name and an empty
            // version.
            final String[] id = manifestId(dir);
            String detail = Texts.format("rulesImported", id[0], id[1], project.getName(), trust);
            // Drafts get an extra notice.
            if ("LOCAL_DRAFT".equals(trust)) {
                detail += "\n\n" + Texts.get("rulesLocalDraftNotice");
            }
            Dialogs.info(shell, title, detail);
        } else {
            // A package may be installed but not activated; then the activation
            // diagnostics are shown instead of the validation report.
            final boolean installed = "installed".equals(result.message);
            final ValidationReport details = RulePackages.report(
                installed ? result.data.get("activation") : result.data.get("report"));
            Dialogs.warning(shell, title,
                    (installed ? Texts.format("rulesNotActivated", project.getName())
                            : Texts.get("rulesNotImported")) + "\n"
                            + RulePackages.issues(details, 12));
        }
        // Returns true even for a rejected package, because the outcome was reported to the user.
        return true;
    }

    /**
     * Confirms and rolls back the project's rule packages.
     *
     * @return {@code true} when the rollback ran to a result
     */
    public static boolean rollback(final Shell shell, final IProject project) {
        final String title = Texts.get("rulesRollback");
        if (project == null) {
            Dialogs.info(shell, title, Texts.get("prefRulesNoProject"));
            return false;
        }
        if (!Dialogs.ask(shell, title, Texts.format("rulesRollbackQuestion", project.getName()))) {
            return false;
        }
        final ValidationReport report = engine(shell, title, title + ": " + project.getName(),
                monitor -> RulePackages.rollback(project, monitor));
        if (report == null) {
            return false;
        }
        if (report.ok) {
            Dialogs.info(shell, title, Texts.format("rulesRolledBack", project.getName()));
        } else {
            Dialogs.warning(shell, title, RulePackages.issues(report, 12));
        }
        return true;
    }

    private static String[] manifestId(final Path dir) {
        try {
            final JsonNode manifest = ProtocolJson.mapper().readTree(dir.resolve("manifest.json").toFile());
            // path yields a missing node rather than null, so asText falls back to the given
            // default.
            return new String[] {
                manifest.path("packageId").asText(dir.getFileName().toString()),
                manifest.path("packageVersion").asText("") };
        } catch (final IOException unreadable) {
            // This lookup only labels a successful result.
            return new String[] { dir.getFileName().toString(), "" };
        }
    }

    private static <T> T engine(final Shell shell, final String title, final String task,
            final EngineCall<T> call) {
        // Carries the result from the forked runnable back to the calling thread.
        final AtomicReference<T> out = new AtomicReference<>();
        try {
            // fork=true runs the call off the UI thread. cancelable=false means the dialog offers
            // no cancel.
            Dialogs.progress(shell).run(true, false, monitor -> {
                monitor.beginTask(task, IProgressMonitor.UNKNOWN);
                try {
                    out.set(call.run(monitor));
                } catch (final CoreException e) {
                    // Carries the engine failure out of the runnable.
                    throw new InvocationTargetException(e);
                } finally {
                    // The task is closed even when the call throws.
                    monitor.done();
                }
            });
        } catch (final InvocationTargetException e) {
            final Throwable cause = e.getCause();
            // Engine failures show their status message, and any other cause is shown as its
            // string form.
            final String detail = cause instanceof CoreException
                ? ((CoreException) cause).getStatus().getMessage() : String.valueOf(cause);
            Dialogs.error(shell, title, Texts.format("rulesFailed", detail));
            // Null tells callers that the failure has already been reported.
            return null;
        } catch (final InterruptedException e) {
            // The interrupt flag is restored, and no dialog is shown.
            Thread.currentThread().interrupt();
            return null;
        }
        // This can still be null if the call itself returned null.
        return out.get();
    }

    /**
     * Lets the call throw CoreException, which IRunnableWithProgress cannot declare.
     */
    private interface EngineCall<T> {
        T run(IProgressMonitor monitor) throws CoreException;
    }
}
