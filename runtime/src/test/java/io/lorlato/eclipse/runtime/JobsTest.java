package io.lorlato.eclipse.runtime;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs the plug-in's two applications do not reach, driven in the assembled Eclipse by the test bundle's
 * application (io.lorlato.eclipse.tests.JobsApplication, runtime/src/test/bundle) the way a user drives them.
 * One Eclipse run does them all on an SVN working copy; each test reads the line its job printed.
 */
class JobsTest {

    private static final String ORDERS = """
            package demo;

            public class Orders {
                boolean approved(String status) {
                    return status == "APPROVED";
                }

                Object[] pair(Object a, Object b) {
                    return new Object[] {a, b, a};
                }

                void pause() throws InterruptedException {
                    Thread.sleep(500);
                }

                boolean shipped(String s) {
                    return s == "SHIPPED";
                }
            }
            """;

    /** A new version of the built-in package with one rule, now a warning, to import from the Rules view. */
    private static final String PACKAGE = """
            {"packageId": "lorlato-java", "packageVersion": "1.1.0", "rules": [{"id": "SR-JAVA-STRING-EQ-001",
              "ruleVersion": "1.1.0", "title": "String compared with == or != against a literal", "severity": "WARNING",
              "group": "GENERAL", "pattern": "[\\\\w$.]+\\\\s*[!=]=\\\\s*\\"[^\\"]*\\"",
              "message": {"summary": "A String is compared by reference with a string literal"}}]}
            """;

    private static Eclipse.Run run;

    @BeforeAll
    static void driveTheJobs(@TempDir Path tmp) throws Exception {
        // r1 has the == comparison of the shipped state, r2 fixes it: the history New Rule from SVN reads.
        Path src = Files.createDirectories(tmp.resolve("import/src/demo"));
        Files.writeString(src.resolve("Orders.java"), ORDERS);
        Files.writeString(src.resolve("Other.java"), "package demo;\n\npublic class Other {\n"
                + "    boolean open(String state) {\n        return state != \"CLOSED\";\n    }\n}\n");
        String url = "file://" + tmp.resolve("repo");
        Eclipse.sh(tmp, "svnadmin", "create", "repo");
        Eclipse.sh(tmp, "svn", "import", "-q", "-m", "orders", "import", url + "/trunk");
        Eclipse.sh(tmp, "svn", "checkout", "-q", url + "/trunk", "wc");
        Path orders = tmp.resolve("wc/src/demo/Orders.java");
        Files.writeString(orders, ORDERS.replace("s == \"SHIPPED\"", "\"SHIPPED\".equals(s)"));
        Eclipse.sh(tmp, "svn", "commit", "-q", "-m", "compare the shipped state by content", "wc");
        Eclipse.sh(tmp, "svn", "update", "-q", "wc");
        Files.writeString(Files.createDirectories(tmp.resolve("package")).resolve("manifest.json"), PACKAGE);
        // A package of one more rule, which the stored result has no findings of.
        Files.writeString(Files.createDirectories(tmp.resolve("unused")).resolve("manifest.json"),
                PACKAGE.replace("lorlato-java", "lorlato-unused").replace("STRING-EQ", "UNUSED"));

        // The test bundle is installed next to the others through a private configuration.
        Path jar = bundle(tmp.resolve("io.lorlato.eclipse.tests.jar"));
        Path config = Files.createDirectories(tmp.resolve("configuration"));
        String ini = Files.readString(Eclipse.ROOT.resolve("runtime/target/eclipse/configuration/config.ini"));
        Files.writeString(config.resolve("config.ini"),
                ini.replaceFirst("osgi\\.bundles=", "osgi.bundles=reference:file:" + jar + ",\\\\\n  "));
        // GTK's file chooser records the files chosen under XDG_DATA_HOME: kept out of the home folder too.
        run = Eclipse.run(tmp.resolve("workspace"), Map.of("XDG_DATA_HOME", tmp.toString(),
                "LORLATO_USER_HOME", Files.createDirectories(tmp.resolve("home")).toString()),
                // bin/lorlato-eclipse names the runtime's configuration first; the later one wins.
                "-configuration", config.toString(), "-application", "io.lorlato.eclipse.tests.jobs",
                "-project", tmp.resolve("wc").toString(), "-scratch", tmp.toString(),
                "-package", tmp.resolve("package").toString());
    }

