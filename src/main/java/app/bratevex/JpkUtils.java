/*
 * Shared formatting helpers for the two document builders.
 */
package app.bratevex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import datetime.CalendarDate;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.protocol.Sale;

public class JpkUtils {
  /**
   * Renders a UTC timestamp with milliseconds and a literal Z suffix; a null date formats the
   * current time.
   */
  protected static String formatDateTime(CalendarDate calendarDate) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    Date date = calendarDate != null ? calendarDate.toDate() : new Date();
    return sdf.format(date) + "Z";
  }

  /**
   * Scales by 100 and converts to int, so 12.34 becomes 1234.
   */
  protected static int toMinorUnits(Decimal value) {
    return value.multiply(Amounts.HUNDRED).intValue();
  }

  /**
   * TRANSFER and OTHER both map to 10, and any unlisted type maps to 1; a null type throws
   * NullPointerException at the switch.
   */
  protected static int toPaymentFormCode(Sale.PaymentType payment) {
    switch (payment) {
      case TRANSFER:
        return 10;
      case CARD:
        return 2;
      case COUPON:
        return 4;
      case CHECK:
        return 5;
      case OTHER:
        return 10;
      default:
        return 1;
    }
  }
}
