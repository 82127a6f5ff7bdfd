// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** Holder of the description of rule parameters, the only part the plug-in uses. */
public final class EngineCapabilities {

    private EngineCapabilities() {
    }

    /** A parameter a rule accepts. */
    public static class ParameterInfo {
        public String name;
        /** {@code INTEGER}, {@code BOOLEAN}, {@code ENUM} or {@code ENUM_LIST}; anything else is free text. */
        public String type;
        /** The choices of an ENUM or ENUM_LIST parameter; empty for the other types. */
        public List<String> allowedValues = new ArrayList<>();
        /** Bounds of an INTEGER parameter; null when unbounded. */
        public Long min;
        public Long max;
        public String description;

        public ParameterInfo() {
        }
    }
}
