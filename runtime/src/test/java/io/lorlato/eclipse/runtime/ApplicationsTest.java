package io.lorlato.eclipse.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The plug-in's own applications in the assembled Eclipse: the headless diagnostics and the UI snapshots, run once
 * on a sample project kept in a local SVN repository (r1 adds it, r2 changes Orders.java, and the working copy
 * fixes one finding and adds another).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ApplicationsTest {

    private static final String ORDERS = "package shop;\n\npublic class Orders {\n"
            + "    public boolean approved(String status) {\n        return status == \"APPROVED\";\n    }\n\n"
            + "    public Object[] pair(Object a, Object b) {\n        return new Object[] {a, b, a};\n    }\n\n"
            + "    public boolean ship(String status) {\n        return approved(status)%s;\n    }\n}\n";
    private static final String UTIL = "package shop;\n\npublic class Util {\n"
            + "    public static int twice(int n) {\n        return n * 2;\n    }\n%s}\n";
    private static final String HASH = "\n    public static Object digest() throws Exception {\n"
            + "        return java.security.MessageDigest.getInstance(\"MD5\");\n    }\n";

    private Path tmp;
    private Path shots;
    private Eclipse.Run diagnostics;
    /** The plug-in's preferences file as the diagnostics left it. */
    private String settingsAfter;
    private Eclipse.Run reviews;
    private Eclipse.Run wizard;
    private Eclipse.Run history;
    private Eclipse.Run preferences;

    @BeforeAll
    void runApplications() throws Exception {
        tmp = Files.createTempDirectory("lorlato-e2e");
        Path wc = sample(tmp);
        Path ws = tmp.resolve("workspace");
        Map<String, String> env = Map.of("LORLATO_USER_HOME", tmp.resolve("home").toString());
        // The user's own settings, which the diagnostics' settings check changes for its reviews.
        Path settings = Files.createDirectories(ws.resolve(".metadata/.plugins/org.eclipse.core.runtime/.settings"))
                .resolve("io.lorlato.eclipse.prefs");
        Files.writeString(settings, "exclude=**/generated/**\nruleGroupGeneral=true\n"
                + "ruleSettings={\"SR-JAVA-SLEEP-001\"\\:{\"severity\"\\:\"INFO\"}}\n");
        diagnostics = Eclipse.run(ws, env, "-application", "io.lorlato.eclipse.diagnostics", "-project", wc.toString(),
                "-expect", "2", "-dump", tmp.resolve("dump.json").toString(),
                "-report", tmp.resolve("report.html").toString(), "-svnHistory", "-svnChanges");
        // Eclipse deletes the file once the node holds nothing.
        settingsAfter = Files.exists(settings) ? Files.readString(settings) : "";
        // The snapshot application makes one extra capture a run, so each job gets its own run on the project
        // the diagnostics left in the workspace.
        shots = Files.createDirectories(tmp.resolve("shots"));
        reviews = snapshot(ws, env, "-menuReview", shots.toString(), "-viewReview", png("view"),
                "-viewMode", "SVN_BASE_TO_SNAPSHOT");
        wizard = snapshot(ws, env, "-bug2rule", shots.resolve("b2r").toString(), "-select", "status == \"APPROVED\"",
                "-fix", "\"APPROVED\".equals(status)");
        history = snapshot(ws, env, "-svnHistory", png("svn"));
        preferences = snapshot(ws, env, "-prefs", shots.resolve("prefs").toString());
    }

    private Eclipse.Run snapshot(Path ws, Map<String, String> env, String... more) throws Exception {
        List<String> args = new java.util.ArrayList<>(List.of("-application", "io.lorlato.eclipse.uiSnapshot",
                "-project", "sr-diagnostics-shop", "-file", "src/main/java/shop/Orders.java", "-out", png("workbench")));
        args.addAll(List.of(more));
        return Eclipse.run(ws, env, args.toArray(String[]::new));
    }

    private String png(String name) {
        return shots.resolve(name + ".png").toString();
    }

    /** A checkout of a new repository: r1 adds the project, r2 changes Orders.java, then local edits. */
    private static Path sample(Path tmp) throws Exception {
        Path repo = tmp.resolve("repo");
        Eclipse.sh(tmp, "svnadmin", "create", repo.toString());
        Path wc = tmp.resolve("shop");
        Eclipse.sh(tmp, "svn", "checkout", "-q", "file://" + repo, wc.toString());
        Path orders = write(wc, "src/main/java/shop/Orders.java", ORDERS.formatted(""));
        Path util = write(wc, "src/main/java/shop/Util.java", UTIL.formatted(""));
        write(wc, "src/test/java/shop/OrdersTest.java", "package shop;\n\nclass OrdersTest {\n}\n");
        Eclipse.sh(wc, "svn", "add", "-q", "src");
        Eclipse.sh(wc, "svn", "commit", "-q", "-m", "Orders and their helpers");
        Files.writeString(orders, ORDERS.formatted(" && !status.isEmpty()"));
        Eclipse.sh(wc, "svn", "commit", "-q", "-m", "Ship only a known status");
        Eclipse.sh(wc, "svn", "update", "-q");
        Files.writeString(orders, ORDERS.formatted(" && !status.isEmpty()").replace("{a, b, a}", "{a, b}"));
        Files.writeString(util, UTIL.formatted(HASH));
        return wc;
    }

    private static Path write(Path root, String path, String text) throws Exception {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    @Test
    void diagnosticsPassEveryCheck() {
        assertEquals(List.of(), diagnostics.lines("FAILED"));
        assertTrue(diagnostics.out().lines().anyMatch("OK"::equals), "OK");
        assertEquals(0, diagnostics.exit());
    }

    @Test
    void diagnosticsGiveTheUsersSettingsBack() {
        assertTrue(settingsAfter.contains("exclude=**/generated/**") && settingsAfter.contains("ruleGroupGeneral=true")
                && settingsAfter.contains("SR-JAVA-SLEEP-001") && settingsAfter.contains("INFO"), settingsAfter);
    }

    @Test
    void reviewMarksTheFindingsAndWritesTheReport() throws Exception {
        assertTrue(diagnostics.lines("review: COMPLETED").size() == 1, "review line");
        List<String> markers = diagnostics.lines("marker: ");
        assertTrue(markers.stream().anyMatch(m -> m.startsWith("marker: src/main/java/shop/Orders.java:5 ")
                && m.contains("[SR-JAVA-STRING-EQ-001]")), "string comparison marker on line 5");
        assertTrue(markers.stream().anyMatch(m -> m.startsWith("marker: src/main/java/shop/Util.java:")
                && m.contains("[SR-JAVA-HASH-001]")), "MD5 marker");
        String dump = Files.readString(tmp.resolve("dump.json"));
        assertTrue(dump.contains("SR-JAVA-HASH-001") && dump.contains("fingerprint"), dump);
        assertTrue(Files.readString(tmp.resolve("report.html")).contains("SR-JAVA-STRING-EQ-001"), "report");
        assertTrue(diagnostics.out().contains("report: saved as lorlato-report-sr-diagnostics-shop-"), "report name");
    }

    @Test
    void markersUseTheAnnotationTypesAndIcons() {
        for (String severity : List.of("info", "warning", "error")) {
            assertTrue(diagnostics.out().contains("annotation: " + severity + " -> io.lorlato.eclipse.annotation."
                    + severity + " icon 16px/32px"), severity);
        }
    }

    @Test
    void menuAndViewReviewsShowTheFindings() {
        assertEquals(0, reviews.exit());
        assertTrue(reviews.lines("menu review report: ").stream().anyMatch(l -> l.endsWith(".html")), "menu report");
        assertTrue(reviews.out().contains("editor annotation: io.lorlato.eclipse.annotation.error [SR-JAVA-STRING-EQ-001]"),
                "annotation in the editor");
        // The SVN review from the view lists the new MD5 finding and the array finding the working copy fixed.
        String after = reviews.lines("view review: after, shown again: ").get(0);
        assertTrue(after.contains(": 1 listed; Resolved since the older revision (1): 1 rows;"), after);
    }

    @Test
    void bug2RuleWizardCompletesTheMethodAndSuggestsTheTemplate() {
        assertEquals(0, wizard.exit());
        String code = wizard.lines("bug2rule code page: ").get(0);
        assertTrue(code.contains("widened to the method approved (lines 4-6)"), code);
        String rule = wizard.lines("bug2rule rule page: ").get(0);
        assertTrue(rule.contains("JAVA_EXPRESSION_REFERENCE_COMPARISON"), rule);
    }

    @Test
    void historyDialogShowsTheChangedCodeOfTheLastCommit() {
        String state = history.lines("svn history dialog: ").get(0);
        assertTrue(state.contains("commits=2 revision=2 file=src/main/java/shop/Orders.java")
                && state.contains("changes=[shop.Orders#ship(String)]") && state.endsWith(" error=null"), state);
    }

    @Test
    void preferencePagesApplyTheReviewLevels() {
        assertTrue(preferences.out().contains("levels: only the Quick card's radio button is selected true"), "quick");
        assertTrue(preferences.out().contains("levels: Quick applied at once true, Details page shows 10 files per save"
                + " true, Cancel restored true"), "levels");
        assertTrue(preferences.out().contains("levels: Thorough kept after OK true"), "thorough");
        for (String page : List.of("rules", "main", "details")) {
            assertTrue(Files.isRegularFile(shots.resolve("prefs-" + page + ".png")), page);
        }
    }
}
