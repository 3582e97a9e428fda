package zenmefen.runtime.connector;

import java.util.Vector;

import zenmefen.runtime.Hook;

/**
 * The hooks of a connector that apply to one call, as a combination strategy sees them.
 */
public class HookList {

    private Vector hooks = new Vector();

    public void add(Hook hook) {
        hooks.add(hook);
    }

    public void remove(Hook hook) {
        hooks.remove(hook);
    }

    public boolean contains(Hook hook) {
        return hooks.contains(hook);
    }

    public int size() {
        return hooks.size();
    }

    public Hook get(int i) {
        return (Hook) hooks.get(i);
    }
}
