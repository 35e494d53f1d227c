package app.dataexchange2;

/**
 * The store server refused a registration or unregistration of this POS: the server's error code
 * and message.
 */
public class RegistrationException extends Exception {

  private final Integer errorCode;

  public RegistrationException(Integer errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public Integer getErrorCode() {
    return errorCode;
  }
}
