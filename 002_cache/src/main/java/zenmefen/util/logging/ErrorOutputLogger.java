/*
 * Output and debug lines are dropped; showError keeps Logger's printing.
 */
package zenmefen.util.logging;

/**
 * Shows errors only.
 */
public class ErrorOutputLogger extends Logger {

    public void showOutput(String s) {
    }

    public void showDebug(String s) {
    }
}
