/*
 * Stand-in for Subclipse (an Eclipse SVN plug-in no registry serves), holding only what the io.lorlato.eclipse
 * plug-in calls. Written from those calls; every answer comes from the svn command line.
 */
package org.tigris.subversion.svnclientadapter;

/** One changed path of a commit. */
public interface ISVNLogMessageChangePath {

    /** The repository path, such as "/trunk/p/src/A.java". */
    String getPath();

    /** 'A'dded, 'D'eleted, 'M'odified or 'R'eplaced. */
    char getAction();
}
