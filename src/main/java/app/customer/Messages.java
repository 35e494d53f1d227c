/*
 * Lazily loads a resource bundle for the default locale and looks up localized texts by key. The
 * shared bundle is reloaded whenever the default locale's language changes.
 */
package app.customer;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class Messages {
  private static Locale locale = null;


  private static ResourceBundle bundle = null;


  private static Messages instance = null;



  private Messages() {}



  static Messages getInstance()
  {
    Locale currentLocale = Locale.getDefault();
    if (bundle == null || !currentLocale
      .getLanguage().equalsIgnoreCase(locale.getLanguage())) {

      locale = currentLocale;
      try {
        // Tries the underscore-separated bundle name first, then the dotted one. If both fail, the
        // previous bundle, or null, is kept, and a null bundle is retried on the next call.
        bundle = ResourceBundle.getBundle("pl_com_galnolix_retail_customers_messages", locale);
      } catch (Throwable e1) {
        try {
          bundle = ResourceBundle.getBundle("pl.com.galnolix.retail.customers.messages", locale);
        } catch (Throwable e) {}
      }
    }

    if (instance == null)
      instance = new Messages();
    return instance;
  }


  public String getMessage(String key) {
    try {
      if (bundle != null) {
        return bundle.getString(key);
      }
      // A missing bundle or key yields the key wrapped in exclamation marks instead of an
      // exception.
      return "!" + key + "!";
    }
    catch (MissingResourceException exc) {
      return "!" + key + "!";
    }
  }
}
