package zenmefen.util.logging;

import zenmefen.options.Options;

/**
 * The shared logger: output to System.out, errors to System.err, debug lines only when debug
 * output is on. setInstance replaces it, e.g. with an OutputLogger or an ErrorOutputLogger.
 */
public class Logger {

    private static Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    public static void setInstance(Logger logger) {
        instance = logger;
    }

    public void showOutput(String s) {
        System.out.println(s);
    }

    public void showError(String s) {
        System.err.println(s);
    }

    public void showError(Throwable t) {
        t.printStackTrace();
    }

    public void showDebug(String s) {
        if (Options.showDebugOutput()) {
            showOutput(s);
        }
    }
}
