/*
 * Entry point that prints one fixed line to standard output and then returns.
 */
package example;

public class Main {
    public static void main(String[] args) {
        System.out.println("Hello from the packed example");
    }
}
