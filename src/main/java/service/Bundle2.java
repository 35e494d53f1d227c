/*
 * Read-only source of names and entries that Executor.execute receives.
 */
package service;

public interface Bundle2 {
    String [] getNames();
    Entry[] getEntries();
}
