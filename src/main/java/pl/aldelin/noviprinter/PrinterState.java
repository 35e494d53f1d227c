/*
 * Holds a single public static counter with no synchronization.
 */
package pl.aldelin.noviprinter;

public class PrinterState {

    public static int count;

}
