package config;

import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Decimal;

import java.util.ArrayList;

/**
 * Lista obiektów opisujących zmiany zarejestrowane przez Monitoring
 */
public class ChangeList
{
  /**
   * Konstruktor; tworzy listę do której można dodać kolejne opisy
   */
  public ChangeList()
  {
    changes = new ArrayList<ChangeEntry> ();
  } //ChangeList()


  /**
   * Dodaje zmianę wartości liczbowej
   * @param oldValue wartość jaka była ...
   * @param newValue wartość jaka była ustawiona ...
   * @param referer obiekt definiujący w sposób wiążący do operacji rejestrującej
   */
  public void addChange(Decimal oldValue, Decimal newValue, MonitoringItem referer)
  {
    // Numeric changes are stamped with the current time when they are added.
    changes.add(new ChangeEntry(oldValue, newValue, MonitoringContext.ValueType.Number, referer));
	}


  /**
   * Dopisuje referencję do obiektu monitorującego wartość
   * @param reference referencja do obiektu monitorującego wartość
   */
  public void addEntry(ChangeEntry reference)
  {
    changes.add(reference);
  } //addEntry


  /**
   * Tworzy kopię listy zmian
   */
  ChangeList copy()
  {
    // This is a shallow copy: the new list shares the same ChangeEntry objects.
    ChangeList tmp = new ChangeList();
    for(ChangeEntry item : changes)
    {
      tmp.addEntry(item);
    }
    return tmp;
  } //copy


  /**
   * This returns the live internal list, so changes made by callers alter this ChangeList.
   */
  public ArrayList<ChangeEntry> getChanges()
  {
    return changes;
  } //getChanges


  /**
   * Klasa przechowująca obiekty monitorujące zmianę w wartości danej operacji
   */
  public class ChangeEntry
  {
    /**
     * Konstruktor
     * @param oldValue  stara wartość wskaźnika
     * @param newValue  nowa watość wskaxnika
     * @param codeType przechowuje typ wskaxnika
     * @param function referencja do modułu wykonującego zmianę
     */
    ChangeEntry(Object oldValue, Object newValue, MonitoringContext.ValueType codeType, MonitoringItem function)
    {
      this.oldValue = oldValue;
      this.newValue = newValue;
      this.type = codeType;
      item = function;
      // The timestamp is set once at construction and never changes.
      info=DateUtils.now();
    } //ChangeEntry()


    public Object getNewValue()
    {
      return newValue;
    } //getNewValue()


    public Object getOldValue()
    {
      return oldValue;
    } //getOldValue()


    public MonitoringContext.ValueType getType()
    {
      return type;
    } //getType()


    public MonitoringItem getItem()
    {
      return item;
    }


    public CalendarDate getInfo()
    {
      return info;
    }

    /**
     * Wartość jaką miał wskaxnik przed zmianą
     */
    private Object oldValue;

    /**
     * Wartość jaką miał wskaxnik po zmianie
     */
    private Object newValue;

    /**
     * Typ wartości (Text, Number)
     */
    private MonitoringContext.ValueType type;

    private MonitoringItem item;

    /**
     * This is the moment the change was recorded.
     */
    private final CalendarDate info;

  } //ChangeEntry


  private ArrayList<ChangeEntry> changes;

} //class ChangeList
