/*
 * Checked exception for display operations; the constructor records whether the failed operation
 * may be retried.
 */
package document.display;

public class DisplayException extends Exception
{
    private final boolean retryable;

    public DisplayException(String message, Throwable cause, boolean retryable)
    {
        super(message, cause);
        this.retryable = retryable;
    }

    public DisplayException(String message, boolean retryable)
    {
        super(message);
        this.retryable = retryable;
    }
}
