/*
 * Wraps a mutable GregorianCalendar in the default time zone and exposes it with 1-based months
 * and weekdays numbered from Monday as 1. Constructors and setters that take field values build a
 * new calendar. They read each field back and throw DateException when the lenient calendar has
 * rolled an invalid value over. addDays, subtractDays and addMillis change this instance in place,
 * while duplicate, truncateToDay and toUtc return new instances. Comparison, equality and hashing
 * all work on the year-to-millisecond fields rather than on the instant.
 */
package datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import lombok.SneakyThrows;

class GregorianDate implements CalendarDate {

    private GregorianCalendar calendar = null;

    GregorianDate() {
        calendar = new GregorianCalendar();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
    }

    /**
     * Months are 1-based here and shifted to the 0-based calendar month. Invalid input rolls over
     * instead of failing, so each field is read back: month 2 with day 30 reads back as month 3,
     * and the month check throws. Time fields are zero.
     */
    GregorianDate(int year, int month, int day) throws DateException {
        //inaczej niż w GregorianCalendar miesiąc startuje od 1
        calendar = new GregorianCalendar(year, month - 1, day);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        if (year != calendar.get(Calendar.YEAR)) {
            throw new DateException("Rok jest nieprawidłowy");
        }
        if (month != calendar.get(Calendar.MONTH) + 1) {
            throw new DateException("Miesiąc jest nieprawidłowy");
        }
        if (day != calendar.get(Calendar.DAY_OF_MONTH)){
            throw new DateException("Dzień jest nieprawidłowy");
        }
    }

    /**
     * Adds hour and minute to the read-back checks. Hour 24 rolls to hour 0 of the next day, so a
     * date check fails before the hour check.
     */
    GregorianDate(int year, int month, int day, int hour, int minute) throws DateException {
        calendar = new GregorianCalendar(year, month - 1, day, hour, minute);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        if (year != calendar.get(Calendar.YEAR)) {
            throw new DateException("Rok jest nieprawidłowy");
        }
        if (month != calendar.get(Calendar.MONTH) + 1) {
            throw new DateException("Miesiąc jest nieprawidłowy");
        }
        if (day != calendar.get(Calendar.DAY_OF_MONTH)){
            throw new DateException("Dzień jest nieprawidłowy");
        }
        if (hour != calendar.get(Calendar.HOUR_OF_DAY)){
            throw new DateException("Godzina jest nieprawidłowa");
        }
        if (minute != calendar.get(Calendar.MINUTE)){
            throw new DateException("Minuta jest nieprawidłowa");
        }
    }

    GregorianDate(int year, int month, int day, int hour, int minute, int seconds) throws DateException {
        calendar = new GregorianCalendar(year, month - 1, day, hour, minute, seconds);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        if (year != calendar.get(Calendar.YEAR)) {
            throw new DateException("Rok jest nieprawidłowy");
        }
        if (month != calendar.get(Calendar.MONTH) + 1) {
            throw new DateException("Miesiąc jest nieprawidłowy");
        }
        if (day != calendar.get(Calendar.DAY_OF_MONTH)){
            throw new DateException("Dzień jest nieprawidłowy");
        }
        if (hour != calendar.get(Calendar.HOUR_OF_DAY)){
            throw new DateException("Godzina jest nieprawidłowa");
        }
        if (minute != calendar.get(Calendar.MINUTE)){
            throw new DateException("Wartość minut jest nieprawidłowa");
        }
        if (seconds != calendar.get(Calendar.SECOND)){
            throw new DateException("Wartość sekund jest nieprawidłowa");
        }
    }

    private int daysInYear(int year) {
        if (calendar.isLeapYear(year)) {
            return 366;
        }
        return 365;
    }

