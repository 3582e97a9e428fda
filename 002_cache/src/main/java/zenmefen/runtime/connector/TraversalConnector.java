package zenmefen.runtime.connector;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import zenmefen.runtime.Hook;
import zenmefen.runtime.ZenmeFenBeanCallback;
import zenmefen.runtime.ZenmefenMethod;
import zenmefen.util.RegexpMatcher;

/**
 * Base of a compiled traversal connector, "traversalconnector N(from p.X to p.Y)". traverse(root)
 * walks the object graph from root, an object of the from type, through fields, arrays,
 * collections and map values, and does not go on below objects of the to type. Each object
 * reached once that is of the visiting type of hook instances ("visiting p.T") gets their before,
 * replace and after behaviour in the connector's order, as calledobject.
 */
public class TraversalConnector extends Connector {

    /** The original of a visit: there is nothing to run. */
    protected final static ZenmeFenBeanCallback NOTHING = new ZenmeFenBeanCallback() {
        public Object dispatch(int i, Object objectA, Object[] v) {
            return null;
        }
    };

    private String from, to;

    public TraversalConnector(String name, String from, String to) {
        super(name);
        this.from = from;
        this.to = to;
    }

    public void traverse(Object root) throws Exception {
        if (!isOfType(root, from)) {
            throw new IllegalArgumentException(getName() + " traverses from " + from + ", not from " + root);
        }
        Map seen = new IdentityHashMap();
        Stack stack = new Stack();
        stack.push(root);
        while (!stack.isEmpty()) {
            Object o = stack.pop();
            if (o == null || seen.put(o, o) != null) {
                continue;
            }
            visit(o);
            if (o == root || !isOfType(o, to)) {
                Vector children = children(o);
                for (int i = children.size() - 1; i >= 0; i--) {
                    stack.push(children.get(i));
                }
            }
        }
    }

    protected void visit(Object o) throws Exception {
        HookList list = new HookList();
        for (int i = 0; i < getHooks().size(); i++) {
            String[] patterns = ((Hook) getHooks().get(i)).getPatterns();
            for (int j = 0; j < patterns.length; j++) {
                if (patterns[j].startsWith("visiting ") && isOfType(o, patterns[j].substring(9).trim())) {
                    list.add((Hook) getHooks().get(i));
                    break;
                }
            }
        }
        ZenmefenMethod method = new ZenmefenMethod("visiting " + o.getClass().getName(), "", new Object[0], "visit",
                                                   o.getClass().getName(), 0, NOTHING, 0);
        method.setCalledObject(o);
        Vector[] byKind = {new Vector(), new Vector(), new Vector()};
        collectBehaviour(validateCombinations(list), byKind);
        Hook.execute(byKind, method);
    }

    /**
     * The objects o refers to: array elements, collection elements, map values, or the values of
     * the fields of its classes outside java.*.
     */
    protected Vector children(Object o) throws Exception {
        Vector res = new Vector();
        if (o instanceof Object[]) {
            res.addAll(Arrays.asList((Object[]) o));
        } else if (o instanceof Collection) {
            res.addAll((Collection) o);
        } else if (o instanceof Map) {
            res.addAll(((Map) o).values());
        } else {
            for (Class c = o.getClass(); c != null && !c.getName().startsWith("java."); c = c.getSuperclass()) {
                Field[] fields = c.getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    if (!Modifier.isStatic(fields[i].getModifiers()) && !fields[i].getType().isPrimitive()) {
                        fields[i].setAccessible(true);
                        res.add(fields[i].get(o));
                    }
                }
            }
        }
        return res;
    }

    /**
     * Whether o's class, a superclass or an interface matches the type pattern.
     */
    protected static boolean isOfType(Object o, String type) {
        Vector types = new Vector();
        types.add(o.getClass());
        for (int i = 0; i < types.size(); i++) {
            Class c = (Class) types.get(i);
            if (RegexpMatcher.matches(type, c.getName())) {
                return true;
            }
            if (c.getSuperclass() != null) {
                types.add(c.getSuperclass());
            }
            types.addAll(Arrays.asList(c.getInterfaces()));
        }
        return false;
    }
}
