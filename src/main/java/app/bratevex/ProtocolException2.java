/*
 * Reports a reply whose HTTP status was not 200; the processor maps it to PROTOCOL.
 */
package app.bratevex;

public class ProtocolException2 extends Exception {
  private int code = -1;

  public ProtocolException2(String message) {
    super(message);
  }
}
