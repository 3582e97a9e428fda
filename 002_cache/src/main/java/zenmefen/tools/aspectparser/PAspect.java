/*
 * Parses an aspect file into the offsets of its class header, body and hooks, then writes Java
 * from the same text in two ways: the aspect class with its hooks cut out, made to implement
 * zenmefen.runtime.Aspect, and one class per hook with the file's package and imports. Both
 * getJava methods hand their edits to PSource.generate, so the output stays on the source's line
 * numbers.
 */
package zenmefen.tools.aspectparser;

import java.text.ParseException;
import java.util.Vector;

import zenmefen.tools.PSource;

/**
 * A parsed aspect: "package p; class A { hook H { ... } ... }". A compiles to a class A that
 * implements zenmefen.runtime.Aspect and keeps A's other members, each hook H to a class A_H
 * extending zenmefen.runtime.Hook.
 */
public class PAspect {

    protected PSource source;
    protected String name;
    /**
     * classStart is the first modifier, or else the class keyword; nameEnd is just past the class
     * name; open and close are the positions of the body's braces.
     */
    protected int classStart = -1, nameEnd, open, close;
    protected Vector hooks = new Vector();

    public PAspect(PSource source) throws ParseException {
        this.source = source;
        String t;
        while (!"class".equals(t = source.token(false))) {
            if ("package".equals(t) || "import".equals(t)) {
                while (!";".equals(t = source.token(true))) {
                    if (t == null) {
                        throw new ParseException("';' expected", source.start);
                    }
                }
            } else if (" public final abstract ".indexOf(" " + t + " ") != -1) {
                classStart = classStart == -1 ? source.start : classStart;
            } else {
                throw new ParseException("class expected", source.start);
            }
        }
        classStart = classStart == -1 ? source.start : classStart;
        name = source.expect(null);
        nameEnd = source.end;
        while (!"{".equals(t = source.token(false))) {
            if (t == null) {
                throw new ParseException("'{' expected", source.start);
            }
        }
        open = source.start;
        close = source.close(open);
        source.setPos(open + 1);
        // Grouped tokens step over nested brackets, so only hooks declared directly in the class
        // body are found.
        while ((t = source.token(true)) != null && source.start < close) {
            if (t.equals("hook")) {
                int hookStart = source.start;
                String hookName = source.expect(null);
                source.expect("{");
                PHook hook = new PHook(source, hookName, hookStart, source.start, source.close(source.start));
                hooks.add(hook);
                // PHook moved the scanner through the hook body, so scanning resumes just past the
                // hook's closing brace.
                source.setPos(hook.close + 1);
            }
        }
    }

    public String getName() {
        return name;
    }

    public Vector getHooks() {
        return hooks;
    }

    /**
     * The Java source of the aspect class: the file with the hooks left out.
     */
    public String getJava() {
        Vector edits = new Vector();
        edits.add(PSource.edit(classStart, nameEnd, "public class " + name));
        String header = source.getText().substring(nameEnd, open);
        int i = header.indexOf("implements");
        // Example: "class A implements C {" gets "implements zenmefen.runtime.Aspect, C"; without
        // implements, the clause is inserted just before the brace.
        edits.add(i == -1 ? PSource.edit(open, open, " implements zenmefen.runtime.Aspect ")
                  : PSource.edit(nameEnd + i, nameEnd + i + 10, "implements zenmefen.runtime.Aspect,"));
        for (int j = 0; j < hooks.size(); j++) {
            PHook hook = (PHook) hooks.get(j);
            edits.add(PSource.edit(hook.start, hook.close + 1, ""));
        }
        return source.generate("", edits, source.getText().length());
    }

    /**
     * The Java source of the class of one hook: package and imports, then the hook.
     */
    public String getJava(PHook hook) {
        // A copy, since generate sorts the vector it gets and hook.edits must stay unchanged for
        // later calls.
        Vector edits = new Vector(hook.edits);
        String cl = name + "_" + hook.name;
        edits.add(PSource.edit(classStart, hook.start, ""));
        edits.add(PSource.edit(hook.start, hook.open + 1, "public class " + cl
                               + " extends zenmefen.runtime.Hook { public " + cl
                               + "(String[] patterns) { super(patterns); }"));
        // Text after the hook's closing brace is blanked, so that brace closes the generated class
        // A_H, the name PConnector builds from p.A.H.
        return source.generate("", edits, hook.close + 1);
    }
}
