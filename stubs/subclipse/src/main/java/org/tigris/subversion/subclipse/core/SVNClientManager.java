/*
 * Stand-in for Subclipse (an Eclipse SVN plug-in no registry serves), holding only what the io.lorlato.eclipse
 * plug-in calls. Written from those calls; every answer comes from the svn command line.
 */
package org.tigris.subversion.subclipse.core;

import java.util.ArrayDeque;
import java.util.Deque;

import org.tigris.subversion.svnclientadapter.CmdLineClientAdapter;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;

/**
 * The pool of clients and the chosen client interface. This stand-in has one interface, the svn
 * command line ("commandline"); choosing another one leaves it in place, as no other is available.
 */
public final class SVNClientManager {

    /** The name of the only client interface there is. */
    private static final String COMMAND_LINE = "commandline";

    private final Deque<CmdLineClientAdapter> idle = new ArrayDeque<>();
    private volatile String clientInterface = COMMAND_LINE;

    SVNClientManager() {
    }

    public String getSvnClientInterface() {
        return clientInterface;
    }

    /** Chooses the client interface; a name that is not available leaves the current one. */
    public void setSvnClientInterface(String name) {
        if (COMMAND_LINE.equals(name)) {
            clientInterface = name;
        }
    }

    synchronized ISVNClientAdapter getSVNClient() {
        CmdLineClientAdapter client = idle.poll();
        return client != null ? client : new CmdLineClientAdapter();
    }

    /** Takes a client back into the pool; a client this pool did not make, or one already back, is ignored. */
    public synchronized void returnSVNClient(ISVNClientAdapter client) {
        if (client instanceof CmdLineClientAdapter c && !idle.contains(c)) {
            idle.push(c);
        }
    }
}
