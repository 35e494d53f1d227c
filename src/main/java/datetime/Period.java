package datetime;

/**
 * Represents a date range (period)
 *
 */
public interface Period extends Comparable<Period> {

    /**
     * Type decides how begin and end are derived in implementations, not only the stored dates.
     */
    PeriodType getType();

    /**
     * Returns the earliest date of the range
     * @return date of the range start
     */
    CalendarDate getBegin();

    /**
     * Returns the start day set for the range
     * @return start day of the range
     */
    CalendarDate getStartDay();

    /**
     * Returns the end date set for the range
     * @return date of the range end
     */
    CalendarDate getEnd();

    /**
     * Returns the end date for a BEGIN_AND_END period, otherwise today
     * @return date of the range end
     */
    CalendarDate getEndOrToday();

    /**
     * Only BEGIN_AND_END uses a stored end date; every other type ends today.
     */
    public static enum PeriodType {
        /**
         * No date limit
         */
        ALL,
        /**
         * Period with start and end date set
         */
        BEGIN_AND_END,
        /**
         * Range based on how many days back and end date set to today
         */
        DAYS_BACK,
        /**
         * Period with a fixed start day and end date set to today
         */
        START_DAY,
        /**
         * Both dates are set to today
         */
        TODAY;
    }
}
