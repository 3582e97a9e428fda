package zenmefen.runtime.connector;

import java.util.Enumeration;
import java.util.Vector;

import zenmefen.runtime.Hook;

/**
 * A compiled connector: its hook instances, the ordered behaviour calls on them and its
 * combination strategies.
 */
public class Connector {

    public final static int BEFORE = 0;
    public final static int REPLACE = 1;
    public final static int AFTER = 2;

    private String name;
    private Vector hooks = new Vector();
    private Vector hookNames = new Vector();
    private Vector behaviourHooks = new Vector();
    private Vector behaviourKinds = new Vector();
    private Vector strategies = new Vector();

    public Connector(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addHook(String instanceName, Hook hook) {
        hookNames.add(instanceName);
        hooks.add(hook);
    }

    public Vector getHooks() {
        return hooks;
    }

    public void addBehaviour(Hook hook, int kind) {
        behaviourHooks.add(hook);
        behaviourKinds.add(new Integer(kind));
    }

    public void addCombinationStrategy(CombinationStrategy strategy) {
        strategies.add(strategy);
    }

    /**
     * The method patterns of all hook instances, in order.
     */
    public Enumeration getMethods() {
        Vector res = new Vector();
        for (int i = 0; i < hooks.size(); i++) {
            String[] patterns = ((Hook) hooks.get(i)).getPatterns();
            for (int j = 0; j < patterns.length; j++) {
                res.add(patterns[j]);
            }
        }
        return res.elements();
    }

    /**
     * The hooks that apply to the signature, as the combination strategies leave them.
     */
    public HookList getApplicableHooks(String signature) {
        HookList list = new HookList();
        for (int i = 0; i < hooks.size(); i++) {
            if (((Hook) hooks.get(i)).isApplicable(signature)) {
                list.add((Hook) hooks.get(i));
            }
        }
        return validateCombinations(list);
    }

    protected HookList validateCombinations(HookList list) {
        for (int i = 0; i < strategies.size() && list.size() > 0; i++) {
            list = ((CombinationStrategy) strategies.get(i)).validateCombinations(list);
        }
        return list;
    }

    /**
     * Adds this connector's behaviour calls on the given hooks, in their order, to the vector of
     * their kind.
     */
    public void collectBehaviour(HookList applicable, Vector[] byKind) {
        for (int i = 0; i < behaviourHooks.size(); i++) {
            if (applicable.contains((Hook) behaviourHooks.get(i))) {
                byKind[((Integer) behaviourKinds.get(i)).intValue()].add(behaviourHooks.get(i));
            }
        }
    }

    public String toString() {
        return name;
    }
}
