/*
 * Parses a connector file into edits that turn it into Java. The header becomes a class extending
 * Connector or TraversalConnector whose constructor holds the body. Each hook instance statement
 * becomes a hook construction plus addHook, and each before/replace/after call on a declared
 * instance becomes addBehaviour. The constructor reads the header and splits the body into
 * statements at top-level semicolons, passing each to statement. getJava then adds the header and
 * closing edits and calls PSource.generate.
 */
package zenmefen.tools.connectorparser;

import java.text.ParseException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenmefen.tools.PSource;

/**
 * A parsed connector, "[static] connector N { p.A.H h0 = new p.A.H(<contexts>); h0.before(); ... }",
 * or traversal connector, "package q; traversalconnector N(from p.X to p.Y) { ... }". A context
 * is a method pattern such as "* p.C.*(*)" or "visiting p.T", several go in "{ a,b }". A hook
 * instance of p.A.H becomes an instance of the hook class p.A_H, "h0.before();" adds a behaviour
 * call, and every other statement is copied into the constructor as Java.
 */
public class PConnector {

    /**
     * Groups: declared type, instance name, constructed class and argument text; DOTALL lets the
     * arguments span lines. The declared type is not used in the output.
     */
    protected final static Pattern INSTANCE =
        Pattern.compile("([\\w.$]+)\\s+(\\w+)\\s*=\\s*new\\s+([\\w.$]+)\\s*\\((.*)\\)\\s*;", Pattern.DOTALL);
    protected final static Pattern CALL = Pattern.compile("(\\w+)\\s*\\.\\s*(before|replace|after)\\s*\\(\\s*\\)\\s*;");

    protected PSource source;
    protected String name, from, to;
    protected boolean traversal;
    protected int start = -1, open, close;
    protected PCutpointDeclarations declarations = new PCutpointDeclarations();
    protected Hashtable instances = new Hashtable();
    protected Vector edits = new Vector();

    public PConnector(PSource source) throws ParseException {
        this.source = source;
        String t;
        while (!"connector".equals(t = source.token(false)) && !"traversalconnector".equals(t)) {
            if ("package".equals(t) || "import".equals(t)) {
                while (!";".equals(t = source.token(true))) {
                    if (t == null) {
                        throw new ParseException("';' expected", source.start);
                    }
                }
            } else if ("static".equals(t)) {
                // A static keyword, if present, is where the header edit begins.
                start = source.start;
            } else {
                throw new ParseException("connector expected", source.start);
            }
        }
        traversal = t.equals("traversalconnector");
        start = start == -1 ? source.start : start;
        name = source.expect(null);
        if (traversal) {
            source.expect("(");
            int s = source.start;
            // Example: "from p.X to p.Y" loses the words from and to and any comma, leaving "p.X
            // p.Y", which splits into exactly two types.
            String[] types = source.getText().substring(s + 1, source.close(s)).trim()
                .replaceAll("\\b(from|to)\\b|,", " ").trim().split("\\s+");
            if (types.length != 2) {
                throw new ParseException("traversal expected: from <type> to <type>", s + 1);
            }
            from = types[0];
            to = types[1];
            source.setPos(source.close(s) + 1);
        }
        source.expect("{");
        open = source.start;
        close = source.close(open);
        while (source.skip() < close) {
            int s = source.getPos();
            // Grouped tokens hide semicolons inside brackets; when no ";" is left before the
            // body's "}", reading stops there and that trailing text is not passed on as a
            // statement.
            while (!";".equals(t = source.token(true)) && source.start < close) {
            }
            if (source.start < close) {
                statement(s, source.end);
            }
        }
    }

