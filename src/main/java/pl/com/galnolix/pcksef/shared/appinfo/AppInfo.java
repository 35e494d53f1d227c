package pl.com.galnolix.pcksef.shared.appinfo;

import app.version.Version;

/**
 * Informacje o wersji programu.
 * 
 */
public class AppInfo {
    /**
     * Metoda zwraca obiekt zawierający numer wersji programu.
     * 
     */
    public static Version getVersion() {
        // Only delegates, so callers depend on AppInfo and not on where the values are stored.
        return ProductInfo.getVersion();
    }

    /**
     * Metoda zwraca obiekt zawierający datę produkcyjną wersji programu.
     * 
     */
    public static CalendarDate getProductionDate() {
        // Inherits ProductInfo's fallback to today when the stored date is invalid.
        return ProductInfo.getProductionDate();
    }
}
