// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

/** Outcome of a {@code review/run}. */
public enum ReviewStatus {
    /** Every applicable check ran on every file. */
    COMPLETED,
    /** Some files or checks failed or were skipped; the findings are those of the rest. */
    PARTIAL,
    /** Nothing usable came out of the run. */
    FAILED,
    /** The run was stopped before it finished. */
    CANCELLED
}
