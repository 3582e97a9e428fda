/*
 * Writes aspect, connector, traversal and Java sources into a temporary folder, compiles them in
 * one Zenmefen.compile call into its bin directory, and loads the results with a URLClassLoader.
 * The first test checks the connector's cutpoint patterns, the reparsed connector source and a
 * traversal run. The second feeds sources with one mistake each and checks, through line(), which
 * line number the error reports.
 */
package zenmefen;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenmefen.runtime.connector.Connector;
import zenmefen.runtime.connector.TraversalConnector;
import zenmefen.tools.PSource;
import zenmefen.tools.connectorparser.PConnector;
import zenmefen.util.javacompiler.CompileError;

/**
 * Compiles files as ZenmefenCodeGenerator writes them (Trace.asp, Tracing.con, Walk.trv, Both.java)
 * and one aspect written by hand (Count.asp).
 */
public class ZenmefenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An aspect in the generator's layout: hook Log binds execute(method), before and after are
     * empty, and replace only proceeds.
     */
    static final String TRACE = "package p;\n\nclass Trace {\n\n\thook Log {\n\n\t\tLog(method(..args)) {\n\t\t\texecute(method);\n"
        + "\t\t}\n\n\t\tbefore() {\n\t\t}\n\n\t\treplace() {\n\t\t\treturn proceed();\n\t\t}\n\n\t\tafter() {\n\t\t}\n\n\t}\n\n}\n\n";
    /**
     * h0 takes one pattern and h1 a brace list of two, so getConnector's getMethods yields three
     * patterns; h0 runs before and after, h1 replaces, and p.Both combines them.
     */
    static final String TRACING = "connector Tracing {\n\n\tp.Trace.Log h0 = new p.Trace.Log(* p.Shop.*(*));\n"
        + "\tp.Trace.Log h1 = new p.Trace.Log( { int *.*(*),void p.Shop.buy(int,java.lang.String) });\n\n"
        + "\th0.before();\n\th1.replace();\n\th0.after();\n\n\taddCombinationStrategy(new p.Both(h0, h1));\n\n}\n\n";
    static final String BOTH = "package p;\n\nimport zenmefen.runtime.connector.CombinationStrategy;\n"
        + "import zenmefen.runtime.connector.HookList;\n\npublic class Both implements CombinationStrategy {\n\n"
        + "\tObject hook0;\n\tObject hook1;\n\n\tpublic Both(Object inputHook0, Object inputHook1) {\n"
        + "\t\thook0 = inputHook0;\n\t\thook1 = inputHook1;\n\t}\n\n\tpublic HookList validateCombinations(HookList list) {\n"
        + "\t\t// TODO Implement concrete Combination Strategy\n\t\treturn list;\n\t}\n\n}";
    /**
     * Walks from an ArrayList to its Strings and runs Count.Visit's before on each String visited.
     */
    static final String WALK = "package p;\n\ntraversalconnector Walk(from java.util.ArrayList to java.lang.String) {\n\n"
        + "\tp.Count.Visit h0 = new p.Count.Visit(visiting java.lang.String);\n\n\th0.before();\n\n}\n\n";
    /**
     * The field with the "not a hook" comment and the "}" inside a string literal must survive
     * translation: the test expects "a}" and "b}" in seen.
     */
    static final String COUNT = "package p;\nimport java.util.Vector;\n\npublic class Count {\n"
        + "  public static Vector seen = new Vector(); // not a hook\n  hook Visit {\n    Visit(method(..args)) { execute(method); }\n"
        + "    before() { Count.seen.add(calledobject + \"}\"); }\n  }\n}\n";

    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Creates package folders such as p/ before the file is written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    Vector compile(String[] names, String[] texts) throws Exception {
        String[] files = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = write(names[i], texts[i]).getPath();
        }
        // The output dir is static state on Zenmefen, so it is set before every compile to land in
        // this test's bin folder.
        Zenmefen.setOutputDir(new File(tmp.getRoot(), "bin").getPath());
        return Zenmefen.compile(files);
    }

    @Test
    public void compilesAspectsConnectorsAndTraversals() throws Exception {
        // All five files go to one call and no errors are expected, though Tracing.con refers to
        // p.Both and p.Count.Visit from the other files.
        assertEquals(0, compile(new String[] {"p/Trace.asp", "Tracing.con", "p/Both.java", "p/Count.asp", "p/Walk.trv"},
                                new String[] {TRACE, TRACING, BOTH, COUNT, WALK}).size());
        ClassLoader loader = new URLClassLoader(new URL[] {new File(tmp.getRoot(), "bin").toURI().toURL()});
        // The compiled connector is class Tracing in package Connector, reached through its static
        // getConnector.
        Connector c = (Connector) loader.loadClass("Connector.Tracing").getMethod("getConnector").invoke(null);
        assertEquals(Arrays.asList("* p.Shop.*(*)", "int *.*(*)", "void p.Shop.buy(int,java.lang.String)"),
                     Collections.list(c.getMethods()));
        // Parses the connector source again: the first parameter of the first cutpoint declaration
        // must be the pattern text as written.
        assertEquals("* p.Shop.*(*)", new PConnector(PSource.read(new File(tmp.getRoot(), "Tracing.con").getPath()))
                     .getCutpointDeclarations().getCutpointDeclarations(0).getCutpointDeclarationParameters()
                     .getCutpointDeclarationParameter(0));
        ((TraversalConnector) loader.loadClass("p.Walk").newInstance()).traverse(new java.util.ArrayList(Arrays.asList("a", "b")));
        // The traversal ran Visit's before once per String, in list order, so seen holds "a}" then
        // "b}".
        assertEquals(Arrays.asList("a}", "b}"), loader.loadClass("p.Count").getField("seen").get(null));
    }

    @Test
    public void errorsLandOnTheirSourceLines() throws Exception {
        Vector errors = compile(new String[] {"p/Trace.asp", "p/Both.java", "Bad.con"},
            new String[] {TRACE, BOTH, TRACING.replace("Tracing", "Bad").replace("h1.replace();", "h1.replce(); // mistake")});
        assertEquals(1, errors.size());
        assertEquals(7, line((CompileError) errors.get(0)));
        errors = compile(new String[] {"p/Bad.asp"}, new String[] {"package p;\nclass Bad {\n  int x;\n  hook {\n  }\n}\n"});
        assertEquals(4, line((CompileError) errors.get(0)));
    }

    /** The line as ZenmefenBuildVisitor.extractError reads it: after the last "//". */
    static int line(CompileError e) {
        String s = e.getErrorString();
        int i = s.lastIndexOf("//");
        // Reads the digits between the last "//" and the next PSource.NEWLINE; a quoted line
        // ending in "//7" followed by NEWLINE gives 7.
        return Integer.parseInt(s.substring(i + 2, s.indexOf(PSource.NEWLINE, i)));
    }
}
