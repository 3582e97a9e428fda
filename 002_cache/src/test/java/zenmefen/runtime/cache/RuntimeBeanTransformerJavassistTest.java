/*
 * Registers a connector whose Tracer hook matches three methods of Sample, runs
 * RuntimeBeanTransformerJavassist over Sample with a Javassist pool that also reads the temp
 * folder, then loads the written classes with a child-first loader and calls them by reflection.
 * The same run is checked with zenmefen.hotswap.optimize true and false. The log and the scaled
 * results show which calls went through before, replace and after.
 */
package zenmefen.runtime.cache;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javassist.ClassPool;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenmefen.runtime.ConnectorRegistry;
import zenmefen.runtime.Hook;
import zenmefen.runtime.connector.Connector;

public class RuntimeBeanTransformerJavassistTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Shared by the hook and cleared just before the calls.
     */
    static StringBuffer log = new StringBuffer();

    /** Logs around every call and multiplies int results by ten. */
    static class Tracer extends Hook {
        Tracer(String[] patterns) {
            super(patterns);
        }

        public void before() {
            log.append("before " + calledmethod.getName() + " ");
        }

        public Object replace() throws Exception {
            Object res = proceed();
            // Only Integer results are scaled, so add's 5 becomes 50 while twice's Long 42 passes
            // through.
            return res instanceof Integer ? (Object) new Integer(((Integer) res).intValue() * 10) : res;
        }

        public void after() {
            log.append("after " + calledmethod.getName() + " ");
        }
    }

    /** Loads the transformed Sample and the classes generated for it from the temp folder. */
    Class loadTransformed(final File dir) throws Exception {
        // Defines Sample and classes whose names start with Sample's name from the folder and
        // sends everything else, Hook and the runtime included, to the parent; a class already
        // defined here is returned instead of being defined twice.
        return new ClassLoader(getClass().getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                File f = new File(dir, name.replace('.', '/') + ".class");
                if (!name.startsWith(Sample.class.getName()) || !f.exists()) {
                    return super.loadClass(name, resolve);
                }
                Class c = findLoadedClass(name);
                try {
                    byte[] b = Files.readAllBytes(f.toPath());
                    return c != null ? c : defineClass(name, b, 0, b.length);
                } catch (java.io.IOException ex) {
                    throw new ClassNotFoundException(name, ex);
                }
            }
        }.loadClass(Sample.class.getName());
    }

    void trapSample(boolean optimize) throws Exception {
        File dir = temp.newFolder();
        // Each run gets a fresh folder for zenmefen.tempdir, and loadTransformed reads the
        // transformed classes from that same folder.
        System.setProperty("zenmefen.tempdir", dir.getPath());
        System.setProperty("zenmefen.hotswap.optimize", String.valueOf(optimize));
        Connector connector = new Connector("Test");
        // add and fail match with any return and arguments, twice only as long twice(long); greet
        // matches none.
        Tracer tracer = new Tracer(new String[] {"* *.Sample.add(*)", "long *.Sample.twice(long)", "* *.Sample.fail(*)"});
        connector.addHook("t0", tracer);
        connector.addBehaviour(tracer, Connector.BEFORE);
        connector.addBehaviour(tracer, Connector.REPLACE);
        connector.addBehaviour(tracer, Connector.AFTER);
        ConnectorRegistry.register(connector);
        try {
            RuntimeBeanTransformerJavassist transformer = new RuntimeBeanTransformerJavassist();
            // No parent pool; the system class path plus dir, which insertClassPath puts first in
            // the search.
            ClassPool pool = new ClassPool(null);
            pool.appendSystemPath();
            pool.insertClassPath(dir.getPath());
            transformer.setClassPool(pool);
            assertEquals(true, transformer.transformBean(Sample.class.getName(), new Vector(), true, null));

            Class c = loadTransformed(dir);
            Object sample = c.newInstance();
            log.setLength(0);
            // add goes through before, replace and after: 2 + 3 = 5, times ten is 50.
            assertEquals(new Integer(50), c.getMethod("add", new Class[] {int.class, int.class}).invoke(sample, new Object[] {new Integer(2), new Integer(3)}));
            assertEquals("before add after add ", log.toString());
            assertEquals("hello you", c.getMethod("greet", new Class[] {String.class}).invoke(sample, new Object[] {"you"}));
            // twice is static, so invoke gets null; its Long result is left unscaled.
            assertEquals(new Long(42), c.getMethod("twice", new Class[] {long.class}).invoke(null, new Object[] {new Long(21)}));
            assertEquals("before add after add before twice after twice ", log.toString());
            Method failing = c.getMethod("fail", new Class[] {String.class});
            try {
                // The body's IOException reaches the caller as the cause of
                // InvocationTargetException, and the log afterwards holds "before fail" but no
                // "after fail".
                failing.invoke(sample, new Object[] {"boom"});
                org.junit.Assert.fail();
            } catch (InvocationTargetException ex) {
                assertEquals("java.io.IOException: boom", ex.getCause().toString());
            }
            assertEquals("before add after add before twice after twice before fail ", log.toString());
        } finally {
            // Unregistering here keeps the Tracer from trapping calls in other tests.
            ConnectorRegistry.unregister(connector);
        }
    }

    @Test
    public void trapsMatchedMethodsWithJavassistCallback() throws Exception {
        trapSample(true);
    }

    @Test
    public void trapsMatchedMethodsWithCompiledCallback() throws Exception {
        trapSample(false);
    }
}
