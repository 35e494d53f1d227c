package config;

/**
 * Interfejs definiuje wymagania, jakie powinna spełniać klasa służąca do obsługi walidacji składników rejestrowanych przez Monitoring
 */
public interface TableValidator
{
	/**
	 * Przetwarza przekazany kontekst Monitoringu
	 * @param application kontekst Monitoringu
	 * @throws MonitoringException w przypadku pojawienia się błędów
	 */
	void apply(
		MonitoringContext application)
		throws MonitoringException;


	/**
	 * Sprawdza poprawność przekazanych składników
	 * @param application
	 * @param predefModules wybrane operacje do monitorowania - produkowane przez Monitoring
	 * @param customModules wybrane operacje do monitorowania - produkowane przez aplikację
	 * @param monitoredTab  wybrane tabele z adnotacjami
	 * @return kod wyniku sprawdzenia
	 */
	int validate(
		MonitoringItem[] application,
    MonitoringItem[]  predefModules,
    MonitoringItem[]  customModules,
    MonitoringItem[]  predefTables,
    MonitoringItem[]  monitoredTab)
    throws MonitoringException;

} //class TableValidator
