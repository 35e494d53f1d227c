/*
 * Links the point-of-sale to a remote deposit-return service through an AuthSession client, and
 * keeps a local Protocol store in step with it. The constructor reads host and location settings,
 * restores cached parameters from the store, then starts one daemon thread running SyncWorker.
 * Each second that worker checks its timers: it refreshes configuration and diagnostics on periods
 * the server sets, tops up the pool of free coupon codes, imports EAN pages hourly, and exports
 * queued coupons and bags every minute. Foreground calls such as connect, login and issueCoupon2
 * talk to the server directly. They set or clear a shared blocked state under stateLock, which
 * getLastError hands back as a snapshot.
 */
package app.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

import app.progress.Operation;
import app.progress.ProgressListener;
import app.report.PrefStore;
import app.rpc.ApiException;
import app.storage.DrsApiClient.PaymentType;
import app.storage.DrsApiClient.PosModel;
import app.storage.DrsApiClient.Vendor;
import app.rpc.Batch;
import app.rpc.Callback;
import app.rpc.Config;
import app.rpc.Fraction;
import app.rpc.Group;
import app.rpc.Pairing;
import app.rpc.Product;
import app.rpc.Protocol;
import app.rpc.RemoteService;
import app.rpc.Tokens;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import lombok.SneakyThrows;

/**
 * Implementacja systemowa DRS obsługująca protokół Compstar.
 */
public class DrsCompService implements RemoteService {
	/**
	 * Worker of the background thread. It stays null until startSyncThread runs with a non-null
	 * store, so every caller checks it before requesting a stop or a coupon refill.
	 */
	private SyncWorker syncWorker = null;

	private AppLogger logger;

	private AuthSession drsClient;
	private Thread syncThread = null;

	/**
	 * syncCoupons skips the server request while store.getCode() returns at least this value.
	 */
	private int minPendingCoupons = 30;

	/**
	 * Count passed to loadToken on each coupon refill.
	 */
	private int couponBatchSize = 50;

	/**
	 * Held by every notify method while it walks the listeners list.
	 */
	private Object eanLock = new Object();
	private ArrayList<Callback> listeners = new ArrayList<Callback>();

	private boolean online = false;

	/**
	 * Stays 0 until it is loaded from the store or set by a nonzero server value. getRetryCount
	 * returns it.
	 */
	private int couponValidityPeriod = 0;
	/**
	 * In seconds. The default is one day (86400), which run() turns into 86,400,000 ms.
	 */
	private long diagnosticPeriod = 3600 * 24;

	/**
	 * In seconds, with the same one-day default. It is replaced only by nonzero stored or server
	 * values.
	 */
	private long configPeriod = 3600 * 24;

	/**
	 * These flags and the message are read together under stateLock by getLastError. Any one of
	 * the three blocks makes it report a blocked state.
	 */
	private boolean deactivated = false;
	private boolean couponBlocked = false;
	private boolean operationBlocked = false;
	private String message = "";
	private boolean messageShown = false;
	private final Object stateLock = new Object();

	/**
	 * Epoch milliseconds of each task's last completion. A value of 0 makes the task run on the
	 * worker's first pass, and resetSyncTimes relies on this.
	 */
	private long lastHourlySync = 0;
	private long lastExportTime = 0;
	private long lastDiagnosticsTime = 0;
	private long lastConfigTime = 0;

	/**
	 * Set while syncEans is importing, so an overlapping call returns at once instead of starting
	 * a second import.
	 */
	private boolean eanSyncRunning = false;
	private Object eanSyncLock = new Object();
	private Protocol store;

	/**
	 * initServices must run first because it creates drsClient. The store is assigned before
	 * loadSettings and startSyncThread because both read it, and startSyncThread starts nothing
	 * when it is null.
	 */
	public DrsCompService(AppLogger logger, FiscalSettings settings, Protocol store, String cashName,
                          PrefStore registry, Vendor posType,
						  PosModel posModel, String posName, String posPass, boolean online) {
		String apiUrl = registry.readStringOr("Host", "https://drs-api-r1.compstar.pl");
		String posId = registry.readStringOr("LocationId", "");
		String mcuId = registry.readStringOr("PIN", "");
		boolean diagnostics = registry.readBooleanOr("DebugLog", false);
		this.initServices(logger, settings, store, cashName, apiUrl, posId, mcuId, posType, posModel, posName, posPass);
		this.drsClient.setAutoRefresh(diagnostics);
		this.store = store;
		this.loadSettings();
		this.online = online;
		this.startSyncThread(online);
	}

	/**
	 * Parses a stored group text such as "Plastik:PET;CAN" into the name "Plastik" and the tags
	 * ["PET","CAN"]. Text that does not split on ':' into exactly two parts throws, so "X:" (a
	 * single part after split) is rejected. For "X:;" the tag array comes out empty.
	 */
	private Tokens parseFractionGroup(String title) throws Exception {
		String[] parts = title.split(":");
		if (parts.length != 2) {
			throw new Exception("Blad dekodowania grupy frakcji: " + title);
		}
		String groupName = parts[0];
		String[] tags = parts[1].split(";");
		if (tags.length == 0 && !parts[1].contains(";")) {
			tags = new String[] { parts[1] };
		}
		return new Tokens(groupName, tags);
	}

