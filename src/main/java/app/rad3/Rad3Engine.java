/*
 * Wraps a remote promotion and registration service for a point-of-sale terminal. Each public call
 * forwards to the MposApi instance, turns its failures into a ServiceException or a null result,
 * and records the outcome in a shared status object. The constructor loads the stored token and
 * key from the data directory into an AesCipher that the API uses. register replaces both, saves
 * them and swaps the cipher inside the API. After start3, up to three background threads run: one
 * drains a queue of pending receipts with retries, one sends diagnostics hourly, and one polls,
 * confirms and answers server events every minute; registration pauses the last two and resumes
 * them in a finally block, and stop ends them by clearing their running flags.
 */
package app.rad3;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import app.db.DatabaseException;
import app.ui.AppContext;
import app.trifft.service.ServiceException;
import device2.DeviceTypeDetector;
import fiscal.protocol2.AuthResponse;
import fiscal.protocol2.CardInfo;
import fiscal.protocol2.CompanyRecord;
import fiscal.protocol2.EanRequest;
import fiscal.protocol2.EanSearchRequest;
import fiscal.protocol2.EnvironmentInfo;
import fiscal.protocol2.FirmwareEvents;
import fiscal.protocol2.FiscalReceiptRequest;
import fiscal.protocol2.LoyaltyInfo;
import fiscal.protocol2.McuIdRequest;
import fiscal.protocol2.McuLocationRequest;
import fiscal.protocol2.MpLocation;
import fiscal.protocol2.MpVendorInfo;
import fiscal.protocol2.OnlineRequestIdRequest;
import fiscal.protocol2.PhoneRequest;
import fiscal.protocol2.PriceInfo;
import fiscal.protocol2.Product;
import fiscal.protocol2.ReceiptDetailsRequest;
import fiscal.protocol2.ReceiptEnvelope;
import fiscal.protocol2.ReceiptRequest;
import fiscal.protocol2.RequestAcceptedResponse;
import fiscal.protocol2.VendorLocationRequest;
import fiscal.protocol2.VersionInfo;
import io.printer.connection.AppLogger;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import fiscal.text.StringUtils;

public class Rad3Engine {

	/**
	 * Set to RAD3 by the constructor; start3 reads it to decide whether a stored token is required
	 * and whether the events thread is started.
	 */
	private Mode mode;

	private MposApi rad3Service;
	private AesCipher registrationInfo;
	/**
	 * Replaced as a whole by setError and clearError rather than changed in place, so getStatus
	 * always returns a matching ok flag and message; volatile plus the synchronized accessors make
	 * the new object visible to the worker threads.
	 */
	private volatile EngineStatus status;

	/**
	 * Token and crypto key read from dataDir at construction and overwritten by register, which
	 * also saves them back.
	 */
	private String sessionId;
	private String sessionKey;

	/**
	 * Built once from the URL, register number and port; sent as the device identifier in
	 * diagnostics, events, cancellation and registration requests.
	 */
	private String deviceId;
	private String registerNumber;

	/**
	 * Each background thread sleeps this long before its first loop; lastRunMs starts at 0, so the
	 * first diagnostics and events calls happen right after this delay.
	 */
	private final long initialDelayMs=15000;
	private final long eventsIntervalMs = 60*1000;
	private final long diagnosticsIntervalMs = 60*60*1000;
	/**
	 * Pause between attempts to resend the same receipt in SendReceiptTask.
	 */
	private final long retryDelayMs = 60*1000;
	
	private final String address;
	private String displayAddress;
	private final String terminalNumber;
	private final String dataDir;
	private final DeviceTypeDetector.DeviceType terminalModel;
	private final AppLogger logger;

	/**
	 * Null until start3 runs and again after stop; enqueueReceipt, stop and register check for
	 * null before using them.
	 */
	private SendReceiptTask sendReceiptTask;
	private DiagnosticsTask diagnosticsTask;
	private EventsTask eventsTask;
	private final int port;
	
