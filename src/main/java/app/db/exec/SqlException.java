package app.db.exec;

/**
 * Checked exception for an SQL statement or script that could not be prepared or run.
 */
public class SqlException extends Exception {

    public SqlException(String message) {
        super(message);
    }

    public SqlException(String message, Throwable cause) {
        super(message, cause);
    }
}
