// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** The callers of a changed or flagged member. */
public class ImpactHint {
    public String path;
    /** {@code <type>#<member>(<params>)}, the form of {@link Finding#containerSignature} without a suffix. */
    public String member;
    public List<Caller> callers = new ArrayList<>();
    /** What could not be resolved, so the list of callers may be incomplete. */
    public List<String> unknowns = new ArrayList<>();

    public ImpactHint() {
    }

    /** One place that calls the member. */
    public static class Caller {
        public String path;
        /** 1-based. */
        public int line;
        public String member;
        public String basis;

        public Caller() {
        }
    }
}