	public Rad3Engine(AppLogger logger, String url, String displayAddress, String registerNumber, String path, String terminalNumber, int port, DeviceTypeDetector.DeviceType terminalModel) {
		this.logger = logger;
		// Ensures the stored data directory always ends with exactly the platform separator before
		// it is passed to Rad3Utils.
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		this.dataDir = path;
		this.terminalNumber = terminalNumber;
		this.mode = Mode.RAD3;
		this.registerNumber = registerNumber; 
		this.port = port;
		this.terminalModel = terminalModel;

		address = url;
		this.displayAddress = displayAddress;
		
		// An empty display address falls back to the service URL; a null one throws
		// NullPointerException here.
		this.displayAddress = (this.displayAddress.isEmpty()) ? this.address : this.displayAddress;
		
		this.deviceId = Rad3Utils.buildProductCode(url, registerNumber, port);
		this.sessionId = Rad3Utils.readToken(dataDir);
		this.sessionKey = Rad3Utils.readDecryptedKey(dataDir);
		
		// start3 later checks this cipher's token; an empty one keeps the background threads from
		// starting in RAD3 mode.
		this.registrationInfo = new AesCipher(sessionId, sessionKey);

		this.rad3Service = new MposApi(logger, registrationInfo, terminalNumber, mode);
		this.status = new EngineStatus(true, "");
		
		// One request object per lookup type is created here and reused by findProduct,
		// checkRegularPrice and findCardByPhone, which only reset its field before each call.
		termRequest = new EanSearchRequest();
		priceRequest = new EanRequest();
		prefixRequest = new PhoneRequest();
	}

	/**
	 * Logs a warning when a configured timeout differs from its code default, for example a
	 * RpSearchTimeout setting of 300 against the default 200, and an info line otherwise; the
	 * second pair compares the configured process timeout with the device-dependent add-product
	 * timeout.
	 */
	public void logTimeouts()
	{
		int timeout1 =  getRpSearchTimeout();
		int timeout1d = getDefaultTimeout();
		
		if (timeout1 != timeout1d) {
			AppContext.getLogger().log(Level.WARNING, "Timeout dla rp_search wynosi " + timeout1 + ". To NIE jest wartość domyślna. Zweryfikuj czy na pewno jest poprawna!");
		}
		else {
			AppContext.getLogger().log(Level.INFO, "Timeout dla rp_search wynosi " + timeout1 + ".");
		}
		
		int timeout2 =  getProcessTimeout();
		int timeout2d = getAddProductTimeout();

		if (timeout2 != timeout2d) {
			AppContext.getLogger().log(Level.WARNING, "Timeout dla dodania produktu po odpytaniu rp_search wynosi " + timeout2 + ". To NIE jest wartość domyślna. Zweryfikuj czy na pewno jest poprawna!");
		}
		else {
			AppContext.getLogger().log(Level.INFO, "Timeout dla dodania produktu po odpytaniu rp_search wynosi " + timeout2 + ".");
		}
	}

	/**
	 * Background worker that sends receipts queued through enqueueReceipt, one at a time in
	 * arrival order.
	 */
	class SendReceiptTask implements Runnable {

		private volatile boolean running = true;
		private Queue<ReceiptDetailsRequest> pendingReceipts;

		SendReceiptTask() {
			super();
			// A concurrent queue lets enqueue be called from other threads while run polls it
			// without locking.
			pendingReceipts = new ConcurrentLinkedQueue<>();
		}

		public void enqueue(ReceiptDetailsRequest rdRequest) {
			pendingReceipts.offer(rdRequest);
		}

		public void stop(){
			this.running = false;
		}
		
