package app.dataexchange2;

import datasync.ActivityObserverHub;
import datasync.ExchangeException;
import datasync.ExchangeWrapperException;
import datasync.ImportJob;
import datasync.ImportListener;
import datasync.Importer;
import datasync.ServerConnection;
import datasync.SyncTimes;
import app.db.PosDatabase;
import app.db.param.EntryMap;
import app.db.result.Struct;
import app.db.result.Table;
import app.exchange.ServerException;
import app.loyalty.model.LoyaltyKeys;
import app.report.PrefStore;
import app.report.ReportException;
import app.rules.ImportOption;
import app.ui.AppContext;
import app.ui.PrefsNamespace;
import app.version.Version;
import app.version.Versions;
import common.Utils;
import io.printer.connection.AppLogger;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;

import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;

class DataExchangeImporter implements ActivityObserverHub {

	private int maxTimeDiffMinutes;
	private boolean legacyMode;

	private boolean fiscalMode;

	private final Importer exchanger;
	private final int batchSize;
	private ExchangeContext callback;
	private ImportJob task;
	private volatile boolean paused;
	private volatile boolean cancelled;

	private final boolean allowOverwrite;
	private final ServerConnection client;
	private final ImportListener listener;
	private ServerInfo serverInfo;
	private final PrefStore settings;
	private final SyncTimes configStore;
	private final PosDatabase database;
	private final AppLogger logger;
	private boolean connectionLost;
	private int failureCount;

	private class ServerInfo {

		private final Version serverVersion;
		private final UUID posDbUuid;

		ServerInfo(Struct response) throws Exception {

			serverVersion = (	response.hasField("ServerVersion") ?	Versions.parse(response.getString("ServerVersion")) : Versions.of(0, 0, 0, 0)
																							);

			Struct params = response.getStruct("SCServerConfigParams");

			// An absent, null or empty PosDbUUID leaves posDbUuid null, and the caller then sends
			// the local UUID; a malformed value throws IllegalArgumentException.
			if (params.hasField("PosDbUUID") && params.getString("PosDbUUID") != null && !params.getString("PosDbUUID").isEmpty()) {

				posDbUuid = UUID.fromString(params.getString("PosDbUUID"));

			} else {

				posDbUuid = null;

			}

		}

	}

	private class CodedMessage {

		final int code;
		final String text;

		private CodedMessage(int code, String text) {
			this.code = code;
			this.text = text;
		}
	}

	private class ExchangeWorker extends ImportJob {

		/**
		 * Delay is given in seconds and passed to the job in milliseconds, so 30 becomes 30000.
		 */
		ExchangeWorker(int delaySeconds, boolean allowOverwrite) {
			super(delaySeconds * 1000, DataExchangeImporter.this.logger);
			overwriteEnabled = allowOverwrite;
		}

		/**
		 * Returns false when the exchange must stop: a version mismatch that enables legacy mode,
		 * or a configured connection mode that contradicts the server.
		 */
		private boolean checkCompatibility2(Struct result) throws Exception {

			PrefsNamespace nameSpace = TAppAndroPos.getInstance().getPrefsNamespace("Auxiliary");

			serverInfo = new ServerInfo(result);

			String serverVersion = serverInfo.serverVersion.format();

			String myVer = SessionFactory.defaultVersion.format();

			reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_connectedWithSCServerVersion, serverVersion, myVer), false, true);

