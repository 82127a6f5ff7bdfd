// Stand-in for the maker's analysis engine, which cannot be had: a plain engine that answers the plug-in's
// protocol by computing from its input.
package io.lorlato.engine;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One text under review with what rules and hints need from it: the text with comments blanked out, line
 * numbers, and for Java the declared types and methods that findings are placed in. Blanking replaces
 * characters by spaces and keeps line breaks, so every offset and line is also one of the original text,
 * which is what the plug-in's markers and editors use.
 */
public final class Source {

    public enum Kind { JAVA, XML, OTHER }

    public final String path;
    public final String text;
    public final Kind kind;
    /** The text with comments blanked: what rules match, so commented-out code raises nothing. */
    public final String code;
    /** {@link #code} with the contents of string and char literals blanked too, for structure and name searches. */
    final String bare;
    private final int[] lineStarts;
    private volatile List<Member> members;

    private Source(String path, String text) {
        this.path = path;
        this.text = text;
        this.kind = kindOf(path);
        char[] code = text.toCharArray();
        char[] bare = text.toCharArray();
        if (kind == Kind.JAVA) {
            blankJava(code, bare);
        } else if (kind == Kind.XML) {
            blankXml(code, bare);
        }
        this.code = new String(code);
        this.bare = new String(bare);
        this.lineStarts = lineStarts(text);
    }

    public static Source of(String path, String text) {
        return new Source(path, text);
    }

    /** The lower-case extension, which is what a rule's {@code fileTypes} name. */
    public static String fileType(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static Kind kindOf(String path) {
        return switch (fileType(path)) {
            case "java" -> Kind.JAVA;
            case "xml", "xhtml" -> Kind.XML;
            default -> Kind.OTHER;
        };
    }

    /** Hex SHA-256 of the text's UTF-8 bytes: the content hash of coverage entries and findings. */
    public static String hash(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every Java runtime has SHA-256
        }
    }

    /** The 1-based line of a character offset. */
    public int line(int offset) {
        int lo = 0;
        int hi = lineStarts.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (lineStarts[mid] <= offset) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo + 1;
    }

    public int lineCount() {
        return lineStarts.length;
    }

    /** The text of a 1-based line without its line break; "" outside the text. */
    public String lineText(int line) {
        if (line < 1 || line > lineStarts.length) {
            return "";
        }
        int end = line < lineStarts.length ? lineStarts[line] : text.length();
        while (end > lineStarts[line - 1] && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
            end--;
        }
        return text.substring(lineStarts[line - 1], end);
    }

    private static final Pattern PACKAGE = Pattern.compile("(?m)^\\s*package\\s+([\\w$.]+)\\s*;");

    /** The declared package, "" for the default package or a non-Java text. */
    public String packageName() {
        Matcher m = PACKAGE.matcher(bare);
        return kind == Kind.JAVA && m.find() ? m.group(1) : "";
    }

    /** The innermost method around an offset, else the innermost type, else null. */
    public Member container(int offset) {
        Member best = null;
        for (Member m : members()) {
            if (m.start <= offset && offset < m.end && (best == null
                    || (m.method && !best.method) || (m.method == best.method && m.start >= best.start))) {
                best = m;
            }
        }
        return best;
    }

    /** Every member whose range holds the offset, innermost first. */
    public List<Member> containers(int offset) {
        List<Member> out = new ArrayList<>();
        for (Member m : members()) {
            if (m.start <= offset && offset < m.end) {
                out.add(m);
            }
        }
        out.sort((a, b) -> Integer.compare(b.start, a.start));
        return out;
    }

    /** The named types and the methods declared directly in them; empty for a non-Java text. */
    public List<Member> members() {
        List<Member> m = members;
        if (m == null) {
            m = kind == Kind.JAVA ? scanMembers() : List.of();
            members = m;
        }
        return m;
    }

