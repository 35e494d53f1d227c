package datetime;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Represents single date
 *
 */
public interface CalendarDate extends Comparable<CalendarDate> {

    int getDayOfMonth();

    /**
     * Returns a new instance and leaves this one unchanged.
     */
    CalendarDate toUtc();

    /**
     * Mutates this instance; a negative count moves the date forward.
     */
    void subtractDays(int days);

    /**
     * Sets the date of the current instance
     * @param year year of the set date
     * @param month month of the set date
     * @param day day of the set date
     */
    void setDate(int year, int month, int day) throws DateException;

    /**
     * Sets value of the current instance to the date and time provided in the param.
     * @param date date value to be set to the current instance
     */
    void setTime(Date date);

    /**
     * Sets time of the day of this date instance
     * @param hour hour of the set time
     * @param minute minute of the set time
     * @param second second of the set time
     */
    void setTimeOfDay(int hour, int minute, int second);

    /**
     * Sets the current instance time to time parsed from param with format yyyyMMddHHmmssSSS
     * @param dateValue input in format: yyyyMMddHHmmssSSS
     */
    void parseCompact(String dateValue);

    /**
     * Parsing is strict; the format follows SimpleDateFormat patterns.
     */
    void parseWithFormat(String format, String dateValue) throws DateException;

    /**
     * Returns week day number
     * @return day of week in range 1-7
     */
    int getDayOfWeek();//1 - 7

    int getHour();

    int getSecond();

    /**
     * Returns date in format yyyyMMddHHmmssSSS
     * @return String representation of the current day
     */
    String formatCompact();

    /**
     * Mutates this instance in place.
     */
    void addDays(int days);

    Date toDate();

    String format2(String format);

    /**
     * Copies date to new instance and returns it
     * @return date copy
     */
    CalendarDate duplicate();

    void addMillis(int millis);

    /**
     * Compares fields from year down to millisecond in the local calendar.
     */
    int compareTo(CalendarDate date2);

    /**
     * Returns number of days between this and param date.
     * @param date param date to be compared
     * @return positive number when this date is more recent than param date.
     */
    int daysBetween(CalendarDate date);

    int getDayOfYear();

    /**
     * The returned calendar drops milliseconds.
     */
    GregorianCalendar toCalendar();

    int getMinute();

    /**
     * Only the year and month are checked against the arguments; the day is compared with this
     * date.
     */
    boolean isSameDate(int year, int month, int day);

    int getYear();

    int getMillisecond();

    /**
     * Returns month number
     * @return month number from range 1-12
     */
    int getMonth();

    /**
     * Removes hour, minute, second, millisecond, while keeping day month year values
     * @return new date with removed hour, minute, second, millisecond
     * @throws DateException when the date cannot be created
     */
    CalendarDate truncateToDay() throws DateException;

    /**
     * Mutates this instance and also returns a copy of it.
     */
    CalendarDate subtractMinutes(int minute);

    // Names some callers use for the members above.

    default String format(String format) {
        return format2(format);
    }

    default String format() {
        return format2("yyyy-MM-dd HH:mm:ss");
    }

    default String toCompactString() {
        return formatCompact();
    }

    default String formatForFileName() {
        return format2("yyyyMMdd_HHmmss");
    }

    default int getDay() {
        return getDayOfMonth();
    }

    default Date getDate() {
        return toDate();
    }

    default GregorianCalendar getCalendar() {
        return toCalendar();
    }

    default void shift(int days) {
        addDays(days);
    }

    /** Seconds from other until this date (negative when this date is earlier). */
    default int secondsUntil(CalendarDate other) {
        return (int) ((toDate().getTime() - other.toDate().getTime()) / 1000);
    }
}
