// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.api.protocol.RpcException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Users' verdicts on findings, appended one JSON object a line to {@code <project>/.lorlato/feedback.jsonl}
 * so they stay with the project (and its version control). A later finding with the same fingerprint
 * carries the newest verdict as its {@code businessVerdict}.
 */
public final class Feedback {
    public static final List<String> CLASSIFICATIONS = List.of("CONFIRMED_DEFECT", "RISK_WORTH_REVIEW",
            "INTENTIONAL_DUPLICATE", "FALSE_POSITIVE", "ENVIRONMENT_INSUFFICIENT", "UNCONFIRMED");

    private final Projects projects;

    public Feedback(Projects projects) {
        this.projects = projects;
    }

    static Path file(Path root) {
        return root.resolve(".lorlato").resolve("feedback.jsonl");
    }

    /** {@code feedback/record}. */
    public Messages.GenericResult record(Messages.FeedbackParams p) throws RpcException, IOException {
        if (p.fingerprint == null || p.fingerprint.isBlank() || !CLASSIFICATIONS.contains(p.classification)) {
            throw new RpcException(-32602, "feedback needs a fingerprint and one of " + CLASSIFICATIONS);
        }
        Path root = projects.root(p.projectId);
        if (root == null) {
            throw new RpcException(-32602, "project " + p.projectId + " was never opened");
        }
        ObjectNode line = ProtocolJson.mapper().valueToTree(p);
        line.put("recordedAt", Instant.now().toString());
        Path file = file(root);
        synchronized (this) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, ProtocolJson.mapper().writeValueAsString(line) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        Messages.GenericResult r = new Messages.GenericResult();
        r.ok = true;
        r.message = "recorded";
        r.data.put("file", root.relativize(file).toString().replace('\\', '/'));
        r.data.put("classification", p.classification);
        return r;
    }

    /** Newest classification by fingerprint; empty when nothing was recorded or the file is unreadable. */
    public synchronized Map<String, String> verdicts(Path root) {
        Map<String, String> out = new HashMap<>();
        Path file = file(root);
        if (!Files.isRegularFile(file)) {
            return out;
        }
        try {
            for (String text : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (text.isBlank()) {
                    continue;
                }
                try {
                    JsonNode n = ProtocolJson.mapper().readTree(text);
                    out.put(n.path("fingerprint").asText(), n.path("classification").asText());
                } catch (IOException e) {
                    // a line cut short by a crash spoils only itself
                }
            }
        } catch (IOException e) {
            System.err.println("lorlato-engine: cannot read " + file + ": " + e.getMessage());
        }
        return out;
    }
}
