/*
 * Static helpers for the engine's rule packages. Each engine call (status, import, rollback) first
 * opens the project through `open` and then sends one request named by the project, so the engine
 * has the project before any rules request. The other helpers only read results: `unsignedOnly`
 * and `report` turn the loose `report` data into a `ValidationReport`, while `issues` and `active`
 * turn reports and status into dialog text.
 */
package io.lorlato.eclipse.review;

import io.lorlato.api.ErrorCode;
import io.lorlato.api.RulesStatus;
import io.lorlato.api.Severity;
import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.engine.ProjectModels;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Rule-package operations on the engine: status, import and rollback.
 */
public final class RulePackages {
    /** Reason recorded with a rollback. */
    static final String ROLLBACK_REASON = "rolled back from Eclipse";

    private RulePackages() {
    }

    /**
     * Opens the project, then asks for `rules/status` by project name.
     */
    public static RulesStatus status(IProject project, IProgressMonitor monitor) throws CoreException {
        open(project, monitor);
        return Activator.getDefault().engine().request("rules/status",
                new Messages.ProjectRef(project.getName()), RulesStatus.class, monitor);
    }

    /** @return the raw engine result, whose {@code data.report} the caller may read on failure */
    public static Messages.GenericResult importPackage(IProject project, Path folder,
                                                       boolean localDraft, IProgressMonitor monitor) throws CoreException {
        open(project, monitor);
        Messages.RulePackageParams params = new Messages.RulePackageParams();
        params.projectId = project.getName();
        // A relative folder is resolved against this process's working directory before it is sent
        // as a string.
        params.path = folder.toAbsolutePath().toString();
        params.activate = true;
        params.localDraft = localDraft;
        return Activator.getDefault().engine().request("rules/import", params, Messages.GenericResult.class, monitor);
    }

    public static ValidationReport rollback(IProject project, IProgressMonitor monitor) throws CoreException {
        open(project, monitor);
        Messages.ActivateParams params = new Messages.ActivateParams();
        params.projectId = project.getName();
        params.reason = ROLLBACK_REASON;
        return Activator.getDefault().engine().request("rules/rollback", params,
                ValidationReport.class, monitor);
    }

    /**
     * @return {@code true} when the import failed and every error in its
     *         report is an untrusted package.
     */
    public static boolean unsignedOnly(Messages.GenericResult result) {
        // `report` maps missing data to null, so a failure without a report is never treated as
        // unsigned-only.
        ValidationReport report = report(result.data.get("report"));
        if (result.ok || report == null) {
            return false;
        }
        // Stays false unless an ERROR issue is seen, so a failed report with only warnings gives
        // false. With [WARNING X, ERROR PACKAGE_UNTRUSTED] the result is true; an added ERROR of
        // any other code gives false.
        boolean untrusted = false;
        for (ValidationReport.Issue issue : report.issues) {
            if (issue.severity != Severity.ERROR) {
                continue;
            }
            if (issue.code != ErrorCode.PACKAGE_UNTRUSTED) {
                // Any other error is a hard stop.
                return false;
            }
            untrusted = true;
        }
        return untrusted;
    }

    /**
     * Null stays null; otherwise the generic data is converted through the protocol mapper.
     */
    public static ValidationReport report(Object data) {
        return data == null ? null
                : ProtocolJson.mapper().convertValue(data, ValidationReport.class);
    }

    /** A dialog-sized rendering of a validation report. */
    public static String issues(ValidationReport report, int max) {
        if (report == null) {
            return "";
        }
        List<String> lines = new ArrayList<>();
        for (ValidationReport.Issue issue : report.issues) {
            // The cap is checked before each issue is added. With max 2 and five issues you get
            // two lines and then "..."; with exactly two issues, no "..." is added.
            if (lines.size() == max) {
                lines.add("...");
                break;
            }
            // The file part is left out when the issue names no file.
            lines.add("- " + issue.severity + " " + issue.code
                    + (issue.file == null ? "" : " " + issue.file) + ": " + issue.message);
        }
        return String.join("\n", lines);
    }

    /**
     * Each active package becomes "id version (trust)", joined by commas. An empty list gives "".
     */
    public static String active(RulesStatus status) {
        List<String> active = new ArrayList<>();
        for (RulesStatus.PackageInfo pack : status.active) {
            active.add(pack.packageId + " " + pack.packageVersion + " (" + pack.trust + ")");
        }
        return String.join(", ", active);
    }

    /**
     * Called before every engine request here, with the same open parameters that reviews use.
     */
    private static void open(IProject project, IProgressMonitor monitor) throws CoreException {
        Activator.getDefault().engine().openProject(project, ProjectModels.openParams(project), monitor);
    }
}
