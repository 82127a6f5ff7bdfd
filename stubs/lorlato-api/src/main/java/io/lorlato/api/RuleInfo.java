// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One rule of {@link RulesStatus}. The plain fields are the rule's own state; the {@code effective...}
 * ones are what applies after every settings layer.
 */
public class RuleInfo {
    public String id;
    public String title;
    public boolean enabled;
    public Severity severity;
    public List<EngineCapabilities.ParameterInfo> parameterSpecs = new ArrayList<>();
    /** The package's value per parameter name. */
    public Map<String, Object> packageParameters = new LinkedHashMap<>();
    /** Field name to the settings layer that set it, e.g. {@code project} for the project's settings file. */
    public Map<String, String> valueSources = new LinkedHashMap<>();
    /** Team policy forbids changing it in the IDE. */
    public boolean protectedRule;
    public String ruleVersion;
    public boolean effectiveEnabled;
    public Severity effectiveSeverity;
    public String packageId;
    public String packageVersion;
    public String detectorId;
    public String detectorVersion;

    public RuleInfo() {
    }
}
