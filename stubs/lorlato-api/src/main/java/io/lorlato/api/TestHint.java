// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

/** A test that likely covers a reviewed file. */
public class TestHint {
    /** Project-relative path of the reviewed file. */
    public String forPath;
    /** Null when no test was found. */
    public String testPath;
    public String basis;
    public String confidence;
    public String note;

    public TestHint() {
    }
}
