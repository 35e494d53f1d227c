/*
 * Checked exception GatewayClient raises for failed SSL key checks, non-200 server replies and
 * wrapped read errors.
 */
package gateway;

public class GatewayException extends Exception {

  public GatewayException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause for logging and inspection.
   */
  public GatewayException(String message, Throwable t) {
    super(message, t);
  }

}
