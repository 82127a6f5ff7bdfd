/*
 * Builds fake Java homes in a temporary directory, each with or without a release file, and checks
 * that JavaLocator.version reads the feature release from it.
 */
package io.lorlato.eclipse.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Whether a Java home can run the engine depends on the feature release its release file names. */
class JavaLocatorTest {

    private static Path home(Path dir, String name, String release) throws Exception {
        Path home = Files.createDirectories(dir.resolve(name));
        // A null release leaves the home without any release file.
        if (release != null) {
            Files.writeString(home.resolve("release"), release);
        }
        return home;
    }

    @Test
    void versionIsTheFeatureReleaseOfTheReleaseFile(@TempDir Path dir) throws Exception {
        assertEquals(17, JavaLocator.version(home(dir, "jdk17",
                "IMPLEMENTOR=\"Eclipse Adoptium\"\nJAVA_VERSION=\"17.0.2\"\nJAVA_VERSION_DATE=\"2022-01-18\"\n")));
        // The legacy "1.8.0_392" form maps to 8, not 1.
        assertEquals(8, JavaLocator.version(home(dir, "jdk8", "JAVA_VERSION=\"1.8.0_392\"\n")));
        // Only JAVA_VERSION is read: another key, or no release file at all, gives 0.
        assertEquals(0, JavaLocator.version(home(dir, "odd", "JAVA_RUNTIME_VERSION=\"17.0.2+8\"\n")));
        assertEquals(0, JavaLocator.version(home(dir, "none", null)));
        // The running JVM's own home must give the same feature release as Runtime.version().
        assertEquals(Runtime.version().feature(), JavaLocator.version(Path.of(System.getProperty("java.home"))));
    }
}
