package zenmefen.tools.aspectparser;

import java.text.ParseException;
import java.util.Vector;

import zenmefen.tools.PSource;

/**
 * A hook of an aspect: "hook H { H(method(..args)) { execute(method); } before() {..}
 * replace() {..} after() {..} }" with any other Java members. The constructor only names the
 * joined method, so it is left out; the behaviour methods override those of zenmefen.runtime.Hook.
 */
public class PHook {

    protected final static String[] BEHAVIOURS = {"before", "replace", "after"};
    protected final static String[] HEADERS = {"public void before() throws Exception",
                                               "public Object replace() throws Exception",
                                               "public void after() throws Exception"};

    protected String name;
    protected int start, open, close;
    protected Vector edits = new Vector();

    public PHook(PSource source, String name, int start, int open, int close) throws ParseException {
        this.name = name;
        this.start = start;
        this.open = open;
        this.close = close;
        source.setPos(open + 1);
        String prev = "{", t;
        while ((t = source.token(true)) != null && source.start < close) {
            int s = source.start, kind = java.util.Arrays.asList(BEHAVIOURS).indexOf(t);
            if ((prev.equals("{") || prev.equals(";")) && (kind != -1 || t.equals(name))) {
                int save = source.getPos();
                boolean params = "(".equals(source.token(true));
                int paramsEnd = source.end;
                if (params && "{".equals(source.token(true))) {
                    edits.add(kind == -1 ? PSource.edit(s, source.end, "") : PSource.edit(s, paramsEnd, HEADERS[kind]));
                    prev = "{";
                    continue;
                }
                source.setPos(save);
            }
            prev = t;
        }
    }

    public String getName() {
        return name;
    }
}
