/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package item;

public class ItemProcessingException extends Exception {

  public ItemProcessingException(String message) {
    super(message);
  }

  public ItemProcessingException(String message, Throwable cause) {
    super(message, cause);
  }

}
