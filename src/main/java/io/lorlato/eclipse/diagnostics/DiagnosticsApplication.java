/*
 * Runs as a headless Eclipse application that copies a source folder into the workspace as a Java
 * project, reviews it once through the plug-in's activator, and prints the engine, review result,
 * progress and every finding marker. It then runs a chain of checks: marker presentation, an
 * optional marker dump and HTML report, review settings, the Bug2Rule wizard, rule package import
 * and rollback, the settings file, and optional Subversion history and changes. Each check adds
 * text to one shared failures list. The draft returned by the Bug2Rule check is the input of the
 * rule package check. After the engine is stopped and the workspace saved, any failure, or a
 * marker count different from -expect, gives exit code 1; otherwise the result is EXIT_OK.
 */
package io.lorlato.eclipse.diagnostics;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.ReviewMode;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.RuleTestReport;
import io.lorlato.api.ValidationReport;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.review.RulePackages;
import io.lorlato.eclipse.review.Subclipse;
import io.lorlato.eclipse.ui.Bug2RuleWizard;
import io.lorlato.eclipse.ui.SvnHistoryDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;

/** Headless smoke-test application for the Eclipse plug-in client side. */
public final class DiagnosticsApplication implements IApplication {
    @Override
    public Object start(IApplicationContext context) throws Exception {
        // The arguments map may hold no "application.args" entry, so args can be null; the loop
        // condition checks for that before indexing.
        String[] args = (String[]) context.getArguments().get("application.args");
        Path source = null;
        Integer expect = null;
        Path dump = null;
        Path report = null;
        boolean svnHistory = false;
        boolean svnChanges = false;
        String svnClient = null;
        Path svnChangesExpect = null;
        Path svnChangesSave = null;
        // An option that needs a value is taken only when another argument follows it, and unknown
        // arguments are skipped. A trailing "-expect" leaves expect null, while "-expect abc"
        // throws NumberFormatException out of start.
        for (int i = 0; args != null && i < args.length; i++) {
            if ("-project".equals(args[i]) && i + 1 < args.length) {
                source = Path.of(args[++i]);
            } else if ("-expect".equals(args[i]) && i + 1 < args.length) {
                expect = Integer.valueOf(args[++i]);
            } else if ("-dump".equals(args[i]) && i + 1 < args.length) {
                dump = Path.of(args[++i]);
            } else if ("-report".equals(args[i]) && i + 1 < args.length) {
                report = Path.of(args[++i]);
            } else if ("-svnHistory".equals(args[i])) {
                svnHistory = true;
            } else if ("-svnChanges".equals(args[i])) {
                svnChanges = true;
            } else if ("-svnChangesExpect".equals(args[i]) && i + 1 < args.length) {
                svnChangesExpect = Path.of(args[++i]);
            } else if ("-svnChangesSave".equals(args[i]) && i + 1 < args.length) {
                svnChangesSave = Path.of(args[++i]);
            } else if ("-svnClient".equals(args[i]) && i + 1 < args.length) {
                svnClient = args[++i];
            }
        }
        // A missing or non-directory -project stops the run with exit code 64 before the workspace
        // is touched.
        if (source == null || !Files.isDirectory(source)) {
            System.out.println("usage: -project <dir> [-expect <findings>] [-dump <file.json>]"
                    + " [-report <file.html>] [-svnHistory] [-svnChanges [-svnChangesSave < file>]"
                    + " [-svnChangesExpect < file>]] [-svnClient javahl|svnkit]");
            return 64;
        }
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        // The workspace project is named after the last segment of the source path, so /tmp/demo
        // becomes "sr-diagnostics-demo" directly under the workspace root.
        String name = "sr-diagnostics-" + source.getFileName();
        Path projectDir = Path.of(workspace.getRoot().getLocation().toOSString()).resolve(name);
        // The files are copied before the project is created or refreshed so that the refresh
        // below finds them. On a rerun, files already present are not overwritten.
        copy(source, projectDir);
        IProject project = workspace.getRoot().getProject(name);
        NullProgressMonitor monitor = new NullProgressMonitor();
        // On a rerun the existing project is reused. It must be open before hasNature is asked,
        // because that call needs an open project.
        if (!project.exists()) {
            IProjectDescription description = workspace.newProjectDescription(name);
            project.create(description, monitor);
        }
        project.open(monitor);
        // The Java nature and classpath are set only the first time. A later run keeps whatever
        // classpath the project already has.
        if (!project.hasNature(JavaCore.NATURE_ID)) {
            IProjectDescription description = project.getDescription();
            // setNatureIds replaces the whole nature list, so the Java nature becomes the only
            // one.
            description.setNatureIds(new String[] {JavaCore.NATURE_ID});
            project.setDescription(description, monitor);
            IJavaProject javaProject = JavaCore.create(project);
            List<IClasspathEntry> entries = new ArrayList<>();
            // The source root is src/main/java when the copied tree has that folder, otherwise
            // src; compiled output goes to bin.
            entries.add(JavaCore.newSourceEntry(project.getFolder(
                    Files.isDirectory(projectDir.resolve("src/main/java")) ? "src/main/java" : "src").getFullPath()));
            entries.add(JavaRuntime.getDefaultJREContainerEntry());
            javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), project.getFolder("bin").getFullPath(),
                    monitor);
        }
        // The copy went through java.nio outside the workspace API, so a deep refresh is needed
        // before the review can see the files.
        project.refreshLocal(IResource.DEPTH_INFINITE, monitor);

        // The printed time spans the review, the marker lookup and the engine info calls, not the
        // project setup above.
        long start = System.nanoTime();
        // A recording monitor is used here instead of the shared null monitor, so that the work
        // and sub-task steps reported by the review can be summarised afterwards.
        RecordingMonitor progress = new RecordingMonitor();
        ReviewResult result = Activator.getDefault().reviews().review(project, List.of(), ReviewMode.SINGLE, false,
                progress);
        // Only markers of exactly this type are collected (subtypes excluded), across the whole
        // project. This array is what -expect is compared with and what -dump writes.
        IMarker[] markers = project.findMarkers("io.lorlato.eclipse.finding", false,
                IResource.DEPTH_INFINITE);
        System.out.println("engine: " + Activator.getDefault().engine().info().engineVersion
                + " (" + Activator.getDefault().engine().state() + ")");
        System.out.println("review: " + result.status + " quality=" + result.analysisQuality
                + " files=" + result.coverage.filesScanned + " findings=" + result.effectiveFindingCount
                + " in " + ((System.nanoTime() - start) / 1_000_000) + " ms");
        System.out.println("progress: " + progress.summary());
        for (IMarker marker : markers) {
            // Attributes a marker lacks print as -1 or as an empty message.
            System.out.println("marker: " + marker.getResource().getProjectRelativePath()
                    + ":" + marker.getAttribute(IMarker.LINE_NUMBER, -1) + " ["
                    + marker.getAttribute(IMarker.CHAR_START, -1) + ","
                    + marker.getAttribute(IMarker.CHAR_END, -1) + ") "
                    + marker.getAttribute(IMarker.MESSAGE, ""));
        }
        // Checks keep running after a failure, so a single run reports every problem.
        List<String> failures = new ArrayList<>();
        MarkerPresentationCheck.check(markers).forEach(p -> failures.add("marker presentation: " + p));
        if (dump != null) {
            writeDump(dump, source.getFileName().toString(), markers);
            System.out.println("dump: markers written to " + dump);
        }
        if (report != null) {
            // saveReport names the file itself inside the requested file's folder. The name is
            // checked, and the file is then moved to the exact -report path, replacing any
            // existing file.
            Path saved = Activator.getDefault().reviews().saveReport(project, result,
                    report.toAbsolutePath().getParent(), monitor);
            System.out.println("report: saved as " + saved.getFileName() + ", moved to " + report);
            // For project "sr-diagnostics-demo" the saved name must start with
            // "lorlato-report-sr-diagnostics-demo-".
            if (!saved.getFileName().toString().startsWith("lorlato-report-" + name + "-")) {
                failures.add("report: unexpected file name " + saved.getFileName());
            }
            Files.move(saved, report, StandardCopyOption.REPLACE_EXISTING);
        }
        SettingsCheck.check(project, markers, monitor).forEach(p -> failures.add("review settings: " + p));
        // The draft is null unless the string case validated as LOCAL_DRAFT; checkRulePackages
        // then records a failure, but only when it is not skipped.
        Path draft = checkBug2Rule(project, monitor, failures);
        checkRulePackages(project, draft, monitor, failures);
        SettingsFileCheck.check().forEach(p -> failures.add("settings file: " + p));
        if (svnHistory) {
            checkSvnHistory(project, svnClient, monitor, failures);
        }
        if (svnChanges) {
            System.out.println("svn changes: Subclipse " + (Subclipse.installed() ? "installed" : "not installed")
                    + ", client interface " + subclipseClient(svnClient));
            SvnChangesCheck.check(project, svnChangesExpect, svnChangesSave, monitor)
                    .forEach(p -> failures.add("svn changes: " + p));
        }
        // The engine is stopped and the workspace saved before the final verdict. The count check
        // below still uses the marker array fetched earlier.
        Activator.getDefault().engine().stop();
        workspace.save(true, monitor);
        // expect is unboxed for this comparison, so numbers are compared, not references.
        if (expect != null && expect != markers.length) {
            failures.add("expected " + expect + " markers but found " + markers.length);
        }
        if (!failures.isEmpty()) {
            failures.forEach(f -> System.out.println("FAILED: " + f));
            return 1;
        }
        System.out.println("OK");
        return IApplication.EXIT_OK;
    }

    /**
     * This case id is also the prefix of the counter-example fixture folder checked in
     * checkBug2Rule.
     */
    private static final String STRING_CASE = "diag-auto-string";

    /**
     * The template the engine must pick on its own for the string case, and one the wizard must
     * offer.
     */
    private static final String STRING_TEMPLATE = "JAVA_EXPRESSION_REFERENCE_COMPARISON";

    /**
     * This case id must end as UNSUPPORTED, with no draft.
     */
    private static final String NO_TEMPLATE_CASE = "diag-auto-none";

    /** Svn History through the engine and through real Subclipse. */
    private static void checkSvnHistory(IProject project, String svnClient, IProgressMonitor monitor,
            List<String> failures) {
        System.out.println("svn history: Subclipse " + (Subclipse.installed() ? "installed" : "not installed")
                + ", client interface " + subclipseClient(svnClient));
        // The engine request asks for at most 5 entries for the empty path.
        ObjectNode params = new ObjectMapper().createObjectNode();
        params.put("path", "");
        params.put("limit", 5);
        // An engine failure here is only printed, not recorded. Only the Subclipse steps below can
        // add failures.
        try {
            Messages.GenericResult engine = Bug2RuleWizard.request(project, "bug2rule/history", params, monitor);
            System.out.println("svn history: engine (svn command line): "
                    + Bug2RuleWizard.files(engine.data.get("entries")).size() + " commits");
        } catch (CoreException e) {
            System.out.println("svn history: engine (svn command line): " + e.getStatus().getMessage());
        }
        // Without Subclipse the rest of the check cannot run, so its absence counts as a failure.
        if (!Subclipse.installed()) {
            failures.add("svn history: Subclipse is not installed");
            return;
        }
        Subclipse.prepareUi();
        try {
            List<Map<String, Object>> entries;
            // try-with-resources closes the Subclipse session as soon as up to 20 log entries have
            // been read.
            try (Subclipse history = Subclipse.open(project)) {
                entries = history.log("", 20);
            }
            System.out.println("svn history: Subclipse: " + entries.size() + " commits");
            // The first entry in log order whose files list is not empty is chosen.
            Map<String, Object> entry = entries.stream()
                    .filter(e -> !((List<?>) e.get("files")).isEmpty()).findFirst().orElse(null);
            if (entry == null) {
                failures.add("svn history: no commit changed a Java or XHTML file");
                return;
            }
            // The chosen revision and the first file of that entry are then looked up through
            // Subclipse.
            String revision = String.valueOf(entry.get("revision"));
            String file = String.valueOf(((List<?>) entry.get("files")).get(0));
            System.out.println("svn history: r" + revision + " by " + entry.get("author") + " at "
                    + entry.get("date") + ": " + String.valueOf(entry.get("message")).lines()
                    .findFirst().orElse("") + " files=" + entry.get("files"));
            Messages.GenericResult one = SvnHistoryDialog.revisionViaSubclipse(project, file, revision, monitor);
            Object revisionData = one.data.get("revision");
            // When "revision" is not a map, the empty map makes every lookup below return null
            // instead of failing on a cast.
            Map<?, ?> change = revisionData instanceof Map<?, ?> m ? m : Map.of();
            List<Map<String, Object>> changes = Bug2RuleWizard.files(change.get("changes"));
            System.out.println("svn history: " + file + " r" + change.get("oldRevision") + " -> r"
                    + change.get("revision") + ": " + changes.stream()
                    .map(c -> String.valueOf(c.get("label"))).collect(Collectors.toList())
                    + " notes " + change.get("notes"));
            // A revision that yields no changed code counts as a failure even when the call
            // succeeded.
            if (changes.isEmpty()) {
                failures.add("svn history: r" + revision + " of " + file + " gave no changed code");
            }
            // The oldest listed commit is taken as the one that added the file;
            // its notes must name that revision.
            String oldest = String.valueOf(entries.get(entries.size() - 1).get("revision"));
            Object addData = SvnHistoryDialog.revisionViaSubclipse(project, file, oldest, monitor)
                    .data.get("revision");
            Object notes = addData instanceof Map<?, ?> m ? m.get("notes") : null;
            System.out.println("svn history: " + file + " r" + oldest + ": notes " + notes);
            // Missing notes become the text "null", which cannot contain a revision number, so
            // they fail. Notes such as "added in r1203" pass for oldest "1203".
            if (!String.valueOf(notes).contains(oldest)) {
                failures.add("svn history: r" + oldest + " (the file added) is not explained: " + notes);
            }
        } catch (CoreException e) {
            // A CoreException from any Subclipse step ends the check with a single failure.
            failures.add("svn history: " + e.getStatus().getMessage());
        }
    }

    /**
     * The configured Subversion client interface ("javahl", "svnkit", ...),
     * set first to the given choice if there is one. Reached by reflection,
     * since Subclipse is an optional bundle.
     */
    private static String subclipseClient(String choice) {
        // "-" marks a missing Subclipse, so callers can print the result without a check of their
        // own.
        if (!Subclipse.installed()) {
            return "-";
        }
        try {
            // If the bundle is not found, getBundle returns null and the resulting
            // NullPointerException is caught below.
            Class<?> plugin = Platform.getBundle("org.tigris.subversion.subclipse.core")
                    .loadClass("org.tigris.subversion.subclipse.core.SVNProviderPlugin");
            // getPlugin is static, hence the null receiver; its result supplies the client
            // manager.
            Object manager = plugin.getMethod("getSVNClientManager").invoke(
                    plugin.getMethod("getPlugin").invoke(null));
            if (choice != null) {
                // The choice is applied before the read below, so the printed value shows whether
                // it took effect.
                manager.getClass().getMethod("setSvnClientInterface", String.class).invoke(manager, choice);
            }
            return String.valueOf(manager.getClass().getMethod("getSvnClientInterface").invoke(manager));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "- (" + e + ")";
        }
    }

    /**
     * Exercises the Bug2Rule wizard: the template must be chosen from the
     * engine's own catalog, the automatic template must come first and take
     * no parameters, a counter-example must arrive with the draft and a case
     * with no automatic template must end as UNSUPPORTED. Returns the draft
     * path of the validated case (null if it did not validate).
     */
    private static Path checkBug2Rule(IProject project, IProgressMonitor monitor, List<String> failures) {
        Path validatedDraft = null;
        try {
            JsonNode templateCatalog = Bug2RuleWizard.templateCatalog(project, monitor);
            Map<String, String> choices = Bug2RuleWizard.templateChoices(templateCatalog);
            // The first key is taken as the wizard's default, so the map's iteration order must
            // match the wizard's order. With no choices, next() throws NoSuchElementException,
            // which the CoreException handler does not catch.
            String template = choices.keySet().iterator().next();
            String parameters = Bug2RuleWizard.parametersText(templateCatalog, template);
            System.out.println("bug2rule: wizard templates " + choices.keySet()
                    + ", selected first: " + template + " with parameters \"" + parameters + "\"");
            // Three conditions must all hold: the first choice is "auto", it takes no parameters,
            // and STRING_TEMPLATE is among the choices.
            if (!"auto".equals(template) || !parameters.isEmpty()
                    || !choices.containsKey(STRING_TEMPLATE)) {
                failures.add("bug2rule: the wizard does not select the automatic template"
                        + " (without parameters) first or does not offer " + STRING_TEMPLATE);
            }
            // A case an automatic template covers, with a counter-example.
            Bug2RuleWizard.Input in = new Bug2RuleWizard.Input();
            // The bad code compares a String with ==, and the good code uses equals. The
            // counter-example also uses ==, but against null, which the generated rule must not
            // report.
            in.caseId = STRING_CASE;
            in.title = "LorlaTo diagnostics: status compared with ==";
            in.badCode = "boolean isApproved(String status) {\n    return status == \"APPROVED\";\n}\n";
            in.goodCode = "boolean isApproved(String status) {\n    return \"APPROVED\".equals(status);\n}\n";
            in.counterExample = "boolean isMissing(String status) {\n    return status == null;\n}\n";
            in.templateId = template;
            in.ruleId = "SR-DIAG-STRING-001";
            in.parameters = parameters;
            Messages.GenericResult r = generate(project, in, monitor);
            Object draft = r.data.get("draft");
            // The fixture folder name is the case id plus "-counter-1", resolved against the draft
            // folder.
            String counterDir = "fixtures/diag-auto-string-counter-1";
            boolean counterFixture = draft != null && Files.isDirectory(
                    Path.of(draft.toString()).resolve(counterDir));
            System.out.println("bug2rule: " + STRING_CASE + " counter-example fixture "
                    + counterDir + " exists=" + counterFixture);
            // All four conditions must hold: the request succeeded, the state is GENERATED, the
            // engine chose STRING_TEMPLATE, and its messages say so. The counter-example fixture
            // must also exist.
            if (!r.ok || !"GENERATED".equals(r.data.get("state"))
                    || !STRING_TEMPLATE.equals(r.data.get("template"))
                    || !String.valueOf(r.data.get("messages")).contains("template chosen automatically")
                    || !counterFixture) {
                failures.add("bug2rule: " + STRING_CASE + " is not GENERATED with " + STRING_TEMPLATE
                        + " chosen automatically and its counter-example as a fixture");
            }
            // Validation runs only when a draft was produced; without one, validatedDraft stays
            // null.
            if (draft != null) {
                Messages.Bug2RuleStepParams step = new Messages.Bug2RuleStepParams();
                step.projectId = project.getName();
                step.caseId = STRING_CASE;
                // The validation actor is the operating-system user running this application.
                step.actor = System.getProperty("user.name");
                Messages.GenericResult validateResult = Activator.getDefault().engine()
                        .request("bug2rule/validate", step, Messages.GenericResult.class, monitor);
                // When the result has no report, convertValue gives null, which the "-" fallbacks
                // below handle.
                ValidationReport report = ProtocolJson.mapper()
                        .convertValue(validateResult.data.get("report"), ValidationReport.class);
                System.out.println("bug2rule: validate " + STRING_CASE + " -> ok="
                        + validateResult.ok + " trust=" + validateResult.message
                        + " stage=" + (report == null ? "-" : report.stage)
                        + " tests " + tests(report));
                // The result message carries the trust level, and only a successful LOCAL_DRAFT
                // result is handed on to the rule package check.
                if (validateResult.ok && "LOCAL_DRAFT".equals(validateResult.message)) {
                    validatedDraft = Path.of(draft.toString());
                } else {
                    failures.add("bug2rule: the draft of " + STRING_CASE
                            + " did not pass validation: " + (report == null ? "-" : report.issues));
                }
            }
            // The case no template can prove: int arithmetic, no counter-example
            // -> UNSUPPORTED without a draft.
            Bug2RuleWizard.Input none = new Bug2RuleWizard.Input();
            // This input has no counter-example and reuses the first case's template and
            // parameters. It passes only when the request fails, the state is UNSUPPORTED, and no
            // draft is returned.
            none.caseId = NO_TEMPLATE_CASE;
            none.title = "LorlaTo diagnostics: off by one";
            none.badCode = "int next(int x) {\n    return x + 2;\n}\n";
            none.goodCode = "int next(int x) {\n    return x + 1;\n}\n";
            none.templateId = template;
            none.ruleId = "SR-DIAG-NEXT-001";
            none.parameters = parameters;
            Messages.GenericResult unsupported = generate(project, none, monitor);
            if (unsupported.ok || !"UNSUPPORTED".equals(unsupported.data.get("state"))
                    || unsupported.data.get("draft") != null) {
                failures.add("bug2rule: " + NO_TEMPLATE_CASE + " is not UNSUPPORTED without a draft");
            }
        } catch (CoreException e) {
            // A CoreException skips the remaining steps. A draft that already validated is still
            // returned.
            failures.add("bug2rule: " + e.getStatus().getMessage());
        }
        return validatedDraft;
    }

    /**
     * Imports the validated draft without and then with LOCAL_DRAFT trust and
     * rolls back to the previously active package. Runs only when
     * {@code LORLATO_USER_HOME} is set, so that a real user home is not
     * modified by the diagnostics client.
     */
    private static void checkRulePackages(IProject project, Path draft, IProgressMonitor monitor,
            List<String> failures) {
        // A blank value counts as unset, just like a missing one.
        if (System.getenv("LORLATO_USER_HOME") == null || System.getenv("LORLATO_USER_HOME").isBlank()) {
            System.out.println("rule packages: skipped (LORLATO_USER_HOME is not set to a folder of this run)");
            return;
        }
        // The draft must be a folder with manifest.json at its root.
        if (draft == null || !Files.isRegularFile(draft.resolve("manifest.json"))) {
            failures.add("rule packages: no validated Bug2Rule draft with a manifest.json to import");
            return;
        }
        try {
            // The active package is captured first, so the rollback can be compared against it.
            String before = RulePackages.active(RulePackages.status(project, monitor));
            // Without LOCAL_DRAFT trust the unsigned draft must be refused for
            // its signature alone ...
            Messages.GenericResult refused = RulePackages.importPackage(project, draft, false, monitor);
            System.out.println("rule packages: before: " + before + "; import without LOCAL_DRAFT -> ok="
                    + refused.ok + " " + refused.message + ", refused for the signature alone="
                    + RulePackages.unsignedOnly(refused));
            // The import must fail, and fail only because the draft is unsigned.
            if (refused.ok || !RulePackages.unsignedOnly(refused)) {
                failures.add("rule packages: the unsigned draft is not refused for its signature alone");
            }
            // ... and imports with it.
            Messages.GenericResult imported = RulePackages.importPackage(project, draft, true, monitor);
            // The status is read again, so the new active package is what gets checked.
            String active = RulePackages.active(RulePackages.status(project, monitor));
            System.out.println("rule packages: import as LOCAL_DRAFT -> ok=" + imported.ok
                    + " trust=" + imported.data.get("trust") + "; active: " + active);
            // A successful import is not enough: the trust must be LOCAL_DRAFT and the active
            // package text must carry "(LOCAL_DRAFT)".
            if (!imported.ok || !"LOCAL_DRAFT".equals(imported.data.get("trust"))
                    || !active.contains("(LOCAL_DRAFT)")) {
                failures.add("rule packages: the draft is not imported and activated as LOCAL_DRAFT: "
                        + RulePackages.issues(RulePackages.report(imported.data.get("report")), 12));
            }
            // The rollback contract: the previously active package returns.
            ValidationReport rolledBack = RulePackages.rollback(project, monitor);
            String after = RulePackages.active(RulePackages.status(project, monitor));
            System.out.println("rule packages: rollback -> ok=" + rolledBack.ok + "; active: " + after);
            // The active package text after the rollback must equal the text captured before the
            // imports, character for character.
            if (!rolledBack.ok || !after.equals(before)) {
                failures.add("rule packages: the rollback did not restore " + before + " (active: " + after + ")");
            }
        } catch (CoreException e) {
            failures.add("rule packages: " + e.getStatus().getMessage());
        }
    }

    /**
     * Generates one wizard input through the wizard's own request builder and
     * prints the wizard's text view of the result.
     */
    private static Messages.GenericResult generate(IProject project, Bug2RuleWizard.Input in,
            IProgressMonitor monitor) throws CoreException {
        Messages.GenericResult r = Bug2RuleWizard.generate(project,
                Bug2RuleWizard.generateParams(project.getName(), in), monitor);
        // The project's file-system location is used only to shorten the printed draft path.
        Path projectDir = project.getLocation().toFile().toPath();
        Object draft = r.data.get("draft");
        Path path = draft == null ? null : Path.of(draft.toString());
        System.out.println("bug2rule: " + in.caseId + " -> ok=" + r.ok + " state=" + r.data.get("state")
                + " template=" + r.data.getOrDefault("template", "-") + " decision="
                + r.data.getOrDefault("decision", "-") + " draft=" + (path == null ? "-"
                : (path.startsWith(projectDir) ? projectDir.relativize(path) : path)));
        // Each line of the wizard's text view is printed with a "bug2rule:   | " prefix.
        for (String line : Bug2RuleWizard.resultText(r).split("\n")) {
            System.out.println("bug2rule:   | " + line);
        }
        return r;
    }

    /**
     * Builds one "ruleId passed/total" entry per rule test report, where total counts passed,
     * failed, skipped and errored tests; 3 passed and 1 failed gives "3/4". A null report gives an
     * empty list.
     */
    private static List<String> tests(ValidationReport report) {
        List<String> out = new ArrayList<>();
        if (report != null) {
            for (RuleTestReport t : report.testReports) {
                out.add(t.ruleId + " " + t.passedCount + "/"
                        + (t.passedCount + t.failedCount + t.skippedCount + t.errorCount));
            }
        }
        return out;
    }

    /**
     * Records the total work, the work done and the distinct sub-tasks that
     * the review reports to its progress monitor.
     */
    private static final class RecordingMonitor extends NullProgressMonitor {
        /**
         * Set by the last beginTask call; it stays 0 if the review never begins a task.
         */
        private int total;
        /**
         * A double, because internalWorked takes fractional work; worked(int) goes through
         * internalWorked as well.
         */
        private double worked;
        private final List<String> subTasks = new ArrayList<>();

        @Override
        public void beginTask(String name, int totalWork) {
            // Each beginTask replaces the total rather than adding to it.
            total = totalWork;
        }

        @Override
        public void worked(int work) {
            internalWorked(work);
        }

        @Override
        public void internalWorked(double work) {
            worked += work;
        }

        @Override
        public void subTask(String name) {
            // Null, empty and immediately repeated names are dropped, so A, A, B, A records A, B,
            // A.
            if (name != null && !name.isEmpty() && (subTasks.isEmpty()
                    || !subTasks.get(subTasks.size() - 1).equals(name))) {
                subTasks.add(name);
            }
        }

        String summary() {
            // Lists with more than 8 steps are shortened to the first 4, "...", and the last 3.
            // Ten steps print s1 > s2 > s3 > s4 > ... > s8 > s9 > s10.
            List<String> shown = subTasks.size() <= 8 ? subTasks
                    : List.of(String.join(" > ", subTasks.subList(0, 4)), "...",
                            String.join(" > ", subTasks.subList(subTasks.size() - 3, subTasks.size())));
            // The work done is rounded, so 99.6 of 100 prints as "100/100", and the step count is
            // always the full count.
            return Math.round(worked) + "/" + total + " in " + subTasks.size() + " steps: "
                    + String.join(" > ", shown);
        }
    }

    /**
     * Writes the markers as hand-built JSON, one row per marker, under the source folder's name. A
     * missing ruleId or fingerprint is written as null, and a missing offset or line as -1.
     */
    private static void writeDump(Path file, String projectName, IMarker[] markers) throws IOException {
        List<String> rows = new ArrayList<>();
        for (IMarker marker : markers) {
            rows.add(String.format(
                    "    {\"ruleId\": %s, \"path\": %s, \"startOffset\": %d, \"endOffset\": %d, "
                            + "\"startLine\": %d, \"fingerprint\": %s}",
                    json(marker.getAttribute("ruleId", null)),
                    json(marker.getResource().getProjectRelativePath().toString()),
                    Integer.valueOf(marker.getAttribute(IMarker.CHAR_START, -1)),
                    Integer.valueOf(marker.getAttribute(IMarker.CHAR_END, -1)),
                    Integer.valueOf(marker.getAttribute(IMarker.LINE_NUMBER, -1)),
                    json(marker.getAttribute("fingerprint", null))));
        }
        // The rows are sorted as strings, so the file does not depend on marker order. Every row
        // begins with the same prefix, so the ruleId text decides the order first.
        rows.sort(null);
        // The client label falls back to "eclipse ?" when eclipse.buildId is not set.
        String client = "eclipse " + System.getProperty("eclipse.buildId", "?");
        String text = "{\n  \"client\": " + json(client) + ",\n  \"projects\": {\n  " + json(projectName)
                + ": [\n" + String.join(",\n", rows) + "\n  ]}\n}\n";
        // Missing parent folders are created. getParent is null only for a root path.
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    private static String json(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"':
                case '\\':
                    b.append('\\').append(c);
                    break;
                default:
                    if (c < 0x20) {
                        b.append(String.format("\\u%04x", Integer.valueOf(c)));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.append('"').toString();
    }

    /**
     * Nothing to release here; the engine is stopped and the workspace saved at the end of start.
     */
    @Override
    public void stop() {
    }

    /**
     * Files.walk lists each folder before its contents, so target folders exist before files are
     * copied into them. The source root itself maps to dst, and files already in dst are left
     * untouched.
     */
    private static void copy(Path src, Path dst) throws IOException {
        try (Stream<Path> stream = Files.walk(src)) {
            for (Path path : stream.collect(Collectors.toList())) {
                // Resolving the relative part as a string lets src and dst come from different
                // file system providers.
                Path target = dst.resolve(src.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else if (!Files.exists(target)) {
                    Files.copy(path, target);
                }
            }
        }
    }
}
