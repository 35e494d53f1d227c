/*
 * Wraps a single Exception from this package, created in the constructor and never replaced, so
 * callers fill it through getException.
 */
package pl.com.galnolix.pcksef.shared.ksef.model.error;

public class ExceptionModel {
    private Exception exception;

    public ExceptionModel() {
        exception = new Exception();
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "Exception: \n"+
                getException()+"\n";
    }

}
