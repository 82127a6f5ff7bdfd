// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api.protocol;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * JSON-RPC 2.0 over a pair of streams, framed as in LSP: {@code Content-Length: N\r\n\r\n} followed by N
 * bytes of UTF-8 JSON. Either end may send requests and notifications, so the same class serves the
 * plug-in (client) and the engine (server).
 *
 * <p>Threads: one daemon reader thread parses what arrives and completes the futures of responses, so
 * stages chained on them without an executor run there. Notification handlers run one at a time, in
 * arrival order, on a connection thread of their own, so a slow handler never holds up responses and
 * never runs on the thread that waits for one. Request handlers run on a pool, so requests overlap.</p>
 *
 * <p>A cancelled request future is forgotten (a late response is dropped) and the peer receives
 * {@code $/cancelRequest} with the id; a peer using this class interrupts the handler of that request
 * unless it registered a notification handler for {@code $/cancelRequest} itself.</p>
 */
public class JsonRpcConnection implements AutoCloseable {

    /** Handles a notification. It may throw, since handlers typically convert the params with Jackson. */
    @FunctionalInterface
    public interface NotificationHandler {
        void handle(JsonNode params) throws Exception;
    }

    /**
     * Answers a request. The return value becomes the result; an {@link RpcException} becomes an error
     * with its code, any other exception an internal error (-32603). The request id is not passed: a
     * method that reports progress carries the id it reports under in its params.
     */
    @FunctionalInterface
    public interface RequestHandler {
        Object handle(JsonNode params) throws Exception;
    }

    private static final int INVALID_REQUEST = -32600;
    private static final int METHOD_NOT_FOUND = -32601;
    private static final int INTERNAL_ERROR = -32603;
    private static final String CANCEL_METHOD = "$/cancelRequest";
    /** Longer header lines are cut; only stray output can be that long. */
    private static final int MAX_HEADER_LINE = 8192;

    private final ObjectMapper mapper = ProtocolJson.mapper();
    private final InputStream in;
    private final OutputStream out;
    /** Held for a whole message, so messages from concurrent senders never interleave. */
    private final Object writeLock = new Object();
    private final Map<String, NotificationHandler> notificationHandlers = new ConcurrentHashMap<>();
    private final Map<String, RequestHandler> requestHandlers = new ConcurrentHashMap<>();
    /** Requests sent and not answered yet, keyed by id text. */
    private final Map<String, Pending<?>> pending = new ConcurrentHashMap<>();
    /** Requests received whose handler has not finished, keyed by id text, so they can be cancelled. */
    private final Map<String, Call> running = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong();
    private final AtomicBoolean started = new AtomicBoolean();
    private final ExecutorService notificationThread =
            Executors.newSingleThreadExecutor(daemon("json-rpc-notification"));
    private final ExecutorService requestPool = Executors.newCachedThreadPool(daemon("json-rpc-request"));
    private volatile Consumer<? super Throwable> errorHandler = Throwable::printStackTrace;
    private volatile boolean closed;

    /** Nothing is read before {@link #start()}, so handlers can be registered first. */
    public JsonRpcConnection(InputStream in, OutputStream out) {
        // Headers are read byte by byte, which needs a buffer underneath.
        this.in = in instanceof BufferedInputStream ? in : new BufferedInputStream(in);
        this.out = out;
    }

    public void onNotification(String method, NotificationHandler handler) {
        notificationHandlers.put(method, handler);
    }

    public void onRequest(String method, RequestHandler handler) {
        requestHandlers.put(method, handler);
    }

    /**
     * Receives what cannot be handed to a caller: read and framing errors, failing notification
     * handlers, and unexpected exceptions of request handlers (which the peer also gets as an error).
     * The default prints them to stderr.
     */
    public void onError(Consumer<? super Throwable> handler) {
        errorHandler = handler;
    }

