package datetime;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Utility class for date management
 *
 */
@SuppressWarnings("checkstyle:hideutilityclassconstructor")
public class DateUtils {

    /**
     * Creates an object of CalendarDate with date and time of now
     * @return CalendarDate instance
     */
    public static CalendarDate now() {
        return new GregorianDate();
    }

    public static CalendarDate ofDate(int year, int month, int dayOfMonth) throws DateException {
        return new GregorianDate(year, month, dayOfMonth);
    }

    public static CalendarDate ofDateTime(int year, int month, int dayOfMonth, int hour, int minute) throws DateException {
        return new GregorianDate(year, month, dayOfMonth, hour, minute);
    }

    public static CalendarDate ofDateTimeSeconds(int year, int month, int dayOfMonth, int hour, int minute, int second) throws DateException {
        return new GregorianDate(year, month, dayOfMonth, hour, minute, second);
    }

    /**
     * Takes epoch milliseconds and interprets them in the default time zone.
     */
    public static CalendarDate fromMillis(long millis) {
        CalendarDate dt = new GregorianDate();
        dt.setTime(new Date(millis));
        return dt;
    }

    /**
     * Creates new CalendarDate instance with the same date setting as the source
     * @return date copy
     */
    public static CalendarDate copyOf(CalendarDate source) {
        GregorianDate d2 = new GregorianDate();
        d2.copyFrom(source);
        return d2;
    }

    /**
     * Parses String input to create a {@link datetime.CalendarDate} instance
     * @param format format of the input date following {@link java.text.SimpleDateFormat}
     * @return constructed CalendarDate instance
     */
    public static CalendarDate parse(String format, String dateString) throws DateException {
        CalendarDate dt = new GregorianDate();
        dt.parseWithFormat(format, dateString);
        return dt;
    }

    /**
     * Copies the Date so later changes to the argument do not affect the result.
     */
    public static CalendarDate fromDate(Date date) {
        CalendarDate ret = new GregorianDate();
        ret.setTime(new Date(date.getTime()));
        return ret;
    }

    /**
     * Drops milliseconds and the source time zone; see setCalendar.
     */
    public static CalendarDate fromCalendar(GregorianCalendar calendar) {
        GregorianDate ret = new GregorianDate();
        ret.setCalendar(calendar);
        return ret;
    }

    /**
     * Creates a date range that starts daysBack or an explicit startDay from current day
     * @param daysBack how many days back for period calculation
     * @param type type period type
     * @param explicitStartDay explicit start day for period calculation
     * @return date range
     */
    public static Period createPeriod(int daysBack, Period.PeriodType type, CalendarDate explicitStartDay) {
        // The end date is set to today.
        return new DefaultPeriod(daysBack, type, explicitStartDay);
    }

    /**
     * Creates a date range within given dates inclusively
     * @param daysBack how many days back for period calculation
     * @param type type period type
     * @param first 1st date of date range
     * @param second 2nd date of date range
     * @return date range
     */
    public static Period createPeriodWithEnd(int daysBack, Period.PeriodType type, CalendarDate first, CalendarDate second) {
        return new DefaultPeriod(daysBack, type, first, second);
    }

    /**
     * Creates a date range with begin and end date set to current day
     * @param type type period type
     * @return date range
     */
    public static Period createPeriodOfType(Period.PeriodType type) {
        return new DefaultPeriod(type);
    }

    /**
     * Parse date from string of format: 'yyyyMMddHHmmssSSS'
     * @param compactDate date in string format
     * @return date created of params
     */
    public static CalendarDate parseCompact(String compactDate) {
        CalendarDate result = new GregorianDate();
        result.parseCompact(compactDate);
        return result;
    }

    /**
     * Method creates date instance with maximized time of the day (23:59:59.999)
     * @param date the date to be converted to end of day
     * @return CalendarDate instance with day and month {@param date} and 23:59:59.999
     */
    public static CalendarDate endOfDay(CalendarDate date) {
        // The first eight characters of the compact form are yyyyMMdd; the time is replaced with
        // 23:59:59.999 in a new instance.
        CalendarDate result = date;
        String endOfDayCompact = date.formatCompact().substring(0, 8) + "235959999";
        try {
            // A new instance is returned; the argument is not changed.
            result = parseCompact(endOfDayCompact);
        } catch (Exception ex) {
            // parseCompact throws DateException without declaring it; on DateException the given date is kept
            if (!(ex instanceof DateException)) {
                throw ex;
            }
        }
        return result;
    }

    /**
     * Convert date to start of the day (00:00:00.000)
     * @param date the date to be converted
     * @return CalendarDate instance with day and month {@param date} and 00:00:00.000
     */
    public static CalendarDate startOfDay(CalendarDate date) {
        // Same prefix approach as endOfDay, setting 00:00:00.000.
        String startOfDayCompact = date.formatCompact().substring(0, 8) + "000000000";
        CalendarDate result = date;
        try {
            result = parseCompact(startOfDayCompact);
        } catch (Exception ex) {
            // parseCompact throws DateException without declaring it; on DateException the given date is kept
            if (!(ex instanceof DateException)) {
                throw ex;
            }
        }
        return result;
    }

    /**
     * A stopwatch used to measure execution time in milliseconds
     * @return new instance of stopwatch
     */
    public static Stopwatch newStopwatch() {
        return new SimpleStopwatch();
    }
}
