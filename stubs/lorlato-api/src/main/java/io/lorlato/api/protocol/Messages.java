// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api.protocol;

import io.lorlato.api.ReviewRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Params and results of the protocol methods that have no type of their own in {@code io.lorlato.api}.
 * Projects are named by {@code projectId} throughout: the name given to {@code project/open}.
 */
public final class Messages {

    private Messages() {
    }

    /** Params of {@code initialize}. */
    public static class InitializeParams {
        public String protocolVersion;
        public String clientName;
        public String clientVersion;
        public String locale;

        public InitializeParams() {
        }
    }

    /** Result of {@code initialize}. */
    public static class InitializeResult {
        public String engineVersion;

        public InitializeResult() {
        }
    }

    /** Params of {@code project/open}; opening an open project again replaces its settings. */
    public static class ProjectOpenParams {
        public String projectId;
        public String root;
        public ReviewRequest.ProjectDescriptor project;
        /** Asks for {@code rules/changed} when the project's active rules change. */
        public boolean watchRules;
        public boolean trusted;

        public ProjectOpenParams() {
        }
    }

    /** Result of {@code project/open}. */
    public static class ProjectOpenResult {
        public List<String> warnings = new ArrayList<>();

        public ProjectOpenResult() {
        }
    }

    /** Params naming only a project, e.g. of {@code rules/status}. */
    public static class ProjectRef {
        public String projectId;

        /** For Jackson on the engine side. */
        public ProjectRef() {
        }

        public ProjectRef(String projectId) {
            this.projectId = projectId;
        }
    }

    /** Params of the {@code rules/changed} notification. */
    public static class RulesChanged {
        public String projectId;
        public List<String> affectedRuleIds = new ArrayList<>();

        public RulesChanged() {
        }
    }

    /** Params of the {@code $/progress} notification, sent under the id of the request it reports on. */
    public static class Progress {
        public String requestId;
        public String phase;
        public int done;
        /** 0 when the amount of work is not known. */
        public int total;

        public Progress() {
        }
    }

    /** Params of {@code report/render}. */
    public static class ReportRenderParams {
        public String projectId;
        /** Selects the stored result to render, so no new review is needed. */
        public String requestId;
        public String projectName;
        public String locale;

        public ReportRenderParams() {
        }
    }

    /** Result of {@code report/render}. */
    public static class ReportRenderResult {
        public String fileName;
        public String html;

        public ReportRenderResult() {
        }
    }

    /** Params of {@code rules/import} and {@code rules/validate}. */
    public static class RulePackageParams {
        /** Null when validating without a project. */
        public String projectId;
        /** Absolute folder of the package. */
        public String path;
        public boolean activate;
        public boolean localDraft;

        public RulePackageParams() {
        }
    }

    /** Params of {@code rules/rollback}. */
    public static class ActivateParams {
        public String projectId;
        public String reason;

        public ActivateParams() {
        }
    }

    /** Result of most methods that are not a review: a verdict, a text and method-specific data. */
    public static class GenericResult {
        public boolean ok;
        public String message;
        /** Untyped JSON: maps, lists, strings, numbers and booleans, as Jackson reads into Object. */
        public Map<String, Object> data = new LinkedHashMap<>();

        public GenericResult() {
        }
    }

    /** Params of {@code suppression/inlineText}. */
    public static class InlineSuppressionParams {
        public String ruleId;
        public String reason;
        /** {@code yyyy-mm-dd}, or null for a suppression without an end. */
        public String until;

        public InlineSuppressionParams() {
        }
    }

    /** Params of {@code feedback/record}: a user's verdict on a finding. */
    public static class FeedbackParams {
        public String projectId;
        public String fingerprint;
        public String ruleId;
        public String ruleVersion;
        public String path;
        public String classification;
        public String author;

        public FeedbackParams() {
        }
    }

    /** Params of a Bug2Rule step on an existing case, e.g. {@code bug2rule/validate}. */
    public static class Bug2RuleStepParams {
        public String projectId;
        public String caseId;
        public String actor;

        public Bug2RuleStepParams() {
        }
    }
}
