package zenmefen.util.generators;

import java.lang.reflect.Modifier;

/**
 * Base of the source generators: the modifiers of the generated element, and text helpers.
 */
public class JavaGenerator {

    public final static String NEWLINE = System.getProperty("line.separator");

    private int modifiers = 0;

    public void addModifier(int modifier) {
        modifiers |= modifier;
    }

    public void setModifiers(int modifiers) {
        this.modifiers = modifiers;
    }

    /**
     * The modifiers as source text followed by a space, or "" when there are none.
     */
    protected String getModifierString() {
        String res = Modifier.toString(modifiers);
        return res.equals("") ? res : res + " ";
    }

    /**
     * Puts a tab before every line of the text.
     */
    public static String addTabsBeforeLines(String text) {
        StringBuffer res = new StringBuffer();
        String[] lines = text.split("\r?\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i == lines.length - 1 && lines[i].equals("")) {
                break;
            }
            res.append("\t").append(lines[i]).append(NEWLINE);
        }
        return res.toString();
    }
}