		@Override
		public void run() {
			StringUtils.sleep((int) initialDelayMs);
			
			while (running) {
				// poll returns null on an empty queue, so the loop just sleeps 100 ms and checks
				// again.
				ReceiptDetailsRequest rdRequest = pendingReceipts.poll();

				if (rdRequest != null) {
					// Retries the same receipt every retryDelayMs until it is sent, the service
					// rejects it or stop is called; later receipts wait in the queue meanwhile,
					// and a receipt interrupted by stop has already been removed from the queue.
					while (running) {
						try {
							rad3Service.sendReceipt(rdRequest);
							break;
						} catch (Exception ex) {
							logger.logWithCause(Level.WARNING, "Błąd podczas wysyłania zaległego paragonu", ex);
							// Every failed attempt marks the engine status as failed; a successful
							// send does not clear it.
							setError("Obsługa wysyłki zaległych paragonów ["+ex.getLocalizedMessage()+"]"); 
							// Przy błędzie zwróconym przez serwis paragon jest pomijany.
							if ( ex instanceof RejectionException ) break;
						}

						StringUtils.sleep((int) retryDelayMs);
					}
				}
				StringUtils.sleep(100);
			}
		}
	}

	/**
	 * Sends a diagnostics request built from the register number, device id and this engine at
	 * most once per diagnosticsIntervalMs while not paused.
	 */
	class DiagnosticsTask implements Runnable {

		private volatile boolean running = true;
		/**
		 * Set by register so diagnostics are not sent while the token and key are being replaced.
		 */
		private volatile boolean paused = false;
		private volatile long lastRunMs;
		
		public void pause(){
			this.paused = true;
		}

		public void resume(){
			this.paused = false;
		}

		public void stop(){
			this.running = false;
		}

		@Override
		public void run() {
			StringUtils.sleep((int) initialDelayMs);
			
			while (running) {
				if (!paused) {
					// Checked every 100 ms; with lastRunMs at 0 the first check passes at once,
					// later ones only after more than an hour.
					if ((System.currentTimeMillis() - this.lastRunMs) > diagnosticsIntervalMs) {
						try {
							rad3Service.diagnostics(Rad3Utils.buildRequest(registerNumber, deviceId, Rad3Engine.this));
							clearError();
						} catch (Exception ex) {
							logger.logWithCause(Level.WARNING, "Błąd podczas wysyłania diagnostyki", ex);
							setError("Obsługa diagnostyki ["+ex.getLocalizedMessage()+"]"); 
						}
						// Updated after failures too, so a failed call waits the full interval
						// instead of retrying early.
						lastRunMs = System.currentTimeMillis();
					}
				}
				StringUtils.sleep(100);
			}
		}
	}


	/**
	 * Polls the server for firmware events once per minute; when any come back it confirms them
	 * and then reports results for the same list, in that order.
	 */
	class EventsTask implements Runnable {

		private volatile boolean running = true;
		private volatile boolean paused= false;
		private volatile long lastRunMs;

		public void pause(){
			this.paused = true;
		}

		public void resume(){
			this.paused = false;
		}

		public void stop(){
			this.running = false;
		}

		@Override
		public void run() {
			StringUtils.sleep((int) initialDelayMs);
			
			while (running) {
				if (!paused) {
					if ((System.currentTimeMillis() - this.lastRunMs) > eventsIntervalMs) {
						try {
							FirmwareEvents response = rad3Service.getEvents(Rad3Utils.buildSimpleRequest(deviceId));

							// A null or empty event list skips both follow-up calls but still
							// clears the error status.
							if (response.getEvents() != null && response.getEvents().size() > 0) {
								rad3Service.confirmEvents(Rad3Utils.buildDocumentList(response.getEvents()));
								rad3Service.resultEvents(Rad3Utils.buildResponse(deviceId, response.getEvents()));
							}
							clearError();
						} catch (Exception ex) {
							logger.logWithCause(Level.WARNING, "Błąd podczas obsługi eventów", ex);
							setError("Obsługa eventów ["+ex.getLocalizedMessage()+"]"); 
						}
						lastRunMs = System.currentTimeMillis();
					}
				}

				StringUtils.sleep(100);
			}
		}
	}

	/**
	 * Failures are mapped by type: ServerDataException becomes a communication error,
	 * RejectionException a service-returned error and anything else a generic error, each carrying
	 * the original message, with the status set to failed first; here success does not clear the
	 * status.
	 */
	public EnvironmentInfo readEnvironment() throws ServiceException {
		try {
			return rad3Service.environment();
		}
		catch (ServerDataException e) {
			setError("Obsługa odczytu środowiska ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd komunikacji: " + e.getMessage());
		} catch (RejectionException e) {
			setError("Obsługa odczytu środowiska ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd zwrócony przez serwis: " + e.getMessage());
		} catch (Throwable e) {
			setError("Obsługa odczytu środowiska ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd: " + e.getMessage());
		}
	}

