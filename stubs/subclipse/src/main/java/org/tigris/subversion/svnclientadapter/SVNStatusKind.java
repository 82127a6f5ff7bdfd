/*
 * Stand-in for Subclipse (an Eclipse SVN plug-in no registry serves), holding only what the io.lorlato.eclipse
 * plug-in calls. Written from those calls; every answer comes from the svn command line.
 */
package org.tigris.subversion.svnclientadapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A text or property status kind, named by the word {@code svn status --xml} writes in its
 * {@code item} and {@code props} attributes: normal, none, modified, added, deleted, replaced,
 * conflicted, merged, unversioned, ignored, external, missing, incomplete, obstructed.
 */
public final class SVNStatusKind {

    private static final Map<String, SVNStatusKind> KINDS = new ConcurrentHashMap<>();

    private final String name;

    private SVNStatusKind(String name) {
        this.name = name;
    }

    /** The kind of an svn status word; an absent word is "none". */
    static SVNStatusKind of(String word) {
        return KINDS.computeIfAbsent(word == null || word.isEmpty() ? "none" : word, SVNStatusKind::new);
    }

    @Override
    public String toString() {
        return name;
    }
}
