// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

/** How one rule fared on its fixtures. */
public class RuleTestReport {
    public String ruleId;
    public boolean passed;
    public int passedCount;
    public int failedCount;
    public int skippedCount;
    public int errorCount;

    public RuleTestReport() {
    }
}
