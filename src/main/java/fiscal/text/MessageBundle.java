/*
 * Lazily loads one shared ResourceBundle for the default locale, looks up message texts in it, and
 * reloads it when the default language changes. A missing bundle or key makes the lookup return
 * the key wrapped in exclamation marks, so key K comes back as "!K!".
 */
package fiscal.text;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Klasa slużąca do wielojęzycznego przekazywania komunikatów diagnostycznych,
 * błędów i wyjątków w jednolitej formie i stylu
 *
 */
class MessageBundle {

    private static ResourceBundle bundle;
    private static MessageBundle instance;
    private static Locale locale;

    private MessageBundle() {
    }

    static MessageBundle getInstance() {
        Locale currentLocale = Locale.getDefault();
        // locale is assigned with the first load attempt, so it is non-null whenever bundle is.
        // The comparison checks only the language, so a change of country alone keeps the old
        // bundle.
        if (bundle == null || !currentLocale.getLanguage().equalsIgnoreCase(locale.getLanguage())) {
            locale = currentLocale;
            try {
                bundle = ResourceBundle.getBundle("pl_com_galnolix_stela_tools_messages",
                        currentLocale);
            } catch (Throwable t) {
                // Falls back to a second base name; if that load also fails, bundle stays null and
                // the next call tries again.
                try {
                    bundle = ResourceBundle.getBundle("pl.com.galnolix.stela.tools.messages",
                            locale);
                } catch (Throwable ex) {
                }
            }
        }
        if (instance == null) {
            instance = new MessageBundle();
        }
        return instance;
    }

    public String getString(String key) {
        try {
            if (bundle != null) {
                return bundle.getString(key);
            } else {
                return "!" + key + "!";
            }
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }
}