			// Once legacy mode is set, the version and database UUID checks are skipped on later
			// runs, but the compatibility flag and the connection-mode check below still apply.
			if (!legacyMode) {

			// A local version newer than the server's switches to legacy mode and makes this run
			// report incompatibility, so the caller stops the exchange.
			if (SessionFactory.defaultVersion.compareTo(serverInfo.serverVersion) > 0 && legacyMode == false) {

					legacyMode =true;

					String infoNejnowszej = String.format(TAppAndroPos.getInstance().getString(R.string.dataExchange_differentVersions), serverVersion, myVer);

					reportWarning(infoNejnowszej, true, true);

					nameSpace.putBoolean("CompatibilityChecked", true);
					nameSpace.commit();

					return false;

			}
			else {

					// The database UUID handshake is done only with servers newer than 7.3.55.133.
					if (serverInfo.serverVersion.compareTo(Versions.of(7,3,55,133)) > 0) {

						UUID mPOSdbUUID = null;

						try {

							mPOSdbUUID = UUID.fromString(settings.readString("DbUUID"));

						}
						catch (ReportException e) {

							// When no stored UUID can be read, a new random one is generated and
							// persisted, so later runs send the same identifier.
							mPOSdbUUID = UUID.randomUUID();
							settings.putString("DbUUID", mPOSdbUUID.toString());
							((PrefsNamespace) settings).commit();

							reportInfo("mPOS dbUUID: null", true, false);
							reportInfo("Generuję nowy dbUUID: " + mPOSdbUUID, true, false);

						}

						reportInfo("mPOS dbUUID: " + mPOSdbUUID, true, false);
						reportInfo("PC-M dbUUID: " + serverInfo.posDbUuid, true, false);

						// A server without a UUID, or one that differs from the local UUID, is
						// sent the local value, so the local database identity prevails.
						if (serverInfo.posDbUuid != null) {

							if(mPOSdbUUID.compareTo(serverInfo.posDbUuid) != 0) {

								String infoDiferentDBs = TAppAndroPos.getInstance().getString(R.string.dataExchange_differentDatabase);

								reportWarning(infoDiferentDBs, true, true);

								AlertService.DialogResult result1 = AlertService.DialogResult.YES;

								reportInfo("Wysyłam do PC-M lokalne dbUUID", true, false);

								client.sendDbUuid(mPOSdbUUID);

							}
						}
						else {

							reportInfo("Wysyłam do PC-M lokalne dbUUID", true, false);

							client.sendDbUuid(mPOSdbUUID);
						}
					}
				}
			}
			nameSpace.putBoolean("CompatibilityChecked", true);
			nameSpace.commit();

			Struct params = result.getStruct("SCServerConfigParams");

			boolean IsTrybChmurowy;

			// The connection-mode check runs only when the server reports the cloud flag; a
			// configured mode that disagrees with it stops the exchange and shows an error dialog.
			if (params.hasField("IsTrybChmurowy")) {

				IsTrybChmurowy = params.getBoolean("IsTrybChmurowy");

				// valueOf throws if the configured ConnectionMode is not an enum constant; in run
				// this ends up as a connection failure.
				TAppAndroPos.ConnectionMode mode = TAppAndroPos.ConnectionMode.valueOf(TAppAndroPos.getInstance().getConfig().getValue("DataExchange", "ConnectionMode"));

				switch(mode) {

				case Cloud:

					if (IsTrybChmurowy == false) {

						String  info = TAppAndroPos.getInstance().getString(R.string.dataExchange_notQualaTra) + TAppAndroPos.getInstance().getString(R.string.dataExchange_stoppedDueTooConfigError);

						reportWarning(info, true, true);

						String title = TAppAndroPos.getInstance().getString(R.string.alertUi_error);
						AppContext.dialogs().showDialog("pl.com.galnolix.android.andropos", "pl.com.galnolix.android.andropos.activities.ActivityDialog", title, info);
						return false;
					}
					else {
						break;
					}

				case PCMarket:

					if (IsTrybChmurowy == true) {

						String  info = TAppAndroPos.getInstance().getString(R.string.dataExchange_notPcMarket) + TAppAndroPos.getInstance().getString(R.string.dataExchange_stoppedDueTooConfigError);

						reportWarning(info, true, true);

						String title = TAppAndroPos.getInstance().getString(R.string.alertUi_error);
						AppContext.dialogs().showDialog("pl.com.galnolix.android.andropos", "pl.com.galnolix.android.andropos.activities.ActivityDialog", title, info);
						return false;
					}
					else {
						break;
					}

				default:
					break;
				}
			}

