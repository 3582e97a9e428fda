/*
 * Compiles aspects and connectors into Java and then into the output directory. Each non-Java
 * input is parsed into generated Java under a per-run temporary directory, and the `sources` table
 * records which input produced each generated file. All Java files then go to one compiler run,
 * and its errors on generated files are mapped back to their inputs. `classPath` is static state
 * built up by `addToClassPath` and appended to the output directory at compile time; `main` sets
 * both from the arguments before it calls `compile`.
 */
package zenmefen;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Vector;

import zenmefen.options.Options;
import zenmefen.tools.PSource;
import zenmefen.tools.aspectparser.PAspect;
import zenmefen.tools.aspectparser.PHook;
import zenmefen.tools.connectorparser.PConnector;
import zenmefen.util.javacompiler.CompileError;
import zenmefen.util.javacompiler.JavaCompiler;
import zenmefen.util.logging.Logger;

/**
 * The ZenmeFen compiler: turns aspects (.asp), connectors (.con) and traversal connectors (.trv)
 * into Java, compiles that into the output directory and reports the errors on the lines of the
 * files given. From the command line:
 * java -cp zenmefen.jar zenmefen.Zenmefen -d outdir [-cp classpath] files...
 */
public class Zenmefen {

    /**
     * Each added entry is prefixed with the separator, so appending this to the output directory
     * gives a valid path, e.g. "out" + ":lib" = "out:lib".
     */
    private static String classPath = "";

    public static void addToClassPath(String path) {
        String[] entries = path.split(Options.PATH_SEPARATOR);
        for (int i = 0; i < entries.length; i++) {
            // Wrapping both sides in separators matches whole entries only: for classPath ":a/b",
            // adding "a" looks for ":a:" in "::a/b:", finds nothing, and so adds it. Empty entries
            // from "::" are skipped.
            if (entries[i].length() > 0 && (Options.PATH_SEPARATOR + classPath + Options.PATH_SEPARATOR)
                .indexOf(Options.PATH_SEPARATOR + entries[i] + Options.PATH_SEPARATOR) == -1) {
                classPath += Options.PATH_SEPARATOR + entries[i];
            }
        }
    }

    public static void setOutputDir(String dir) {
        Options.setOutputDir(dir);
    }

    /**
     * The three wrappers are the same call, since `compile` picks the parser by file extension.
     */
    public static Vector compileAspect(String file) {
        return compile(new String[] {file});
    }

    public static Vector compileConnector(String file) {
        return compile(new String[] {file});
    }

    public static Vector compileTraversalConnector(String file) {
        return compile(new String[] {file});
    }

    /**
     * Compiles the files, Java files among them, in one javac run into the output directory; the
     * generated Java goes to a temporary directory. Returns the errors, none when all compiled.
     */
    public static Vector compile(String[] files) {
        Vector errors = new Vector();
        Vector javaFiles = new Vector();
        Hashtable sources = new Hashtable();
        File tmp = null;
        try {
            // The directory is created first, so the cleanup after the try also runs when a later
            // step fails.
            tmp = Files.createTempDirectory("zenmefen").toFile();
            for (int i = 0; i < files.length; i++) {
                if (files[i].endsWith(".java")) {
                    javaFiles.add(files[i]);
                    continue;
                }
                PSource source = PSource.read(files[i]);
                // Each input gets a subdirectory named after its index, so two inputs that yield
                // the same class name do not overwrite each other.
                File dir = new File(tmp, String.valueOf(i));
                try {
                    // Every other extension, .con and .trv among them, is parsed as a connector.
                    if (files[i].endsWith(".asp")) {
                        PAspect aspect = new PAspect(source);
                        write(dir, aspect.getName(), aspect.getJava(), files[i], javaFiles, sources);
                        for (int j = 0; j < aspect.getHooks().size(); j++) {
                            PHook hook = (PHook) aspect.getHooks().get(j);
                            // Each hook becomes a class of its own, named from the aspect name,
                            // "_" and the hook name.
                            write(dir, aspect.getName() + "_" + hook.getName(), aspect.getJava(hook), files[i], javaFiles,
                                  sources);
                        }
                    } else {
                        PConnector connector = new PConnector(source);
                        write(dir, connector.getName(), connector.getJava(), files[i], javaFiles, sources);
                    }
                } catch (ParseException e) {
                    // A parse error is recorded and the loop goes on, so one run reports a parse
                    // error for each bad file.
                    errors.add(new CompileError(files[i], source.line(e.getErrorOffset()), source.errorString(files[i], e)));
                }
            }
            // The Java compiler runs only when every input parsed.
            if (errors.isEmpty()) {
                Vector res = new JavaCompiler().compile((String[]) javaFiles.toArray(new String[0]),
                                                        Options.getOutputDir() + classPath, Options.getOutputDir());
                for (int i = 0; i < res.size(); i++) {
                    CompileError e = (CompileError) res.get(i);
                    // Errors on generated files are rewritten to start with the input's name
                    // instead of the generated path. For example, ".../0/A.java:5: ..." becomes
                    // "a.asp:5: ...". Errors on other files are kept as they are.
                    String file = e.getSourceName() == null ? null : (String) sources.get(e.getSourceName());
                    errors.add(file == null ? e : new CompileError(file, e.getLineNumber(), file
                        + e.getErrorString().substring(e.getSourceName().length())));
                }
            }
        } catch (Exception e) {
            Logger.getInstance().showError(e);
            errors.add(new CompileError(null, -1, "error: " + e + JavaCompiler.NEWLINE));
        }
        if (tmp != null && Options.deleteTempFiles()) {
            delete(tmp);
        }
        return errors;
    }

    /**
     * The same absolute path is passed to the compiler and used as the key in `sources`, so
     * compile errors on it can be looked up.
     */
    protected static void write(File dir, String name, String java, String source, Vector javaFiles,
                                Hashtable sources) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name + ".java");
        FileWriter writer = new FileWriter(file);
        writer.write(java);
        writer.close();
        javaFiles.add(file.getAbsolutePath());
        sources.put(file.getAbsolutePath(), source);
    }

    protected static void delete(File file) {
        File[] files = file.listFiles();
        // `listFiles` returns null for a plain file, which ends the recursion.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    public static void main(String[] args) {
        Vector files = new Vector();
        for (int i = 0; i < args.length; i++) {
            // A trailing "-d" or "-cp" with no value is taken as a file name.
            if (args[i].equals("-d") && i + 1 < args.length) {
                setOutputDir(args[++i]);
            } else if ((args[i].equals("-cp") || args[i].equals("-classpath")) && i + 1 < args.length) {
                addToClassPath(args[++i]);
            } else {
                files.add(args[i]);
            }
        }
        if (files.isEmpty()) {
            Logger.getInstance().showError("usage: java zenmefen.Zenmefen -d <outdir> [-cp <classpath>] files...");
            // Exit code 2 means usage; exit code 1 means compile errors.
            System.exit(2);
        }
        Vector errors = compile((String[]) files.toArray(new String[0]));
        for (int i = 0; i < errors.size(); i++) {
            // Error strings end with a newline, which would otherwise print a blank line.
            Logger.getInstance().showError(((CompileError) errors.get(i)).getErrorString().replaceAll("\\s+$", ""));
        }
        if (!errors.isEmpty()) {
            Logger.getInstance().showError(errors.size() + (errors.size() == 1 ? " error" : " errors"));
            System.exit(1);
        }
    }
}
