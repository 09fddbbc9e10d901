/*
 * Builds a greeting by putting a fixed salutation before the given name, so a null name yields
 * "Hello, null".
 */
package util;

public class Greeting {
    public static String hello(String name) {
        return "Hello, " + name;
    }
}