    @Override
    public int getDayOfMonth() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Treats this instance's local wall-clock time as if it were UTC. It formats the fields in the
     * default zone and parses them back with a UTC formatter. With a default zone one hour ahead
     * of UTC, local 12:00 becomes 12:00 UTC, which shows locally as 13:00. If parsing fails, the
     * result holds this same instant; either way this instance is unchanged.
     */
    @Override
    public CalendarDate toUtc() {
        //Pobierz sformatowana date
        String formatedDate = format2("yyyy-MM-dd HH:mm:ss.SSS");
        //Stworz date w strefie czasowej docelowej
        SimpleDateFormat formatedDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        formatedDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date zTimeDate;
        try {
            //Wczytaj sformatowana date
            zTimeDate = formatedDateFormat.parse(formatedDate);
        } catch (java.text.ParseException e) {
            zTimeDate = toDate();
        }

        //Formatter daty w strefie docelowej
        formatedDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        formatedDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));

        CalendarDate result = new GregorianDate();
        result.setTime(zTimeDate);

        return result;
    }

    @Override
    public void subtractDays(int days) {
        // The count is negated and added, so month and year boundaries roll correctly and a
        // negative argument moves forward.
        calendar.add(Calendar.DATE, days * -1);
    }

    @Override
    public void setDate(int year, int month, int dayOfMonth) throws DateException {
        // Keeps the current hour, minute and second, but milliseconds become zero. The instance is
        // replaced only after all three checks pass, so a rejected date leaves it unchanged.
        GregorianCalendar newCal = new GregorianCalendar(year, month - 1, dayOfMonth, getHour(), getMinute(), getSecond());

        if (year !=  newCal.get(Calendar.YEAR)){
            throw new DateException("Rok jest nieprawidłowy");
        }
        
        if (month !=  newCal.get(Calendar.MONTH) + 1){
            throw new DateException("Miesiąc jest nieprawidłowy");
        }

        if (dayOfMonth != newCal.get(Calendar.DAY_OF_MONTH)){
            throw new DateException("Dzień jest nieprawidłowy");
        }
        calendar = newCal;
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
    }

    @Override
    public void setTime(Date date) {
        calendar.setTime(date);
    }

    /**
     * SneakyThrows lets the checked DateException escape although no throws clause is declared.
     * The date part is kept and milliseconds reset to zero. A rolled-over value such as minute 60
     * is rejected and leaves the instance unchanged.
     */
    @Override
    @SneakyThrows
    public void setTimeOfDay(int hour, int minute, int second) {
        GregorianCalendar newCal = new GregorianCalendar(getYear(), getMonth() - 1, getDayOfMonth(), hour, minute, second);

        if (hour != newCal.get(Calendar.HOUR_OF_DAY)){
            throw new DateException("Godzina jest nieprawidłowa");
        }

        if (minute != newCal.get(Calendar.MINUTE)){
            throw new DateException("Wartość minut jest nieprawidłowa");
        }

        if (second != newCal.get(Calendar.SECOND)){
            throw new DateException("Wartośc sekund jest nieprawidłowa");
        }
        calendar = newCal;
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
    }

    /**
     * Parses strictly in the default zone, so out-of-range fields fail instead of rolling over. A
     * failure becomes a DateException, thrown unchecked through SneakyThrows, and the calendar
     * keeps its old value.
     */
    @Override
    @SneakyThrows
    public void parseCompact(String dateValue) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        try {
            sdf.setLenient(false);
            Date newDate = sdf.parse(dateValue);
            calendar.setTime(newDate);
        } catch (ParseException ex) {
            throw new DateException("Błąd podczas tworzenia daty, format: yyyyMMddHHmmssSSS, wartość: "
                    + dateValue, ex);
        }
    }

    @Override
    public void parseWithFormat(String format, String dateValue) throws DateException {
        // Same strict parse with a caller-supplied SimpleDateFormat pattern. An invalid pattern
        // throws IllegalArgumentException from the constructor rather than DateException.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            sdf.setLenient(false);
            Date newDate = sdf.parse(dateValue);
            calendar.setTime(newDate);
        } catch (ParseException ex) {
            throw new DateException("Błąd podczas tworzenia daty, format: " + format + ", wartość: " + dateValue, ex);
        }
    }

    @Override
    public int getDayOfWeek() {
        // Maps Calendar's Sunday-first numbering (Sunday 1 to Saturday 7) onto Monday 1 to Sunday
        // 7, so Calendar.SUNDAY gives 7 and Calendar.MONDAY gives 1.
        int jodaDay = 1;
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY: {
                jodaDay = 1;
                break;
            }
            case Calendar.TUESDAY: {
                jodaDay = 2;
                break;
            }
            case Calendar.WEDNESDAY: {
                jodaDay = 3;
                break;
            }
            case Calendar.THURSDAY: {
                jodaDay = 4;
                break;
            }
            case Calendar.FRIDAY: {
                jodaDay = 5;
                break;
            }
            case Calendar.SATURDAY: {
                jodaDay = 6;
                break;
            }
            case Calendar.SUNDAY: {
                jodaDay = 7;
                break;
            }
        }
        return jodaDay;
    }

    @Override
    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    @Override
    public int getSecond() {
        return calendar.get(Calendar.SECOND);
    }

    /**
     * Rebuilds from the source's fields up to seconds in the default zone, so milliseconds become
     * zero, unlike duplicate.
     */
    public void copyFrom(CalendarDate source) {
        calendar = new GregorianCalendar(source.getYear(), source.getMonth() - 1, source.getDayOfMonth(), source.getHour(), source.getMinute(), source.getSecond());
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
    }

    /**
     * Returns compact string representation of this CalendarDate
     * @return String "yyyyMMddHHmmssSSS"
     */
    @Override
    public String formatCompact() {
        // Uses the default zone and a fixed 17-character layout. DateUtils takes its first eight
        // characters as the date part.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return sdf.format(calendar.getTime());
    }

    @Override
    public void addDays(int days) {
        calendar.add(Calendar.DATE, days);
    }

    @Override
    public Date toDate() {
        return calendar.getTime();
    }

    @Override
    public CalendarDate duplicate() {
        // Copies the exact instant, milliseconds included, into a fresh calendar, so later changes
        // to either object do not affect the other.
        GregorianDate newInstance = new GregorianDate();
        newInstance.calendar.setTimeInMillis(calendar.getTimeInMillis());
        return newInstance;
    }

    @Override
    public void addMillis(int ms) {
        calendar.add(Calendar.MILLISECOND, ms);
    }

    public void setCalendar(GregorianCalendar cal) {
        // Reads the argument's fields up to seconds in that calendar's own zone and rebuilds them
        // in the default zone. Milliseconds become zero, and the argument itself is not kept.
        calendar = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
    }

    /**
     * Equal to any CalendarDate with the same fields. hashCode is built from the same fields.
     */
    @Override
    public boolean equals(Object eq) {
        // Equality goes through compareTo, so it holds for any CalendarDate with equal fields. The
        // same fields feed hashCode, keeping equal objects on equal hashes.
        return eq instanceof CalendarDate && compareTo((CalendarDate) eq) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getYear(), getMonth(), getDayOfMonth(), getHour(), getMinute(), getSecond(), getMillisecond());
    }

    /**
     * Compares field by field from year down to millisecond and returns -1 or 1 at the first field
     * that differs, otherwise 0.
     */
    @Override
    public int compareTo(CalendarDate date2) {
        if (getYear() < date2.getYear()) {
            return -1;
        }

        if (getYear() > date2.getYear()) {
            return 1;
        }

        if (getMonth() < date2.getMonth()) {
            return -1;
        }

        if (getMonth() > date2.getMonth()) {
            return 1;
        }

        if (getDayOfMonth() < date2.getDayOfMonth()) {
            return -1;
        }

        if (getDayOfMonth() > date2.getDayOfMonth()) {
            return 1;
        }

        if (getHour() < date2.getHour()) {
            return -1;
        }

        if (getHour() > date2.getHour()) {
            return 1;
        }

        if (getMinute() < date2.getMinute()) {
            return -1;
        }

        if (getMinute() > date2.getMinute()) {
            return 1;
        }

        if (getSecond() < date2.getSecond()) {
            return -1;
        }

        if (getSecond() > date2.getSecond()) {
            return 1;
        }

        if (getMillisecond() < date2.getMillisecond()) {
            return -1;
        }

        if (getMillisecond() > date2.getMillisecond()) {
            return 1;
        }

        return 0;
    }

    /**
     * Counts calendar days between the dates, ignoring time of day, and is positive when this date
     * is later. Within one year it subtracts the days of year. Across years it adds the rest of
     * the first year, each full year between and the day of year in the last. For example, the
     * last day of a 365-day year to the first day of the next gives (365 - 365) + 1 = 1. Two times
     * on the same day give 0.
     */
    @Override
    public int daysBetween(CalendarDate toDate) {

        int result = 0;
        if (toDate.compareTo(this) < 0) {
            int begin = toDate.getYear();
            int end = getYear();

            if (begin == end) {
                result = getDayOfYear() - toDate.getDayOfYear();
            } else {
                for (int y = begin; y <= end; y++) {
                    int daysInT = 1;
                    if (y == begin) {
                        daysInT = daysInYear(y) - toDate.getDayOfYear();
                    } else if (y == end) {
                        daysInT = this.getDayOfYear();
                    } else {
                        daysInT = daysInYear(y);
                    }
                    result += daysInT;
                }
            }
        } else if (toDate.compareTo(this) > 0) {
            int begin = getYear();
            int end = toDate.getYear();

            if (begin == end) {
                result = toDate.getDayOfYear() - getDayOfYear();
            } else {
                for (int y = begin; y <= end; y++) {
                    int daysInT = 1;
                    if (y == begin) {
                        daysInT = daysInYear(y) - getDayOfYear();
                    } else if (y == end) {
                        daysInT = toDate.getDayOfYear();
                    } else {
                        daysInT = daysInYear(y);
                    }
                    result += daysInT;
                }
            }
            // Negated so that an earlier this date yields a negative count.
            result *= -1;
        }
        return result;
    }

    @Override
    public int getDayOfYear() {
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public GregorianCalendar toCalendar() {
        // Built from fields up to seconds, so milliseconds are zero and the internal calendar is
        // never handed out.
        return new GregorianCalendar(getYear(), getMonth() - 1, getDayOfMonth(), getHour(), getMinute(), getSecond());
    }

    @Override
    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    @Override
    public boolean isSameDate(int year, int month, int day) {
        // The lenient newCal only validates the arguments: month 2 with day 30 reads back as month
        // 3, so the result is false.
        GregorianCalendar newCal = new GregorianCalendar(year, month - 1, day);

        if (year != newCal.get(Calendar.YEAR) || year != calendar.get(Calendar.YEAR)) {
            return false;
        }
        if (month != newCal.get(Calendar.MONTH) + 1 || month != calendar.get(Calendar.MONTH) + 1) {
            return false;
        }
        // Year and month are checked for validity on newCal and compared with this instance,
        // as is the day.
        if (day != calendar.get(Calendar.DAY_OF_MONTH)) {
            return false;
        }
        return true;
    }

    @Override
    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    @Override
    public String toString() {
        return this.format2("dd.MM.yyyy HH:mm:ss:SSS");
    }

    @Override
    public int getMillisecond() {
        return calendar.get(Calendar.MILLISECOND);
    }

    @Override
    public int getMonth() {
        return calendar.get(Calendar.MONTH) + 1;
    }

    @Override
    public String format2(String strFormat) {
        // A new SimpleDateFormat per call means no formatter is shared between calls; output is in
        // the default zone.
        return new SimpleDateFormat(strFormat).format(calendar.getTime());
    }

    @Override
    public CalendarDate truncateToDay() throws DateException {
        // Gives midnight of the same day through the checked constructor, with milliseconds at
        // zero.
        return new GregorianDate(this.getYear(), this.getMonth(), this.getDayOfMonth());
    }

    @Override
    public CalendarDate subtractMinutes(int minutes) {
        // Moves this instance back in place, then returns a separate copy, so later changes to the
        // returned object do not reach this one.
        calendar.add(Calendar.MINUTE, minutes * -1);
        return this.duplicate();
    }
}
