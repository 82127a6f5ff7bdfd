// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

/** What a {@code review/run} compares. */
public enum ReviewMode {
    /** The given files, or the whole project, as they are now. */
    SINGLE,
    /** The SVN working copy (and unsaved buffers) against its BASE revision. */
    SVN_BASE_TO_SNAPSHOT
}
