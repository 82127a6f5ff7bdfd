/*
 * Stand-in for Subclipse (an Eclipse SVN plug-in no registry serves), holding only what the io.lorlato.eclipse
 * plug-in calls. Written from those calls; every answer comes from the svn command line.
 */
package org.tigris.subversion.subclipse.core;

import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;

/** The plugin object: one per bundle, handing out clients from the pool of its client manager. */
public final class SVNProviderPlugin {

    private static final SVNProviderPlugin PLUGIN = new SVNProviderPlugin();

    private final SVNClientManager manager = new SVNClientManager();

    private SVNProviderPlugin() {
    }

    public static SVNProviderPlugin getPlugin() {
        return PLUGIN;
    }

    public SVNClientManager getSVNClientManager() {
        return manager;
    }

    /** A client borrowed from the manager's pool; give it back with {@link SVNClientManager#returnSVNClient}. */
    public ISVNClientAdapter getSVNClient() {
        return manager.getSVNClient();
    }
}
