/*
 * Stand-in for Subclipse (an Eclipse SVN plug-in no registry serves), holding only what the io.lorlato.eclipse
 * plug-in calls. Written from those calls; every answer comes from the svn command line.
 */
package org.tigris.subversion.svnclientadapter;

import java.nio.charset.StandardCharsets;

/** A repository URL, kept as svn writes it (URI-encoded, no trailing slash). */
public final class SVNUrl {

    private static final String KEEP = "-._~!$&'()*+,;=:@/";

    private final String url;

    SVNUrl(String url) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** This URL with a '/'-separated relative path appended, the path URI-encoded. */
    public SVNUrl appendPath(String path) {
        StringBuilder out = new StringBuilder(url);
        if (!path.startsWith("/")) {
            out.append('/');
        }
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || KEEP.indexOf(c) >= 0)) {
                out.append(c);
            } else {
                out.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return new SVNUrl(out.toString());
    }

    @Override
    public String toString() {
        return url;
    }
}
