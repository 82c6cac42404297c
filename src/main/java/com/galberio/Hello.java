/*
 * Prints a single fixed line to standard output, ignoring command-line arguments.
 */
package com.galberio;

public class Hello {
    public static void main(String[] args) {
        System.out.println("ACME");
    }

}
