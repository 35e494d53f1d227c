/*
 * Checked exception for customer and card operations. Its message is chosen by its error code:
 * specific codes return localized text from Messages, and the remaining codes return the
 * constructor's message.
 */
package app.customer;

public class CustomerException
  extends Exception
{
  public CustomerException(String message)
  {
    super(message);
  }

  @Override
  public String getMessage()
  {
    // Under the default NONE code, a null message becomes an empty string. Codes without a case,
    // such as LICENSE_PLATE_NOT_SELECTED, fall through to the plain message.
    switch (this.errorCode) {
      case NONE:
        if (super.getMessage() != null)
          return super.getMessage();
        return "";

      case CARD_NOT_FOUND:
        return Messages.getInstance().getMessage("ECustomerException.Brak_karty_o_tym_identyfikatorze");


      case DISCOUNTLEVEL_NOT_DEFINED:
        return Messages.getInstance().getMessage("ECustomerException.Poziom_rabatowy_nie_zostal_zdefiniowany");


      case CAR_DRIVER_NAME_NOT_FOUND:
        return Messages.getInstance().getMessage("ECustomerException.Nazwisko_kierowcy_nie_zostalo_znalezione");


      case LICENSE_PLATE_NOT_FOUND:
        return Messages.getInstance().getMessage("ECustomerException.Numer_rejestracyjny_nie_zostal_znaleziony");
    }

    return super.getMessage();
  }


  public enum ErrorCode
  {
    NONE, CARD_NOT_FOUND, DISCOUNTLEVEL_NOT_DEFINED, CAR_DRIVER_NAME_NOT_FOUND, LICENSE_PLATE_NOT_FOUND, LICENSE_PLATE_NOT_SELECTED;
  }



  private ErrorCode errorCode = ErrorCode.NONE;
}
