package monitoring;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message catalog with translations.
 */
class Messages {

    private static Messages instance = null;
    private static Locale locale = null;

    /**
     * Instance bundle for text.
     */
    private static ResourceBundle bundle = null;

    /**
     * Private constructor for singleton pattern.
     */
    private Messages() {
    }

    /**
     * Singleton instance static method
     * @return singleton instance set locale to current value
     */
    static Messages getInstance() {

        // load messages for current locale
        final Locale eventLocale = Locale.getDefault();
        // The language check runs before the first load only because bundle is null then; after
        // that locale is set, so comparing languages is safe. Only the language is compared, so a
        // change of country alone keeps the loaded bundle.
        if (bundle == null || !eventLocale.getLanguage().equalsIgnoreCase(locale.getLanguage())) {

            // store current locale for intance validation
            locale = eventLocale;

            // Failures are swallowed: if neither base name resolves, bundle stays as it was and
            // getString falls back to the marked key.
            try {
                final String baseName = "pl_com_galnolix_monitoring_android_messages";
                bundle = ResourceBundle.getBundle(baseName, locale);
            }
            catch (Throwable t) {
                // try the alternative bundle name
                try {
                    final String baseName = "pl.com.galnolix.monitoring_android.messages";
                    bundle = ResourceBundle.getBundle(baseName, locale);
                }
                catch (Throwable e) {
                    // bundle stays unavailable
                }
            }
        }

        // create the instance on first use
        if (instance == null) {
            // The instance holds no state; everything lives in the static fields, so every call
            // returns the same object.
            instance = new Messages();
        }

        return instance;
    }

    /**
     * Get string from internal bundle or return key value surrounded with "!" strings
     *
     * @param key message key
     * @return message text
     */
    public String getString(String key) {
        try {
            if (bundle != null) {
                return bundle.getString(key);
            }
            else {
                // A key without translation comes back as "!key!", e.g.
                // "TMonitoringDef.Zmiana_pozycji" becomes "!TMonitoringDef.Zmiana_pozycji!", which
                // makes gaps visible instead of failing.
                return '!' + key + '!';
            }
        } catch (MissingResourceException mre) {
            return '!' + key + '!';
        }
    }
}
// EOF
