/*
 * Supplies the fixed greeting "Hello" through a static method, so callers need no instance.
 */
package lib;

public class Greeting {
    public static String text() {
        return "Hello";
    }
}
