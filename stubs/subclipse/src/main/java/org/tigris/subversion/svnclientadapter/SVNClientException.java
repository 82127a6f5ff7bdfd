/*
 * Stand-in for Subclipse (an Eclipse SVN plug-in no registry serves), holding only what the io.lorlato.eclipse
 * plug-in calls. Written from those calls; every answer comes from the svn command line.
 */
package org.tigris.subversion.svnclientadapter;

/** A failed svn call; the message is what svn wrote on its error stream, such as "svn: E155007: ...". */
public class SVNClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public SVNClientException(String message) {
        super(message);
    }

    public SVNClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
