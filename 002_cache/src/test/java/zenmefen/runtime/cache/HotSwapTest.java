/*
 * Compiles the example's Main with javac, and its Trace aspect and Tracing connector with
 * Zenmefen, into one shared classes folder. Each test then starts HotSwap in a child JVM on
 * app.Main and checks what it prints. Two tests run with zenmefen.hotswap.replace.classloader true
 * and false; the third writes "false" into the connector's .conf file while the program runs.
 */
package zenmefen.runtime.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenmefen.Zenmefen;

/**
 * Runs the README's example under HotSwap, as a user does from the command line.
 */
public class HotSwapTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    /**
     * Filled once by compileExample and shared by all tests.
     */
    static File classes;

    @BeforeClass
    public static void compileExample() throws Exception {
        classes = temp.newFolder("classes");
        // The paths are relative, so the tests must run from 002_cache for "../example" to
        // resolve.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "../example/app/Main.java"));
        Zenmefen.setOutputDir(classes.getPath());
        assertEquals(0, Zenmefen.compile(new String[] {"../example/app/Trace.asp", "../example/Tracing.con"}).size());
    }

    Process hotSwap(String option, String rounds) throws Exception {
        // Each child gets its own temp dir and a 200 ms connector load interval; the class path is
        // the test's own plus the example classes, then app.Main and the round count.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), option,
            "-Dzenmefen.tempdir=" + temp.newFolder().getPath(), "-Dzenmefen.connectorloadinterval=200",
            "-cp", System.getProperty("java.class.path") + File.pathSeparator + classes, HotSwap.class.getName(), "app.Main", rounds);
        // Merging stderr into stdout lets one stream be read without the child blocking on a full
        // pipe, and puts any error text into the assertion message.
        return pb.redirectErrorStream(true).start();
    }

    String output(Process p) throws Exception {
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        // Carriage returns are dropped so the "\n"-only expectations match on Windows too.
        return out.replace("\r", "");
    }

    @Test
    public void advisesMatchedMethodsThroughThePatchedClassLoader() throws Exception {
        String out = output(hotSwap("-Dzenmefen.hotswap.replace.classloader=true", "1"));
        // Only the tail is checked: add is wrapped by its before and after lines, greet is not,
        // and the sum 5 is unchanged.
        assertTrue(out, out.endsWith("before add\nafter add\nadd(2, 3) = 5\nhello world\n"));
    }

    @Test
    public void advisesMatchedMethodsThroughClassPrepareEvents() throws Exception {
        String out = output(hotSwap("-Dzenmefen.hotswap.replace.classloader=false", "1"));
        assertTrue(out, out.endsWith("before add\nafter add\nadd(2, 3) = 5\nhello world\n"));
    }

    @Test
    public void disablingTheConnectorWhileRunningStopsTheAdvice() throws Exception {
        File conf = new File(classes, "Connector/Tracing.class.conf");
        // Three rounds a second apart leave time for the 200 ms interval to pick up the changed
        // file.
        Process p = hotSwap("-Dzenmefen.debug=false", "3");
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuffer out = new StringBuffer();
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                out.append(line).append("\n");
                if (line.startsWith("add(")) {
                    // Written as soon as the first result line appears, so round one is advised
                    // and rounds two and three are not; deleting it afterwards keeps the shared
                    // classes folder unchanged for other tests.
                    Files.write(conf.toPath(), "false\n".getBytes());
                }
            }
        } finally {
            conf.delete();
        }
        assertEquals(out.toString(), 0, p.waitFor());
        assertTrue(out.toString(), out.toString().endsWith("before add\nafter add\nadd(2, 3) = 5\nhello world\n"
            + "add(2, 3) = 5\nhello world\nadd(2, 3) = 5\nhello world\n"));
    }
}
