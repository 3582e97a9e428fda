package app;

/**
 * The README's example program: add is advised by the Tracing connector, greet is not.
 */
public class Main {

    public int add(int a, int b) {
        return a + b;
    }

    public String greet(String name) {
        return "hello " + name;
    }

    public static void main(String[] args) throws Exception {
        Main main = new Main();
        int rounds = args.length > 0 ? Integer.parseInt(args[0]) : 1;
        for (int i = 0; i < rounds; i++) {
            System.out.println("add(2, 3) = " + main.add(2, 3));
            System.out.println(main.greet("world"));
            if (i < rounds - 1) {
                Thread.sleep(1000);
            }
        }
    }
}
