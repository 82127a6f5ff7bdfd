// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import io.lorlato.api.ConfidenceBand;
import io.lorlato.api.Coverage;
import io.lorlato.api.EvidenceSource;
import io.lorlato.api.Finding;
import io.lorlato.api.ReviewRequest;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.ReviewStatus;
import io.lorlato.api.ReviewableFiles;
import io.lorlato.api.Severity;
import io.lorlato.api.protocol.JsonRpcConnection;
import io.lorlato.api.protocol.Messages;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * {@code review/run}: reads a snapshot of the project's texts, runs the effective rules over it and puts
 * findings, coverage and hints together. The steps are separate so that other modes can run the same rules
 * over other texts, e.g. the BASE revision of a working copy.
 */
public final class Reviewer {
    public static final String ORIGIN_DISK = "disk";
    public static final String ORIGIN_BUFFER = "buffer";
    /** Results kept for {@code report/render}; older ones are dropped. */
    private static final int KEPT_RESULTS = 50;

    private final Projects projects;
    private final Packages packages;
    private final Feedback feedback;
    private final JsonRpcConnection rpc;
    private final Map<String, ReviewResult> results = new LinkedHashMap<>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ReviewResult> eldest) {
            return size() > KEPT_RESULTS;
        }
    };

    public Reviewer(Projects projects, Packages packages, Feedback feedback, JsonRpcConnection rpc) {
        this.projects = projects;
        this.packages = packages;
        this.feedback = feedback;
        this.rpc = rpc;
    }

    /** {@code review/run}, dispatched on the mode; the result is kept under the request's id. */
    public ReviewResult run(ReviewRequest request) throws InterruptedException {
        Projects.Project project = projects.get(request.projectId);
        ReviewResult result;
        if (project == null) {
            result = failed("PROJECT_NOT_OPEN", "project " + request.projectId + " is not open; send project/open first");
        } else if (request.mode == null) {
            result = failed("UNSUPPORTED_MODE", "the review mode is missing or unknown");
        } else {
            result = switch (request.mode) {
                case SINGLE -> single(request, project);
                case SVN_BASE_TO_SNAPSHOT -> svnBaseToSnapshot(request, project);
            };
        }
        result.requestId = request.requestId;
        synchronized (results) {
            results.put(request.requestId, result);
        }
        return result;
    }

    /** A stored result, or null when the request is unknown or was dropped. */
    public ReviewResult result(String requestId) {
        synchronized (results) {
            return results.get(requestId);
        }
    }

    /** SINGLE: the given files or the whole project, unsaved editor texts instead of the disk. */
    ReviewResult single(ReviewRequest request, Projects.Project project) throws InterruptedException {
        Progress progress = progress(request.requestId);
        Snapshot snapshot = snapshot(project, request.paths, request.buffers, progress);
        List<Packages.EffectiveRule> rules = packages.effective(project.id);
        Analysis analysis = analyse(project, rules, snapshot.texts, request.requestId, progress);

        ReviewResult r = new ReviewResult();
        r.coverage = snapshot.coverage;
        r.coverage.rulesExecuted = analysis.rulesExecuted;
        r.errors.addAll(snapshot.errors);
        r.errors.addAll(analysis.errors);
        r.findings = analysis.findings;
        rules.forEach(rule -> r.rules.rules.add(rule.ref()));
        Set<String> flaggedPaths = new LinkedHashSet<>();
        analysis.findings.stream().filter(f -> f.effective).forEach(f -> flaggedPaths.add(f.path));
        r.testHints = Hints.tests(project, flaggedPaths, analysis.sources);
        if (request.includeImpact) {
            r.impact = Hints.impact(analysis.findings, javaSources(project, analysis.sources));
        }
        finish(r);
        return r;
    }

    /**
     * SVN_BASE_TO_SNAPSHOT: {@link #snapshot} of the locally changed files and the unsaved buffers, and
     * {@link #analyse} run once over it and once over BASE (read as {@link SvnReview} says), reporting the
     * snapshot's findings that BASE lacks, BASE's that are gone, and the callers of the changed methods.
     */
    ReviewResult svnBaseToSnapshot(ReviewRequest request, Projects.Project project) throws InterruptedException {
        SvnReview svn;
        try {
            svn = SvnReview.read(project, request);
        } catch (IOException e) {
            return failed("SVN_UNREADABLE", "the svn command line cannot read the working copy: " + e.getMessage());
        }
        Progress progress = progress(request.requestId);
        List<String> changed = svn.changed();
        // An empty path list would mean the whole project: no local changes means nothing to read.
        Snapshot snapshot = changed.isEmpty() ? new Snapshot() : snapshot(project, changed, request.buffers, progress);
        Map<String, String> bases = svn.bases(snapshot);
        List<Packages.EffectiveRule> rules = packages.effective(project.id);
        Analysis now = analyse(project, rules, snapshot.texts, request.requestId, progress);
        // BASE runs under no request id: the plug-in drops its progress, the snapshot's drives the bar.
        Analysis base = analyse(project, rules, bases, request.requestId + "/base", progress(null));

        ReviewResult r = new ReviewResult();
        r.svnClient = svn.client;
        r.coverage = snapshot.coverage;
        r.coverage.rulesExecuted = now.rulesExecuted;
        r.errors.addAll(snapshot.errors);
        r.errors.addAll(now.errors);
        r.findings = SvnReview.notIn(now.findings, base.findings);
        r.resolvedFindings = SvnReview.notIn(base.findings.stream().filter(f -> f.effective).toList(), now.findings);
        r.resolvedGroups = SvnReview.groups(r.resolvedFindings);
        rules.forEach(rule -> r.rules.rules.add(rule.ref()));
        r.testHints = Hints.tests(project, snapshot.texts.keySet(), now.sources);
        if (request.includeImpact) {
            r.impact = Hints.impact(SvnReview.changedMethods(now.sources, bases), javaSources(project, now.sources));
        }
        finish(r);
        return r;
    }

    private static ReviewResult failed(String code, String message) {
        ReviewResult r = new ReviewResult();
        r.status = ReviewStatus.FAILED;
        r.errors.add(error(code, message, null));
        return r;
    }

    static ReviewResult.Error error(String code, String message, String path) {
        ReviewResult.Error e = new ReviewResult.Error();
        e.code = code;
        e.message = message;
        e.path = path;
        return e;
    }

    /** Sets the status, quality and counts that follow from the rest of the result. */
    static void finish(ReviewResult r) {
        Coverage c = r.coverage;
        boolean incomplete = !r.errors.isEmpty() || c.filesFailed > 0;
        r.status = c.filesScanned == 0 && c.filesFailed > 0 ? ReviewStatus.FAILED
                : incomplete ? ReviewStatus.PARTIAL : ReviewStatus.COMPLETED;
        r.analysisQuality = incomplete || c.filesSkipped > 0 ? "PARTIAL" : "COMPLETE";
        r.effectiveFindingCount = (int) r.findings.stream().filter(f -> f.effective && f.mergedInto == null).count();
    }

    // ---- snapshot ----

    /** The texts a review reads, by project-relative path (sorted), and what reading them gave. */
    public static final class Snapshot {
        public final Map<String, String> texts = new TreeMap<>();
        public final Coverage coverage = new Coverage();
        public final List<ReviewResult.Error> errors = new ArrayList<>();
    }

    /**
     * Reads the files to review: {@code paths}, or every reviewable file of the project when empty, with the
     * buffers' texts in place of the disk. Excluded files are counted, not read; a named file that is not
     * reviewable is skipped; an unreadable one fails.
     */
    public Snapshot snapshot(Projects.Project project, List<String> paths, List<ReviewRequest.BufferSnapshot> buffers,
                             Progress progress) throws InterruptedException {
        Snapshot s = new Snapshot();
        Map<String, String> buffered = new HashMap<>();
        buffers.forEach(b -> buffered.put(b.path, b.text));
        Set<String> wanted = new LinkedHashSet<>();
        boolean whole = paths.isEmpty();
        if (whole) {
            try {
                wanted.addAll(project.candidates());
            } catch (IOException e) {
                s.errors.add(error("PROJECT_UNREADABLE", e.getMessage(), null));
            }
        } else {
            wanted.addAll(paths);
        }
        wanted.addAll(buffered.keySet());
        int done = 0;
        for (String path : wanted) {
            checkCancelled();
            progress.report("snapshot", done++, wanted.size());
            String text = buffered.get(path);
            try {
                if (text == null && (ReviewableFiles.byName(path) || ReviewableFiles.isXml(path))) {
                    text = project.read(path);
                }
            } catch (IOException e) {
                s.coverage.filesFailed++;
                s.coverage.files.add(fileEntry(path, "FAILED", ORIGIN_DISK, e.toString(), null));
                s.errors.add(error("FILE_UNREADABLE", "cannot read the file: " + e, path));
                continue;
            }
            if (!ReviewableFiles.isReviewable(path, text)) {
                // Non-mapper XML found by the walk is simply not a review file; a named one is reported.
                if (!whole) {
                    s.coverage.filesSkipped++;
                    addIssue(s.coverage, "NOT_REVIEWABLE", path, "neither Java, XHTML nor a MyBatis mapper");
                }
                continue;
            }
            if (project.excluded(path)) {
                s.coverage.filesExcluded++;
                continue;
            }
            String origin = buffered.containsKey(path) ? ORIGIN_BUFFER : ORIGIN_DISK;
            s.texts.put(path, text);
            s.coverage.filesScanned++;
            s.coverage.files.add(fileEntry(path, "ANALYSED", origin, null, Source.hash(text)));
        }
        progress.report("snapshot", wanted.size(), wanted.size());
        return s;
    }

    static Coverage.FileEntry fileEntry(String path, String status, String origin, String reason, String hash) {
        Coverage.FileEntry e = new Coverage.FileEntry();
        e.path = path;
        e.status = status;
        e.origin = origin;
        e.reason = reason;
        e.contentHash = hash;
        return e;
    }

    /** Adds an issue, or counts one more of an issue with the same code, path and detail. */
    static void addIssue(Coverage c, String code, String path, String detail) {
        for (Coverage.Issue i : c.issues) {
            if (i.code.equals(code) && Objects.equals(i.path, path) && Objects.equals(i.detail, detail)) {
                i.count++;
                return;
            }
        }
        Coverage.Issue i = new Coverage.Issue();
        i.code = code;
        i.path = path;
        i.detail = detail;
        i.count = 1;
        c.issues.add(i);
    }

    // ---- rules ----

    /** What running the rules over a set of texts gave. */
    public static final class Analysis {
        /** Ordered by path, offset and rule, so results compare line by line. */
        public final List<Finding> findings = new ArrayList<>();
        public final Map<String, Source> sources = new TreeMap<>();
        public final List<ReviewResult.Error> errors = new ArrayList<>();
        public int rulesExecuted;
    }

    /**
     * Runs the enabled rules over the texts and builds the findings: fingerprints, containers, inline
     * suppressions of the texts themselves, and the verdicts recorded for the project.
     */
    public Analysis analyse(Projects.Project project, List<Packages.EffectiveRule> rules, Map<String, String> texts,
                            String requestId, Progress progress) throws InterruptedException {
        Analysis a = new Analysis();
        progress.report("analyze", 0, texts.size());
        Map<String, String> verdicts = feedback.verdicts(project.root);
        LocalDate today = LocalDate.now();
        Set<String> executed = new LinkedHashSet<>();
        Set<String> brokenRules = new LinkedHashSet<>();
        int done = 0;
        for (Map.Entry<String, String> file : texts.entrySet()) {
            checkCancelled();
            progress.report("rules", done++, texts.size());
            Source src = Source.of(file.getKey(), file.getValue());
            a.sources.put(src.path, src);
            String hash = Source.hash(src.text);
            for (Packages.EffectiveRule er : rules) {
                if (!er.enabled() || !er.rule().appliesTo(src.path) || brokenRules.contains(er.rule().id)) {
                    continue;
                }
                List<Rule.Match> matches;
                try {
                    matches = er.rule().find(src, er.parameters());
                } catch (IllegalArgumentException | StackOverflowError e) {
                    // A bad parameter value fails the rule, not the review; reported once.
                    brokenRules.add(er.rule().id);
                    a.errors.add(error("RULE_FAILED", er.rule().id + " did not run: " + e.getMessage(), null));
                    continue;
                }
                executed.add(er.rule().id);
                Map<String, Integer> occurrences = new HashMap<>();
                for (Rule.Match m : matches) {
                    String normalised = m.text().replaceAll("\\s+", "");
                    int occurrence = occurrences.merge(normalised, 1, Integer::sum) - 1;
                    Finding f = finding(er, src, m, occurrence, hash);
                    f.suppression = Suppressions.find(src, f.ruleId, m.start(), today);
                    f.effective = !Suppressions.holds(f.suppression);
                    f.businessVerdict = verdicts.get(f.fingerprint);
                    a.findings.add(f);
                }
            }
        }
        progress.report("rules", texts.size(), texts.size());
        a.findings.sort(Comparator.comparing((Finding f) -> f.path)
                .thenComparingInt(f -> f.primaryLocation.range.startOffset)
                .thenComparing(f -> f.ruleId));
        for (int i = 0; i < a.findings.size(); i++) {
            a.findings.get(i).resultId = requestId + "/" + (i + 1);
        }
        a.rulesExecuted = executed.size();
        return a;
    }

    private static Finding finding(Packages.EffectiveRule er, Source src, Rule.Match m, int occurrence, String hash) {
        Rule rule = er.rule();
        Finding f = new Finding();
        f.severity = er.severity();
        f.reviewPriority = f.severity == Severity.ERROR ? ConfidenceBand.HIGH
                : f.severity == Severity.WARNING ? ConfidenceBand.MEDIUM : ConfidenceBand.LOW;
        f.priorityPolicy = "by severity";
        f.path = src.path;
        f.primaryLocation = new Finding.Location();
        f.primaryLocation.range = range(src, m.start(), m.end());
        f.ruleId = rule.id;
        f.ruleVersion = rule.ruleVersion;
        f.title = rule.title;
        if (rule.message != null) {
            f.message = new Finding.Message();
            f.message.summary = rule.message.summary;
            f.message.explanation = rule.message.explanation;
            f.message.suggestion = rule.message.suggestion;
        }
        f.packageId = er.pkg().packageId;
        f.packageVersion = er.pkg().packageVersion;
        f.detectorId = Packages.DETECTOR_ID;
        f.detectorVersion = Packages.DETECTOR_VERSION;
        // Whitespace is left out and the occurrence counts equal texts, so the fingerprint survives
        // reformatting and moved lines but tells two identical hits in one file apart.
        f.fingerprint = Source.hash(rule.id + "\n" + src.path + "\n" + m.text().replaceAll("\\s+", "")
                + "\n" + occurrence).substring(0, 32);
        f.snapshotContentHash = hash;
        // A pattern sees text, not types, so a hit is likely but not certain.
        f.confidenceBand = ConfidenceBand.MEDIUM;
        f.analysisQuality = "TEXT_PATTERN";
        f.evidence.put("matchedText", m.text());
        if (!er.parameters().isEmpty()) {
            f.evidence.put("parameters", new LinkedHashMap<>(er.parameters()));
        }
        EvidenceSource es = new EvidenceSource();
        es.kind = "TEXT_PATTERN";
        es.ruleId = rule.id;
        es.summary = "pattern matched at line " + f.primaryLocation.range.startLine;
        f.evidenceSources.add(es);
        Source.Member container = src.container(m.start());
        if (container != null) {
            f.containerSignature = container.signature;
            f.containerRange = range(src, container.start, container.end);
        }
        return f;
    }

    static Finding.Range range(Source src, int start, int end) {
        Finding.Range r = new Finding.Range();
        r.startLine = src.line(start);
        r.startOffset = start;
        r.endOffset = end;
        return r;
    }

    /** Every Java source of the project, the analysed texts taking the place of the disk: callers live anywhere. */
    private static Map<String, Source> javaSources(Projects.Project project, Map<String, Source> analysed) {
        Map<String, Source> out = new TreeMap<>();
        analysed.values().stream().filter(s -> s.kind == Source.Kind.JAVA).forEach(s -> out.put(s.path, s));
        try {
            for (String path : project.candidates()) {
                if (path.endsWith(".java") && !out.containsKey(path)) {
                    out.put(path, Source.of(path, project.read(path)));
                }
            }
        } catch (IOException e) {
            // callers in unreadable files stay unknown
        }
        return out;
    }

    private static void checkCancelled() throws InterruptedException {
        // The connection interrupts a request's thread when the client cancels it.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("review cancelled");
        }
    }

    /** Progress reporting for one request, for {@link #snapshot} and {@link #analyse}. */
    public Progress progress(String requestId) {
        return new Progress(requestId);
    }

    /** {@code $/progress} under a request's id, at most every 50 ms except for the last step of a phase. */
    public final class Progress {
        private final String requestId;
        private String phase;
        private long last;

        private Progress(String requestId) {
            this.requestId = requestId;
        }

        public void report(String phase, int done, int total) {
            long now = System.nanoTime();
            if (phase.equals(this.phase) && done < total && now - last < 50_000_000L) {
                return;
            }
            this.phase = phase;
            last = now;
            Messages.Progress p = new Messages.Progress();
            p.requestId = requestId;
            p.phase = phase;
            p.done = done;
            p.total = total;
            try {
                rpc.notify("$/progress", p);
            } catch (RuntimeException e) {
                // the client went away; the review's result will have nobody to go to either
            }
        }
    }
}
