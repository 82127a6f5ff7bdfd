// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import io.lorlato.api.Coverage;
import io.lorlato.api.Finding;
import io.lorlato.api.ImpactHint;
import io.lorlato.api.ReviewResult;
import io.lorlato.api.TestHint;
import io.lorlato.api.protocol.Messages;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

/** {@code report/render}: one self-contained HTML page of a stored review result. */
final class Report {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** Headings in the plug-in's three languages; English for any other locale. */
    private static final Map<String, String[]> TEXTS = Map.ofEntries(
            Map.entry("title", new String[] {"Review report", "评审报告", "レビューレポート"}),
            Map.entry("summary", new String[] {"Summary", "概要", "概要"}),
            Map.entry("findings", new String[] {"Findings", "发现的问题", "検出結果"}),
            Map.entry("suppressed", new String[] {"Suppressed findings", "已抑制的问题", "抑制された検出結果"}),
            Map.entry("none", new String[] {"None.", "无。", "なし。"}),
            Map.entry("tests", new String[] {"Tests", "测试", "テスト"}),
            Map.entry("impact", new String[] {"Callers of flagged methods", "被标记方法的调用者", "指摘されたメソッドの呼び出し元"}),
            Map.entry("rules", new String[] {"Rules", "规则", "ルール"}),
            Map.entry("errors", new String[] {"Errors", "错误", "エラー"}));

    private Report() {
    }

    static Messages.ReportRenderResult render(ReviewResult r, String projectName, String locale, LocalDateTime now) {
        int lang = locale == null ? 0 : locale.startsWith("zh") ? 1 : locale.startsWith("ja") ? 2 : 0;
        StringBuilder h = new StringBuilder();
        String title = TEXTS.get("title")[lang] + ": " + projectName;
        h.append("<!DOCTYPE html>\n<html lang=\"").append(List.of("en", "zh", "ja").get(lang)).append("\">\n<head>")
                .append("<meta charset=\"UTF-8\"><title>").append(esc(title)).append("</title>\n<style>")
                .append("body{font-family:sans-serif;margin:2em}table{border-collapse:collapse;margin-bottom:1.5em}")
                .append("td,th{border:1px solid #ccc;padding:4px 8px;text-align:left;vertical-align:top}")
                .append(".ERROR{color:#b00020}.WARNING{color:#a65e00}.INFO{color:#185abc}code{font-size:90%}")
                .append("</style></head>\n<body>\n<h1>").append(esc(title)).append("</h1>\n");

        Coverage c = r.coverage;
        h.append("<h2>").append(TEXTS.get("summary")[lang]).append("</h2>\n<table>");
        row(h, "request", r.requestId);
        row(h, "generated", now.withNano(0).toString());
        row(h, "status", r.status + " (" + r.analysisQuality + ")");
        row(h, "findings", Integer.toString(r.effectiveFindingCount));
        row(h, "files", c.filesScanned + " scanned, " + c.filesExcluded + " excluded, " + c.filesFailed
                + " failed, " + c.filesSkipped + " skipped");
        row(h, "rules executed", Integer.toString(c.rulesExecuted));
        h.append("</table>\n");

        findings(h, TEXTS.get("findings")[lang], r.findings.stream().filter(f -> f.effective).toList(), lang);
        findings(h, TEXTS.get("suppressed")[lang], r.findings.stream().filter(f -> !f.effective).toList(), lang);

        if (!r.testHints.isEmpty()) {
            h.append("<h2>").append(TEXTS.get("tests")[lang]).append("</h2>\n<table>");
            for (TestHint t : r.testHints) {
                h.append("<tr><td>").append(esc(t.forPath)).append("</td><td>").append(esc(t.testPath == null ? "-" : t.testPath))
                        .append("</td><td>").append(esc(t.basis + ", " + t.confidence)).append("</td><td>")
                        .append(esc(t.note)).append("</td></tr>\n");
            }
            h.append("</table>\n");
        }
        if (!r.impact.isEmpty()) {
            h.append("<h2>").append(TEXTS.get("impact")[lang]).append("</h2>\n<ul>");
            for (ImpactHint i : r.impact) {
                h.append("<li><code>").append(esc(i.member)).append("</code> (").append(i.callers.size()).append(")<ul>");
                i.callers.forEach(cl -> h.append("<li>").append(esc(cl.path + ":" + cl.line + " " + cl.member)).append("</li>"));
                i.unknowns.forEach(u -> h.append("<li><em>").append(esc(u)).append("</em></li>"));
                h.append("</ul></li>\n");
            }
            h.append("</ul>\n");
        }
        h.append("<h2>").append(TEXTS.get("rules")[lang]).append("</h2>\n<table>");
        for (ReviewResult.RuleRef ref : r.rules.rules) {
            row(h, ref.id, (ref.enabled ? "on" : "off") + (ref.changedBy == null ? "" : " " + ref.changedBy));
        }
        h.append("</table>\n");
        if (!r.errors.isEmpty()) {
            h.append("<h2>").append(TEXTS.get("errors")[lang]).append("</h2>\n<ul>");
            r.errors.forEach(e -> h.append("<li>").append(esc(e.code + ": " + e.message
                    + (e.path == null ? "" : " (" + e.path + ")"))).append("</li>\n"));
            h.append("</ul>\n");
        }
        h.append("</body>\n</html>\n");

        Messages.ReportRenderResult out = new Messages.ReportRenderResult();
        // Only characters no file system takes are replaced; the name otherwise stays the project's.
        out.fileName = "lorlato-report-" + projectName.replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", "_") + "-"
                + STAMP.format(now) + ".html";
        out.html = h.toString();
        return out;
    }