    /**
     * A declared type or method. {@code start} is where its declaration begins (annotations included),
     * {@code end} is just past its closing brace.
     */
    public static final class Member {
        public final boolean method;
        /** {@code pkg.Outer.Inner} for a type, {@code pkg.Type#name(ParamType,...)} for a method. */
        public final String signature;
        public final String name;
        public final int start;
        public final int end;
        public final int nameOffset;

        Member(boolean method, String signature, String name, int start, int end, int nameOffset) {
            this.method = method;
            this.signature = signature;
            this.name = name;
            this.start = start;
            this.end = end;
            this.nameOffset = nameOffset;
        }
    }

    // ---- Java structure: a brace walk that classifies each block by the text in front of it ----

    private static final Pattern TYPE_DECL =
            Pattern.compile("(?<![\\w$.])(?:class|interface|enum|record)\\s+([\\w$]+)");
    private static final Pattern ANNOTATION =
            Pattern.compile("@(?!interface\\b)[\\w$.]+(?:\\s*\\((?:[^()]|\\([^()]*\\))*\\))?");
    private static final Pattern METHOD_DECL = Pattern.compile(
            "([\\w$]+)\\s*\\(([^()]*)\\)\\s*(?:\\[\\s*]\\s*)*(?:throws\\s+[\\w$.,\\s<>?]+)?$");
    private static final Set<String> NOT_METHODS = Set.of("if", "for", "while", "switch", "catch", "synchronized",
            "try", "do", "else", "return", "new", "throw", "case", "assert");

    private record Frame(boolean type, boolean method, String name, String qualified, int start, int nameOffset) {
    }

    private List<Member> scanMembers() {
        List<Member> out = new ArrayList<>();
        Deque<Frame> stack = new ArrayDeque<>();
        String pkg = packageName();
        int headerStart = 0;
        for (int i = 0; i < bare.length(); i++) {
            char c = bare.charAt(i);
            if (c == '{') {
                stack.push(classify(headerStart, i, stack, pkg));
                headerStart = i + 1;
            } else if (c == '}') {
                Frame f = stack.poll();
                if (f != null && (f.type || f.method)) {
                    out.add(new Member(f.method, f.qualified, f.name, f.start, i + 1, f.nameOffset));
                }
                headerStart = i + 1;
            } else if (c == ';') {
                headerStart = i + 1;
            }
        }
        return List.copyOf(out);
    }

    private Frame classify(int from, int to, Deque<Frame> stack, String pkg) {
        // Annotations are blanked (same length) so their parentheses do not look like parameter lists.
        StringBuilder header = new StringBuilder(bare.substring(from, to));
        Matcher a = ANNOTATION.matcher(header);
        while (a.find()) {
            for (int k = a.start(); k < a.end(); k++) {
                header.setCharAt(k, ' ');
            }
        }
        int lead = 0;
        while (lead < header.length() && Character.isWhitespace(bare.charAt(from + lead))) {
            lead++;
        }
        int start = from + lead;
        Frame owner = null;
        for (Frame f : stack) {
            if (f.type) {
                owner = f;
                break;
            }
        }
        Matcher t = TYPE_DECL.matcher(header);
        if (t.find()) {
            String name = t.group(1);
            String qualified = owner != null ? owner.qualified + "." + name : pkg.isEmpty() ? name : pkg + "." + name;
            return new Frame(true, false, name, qualified, start, from + t.start(1));
        }
        Frame parent = stack.peek();
        String h = header.toString().stripTrailing();
        Matcher m = METHOD_DECL.matcher(h);
        if (parent != null && parent.type && m.find()) {
            String name = m.group(1);
            String before = h.substring(0, m.start()).strip();
            // A declaration has a return type or modifiers in front of its name, or is a constructor; this
            // rules out enum constants with bodies and "x = new T() {" initializers.
            boolean declared = !before.isEmpty() && !before.contains("=") && !before.endsWith("new")
                    && before.matches("(?s).*[\\w$>\\]]");
            if (!NOT_METHODS.contains(name) && (declared || (before.isEmpty() && name.equals(parent.name)))) {
                String signature = parent.qualified + "#" + name + "(" + parameterTypes(m.group(2)) + ")";
                return new Frame(false, true, name, signature, start, from + m.start(1));
            }
        }
        return new Frame(false, false, null, null, start, -1);
    }

