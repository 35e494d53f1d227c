package item;

/**
 * Checked exception for failures while printing a kitchen order; the cause constructor keeps the
 * underlying error.
 */
public class KitchenOrderException extends Exception {

  public KitchenOrderException(String message) {
    super(message);
  }

  public KitchenOrderException(String message, Throwable cause) {
    super(message, cause);
  }

}