	/**
	 * Same request as the hourly DiagnosticsTask, sent on demand; success clears the status.
	 */
	public RequestAcceptedResponse runDiagnostics() throws ServiceException {
		
		try {
			RequestAcceptedResponse resp = rad3Service.diagnostics(Rad3Utils.buildRequest(registerNumber, deviceId, this));
			clearError();
			return resp;
		}
		catch (ServerDataException e) {
			setError("Obsługa diagnostyki ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd komunikacji: " + e.getMessage());
		} catch (RejectionException e) {
			setError("Obsługa diagnostyki ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd zwrócony przez serwis: " + e.getMessage());
		} catch (Throwable e) {
			setError("Obsługa diagnostyki ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd: " + e.getMessage());
		}
	}

	private EanSearchRequest termRequest;
	
	/**
	 * Queries the service only when the POS instance reports it is ready for exchange and
	 * otherwise returns null without logging; failures are thrown as ServiceException but leave
	 * the engine status unchanged.
	 */
	public Product findProduct(String ean) throws ServiceException {
		if (TAppAndroPos.getInstance().isReadyForExchange()){
			logger.log(Level.INFO, "Wyszukiwanie towaru o kodzie " + ean + " w repozytorium.");
			try {
				// Overwrites the EAN on the shared request object before each call.
				termRequest.setEan(ean);
				return rad3Service.eanSearch(termRequest);
			} catch (ServerDataException e) {
				throw new ServiceException("Błąd komunikacji: " + e.getMessage());
			} catch (RejectionException e) {
				throw new ServiceException("Błąd zwrócony przez serwis: " + e.getMessage());
			} catch (Throwable e) {
				throw new ServiceException("Błąd: " + e.getMessage());
			}
		}
		else {
			return null;
		}
	}

	private EanRequest priceRequest;
	
	/**
	 * Never throws: every failure is logged at SEVERE and returned as null, so callers must treat
	 * null as no price; the engine status is left unchanged.
	 */
	public PriceInfo checkRegularPrice(String ean) {
		try {
			priceRequest.setEan(ean);
			return rad3Service.rpSearch(priceRequest);
		}
		catch (ServerDataException e) {
			logger.logWithCause(Level.SEVERE,"Błąd komunikacji podczas sprawdzania ceny regularnej: " + e.getMessage(), e);
			return null;
		} catch (RejectionException e) {
			logger.logWithCause(Level.SEVERE,"Błąd zwrócony przez serwis podczas sprawdzania ceny regularnej: " + e.getMessage(), e);
			return null;
		} catch (Throwable e) {
			logger.logWithCause(Level.SEVERE,"Błąd podczas sprawdzania ceny regularnej: " + e.getMessage(), e);
			return null;
		}
	}

	private PhoneRequest prefixRequest;
	
	/**
	 * Like checkRegularPrice, returns null on any failure after logging it, reusing the shared
	 * phone request.
	 */
	public CardInfo findCardByPhone(String phone) {
		try {
			prefixRequest.setPhoneNumber(phone);
			return rad3Service.card(prefixRequest);
		}
		catch (ServerDataException e) {
			logger.logWithCause(Level.SEVERE,"Błąd komunikacji podczas sprawdzania numeru karty po numerze telefonu: " + e.getMessage(), e);
			return null;
		} catch (RejectionException e) {
			logger.logWithCause(Level.SEVERE,"Błąd zwrócony przez serwis podczas sprawdzania numeru karty po numerze tel: " + e.getMessage(), e);
			return null;
		} catch (Throwable e) {
			logger.logWithCause(Level.SEVERE,"Błąd podczas sprawdzania numeru karty: " + e.getMessage(), e);
			return null;
		}
	}

