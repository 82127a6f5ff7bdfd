// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import com.fasterxml.jackson.databind.JsonNode;

import io.lorlato.api.protocol.Messages;
import io.lorlato.api.protocol.RpcException;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Element;

/**
 * Bug2Rule from SVN history: {@code bug2rule/history}, the commits of a path with the Java and XHTML files
 * they changed, and {@code bug2rule/revision}, the code one commit changed in one file (each changed method
 * before and after, else the whole file), from texts the client sends or read with {@code svn cat}.
 */
final class SvnHistory {
    private final Projects projects;

    SvnHistory(Projects projects) {
        this.projects = projects;
    }

    private Projects.Project project(JsonNode p) throws RpcException {
        Projects.Project project = projects.get(p.path("projectId").asText(null));
        if (project == null) {
            throw new RpcException(Engine.INVALID_PARAMS, "project " + p.path("projectId").asText() + " is not open");
        }
        return project;
    }

    /** {@code bug2rule/history {path, limit}}: {@code svn log --xml -v}, newest first, as data.entries. */
    Messages.GenericResult history(JsonNode p) throws RpcException, IOException, InterruptedException {
        Projects.Project project = project(p);
        String path = p.path("path").asText("");
        Path target = path.isEmpty() ? project.root : project.file(path);
        int limit = Math.max(1, Math.min(p.path("limit").asInt(50), 500));
        String prefix = Svn.repositoryPath(project);
        List<Map<String, Object>> entries = new ArrayList<>();
        Element log = Svn.xml(Svn.run(project.root, "log", "--xml", "--verbose", "--limit", String.valueOf(limit),
                target + "@"));
        for (Element e : Svn.all(log, "logentry")) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("revision", e.getAttribute("revision"));
            entry.put("author", Objects.toString(Svn.text(e, "author"), ""));
            entry.put("date", date(Svn.text(e, "date")));
            String message = Svn.text(e, "msg");
            entry.put("message", message == null ? "" : message);
            List<String> files = new ArrayList<>();
            for (Element changed : Svn.all(e, "path")) {
                String rel = Svn.projectPath(prefix, changed.getTextContent());
                String name = rel == null ? "" : rel.toLowerCase(Locale.ROOT);
                // a deleted file has no code left to show
                if (!"D".equals(changed.getAttribute("action")) && (name.endsWith(".java") || name.endsWith(".xhtml"))) {
                    files.add(rel);
                }
            }
            entry.put("files", files);
            entries.add(entry);
        }
        Messages.GenericResult r = new Messages.GenericResult();
        r.ok = true;
        r.message = entries.size() + " commits";
        r.data.put("entries", entries);
        return r;
    }

    /** svn's microseconds cut to milliseconds, as a Java date prints them. */
    private static String date(String text) {
        try {
            return text == null ? "" : Instant.ofEpochMilli(Instant.parse(text).toEpochMilli()).toString();
        } catch (DateTimeParseException e) {
            return text;
        }
    }

    /**
     * {@code bug2rule/revision {path, revision[, before, after, client]}}: data.revision = {revision, oldRevision,
     * path, changes [{label, member, before, after}], notes, supportFiles}. With {@code before}/{@code after}
     * sent (null: the file did not exist there) they are used; otherwise both sides are read with svn.
     */
    Messages.GenericResult revision(JsonNode p) throws RpcException, IOException, InterruptedException {
        Projects.Project project = project(p);
        String path = p.path("path").asText("");
        long revision;
        try {
            revision = Long.parseLong(p.path("revision").asText().trim());
        } catch (NumberFormatException e) {
            revision = -1;
        }
        if (path.isEmpty() || revision < 1) {
            throw new RpcException(Engine.INVALID_PARAMS, "bug2rule/revision needs a path and a revision number");
        }
        String before;
        String after;
        if (p.has("before") || p.has("after")) {
            before = p.path("before").isTextual() ? p.get("before").asText() : null;
            after = p.path("after").isTextual() ? p.get("after").asText() : null;
        } else {
            String[] texts = Svn.texts(project, path, revision);
            before = texts[0];
            after = texts[1];
        }
        String locale = p.path("locale").asText("en");
        String r = "r" + revision;
        List<Map<String, Object>> changes = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        if (before == null && after == null) {
            notes.add(say(locale, "%s does not exist in %s.", "%s 在 %s 中不存在。", "%s は %s に存在しません。", path, r));
        } else if (before == null) {
            notes.add(say(locale, "%s added %s: there is no earlier code to compare with.",
                    "%s 新增了 %s：没有可对比的旧代码。", "%s で %s が追加されました：比較する以前のコードはありません。", r, path));
        } else if (after == null) {
            notes.add(say(locale, "%s deleted %s.", "%s 删除了 %s。", "%s で %s が削除されました。", r, path));
        } else if (before.equals(after)) {
            notes.add(say(locale, "%s did not change the text of %s.", "%s 没有修改 %s 的内容。",
                    "%s は %s の内容を変更していません。", r, path));
        } else {
            changes = changes(path, before, after);
            notes.add(say(locale, "%s changed %s (compared with r%s; changed code: %s).",
                    "%s 修改了 %s（与 r%s 对比；修改的代码：%s 处）。", "%s で %s が変更されました（r%s と比較；変更されたコード：%s 箇所）。",
                    r, path, revision - 1, changes.size()));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("revision", String.valueOf(revision));
        data.put("oldRevision", String.valueOf(revision - 1));
        data.put("path", path);
        data.put("changes", changes);
        data.put("notes", notes);
        List<Map<String, Object>> support = new ArrayList<>();
        if (after != null || before != null) {
            support.add(Map.of("path", path, "content", after != null ? after : before));
        }
        data.put("supportFiles", support);
        Messages.GenericResult result = new Messages.GenericResult();
        result.ok = before != null || after != null;
        result.message = String.join(" ", notes);
        result.data.put("revision", data);
        return result;
    }

    /**
     * The methods added, changed (other than in layout) or removed, in the order of the file; the whole file
     * when no method tells the change apart (XHTML, or a change outside every method).
     */
    static List<Map<String, Object>> changes(String path, String before, String after) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (Source.kindOf(path) == Source.Kind.JAVA) {
            Source old = Source.of(path, before);
            Source now = Source.of(path, after);
            Map<String, Source.Member> oldMethods = methods(old);
            Map<String, Source.Member> newMethods = methods(now);
            newMethods.forEach((signature, m) -> {
                Source.Member o = oldMethods.get(signature);
                if (o == null) {
                    out.add(change(signature + " (added)", signature, "", code(now, m)));
                } else if (!flat(old, o).equals(flat(now, m))) {
                    out.add(change(signature, signature, code(old, o), code(now, m)));
                }
            });
            oldMethods.forEach((signature, o) -> {
                if (!newMethods.containsKey(signature)) {
                    out.add(change(signature + " (removed)", signature, code(old, o), ""));
                }
            });
        }
        if (out.isEmpty()) {
            out.add(change(path, null, before, after));
        }
        return out;
    }

    private static Map<String, Source.Member> methods(Source src) {
        Map<String, Source.Member> out = new LinkedHashMap<>();
        src.members().stream().filter(m -> m.method).sorted(Comparator.comparingInt(m -> m.start))
                .forEach(m -> out.putIfAbsent(m.signature, m));
        return out;
    }

    private static String flat(Source src, Source.Member m) {
        return src.code.substring(m.start, m.end).replaceAll("\\s+", "");
    }

    /** A method's text from the start of its first line, its common indentation taken away. */
    private static String code(Source src, Source.Member m) {
        int from = m.start;
        while (from > 0 && (src.text.charAt(from - 1) == ' ' || src.text.charAt(from - 1) == '\t')) {
            from--;
        }
        return src.text.substring(from, m.end).stripIndent();
    }

    private static Map<String, Object> change(String label, String member, String before, String after) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("label", label);
        c.put("member", member);
        c.put("before", before);
        c.put("after", after);
        return c;
    }

    private static String say(String locale, String en, String zh, String ja, Object... args) {
        return String.format(locale.startsWith("zh") ? zh : locale.startsWith("ja") ? ja : en, args);
    }
}
