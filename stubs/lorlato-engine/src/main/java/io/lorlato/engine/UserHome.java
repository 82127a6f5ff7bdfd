// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import java.nio.file.Path;

/**
 * The engine's per-user store: {@code $LORLATO_USER_HOME}, else {@code ~/.lorlato}. The variable lets a test
 * or a diagnostics run keep the real user's packages and records untouched.
 */
public final class UserHome {

    private UserHome() {
    }

    public static Path dir() {
        String env = System.getenv("LORLATO_USER_HOME");
        return env != null && !env.isBlank() ? Path.of(env)
                : Path.of(System.getProperty("user.home"), ".lorlato");
    }
}
