package zenmefen.util.javacompiler;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import zenmefen.options.Options;

/**
 * Compiles Java files with the compiler of the running JDK (javax.tools). The class path always
 * gets the runtime's own jar or classes directory, so compiled hooks and connectors find
 * zenmefen.runtime.
 */
public class JavaCompiler {

    public final static String NEWLINE = System.getProperty("line.separator");

    /**
     * Compiles one file, the class files go beside it. A '$' escaped with a backslash for a shell
     * is taken as a plain '$'.
     */
    public Vector compile(String javaFile, String classpath) {
        return compile(new String[] {javaFile.replace("\\$", "$")}, classpath, null);
    }

    /**
     * Compiles the files into outputDir (beside each file when null) and returns the errors.
     */
    public Vector compile(String[] javaFiles, String classpath, String outputDir) {
        javax.tools.JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector diagnostics = new DiagnosticCollector();
        StandardJavaFileManager files = javac.getStandardFileManager(diagnostics, null, null);
        Vector options = new Vector(Arrays.asList(new String[] {"-proc:none", "-classpath",
            classpath + Options.PATH_SEPARATOR + getRuntimePath()}));
        if (outputDir != null) {
            new File(outputDir).mkdirs();
            options.add("-d");
            options.add(outputDir);
        }
        javac.getTask(null, files, diagnostics, options, null, files.getJavaFileObjects(javaFiles)).call();
        Vector errors = new Vector();
        Iterator i = diagnostics.getDiagnostics().iterator();
        while (i.hasNext()) {
            Diagnostic d = (Diagnostic) i.next();
            if (d.getKind() == Diagnostic.Kind.ERROR) {
                errors.add(toCompileError(d));
            }
        }
        return errors;
    }

    /**
     * The message on one line after "<file>:<line>: error: ", then the source line and the caret.
     */
    protected CompileError toCompileError(Diagnostic d) {
        String message = d.getMessage(null).replaceAll("\\s*\n\\s*", " ");
        if (d.getSource() == null) {
            return new CompileError(null, -1, "error: " + message + NEWLINE);
        }
        String file = new File(((javax.tools.FileObject) d.getSource()).toUri()).getPath();
        int line = (int) d.getLineNumber();
        String res = file + ":" + line + ": error: " + message + NEWLINE;
        try {
            String text = ((javax.tools.FileObject) d.getSource()).getCharContent(true).toString();
            int pos = (int) d.getPosition();
            int start = text.lastIndexOf('\n', pos - 1) + 1;
            int end = text.indexOf('\n', pos) == -1 ? text.length() : text.indexOf('\n', pos);
            StringBuffer caret = new StringBuffer();
            for (int i = start; i < pos; i++) {
                caret.append(text.charAt(i) == '\t' ? '\t' : ' ');
            }
            res += text.substring(start, end).replaceAll("\r$", "") + NEWLINE + caret + "^" + NEWLINE;
        } catch (Exception e) {
            // without its source line the error keeps just the message line
        }
        return new CompileError(file, line, res);
    }

    /**
     * The jar or classes directory this class was loaded from.
     */
    public static String getRuntimePath() {
        java.net.URL url = JavaCompiler.class.getProtectionDomain().getCodeSource().getLocation();
        try {
            return new File(url.toURI()).getPath();
        } catch (Exception e) {
            return new File(url.getPath()).getPath();
        }
    }
}
