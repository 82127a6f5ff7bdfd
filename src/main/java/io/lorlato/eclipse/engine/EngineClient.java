package io.lorlato.eclipse.engine;

import io.lorlato.api.protocol.JsonRpcConnection;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.api.protocol.RpcException;
import io.lorlato.eclipse.Activator;
import io.lorlato.eclipse.Preferences;
import io.lorlato.eclipse.ui.Texts;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

/**
 * Owns the engine JVM process and the JSON-RPC connection to it. The engine classpath is taken from
 * the plugin's {@code engine} directory; the process is kept alive across reviews.
 */
public final class EngineClient {

    public enum State { STOPPED, STARTING, READY, FAILED }

    private final Bundle bundle;
    /**
     * Keyed by project name; the value is the JSON form of the last successful project/open
     * params. It is cleared on every restart and in destroy(), because a new engine process has no
     * projects open.
     */
    private final Map<String, String> openProjects = new ConcurrentHashMap<>();
    private final List<Consumer<Messages.RulesChanged>> rulesListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<State>> stateListeners = new CopyOnWriteArrayList<>();
    /** Latest {@code $/progress} update per in-flight request id. */
    private final Map<String, AtomicReference<Messages.Progress>> progress = new ConcurrentHashMap<>();

    /**
     * Volatile because state is read without the lock by openProject, start, outdated and the
     * preference page.
     */
    private volatile State state = State.STOPPED;
    private volatile String lastError;
    /**
     * Set by the stderr pump thread and read by memoryHint(); reset before each launch.
     */
    private volatile boolean outOfMemory;
    private volatile String startedWith;

    /**
     * process, rpc, initializeResult and generation are written only inside synchronized
     * ensureStarted() and stop().
     */
    private Process process;
    private JsonRpcConnection rpc;
    private Messages.InitializeResult initializeResult;
    private long generation;

    public EngineClient(Bundle bundle) {
        this.bundle = bundle;
    }

    public State state() {
        return state;
    }

    public String lastError() {
        return lastError;
    }

    public Messages.InitializeResult info() {
        return initializeResult;
    }

    /** Monotonic server generation; increments on every successful (re)start. */
    public synchronized long generation() {
        return generation;
    }

    public void addRulesChangedListener(Consumer<Messages.RulesChanged> l) {
        rulesListeners.add(l);
    }

    public void addStateListener(Consumer<State> l) {
        stateListeners.add(l);
    }

    /**
     * Listeners run on the caller's thread, which can be the process-exit callback thread.
     */
    private void setState(State s) {
        state = s;
        stateListeners.forEach(l -> l.accept(s));
    }

