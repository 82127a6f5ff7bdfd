// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** Verdict on a rule package: the result of {@code rules/validate} and {@code rules/rollback}. */
public class ValidationReport {
    public boolean ok;
    /** The step the verdict was reached at. */
    public String stage;
    public List<Issue> issues = new ArrayList<>();
    /** What the package would need from the engine that it does not offer yet. */
    public List<String> developmentRequests = new ArrayList<>();
    public List<RuleTestReport> testReports = new ArrayList<>();

    public ValidationReport() {
    }

    /** One problem found. */
    public static class Issue {
        public Severity severity;
        public ErrorCode code;
        /** The package file it concerns, or null. */
        public String file;
        public String message;

        public Issue() {
        }

        /** The plug-in shows this text to the user as it is. */
        @Override
        public String toString() {
            return severity + " " + code + (file == null ? "" : " " + file) + ": " + message;
        }
    }
}
