// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

/** One of the analyses that contributed to a finding. */
public class EvidenceSource {
    public String kind;
    public String ruleId;
    public String summary;

    public EvidenceSource() {
    }
}