    /** Starts the engine process and performs the {@code initialize} handshake if needed. */
    private synchronized JsonRpcConnection ensureStarted() throws CoreException {
        // The running engine is reused only when all four checks hold. A dead process or a closed
        // connection falls through to a full restart.
        if (state == State.READY && process != null && process.isAlive() && rpc != null && !rpc.isClosed()) {
            return rpc;
        }
        setState(State.STARTING);
        // A process left alive behind a closed connection is ended first, so each restart leaves
        // one engine JVM. STARTING is set before, so its exit is not taken for a failure.
        destroy();
        try {
            Path home = engineHome();
            Optional<Path> javaExe = JavaLocator.find();
            if (javaExe.isEmpty()) {
                throw fail(Texts.get("engine.noJava"), null);
            }
            List<String> cmd = new ArrayList<>(List.of(
                    javaExe.get().toString(),
                    "-Xmx" + Preferences.engineHeapMb() + "m",
                    "-XX:+ExitOnOutOfMemoryError",
                    "-Dfile.encoding=UTF-8",
                    "-Dsmartreviewer.home=" + home,
                    "-cp", home.resolve("lib") + File.separator + "*",
                    "io.lorlato.cli.Main",
                    "--locale", Preferences.locale(),
                    "server", "--stdio"));
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // stderr is kept apart from stdout, which carries only JSON-RPC. pumpStderr drains it
            // so a full pipe buffer cannot stall the engine.
            pb.redirectError(ProcessBuilder.Redirect.PIPE);
            // Cleared so an OOM from a previous process does not show up in this one's exit
            // message.
            outOfMemory = false;
            // Recorded before launch; outdated() compares current preferences against it.
            startedWith = runtimeSettings();
            process = pb.start();
            pumpStderr(process);

            rpc = new JsonRpcConnection(process.getInputStream(), process.getOutputStream());
            // Notification handlers are registered before rpc.start().
            rpc.onNotification("rules/changed", params -> {
                Messages.RulesChanged msg = ProtocolJson.mapper().treeToValue(params, Messages.RulesChanged.class);
                rulesListeners.forEach(l -> l.accept(msg));
            });
            // Updates for ids with no waiting request are dropped. Only the newest update per id
            // is kept until the waiter picks it up.
            rpc.onNotification("$/progress", params -> {
                Messages.Progress p = ProtocolJson.mapper().treeToValue(params, Messages.Progress.class);
                AtomicReference<Messages.Progress> latest = p != null && p.requestId != null
                        ? progress.get(p.requestId) : null;
                if (latest != null) {
                    latest.set(p);
                }
            });
            rpc.onError(t -> Activator.log(IStatus.WARNING, "LorlaTo engine connection: " + t.getMessage(), null));
            rpc.start();

            Messages.InitializeParams init = new Messages.InitializeParams();
            init.protocolVersion = "1.0";
            init.clientName = "eclipse";
            init.clientVersion = bundle.getVersion() + " (Eclipse " + System.getProperty("eclipse.buildId", "?") + ")";
            init.locale = Preferences.locale();
            // The handshake is bounded to 60 s. A timeout lands in the catch below, which tears
            // the process down.
            initializeResult = rpc.request("initialize", init, Messages.InitializeResult.class)
                    .get(60, TimeUnit.SECONDS);
            // Cached descriptors belong to the old process, so every project gets a fresh
            // project/open. The generation bump lets callers detect the restart.
            openProjects.clear();
            generation++;

            // Captured so the exit hook can tell whether this process is still the current one.
            // Only an exit of the current process while READY marks the engine FAILED. If the
            // process dies before READY is set, the hook does nothing, and the next liveness check
            // in await() or ensureStarted() catches it.
            Process started = process;
            process.onExit().thenRun(() -> {
                if (started == process && state == State.READY) {
                    lastError = Texts.format("engine.exited", started.exitValue()) + memoryHint();
                    Activator.log(IStatus.WARNING, "LorlaTo " + lastError
                            + "; it will be restarted on the next review", null);
                    setState(State.FAILED);
                }
            });
            setState(State.READY);
            Activator.info("LorlaTo engine " + initializeResult.engineVersion
                    + " started with " + javaExe.get());
            return rpc;
        } catch (IOException | ExecutionException | TimeoutException e) {
            destroy();
            throw fail(Texts.format("engine.startFailed", e.getMessage()), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            destroy();
            throw fail("interrupted while starting the LorlaTo engine", e);
        }
    }

    /** Best-effort reason suffix when the engine JVM died on an out-of-memory error. */
    private String memoryHint() {
        // The leading space lets the hint be appended directly to an exit or stop message.
        return outOfMemory ? " " + Texts.format("engineOutOfMemory", Preferences.engineHeapMb()) : "";
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw fail(...)". It also
     * records lastError and moves to FAILED.
     */
    private CoreException fail(String message, Throwable t) {
        lastError = message;
        setState(State.FAILED);
        return new CoreException(new Status(IStatus.ERROR, "io.lorlato.eclipse", message, t));
    }

    /**
     * FileLocator.toFileURL gives a file: URL, extracting the directory if the bundle is packed.
     * The home is engine/ when it holds lib, else a subdirectory holding lib. Files.list has no
     * defined order, so with several candidates the pick is unspecified.
     */
    Path engineHome() throws IOException {
        URL entry = bundle.getEntry("engine");
        if (entry == null) {
            throw new IOException("engine distribution missing from the plugin");
        }
        Path dir = new File(FileLocator.toFileURL(entry).getPath()).toPath();
        if (Files.isDirectory(dir.resolve("lib"))) {
            return dir; // lib directly under engine/
        }
        // Otherwise the first subdirectory that contains lib is the engine home.
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> Files.isDirectory(p.resolve("lib")))
                    .findFirst()
                    .orElseThrow(() -> new IOException("engine distribution has no lib directory"));
        }
    }

