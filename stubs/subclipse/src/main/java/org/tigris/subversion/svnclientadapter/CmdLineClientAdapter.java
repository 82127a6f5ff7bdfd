/*
 * Stand-in for Subclipse (an Eclipse SVN plug-in no registry serves), holding only what the io.lorlato.eclipse
 * plug-in calls. Written from those calls; every answer comes from the svn command line.
 */
package org.tigris.subversion.svnclientadapter;

import static org.tigris.subversion.svnclientadapter.SvnCommandLine.all;
import static org.tigris.subversion.svnclientadapter.SvnCommandLine.number;
import static org.tigris.subversion.svnclientadapter.SvnCommandLine.text;
import static org.tigris.subversion.svnclientadapter.SvnCommandLine.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/** The client adapter over the svn command line, reading its {@code --xml} output. */
public final class CmdLineClientAdapter implements ISVNClientAdapter {

    /** The depths by the number {@link ISVNInfo#getDepth()} gives them. */
    private static final List<String> DEPTHS = List.of("unknown", "exclude", "empty", "files", "immediates", "infinity");

    private final SvnCommandLine svnClient = new SvnCommandLine();

    public CmdLineClientAdapter() {
    }

    @Override
    public ISVNInfo getInfoFromWorkingCopy(File path) throws SVNClientException {
        File item = path.getAbsoluteFile();
        Element info = xml(svnClient.svn(item, "info", "--xml", item.getPath() + "@"));
        List<Element> entries = all(info, "entry");
        if (entries.isEmpty()) {
            throw new SVNClientException("svn: E155010: '" + item + "' is not in a working copy");
        }
        return new Info(entries.get(0));
    }

    @Override
    public ISVNStatus[] getStatus(File path, boolean descend, boolean getAll, boolean contactServer,
            boolean ignoreExternals, boolean noIgnore, ISVNStatusCallback callback) throws SVNClientException {
        File item = path.getAbsoluteFile();
        List<String> args = new ArrayList<>(List.of("status", "--xml", "--depth", descend ? "infinity" : "immediates"));
        if (getAll) {
            args.add("--verbose");
        }
        if (contactServer) {
            args.add("--show-updates");
        }
        if (ignoreExternals) {
            args.add("--ignore-externals");
        }
        if (noIgnore) {
            args.add("--no-ignore");
        }
        args.add(item.getPath() + "@");
        List<ISVNStatus> out = new ArrayList<>();
        for (Element entry : all(xml(svnClient.svn(item, args.toArray(String[]::new))), "entry")) {
            File file = new File(entry.getAttribute("path"));
            out.add(new Status(file.isAbsolute() ? file : new File(item, file.getPath()), all(entry, "wc-status").get(0)));
        }
        return out.toArray(ISVNStatus[]::new);
    }

    @Override
    public InputStream getContent(File path, SVNRevision revision) throws SVNClientException {
        return new ByteArrayInputStream(svnClient.fileContent(path.getAbsolutePath(), revision, revision));
    }

    @Override
    public InputStream getContent(SVNUrl url, SVNRevision revision, SVNRevision pegRevision) throws SVNClientException {
        return new ByteArrayInputStream(svnClient.svn(new File("."), "cat", "-r", revision.toString(), url + "@" + pegRevision));
    }

    @Override
    public ISVNLogMessage[] getLogMessages(File path, SVNRevision revisionStart, SVNRevision revisionEnd,
            boolean stopOnCopy, boolean fetchChangePaths, long limit) throws SVNClientException {
        File item = path.getAbsoluteFile();
        List<String> args = new ArrayList<>(List.of("log", "--xml", "-r", revisionStart + ":" + revisionEnd));
        if (stopOnCopy) {
            args.add("--stop-on-copy");
        }
        if (fetchChangePaths) {
            args.add("--verbose");
        }
        if (limit > 0) {
            args.add("--limit");
            args.add(Long.toString(limit));
        }
        args.add(item.getPath() + "@");
        List<ISVNLogMessage> out = new ArrayList<>();
        for (Element entry : all(xml(svnClient.svn(item, args.toArray(String[]::new))), "logentry")) {
            out.add(new LogMessage(entry));
        }
        return out.toArray(ISVNLogMessage[]::new);
    }

    private static final class Info implements ISVNInfo {
        private final SVNUrl url;
        private final SVNUrl repository;
        private final SVNRevision.Number revision;
        private final int depth;

        Info(Element entry) {
            String u = text(entry, "url");
            String root = text(entry, "root");
            url = u == null ? null : new SVNUrl(u);
            repository = root == null ? null : new SVNUrl(root);
            // an addition without history has no revision; svn writes a sentence there
            revision = number(entry.getAttribute("revision"));
            depth = Math.max(0, DEPTHS.indexOf(String.valueOf(text(entry, "depth"))));
        }

        @Override
        public SVNUrl getUrl() {
            return url;
        }

        @Override
        public SVNUrl getRepository() {
            return repository;
        }

        @Override
        public SVNRevision.Number getRevision() {
            return revision;
        }

        @Override
        public int getDepth() {
            return depth;
        }
    }

    private static final class Status implements ISVNStatus {
        private final File file;
        private final Element status;

        Status(File file, Element status) {
            this.file = file;
            this.status = status;
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public SVNStatusKind getTextStatus() {
            return SVNStatusKind.of(status.getAttribute("item"));
        }

        @Override
        public SVNStatusKind getPropStatus() {
            return SVNStatusKind.of(status.getAttribute("props"));
        }

        @Override
        public boolean isCopied() {
            return "true".equals(status.getAttribute("copied"));
        }

        @Override
        public boolean isSwitched() {
            return "true".equals(status.getAttribute("switched"));
        }

        @Override
        public boolean hasTreeConflict() {
            return "true".equals(status.getAttribute("tree-conflicted"));
        }

        @Override
        public SVNRevision.Number getRevision() {
            return status.hasAttribute("revision") ? number(status.getAttribute("revision")) : null;
        }
    }

    private static final class LogMessage implements ISVNLogMessage {
        private final Element entry;

        LogMessage(Element entry) {
            this.entry = entry;
        }

        @Override
        public SVNRevision.Number getRevision() {
            return number(entry.getAttribute("revision"));
        }

        @Override
        public String getAuthor() {
            return text(entry, "author");
        }

        @Override
        public Date getDate() {
            String date = text(entry, "date");
            try {
                return date == null ? null : Date.from(Instant.parse(date));
            } catch (DateTimeParseException e) {
                return null;
            }
        }

        @Override
        public String getMessage() {
            String message = text(entry, "msg");
            return message == null ? "" : message;
        }

        @Override
        public ISVNLogMessageChangePath[] getChangedPaths() {
            List<ISVNLogMessageChangePath> out = new ArrayList<>();
            for (Element path : all(entry, "path")) {
                String action = path.getAttribute("action");
                String repositoryPath = path.getTextContent();
                char a = action.isEmpty() ? 'M' : action.charAt(0);
                out.add(new ISVNLogMessageChangePath() {
                    @Override
                    public String getPath() {
                        return repositoryPath;
                    }

                    @Override
                    public char getAction() {
                        return a;
                    }
                });
            }
            return out.toArray(ISVNLogMessageChangePath[]::new);
        }
    }
}
