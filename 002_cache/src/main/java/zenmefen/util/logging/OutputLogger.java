package zenmefen.util.logging;

/**
 * Prints output, errors and debug lines, each followed by its tag (e.g. " (VM1)").
 */
public class OutputLogger extends Logger {

    private String tag;

    public OutputLogger(String tag) {
        this.tag = tag;
    }

    public void showOutput(String s) {
        System.out.println(s + tag);
    }

    public void showError(String s) {
        System.err.println(s + tag);
    }

    public void showDebug(String s) {
        showOutput(s);
    }
}
