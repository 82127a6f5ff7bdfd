// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.protocol.JsonRpcConnection;
import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.ProtocolJson;
import io.lorlato.api.protocol.RpcException;

import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

/**
 * The engine's state and the one place where protocol methods are bound to the code answering them.
 * Handlers run on the connection's pool, so requests overlap; the state they share is thread-safe.
 */
public final class Engine {
    public static final String VERSION = "1.0.0";
    public static final int INVALID_PARAMS = -32602;

    /** Answers one request from its typed params. */
    @FunctionalInterface
    public interface Handler<P> {
        Object handle(P params) throws Exception;
    }

    public final JsonRpcConnection rpc;
    /** The {@code --locale} the engine was started with; requests may name their own. */
    public final String locale;
    public final Projects projects = new Projects();
    public final Packages packages = new Packages(projects);
    public final Feedback feedback = new Feedback(projects);
    public final Reviewer reviewer;
    private final SvnHistory svnHistory = new SvnHistory(projects);
    private volatile boolean shutdown;

    public Engine(JsonRpcConnection rpc, String locale) {
        this.rpc = rpc;
        this.locale = locale;
        this.reviewer = new Reviewer(projects, packages, feedback, rpc);
    }

    /** Binds every method; a method added later is one more line here. */
    public void install() {
        on("initialize", Messages.InitializeParams.class, this::initialize);
        on("shutdown", JsonNode.class, p -> {
            shutdown = true;
            return null;
        });
        // LSP's convention: an exit without a shutdown before it is an abnormal end.
        rpc.onNotification("exit", p -> System.exit(shutdown ? 0 : 1));
        on("project/open", Messages.ProjectOpenParams.class, this::openProject);
        on("review/run", ReviewRequest.class, reviewer::run);
        on("report/render", Messages.ReportRenderParams.class, this::renderReport);
        on("rules/status", Messages.ProjectRef.class, p -> packages.status(p.projectId));
        on("rules/validate", Messages.RulePackageParams.class,
                p -> packages.validate(Packages.folder(p.path), p.projectId, p.localDraft));
        on("rules/import", Messages.RulePackageParams.class, p -> packages.importPackage(p, rpc));
        on("rules/rollback", Messages.ActivateParams.class, p -> packages.rollback(p, rpc));
        on("suppression/inlineText", Messages.InlineSuppressionParams.class, Suppressions::inlineText);
        on("feedback/record", Messages.FeedbackParams.class, feedback::record);
        Bug2Rule bug2rule = new Bug2Rule(projects, packages);
        on("bug2rule/templates", JsonNode.class, p -> Bug2RuleTemplates.catalog());
        on("bug2rule/context", JsonNode.class, bug2rule::context);
        on("bug2rule/recommend", JsonNode.class, bug2rule::recommend);
        on("bug2rule/generate", JsonNode.class, bug2rule::generate);
        on("bug2rule/validate", Messages.Bug2RuleStepParams.class, bug2rule::validate);
        on("bug2rule/history", JsonNode.class, svnHistory::history);
        on("bug2rule/revision", JsonNode.class, svnHistory::revision);
    }

    /** Binds a method whose params are read as {@code type}; unreadable or missing params are the caller's error. */
    public <P> void on(String method, Class<P> type, Handler<P> handler) {
        rpc.onRequest(method, json -> {
            P params;
            if (type == JsonNode.class) {
                params = type.cast(json);
            } else if (json == null || json.isNull()) {
                throw new RpcException(INVALID_PARAMS, method + " needs params");
            } else {
                try {
                    params = ProtocolJson.mapper().treeToValue(json, type);
                } catch (JsonProcessingException e) {
                    throw new RpcException(INVALID_PARAMS, method + ": " + e.getOriginalMessage());
                }
            }
            try {
                return handler.handle(params);
            } catch (IllegalArgumentException e) {
                throw new RpcException(INVALID_PARAMS, e.getMessage());
            }
        });
    }

    private Messages.InitializeResult initialize(Messages.InitializeParams p) {
        Messages.InitializeResult r = new Messages.InitializeResult();
        r.engineVersion = VERSION + " (stand-in)";
        System.err.println("lorlato-engine: initialized by " + p.clientName + " " + p.clientVersion);
        return r;
    }

    /** Opens or re-opens a project; the warnings say which settings or folders do not fit it. */
    private Messages.ProjectOpenResult openProject(Messages.ProjectOpenParams params) {
        Projects.Project p = projects.open(params);
        Messages.ProjectOpenResult r = new Messages.ProjectOpenResult();
        if (!Files.isDirectory(p.root)) {
            r.warnings.add("the project folder " + p.root + " does not exist");
        }
        for (String root : p.descriptor.sourceRoots) {
            if (!Files.isDirectory(p.root.resolve(root))) {
                r.warnings.add("the source folder " + root + " does not exist");
            }
        }
        Set<String> ids = new HashSet<>();
        packages.effective(p.id).forEach(e -> ids.add(e.rule().id));
        if (p.descriptor.ruleSettings != null) {
            p.descriptor.ruleSettings.keySet().stream().filter(id -> !ids.contains(id))
                    .forEach(id -> r.warnings.add("the rule settings name " + id + ", which no active package has"));
        }
        if (p.descriptor.disabledRuleGroups != null) {
            p.descriptor.disabledRuleGroups.stream().filter(g -> !Rule.GROUPS.contains(g))
                    .forEach(g -> r.warnings.add("there is no rule group " + g));
        }
        return r;
    }

    private Messages.ReportRenderResult renderReport(Messages.ReportRenderParams p) throws RpcException {
        ReviewResult result = reviewer.result(p.requestId);
        if (result == null) {
            throw new RpcException(INVALID_PARAMS, "no review result is kept for request " + p.requestId
                    + "; run the review again");
        }
        String name = p.projectName != null ? p.projectName : p.projectId;
        return Report.render(result, name, p.locale != null ? p.locale : locale, LocalDateTime.now());
    }
}