    protected void statement(int s, int e) {
        String text = source.getText().substring(s, e);
        Matcher m = INSTANCE.matcher(text);
        Matcher c = CALL.matcher(text);
        Vector contexts = m.matches() ? contexts(m.group(4)) : null;
        if (contexts != null) {
            int dot = m.group(3).lastIndexOf('.');
            // Example: "p.A.H" gives "p.A_H", the class written for hook H of aspect p.A.
            String cl = dot == -1 ? m.group(3) : m.group(3).substring(0, dot) + "_" + m.group(3).substring(dot + 1);
            PCutpointDeclaration d = new PCutpointDeclaration(m.group(2), contexts);
            declarations.add(d);
            // Keyed by instance name, so only calls on an instance declared earlier in the body
            // become addBehaviour.
            instances.put(d.getCutpointDeclarationName(), d);
            StringBuffer array = new StringBuffer();
            for (int i = 0; i < d.getCutpointDeclarationParameters().size(); i++) {
                String p = d.getCutpointDeclarationParameters().getCutpointDeclarationParameter(i);
                // Each context becomes a Java string literal, with backslashes and quotes escaped.
                array.append(i == 0 ? "\"" : ", \"").append(p.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
            }
            // Example: "p.A.H h0 = new p.A.H(* p.C.*(*));" becomes "p.A_H h0 = new p.A_H(new
            // String[] {"* p.C.*(*)"}); addHook("h0", h0);".
            edits.add(PSource.edit(s, e, cl + " " + m.group(2) + " = new " + cl + "(new String[] {" + array + "}); addHook(\""
                                   + m.group(2) + "\", " + m.group(2) + ");"));
        } else if (c.matches() && instances.containsKey(c.group(1))) {
            // "h0.after();" becomes "addBehaviour(h0, AFTER);", naming the constant inherited from
            // Connector; statements matching neither pattern stay as written.
            edits.add(PSource.edit(s, e, "addBehaviour(" + c.group(1) + ", " + c.group(2).toUpperCase() + ");"));
        }
    }

    /**
     * "a" gives a; "{ a,b }" gives a and b, split at the commas outside parentheses. Null when the
     * parentheses do not balance, so the statement is not a hook instance.
     */
    protected static Vector contexts(String text) {
        Vector res = new Vector();
        text = text.trim().replaceAll("\\s+", " ");
        for (int i = 0, depth = 0; i < text.length(); i++) {
            depth += text.charAt(i) == '(' ? 1 : text.charAt(i) == ')' ? -1 : 0;
            // A ")" before its "(", or an open count left at the last character, makes the text
            // unbalanced; an empty text passes and yields no contexts.
            if (depth < 0 || i == text.length() - 1 && depth != 0) {
                return null;
            }
        }
        if (text.startsWith("{") && text.endsWith("}")) {
            text = text.substring(1, text.length() - 1);
            int depth = 0, p = 0;
            // Example: "{ * p.C.*(*), visiting p.T }" gives "* p.C.*(*)" and "visiting p.T"; a
            // comma inside parentheses does not split, and "{}" gives one empty context.
            for (int i = 0; i <= text.length(); i++) {
                if (i == text.length() || text.charAt(i) == ',' && depth == 0) {
                    res.add(text.substring(p, i).trim());
                    p = i + 1;
                } else if (text.charAt(i) == '(') {
                    depth++;
                } else if (text.charAt(i) == ')') {
                    depth--;
                }
            }
        } else if (text.length() > 0) {
            res.add(text);
        }
        return res;
    }

    public String getName() {
        return name;
    }

    public boolean isTraversal() {
        return traversal;
    }

    public PCutpointDeclarations getCutpointDeclarations() {
        return declarations;
    }

    /**
     * The Java source: class Connector.N with a shared instance from getConnector(), or for a
     * traversal connector a TraversalConnector subclass in the file's package.
     */
    public String getJava() {
        Vector res = new Vector(edits);
        // The header, from static or the keyword up to "{", becomes the class declaration and the
        // start of a constructor, so the body's statements run inside it; a plain connector also
        // gets a lazily created shared instance behind a synchronized getConnector.
        res.add(PSource.edit(start, open + 1, "public class " + name + (traversal
            ? " extends zenmefen.runtime.connector.TraversalConnector { public " + name + "() { super(\"" + name
              + "\", \"" + from + "\", \"" + to + "\");"
            : " extends zenmefen.runtime.connector.Connector { private static zenmefen.runtime.connector.Connector instance;"
              + " public static synchronized zenmefen.runtime.connector.Connector getConnector() { if (instance == null)"
              + " { instance = new " + name + "(); } return instance; } public " + name + "() { super(\"" + name + "\");")));
        // The body's closing brace ends both the constructor and the class.
        res.add(PSource.edit(close, close + 1, "} }"));
        // The head has no line break, so the generated lines keep the source's numbers.
        return source.generate(traversal ? "" : "package Connector; ", res, source.getText().length());
    }
}
