/*
 * Builds two connectors by hand from Logging hooks, registers them in the static ConnectorRegistry
 * and drives one trapped call of a.B.f, checking which hooks apply, the order of their behaviours
 * and how replaces nest around the original body. It then checks the thread flag and
 * unregistering, and a second test checks RegexpMatcher's pattern handling.
 */
package zenmefen.runtime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zenmefen.runtime.connector.CombinationStrategy;
import zenmefen.runtime.connector.Connector;
import zenmefen.runtime.connector.HookList;
import zenmefen.util.RegexpMatcher;

/**
 * The rules a trapped call runs by: which hooks apply, in which order their behaviour runs, and
 * when the original body runs untrapped.
 */
public class ConnectorRegistryTest {

    /**
     * Shared by all hooks and cleared just before the trapped call, so the assertion sees that one
     * call's sequence.
     */
    static StringBuffer log = new StringBuffer();

    static class Logging extends Hook {
        String name;

        Logging(String name, String pattern) {
            super(new String[] {pattern});
            this.name = name;
        }

        public void before() {
            log.append(name + ".before ");
        }

        public Object replace() throws Exception {
            log.append(name + ".replace(");
            Object res = proceed();
            log.append(") ");
            // Adds one to whatever the inner call returned, so two nested replaces turn the
            // original 10 into 12.
            return new Integer(((Integer) res).intValue() + 1);
        }

        public void after() {
            log.append(name + ".after(" + calledmethod.getArgumentsArray()[0] + ") ");
        }
    }

    /**
     * Hooks are named h0, h1... in array order, with one behaviour each; the same hook may appear
     * twice, as a does in First.
     */
    static Connector connector(String name, Hook[] hooks, int[] kinds) {
        Connector c = new Connector(name);
        for (int i = 0; i < hooks.length; i++) {
            c.addHook("h" + i, hooks[i]);
            c.addBehaviour(hooks[i], kinds[i]);
        }
        return c;
    }

    @Test
    public void behaviourRunsInConnectorOrderAroundTheOriginal() throws Exception {
        final ZenmefenMethod m = new ZenmefenMethod("int a.B.f(int, java.lang.String)", "", new Object[] {new Integer(1), "x"},
            "f", "a.B", 0, new ZenmeFenBeanCallback() {
                public Object dispatch(int i, Object o, Object[] v) {
                    log.append("original ");
                    return new Integer(10);
                }
            }, 1);
        // a matches despite the space in the signature, b matches anything, skipped needs a void
        // return and vetoed matches but is dropped by Second's strategy.
        Logging a = new Logging("a", "int a.B.f(int,java.lang.String)"), b = new Logging("b", "* *.*(*)"),
            skipped = new Logging("skipped", "void a.B.*(*)"), vetoed = new Logging("vetoed", "* a.B.f(*)");
        Connector first = connector("First", new Hook[] {a, b, skipped, a}, new int[] {Connector.BEFORE, Connector.REPLACE, Connector.BEFORE, Connector.AFTER});
        Connector second = connector("Second", new Hook[] {vetoed, b}, new int[] {Connector.BEFORE, Connector.REPLACE});
        second.addCombinationStrategy(new CombinationStrategy() {
            public HookList validateCombinations(HookList list) {
                // Drops the first entry of the list; the expected log has no vetoed.before, so
                // that entry is vetoed's.
                list.remove(list.get(0));
                return list;
            }
        });
        ConnectorRegistry.register(first);
        ConnectorRegistry.register(second);
        try {
            assertEquals(true, ConnectorRegistry.isAdaptedAndThreadFlag(m));
            log.setLength(0);
            m.setArgumentsArray(new Object[] {new Integer(5), "y"});
            // a.before, then First's b.replace wraps Second's b.replace around the original 10: 10
            // to 11 to 12, then a.after sees the new first argument 5.
            assertEquals(new Integer(12), ConnectorRegistry.executeTrap(m.getSignature(), NULL.instance, m));
            assertEquals("a.before b.replace(b.replace(original ) ) a.after(5) ", log.toString());

            ConnectorRegistry.setThreadFlag();
            // While the thread flag is set, isAdaptedAndThreadFlag reports false although hooks
            // match.
            assertEquals(false, ConnectorRegistry.isAdaptedAndThreadFlag(m));
            ConnectorRegistry.releaseThreadFlag();
            ConnectorRegistry.unregister(first);
            ConnectorRegistry.unregister(second);
            // With both connectors gone no hook matches.
            assertEquals(false, ConnectorRegistry.isAdaptedAndThreadFlag(m));
        } finally {
            // Unregistering again here keeps both connectors out of other tests when an assertion
            // fails; the try block has already unregistered them.
            ConnectorRegistry.unregister(first);
            ConnectorRegistry.unregister(second);
        }
    }

    @Test
    public void patternsMatchWildcardsAndLiteralCharacters() {
        assertEquals("a.B", RegexpMatcher.makeGNUReg("a.B"));
        // '*' becomes ".*" and '.' is left as it is.
        assertEquals(".*.B.*", RegexpMatcher.makeGNUReg("*.B*"));
        // matches ignores a space after a comma, while a fixed class name must match whole (p.Cx
        // fails against p.C), and so must a fixed return type (long fails against int).
        assertEquals(true, RegexpMatcher.matches("void p.C.m(int,java.lang.String)", "void p.C.m(int, java.lang.String)"));
        assertEquals(true, RegexpMatcher.matches("* p.C.*(*)", "int p.C.m()"));
        assertEquals(false, RegexpMatcher.matches("* p.C.*(*)", "int p.Cx.m()"));
        assertEquals(false, RegexpMatcher.matches("int *.*(*)", "long p.C.m(int)"));
    }
}