    private void pumpStderr(Process p) {
        // A daemon thread, so it never keeps the IDE alive. It ends at EOF when the engine's
        // stderr closes.
        Thread t = new Thread(() -> {
            // Caps how many stderr lines are logged; the rest is still scanned for out-of-memory errors.
            int logged = 0;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.contains("OutOfMemoryError")) {
                        outOfMemory = true;
                    }
                    if (logged++ < 10_000) {
                        Activator.info(line);
                    }
                }
            } catch (IOException ignored) {
            }
        }, "lorlato-engine-stderr");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Ensures the engine is running and the project is open with the given model. Re-opening is a
     * no-op when the engine is ready and the model has not changed since the last {@code project/open}.
     */
    public void openProject(IProject project, Messages.ProjectOpenParams params, IProgressMonitor monitor)
            throws CoreException {
        // descriptorKey is the JSON of the whole params object, so any changed field forces a
        // re-open.
        String key = project.getName();
        String descriptorKey = String.valueOf(ProtocolJson.mapper().valueToTree(params));
        // The state check forces a re-open after the engine failed or stopped, even if the cache
        // entry is still present.
        if (descriptorKey.equals(openProjects.get(key)) && state == State.READY) {
            return;
        }
        start(monitor);
        subTask(monitor, Texts.format("progress.projectOpening", project.getName()));
        Messages.ProjectOpenResult r;
        try {
            r = request("project/open", params, Messages.ProjectOpenResult.class, monitor);
        } finally {
            subTask(monitor, "");
        }
        // Cached only after a successful open. A failure throws before this line, so the next call
        // retries.
        openProjects.put(key, descriptorKey);
        for (String w : r.warnings) {
            Activator.log(IStatus.INFO, "LorlaTo [" + project.getName() + "]: " + w, null);
        }
    }

    /** Sends one request; cancels it when {@code monitor} is cancelled. */
    public <T> T request(String method, Object params, Class<T> resultType, IProgressMonitor monitor)
            throws CoreException {
        // No progress relay for plain requests, so the tick does nothing.
        return await(method, params, resultType, monitor, () -> { });
    }

    /**
     * Sends one request under an id the caller supplies, relaying the engine's {@code $/progress}
     * updates for that id through {@code onProgress}.
     */
    public <T> T request(String method, Object params, Class<T> resultType, IProgressMonitor monitor,
            String requestId, Consumer<Messages.Progress> onProgress) throws CoreException {
        // Registered before the request is sent, so early updates for this id are kept. Ids must
        // be unique among concurrent requests: a duplicate would replace this entry, and whichever
        // call finishes first removes it.
        AtomicReference<Messages.Progress> latest = new AtomicReference<>();
        progress.put(requestId, latest);
        try {
            return await(method, params, resultType, monitor, () -> {
                // getAndSet(null) hands each update over at most once. Updates overwritten between
                // two ticks are never seen. onProgress runs on the waiting thread.
                Messages.Progress p = latest.getAndSet(null);
                if (p != null) {
                    onProgress.accept(p);
                }
            });
        } finally {
            // Removed even on failure, so later updates with this id are dropped by the
            // notification handler.
            progress.remove(requestId);
        }
    }

    /**
     * Starts the engine if it is not running yet. Lets callers show an "engine starting" phase
     * before the blocking {@code project/open}.
     */
    public JsonRpcConnection start(IProgressMonitor monitor) throws CoreException {
        // The "starting" subtask text is skipped when there is no monitor or the engine is already
        // up.
        if (monitor == null || state == State.READY) {
            return ensureStarted();
        }
        subTask(monitor, Texts.get("progress.engineStarting"));
        try {
            return ensureStarted();
        } finally {
            subTask(monitor, "");
        }
    }

    private static void subTask(IProgressMonitor monitor, String text) {
        if (monitor != null) {
            monitor.subTask(text);
        }
    }

    /** Waits for the response in short slices so {@code onTick} (progress relay) keeps flowing. */
    private <T> T await(String method, Object params, Class<T> resultType, IProgressMonitor monitor,
            Runnable onTick) throws CoreException {
        // start() may restart the engine, so the connection is fetched anew for every request.
        JsonRpcConnection c = start(monitor);
        CompletableFuture<T> f = c.request(method, params, resultType);
        // Polls in 100 ms slices. Each timeout relays progress, checks cancellation and checks
        // that the engine is still alive. A dead engine is reported within one slice instead of
        // waiting for a reply from a gone process.
        while (true) {
            try {
                return f.get(100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                onTick.run();
                if (monitor != null && monitor.isCanceled()) {
                    f.cancel(true);
                    throw new OperationCanceledException();
                }
                if (process == null || !process.isAlive()) {
                    throw fail(Texts.format("engine.stopped", method) + memoryHint(), null);
                }
            } catch (CancellationException e) {
                throw new OperationCanceledException();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                f.cancel(true);
                throw new OperationCanceledException();
            } catch (ExecutionException e) {
                // Engine errors are reported as "code: message"; any other cause as its toString.
                Throwable cause = e.getCause();
                String message = cause instanceof RpcException re
                        ? re.errorCode() + ": " + cause.getMessage() : String.valueOf(cause);
                throw new CoreException(new Status(IStatus.ERROR, "io.lorlato.eclipse", message, cause));
            }
        }
    }

    /** Settings the running engine was started with; a difference means it must be restarted. */
    public static String runtimeSettings() {
        // For example "/opt/jdk/bin/java|1024|en" for that executable, a 1024 MB heap and locale
        // en.
        return Preferences.javaExecutable() + "|" + Preferences.engineHeapMb() + "|" + Preferences.locale();
    }

    /** Whether the running engine was started under settings the preference page has since changed. */
    public boolean outdated() {
        String settings = startedWith;
        // Only a READY engine can be outdated; startedWith is null before the first start.
        return state == State.READY && settings != null && !settings.equals(runtimeSettings());
    }

    /** Asks the engine to exit and kills it if it does not comply promptly. */
    public synchronized void stop() {
        // STOPPED before the process ends, so the exit hook does not take this exit for a failure.
        setState(State.STOPPED);
        // Graceful shutdown waits up to 2 s for the reply, then sends exit. Failures are ignored
        // because destroy() follows regardless.
        if (rpc != null && !rpc.isClosed()) {
            try {
                rpc.request("shutdown", (Object) null).get(2, TimeUnit.SECONDS);
                rpc.notify("exit", null);
            } catch (Exception ignored) {
            }
        }
        destroy();
    }

    private void destroy() {
        if (rpc != null) {
            rpc.close();
        }
        if (process != null) {
            // Asks the process to terminate, then waits up to 2 s before a forced kill. On
            // interrupt it kills at once and restores the flag.
            process.destroy();
            try {
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                process.destroyForcibly();
            }
        }
        openProjects.clear();
    }
}
