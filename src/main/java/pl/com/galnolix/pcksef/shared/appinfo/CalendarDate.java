package pl.com.galnolix.pcksef.shared.appinfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Klasa opakowuje klasę GregorianCalendar (pakiet java.util) i udostępnia
 * formatowanie przechowywanej daty.
 * 
 */
public class CalendarDate {
    private GregorianCalendar calendar = null;

    /**
     * Konstruktor tworzy obiekt zawierający datę bieżącą.
     * 
     */
    public CalendarDate() {
        calendar = new GregorianCalendar();
        // Only affects week-based calculations. Formatting with day and month patterns is
        // unchanged.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
    }

    /**
     * Konstruktor tworzący datę z podanych wartości dnia, miesiąca i roku. Te
     * wartości muszą sobą tworzyć poprawnie zbudowaną datę, uwzględniając dni w
     * miesiącach i lata przestępne. W razie pomyłki, wystąpi błąd.
     * 
     */
    public CalendarDate(int year, int month, int day) throws Exception {
        // Calendar months are 0-based, hence month - 1. GregorianCalendar is lenient and rolls
        // invalid values over, for example 2025, 4, 31 becomes 1 May. The checks below compare
        // each field back to catch this.
        calendar = new GregorianCalendar(year, month - 1, day);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);

        // Checked in year, month, day order, so a rolled-over date reports the first field that no
        // longer matches.
        if (year != calendar.get(Calendar.YEAR)) {
            throw new Exception("Rok jest nieprawidłowy");
        }
        if ((month - 1) != calendar.get(Calendar.MONTH)) {
            throw new Exception("Miesiąc jest nieprawidłowy");
        }
        if (day != calendar.get(Calendar.DAY_OF_MONTH)) {
            throw new Exception("Dzień jest nieprawidłowy");
        }
    }

    /**
     * Metoda formatuje datę za pomocą klasy SimpleDateFormat. Opis
     * formatu w parametrze jest zgodny z formatem stosowanym w klasie
     * SimpleDateFormat.
     * 
     */
    public String format(String pattern) {
        // A new formatter is built on each call, so concurrent callers never share one. It uses
        // the default locale and time zone, so month names and the like depend on the machine.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(calendar.getTime());
    }
}
