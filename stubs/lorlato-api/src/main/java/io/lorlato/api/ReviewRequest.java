// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Params of {@code review/run}, and the home of the project and SVN descriptions the IDE sends.
 *
 * <p>All paths are project-relative with {@code /}, so both ends agree whatever the OS.</p>
 */
public class ReviewRequest {
    public String protocolVersion;
    /** Unique per request; the engine's {@code $/progress} and the stored result are keyed by it. */
    public String requestId;
    /** The name the project was opened under with {@code project/open}, whose descriptor applies. */
    public String projectId;
    public ReviewMode mode;
    public String locale;
    public boolean includeUnsavedBuffers;
    public boolean includeImpact;
    /** Files to review; empty means the whole project. */
    public List<String> paths = new ArrayList<>();
    /** Unsaved editor contents, which replace the files on disk for the review. */
    public List<BufferSnapshot> buffers = new ArrayList<>();
    public long documentVersion;
    /** The IDE's own reading of the working copy; null lets the engine read it itself. */
    public SvnStatus svnStatus;

    public ReviewRequest() {
    }

    /** The text of an editor with unsaved changes. */
    public static class BufferSnapshot {
        public String path;
        public String text;
        /** The editor's modification stamp, so the engine can tell two snapshots of one file apart. */
        public long modificationStamp;

        /** For Jackson on the engine side, which reads what the plug-in built with the other constructor. */
        public BufferSnapshot() {
        }

        public BufferSnapshot(String path, String text, long modificationStamp) {
            this.path = path;
            this.text = text;
            this.modificationStamp = modificationStamp;
        }
    }

    /** What the IDE knows about a project: its layout, classpath and the user's rule settings. */
    public static class ProjectDescriptor {
        /** Absolute location, in OS form. */
        public String root;
        public String encoding;
        public String origin;
        public String sourceLevel;
        /** {@code "."} stands for the project root itself. */
        public List<String> sourceRoots = new ArrayList<>();
        public List<String> testSourceRoots = new ArrayList<>();
        /** Absolute jar and folder paths in classpath order; null for a project without a Java model. */
        public List<String> classpath;
        public String jdkHome;
        // The three settings below stay null when empty: the plug-in sends "nothing set" as null.
        /** Project-relative glob patterns of files the review leaves out. */
        public List<String> exclude;
        /** Per-rule overrides keyed by rule id. */
        public Map<String, RuleSetting> ruleSettings;
        public List<String> disabledRuleGroups;

        public ProjectDescriptor() {
        }
    }

    /**
     * The IDE's override of one rule. Every field is nullable, and null means "as the rule package says",
     * which is why the types are boxed.
     */
    public static class RuleSetting {
        public Boolean enabled;
        public Severity severity;
        /** Values per parameter name: Long, Boolean, String or a list of Strings. */
        public Map<String, Object> parameters;

        public RuleSetting() {
        }
    }

    /** The working copy as Subclipse sees it, so the engine need not run {@code svn} itself. */
    public static class SvnStatus {
        /** Which client read it, e.g. {@code "Subclipse 4.3.0 (JavaHL)"}. */
        public String client;
        /** Checkout depth of the project folder, or null when unknown. */
        public String depth;
        public List<SvnStatusEntry> entries = new ArrayList<>();

        public SvnStatus() {
        }
    }

    /** One item of {@link SvnStatus}. */
    public static class SvnStatusEntry {
        /** {@code "."} for the project folder. */
        public String path;
        /** Text status kind such as {@code modified}, {@code added} or {@code none}. */
        public String item;
        /** Property status kind. */
        public String props;
        public boolean copied;
        public boolean switched;
        public boolean treeConflicted;
        /** BASE revision in decimal, {@code "-1"} when unknown, null when the item has none. */
        public String revision;
        /** BASE content; Jackson writes it as base64. */
        public byte[] base;
        /** Why {@link #base} could not be read, or null. */
        public String baseError;

        public SvnStatusEntry() {
        }
    }
}