    /** Packs runtime/src/test/bundle with the compiled io.lorlato.eclipse.tests classes. */
    private static Path bundle(Path jar) throws Exception {
        Path sources = Eclipse.ROOT.resolve("runtime/src/test/bundle");
        Path classes = Path.of(JobsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Manifest manifest;
        try (var in = Files.newInputStream(sources.resolve("META-INF/MANIFEST.MF"))) {
            manifest = new Manifest(in);
        }
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file, manifest);
             Stream<Path> walk = Files.walk(classes.resolve("io/lorlato/eclipse/tests"))) {
            out.putNextEntry(new ZipEntry("plugin.xml"));
            out.write(Files.readAllBytes(sources.resolve("plugin.xml")));
            for (Path c : walk.filter(Files::isRegularFile).toList()) {
                out.putNextEntry(new ZipEntry(classes.relativize(c).toString()));
                out.write(Files.readAllBytes(c));
            }
        }
        return jar;
    }

    /** The one line the job printed, which must match the pattern; its groups for further checks. */
    private static Matcher line(String job, String regex) {
        List<String> lines = run.lines(job + ": ");
        assertEquals(1, lines.size(), job + " printed " + lines);
        Matcher m = Pattern.compile(regex).matcher(lines.get(0).substring(job.length() + 2));
        assertTrue(m.matches(), lines.get(0) + "\n  does not match " + regex);
        return m;
    }

    @Test
    void showFindingsOpensTheView() {
        line("show findings", "view shown false -> true");
    }

    @Test
    void clearRemovesTheMarkersAndTheStoredResult() {
        line("clear", "markers [1-9]\\d* -> 0, result dropped true, .*");
    }

    @Test
    void doubleClickOpensTheEditorAtTheFinding() {
        line("double-click", "opened Orders\\.java (\\[\\d+,\\d+\\)), the finding at \\1");
    }

    @Test
    void copyFingerprintPutsItOnTheClipboard() {
        line("copy fingerprint", "clipboard holds the finding's fingerprint true");
    }

    @Test
    void feedbackComesBackAsTheFindingsVerdict() {
        line("feedback", "FALSE_POSITIVE chosen; after the next review .*: FALSE_POSITIVE;"
                + " without a path, details shown without error true");
    }

    @Test
    void suppressionCommentTakesTheFindingOutOnceSaved() {
        line("suppress", "inserted \"// lorlato:suppress SR-JAVA-STRING-EQ-001 .*legacy callers.*2099-12-31.*\";"
                + " after saving, markers of the rule 2 -> 1");
    }

    /** A folder with nothing reviewable starts no review of its project; one with Java files reviews them. */
    @Test
    void reviewOfAFolder() {
        line("review folder", "docs/ holding notes\\.txt -> 0 review\\(s\\), markers 0; src/demo/ -> 1 review\\(s\\),"
                + " markers [1-9]\\d*");
    }

    /** SaveTrigger: one review once a burst of saves settles, none past the file cap, none when turned off. */
    @Test
    void reviewOnSave() {
        assertAll(() -> {
            Matcher m = line("save", "2 saves -> 1 review\\(s\\), started (\\d+) ms after the last save began"
                    + " \\(debounce 2000\\), markers (\\d+) -> (\\d+)");
            assertTrue(Integer.parseInt(m.group(1)) >= 2000, "the review did not wait for the debounce");
            assertEquals(Integer.parseInt(m.group(2)) + 1, Integer.parseInt(m.group(3)), "the saved == is not marked");
        }, () -> line("save cap", ".* with the cap at 1 -> 0 review\\(s\\)"),
            () -> line("save off", ".* off -> 0 review\\(s\\)"));
    }

    @Test
    void rulesViewRefreshListsTheRules() {
        line("rules view", "Refresh lists 0 -> 8 rules; active lorlato-java@1\\.0\\.0 \\(BUILTIN\\)");
    }

    @Test
    void rulesPageOverridesReachTheNextReview() {
        line("rules page", "SR-JAVA-ARRAY-001 unchecked -> markers 1 -> 0; SR-JAVA-STRING-EQ-001 set to Info"
                + " -> marker severities \\[0(, 0)*\\]; SR-JAVA-SLEEP-001 minDigits=3 -> markers 0 -> 1");
    }

    @Test
    void settingsExportThenImportRestoresThem() {
        line("settings", "Export wrote 13 settings, debounceMillis=1234; Import of that file set debounceMillis"
                + " 999 -> 1234");
    }

    @Test
    void languageSwitchRelabelsViewsAndCommands() {
        line("language", "zh after choosing 中文 shows \\[LorlaTo .*\\]; the Chinese texts true;"
                + " the engine stopped, FAILED on the way false, the findings STALE false");
    }

    @Test
    void rulesChangedReviewsTheAffectedFilesAgain() {
        line("rules changed", "Import of lorlato-java 1\\.1\\.0 -> [1-9] review\\(s\\) without a command;"
                + " SR-JAVA-ARRAY-001 markers 1 -> 0, SR-JAVA-STRING-EQ-001 severities \\[2(, 2)*\\] -> \\[1(, 1)*\\];"
                + " import of a rule without findings -> 0 review\\(s\\), the findings STALE true");
    }

    @Test
    void newRuleFromSvnHistoryFillsTheWizard() {
        line("svn rule", "the wizard's faulty code has s == \"SHIPPED\" true, its correct code has"
                + " \"SHIPPED\".equals\\(s\\) true");
    }
}
