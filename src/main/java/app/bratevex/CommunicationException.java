/*
 * Reports a request that failed below the HTTP status level; the processor maps it to
 * COMMUNICATION.
 */
package app.bratevex;

public class CommunicationException extends Exception {
  private int code = -1;

  public CommunicationException(String message) {
    super(message);
  }
}