	/**
	 * Downloads EAN pages of 100 changed since the store's saved timestamp and passes each page to
	 * the store. Listeners and the optional progress get the running total. The progress is
	 * released even when the import fails.
	 */
	private void importEanCodes(Operation progress) throws Exception {
		try {
			this.notifyEanStart();
			// The watermark is taken before downloading and set back 120 minutes. It is saved only
			// after every page succeeds, so the next import overlaps this window, and a failure
			// leaves the old timestamp in place.
			CalendarDate from = DateUtils.now().subtractMinutes(120);
			CalendarDate dt = store.getSigner();
			logger.log(Level.INFO, "[TDRSCompService] Odczyt kodow EAN od czasu: " + dt.formatCompact());
			int page = 1;
			Batch data = this.getEans2(dt, 1, 100);
			this.store.sendProducts(data.getProducts(), online);
			int total = data.getProducts().length;
			this.notifyEanProgress(total);
			if (progress != null) {
				progress.setProgress(ProgressListener.ProgressUnit.COUNT, total);
			}
			// getLimit carries total_pages from getEans2. With 3 pages this fetches pages 2 and 3
			// after the first. With 0 or 1, only the first page is read.
			while ((page < data.getLimit()) && (data.getLimit() != 0)) {
				page++;
				data = this.getEans2(dt, page, 100);
				this.store.sendProducts(data.getProducts(), online);
				total += data.getProducts().length;
				this.notifyEanProgress(total);
				if (progress != null) {
					progress.setProgress(ProgressListener.ProgressUnit.COUNT, total);
				}
			}
			this.store.setSigner(from);
			logger.log(Level.INFO, "[TDRSCompService] Zapisano kodow EAN: " + total);
		} catch (Throwable e) {
			throw new Exception("[TDRSCompService] Blad importu kodow EAN: " + e.getMessage(), e);
		} finally {
			if (progress != null) {
				progress.release();
			}
		}
	}

	/**
	 * The prefixed logger is also assigned to the parameter, so the client logs under the same
	 * "COM" prefix.
	 */
	private void initServices(AppLogger logger, FiscalSettings settings, Protocol store, String cashName, String apiUrl,
			String posId, String mcuId, Vendor posType, PosModel posModel, String posName,
			String posPass) {
		this.logger = logger = Loggers.createPrefixed("COM", logger);
		this.drsClient = new AuthSession(logger, settings, store, cashName, apiUrl, posId, mcuId,
				posType, posModel, posName, posPass);
	}