    /** Starts reading on a daemon thread; a second call does nothing. */
    public void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        Thread reader = new Thread(this::readLoop, "json-rpc-reader");
        // A daemon, so an open connection never keeps a JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Sends a request. The future completes with the result converted to {@code resultType}
     * ({@code JsonNode.class} gives the tree as it came), fails with an {@link RpcException} when the
     * peer answers with an error, and with an {@link IOException} when the message cannot be sent or the
     * connection ends first.
     */
    public <T> CompletableFuture<T> request(String method, Object params, Class<T> resultType) {
        CompletableFuture<T> future = new CompletableFuture<>();
        long id = nextId.incrementAndGet();
        String key = Long.toString(id);
        // Registered before sending, so even an immediate response finds it.
        pending.put(key, new Pending<>(future, resultType));
        // Cancelling the future is how a caller gives up: the entry goes, so a late response is dropped,
        // and the peer is told so it can stop working on the request.
        future.whenComplete((result, failure) -> {
            if (future.isCancelled() && pending.remove(key) != null) {
                cancelOnPeer(id);
            }
        });
        ObjectNode message = envelope();
        message.put("id", id);
        message.put("method", method);
        try {
            putParams(message, params);
            send(message);
        } catch (IOException | RuntimeException e) {
            // close() may have failed the future already; then it keeps that failure.
            if (pending.remove(key) != null) {
                future.completeExceptionally(e);
            }
        }
        return future;
    }

    /** A request whose result is returned as the JSON tree it came as. */
    public CompletableFuture<JsonNode> request(String method, Object params) {
        return request(method, params, JsonNode.class);
    }

