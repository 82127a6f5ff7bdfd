/*
 * Stand-in for Subclipse (an Eclipse SVN plug-in no registry serves), holding only what the io.lorlato.eclipse
 * plug-in calls. Written from those calls; every answer comes from the svn command line.
 */
package org.tigris.subversion.svnclientadapter;

/** A revision as svn's {@code -r} option and {@code @} peg take it: a keyword or a {@link Number}. */
public class SVNRevision {

    /** The pristine version of a working copy item. */
    public static final SVNRevision BASE = new SVNRevision("BASE");

    private final String text;

    private SVNRevision(String text) {
        this.text = text;
    }

    /** The text svn takes, such as "BASE" or "42". */
    @Override
    public String toString() {
        return text;
    }

    /** A revision number; -1 stands for an unknown revision. */
    public static class Number extends SVNRevision {

        private final long number;

        public Number(long number) {
            super(Long.toString(number));
            this.number = number;
        }

        public long getNumber() {
            return number;
        }
    }
}
