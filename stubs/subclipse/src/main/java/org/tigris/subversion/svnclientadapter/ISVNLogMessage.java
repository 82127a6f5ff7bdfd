/*
 * Stand-in for Subclipse (an Eclipse SVN plug-in no registry serves), holding only what the io.lorlato.eclipse
 * plug-in calls. Written from those calls; every answer comes from the svn command line.
 */
package org.tigris.subversion.svnclientadapter;

import java.util.Date;

/** One commit of {@code svn log}. */
public interface ISVNLogMessage {

    SVNRevision.Number getRevision();

    /** The author, null where the commit has none. */
    String getAuthor();

    Date getDate();

    String getMessage();

    /** The changed paths; empty unless they were asked for. */
    ISVNLogMessageChangePath[] getChangedPaths();
}