	/**
	 * Restores values that syncConfiguration cached in the store. Each key has its own try, so one
	 * bad or missing key leaves the others loading. A null deactivation flag throws inside the try
	 * and leaves the flag false.
	 */
	private void loadSettings() {
		synchronized (stateLock) {
			try {
				this.deactivated = this.store.encode("CompDRSDeactivated").equals("1");
			} catch (Exception e) {
			}
			try {
				this.message = this.store.encode("CompDRSDeactivationMessage");
			} catch (Exception e) {
			}
		}
		// An unparsable value becomes 0 and a 0 keeps the one-day default.
		try {
			long period = StringUtils.parseLong(this.store.encode("CompDRSConfigurationPeriod"), 0L);
			if (period != 0) {
				this.configPeriod = period;
			}
		} catch (Exception e) {
		}
		try {
			long period = StringUtils.parseLong(this.store.encode("CompDRSDiagnosticPeriod"), 0L);
			if (period != 0) {
				this.diagnosticPeriod = period;
			}
		} catch (Exception e) {
		}
		try {
			int period = StringUtils.parseInt(this.store.encode("CompDRSCouponValidityPeriod"), 0);
			if (period != 0) {
				this.couponValidityPeriod = period;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the text that parseFractionGroup reads back. Colons in the group name become spaces,
	 * so the text splits into exactly two parts. For example, the name "A:B" with fractions mapped
	 * to "PET" and "CAN" gives "A B:PET;CAN". An unknown fraction throws, which aborts the whole
	 * configuration sync.
	 */
	private String encodeFractionGroup(Group group) throws Exception {
		String serial = group.getName().replace(":", " ");
		Fraction[] fractions = group.getFractions();
		String resultText = "";
		for (int i = 0; i < fractions.length; i++) {
			if (i > 0) {
				resultText += ";";
			}
			Protocol.Reply item = store.query(fractions[i]);
			if ((item == null) || (item.text == null)) {
				throw new Exception(
						String.format("Frakcja nierozpoznana: %s %d", fractions[i].getCode(), fractions[i].getCount()));
			}
			resultText += item.text;
		}
		serial += ":" + resultText;
		return serial;
	}

	/**
	 * The diagnostics step is the single client call getStoredToken. Its result is not used here.
	 */
	private void sendDiagnostics2() throws ApiException {
		try {
			this.logger.log(Level.FINE, "-> sendDiagnostics()");
			drsClient.getStoredToken();
		} finally {
			this.logger.log(Level.FINE, "<- sendDiagnostics()");
		}
	}

	/**
	 * Passing true replaces the message with a fixed text and marks it not yet shown. Passing
	 * false clears only the flag and keeps the message text.
	 */
	private void setCouponError(boolean blocked) {
		synchronized (stateLock) {
			this.couponBlocked = blocked;
			if (blocked) {
				this.message = "Próba wysłania kuponu zakończona błędem, prawdopodobnie stanowisko jest zablokowane w Systemie Centralnym.\nZwrot kaucji DRS niemożliwy.\n\nSkontaktuj się z Kaucyjni.pl";
				this.messageShown = false;
			}
		}
	}

	/**
	 * Passing true with an envelope builds a multi-line prompt that names the failed operation and
	 * the server's error text. Here messageShown is set true, unlike the other message paths.
	 * Passing false clears only the flag.
	 */
	private void setOperationBlock(boolean blocked, Protocol.Envelope error) {
		// While deactivated, nothing changes, so the deactivation message is not overwritten. This
		// flag is read outside the lock.
		if (deactivated) {
			return;
		}
		synchronized (stateLock) {
			this.operationBlocked = blocked;
			if (blocked && (error != null)) {
				ArrayList<String> lines = new ArrayList<String>();
				lines.add("UWAGA");
				lines.add("");
				String operation = "Poprzednia operacja: ";
				// Coupon types other than these two leave the operation name empty.
				switch (error.type) {
				case tbpKupon:
					operation += "\"Wysłanie kuponu\"";
					break;
				case tbpWorek:
					operation += "\"Wysłanie worka\"";
					break;
				}
				lines.add(operation);
				lines.add("zakończyła się niepowodzeniem. System Kaucyjni.pl zgłosił błąd: \"" + error.payload + "\".");
				lines.add("");
				lines.add(
						"Skutkiem tego błędu dane gromadzone w systemie Kaucyjni.pl mogą nie zawierać danych kuponu/worka, co może mieć wpływ na poprawne rozliczenie przez OPERATORA przyjętych zwrotów kaucji DRS i zrealizowanych kuponów DRS.");
				lines.add("");
				lines.add(
						"Realizowana aktualnie operacja może pogłębić rozbieżności w danych i mieć wpływ na refundację kosztów ze strony OPERATORA.");
				lines.add("");
				lines.add("Poinformuj o problemie właściciela sklepu.");
				lines.add("");
				lines.add("Czy przyczyna błędu została już usunięta ?");
				lines.add("");
				lines.add("CZY NA PEWNO CHCESZ KONTYNUOWAĆ?");
				this.message = "";
				for (int i = 0; i < lines.size(); i++) {
					if (i > 0) {
						this.message += "\n";
					}
					this.message += lines.get(i);
				}
				this.messageShown = true;
			}
		}
	}

	/**
	 * Listener methods are mapped by event: EAN start calls onConnected, progress calls
	 * onProgress, and finish calls onClosed. Configuration start calls onDisconnected and finish
	 * calls onError. Coupon start calls onReady and finish calls onTimeout.
	 */
	private void notifyEanImported() {
		synchronized (this.eanLock) {
			for (int i = 0; i < this.listeners.size(); i++) {
				this.listeners.get(i).onClosed();
			}
		}
	}

	private void notifyEanProgress(int imported) {
		synchronized (this.eanLock) {
			for (int i = 0; i < this.listeners.size(); i++) {
				this.listeners.get(i).onProgress(imported);
			}
		}
	}

	private void notifyEanStart() {
		synchronized (this.eanLock) {
			for (int i = 0; i < this.listeners.size(); i++) {
				this.listeners.get(i).onConnected();
			}
		}
	}

	/**
	 * syncConfiguration calls this after its try block, so it fires whether the sync succeeded or
	 * failed.
	 */
	private void notifyConfigUpdated() {
		synchronized (this.eanLock) {
			for (int i = 0; i < this.listeners.size(); i++) {
				this.listeners.get(i).onError();
			}
		}
	}

	private void notifyConfigStart() {
		synchronized (this.eanLock) {
			for (int i = 0; i < this.listeners.size(); i++) {
				this.listeners.get(i).onDisconnected();
			}
		}
	}

	/**
	 * This fires after a fetch attempt, but not when syncCoupons returned early because enough
	 * codes were stored.
	 */
	private void notifyCouponsImported() {
		synchronized (this.eanLock) {
			for (int i = 0; i < this.listeners.size(); i++) {
				this.listeners.get(i).onTimeout();
			}
		}
	}

	private void notifyCouponsStart() {
		synchronized (this.eanLock) {
			for (int i = 0; i < this.listeners.size(); i++) {
				this.listeners.get(i).onReady();
			}
		}
	}

	/**
	 * A new worker is created only when no live thread exists, so repeated calls never run two
	 * workers. A daemon thread does not keep the JVM alive.
	 */
	private void startSyncThread(boolean offline) {
		if (this.store != null) {
			if ((this.syncThread == null) || !this.syncThread.isAlive()) {
				this.syncWorker = new SyncWorker(offline);
				this.syncThread = new Thread(this.syncWorker, "TLocRunDRSComp");
				this.syncThread.setDaemon(true);
				this.syncThread.start();
			}
		}
	}

	/**
	 * Runs on the background thread. lock guards the stop and coupon-request flags that other
	 * threads set. The three failure flags are written only by this thread's sync methods.
	 */
	private class SyncWorker implements Runnable {
		private Object lock = new Object();
		private boolean stopRequested = false;
		private boolean couponsRequested = false;
		private boolean configFailed = false;
		private boolean couponsFailed = false;
		private boolean eansFailed = false;
		private boolean offlineMode;

		public SyncWorker(boolean offline) {
			this.offlineMode = offline;
		}

		/**
		 * True when the last configuration, coupon or EAN sync failed. The export uses it to stop
		 * a pass without recording an item error.
		 */
		private boolean hasFailures() {
			return this.configFailed || this.couponsFailed || this.eansFailed;
		}

		private void runDiagnostics() {
			try {
				sendDiagnostics2();
			} catch (Throwable e) {
				logger.logWithCause(Level.SEVERE, "[TDRSCompService] Blad eksportu diagnostyki: " + e.getMessage(), e);
			}
		}

		/**
		 * Sends queued bags and coupons in store order, stopping between items when a stop is
		 * requested. The fields item.quantity and item.position are the pair the logs call PosId
		 * and ReceiptId, and every store call uses them as the item's key.
		 */
		private void exportPendingOperations() {
			try {
				logger.log(Level.INFO, "-> Eksport kuponow i workow OFFLINE");
				// A saved envelope means an earlier unresolved failure. The whole export is
				// skipped, and the block is raised again on every pass until the store stops
				// returning it.
				Protocol.Envelope error = store.getEnvelope();
				if (error != null) {
					setOperationBlock(true, error);
					logger.log(Level.INFO, "   przerwany z uwagi na blad: " + error.payload);
				} else {
					ArrayList<Protocol.Item> pending = store.listItems(false);
					if (pending.size() > 0) {
						logger.log(Level.INFO, "   - do wyslania: " + pending.size() + "szt.");
						for (int i = 0; (i < pending.size()) && !this.isStopRequested(); i++) {
							Protocol.Item item = pending.get(i);
							try {
								// Selected items are bags. All others are coupons.
								if (item.selected) {
									if ((item.title == null) || item.title.isEmpty()) {
										String msg = String.format(
												"   - blad eksportu worka - brak kodu frakcji, PosId=%d, ReceiptId=%d",
												item.quantity, item.position);
										logger.log(Level.SEVERE, msg);
										throw new Exception(msg.trim());
									} else {
										// Sums quantities per SKU. Two products with SKU "A" and
										// quantities 2 and 3 give {"A": 5}.
										HashMap<String, Decimal> summary = new HashMap<String, Decimal>();
										for (int j = 0; j < item.products.length; j++) {
											Product amount = item.products[j];
											Decimal value = summary.get(amount.getSku());
											if (value == null) {
												value = Amounts.ZERO;
											}
											value = value.add2(Amounts.fromInt(amount.getMaxQuantity()));
											summary.put(amount.getSku(), value);
										}
										closeBag(item.comment, item.payload, item.barcode, item.note, item.title,
												summary);
										store.setSize(item.quantity, item.position);
										logger.log(Level.INFO, String.format("   - wyslano worek: PosId %d, ReceiptId %d",
												item.quantity, item.position));
									}
								} else {
									boolean enrolled = false;
									// A coupon without a code takes the next free code from the
									// local pool. When the pool is empty, the whole pass stops
									// rather than skipping this item.
									if (item.barcode.isEmpty()) {
										String token = getServerName();
										if (token == null) {
											logger.log(Level.SEVERE, String.format(
													"   - blad eksportu kuponu - brak kodu, PosId=%d, ReceiptId=%d",
													item.quantity, item.position));
											break;
										} else {
											item.barcode = token;
											enrolled = true;
										}
									}
									try {
										// Each coupon moves through Nieznany, then Wyslany, then
										// Wyslany_i_Sprawdzony, and every step is saved. A retry
										// therefore resumes at the first step that did not
										// complete.
										if (item.state == Protocol.State.Nieznany) {
											issueCoupon2(item.note, item.barcode, item.price, item.payload, item.products);
											store.setState(item.quantity, item.position,
													Protocol.State.Wyslany);
											// A newly assigned code is saved with the state, so
											// a retry verifies the coupon that was issued.
											if (enrolled) {
												store.putCode(item.quantity, item.position, item.barcode);
											}
											item.state = Protocol.State.Wyslany;
										}
										if (item.state == Protocol.State.Wyslany) {
											// Up to 5 attempts, 5 seconds apart, to confirm the coupon on the server
											for (int attempt = 0; attempt < 5; attempt++) {
												// At worst this waits 25 seconds per coupon. A code
												// mismatch moves to the next attempt, while an
												// exception from fetchToken leaves the loop and
												// fails the item.
												Thread.sleep(5000L);
												try {
													logger.log(Level.FINE, "-> verifyCoupon()");
													DrsResponse req = drsClient.fetchToken(item.barcode);
													Pairing coupon = TokenStore.parseCoupon(req.getBody());
													if (!coupon.getCode().equalsIgnoreCase(item.barcode)) {
														continue;
													}
													item.state = Protocol.State.Wyslany_i_Sprawdzony;
													break;
												} finally {
													logger.log(Level.FINE, "<- verifyCoupon()");
												}
											}
											if (item.state != Protocol.State.Wyslany_i_Sprawdzony) {
												throw new Exception("Blad weryfikacji kuponu: " + item.barcode);
											} else {
												store.setState(item.quantity, item.position,
														Protocol.State.Wyslany_i_Sprawdzony);
											}
										}
									} catch (Exception e) {
										throw e;
									}
									// A code taken from the pool is recorded with putLabel. A
									// coupon that already had a code goes through resize instead.
									if (enrolled) {
										store.putLabel(item.quantity, item.position, item.barcode);
									} else {
										store.resize(item.quantity, item.position);
									}
									// Locked coupons are also accepted on the server through
									// connect, and the local store is told with sendCommand.
									if (item.locked) {
										connect(item.barcode, item.price, item.comment, item.note, item.archived);
										store.sendCommand(item.barcode);
									}
									logger.log(Level.INFO,
											String.format("   - wyslano kupon: PosId %d, ReceiptId %d%s", item.quantity,
													item.position, item.locked ? ", spalony" : ""));
								}
								// Each successful item lifts any operation block and flushes the
								// store.
								setOperationBlock(false, null);
								store.flush();
							} catch (Throwable e) {
								// While any sync has failed, the pass ends without recording an
								// error for this item, so it is tried again on the next pass.
								if (this.hasFailures()) {
									break;
								}
								// A false isInRange is treated as the item's first failure. The
								// error is recorded with a false final flag and the pass stops
								// there.
								if (!DrsCompService.this.store.isInRange(item.quantity, item.position)) {
									String msg = String.format(
											"   - pierwszy blad eksportu kuponu/worka Kod=%s, PosId=%d, ReceiptId=%d: %s",
											item.barcode, item.quantity, item.position, e.getMessage());
									logger.logWithCause(Level.SEVERE, msg, e);
									store.configure(item.quantity, item.position, e.getMessage(), item.selected, false);
									break;
								} else {
									// On a repeated failure, the error is recorded with a true
									// flag and an envelope is saved and raised as an operation
									// block. The loop then moves on, but the next pass stops at
									// the saved envelope.
									String msg = String.format(
											"   - ponowny blad eksportu kuponu/worka, pomijam Kod=%s, PosId=%d, ReceiptId=%d: %s",
											item.barcode, item.quantity, item.position, e.getMessage());
									logger.logWithCause(Level.SEVERE, msg, e);
									store.configure(item.quantity, item.position, e.getMessage(), item.selected, true);
									error = new Protocol.Envelope();
									error.type = (item.selected ? Protocol.CouponType.tbpWorek
											: Protocol.CouponType.tbpKupon);
									error.payload = e.getMessage();
									store.setEnvelope(error);
									setOperationBlock(true, error);
								}
							}
						}
					}
				}
			} catch (Throwable e) {
				logger.logWithCause(Level.SEVERE, "Blad eksportu kuponow i workow: " + e.getMessage(), e);
			} finally {
				logger.log(Level.INFO, "<- Eksport kuponow i workow OFFLINE");
			}
		}

		/**
		 * Any exception sets configFailed. Listeners are notified whether or not the sync
		 * succeeded.
		 */
		private void syncConfiguration() {
			try {
				notifyConfigStart();
				Config config = getConfiguration2();
				if ((config.getMcuId() != null) && (config.getMcuId().length() > 0)) {
					// A changed Mcuid is saved, given to the client and followed by store.reset().
					if (!config.getMcuId().equalsIgnoreCase(drsClient.getMcuid())) {
						store.addParameter("CompDRSMcuid", config.getMcuId());
						if (logger != null) {
							logger.log(Level.SEVERE, String.format("[TDRSCompService] Wykryta zmiana Mcuid; %s => %s",
									drsClient.getMcuid(), config.getMcuId()));
						}
						drsClient.setMcuid(config.getMcuId());
						store.reset();
					}
				}
				// Nonzero periods are saved and applied at once. run() recomputes its intervals
				// right after this method returns.
				if (config.getFetchPeriod() != 0) {
					store.addParameter("CompDRSConfigurationPeriod", Integer.toString(config.getFetchPeriod()));
					configPeriod = (long) config.getFetchPeriod();
				}
				if (config.getSendPeriod() != 0) {
					store.addParameter("CompDRSDiagnosticPeriod", Integer.toString(config.getSendPeriod()));
					diagnosticPeriod = (long) config.getSendPeriod();
				}
				store.addParameter("CompDRSDeactivated", config.isDeactivate() ? "1" : "0");
				if (config.getCoupon().getMaxCount() != 0) {
					store.addParameter("CompDRSCouponValidityPeriod",
							Integer.toString(config.getCoupon().getMaxCount()));
					couponValidityPeriod = config.getCoupon().getMaxCount();
				}
				synchronized (stateLock) {
					deactivated = config.isDeactivate();
					if (config.getDeactivationMessage() != null) {
						store.addParameter("CompDRSDeactivationMessage", config.getDeactivationMessage());
						if (deactivated) {
							message = String.format(
									"Zwrot kaucji DRS nie jest możliwy.\nObsługa kaucji DRS w Kaucyjni.pl została zdalnie wyłączona z komunikatem \"%s\".\n\nSkontaktuj się z Kaucyjni.pl",
									config.getDeactivationMessage());
							messageShown = false;
						}
					} else if (deactivated) {
						store.addParameter("CompDRSDeactivationMessage", "");
						messageShown = false;
					}
				}
				if (config.getFractions() != null) {
					store.sendFractions(config.getFractions());
				}
				// Collects the existing group keys CompDRSFractionGroup_0 upward, stopping at the
				// first missing one (at most 100). Server groups then overwrite keys by index, and
				// leftover keys go to sendRequest. For example, stored keys _0 to _3 with 2 server
				// groups overwrite _0 and _1 and send _2 and _3.
				HashSet<String> groups = new HashSet<String>();
				for (int i = 0; i < 100; i++) {
					String groupKey = String.format("%s_%d", "CompDRSFractionGroup", Integer.valueOf(i));
					if (store.encode(groupKey) == null) {
						break;
					}
					groups.add(groupKey);
				}
				Group[] cgroups = config.getGroups();
				for (int i = 0; i < cgroups.length; i++) {
					String key = String.format("%s_%d", "CompDRSFractionGroup", Integer.valueOf(i));
					store.addParameter(key, encodeFractionGroup(cgroups[i]));
					groups.remove(key);
				}
				for (String key : groups) {
					store.sendRequest(key);
				}
				this.configFailed = false;
			} catch (Throwable e) {
				logger.logWithCause(Level.SEVERE, "[TDRSCompService] Blad importu konfiguracji: " + e.getMessage(), e);
				this.configFailed = true;
			}
			notifyConfigUpdated();
		}

		/**
		 * Fetches a batch of couponBatchSize free codes and stores the strings from the "coupons"
		 * array.
		 */
		private void syncCoupons() {
			try {
				if (store.getCode() >= minPendingCoupons) {
					return;
				}
				notifyCouponsStart();
				DrsResponse req = drsClient.loadToken(couponBatchSize);
				JSONArray coupons = req.getArray("coupons");
				String[] labels = new String[coupons.length()];
				for (int i = 0; i < coupons.length(); i++) {
					labels[i] = coupons.getString(i);
				}
				store.setLabels(labels);
				logger.log(Level.INFO, "[TDRSCompService] Zapisano kuponow: " + coupons.length());
				this.couponsFailed = false;
			} catch (Throwable e) {
				// Failures here are logged at INFO, unlike the other syncs, and set couponsFailed.
				logger.logWithCause(Level.INFO, "[TDRSCompService] Blad importu kuponow: " + e.getMessage(), e);
				this.couponsFailed = true;
			}
			notifyCouponsImported();
		}

		/**
		 * The running flag is checked and set under eanSyncLock. It is cleared after a catch of
		 * any Throwable, so a failed import cannot leave it stuck on.
		 */
		private void syncEans() {
			synchronized (eanSyncLock) {
				if (eanSyncRunning) {
					return;
				}
				eanSyncRunning = true;
			}
			try {
				importEanCodes(null);
				this.eansFailed = false;
			} catch (Throwable e) {
				logger.logWithCause(Level.SEVERE, "[TDRSCompService] Blad importu kodow EAN: " + e.getMessage(), e);
				this.eansFailed = true;
			}
			synchronized (eanSyncLock) {
				eanSyncRunning = false;
			}
			notifyEanImported();
		}

		/**
		 * Reads and clears the request in one locked step, so many requests between passes
		 * collapse into one refill.
		 */
		boolean consumeCouponsRequest() {
			synchronized (this.lock) {
				boolean result = this.couponsRequested;
				this.couponsRequested = false;
				return result;
			}
		}

		boolean isStopRequested() {
			synchronized (this.lock) {
				return this.stopRequested;
			}
		}

		void requestStop() {
			synchronized (this.lock) {
				this.stopRequested = true;
			}
		}

		void requestCouponsSync() {
			synchronized (this.lock) {
				this.couponsRequested = true;
			}
		}

		/**
		 * Each pass runs in order: configuration, diagnostics, requested coupon refill, hourly
		 * coupons and EANs, minute export, then a one-second sleep. currentTime is taken once per
		 * pass, and each timestamp is stamped after its task finishes. Interrupts are ignored, and
		 * only requestStop ends the loop.
		 */
		@Override
		public void run() {
			long diagnosticIntervalMs = diagnosticPeriod * 1000L;
			long configIntervalMs = configPeriod * 1000L;
			this.configFailed = false;
			this.couponsFailed = false;
			this.eansFailed = false;
			while (!this.isStopRequested()) {
				long currentTime = System.currentTimeMillis();
				if (currentTime > lastConfigTime + configIntervalMs) {
					syncConfiguration();
					diagnosticIntervalMs = diagnosticPeriod * 1000L;
					configIntervalMs = configPeriod * 1000L;
					lastConfigTime = System.currentTimeMillis();
				}
				if (currentTime > lastDiagnosticsTime + diagnosticIntervalMs) {
					this.runDiagnostics();
					lastDiagnosticsTime = System.currentTimeMillis();
				}
				if (this.consumeCouponsRequest()) {
					this.syncCoupons();
				}
				if (currentTime > lastHourlySync + 3600000L) {
					this.syncCoupons();
					this.syncEans();
					lastHourlySync = System.currentTimeMillis();
				}
				if (currentTime > lastExportTime + 60000L) {
					this.exportPendingOperations();
					lastExportTime = System.currentTimeMillis();
				}
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Any failure is logged and rethrown as a COMMUNICATION ApiException that carries only the
	 * message text.
	 */
	public Config getConfiguration2() throws ApiException {
		try {
			this.logger.log(Level.FINE, "-> getConfiguration()");
			DrsResponse req = drsClient.getToken();
			return new Config(req);
		} catch (Throwable e) {
			this.logger.logWithCause(Level.SEVERE, e.getMessage(), e);
			throw new ApiException(e.getMessage(), ApiException.ErrorKind.COMMUNICATION);
		} finally {
			this.logger.log(Level.FINE, "<- getConfiguration()");
		}
	}

	/**
	 * Paging values go into Batch setters under other names: current_page into setPageSize,
	 * page_size into setTotal, total_count into setOffset and total_pages into setLimit.
	 * importEanCodes depends on getLimit returning total_pages. Entries that are not JSON objects
	 * leave null slots in the products array.
	 */
	public Batch getEans2(CalendarDate from, int page, int pageSize) {
		Batch eans;
		try {
			this.logger.log(Level.FINE, "-> getEans()");
			DrsResponse req = this.drsClient.listDevices(from, null, page, pageSize);
			eans = new Batch();
			JSONObject paging = req.getObject("paging");
			eans.setPageSize(paging.optInt("current_page"));
			eans.setTotal(paging.optInt("page_size"));
			eans.setOffset(paging.optInt("total_count"));
			eans.setLimit(paging.optInt("total_pages"));
			JSONArray items = req.getArray("eans");
			Product[] products = new Product[items.length()];
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				if (item != null) {
					products[i] = TokenStore.parseItem(item);
				}
			}
			eans.setProducts(products);
		} finally {
			this.logger.log(Level.FINE, "<- getEans()");
		}
		return eans;
	}

	@Override
	public String getId() {
		return "Comp DRS";
	}

	public long getLastHourlySync() {
		return this.lastHourlySync;
	}

	/**
	 * Accepts a coupon on the server. A true paymentType selects CASH_PAYMENT and false selects
	 * RECEIPT_PAYMENT. The reply entry is matched by coupon_id. A missing entry, or one with a
	 * message_code, throws. A failed local sendCommand is only logged, so a server-side acceptance
	 * is still returned. DRS_BLOCKED raises the coupon block and success clears it.
	 */
	@Override
	@SneakyThrows
	public Pairing connect(String couponId, Decimal paid, String terminalCode, String errorMessage,
			boolean paymentType) {
		try {
			this.logger.log(Level.FINE, "-> acceptCoupon()");
			DrsResponse req = this.drsClient.enrollDevice(couponId, paid, terminalCode, errorMessage,
					paymentType ? PaymentType.CASH_PAYMENT : PaymentType.RECEIPT_PAYMENT);
			JSONObject obj = null;
			JSONArray coupons = req.getArray("confirm_data");
			for (int i = 0; i < coupons.length(); i++) {
				JSONObject c = coupons.optJSONObject(i);
				if ((c != null) && couponId.equals(c.optString("coupon_id"))) {
					obj = c;
					break;
				}
			}
			if (obj == null) {
				throw new ApiException("Brak danych kuponu w wyniku", ApiException.ErrorKind.PROTOCOL);
			} else if (!obj.isNull("message_code")) {
				if (obj.isNull("message")) {
					throw new ApiException("Kupon odrzucony z kodem [" + obj.optString("message_code"));
				} else {
					throw new ApiException(obj.optString("message"), ApiException.ErrorKind.PROTOCOL);
				}
			}
			try {
				store.sendCommand(couponId);
			} catch (Throwable e) {
				this.logger.log(Level.FINE, "acceptCoupon() Blad przy zapisie spalenia kuponu do bazy");
			}
			this.setCouponError(false);
			return TokenStore.parseCoupon(obj);
		} catch (ApiException e) {
			if (e.getErrorType() == ApiException.ErrorKind.DRS_BLOCKED) {
				this.setCouponError(true);
			}
			throw e;
		} finally {
			this.logger.log(Level.FINE, "<- acceptCoupon()");
		}
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	/**
	 * Lifts the operation block and flushes the store. Any failure is rethrown as an ApiException.
	 */
	@Override
	public void disconnect() throws ApiException {
		try {
			setOperationBlock(false, null);
			store.flush();
		} catch (Throwable e) {
			logger.logWithCause(Level.SEVERE,
					"[TDRSCompService] Blad odblokowania ogolnego bledu wysylania: " + e.getMessage(), e);
			throw new ApiException("Błąd odblokowania ogólnego błędu wysyłania DRS");
		}
	}

	/**
	 * The stop is only requested. The worker sees it at the top of its next loop or between export
	 * items.
	 */
	@Override
	public void dispose() {
		if (this.syncWorker != null) {
			this.syncWorker.requestStop();
		}
		if (this.store != null) {
			this.store.close();
		}
	}

	/**
	 * Every call also asks the worker for a coupon refill, then returns the next code from
	 * store.getStatus().
	 */
	@Override
	@SneakyThrows
	public String getServerName() {
		String label;
		try {
			this.logger.log(Level.FINE, "-> getNextFreeCouponId()");
			if (this.syncWorker != null) {
				this.syncWorker.requestCouponsSync();
			}
			label = this.store.getStatus();
			return label;
		} catch (Throwable e) {
			throw new ApiException(e.getMessage(), e);
		} finally {
			this.logger.log(Level.FINE, "<- getNextFreeCouponId()");
		}
	}

	@Override
	public int getRetryCount() {
		return this.couponValidityPeriod;
	}

	/**
	 * Takes a snapshot under stateLock. enabled is true when any block is active, serverName
	 * carries the message and secure carries messageShown.
	 */
	@Override
	public RemoteService.Options getLastError() {
		RemoteService.Options status = new RemoteService.Options();
		synchronized (this.stateLock) {
			status.enabled = this.deactivated || this.couponBlocked || this.operationBlocked;
			status.serverName = this.message;
			status.secure = this.messageShown;
		}
		return status;
	}

	/**
	 * Looks up the coupon by its code with fetchToken. DRS_BLOCKED raises the coupon block and
	 * success clears it.
	 */
	@Override
	public Pairing login(String token, String pin) throws ApiException {
		try {
			this.logger.log(Level.FINE, "-> checkCoupon()");
			DrsResponse req = this.drsClient.fetchToken(token);
			this.setCouponError(false);
			return TokenStore.parseCoupon(req.getBody());
		} catch (ApiException e) {
			if (e.getErrorType() == ApiException.ErrorKind.DRS_BLOCKED) {
				this.setCouponError(true);
			}
			throw e;
		} finally {
			this.logger.log(Level.FINE, "<- checkCoupon()");
		}
	}

	public long getLastExportTime() {
		return this.lastExportTime;
	}

	/**
	 * A successful issue asks the worker for a coupon refill and clears the coupon block.
	 * DRS_BLOCKED raises the block.
	 */
	public Pairing issueCoupon2(String ean, String physicalCode, Decimal value, CalendarDate tax, Product[] amounts) throws ApiException {
		try {
			this.logger.log(Level.FINE, "-> issueCoupon()");
			DrsResponse req = this.drsClient.requestToken(physicalCode, value, tax, amounts);
			if (this.syncWorker != null) {
				this.syncWorker.requestCouponsSync();
			}
			this.setCouponError(false);
			return TokenStore.parseCoupon(req.getBody());
		} catch (ApiException e) {
			if (e.getErrorType() == ApiException.ErrorKind.DRS_BLOCKED) {
				this.setCouponError(true);
			}
			throw e;
		} finally {
			this.logger.log(Level.FINE, "<- issueCoupon()");
		}
	}

	public void closeBag(String ean, CalendarDate operationDate, String barcode, String receiptNumber, String fskey,
			HashMap<String, Decimal> content) {
		try {
			this.logger.log(Level.FINE, "-> zamkniecieWorka()");
			this.drsClient.submitDevice(ean, operationDate, barcode, receiptNumber, fskey, content);
		} finally {
			this.logger.log(Level.FINE, "<- zamkniecieWorka()");
		}
	}

	/**
	 * Scans CompDRSFractionGroup_0 to _99, skipping missing or empty keys rather than stopping at
	 * them. It returns the first group with a trimmed tag equal to the token, ignoring case, or
	 * null when none matches. A malformed stored group throws.
	 */
	@Override
	public Tokens fetchToken(String token) throws Exception {
		for (int i = 0; i < 100; i++) {
			String coupon = store.encode(String.format("%s_%d", "CompDRSFractionGroup", Integer.valueOf(i)));
			if ((coupon != null) && !coupon.isEmpty()) {
				Tokens fg = parseFractionGroup(coupon);
				for (int j = 0; j < fg.getTags().length; j++) {
					if (fg.getTags()[j].trim().equalsIgnoreCase(token)) {
						return fg;
					}
				}
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return "DRSCompService";
	}

	/**
	 * Zeroing every timestamp makes the worker run all its tasks on its next pass.
	 */
	public void resetSyncTimes() {
		this.lastHourlySync = 0;
		this.lastExportTime = 0;
		this.lastDiagnosticsTime = 0;
		this.lastConfigTime = 0;
	}
}
