/*
 * Stand-in for Subclipse (an Eclipse SVN plug-in no registry serves), holding only what the io.lorlato.eclipse
 * plug-in calls. Written from those calls; every answer comes from the svn command line.
 */
package org.tigris.subversion.svnclientadapter;

import java.io.File;

/** One item of {@code svn status}. */
public interface ISVNStatus {

    File getFile();

    SVNStatusKind getTextStatus();

    SVNStatusKind getPropStatus();

    boolean isCopied();

    boolean isSwitched();

    boolean hasTreeConflict();

    /** The BASE revision, null where svn reports none (unversioned and copied items). */
    SVNRevision.Number getRevision();
}
