// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One risk a rule found. The id-like values are Strings because the plug-in stores them as marker
 * attributes, which accept only String, Integer and Boolean.
 */
public class Finding {
    public Severity severity;
    public ConfidenceBand reviewPriority;
    /** Project-relative path of the file. */
    public String path;
    /** Null when the finding has no place in the text. */
    public Location primaryLocation;
    public String ruleId;
    /** Null when {@link #title} is all there is to say. */
    public Message message;
    public String title;
    /** False for a suppressed finding, which is kept but neither listed nor marked. */
    public boolean effective;
    /** Fingerprint of the finding this one was merged into, or null. */
    public String mergedInto;
    public String resultId;
    /** Stable across runs, so feedback and suppressions can refer to it. */
    public String fingerprint;
    public String snapshotContentHash;
    public String priorityPolicy;
    public String ruleVersion;
    public String detectorId;
    public String detectorVersion;
    public String packageId;
    public String packageVersion;
    /** Zero-based; null when the rule does not point at one element. */
    public Integer primaryElementIndex;
    public String businessVerdict;
    public ConfidenceBand confidenceBand;
    public String analysisQuality;
    public Map<String, Object> evidence = new LinkedHashMap<>();
    public List<EvidenceSource> evidenceSources = new ArrayList<>();
    /** Null unless a suppression matched. */
    public Suppression suppression;
    /** {@code <type>#<member>(<params>)}, optionally followed by {@code $<suffix>}. */
    public String containerSignature;
    /** The enclosing member's range, above which a suppression comment goes; null if unknown. */
    public Range containerRange;

    public Finding() {
    }

    /** Where a finding is. */
    public static class Location {
        public Range range;

        public Location() {
        }
    }

    /** A stretch of the analysed text: the buffer text when a buffer was sent, else the file. */
    public static class Range {
        /** 1-based. */
        public int startLine;
        /** Character offset, not byte offset, so it fits the editor's document. */
        public int startOffset;
        /** Exclusive. */
        public int endOffset;

        public Range() {
        }

        /** Selection length; not named like a getter, so Jackson does not write it as a property. */
        public int length() {
            return endOffset - startOffset;
        }
    }

    /** The text shown for a finding. */
    public static class Message {
        public String summary;
        public String explanation;
        public String suggestion;

        public Message() {
        }
    }

    /** The suppression that matched, and whether it still holds. */
    public static class Suppression {
        public String kind;
        public String status;
        public String reason;

        public Suppression() {
        }
    }
}
