package zenmefen.runtime.connector;

/**
 * Decides which of a connector's hooks that apply to a call may run together.
 */
public interface CombinationStrategy {

    public HookList validateCombinations(HookList list);
}
