package pl.com.galnolix.pcksef.shared.appinfo;

/**
 * Fabryka generująca obiekt CalendarDate z podanych w parametrach wartości
 * dnia, miesiąca i roku. Wartości przekazane w parametrach muszą sobą
 * tworzyć poprawne kombinację z uwzględnieniem długości miesięcy i lat
 * przestępnych, inaczej metoda dateOf zakończy się wyjątkiem. Wartość miesiąca
 * podaje się kalendarzowo, czyli styczeń jest oznaczony liczbą 1, a grudzień
 * liczbą 12.
 * 
 */
public class DateFactory {
    /**
     * Returns the current date and time from the default time zone, not a date-only value.
     */
    public static CalendarDate today() {
        return new CalendarDate();
    }

    /**
     * The month is 1-based. A combination that does not exist, such as 2025, 2, 29, throws instead
     * of rolling over into the next month.
     */
    public static CalendarDate dateOf(int year, int month, int day)
        throws Exception {
        return new CalendarDate(year, month, day);
    }
}
