// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

/**
 * Codes of {@link ValidationReport.Issue}. Kept to the few the engine reports; the plug-in itself only
 * singles out {@link #PACKAGE_UNTRUSTED}, which it offers to retry as a local draft.
 */
public enum ErrorCode {
    /** The package carries no signature that can be trusted. */
    PACKAGE_UNTRUSTED,
    /** The folder holds no package, or no {@code manifest.json}. */
    PACKAGE_NOT_FOUND,
    /** {@code manifest.json} cannot be read or misses required entries. */
    MANIFEST_INVALID,
    /** A rule did not behave as its fixtures say. */
    RULE_TEST_FAILED,
    /** Anything else that went wrong inside the engine. */
    INTERNAL_ERROR
}
