package zenmefen.tools;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * The text of an aspect or connector file and a scanner over it that skips comments, strings and
 * bracketed groups. Generated Java keeps every source line on its own line number: edits replace
 * a range of the text but keep its line breaks, and each line gets a "//<line>" comment.
 */
public class PSource {

    public final static String NEWLINE = System.getProperty("line.separator");

    protected String text;
    protected int pos = 0;
    /** Start and end of the last token read. */
    public int start, end;

    public PSource(String text) {
        this.text = text.replace("\r\n", "\n");
    }

    public static PSource read(String file) throws Exception {
        return new PSource(new String(Files.readAllBytes(new File(file).toPath())));
    }

    public String getText() {
        return text;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    /**
     * Skips white space and comments; returns the position of the next token.
     */
    public int skip() {
        while (pos < text.length()) {
            if (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            } else if (text.startsWith("//", pos)) {
                pos = text.indexOf('\n', pos) == -1 ? text.length() : text.indexOf('\n', pos);
            } else if (text.startsWith("/*", pos)) {
                pos = text.indexOf("*/", pos + 2) == -1 ? text.length() : text.indexOf("*/", pos + 2) + 2;
            } else {
                break;
            }
        }
        return pos;
    }

    /**
     * The next token: a (dotted) name, a string or character literal, or one other character. With
     * group, an opening bracket is read together with everything up to its closing bracket and
     * the token is just the opening bracket. Null at the end of the text.
     */
    public String token(boolean group) throws ParseException {
        int s = skip();
        if (pos >= text.length()) {
            start = end = pos;
            return null;
        }
        char c = text.charAt(pos);
        boolean open = group && "({[".indexOf(c) != -1;
        if (Character.isJavaIdentifierStart(c)) {
            while (pos < text.length() && (Character.isJavaIdentifierPart(text.charAt(pos))
                                           || text.charAt(pos) == '.' && pos + 1 < text.length()
                                              && Character.isJavaIdentifierStart(text.charAt(pos + 1)))) {
                pos++;
            }
        } else if (c == '"' || c == '\'') {
            pos++;
            while (pos < text.length() && text.charAt(pos) != c && text.charAt(pos) != '\n') {
                pos += text.charAt(pos) == '\\' ? 2 : 1;
            }
            pos = Math.min(pos + 1, text.length());
        } else if (open) {
            pos = close(pos) + 1;
        } else {
            pos++;
        }
        start = s;
        end = pos;
        return text.substring(s, open ? s + 1 : pos);
    }

    /**
     * The position of the bracket that closes the one at open.
     */
    public int close(int open) throws ParseException {
        int old = pos;
        pos = open + 1;
        String t;
        while ((t = token(true)) != null && ")}]".indexOf(t) == -1) {
        }
        if (t == null || ")}]".indexOf(t) != "({[".indexOf(text.charAt(open))) {
            throw new ParseException("'" + ")}]".charAt("({[".indexOf(text.charAt(open))) + "' expected", open);
        }
        pos = old;
        return start;
    }

    /**
     * Reads the next token and fails unless it is the one expected (null: any name).
     */
    public String expect(String expected) throws ParseException {
        String t = token(false);
        if (t == null || (expected == null ? !Character.isJavaIdentifierStart(t.charAt(0)) : !t.equals(expected))) {
            throw new ParseException((expected == null ? "<identifier>" : "'" + expected + "'") + " expected",
                                     t == null ? text.length() : start);
        }
        return t;
    }

    public int line(int offset) {
        int line = 1;
        for (int i = 0; i < offset && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    /**
     * The text up to keepTo with the edits (Object[]{Integer from, Integer to, String replacement},
     * not overlapping) applied; the rest and every edited range keep only their line breaks. Each
     * line that is not blank ends with "//<line>".
     */
    public String generate(String head, Vector edits, int keepTo) {
        Collections.sort(edits, new Comparator() {
            public int compare(Object a, Object b) {
                return ((Integer) ((Object[]) a)[0]).intValue() - ((Integer) ((Object[]) b)[0]).intValue();
            }
        });
        StringBuffer res = new StringBuffer(head);
        int p = 0;
        for (int i = 0; i <= edits.size(); i++) {
            Object[] e = i < edits.size() ? (Object[]) edits.get(i)
                : new Object[] {new Integer(text.length()), new Integer(text.length()), ""};
            int from = ((Integer) e[0]).intValue();
            for (int j = p; j < from; j++) {
                res.append(text.charAt(j) == '\n' || j < keepTo ? text.charAt(j) : ' ');
            }
            res.append((String) e[2]).append(text.substring(from, ((Integer) e[1]).intValue()).replaceAll("[^\n]", ""));
            p = ((Integer) e[1]).intValue();
        }
        String[] lines = res.toString().split("\n", -1);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i].replaceAll("\\s+$", "");
            out.append(l).append(l.length() > 0 ? " //" + (i + 1) : "").append("\n");
        }
        return out.toString();
    }

    public static Object[] edit(int from, int to, String replacement) {
        return new Object[] {new Integer(from), new Integer(to), replacement};
    }

    /**
     * A parse error in javac's command-line form, with the line it is on.
     */
    public String errorString(String file, ParseException e) {
        int off = Math.min(e.getErrorOffset(), text.length());
        int ls = text.lastIndexOf('\n', off - 1) + 1;
        int le = text.indexOf('\n', off) == -1 ? text.length() : text.indexOf('\n', off);
        StringBuffer caret = new StringBuffer();
        for (int i = ls; i < off; i++) {
            caret.append(text.charAt(i) == '\t' ? '\t' : ' ');
        }
        return file + ":" + line(off) + ": error: " + e.getMessage() + NEWLINE + text.substring(ls, le) + " //"
            + line(off) + NEWLINE + caret + "^" + NEWLINE;
    }
}
