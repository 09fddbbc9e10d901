/*
 * Prints the greeting that util.Greeting.hello builds for the name "app".
 */
package app;

public class Main {
    public static void main(String[] args) {
        System.out.println(util.Greeting.hello("app"));
    }
}
