/*
 * Checked exception with a message and optional cause, declared by ItemListener.notifyItemChanged.
 */
package item;

public class OrderException extends Exception {

  public OrderException(String message) {
    super(message);
  }

  public OrderException(String message, Throwable cause) {
    super(message, cause);
  }

}
