// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

/**
 * Severity of a rule or finding.
 *
 * <p>The declaration order is part of the contract: the plug-in sorts "highest first" by negating
 * {@link #ordinal()} and maps its severity combo items by ordinal, so ERROR must stay last.</p>
 */
public enum Severity {
    INFO,
    WARNING,
    ERROR
}