    /**
     * Sends a notification.
     *
     * @throws UncheckedIOException when the connection is closed or the message cannot be written
     */
    public void notify(String method, Object params) {
        ObjectNode message = envelope();
        message.put("method", method);
        putParams(message, params);
        try {
            send(message);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** True once the input ended or {@link #close()} ran. */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes both streams, fails the requests still waiting and stops the handler threads. Safe to call
     * more than once and from a handler.
     */
    @Override
    public void close() {
        shutDown(new IOException("JSON-RPC connection closed"), true);
    }

    private void readLoop() {
        Exception end;
        try {
            byte[] body;
            while ((body = readFrame()) != null) {
                handleFrame(body);
            }
            end = new EOFException("JSON-RPC peer closed the connection");
        } catch (IOException e) {
            // After close() the read fails only because the stream was closed, which is no news.
            if (!closed) {
                report(e);
            }
            end = e;
        }
        // Graceful: notifications that arrived before the end, such as a final "exit", are still handled.
        shutDown(end, false);
    }

    /** @return the body of the next message, or null when the input ended between messages */
    private byte[] readFrame() throws IOException {
        int length = -1;
        while (true) {
            String line = readLine();
            if (line == null) {
                return null;
            }
            if (line.isEmpty()) {
                // A blank line ends the header only once a length was given; blank lines before it are
                // tolerated like other stray output.
                if (length >= 0) {
                    break;
                }
                continue;
            }
            int colon = line.indexOf(':');
            String name = colon < 0 ? "" : line.substring(0, colon).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                try {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    length = -1;
                }
                if (length < 0) {
                    // Without a length the next message boundary cannot be found, so reading stops.
                    throw new IOException("invalid JSON-RPC header: " + line);
                }
            } else if (!name.equalsIgnoreCase("Content-Type")) {
                // Stray output of the peer (a library logging to stdout) is skipped, not fatal.
                report(new IOException("skipped a line outside the JSON-RPC framing: " + line));
            }
        }
        byte[] body = in.readNBytes(length);
        if (body.length < length) {
            throw new EOFException("JSON-RPC input ended inside a message of " + length + " bytes");
        }
        return body;
    }

    /** One header line without its line end; null at the end of the input. */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                String text = line.toString(StandardCharsets.UTF_8);
                return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
            }
            if (line.size() < MAX_HEADER_LINE) {
                line.write(c);
            }
        }
        // A line cut off by the end of the input cannot start a message.
        return null;
    }

    private void handleFrame(byte[] body) {
        JsonNode message;
        try {
            message = mapper.readTree(body);
        } catch (IOException e) {
            // The framing is intact, so the next message can still be read.
            report(new IOException("unreadable JSON-RPC message: " + e.getMessage(), e));
            return;
        }
        try {
            dispatch(message);
        } catch (RuntimeException e) {
            // A handler pool shut down by a concurrent close() is expected then.
            if (!closed) {
                report(e);
            }
        }
    }

    private void dispatch(JsonNode message) {
        if (!(message instanceof ObjectNode)) {
            report(new IOException("not a JSON-RPC message object: " + message));
            return;
        }
        JsonNode id = message.get("id");
        JsonNode method = message.get("method");
        if (method == null) {
            if (id != null) {
                receiveResponse(id, message);
            } else {
                report(new IOException("JSON-RPC message with neither method nor id: " + message));
            }
            return;
        }
        if (!method.isTextual()) {
            if (id != null) {
                respond(id, "error", error(INVALID_REQUEST, "method must be a string"));
            }
            return;
        }
        JsonNode params = message.has("params") ? message.get("params") : NullNode.instance;
        if (id == null) {
            receiveNotification(method.textValue(), params);
        } else {
            receiveRequest(id, method.textValue(), params);
        }
    }

    private void receiveResponse(JsonNode id, JsonNode message) {
        Pending<?> waiting = pending.remove(key(id));
        if (waiting == null) {
            return; // cancelled, or failed by close(): nobody waits for it any more
        }
        JsonNode error = message.get("error");
        if (error != null && !error.isNull()) {
            waiting.future.completeExceptionally(new RpcException(
                    error.path("code").asInt(INTERNAL_ERROR), error.path("message").asText("")));
        } else {
            waiting.complete(message.get("result"));
        }
    }

    private void receiveNotification(String method, JsonNode params) {
        NotificationHandler handler = notificationHandlers.get(method);
        if (handler == null) {
            if (CANCEL_METHOD.equals(method)) {
                cancelRunning(params);
            }
            // Other unknown notifications are ignored: JSON-RPC gives no way to answer them.
            return;
        }
        notificationThread.execute(() -> {
            try {
                handler.handle(params);
            } catch (Exception e) {
                report(e);
            }
        });
    }

    private void receiveRequest(JsonNode id, String method, JsonNode params) {
        RequestHandler handler = requestHandlers.get(method);
        if (handler == null) {
            respond(id, "error", error(METHOD_NOT_FOUND, "method not found: " + method));
            return;
        }
        Call call = new Call(key(id), () -> answer(id, handler, params));
        // Put before it runs, so a cancel that arrives right away finds it; done() removes it.
        running.put(call.key, call);
        try {
            requestPool.execute(call);
        } catch (RejectedExecutionException e) {
            call.cancel(false);
            throw e;
        }
    }

    private void answer(JsonNode id, RequestHandler handler, JsonNode params) {
        JsonNode result;
        try {
            result = mapper.valueToTree(handler.handle(params));
        } catch (Throwable t) {
            // Throwable, not Exception: the peer waits for an answer whatever went wrong.
            Throwable cause = unwrap(t);
            if (cause instanceof RpcException re) {
                respond(id, "error", error(re.errorCode(), re.getMessage()));
            } else {
                // Pool threads are interrupted only by a cancel or a close, which are no errors to report.
                if (!(cause instanceof InterruptedException) && !Thread.currentThread().isInterrupted()) {
                    report(cause);
                }
                // The peer shows this text to a user; an exception without a message is named by its class.
                String text = cause.getMessage() == null || cause.getMessage().isBlank()
                        ? cause.toString() : cause.getMessage();
                respond(id, "error", error(INTERNAL_ERROR, text));
            }
            return;
        }
        respond(id, "result", result == null ? NullNode.instance : result);
    }

    private void cancelRunning(JsonNode params) {
        JsonNode id = params.get("id");
        Call call = id == null ? null : running.get(key(id));
        if (call != null) {
            // Interrupts the handler; whatever it still answers is dropped by the peer.
            call.cancel(true);
        }
    }

    private void cancelOnPeer(long id) {
        if (closed) {
            return;
        }
        ObjectNode message = envelope();
        message.put("method", CANCEL_METHOD);
        message.putObject("params").put("id", id);
        try {
            send(message);
        } catch (IOException ignored) {
            // Only a courtesy to the peer; the caller already has its cancelled future.
        }
    }

    private void respond(JsonNode id, String field, JsonNode value) {
        ObjectNode message = envelope();
        message.set("id", id);
        message.set(field, value);
        try {
            send(message);
        } catch (IOException e) {
            // Once closed, answers have nobody to go to.
            if (!closed) {
                report(e);
            }
        }
    }

    private ObjectNode error(int code, String text) {
        ObjectNode error = mapper.createObjectNode();
        error.put("code", code);
        error.put("message", text);
        return error;
    }

    private ObjectNode envelope() {
        ObjectNode message = mapper.createObjectNode();
        message.put("jsonrpc", "2.0");
        return message;
    }

    /** JSON-RPC allows params to be left out, which is what null params become. */
    private void putParams(ObjectNode message, Object params) {
        if (params == null) {
            return;
        }
        JsonNode tree = mapper.valueToTree(params);
        if (tree != null && !tree.isNull()) {
            message.set("params", tree);
        }
    }

    private void send(ObjectNode message) throws IOException {
        byte[] body = mapper.writeValueAsBytes(message);
        byte[] header = ("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        synchronized (writeLock) {
            if (closed) {
                throw new IOException("JSON-RPC connection closed");
            }
            out.write(header);
            out.write(body);
            out.flush();
        }
    }

    /**
     * Marks the connection closed and fails what still waits. {@code now} also interrupts running
     * handlers; otherwise handlers already queued still run.
     */
    private void shutDown(Exception reason, boolean now) {
        closed = true;
        for (String key : pending.keySet()) {
            Pending<?> waiting = pending.remove(key);
            if (waiting != null) {
                waiting.future.completeExceptionally(reason);
            }
        }
        // Not under writeLock: a writer blocked on a full pipe must not block the close.
        closeQuietly(out);
        closeQuietly(in);
        if (now) {
            notificationThread.shutdownNow();
            requestPool.shutdownNow();
        } else {
            notificationThread.shutdown();
            requestPool.shutdown();
        }
    }

    private void report(Throwable t) {
        try {
            errorHandler.accept(t);
        } catch (RuntimeException ignored) {
            // A failing error handler must not stop the reader thread.
        }
    }

    /** Ids are matched by their text, so a peer that echoes 7 as "7" is still understood. */
    private static String key(JsonNode id) {
        return id.asText();
    }

    private static Throwable unwrap(Throwable t) {
        Throwable cause = t;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // The stream is being abandoned either way.
        }
    }

    private static ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /** A sent request: its future and the type its result is converted to. */
    private static final class Pending<T> {
        final CompletableFuture<T> future;
        final Class<T> type;

        Pending(CompletableFuture<T> future, Class<T> type) {
            this.future = future;
            this.type = type;
        }

        void complete(JsonNode result) {
            try {
                future.complete(convert(result, type));
            } catch (JsonProcessingException | RuntimeException e) {
                future.completeExceptionally(e);
            }
        }

        private static <T> T convert(JsonNode result, Class<T> type) throws JsonProcessingException {
            // A tree type gets the tree itself; Object.class does not, it gets plain maps and lists.
            if (TreeNode.class.isAssignableFrom(type) && type.isInstance(result)) {
                return type.cast(result);
            }
            if (result == null || result.isNull() || result.isMissingNode()) {
                return null;
            }
            return ProtocolJson.mapper().treeToValue(result, type);
        }
    }

    /** A received request in progress; it leaves {@link #running} however it ends. */
    private final class Call extends FutureTask<Void> {
        final String key;

        Call(String key, Runnable work) {
            super(work, null);
            this.key = key;
        }

        @Override
        protected void done() {
            running.remove(key, this);
        }
    }
}
