package app.dataexchange2;

import android.annotation.SuppressLint;

import app.catalog.BarcodeFormat;
import app.catalog.CodeDefinition;
import app.catalog.CodeDefinitionList;
import app.catalog.EntityList;
import app.catalog.ProductCatalog;
import app.ui.AppContext;
import app.ui.PrefsNamespace;
import datasync.ActivityObserverHub;
import datasync.ErrorListener;
import datasync.ExchangeException;
import datasync.ImportJob;
import datasync.ImportRecord;
import datasync.Importer;
import datasync.ServerConnection;
import datasync.StateItem;
import datasync.SyncItem;
import datasync.SyncTimes;
import datetime.CalendarDate;
import datetime.DateUtils;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.document.DocumentRequest;
import app.exchange2.SettingKey;
import io.printer.connection.AppLogger;
import app.progress.ProgressListener;
import app.receipt.Receipt;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import app.report.PrefStore;
import app.report.SettingsStore;
import fiscal.text.StringUtils;
import app.util.ResourceProvider;
import app.version.Version;
import app.version.Versions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

class DataExchangeImporter implements ActivityObserverHub {


	// Informacje o serwerze
	private class ServerInfo {
		/**
		 * A server that sends no ServerVersion is treated as version 0.0.0.0.
		 */
		private final Version serverVersion;
		/**
		 * Null when the server config has no PosDbUUID or an empty one; a non-empty value that is
		 * not a UUID makes fromString throw, and the constructor fails with it.
		 */
		private final UUID posDbUuid;

		ServerInfo(Struct serverStruct) throws Exception {
			this.serverVersion = (serverStruct.hasField("ServerVersion") ?
					Versions.parse(serverStruct.getString("ServerVersion")) :
					Versions.of(0, 0, 0, 0 ));
			Struct scps = serverStruct.getStruct("SCServerConfigParams");

			if (scps.hasField("PosDbUUID")) {
				String uuidStr = scps.getString("PosDbUUID");

				if (uuidStr != null && ! uuidStr.isEmpty()) {
					posDbUuid = UUID.fromString(uuidStr);

				} else {
					posDbUuid = null;
				}

			} else {
				posDbUuid = null;
			}
		}
	}

	private class CodedValue {
		final int code;
		final String label;

		private CodedValue(int code, String label) {
			this.code = code;
			this.label = label;
		}
	}


	private ServerInfo serverInfo;
	private volatile boolean cancelled;
	private volatile boolean paused;
	private boolean connectionLost;

	private ImportJob task;
	private ImportBuffer callback;

	private final PrefStore settings;
	private final Importer exchanger;
	private final ServerConnection client;
	private final PosDatabase database;
	private final int batchSize;
	private final boolean allowOverwrite;
	private final AppLogger logger;

	private void exportReceipt(Receipt receipt) throws ExchangeException {
		// Eksportuje dokument do systemu zewnętrznego.

		String message;
		AppLogger log;
		Level level;

		// Only a document that already has an external id is sent; otherwise a warning is logged
		// and shown, and nothing is sent.
		if (receipt.getExternalId() > 0) {
			MapStruct tblDok = new MapStruct();

			tblDok.putInteger("DokId", receipt.getExternalId());
			tblDok.putInteger("Opcja1", receipt.getReceiptType().getRelation());

			DocumentRequest rq = new DocumentRequest();

			rq.dok = tblDok;

			try {
				// Dołącza numer i datę pierwszego powiązanego zamówienia oraz jego identyfikator zewnętrzny.
				// Błędy pobierania powiązań są pomijane.

				List<Receipt> linked = database.listRelated(receipt.getId(), receipt.getPosId(), PosDatabase.DocumentRelationType.rtr22_receiptToOrder);

				// Only the first linked order is used; text 28 carries its number and date, text
				// 29 its external id.
				if (linked.size() > 0) {
					Receipt link = linked.get(0);
					String dateFmt = TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date);
					String doc = String.format("%s z %s", link.getDocumentNumber(), link.getStartTime().format(dateFmt));

					MapStruct docText = new MapStruct();

					docText.putInteger("DokId", receipt.getExternalId());
					docText.putInteger("Znaczenie", 28);
					docText.putString("Tekst", doc);

					rq.documentTexts.add(docText);

					MapStruct idText = new MapStruct();

					idText.putInteger("DokId", receipt.getExternalId());
					idText.putInteger("Znaczenie", 29);
					idText.putString("Tekst", String.valueOf(link.getExternalId()));

					rq.documentTexts.add(idText);
				}
			} catch (Exception ignored) {
			}

			// The request goes out even if reading the linked orders failed, just without the
			// order texts.
			this.client.sendRequest(rq.toStruct());

			message = String.format("%s (Nr:%s,Id:%d,ExtId:%s)", AppContext.getContext().getString(R.string.dataExchange_progressReceiptExportStatus), receipt.getDocumentNumber(), receipt.getId(), receipt.getExternalId());

			reportInfo(message, false, true);

			log = this.logger;
			level = Level.FINE;

		} else {
			message = String.format("%s (Nr:%s,Id:%d,ExtId:%s)", AppContext.getContext().getString(R.string.dataExchange_progressReceiptExportNoExtId), receipt.getDocumentNumber(), receipt.getId(), receipt.getExternalId());

			reportInfo(message, false, true);

			log = this.logger;
			level = Level.WARNING;
		}

