package app.text;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized text
 */
public abstract class LocalizedText {

  protected ResourceBundle bundle = null;

  private Locale bundleLocale;

  protected static Locale currentLocale;


  /**
   * Load bundle
   *
   * @return resource bundle
   */
  protected ResourceBundle loadBundle() {


    Locale locale = Locale.getDefault();

    // The bundle is reloaded only when none is loaded yet or the default locale's language has
    // changed, so a country-only change keeps the cached bundle.
    if (bundle == null || bundleLocale == null || ! locale.getLanguage().equalsIgnoreCase(bundleLocale.getLanguage())) {
      currentLocale = locale;
      bundleLocale = locale;

      try {
        // If loading fails, the previous bundle, possibly null, stays in place.
        bundle = ResourceBundle.getBundle(getBundleName(), currentLocale);
      } catch (Throwable t) {
      }

    }


    return bundle;
  }


  /**
   * Get bundle name
   *
   * @return the bundle name
   */
  public abstract String getBundleName();


  /**
   * Get localized text
   *
   * @param key the key
   * @return the text, or !key! when it is missing
   */
  public String getText(String key) {
    // Both a null bundle and an unknown key yield the key wrapped in exclamation marks, so missing
    // text shows up on screen instead of failing.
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