	public VersionInfo readVersion() throws ServiceException {
		try {
			VersionInfo vi_resp = rad3Service.version();
			clearError();
			return vi_resp;
		}
		catch (ServerDataException e) {
			setError("Obsługa odczytu wersji ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd komunikacji: " + e.getMessage());
		} catch (RejectionException e) {
			setError("Obsługa odczytu wersji ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd zwrócony przez serwis: " + e.getMessage());
		} catch (Throwable e) {
			setError("Obsługa odczytu wersji ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd: " + e.getMessage());
		}
	}

	/**
	 * Registers for the given location; a null or empty id falls back to the current register
	 * number.
	 */
	public CompanyRecord registerDevice(String locationId) throws ServiceException {
		return register(locationId, false, false);
	}

	/**
	 * Registers with an empty location, so register uses the stored register number, and passes
	 * true as calclulatePrevious to the service register call.
	 */
	public CompanyRecord registerAuto() throws ServiceException {
		return register("", false, true);
	}

	/**
	 * Pauses diagnostics and events, resolves a location id, gets a new token and key from the
	 * service, stores them, installs a new cipher in the API, then asks for the company record;
	 * the finally block resumes both threads whether registration succeeded or threw.
	 */
	private CompanyRecord register(String locationId, boolean loadPreviousKey, boolean calclulatePrevious) throws ServiceException {
		try {
			if (diagnosticsTask!=null) diagnosticsTask.pause();
			if (eventsTask!=null) eventsTask.pause();

			try {
				// An empty id takes the engine's register number; if that is also empty, or
				// loadPreviousKey is set, the next block asks the service for the location tied to
				// deviceId. For example, registerAuto with register number 123 registers for 123
				// without that lookup.
				if (locationId == null || locationId.length() <= 0) {
					locationId = this.registerNumber;
				}
				
				if (loadPreviousKey || locationId == null || locationId.length() == 0) {
					McuIdRequest mcuRequest = new McuIdRequest();
					
					mcuRequest.setMcuid(deviceId);
					
					MpLocation res = rad3Service.mcuidCheck(mcuRequest);
					locationId = res.getLocationId();
					
					// A lookup result equal to this constant aborts registration; the
					// ServiceException is caught by the Throwable handler below and rethrown with
					// the generic prefix.
					if ("99999999".equals(locationId)) {
						throw new ServiceException("Brak kasy w Systemie Centralnym");
					}

					// Only the lookup path changes the stored register number.
					registerNumber = locationId;
				}

				VendorLocationRequest lRequest = new VendorLocationRequest();

				lRequest.setMpUid(deviceId);
				lRequest.setLocationId(locationId);
				lRequest.setMpVendorCode(getPaymentSystem());

				AuthResponse authResponse = rad3Service.register(calclulatePrevious, lRequest);

				// The new token and key are saved before the cipher is replaced, and updateCipher
				// must follow so later API calls use the new credentials.
				sessionId = authResponse.getToken();
				sessionKey = authResponse.getCryptoKey();
				Rad3Utils.saveTokens(dataDir, sessionId, sessionKey);
				this.registrationInfo = new AesCipher(sessionId, sessionKey);

				rad3Service.updateCipher(registrationInfo);

				MpVendorInfo cRequest = new MpVendorInfo();
				cRequest.setMpuid(deviceId);
				cRequest.setLocationId(locationId);
				cRequest.setVendorCode(getPaymentSystem());

				CompanyRecord cres = null; 
				
				// Other exceptions from confirm still reach the handlers below; a swallowed
				// communication failure makes the method return null.
				try {
					cres = rad3Service.confirm(cRequest);
				}
				catch(ServerDataException se) {
					// brak potwierdzenia nie przerywa rejestracji
				}

				// Stores the data folder path under the registered-device key in the key-value
				// database; saveDeviceId ignores any failure there.
				saveDeviceId(TAppAndroPos.getInstance().getDataFolder());
				
				clearError();
				return cres;
			}
			catch (ServerDataException e) {
				setError("Obsługa rejestracji ["+e.getLocalizedMessage()+"]");
				throw new ServiceException("Błąd komunikacji: " + e.getMessage());

			} catch (RejectionException e) {
				setError("Obsługa rejestracji ["+e.getLocalizedMessage()+"]");
				throw new ServiceException("Błąd zwrócony przez serwis: " + e.getMessage());

			} catch (Throwable e) {
				setError("Obsługa rejestracji ["+e.getLocalizedMessage()+"]");
				throw new ServiceException("Błąd: " + e.getMessage());

			}
		}
		finally {
			if (diagnosticsTask!=null) diagnosticsTask.resume();
			if (eventsTask!=null) eventsTask.resume();
		}
	}