		log.log(level, message);
	}

	private void swapCustomerAndTaxPayer(MapStruct rec) {
		// Zamienia nabywcę z płatnikiem, jeśli wymaga tego tryb połączenia.

		if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.PCMarket) {
			Integer customerId = rec.getInteger("CustomerId");
			Integer taxPayerId = rec.getInteger("TaxPayerId");
			String customerExtId = rec.getString("CustomerExtId");
			String taxPayerExtId = rec.getString("TaxPayerExtId");

			// When TaxPayerId is missing the customer keeps its own id, so both fields end up
			// holding the customer; the Ext ids follow the same rule.
			rec.putInteger("CustomerId", (taxPayerId == null ? customerId : taxPayerId));
			rec.putInteger("TaxPayerId", customerId);

			rec.putString("CustomerExtId", (taxPayerExtId == null ? customerExtId : taxPayerExtId));
			rec.putString("TaxPayerExtId", customerExtId);
		}
	}

	@SuppressLint("UseSparseArrays")
	private void importBarcodeFormats(ImportBuffer importBuffer) throws ExchangeException {
		ArrayList<SyncItem> result = new ArrayList<>();
		Cursor2 cur = this.client.openProductRecords();

		// Holds the active formats that have an external id; each format the server sends is
		// removed from it, so what remains after the loop is what gets deactivated.
		HashMap<Integer, BarcodeFormat> actualFormats = new HashMap<>();
		ProductCatalog catalog;

		try {
			catalog = this.database.loadProductCatalog(false, true, true);

			for (BarcodeFormat bcf : catalog.getFormats()) {
				String code = bcf.getExternalId();

				if (bcf.isActive() && code != null && ! code.isEmpty())
					actualFormats.put(bcf.getId(), bcf);
			}

		} catch (DatabaseException ex) {
			// A database error is reported and the import skipped without throwing, so the
			// exchange continues with the next stage.
			logError(AppContext.getResources().getString(R.string.dataExchange_bfImportDbError), ex, true, true);

			return;
		}

		try {
			while (cur.next()) {
				StringUtils.setDecimalPlaces(2);

				// On cancel the method returns before setFamilies, so nothing from this pass
				// reaches the buffer; the finally block still closes the cursor.
				if (this.cancelled)
					return;

				if (this.paused)
					waitWhilePaused();

				Struct ds = cur.current();
				MapStruct rec = new MapStruct();
				// kwid serves as the external id and as the lookup key in findByCode, so an
				// existing format is matched on that number written as text.
				String bcCode = Integer.toString(ds.getInteger("kwid").intValue());

				rec.putString("ExternalId", bcCode);
				rec.putBoolean("IsActive", true);
				rec.putString("Name", ds.getString("Nazwa"));
				rec.putString("Prefix", Integer.toString(ds.getInteger("prefix").intValue()));
				rec.putInteger("NumberLength", ds.getInteger("czescstala"));

				// Dziesiątki to identyfikator grupy PLU, jedności to znacznik weryfikacji ceny.
				int xx = ds.getInteger("dodkontrola");
				// Worked example: dodkontrola 37 gives PluGroupIdentifier 3 and PriceVerifier
				// false (p = 7); only a units digit of exactly 1 turns PriceVerifier on.
				int m = xx / 10;
				int p = xx - (m * 10);

				rec.putInteger("PluGroupIdentifier", m);
				rec.putBoolean("PriceVerifier", p == 1);
				rec.putInteger("WeighedInterpretation", ds.getInteger("wartoscwkodzie"));
				rec.putInteger("WeighedPrecision", ds.getInteger("PrecyzjawKodzie"));

				BarcodeFormat bcf = catalog.findByCode(bcCode);

				if (bcf != null) {
					rec.putInteger("BarcodeFormatId", bcf.getId());
					// Only formats already in actualFormats are affected; a matched format that
					// was inactive or had no external id was never added, so remove does nothing
					// for it.
					actualFormats.remove(bcf.getId());
				}

				result.add(new SyncItem(ImportRecord.ImportEntityType.BARCODE_FORMAT, rec, ImportRecord.ImportAction.UPDATE));
			}

			// Formaty nieobecne w danych z serwera są dezaktywowane.
			for (BarcodeFormat bcf : actualFormats.values()) {
				if (this.paused)
					waitWhilePaused();

				bcf.setActive(false);

				result.add(new SyncItem(ImportRecord.ImportEntityType.BARCODE_FORMAT, bcf.toBooleanRecord(), ImportRecord.ImportAction.DELETE_ONE_ITEM));
			}

			importBuffer.setFamilies(result.iterator());

		} catch (UdrException ex) {
			throw new ExchangeException(AppContext.getResources().getString(R.string.dataExchange_bfConversionError), ex);

		} finally {
			if (cur != null)
				cur.close();
		}
	}

	private void importCodeDefinitions(ImportBuffer importBuffer) throws ExchangeException {
		try {
			if (TAppAndroPos.getInstance().getConnectionMode() != TAppAndroPos.ConnectionMode.PCMarket)
				return;

			// Aktualizuje definicje kodów kreskowych zmienione od czasu ostatniego importu.

			CalendarDate timeFrom = importBuffer.getSettings().getTime(SyncTimes.SyncTimeKey.t15_CodeDefinitionsImport);
			// The stored time is the last update already imported, so one millisecond is added to
			// leave that definition out of the request.
			timeFrom.addMillis(+1);

			MapStruct rq = new MapStruct();

			rq.putDate("TimeFrom", timeFrom.toDate());

			Struct respStruct = client.loadSince(rq);
			EntityList<CodeDefinition> inList = new CodeDefinitionList(respStruct);
			CodeDefinitionList dbList = database.countDocuments(true, true);

			// newer only moves forward, and the stored time is rewritten only when some incoming
			// definition is later than timeFrom, so an empty response keeps the previous time.
			CalendarDate newer = timeFrom;
			int cntAdd = 0;
			int cntUpd = 0;
			int cntDel = 0;

			for (CodeDefinition inDef : inList.getItems()) {
				CodeDefinition dbDef = dbList.findByName(inDef.getExternalId());

				if (dbDef == null) {
					cntAdd++;
					dbDef = inDef;
				} else {
					// A definition going from active to inactive counts as deleted; every other
					// change to a known definition counts as an update, including one that is
					// inactive on both sides.
					if (dbDef.isActive() && ! inDef.isActive())
						cntDel++;
					else
						cntUpd++;

					dbDef.copyFrom(inDef);
					// The old elements of an existing definition are deleted before
					// persistElements writes the incoming ones, so an updated definition holds
					// only its new elements.
					database.deleteRowsWhere(PosDatabase.TableName.CodeDefinitionElement, dbDef.filter);
				}

				database.countByCategory(dbDef, false);
				dbDef.persistElements(this.database);

				if (inDef.getLastUpdate().compareTo(newer) > 0)
					newer = inDef.getLastUpdate();
			}

			if (newer.compareTo(timeFrom) != 0)
				importBuffer.getSettings().writeTime(SyncTimes.SyncTimeKey.t15_CodeDefinitionsImport, newer);

			if (cntAdd > 0)
				reportInfo("......" + AppContext.getResources().getString(R.string.dataExchange_progressCdAddSum, cntAdd), false, true);
			if (cntDel > 0)
				reportInfo("......" + AppContext.getResources().getString(R.string.dataExchange_progressCdDelSum, cntDel), false, true);
			if (cntUpd > 0)
				reportInfo("......" + AppContext.getResources().getString(R.string.dataExchange_progressCdUpdSum,  cntUpd), false, true);

		} catch (Throwable ex) {
			throw new ExchangeException(AppContext.getResources().getString(R.string.dataExchange_cdImportError), ex);
		}
	}

	private void importConfig() throws ExchangeException {
		// Pobiera ustawienia z serwera.

		ArrayList<SettingKey> keys = new ArrayList<>();

		keys.add(SettingKey.pcmparKoniecOkresuZamknietego);
		keys.add(SettingKey.pcmparSprzBlokWystFaktDoParZNIPDlaParZNIp450);

		keys.add(SettingKey.pclparImportRuleSkipShop);

		keys.add(SettingKey.pcmparSprzedazWysylajFViKOFVDoKSeFOdDaty);
		keys.add(SettingKey.pcmparSprzedazObslugaKSeFWTrybie);

		if (TAppAndroPos.getInstance().getConnectionMode() == TAppAndroPos.ConnectionMode.Cloud) {
			keys.add(SettingKey.pclparTokenInstId);
			keys.add(SettingKey.pclparTokenInstKey);
			keys.add(SettingKey.pcmparFirmaNrSklepu);
			keys.add(SettingKey.pcmparFaktFiskTyp33);
			keys.add(SettingKey.pcmparSprzedazKSeFTylkoFiskalna);
		}

		SettingsStore store = TAppAndroPos.getInstance().getSettingsStore();
		Struct sett = this.client.loadSettingValues(keys);

		// A null response skips all settings without error; an empty value is never written, so
		// the stored one stays as it was.
		if (sett != null) {
			for (SettingKey key : keys) {
				// An error on one key is logged as a warning and the loop goes on with the
				// remaining keys.
				try {
					String k = key.toString();

					if (sett.hasField(k)) {
						String v = sett.getString(k);

						if (v != null && ! v.isEmpty()) {
							switch (key) {
								case pclparTokenInstId:
									store.writeString("PCLoyaltyService", "tokenInstIdCloud", v);
									store.flush();
									break;
								case pclparTokenInstKey:
									store.writeString("PCLoyaltyService", "tokenInstKeyCloud", v);
									store.flush();
									break;
								case pcmparFirmaNrSklepu:
									store.writeString("PCLoyaltyService", "ShopNumberCloud", v);
									store.flush();
									break;
								case pclparImportRuleSkipShop:
									// Only the text "1" counts as true; any other non-empty value
									// is stored as false.
									store.writeBoolean("PCLoyaltyService", "ImportRuleSkipShop", "1".equals(v));
									store.flush();
									break;
								default:
									// Keys without a case of their own are stored in the database
									// under "PCM" with the key name.
									this.database.writeTriple("PCM", k, v);
							}

							reportInfo(TAppAndroPos.getInstance().getString(R.string.dataExchange_progressImport_config, k, v), true, true);
						}
					}

				} catch (Throwable ex) {
					this.logger.logWithCause(Level.WARNING, TAppAndroPos.getInstance().getString(R.string.dataExchange_progressImportError_config), ex);
				}
			}
		}
	}

	private void addFormulaRelations(Receipt receipt, MapStruct rq) throws ExchangeException, DatabaseException, UdrException {
		if (receipt.getDocumentType() == PosDatabase.DocumentType.dtFormula)
			return; // Sama receptura nie dostaje powiązań z recepturami.

		final List<Receipt> formulae = this.database.listRelated(receipt.getId(), receipt.getPosId(), PosDatabase.DocumentRelationType.rtr04_formulaToReceipt);

		if (formulae != null && ! formulae.isEmpty()) {
			ArrayList<Struct> tbi = new ArrayList<>();

			for (Receipt formula : formulae) {
				// Every linked formula must have an external id before the document can be sent;
				// the first one without it stops the whole send with an ExchangeException.
				if (formula.getExternalId() <= 0) {
					String message = String.format("Nie można wysłać dokumentu ReceiptId=%d. Powiązana receptura ReceiptId=%d nie ma jeszcze ExternalId (nie została zsynchronizowana).", receipt.getId(), formula.getId());

					reportSevere(message, true, true);

					throw new ExchangeException(message);
				}

				MapStruct rs = new MapStruct();

				rs.putInteger("RelatedSystemNumber", formula.getId());
				rs.putInteger("RelatedPosId", formula.getPosId());
				// RelatedPosNumber takes the same value as RelatedPosId.
				rs.putInteger("RelatedPosNumber", formula.getPosId());
				rs.putInteger("RelatedType", PosDatabase.DocumentRelationType.rtr04_formulaToReceipt.getValue());
				rs.putInteger("RelatedDocType", formula.getDocumentType().getValue());
				rs.putDate("RelatedDateTime", formula.getStartTime().toDate());
				rs.putString("ReleatedDocNumber", formula.getDocumentNumber());
				rs.putString("ReleatedExternalId", String.valueOf(formula.getExternalId()));
				rs.putInteger("Level", 0);

				tbi.add(rs);
			}

			rq.putTable("AllSubIngredientInfoTable", RecordUtils.tableFromCollection(tbi));

			logger.log(Level.INFO, String.format("Dosłano powiązania receptur do dokumentu ReceiptId=%d: %d", receipt.getId(), tbi.size()));
		}
	}

	private void importCountries(ImportBuffer importBuffer) throws ExchangeException {
		Struct resp = client.loadStruct();

		try {
			ArrayList<SyncItem> result = new ArrayList<>();

			if (resp != null && resp.hasField("Kraje")) {
				Table stores = resp.getTable("Kraje");

				// A response with no "Kraje" table still calls setKitchenPrinters, with an empty
				// iterator.
				for (int i = 0; i < stores.getCount(); i++) {
					result.add(new SyncItem(ImportRecord.ImportEntityType.COUNTRY, stores.getRow(i), ImportRecord.ImportAction.UPDATE));
				}
			}

			importBuffer.setKitchenPrinters(result.iterator());

		} catch (Exception ex) {
			throw new ExchangeException(AppContext.getResources().getString(R.string.dataExchange_cntConversionError), ex);
		}
	}

	@Override
	public void sendParam(String name, String value, boolean global) throws ExchangeException {
		// Locking on the client keeps begin, commit and end for one parameter from mixing with
		// other calls that lock the client.
		synchronized (this.client) {
			try {
				this.client.beginTransaction();

				MapStruct rec = new MapStruct();

				rec.putString("Name", name);
				rec.putString("Value", value);
				rec.putBoolean("GlobalParam", global);

				this.client.addParam(rec);
				this.client.commitTransaction();

			} finally {
				// endTransaction runs even when addParam or commit throws.
				this.client.endTransaction();
			}
		}
	}

	public void importStores(ImportBuffer importBuffer) throws ExchangeException {
		ArrayList<SyncItem> result = new ArrayList<>();
		Struct lt = this.client.loadTables();

		try {
			int localRegisterNumber = TAppAndroPos.getInstance().getAppStatus().getNumber();
			Cursor2 cur = this.client.openStorageRecords();

			// Domyślny magazyn to aktywny magazyn o numerze tego stanowiska.
			while (cur.next()) {
				Struct s = cur.current();

				// Only the first active store whose numer equals this register's number is taken;
				// if none matches, the default store setting is left as it was.
				if (s.getInteger("aktywny").intValue() != 0 && localRegisterNumber == s.getInteger("numer").intValue()) {
					int startTowId = s.getInteger("magid");

					importBuffer.setStartTowId(startTowId);

					this.database.writeTriple("Wykazy", "DomyslnyMagazyn", Integer.toString(startTowId));

					break;
				}
			}

			if (lt.hasField("Magazyny")) {
				Table stores = lt.getTable("Magazyny");

				for (int i = 0; i < stores.getCount(); i++) {
					MapStruct rec = new MapStruct();
					Struct r = (Struct) stores.getRow(i);
					String n = r.getString("Nazwa");

					rec.putString("Name", n);

					if (r.hasField("Numer")) {
						rec.putInteger("Number", r.getInteger("Numer"));
					}

					// MagId is read without a field check, so a row missing it ends in an
					// ExchangeException for the whole store import.
					rec.putString("ExternalId", String.valueOf(r.getInteger("MagId")));

					result.add(new SyncItem(ImportRecord.ImportEntityType.STORE, rec, ImportRecord.ImportAction.UPDATE));
				}
			}


			importBuffer.setTies(result.iterator());

		} catch (Exception ex) {
			throw new ExchangeException(AppContext.getResources().getString(R.string.dataExchange_stImportError), ex);
		}
	}

	@Override
	public void stop(ProgressListener progressListener, boolean releaseProgress) {
		try {
			if (progressListener != null)
				progressListener.setStageDescription(TAppAndroPos.getInstance().getString(R.string.dataExchange_engineStopping));

			// Once cancelled, a later stop does not interrupt the task again; the finally block
			// still updates and, when asked, releases the progress listener.
			if (!this.cancelled && this.task != null) {
				requestStop();

				this.task.interrupt();
				this.task = null;
			}

		} finally {
			if (progressListener != null) {
				progressListener.setStageDescription(TAppAndroPos.getInstance().getString(R.string.dataExchange_engineStopped));

				if (releaseProgress)
					progressListener.release();
			}
		}
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public boolean isRunning() {
		return exchanger.isRunning();
	}

	@Override
	public void addListener(ResourceProvider listener) {
		this.exchanger.addListener(listener);
	}

	@Override
	public boolean isIdle() {
		return exchanger.isIdle();
	}

	void logError(String message, Throwable ex, boolean toLogger, boolean toListeners) {
		if (toLogger)
			this.logger.logWithCause(Level.SEVERE, message, ex);

		if (toListeners)
			this.exchanger.getObserverHub().publish(new StateItem(message, ex, ErrorListener.ErrorEvent.Severity.ERROR, DateUtils.now()));
	}

	@Override
	public void addErrorListener(ErrorListener listener, boolean highPriority) {
		this.exchanger.addErrorListener(listener, highPriority);
	}

	void reportSevere(String message, boolean toLogger, boolean toListeners) {
		if (toLogger)
			this.logger.log(Level.SEVERE, message);

		if (toListeners)
			this.exchanger.getObserverHub().publish(new StateItem(message, null, ErrorListener.ErrorEvent.Severity.ERROR, DateUtils.now()));
	}

	void reportInfo(String message, boolean toLogger, boolean toListeners) {
		if (toLogger)
			this.logger.log(Level.INFO, message);

		if (toListeners)
			this.exchanger.getObserverHub().publish(new StateItem(message, null, ErrorListener.ErrorEvent.Severity.INFO, DateUtils.now()));
	}

	@Override
	public void removeListener(ResourceProvider listener) {
		this.exchanger.removeListener(listener);
	}

	void reportWarning(String message, boolean toLogger, boolean toListeners) {
		if (toLogger)
			this.logger.log(Level.WARNING, message);

		if (toListeners)
			this.exchanger.getObserverHub().publish(new StateItem(message, null, ErrorListener.ErrorEvent.Severity.WARNING, DateUtils.now()));
	}

	@Override
	public void removeErrorListener(ErrorListener listener) {
		this.exchanger.removeErrorListener(listener);
	}

	@Override
	public boolean isActive() {
		return ! this.cancelled;
	}

	@Override
	public boolean isConnectionLost() {
		return this.connectionLost;
	}

	@Override
	public void start() {
		PrefsNamespace namespace = TAppAndroPos.getInstance().getPrefs("DataExchange");

		if (! namespace.readBoolean("IsInitiated", false)) {
			AppContext.getLogger().log(Level.SEVERE, "Zapis flagi: DataExchange/IsInitiated = true [tab_custom_k17ller.start()]");

			namespace.putBoolean("IsInitiated", true);
			namespace.commit();
		}

		// While paused, start resumes the existing work rather than creating a new worker.
		if (this.paused) {
			pause(false);

		} else {
			// A running task is left alone, so calling start twice does not create a second
			// worker.
			if (this.task != null)
				return;

			this.cancelled = false;
			this.paused = false;

			this.exchanger.setCancelled(false);

			this.task = new ExchangeWorker(this.batchSize, this.allowOverwrite);
		}
	}

	synchronized void pause(boolean value) {
		reportInfo(AppContext.getContext().getString(R.string.dataExchange_progressPauseRequested), true, true);

		// paused is volatile because the import loops read it from the worker thread.
		this.paused = value;
		this.exchanger.setPaused(value);
	}

	void requestStop() {
		// cancelled is set before the buffer and the exchanger are told, so import loops that
		// check it stop at their next record.
		this.cancelled = true;

		if (this.callback != null)
			callback.cancel();

		this.exchanger.setCancelled(true);

		reportInfo(AppContext.getContext().getString(R.string.dataExchange_progressStopRequested), true, true);
	}

}
