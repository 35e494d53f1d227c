package config;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Singleton; Obsluga mediow (jezyk) dla aplikacji Monitoring
 *
 *
 */
class Messages
{
  /** jednyna instancja klasy */
  private static Messages instancja = null;
  /** obiekt przechowujacy zasoby */
  private static ResourceBundle zasoby = null;
  /** jezyk komunikatow */
  private static Locale                    jezyk = null;


  /**
   * Konstruktor
   */
  private Messages()
  {
    //wylacznosc dla Singleton - tu nie ma nic do roboty
  }


  /**
   * Zwraca jedyna instancje klasy, odswiezajac zasoby przy zmianie jezyka
   */
  static Messages getInstance()
  {
    // sprawdzamy czy jezyk jest aktualny (jezeli nie, to nastepnym kroku rozponajemy jezyk)
  	Locale noweJezyk = Locale.getDefault();
    // The bundle reloads when none is loaded or the default language has changed. jezyk is
    // non-null whenever zasoby is non-null, so the comparison cannot dereference null.
    if (zasoby == null || !noweJezyk.getLanguage().equalsIgnoreCase(jezyk.getLanguage()))
    {
      // zapamietujemy jaki jezyk wlasnie rozpoznalismy
    	jezyk = noweJezyk;
      try
      {
        //ustawiamy bundle zalezalnie od rodzaju jezyka
        zasoby = ResourceBundle.getBundle("pl_com_galnolix_monitoring_messages", noweJezyk); //$NON-NLS-1$
      }
      catch (Throwable e)
      {
        try
        {
          // If the underscore-named bundle fails, a dotted name is tried. If both fail, zasoby
          // keeps its previous value, which may be null.
          zasoby = ResourceBundle.getBundle("pl.com.galnolix.monitoring.messages", jezyk); //$NON-NLS-1$
        }
        catch (Throwable damn)
        {
          /* no resource bundle */
        }
      }
    }
    // tworzymy singleton-a jesli to jeszcze nie zostalo zrobione
    if (instancja == null)
      instancja = new Messages();
    return instancja;
  }


	/**
	 * Zwraca tekst komunikatu dla podanego klucza
	 * @param key  klucz
	 * @return odpowiadajacy mu message (tekst)
	 */
	public String getString(String key)
	{
		try
		{
			// With no bundle, or a missing key, the key is returned wrapped in '!', e.g. "!abc!".
			// Callers never get an exception.
			return zasoby != null ? zasoby.getString(key) : '!' + key + '!';
		}
		catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}

}
