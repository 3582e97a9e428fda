package zenmefen.runtime;

import java.util.Vector;

import zenmefen.runtime.connector.Connector;
import zenmefen.util.RegexpMatcher;

/**
 * Base of every compiled hook. An instance applies to the methods its patterns match; its
 * behaviour methods see the trapped call as calledmethod and calledobject, and proceed() runs the
 * next replace behaviour or the original method.
 */
public abstract class Hook {

    private String[] patterns;
    protected ZenmefenMethod calledmethod = null;
    protected Object calledobject = null;
    private Vector replaces = null;
    private int next = 0;

    public Hook(String[] patterns) {
        this.patterns = patterns;
    }

    public String[] getPatterns() {
        return patterns;
    }

    public boolean isApplicable(String signature) {
        for (int i = 0; i < patterns.length; i++) {
            if (RegexpMatcher.matches(patterns[i], signature)) {
                return true;
            }
        }
        return false;
    }

    public void before() throws Exception {
    }

    public Object replace() throws Exception {
        return proceed();
    }

    public void after() throws Exception {
    }

    protected Object proceed() throws Exception {
        return proceed(calledmethod, replaces, next);
    }

    /**
     * Runs the before, replace and after behaviour calls of a trapped call, each vector in its
     * order, and returns the result of the call.
     */
    public static Object execute(Vector[] byKind, ZenmefenMethod call) throws Exception {
        for (int j = 0; j < byKind[Connector.BEFORE].size(); j++) {
            ((Hook) byKind[Connector.BEFORE].get(j)).invoke(Connector.BEFORE, call, null, 0);
        }
        Object res = proceed(call, byKind[Connector.REPLACE], 0);
        for (int j = 0; j < byKind[Connector.AFTER].size(); j++) {
            ((Hook) byKind[Connector.AFTER].get(j)).invoke(Connector.AFTER, call, null, 0);
        }
        return res;
    }

    /**
     * Runs the replace behaviour at index, whose proceed() goes on with the next one; past the
     * last one, the original method.
     */
    static Object proceed(ZenmefenMethod method, Vector replaces, int index) throws Exception {
        if (index < replaces.size()) {
            return ((Hook) replaces.get(index)).invoke(Connector.REPLACE, method, replaces, index + 1);
        }
        return method.invokeOriginal();
    }

    /**
     * Runs one behaviour for a call. The fields of an outer call of this hook are restored after,
     * so a trapped call made inside a behaviour does not disturb it.
     */
    Object invoke(int kind, ZenmefenMethod method, Vector replaces, int next) throws Exception {
        ZenmefenMethod oldMethod = calledmethod;
        Object oldObject = calledobject;
        Vector oldReplaces = this.replaces;
        int oldNext = this.next;
        calledmethod = method;
        calledobject = method.getCalledObject();
        this.replaces = replaces;
        this.next = next;
        try {
            if (kind == Connector.BEFORE) {
                before();
            } else if (kind == Connector.AFTER) {
                after();
            } else {
                return replace();
            }
            return null;
        } finally {
            calledmethod = oldMethod;
            calledobject = oldObject;
            this.replaces = oldReplaces;
            this.next = oldNext;
        }
    }
}
