package pl.com.galnolix.pcksef.shared.appinfo;

import app.version.Version;
import app.version.Versions;

/**
 * Klasa przechowująca informacje produkcyjne aplikacji.
 * 
 */
public class ProductInfo {
    /**
     * The version and production date are fixed values kept in this class. Changing them changes
     * what AppInfo reports and what the build file receives.
     */
    private static Version version = Versions.of(7, 9, 131, 137);
    private static int year = 2026;
    private static int month = 1;
    private static int day = 1;

    /**
     * Metoda zwraca obiekt, który opisuje numer wersji aplikacji.
     * 
     */
    public static Version getVersion() {
        return version;
    }

    /**
     * Metoda zwraca obiekt, który opisuje datę produkcyjną wersji aplikacji.
     * 
     */
    public static CalendarDate getProductionDate() {
        // If the fixed fields ever form an invalid date, the stack trace is printed and today's
        // date is returned instead. So this method never returns null, but the date may silently
        // differ from the fields.
        try {
            return DateFactory.dateOf(year, month, day);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return DateFactory.today();
    }
}
