package pl.com.galnolix.android.andropos.main;

import datetime.CalendarDate;
import datetime.DateUtils;

/**
 * End dates of the paid periods read from the serial store at start: the basic subscription
 * ("abonament") and the online subscription ("subskrypcja"). A missing date means the period does
 * not apply. Once either period is over, the program runs in limited mode.
 */
public class LicenseDates
{
  private final CalendarDate basicExpiry;
  private final CalendarDate onlineExpiry;

  public LicenseDates(CalendarDate basicExpiry, CalendarDate onlineExpiry) {
    this.basicExpiry = basicExpiry;
    this.onlineExpiry = onlineExpiry;
  }

  public CalendarDate getBasicExpiry() {
    return basicExpiry;
  }

  public CalendarDate getOnlineExpiry() {
    return onlineExpiry;
  }

  /** A period stays valid through the whole of its last day. */
  private static boolean isPast(CalendarDate expiry) {
    return expiry != null
        && DateUtils.now().compareTo(DateUtils.endOfDay(expiry)) > 0;
  }

  public boolean isBasicExpired() {
    return isPast(basicExpiry);
  }

  public boolean isOnlineExpired() {
    return isPast(onlineExpiry);
  }

  /** True when the program may only run in limited mode. */
  public boolean isLimited() {
    return isBasicExpired() || isOnlineExpired();
  }
}
