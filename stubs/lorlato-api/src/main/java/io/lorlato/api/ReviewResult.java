// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Result of {@code review/run}. */
public class ReviewResult {
    public ReviewStatus status;
    public Coverage coverage = new Coverage();
    public List<Error> errors = new ArrayList<>();
    public List<Finding> findings = new ArrayList<>();
    /** The request's id; {@code report/render} finds this result by it. */
    public String requestId;
    /** Findings of the older revision that are gone (SVN mode); their lines are those of that revision. */
    public List<Finding> resolvedFindings = new ArrayList<>();
    /** Groups of indexes into {@link #resolvedFindings}; null when every resolved finding stands alone. */
    public List<List<Integer>> resolvedGroups;
    public String analysisQuality;
    public List<TestHint> testHints = new ArrayList<>();
    public List<ImpactHint> impact = new ArrayList<>();
    public int effectiveFindingCount;
    /** Which client read the working copy in SVN mode, e.g. one starting {@code "Subclipse"}. */
    public String svnClient;
    public Rules rules = new Rules();

    public ReviewResult() {
    }

    /**
     * Whether "no findings" may be stated as "no risk": only when the run completed without any error,
     * failed or skipped file or coverage issue, since otherwise a check may not have seen some code.
     * Not named like a getter, so Jackson neither writes nor expects it as a property.
     */
    public boolean noRiskStatementAllowed() {
        return status == ReviewStatus.COMPLETED
                && (errors == null || errors.isEmpty())
                && coverage != null
                && coverage.filesFailed == 0
                && coverage.filesSkipped == 0
                && (coverage.issues == null || coverage.issues.isEmpty());
    }

    /** The rules that applied to the run, with where their state came from. */
    public static class Rules {
        public List<RuleRef> rules = new ArrayList<>();

        public Rules() {
        }
    }

    /** One rule as the run used it. */
    public static class RuleRef {
        public String id;
        public boolean enabled;
        /** Field name to the settings layer that changed it, e.g. {@code enabled -> user}; null if none did. */
        public Map<String, String> changedBy;

        public RuleRef() {
        }
    }

    /** Something that went wrong during the run. */
    public static class Error {
        /** Nullable. */
        public String code;
        public String message;
        /** The file it concerns, or null. */
        public String path;

        public Error() {
        }
    }
}
