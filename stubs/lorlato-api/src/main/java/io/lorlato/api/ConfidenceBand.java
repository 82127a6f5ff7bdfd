// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

/**
 * How strongly a finding deserves review. Declared from low to high because the plug-in sorts by the
 * negated ordinal, so HIGH must have the highest one.
 */
public enum ConfidenceBand {
    LOW,
    MEDIUM,
    HIGH
}
