/*
 * Returns the later of a date and the start of today; a null or earlier date gives today, and a
 * DateException prints its trace and may leave null.
 */
package app.coupon.emission;

import datetime.CalendarDate;
import datetime.DateException;

class DateUtils {
  
  static CalendarDate maxDate(CalendarDate dateFrom) {
    CalendarDate today = null;
    try {
      today = datetime.DateUtils.now().truncateToDay();

      if (dateFrom != null && dateFrom.compareTo(today) > 0) {
        return dateFrom;
      }
    } catch (DateException e) {
      e.printStackTrace();
    }
    
    return today;
  }

}
