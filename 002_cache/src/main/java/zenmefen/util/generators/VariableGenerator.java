/*
 * Renders a field declaration from its modifiers, type, name and optional initialiser.
 */
package zenmefen.util.generators;

/**
 * A field declaration, e.g. "public static final a.B INSTANCE = new a.B();".
 */
public class VariableGenerator extends JavaGenerator {

    private String type;
    private String name;
    private String initialiser = null;

    public VariableGenerator(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setInitialiser(String initialiser) {
        this.initialiser = initialiser;
    }

    public String toString() {
        String res = getModifierString() + type + " " + name;
        // A null initialiser leaves out the " = ..." part.
        if (initialiser != null) {
            res += " = " + initialiser;
        }
        // The semicolon is added only when missing, so an initialiser "new B();" doesn't end in
        // ";;".
        return res.endsWith(";") ? res : res + ";";
    }
}
