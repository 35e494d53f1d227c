package config;

import app.db.result.Identifier;
import datetime.CalendarDate;

/**
 * @brief Interfejs do składnika monitorującego
 *
 * Opisuje zmianę zarejestrowaną przez Monitoring dla monitorowanej operacji
 */
public interface MonitoringContext
{


	/**
	 * Nazwa (etykieta) zdarzenia
	 * @return zadeklarowana etykieta
	 */
	public String              getName();


	/**
	 * Moduł do którego przypisana jest monitorowana operacja
	 * @return obiekt modułu
	 */
	public MonitoringItem   getModule();


	/**
	 * Aplikacja, w ramach których wykorzystywana jest funkcja (monitorowana operacja)
	 * @return obiekt aplikacji
	 */
	public MonitoringItem   getApplication();


  /**
	 * Stwierdza czy zmiana dotyczy wartości czy komentarza
	 * @return rodzaj zmiany
	 */


	public ChangeType getChangeType();

  	/**
  	 * Informacje o monitorowanej tabeli
     */
  public MonitoringItem      getTableInfo();


 /**
   * Rodzaj operacji
   * @return rodzaj operacji
  */
  public MonitoringItem     getOperationType();


  /**
   * Węzeł wartości
   */
  public Identifier      getValueNode();


  /**
	 * Lista zmian monitorowanej wartości
	 */
	public ChangeList          getChangeList();


  /**
   * Węzeł główny
   */
  public Identifier      getRootNode();


  /**
   * Węzeł tabeli
   */
  public Identifier      getTableNode();


  /**
   * The return type is CalendarDate even though the name says options; it is the options value
   * that createContext passes in.
   */
  public CalendarDate                 getOptions();

  /**
   * This is the type recorded in each ChangeList.ChangeEntry; addChange always uses Number.
   */
  public enum ValueType    { Text, Number }

  /**
   * This tells whether a change concerns a value or a comment.
   */
  public enum ChangeType  { Comment, ChangeValue }

} //class MonitoringContext
