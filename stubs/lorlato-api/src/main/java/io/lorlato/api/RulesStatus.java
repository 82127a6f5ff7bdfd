// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** Result of {@code rules/status}: the active rule packages of a project and their rules. */
public class RulesStatus {
    public List<PackageInfo> active = new ArrayList<>();
    public List<RuleInfo> rules = new ArrayList<>();
    /** The last import or rollback, or null when there was none. */
    public LastUpdate lastUpdate;

    public RulesStatus() {
    }

    /** One active package. */
    public static class PackageInfo {
        public String packageId;
        public String packageVersion;
        /** How far the package is trusted, e.g. {@code LOCAL_DRAFT} for a package imported as a draft. */
        public String trust;

        public PackageInfo() {
        }
    }

    /** Outcome of the last change to the active packages. */
    public static class LastUpdate {
        public String state;
        public String message;

        public LastUpdate() {
        }
    }
}
