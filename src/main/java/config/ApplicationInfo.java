package config;

import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.UdrException;

/**
 * @brief Deklaracja obiektu definiującego aplikację
 *
 * Obiekt zawiera informacje nt. aplikacji, śledzonych w ramach funkcji monitoringu
 */
public class ApplicationInfo implements MonitoringItem
{
	/** Kod aplikacji */
	private int    code;

	/** Nazwa aplikacji */
	private String appName;


	/** Wersja aplikacji */
	private String appVersion;


	/**
	 * Konstruktor
	 */
	ApplicationInfo(int x, String name, String version)
	{
		this.code = x;
		this.appName = name;

    this.appVersion = version;
	}


	/**
	 * Rodzaj zdefiniowanego obiektu
	 * @return wartość ObjectType.ApplType
	 */
	public ObjectType getKind()
	{
		return ObjectType.ApplType;

	}


	/**
	 * Nalezy do interfejsu
	 * @return kod aplikacji, którą definiuje
	 */
	public int getId()
	{
		return code;
	}


	/**
	 * Nalezy do interfejsu
	 * @return właściwości aplikacji (AppName, AppVersion)
	 */
	public Struct getProperties()
	{
    // A new struct is built on every call, so changes to it do not affect this object.
    MapStruct tmp = new MapStruct();
    tmp.putString("AppName", appName);
    tmp.putString("AppVersion",  appVersion);

    return tmp;
	}


	/**
	 * Nalezy do interfejsu
   * @return nazwa wersji
	 */
	public String getLabel()
	{
		return appVersion;
	}


	/**
	 * Nalezy do interfejsu
	 * @return zgodność nazwy aplikacji z nazwą innego obiektu ApplicationInfo lub (w przypadku podania obiektu klasy String) z podanym tekstem
	 */
	public boolean equals(Object comparator)
	{
    // Equality uses only appName. The code and version are ignored, in line with hashCode.
    if (comparator == null) return false;
    else if (comparator instanceof String)
    {
      // A String compares equal when it matches appName, but String.equals never returns true in
      // the reverse direction, so this equality is not symmetric.
      if  (this.appName.equals(comparator)) return true;
    }
    else if(comparator instanceof ApplicationInfo)
    {
      try
      {
        ApplicationInfo tmp = (ApplicationInfo)comparator;
        // If reading the property fails, the objects are treated as unequal.
        if  (tmp.getProperties().getString("AppName").equals(this.appName)) return true;
      }
      catch(RuntimeException ex)
      {}
    }
    return false;
	} //equals

	/**
	 * Nalezy do interfejsu
	 * @return hash-code nazwy aplikacji
	 */
	public int hashCode()
	{
		// This throws NullPointerException if the application was created with a null name.
		return appName.hashCode();
	}


	/**
	 * Nalezy do interfejsu
	 * @return nazwa aplikacji
	 */
	public String toString()
	{
		return appName;
	}


} //ApplicationInfo
