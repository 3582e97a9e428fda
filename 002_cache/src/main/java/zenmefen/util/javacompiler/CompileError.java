package zenmefen.util.javacompiler;

/**
 * One compile error. The error string has javac's command-line form: "<file>:<line>: error:
 * <message>", the source line and a caret line under the column, each ended by a line separator.
 */
public class CompileError {

    private String sourceName;
    private int lineNumber;
    private String errorString;

    public CompileError(String sourceName, int lineNumber, String errorString) {
        this.sourceName = sourceName;
        this.lineNumber = lineNumber;
        this.errorString = errorString;
    }

    public String getSourceName() {
        return sourceName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getErrorString() {
        return errorString;
    }
}
