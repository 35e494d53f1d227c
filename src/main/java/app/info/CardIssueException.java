package app.info;

/**
 * Printing a card-issue confirmation (PC-Loyalty card registration) failed, or the printer
 * cannot print one.
 */
public class CardIssueException extends Exception {

  public CardIssueException(String message) {
    super(message);
  }

  public CardIssueException(String message, Throwable cause) {
    super(message, cause);
  }
}
