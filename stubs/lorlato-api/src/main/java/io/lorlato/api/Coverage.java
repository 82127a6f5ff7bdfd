// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;

/** What a review actually looked at. */
public class Coverage {
    public int filesScanned;
    public int filesExcluded;
    public int filesFailed;
    public int filesSkipped;
    public int rulesExecuted;
    /** The analysed files; the plug-in replaces markers on exactly these paths. */
    public List<FileEntry> files = new ArrayList<>();
    public List<Issue> issues = new ArrayList<>();

    public Coverage() {
    }

    /** One analysed file. The SVN fields are null outside the SVN mode. */
    public static class FileEntry {
        public String path;
        public String status;
        public String svnStatus;
        public String baseRevision;
        /** Where the analysed text came from, e.g. disk, editor buffer or BASE. */
        public String origin;
        public String reason;
        public String contentHash;

        public FileEntry() {
        }
    }

    /** A limit of the run that findings alone would not show, e.g. an unreadable BASE. */
    public static class Issue {
        public String code;
        public String path;
        public String detail;
        /** How many times it occurred. */
        public int count;

        public Issue() {
        }
    }
}
