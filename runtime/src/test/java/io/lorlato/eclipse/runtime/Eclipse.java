package io.lorlato.eclipse.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts the assembled Eclipse through bin/lorlato-eclipse, as a user does, and keeps what it printed.
 * Without a display the run goes under xvfb-run.
 */
final class Eclipse {

    static final Path ROOT = Path.of(System.getProperty("lorlato.root", "..")).toAbsolutePath().normalize();

    /** The exit code and the whole output (stdout and stderr) of one run. */
    record Run(int exit, String out) {
        List<String> lines(String prefix) {
            return out.lines().filter(l -> l.startsWith(prefix)).toList();
        }
    }

    private Eclipse() {
    }

    static Run run(Path workspace, Map<String, String> env, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        if (System.getenv("DISPLAY") == null) {
            cmd.addAll(List.of("xvfb-run", "-a", "-s", "-screen 0 1280x900x24"));
        }
        cmd.add(ROOT.resolve("bin/lorlato-eclipse").toString());
        cmd.addAll(List.of("-data", workspace.toString()));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().putAll(env);
        Path log = Files.createTempFile("eclipse", ".log");
        pb.redirectOutput(log.toFile());
        Process p = pb.start();
        if (!p.waitFor(10, TimeUnit.MINUTES)) {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        }
        String out = Files.readString(log, StandardCharsets.UTF_8);
        // Shown in the surefire report, so a failing assertion can be read against the run.
        System.out.println(out);
        return new Run(p.exitValue(), out);
    }

    /** Runs a command and fails on a non-zero exit; for svn and svnadmin. */
    static String sh(Path dir, String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", cmd) + ": " + out);
        }
        return out;
    }
}
