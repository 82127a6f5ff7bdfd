/*
 * Stand-in for Subclipse (an Eclipse SVN plug-in no registry serves), holding only what the io.lorlato.eclipse
 * plug-in calls. Written from those calls; every answer comes from the svn command line.
 */
package org.tigris.subversion.svnclientadapter;

/** What {@code svn info} says about one working copy item. */
public interface ISVNInfo {

    SVNUrl getUrl();

    SVNUrl getRepository();

    /** The revision of the item, -1 where it has none (a plain addition). */
    SVNRevision.Number getRevision();

    /** The depth by number: 0 unknown, 1 exclude, 2 empty, 3 files, 4 immediates, 5 infinity. */
    int getDepth();
}