    /** {@code final Map<K, V> m, String... rest} gives {@code Map,String...}: erased types without names. */
    static String parameterTypes(String params) {
        List<String> types = new ArrayList<>();
        int depth = 0;
        StringBuilder current = new StringBuilder();
        for (char c : (params + ",").toCharArray()) {
            if (c == '<') {
                depth++;
            } else if (c == '>') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String p = current.toString().replaceAll("\\bfinal\\b", " ").strip();
                current.setLength(0);
                if (p.isEmpty()) {
                    continue;
                }
                Matcher m = Pattern.compile("(?s)^(.*?)\\s*[\\w$]+\\s*((?:\\[\\s*])*)$").matcher(p);
                types.add((m.matches() ? m.group(1) + m.group(2) : p).replaceAll("\\s+", ""));
                continue;
            } else if (depth == 0) {
                current.append(c);
            }
        }
        return String.join(",", types);
    }

    // ---- blanking ----

    private static void blankJava(char[] code, char[] bare) {
        int n = code.length;
        int i = 0;
        while (i < n) {
            char c = code[i];
            char next = i + 1 < n ? code[i + 1] : 0;
            if (c == '/' && next == '/') {
                int end = i;
                while (end < n && code[end] != '\n' && code[end] != '\r') {
                    end++;
                }
                blank(code, i, end);
                blank(bare, i, end);
                i = end;
            } else if (c == '/' && next == '*') {
                int close = indexOf(code, "*/", i + 2);
                int end = close < 0 ? n : close + 2;
                blank(code, i, end);
                blank(bare, i, end);
                i = end;
            } else if (c == '"' && next == '"' && i + 2 < n && code[i + 2] == '"') {
                int end = literalEnd(code, i + 3, "\"\"\"", false);
                blank(bare, i + 3, Math.max(i + 3, end - 3));
                i = end;
            } else if (c == '"' || c == '\'') {
                int end = literalEnd(code, i + 1, String.valueOf(c), true);
                blank(bare, i + 1, Math.max(i + 1, end - 1));
                i = end;
            } else {
                i++;
            }
        }
    }

    /** Index just past the closing delimiter; an unterminated literal ends at its line end when single-line. */
    private static int literalEnd(char[] s, int from, String close, boolean singleLine) {
        int i = from;
        while (i < s.length) {
            if (s[i] == '\\') {
                i += 2;
            } else if (singleLine && (s[i] == '\n' || s[i] == '\r')) {
                return i;
            } else if (startsWith(s, close, i)) {
                return i + close.length();
            } else {
                i++;
            }
        }
        return s.length;
    }

    private static void blankXml(char[] code, char[] bare) {
        int i = 0;
        while ((i = indexOf(code, "<!--", i)) >= 0) {
            int close = indexOf(code, "-->", i + 4);
            int end = close < 0 ? code.length : close + 3;
            blank(code, i, end);
            blank(bare, i, end);
            i = end;
        }
    }

    private static void blank(char[] s, int from, int to) {
        for (int k = from; k < to && k < s.length; k++) {
            if (s[k] != '\n' && s[k] != '\r') {
                s[k] = ' ';
            }
        }
    }

    private static int indexOf(char[] s, String what, int from) {
        for (int i = Math.max(0, from); i + what.length() <= s.length; i++) {
            if (startsWith(s, what, i)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean startsWith(char[] s, String what, int at) {
        if (at + what.length() > s.length) {
            return false;
        }
        for (int k = 0; k < what.length(); k++) {
            if (s[at + k] != what.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    /** Offsets where lines begin; \r\n, \n and a lone \r each end a line, as in the IDE's documents. */
    private static int[] lineStarts(String text) {
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || (c == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
                starts.add(i + 1);
            }
        }
        return starts.stream().mapToInt(Integer::intValue).toArray();
    }
}
