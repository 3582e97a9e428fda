/*
 * Methods the transformer test traps: an int sum, an unmatched greeting, a static long doubler and
 * one that always throws.
 */
package zenmefen.runtime.cache;

/** The class the bean transformer test traps. */
public class Sample {

    public int add(int a, int b) {
        return a + b;
    }

    public String greet(String name) {
        return "hello " + name;
    }

    public static long twice(long x) {
        return 2 * x;
    }

    public void fail(String message) throws java.io.IOException {
        throw new java.io.IOException(message);
    }
}