	/**
	 * As with readEnvironment, success leaves the error status untouched.
	 */
	public LoyaltyInfo readLoyaltyPrefixes() throws ServiceException {
		try {
			return rad3Service.loyalty();
		}
		catch (ServerDataException e) {
			setError("Obsługa odczytu prefiksów kart lojalnościowych ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd komunikacji: " + e.getMessage());
		} catch (RejectionException e) {
			setError("Obsługa odczytu prefiksów kart lojalnościowych ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd zwrócony przez serwis: " + e.getMessage());
		} catch (Throwable e) {
			setError("Obsługa odczytu prefiksów kart lojalnościowych ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd: " + e.getMessage());
		}
	}

	/**
	 * Uses promoCalculate; recalculateReceiptPreview below differs only in calling
	 * promoCalculate2.
	 */
	public ReceiptEnvelope recalculateReceipt(ReceiptRequest request) throws ServiceException {
		try {
			ReceiptEnvelope res = rad3Service.promoCalculate(request);
			clearError();
			return res;
		}
		catch (ServerDataException e) {
			setError("Obsługa przeliczania paragonu ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd komunikacji: " + e.getMessage());
		} catch (RejectionException e) {
			setError("Obsługa przeliczania paragonu ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd zwrócony przez serwis: " + e.getMessage());
		} catch (Throwable e) {
			setError("Obsługa przeliczania paragonu ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd: " + e.getMessage());
		}
	}
	
	public ReceiptEnvelope recalculateReceiptPreview(ReceiptRequest request) throws ServiceException {
		try {
			ReceiptEnvelope res = rad3Service.promoCalculate2(request);
			clearError();
			return res;
		}
		catch (ServerDataException e) {
			setError("Obsługa przeliczania paragonu ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd komunikacji: " + e.getMessage());
		} catch (RejectionException e) {
			setError("Obsługa przeliczania paragonu ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd zwrócony przez serwis: " + e.getMessage());
		} catch (Throwable e) {
			setError("Obsługa przeliczania paragonu ["+e.getLocalizedMessage()+"]");
			throw new ServiceException("Błąd: " + e.getMessage());
		}
	}

