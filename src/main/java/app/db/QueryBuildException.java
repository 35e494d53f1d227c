/*
 * Checked exception that carries only a message string.
 */
package app.db;

public class QueryBuildException extends Exception {
    public QueryBuildException(String message) {
        super(message);
    }
}