    private static void findings(StringBuilder h, String heading, List<Finding> findings, int lang) {
        h.append("<h2>").append(esc(heading)).append(" (").append(findings.size()).append(")</h2>\n");
        if (findings.isEmpty()) {
            h.append("<p>").append(TEXTS.get("none")[lang]).append("</p>\n");
            return;
        }
        h.append("<table><tr><th>severity</th><th>rule</th><th>place</th><th>finding</th><th>fingerprint</th></tr>\n");
        for (Finding f : findings) {
            String place = f.path + (f.primaryLocation == null ? "" : ":" + f.primaryLocation.range.startLine);
            h.append("<tr><td class=\"").append(f.severity).append("\">").append(f.severity).append(" / ")
                    .append(f.reviewPriority).append("</td><td>").append(esc(f.ruleId)).append("</td><td>")
                    .append(esc(place)).append(f.containerSignature == null ? ""
                            : "<br><code>" + esc(f.containerSignature) + "</code>").append("</td><td><b>")
                    .append(esc(f.message == null ? f.title : f.message.summary)).append("</b>");
            if (f.message != null && f.message.explanation != null) {
                h.append("<br>").append(esc(f.message.explanation));
            }
            if (f.message != null && f.message.suggestion != null) {
                h.append("<br><i>").append(esc(f.message.suggestion)).append("</i>");
            }
            h.append("<br><code>").append(esc(String.valueOf(f.evidence.get("matchedText")))).append("</code>");
            if (f.suppression != null) {
                h.append("<br>suppressed: ").append(esc(f.suppression.status + " - " + f.suppression.reason));
            }
            if (f.businessVerdict != null) {
                h.append("<br>verdict: ").append(esc(f.businessVerdict));
            }
            h.append("</td><td><code>").append(esc(f.fingerprint)).append("</code></td></tr>\n");
        }
        h.append("</table>\n");
    }

    private static void row(StringBuilder h, String key, String value) {
        h.append("<tr><th>").append(esc(key)).append("</th><td>").append(esc(value)).append("</td></tr>\n");
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '&' -> out.append("&amp;");
                case '"' -> out.append("&quot;");
                default -> out.append(ch);
            }
        }
        return out.toString();
    }
}
