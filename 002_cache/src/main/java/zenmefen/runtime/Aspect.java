package zenmefen.runtime;

/**
 * Marks a compiled aspect class; its hooks are compiled to classes of their own.
 */
public interface Aspect {
}
