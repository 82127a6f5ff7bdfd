// Stand-in for the maker's protocol library (io.lorlato.api), which no registry serves: it holds only the types
// and members the plug-in uses.
package io.lorlato.api;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Which files are reviewed: Java and XHTML sources by their name, and MyBatis mapper XML by its content.
 *
 * <p>Every method accepts a bare file name as well as a path, since only the ending is looked at.</p>
 */
public final class ReviewableFiles {

    private ReviewableFiles() {
    }

    /** @return whether the name alone makes the file reviewable ({@code .java}, {@code .xhtml}) */
    public static boolean byName(String fileName) {
        String name = lower(fileName);
        return name.endsWith(".java") || name.endsWith(".xhtml");
    }

    /** @return whether the file is XML, whose content then decides */
    public static boolean isXml(String fileName) {
        return lower(fileName).endsWith(".xml");
    }

    /** @return whether the file is reviewable by name or may be once its content is read */
    public static boolean isCandidate(String fileName) {
        return byName(fileName) || isXml(fileName);
    }

    /**
     * @param text the content, or only its head; null when it could not be read
     * @return whether the file is reviewable: by name, or an XML file whose content is a MyBatis mapper
     */
    public static boolean isReviewable(String fileName, String text) {
        if (byName(fileName)) {
            return true;
        }
        return isXml(fileName) && text != null && isMapper(text);
    }

    /**
     * Decodes the first {@code length} bytes for the content test. A byte-order mark chooses UTF-8 or UTF-16
     * and is dropped; without one the bytes are read as UTF-8. A multi-byte sequence cut off by the end of
     * the head is left out rather than failing, and malformed bytes become U+FFFD, because the head is
     * only searched for markup.
     */
    public static String head(byte[] bytes, int length) {
        if (bytes == null) {
            return "";
        }
        int end = Math.max(0, Math.min(length, bytes.length));
        Charset charset = StandardCharsets.UTF_8;
        int start = 0;
        if (end >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            start = 3;
        } else if (end >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            charset = StandardCharsets.UTF_16BE;
            start = 2;
        } else if (end >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            charset = StandardCharsets.UTF_16LE;
            start = 2;
        }
        CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer in = ByteBuffer.wrap(bytes, start, end - start);
        // Neither charset yields more chars than bytes, so one allocation is enough.
        CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
        // endOfInput=false leaves an incomplete trailing sequence unconsumed instead of reporting it as
        // malformed, which is exactly the cut at the end of a head.
        decoder.decode(in, out, false);
        out.flip();
        return out.toString();
    }

    /**
     * Looks at the prolog: a {@code <!DOCTYPE mapper ...>} naming the MyBatis DTD, or a root element
     * {@code <mapper>}. Only the given text is searched, so a prolog longer than the head does not count.
     */
    private static boolean isMapper(String text) {
        int i = 0;
        int n = text.length();
        if (n > 0 && text.charAt(0) == '\uFEFF') {
            i = 1; // a BOM kept by a caller that decoded the file itself
        }
        while (true) {
            while (i < n && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            if (i >= n || text.charAt(i) != '<') {
                return false;
            }
            if (text.startsWith("<?", i)) {
                i = after(text, "?>", i);
            } else if (text.startsWith("<!--", i)) {
                i = after(text, "-->", i);
            } else if (text.startsWith("<!DOCTYPE", i)) {
                int close = doctypeEnd(text, i);
                if (close < 0) {
                    return false;
                }
                String doctype = text.substring(i, close);
                if (name(text, i + "<!DOCTYPE".length()).equals("mapper")
                        && doctype.toLowerCase(Locale.ROOT).contains("mybatis")) {
                    return true;
                }
                i = close + 1;
            } else if (text.startsWith("<!", i)) {
                return false; // CDATA or the like cannot come before the root element
            } else {
                return name(text, i + 1).equals("mapper");
            }
            if (i < 0) {
                return false;
            }
        }
    }

    /** Index just past {@code end}, or -1 when the head ends first. */
    private static int after(String text, String end, int from) {
        int at = text.indexOf(end, from);
        return at < 0 ? -1 : at + end.length();
    }

    /** Index of the {@code >} closing a doctype, skipping an internal subset in brackets; -1 if cut off. */
    private static int doctypeEnd(String text, int from) {
        boolean inSubset = false;
        char quote = 0;
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '[') {
                inSubset = true;
            } else if (c == ']') {
                inSubset = false;
            } else if (c == '>' && !inSubset) {
                return i;
            }
        }
        return -1;
    }

    /** The XML name starting at {@code from} after optional whitespace, up to whitespace, {@code >} or {@code /}. */
    private static String name(String text, int from) {
        int i = from;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        int start = i;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c) || c == '>' || c == '/' || c == '[') {
                break;
            }
            i++;
        }
        return text.substring(start, i);
    }

    private static String lower(String fileName) {
        return fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
    }
}
