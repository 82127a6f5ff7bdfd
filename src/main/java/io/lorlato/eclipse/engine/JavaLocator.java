/*
 * Picks the java executable that launches the engine by building an ordered list of candidate JDK
 * homes and returning the first usable one. The homes are checked in this order: the preference
 * value, the running runtime when its feature release is at least 17, JAVA_HOME, then every VM
 * install configured in Eclipse. If the preference names an existing file, that file is returned
 * without any version check. A home qualifies only when bin/java (java.exe on Windows) exists and
 * version reports 17 or more.
 */
package io.lorlato.eclipse.engine;

import io.lorlato.eclipse.Preferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * Finds a Java 17+ runtime to run the engine on. The plugin's own runtime is only used when it is
 * already Java 17 or newer.
 */
public final class JavaLocator {

    /**
     * The optional "1." group lets old-style values such as JAVA_VERSION="1.8.0" give group 2 = 8
     * rather than 1, while "17.0.2" gives 17.
     */
    private static final Pattern RELEASE = Pattern.compile("JAVA_VERSION=\"(1\\.)?(\\d+)");
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
            .startsWith("windows");

    private JavaLocator() {
    }

    public static Optional<Path> find() {
        List<Path> homes = new ArrayList<>();
        String pref = Preferences.javaExecutable();
        if (pref != null && !pref.isBlank()) {
            Path p = Path.of(pref.trim());
            if (Files.isRegularFile(p)) {
                return Optional.of(p); // an explicitly chosen executable is used as is
            }
            homes.add(p);
        }
        if (Runtime.version().feature() >= 17) {
            homes.add(Path.of(System.getProperty("java.home")));
        }
        String env = System.getenv("JAVA_HOME");
        if (env != null && !env.isBlank()) {
            homes.add(Path.of(env));
        }
        // The Java runtimes configured in Eclipse.
        try {
            // A RuntimeException from the JDT launching lookup skips only the Eclipse-configured
            // runtimes; the candidates collected before it are still tried.
            for (IVMInstallType type : JavaRuntime.getVMInstallTypes()) {
                for (IVMInstall vm : type.getVMInstalls()) {
                    if (vm.getInstallLocation() != null) {
                        homes.add(vm.getInstallLocation().toPath());
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        for (Path home : homes) {
            Path javaExe = home.resolve("bin").resolve(WINDOWS ? "java.exe" : "java");
            // A home whose release file is missing or unreadable gets version 0, so it is skipped
            // even when bin/java exists.
            if (Files.isRegularFile(javaExe) && version(home) >= 17) {
                return Optional.of(javaExe);
            }
        }
        return Optional.empty();
    }

    /** Java feature release of a JDK home, read from its {@code release} file (0 when unknown). */
    static int version(Path home) {
        // The running runtime's home is compared after normalization and answered from
        // Runtime.version(), so its release file is never read.
        if (home.toAbsolutePath().normalize()
                .equals(Path.of(System.getProperty("java.home")).toAbsolutePath().normalize())) {
            return Runtime.version().feature();
        }
        Path release = home.resolve("release");
        if (!Files.isRegularFile(release)) {
            return 0;
        }
        try {
            // ISO-8859-1 maps every byte to a character, so decoding cannot fail on unexpected
            // bytes in the release file.
            Matcher m = RELEASE.matcher(Files.readString(release, StandardCharsets.ISO_8859_1));
            return m.find() ? Integer.parseInt(m.group(2)) : 0;
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    static String describe(Path javaExe) {
        // A null path is shown as "-". Otherwise the platform separators are turned into '/', so
        // C:\jdk\bin\java.exe becomes C:/jdk/bin/java.exe.
        return javaExe == null ? "-" : javaExe.toString().replace(File.separatorChar, '/');
    }
}
