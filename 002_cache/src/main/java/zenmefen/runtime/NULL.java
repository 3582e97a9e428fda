package zenmefen.runtime;

/**
 * Stands for the called object of a static method.
 */
public final class NULL {

    public final static NULL instance = new NULL();

    private NULL() {
    }
}