			return true;
		}

		/**
		 * Stores the current cloud-only flag and returns true only when the account was previously
		 * stored as cloud-only and no longer is, which makes run end the exchange for this pass.
		 */
		private boolean applyCloudAccountFlags(Struct awareResult) {

			int promo;
			boolean isTylkoKSeF;

			String configValue = database.readKeyValue("QualaTra", "KontoTylkoKSeF");

			isTylkoKSeF = !Utils.isNullOrEmpty(configValue) ? "1".equals(configValue) : false;

			promo = (RemoteAccountType.fromInfo(awareResult) == RemoteAccountType.TylkoKsef) ? 1 : 0;

			if (promo == 1) {

				String info = "Wykryto konto zdalne 'Tylko KSeF'";

				reportInfo(info, true, true);
			}

			// Written before the return, so the next run compares against this run's detection
			// result.
			database.writeTriple("QualaTra", "KontoTylkoKSeF", (promo == 0) ? "0" : "1");

			if (promo != 0 && awareResult.hasStruct("KsefKonfig")) {
				applyKsefConfig(awareResult);
			}

			return isTylkoKSeF && promo == 0;
		}

		/**
		 * Splits an item name of the form "group:name"; a name without a colon throws
		 * ArrayIndexOutOfBoundsException. Names found in pcmParamMap are replaced by their mapped
		 * group and name pair.
		 */
		private String[] parseParam(Struct.Field2 item) {

			String[] keyParts = item.getName().split(":");

			String valor = (String) item.getValue();

			String grupa = keyParts[0];
			String nombre = keyParts[1];

			String[] mapped = pcmParamMap.get(keyParts[1]);

			if (mapped != null) {

				grupa = mapped[0];
				nombre = mapped[1];
			}

			return new String[] {grupa, nombre, valor};

		}

		private void applyKsefConfig(Struct confware) {

			Iterator<Struct.Field2> it = confware.getStruct("KsefKonfig").fields();

			while (it.hasNext()) {

				String[] param = parseParam(it.next());
				database.writeTriple(param[0], param[1], param[2]);
			}
		}

		/**
		 * Failures are logged and swallowed so a bad loyalty block never aborts synchronization.
		 */
		private void applyLoyaltyConfig(Struct resWare) {

			try {
				Struct configRes = resWare.getStruct("SCServerConfigParams");

				if (configRes.hasField("PcLoyaltyResourcesUrl")) {
					AppContext.services().parameters().writeTriple(
							"PCLoyaltyService",
							ImportOption.resourcesUrl.toString(),
							configRes.getString("PcLoyaltyResourcesUrl"));
				}

				if (configRes.hasField("PclUrl")) {

					String servWAR = AppContext.services().parameters().readKeyValue("PCLoyaltyService", LoyaltyKeys.comHostKey);
					String thisAdd = configRes.getString("PclUrl");

					// The host is rewritten, and an active extension is told the new URL, only
					// when the value actually changed.
					if (!EntryMap.equalStrings(thisAdd, servWAR)) {
						AppContext.services().parameters().writeTriple("PCLoyaltyService", LoyaltyKeys.comHostKey, thisAdd);

						if (TAppAndroPos.getInstance().hasActiveExtension()) {
							TAppAndroPos.getInstance();
							TAppAndroPos.getDataStore().updateUrl(thisAdd);
						}
					}
				}
			} catch (Exception e) {
				logger.logWithCause(Level.SEVERE, e.getMessage(), e);
			}
		}

		private void applySerialInfo(Struct answerWare) {

			try {

				if (answerWare.hasField("SCServerConfigParams")) {

					Struct configRes = answerWare.getStruct("SCServerConfigParams");

					if (configRes.hasField("SerialInfo")) {

						Struct serialInfo = configRes.getStruct("SerialInfo");

						if (serialInfo.hasField("SerialInfoChecksum")) {

							// Comparing checksums lets serial parameters be re-imported only when
							// the server's set differs from the last import; a missing stored
							// value counts as empty, so the first run always imports.
							String sMD5 = Utils.normalize(serialInfo.getString("SerialInfoChecksum"));

							PosDatabase dbParams = AppContext.services().parameters();

							String pcmMD5 = dbParams.readKeyValue("-", "PcmSerialParamsMD5");
							if (pcmMD5 == null)
								pcmMD5 = "";

							if (!pcmMD5.equals(sMD5)) {

								logger.log(Level.INFO, "SerialInfoChecksum(MD5) != PcmSerialParamsMD5");

								if (serialInfo.hasField("SerialInfoParams")) {

									Table serialParams = serialInfo.getTable("SerialInfoParams");

									logger.log(Level.INFO, "Liczba parametrów serializacji do importu: " + serialParams.getCount());

									AppContext.services().serialImporter().importParams(serialParams);

									logger.log(Level.INFO, "Serializacja programu zakończona");

									TAppAndroPos.getInstance().getSerialization().setChanged(true);

								}
								else logger.log(Level.INFO, "SerialInfoParams = brak");

								// The checksum is stored even when SerialInfoParams is absent, so
								// the same checksum is not retried.
								dbParams.writeTriple("-", "PcmSerialParamsMD5", sMD5);
							}
						}
						else logger.log(Level.INFO, "SerialInfoChecksum = brak");
					}
					else logger.log(Level.INFO, "SerialInfo = brak");

				}
			}
			catch (Exception e) {

				logger.logWithCause(Level.SEVERE, e.getMessage(), e);
			}
		}

		@Override
		protected void run() {

			// Serialises whole runs on the shared connection object, so two workers never
			// interleave init, exchange and disconnect calls on the same client.
			synchronized (client) {

				try {

					resetImportIfNeeded();

					Struct dataInit;

					// Failures while connecting are treated as connection failures.
					try {

		                reportInfo("------------------------------", false, true);

						reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_connecting), false, true);

						dataInit = client.initConnection();

						if (!checkCompatibility2(dataInit)) {

							reportWarning("Brak zgodności wersji SCServera i mPOSa, checkCompatibility() == false. Zatrzymuję wymianę danych", true, false);
							stopDataExchange(null,false);
							return;

						}
					} catch (Throwable e) {
						// Wrapping here routes any failure during connect or the compatibility
						// check into the connection-failure branch below, which counts it towards
						// the back-off rather than reporting a synchronization error.
						throw new ExchangeWrapperException(e);
					}

					if (dataInit != null) {

						if (dataInit.hasStruct("UdrInitCloudConnection") && applyCloudAccountFlags(dataInit.getStruct("UdrInitCloudConnection"))) {

							reportInfo("Komunikacja 'Tylko KSeF'. Wyłączenie wymiany danych.", true, true);
							return;
						}

						Struct params = dataInit.getStruct("SCServerConfigParams");

						if (params.hasField("TransmisjaStop") && params.getBoolean("TransmisjaStop")) {

							reportInfo("Wymiana wyłączona na serwerze.", true, true);
							return;
						}
					}

					// Reached only after a successful init, so the consecutive-failure counter
					// restarts from zero on every good connection.
					failureCount = 0;

					if (connectionLost) {
						exchanger.status().setConnectionError(false);
					}

					reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_connectedWithSCServer), false, true);
					reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_synchronizationStarted), false, true);

					applyLoyaltyConfig(dataInit);
					applySerialInfo(dataInit);

					exchanger.status().setSynchronizing(true);
					exchanger.status().setConnected(true);

					runExchange(true);

					try {
						client.completeSession();
					} catch (Throwable e) {
						throw new ExchangeWrapperException(e);
					}

					exchanger.status().setConnected(false);
					exchanger.status().setSynchronizing(false);

					reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_disconnectedWithSCServer), false, true);
					reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_synchronizationFinished), false, true);
				}

				catch (ExchangeWrapperException e) {

					logError(TAppAndroPos.getInstance().getString(R.string.dataExchange_connectionFailure), e, true, true);
					failureCount++;

					if (!connectionLost) {

						connectionLost = true;
						exchanger.status().setConnectionError(true);
					}

					// After more than ten failures in a row, wait up to two minutes unless cancelled.
					if (failureCount > 10) {

						long startTime = System.currentTimeMillis();
						// Polls every 100 ms for up to 120000 ms, two minutes, so a cancel request
						// ends the wait within about 100 ms instead of blocking the worker for the
						// full period.
						while (System.currentTimeMillis() - startTime < 120000L) {

							if (cancelled)
								break;

							Utils.sleep(100);
						}
					}

				} catch (ExchangeException e) {

					String errorInfo;

					if (e.getCause() != null && e.getCause() instanceof ServerException) {

						errorInfo = TAppAndroPos.getInstance().getString(R.string.dataExchange_synchronizationError) + "\n" + TAppAndroPos.getInstance().getString(R.string.dataExchange_remoteServerError) + " \"" + e.getMessage() + "\"";

						logError(errorInfo, e, true, true);

					} else {

						errorInfo = TAppAndroPos.getInstance().getString(R.string.dataExchange_synchronizationError);

						logError(errorInfo, e, true, true);
					}

				} catch (Throwable by) {

					String descr = TAppAndroPos.getInstance().getString(R.string.dataExchange_synchronizationError) + "\n" + TAppAndroPos.getInstance().getString(R.string.dataExchange_throwableError);

					logError(descr, by, true, true);

				} finally {

					// Runs on every exit path, including the early returns for cloud-only accounts
					// and a server-side stop, so status flags are cleared and the client is always
					// disconnected.
					if (isConnected()) {

						exchanger.status().setConnected(false);
						reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_disconnectedWithSCServer), false, true);
					}

					if (isSynchronizing()) {

						exchanger.status().setSynchronizing(false);
						reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_synchronizationFinished), false, true);
					}

					client.disconnect();
				}
			}
		}

	}

}
