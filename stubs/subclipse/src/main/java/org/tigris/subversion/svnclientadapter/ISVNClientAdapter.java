/*
 * Stand-in for Subclipse (an Eclipse SVN plug-in no registry serves), holding only what the io.lorlato.eclipse
 * plug-in calls. Written from those calls; every answer comes from the svn command line.
 */
package org.tigris.subversion.svnclientadapter;

import java.io.File;
import java.io.InputStream;

/** A Subversion client. */
public interface ISVNClientAdapter {

    ISVNInfo getInfoFromWorkingCopy(File path) throws SVNClientException;

    ISVNStatus[] getStatus(File path, boolean descend, boolean getAll, boolean contactServer,
            boolean ignoreExternals, boolean noIgnore, ISVNStatusCallback callback) throws SVNClientException;

    /** The contents of a working copy file at a revision, such as {@link SVNRevision#BASE}. */
    InputStream getContent(File path, SVNRevision revision) throws SVNClientException;

    /** The contents of a repository file at a revision, the URL taken as it was at the peg revision. */
    InputStream getContent(SVNUrl url, SVNRevision revision, SVNRevision pegRevision) throws SVNClientException;

    /** The commits from start back to end (newest first when start is the later one), at most limit (0: all). */
    ISVNLogMessage[] getLogMessages(File path, SVNRevision revisionStart, SVNRevision revisionEnd,
            boolean stopOnCopy, boolean fetchChangePaths, long limit) throws SVNClientException;
}