	/**
	 * Runs on a new thread and returns at once; the outcome shows only in the log and the engine
	 * status.
	 */
	public void cancelReceipt(final int onlineRequestId) {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					OnlineRequestIdRequest request = new OnlineRequestIdRequest();
					request.setRadId(deviceId);
					request.setOnlineRequestId(onlineRequestId);
					rad3Service.promoCancel(request);
					clearError();
				} catch (Exception ex) {
					logger.logWithCause(Level.WARNING, "Błąd podczas anulowania paragonu: "+onlineRequestId, ex);
					setError("Obsługa anulowania paragonu ["+ex.getLocalizedMessage()+"]"); 
				}
			}
		});
		
		t.start();
	}
	
	/**
	 * Also fire-and-forget: one new thread per call, with errors logged and recorded in the
	 * status.
	 */
	public void confirmReceipt(final FiscalReceiptRequest request) {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					rad3Service.promoConfirm(request);
					clearError();
				} catch (Exception ex) {
					logger.logWithCause(Level.WARNING, "Błąd podczas potwierdzania paragonu", ex);
					setError("Obsługa potwierdzania paragonu ["+ex.getLocalizedMessage()+"]"); 
				}
			}
		});
		
		t.start();
	}
	
	public void deleteMcuId(String mcuId, String locationId) throws ServiceException {
		
		try {
			McuLocationRequest mlrequest = new McuLocationRequest(mcuId, locationId);
			rad3Service.mcuidClear(mlrequest);
			clearError();
		}
		catch (ServerDataException e) {
			setError("Obsługa kasowania MCUID ["+e.getLocalizedMessage()+"]"); 
			throw new ServiceException("Błąd komunikacji: " + e.getMessage());
		} catch (RejectionException e) {
			setError("Obsługa kasowania MCUID ["+e.getLocalizedMessage()+"]"); 
			throw new ServiceException("Błąd zwrócony przez serwis: " + e.getMessage());
		} catch (Throwable e) {
			setError("Obsługa kasowania MCUID ["+e.getLocalizedMessage()+"]"); 
			throw new ServiceException("Błąd: " + e.getMessage());
		}
	}

	/**
	 * Drops the receipt without notice when the sender thread has not been started or was stopped.
	 */
	public void enqueueReceipt(ReceiptDetailsRequest rdRequest) {
		if (sendReceiptTask!=null) { 
			sendReceiptTask.enqueue(rdRequest);
		}
	}

	/**
	 * Sends a test receipt built from deviceId and the service URL through the same promoCalculate
	 * call as recalculateReceipt, so it exercises that endpoint.
	 */
	public void testConnection() throws ServiceException {
		try {
			ReceiptRequest request = Rad3Utils.buildTestRequest(deviceId, address);

			rad3Service.promoCalculate(request);
			clearError();
		} catch (ServerDataException e) {
			setError("Obsługa testu komunikacji ["+e.getLocalizedMessage()+"]"); 
			throw new ServiceException("Błąd komunikacji: " + e.getMessage());
		} catch (RejectionException e) {
			setError("Obsługa testu komunikacji ["+e.getLocalizedMessage()+"]"); 
			throw new ServiceException("Błąd zwrócony przez serwis: " + e.getMessage());
		} catch (Throwable e) {
			setError("Obsługa testu komunikacji ["+e.getLocalizedMessage()+"]"); 
			throw new ServiceException("Błąd: " + e.getMessage());
		}
	}

	public String getTerminalNumber() {
		return terminalNumber;
	}

	/**
	 * Synchronized together with clearError and getStatus; when worker threads and callers race,
	 * whichever status was set last stays.
	 */
	private synchronized void setError(String message){
		status = new EngineStatus(false, message);
	}

	private synchronized void clearError() {
		status = new EngineStatus(true, "");
	}


	public Mode getMode() {
		return mode;
	}

	/**
	 * Returns an empty string when the key is missing or reading the database throws.
	 */
	public String loadRegisteredDeviceId() {
		try {
			TAppAndroPos pos = TAppAndroPos.getInstance();
			String deviceId = pos.getDatabase2().readKeyValue("Mplatform", "DeviceIdRegisteredFor");

			if (deviceId != null) {
				return deviceId;
			}
		} catch (Exception e) {
		}

		return "";
	}

	public void saveDeviceId(String path) {
		try {
			TAppAndroPos pos = TAppAndroPos.getInstance();
			pos.getDatabase2().writeTriple("Mplatform", "DeviceIdRegisteredFor", path);
		} catch (Exception e) {
		}
	}

	public String getRegisterNumber() {
		return registerNumber;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Only clears the running flags; each thread ends after its current sleep, which may be the
	 * initial 15 s delay or a 60 s retry wait, and receipts still queued go with the discarded
	 * task.
	 */
	public void stop() {
		logger.log(Level.INFO, "Zatrzymywanie RAD3");

		if (sendReceiptTask!=null) { 
			sendReceiptTask.stop();
			sendReceiptTask = null;
		}
		
		if (diagnosticsTask!=null) { 
			diagnosticsTask.stop();
			diagnosticsTask = null;
		}
		
		if (eventsTask!=null) { 
			eventsTask.stop();
			eventsTask = null;
		}
		
	}

	/**
	 * In RAD3 mode an empty token means the device is unregistered, so no thread is started and
	 * start3 must be called again after registration.
	 */
	public void start3() {
		if (mode == Mode.RAD3) {
			if (registrationInfo.getToken() == null || registrationInfo.getToken().length() == 0) {
				return;
			}
		}

		sendReceiptTask = new SendReceiptTask();
		new Thread(sendReceiptTask, "TRad3Engine - SendReceiptTask").start();

		diagnosticsTask = new DiagnosticsTask(); 
		new Thread(diagnosticsTask, "TRad3Engine - DiagnosticsTask").start();

		// The events thread is skipped in eMka mode.
		if (mode != Mode.eMka) {
			eventsTask = new EventsTask();
			new Thread(eventsTask, "TRad3Engine - EventsTask").start();
		}

	}

	/**
	 * Types outside the switch keep the placeholder result; the first case is split further by the
	 * printer type from the device profile.
	 */
	public String getModelName() {
		String result = "?????";
		
		switch (terminalModel) {
			case Sunmi: {
				if (TAppAndroPos.getInstance().getDeviceProfile().getPrinterType() == DeviceTypeDetector.PrinterType.SunmiT10) {
					result = "T10";
				}
				else {
					result = "SUNMI";
				}
				break;
			}
			case K17_Next:
			case K17_NextOnline:
			case K30_NextPro:
			case K31_OnePro:
			case K19_One:
				result = "Next";
				break;
		}

		return result;
	}

	/**
	 * Settings value from the MplatformRAD3 section, defaulting to the device-dependent
	 * add-product timeout, for example 205 on a device type not named in getAddProductTimeout.
	 */
	public int getProcessTimeout() {
		int deftmt = this.getAddProductTimeout();
		return TAppAndroPos.getInstance().getSettings().getInt("MplatformRAD3", "ProcessProductWithRpSearchPriceTimeout", deftmt);
	}

	public int getDefaultTimeout() {
		return 200;
	}
	
	/**
	 * Setting RpSearchTimeout, defaulting to 200 when absent.
	 */
	public int getRpSearchTimeout() {
		int deftmt = this.getDefaultTimeout();
		return TAppAndroPos.getInstance().getSettings().getInt("MplatformRAD3", "RpSearchTimeout", deftmt);
	}
	
	public synchronized EngineStatus getStatus() {
		return status;
	}

	/**
	 * Uses the device type from the current device profile, not the terminalModel field: the two
	 * types in the first check give 275, the one in the second gives 255 and every other type
	 * gives 205.
	 */
	public int getAddProductTimeout() {
		int timeout = -1;
		DeviceTypeDetector.DeviceType terminalModel = TAppAndroPos.getInstance().getDeviceProfile().getDeviceType();
		
		if (terminalModel.isOneOf(DeviceTypeDetector.DeviceType.K19_One, DeviceTypeDetector.DeviceType.K31_OnePro)) {
			timeout = 275;
		}
		else {
			if (terminalModel.isOneOf(DeviceTypeDetector.DeviceType.K17_Next)) {
				timeout = 255;
			}
			else {
				timeout = 205;
			}
		}
		return timeout;        
	}

	public int getSessionCount() {
		return registrationInfo.getSessionCount();
	}

	public String getAddress() {
		return address;
	}
	
	public String getDisplayAddress() {
		return displayAddress;
	}
	
	/**
	 * Vendor code sent during registration and confirmation; types not listed keep the placeholder
	 * value.
	 */
	public String getPaymentSystem() {
		String paymentsystem = "?????";
		
		switch (terminalModel) {
		case Sunmi: {
			paymentsystem = "ELZAB";
			break;
		}
		case K17_Next:
		case K17_NextOnline:
		case K30_NextPro:
		case K31_OnePro:
		case K19_One:
			paymentsystem = "NVTUS";
			break;
		}

		return paymentsystem;
	}
	
	public enum Mode {
		RAD3,
		eMka
	}

	/**
	 * Has no setters, so any change of status means a new instance built by setError or
	 * clearError.
	 */
	public class EngineStatus {
		private boolean ok;
		private String message;

		EngineStatus(boolean ok, String message) {
			this.ok = ok;
			this.message = message;
		}
		
		public String getMessage() {
			return message;
		}

		public boolean isOk() {
			return ok;
		}
	}
}
