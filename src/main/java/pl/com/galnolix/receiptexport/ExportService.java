package pl.com.galnolix.receiptexport;

import app.trifft.service.TrifftGateway;
import io.printer.connection.AppLogger;
import lifecycle.Stoppable;
import obtaria.ObtaRiaClient;

/**
 * Klasa służąca do uruchamiania usług eksportu danych. 
 */
public class ExportService {		
	
	static String tpkName = "TPK";
	private static InfoProvider tpkSettings;
	private static TpkApiClient tpkCommunicator;
	private Stoppable mainWorker = null;
	private Stoppable tpkWorker = null;
	private static AppLogger tpkLogger;
	private static AppLogger trifftLogger;
	private static TrifftGateway trifftGateway;
	private static AppLogger posLogger;
	private static ObtaRiaClient activeProvider;
	
	/**
	 * Uruchamia usługę eksportu danych dla wskazanego dostawcy.
	 * @param vendorName Nazwa dostawcy usługi.
	 * @param uniqueNumber Unikalny numer przekazywany do ustawień TPK.
	 * @param pin PIN przekazywany do ustawień TPK.
	 * @param log Logger.
	 * @param runService Flaga informuje, czy uruchomić wątki usługi TPK.
	 * @param firstRun Flaga informuje, czy wykonać tylko rejestrację TPK.
	 */
	public ExportService(String vendorName, String uniqueNumber, String pin, AppLogger log, boolean runService, boolean firstRun) {		
		if(vendorName.equalsIgnoreCase(tpkName)) {
			tpkLogger = log;						
			tpkSettings = InfoProviderFactory.create(tpkName, uniqueNumber, pin);
			tpkCommunicator = new TpkApiClient(log);
			if(firstRun) {
				tpkCommunicator.autoRegister();
				return;
			}
			if(!runService) {
				return;
			}									
			tpkWorker = DiagnosticTaskFactory.startDiagnostic(tpkName);
			mainWorker = ExportTaskFactory.startExportTask(tpkName);
		} else if(vendorName.equalsIgnoreCase("TRIFFT")) {
			trifftLogger = log;
			mainWorker = ExportTaskFactory.startExportTask("TRIFFT");			
		} else if(vendorName.equalsIgnoreCase(ObtaRiaClient.SERVICE_NAME)) {
			posLogger = log;
			mainWorker = ExportTaskFactory.startExportTask(ObtaRiaClient.SERVICE_NAME);
		}		
	}	
	
	/**
	 * Zwraca komunikator dla wskazanego dostawcy.
	 * @param vendorName Nazwa dostawcy.
	 * @return Komunikator lub null, gdy komunikator nie jest zdefiniowany.
	 */
	static TpkApiClient getTpkCommunicator(String vendorName) {
		if(vendorName.equalsIgnoreCase(tpkName)) {
			return tpkCommunicator;
		}
		return null;
	}
	
	/**
	 * Zwraca ustawienia TPK dla wskazanej nazwy.
	 * @param name Nazwa dostawcy.
	 * @return Ustawienia TPK lub null dla innej nazwy.
	 */
	static InfoProvider getTpkSettings(String name) {
		if(name.equalsIgnoreCase(tpkName)) {
			return tpkSettings;
		}
		return null;								
	}
	
	static AppLogger getLogger(String vendorName) {
		if(vendorName.equalsIgnoreCase(tpkName)) {
			return tpkLogger;
		} else if(vendorName.equalsIgnoreCase("TRIFFT")) {
			return trifftLogger;
		} else if(vendorName.equalsIgnoreCase(ObtaRiaClient.SERVICE_NAME)) {
			return posLogger;
		}
		return null;
	}
	
	public static ObtaRiaClient getActiveProvider() {
		return activeProvider;
	}
	
	public static TrifftGateway getTrifftGateway() {
		return trifftGateway;
	}	
	
	public static void setActiveProvider(ObtaRiaClient value) {
		activeProvider = value;
	}
	
	public static void setTrifftGateway(TrifftGateway value) {
		trifftGateway = value;
	}
	
	/**
	 * Zatrzymuje wątki.
	 */
	public void stopWorkers() {
		if(tpkWorker != null) {
			tpkWorker.stop();
			tpkWorker = null;
		}
		if(mainWorker != null) {
			mainWorker.stop();
			mainWorker = null;
		}		
	}
	
	public void setPosCode(String posCode) {
		if(mainWorker instanceof ReceiptSender) {
			((ReceiptSender)mainWorker).setPosCode(posCode);
		}
	}
}
