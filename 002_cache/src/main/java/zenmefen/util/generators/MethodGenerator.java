/*
 * Collects a method's name, return type, parameter strings, exception names and body, and toString
 * renders them as source text after the modifier string from the base class.
 */
package zenmefen.util.generators;

import java.util.Vector;

/**
 * A method, or a constructor when the return type is "".
 */
public class MethodGenerator extends JavaGenerator {

    private String name;
    private String returnType;
    private Vector parameters = new Vector();
    private Vector exceptions = new Vector();
    private String implementation = "";

    public MethodGenerator(String name, String returnType) {
        this.name = name;
        this.returnType = returnType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReturnType() {
        return returnType;
    }

    /**
     * Adds a parameter.
     */
    public void addVariable(String type, String name) {
        // Stored as one "type name" string, so toString only has to join the entries with ", ".
        parameters.add(type + " " + name);
    }

    public void addException(String exception) {
        exceptions.add(exception);
    }

    public void setImplementation(String code) {
        implementation = code;
    }

    public String toString() {
        StringBuffer res = new StringBuffer(getModifierString());
        // An empty return type leaves the type out, which gives a constructor: name "B" with no
        // parameters renders "B() {".
        if (!returnType.equals("")) {
            res.append(returnType).append(" ");
        }
        res.append(name).append("(");
        for (int i = 0; i < parameters.size(); i++) {
            res.append(i > 0 ? ", " : "").append(parameters.get(i));
        }
        res.append(")");
        for (int i = 0; i < exceptions.size(); i++) {
            // The first exception gets " throws " before it and later ones ", ", so IOException
            // then X give ") throws IOException, X".
            res.append(i > 0 ? ", " : " throws ").append(exceptions.get(i));
        }
        // The body is indented one tab per line; an empty implementation adds nothing, so the
        // output is " {", a line break, then "}".
        res.append(" {").append(NEWLINE).append(addTabsBeforeLines(implementation)).append("}").append(NEWLINE);
        return res.toString();
    }
}
