/*
 * Rebuilds the remote server's catalog from this POS database and links local records to the
 * external IDs the server hands back. exportAll opens a server connection and checks the remote
 * account flags. It then runs clearTable over the catalog tables, rewrites the PosId columns and
 * resets the receipts-export sync time. After that it sends one kind of entity after another in a
 * fixed order, checking a StoppableRunner between stages. Most stages send a record, read the
 * returned ID and store it locally, so later stages (group tree, products, opening balance) can
 * refer to what earlier stages produced. runExportInBackground wraps exportAll in ExportTask on a
 * separate thread behind a progress dialog with an abort button.
 */
package app.dataexchange2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;

import callbacks.ExportCallback;
import app.catalog.BarcodeFormat;
import app.catalog.CustomerCardFormat;
import app.catalog.Currency2;
import app.catalog.Customer;
import app.catalog.DiscountDefined;
import app.catalog.DiscountLevel;
import app.catalog.EntityList;
import app.catalog.GastroTransition;
import app.catalog.GastroTransitionList;
import app.catalog.Operator;
import app.catalog.PaymentForm;
import app.catalog.CustomerCardList;
import app.catalog.Phrase;
import app.catalog.ProductGroupList;
import app.catalog.ProductGroup;
import app.catalog.ProductPackage;
import app.catalog.ProductType;
import app.catalog.Product;
import app.catalog.UnitName;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import app.db.DatabaseException;
import app.db.Pos;
import app.db.PosDatabase;
import datasync.ExchangePropertyStore;
import datasync.ServerConnection;
import datasync.SyncTimes;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import app.exchange2.CloudExchangeSession;
import app.filter.ProductFilter;
import velmevan.IdFactories;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import app.progress.ProgressListener;
import ui.progress.ProgressDialogReporter;
import app.session.ServerSession;
import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import fiscal.text.StoppableRunner;
import fiscal.text.StringUtils;
import app.version.Version;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.logging.Level;

public class RemoteDbInitializer {

	/**
	 * Worker run on its own thread by runExportInBackground. It calls exportAll; on any Throwable
	 * it shows and logs the error. On both paths it then releases the progress reporter and
	 * notifies the callback.
	 */
	private class ExportTask extends StoppableRunner {
		/**
		 * Serves both as the ProgressListener given to exportAll and as the dialog reporter that
		 * must be released once when the run ends.
		 */
		private final ProgressDialogReporter lock;
		/**
		 * Optional; checked for null before each use, so a task without a callback still releases
		 * the reporter.
		 */
		private final ExportCallback callback;

		// ExportTask
		private ExportTask(ProgressDialogReporter lock, ExportCallback callback) {
			super(50);
			this.lock = lock;
			this.callback = callback;
		};
		// run
		@Override
		public void run() {
			try {
				// Passes itself as the stoppable, so requestStop from the abort button is seen by
				// exportAll's checks between stages. A null regOpts makes exportAll build a
				// default RegistrationOptions.
				exportAll(lock, this, null);
			} catch (Throwable e) {
				// The finally still releases the reporter and fires the callback if showing the
				// dialog or logging throws. The return that follows keeps the success-path release
				// below from running a second time.
				try {
					AppContext.getDialogs()
							.showError(activity,
									activity.getString(R.string.alertUi_error),
									e.getMessage(), e);
					logger.logWithCause(
							Level.SEVERE,
							"Błąd podczas eksportu danych do bazy zdalnej.", e);
				} finally {
					lock.release();
					if (callback != null) {
						callback.onFinished();
					}
				}
				return;
			}
			// Success path: exportAll has already shown its own info or warning dialog. The
			// reporter is released first and the callback runs after.
			lock.release();
			if (callback != null) {
				callback.onFinished();
			}

		}
		// doWork
		@Override
		protected void doWork() {
		}

	}

	/**
	 * Used both for resource strings and as the owner of every dialog shown here.
	 */
	private final Activity activity;
	private final PosDatabase db;
	/**
	 * Every message is written through a logger prefixed with "IRD".
	 */
	private final AppLogger logger;

	/**
	 * Counts products that failed in exportProductsOfTypes. It is zeroed by exportAll before the
	 * export stages, and a nonzero value at the end selects the warning dialog instead of the
	 * success message.
	 */
	private int errorCount = 0;

	// RemoteDbInitializer
	public RemoteDbInitializer(Activity activity, PosDatabase db, AppLogger log) {
		this.activity = activity;
		this.db = db;
		// The log passed in is wrapped, not stored directly, so every entry from this class
		// carries the prefix.
		this.logger = Loggers.createPrefixed("IRD", log);
	};
	// resetPosIds
	private void resetPosIds() {
		try {
			db.loadTable(PosDatabase.TableName.Pos);

			// Reads setting Basic/PosNo, defaulting to "1". A value that does not parse also falls
			// back to 1; for example "abc" gives posNumber 1.
			int posNumber = StringUtils.parseInt(AppContext.getSettings().readStringOr("Basic", "PosNo",
					"1"), 1);
			Pos pos = new Pos(posNumber, 1);
			// The Pos built from the number is passed to countByCategory before its id is read, so
			// the id written below is the one held by the Pos after that call.
			db.countByCategory(pos, false);

			String posIdStr = String.valueOf(pos.getId());
			// The same id string goes into every table listed here, from FiscalReport through
			// LogOperation.
			db.replaceText(PosDatabase.TableName.FiscalReport, "PosId", posIdStr);
			db.replaceText(PosDatabase.TableName.FiscalReportVat, "PosId", posIdStr);
			db.replaceText(PosDatabase.TableName.Operator, "PosId", posIdStr);
			db.replaceText(PosDatabase.TableName.PaymentPlan, "PosId", posIdStr);
			db.replaceText(PosDatabase.TableName.Receipt, "PosId", posIdStr);
			db.replaceText(PosDatabase.TableName.ReceiptCurrency, "PosId", posIdStr);
			db.replaceText(PosDatabase.TableName.ReceiptDescription, "PosId", posIdStr);
			db.replaceText(PosDatabase.TableName.ReceiptItem, "PosId", posIdStr);
			db.replaceText(PosDatabase.TableName.ReceiptItemIndex, "PosId", posIdStr);
			db.replaceText(PosDatabase.TableName.ReceiptPayment, "PosId", posIdStr);
			db.replaceText(PosDatabase.TableName.ReceiptToReceipt, "PosId", posIdStr);
			db.replaceText(PosDatabase.TableName.ReceiptVat, "PosId", posIdStr);
			db.replaceText(PosDatabase.TableName.FiscalReportECopy, "PosId", posIdStr);
			db.replaceText(PosDatabase.TableName.LogOperation, "PosId", posIdStr);
		} catch (DatabaseException e) {
			logger.logWithCause(
					Level.SEVERE,
					"Nie powiódł się reset pól PosId. Prawdopodobnie baza jest niespójna.",
					e);
		}
	} // resetPosIds
	// exportLinkedProduct
	private void exportLinkedProduct(ServerConnection connection, Product base) throws Exception {
		// Only the first packaging entry is examined, and only when its link type is pltDRS.
		// Products whose first package is of another type export no linked product.
		Iterator<ProductPackage> packages = base.loadPackaging(db).getItems().iterator();

		// sprawdzane jest tylko pierwsze opakowanie
		ProductPackage drsPackage = null;
		if (packages.hasNext()) {
			ProductPackage first = packages.next();
			if (first.getLinkType() == ProductPackage.PackageLinkType.pltDRS) {
				drsPackage = first;
			}
		}

		// An OpakId of 0 means no linked product, so nothing is sent.
		if ((drsPackage != null) && (drsPackage.getOpakId() != 0)) {
			Product linked = db.getProduct(drsPackage.getOpakId());
			// The linked product is sent only while its ExternalId is empty, so one already known
			// to the server is not resent. verifyProductExport then stores the ID the server
			// returns, before the base product that refers to it is sent.
			if (StringUtils.isEmpty(linked.getExternalId())) {
				Struct input = linked.toExportStruct(db);
				Struct output = connection.sendProduct(input);
				verifyProductExport(output, linked);
			}
		}

	} // exportLinkedProduct
	// exportBarcodeFormats
	private void exportBarcodeFormats(ServerConnection connection, ProgressListener progress)
		throws Exception {

		// Each record is sent alone, one request per barcode format. The stage text shows a
		// running "[i/n]" counter, e.g. " [3/7]" for the third of seven.
		EntityList list = db.getBarcodeFormats(true, true, true);
		progress.setStageDescription(activity
				.getString(R.string.lt_dialog_mem_clo_expBarcodeFormats));

		try {
			for (int i = 0; i < list.size(); i++) {
				BarcodeFormat bf = (BarcodeFormat) list.get(i);

				progress.setStageDescription(activity
						.getString(R.string.lt_dialog_mem_clo_expBarcodeFormats)
						+ String.format(" [%d/%d]", i + 1, list.size()));

				Struct exportRecord = bf.toExportStruct(null);
				Struct responseRecord = connection.sendBarcodeFormat(exportRecord);

				int newId = responseRecord.getInteger("BarcodeFormatId");
				String newExternalId = responseRecord.getString("ExternalId");

				// The returned ExternalId is kept only when the server echoes this record's own id
				// and the value differs from what is already stored, so unchanged or mismatched
				// responses cause no database write.
				if (newId == bf.getId() && !newExternalId.equals(bf.getExternalId())) {
					bf.setExternalId(newExternalId);
					db.countByCategory(bf, false);
				}
			}
		} catch (Exception e) {
			// Any failure ends the loop at that record. It is rethrown with a stage-specific
			// localized message, and the original exception is kept as the cause. Because
			// exportAll does not catch it, the remaining stages are skipped.
			throw new Exception(activity
					.getString(R.string.lt_dialog_mem_clo_expBarcodeFormatsError), e);
		}

	} // exportBarcodeFormats
	// exportCurrencies
	private void exportCurrencies(ServerConnection connection, ProgressListener progress)
			throws Exception {

		// Follows the same send-one, store-returned-ID pattern as barcode formats, keyed on
		// CurrencyId.
		EntityList list = db.getCurrencies(false, true, true);

		progress.setStageDescription(activity
				.getString(R.string.lt_dialog_mem_clo_expCurrencies));
		try {
			for (int i = 0; i < list.size(); i++) {
				Currency2 curr = (Currency2) list.get(i);

				progress.setStageDescription(activity
						.getString(R.string.lt_dialog_mem_clo_expCurrencies)
						+ String.format(" [%d/%d]", i + 1, list.size()));

				Struct respRec = connection.sendCurrency(curr.toExportStruct(null));
				int newId = respRec.getInteger("CurrencyId");
				String newExternalId = respRec.getString("ExternalId");

				// Both checks must hold: matching CurrencyId and a changed ExternalId. Otherwise
				// the currency is left as it is.
				if (newId == curr.getCurrencyId() && !newExternalId.equals(curr.getExternalId())) {
					curr.setExternalId(newExternalId);
					db.saveReceipt(curr, false);
				}

			}
		} catch (Exception e) {
			throw new Exception(
					activity.getString(R.string.lt_dialog_mem_clo_expCurrenciesError),
					e);
		}

	} // exportCurrencies
	// exportCustomerCardFormats
	private void exportCustomerCardFormats(ServerConnection connection,
			ProgressListener progress) throws Exception {
		// Unlike the other per-record stages, the response carries no local id to compare. Only
		// CardFormatExtId is read.
		EntityList list = db.getCardFormats(true, true, false);
		progress.setStageDescription(activity
				.getString(R.string.lt_dialog_mem_clo_expCustomerCardFormats));

		try {
			for (int i = 0; i < list.size(); i++) {
				CustomerCardFormat card = (CustomerCardFormat) list.get(i);
				progress.setStageDescription(activity
						.getString(R.string.lt_dialog_mem_clo_expCustomerCardFormats)
						+ String.format(" [%d/%d]", i + 1, list.size()));

				Struct exportRecord = card.toExportStruct(null);
				Struct responseRecord = connection.sendCustomerCardFormat(exportRecord);
				String newExternalId = responseRecord.getString("CardFormatExtId");

				// Written back whenever the returned card-format external ID differs from the
				// stored one.
				if (!newExternalId.equals(card.getExternalId())) {
					card.setExternalId(newExternalId);
					db.countByCategory(card, false);
				}

			}
		} catch (Exception e) {
			throw new Exception(activity
					.getString(R.string.lt_dialog_mem_clo_expCustomerCardFormatsError), e);
		}

	}  // exportCustomerCardFormats
	// exportCustomers
	private void exportCustomers(ServerConnection connection, ProgressListener progress)
			throws Exception {

		progress.setStageDescription(activity
				.getString(R.string.lt_dialog_mem_clo_expCustomers));

		// Passing the epoch (0 ms) as the date argument asks for customer ids from the earliest
		// possible time, so the whole customer set is exported on initialization.
		ArrayList<Integer> list = db.getCustomerIds(DateUtils.fromMillis(0));

		try {
			for (int i = 0; i < list.size(); i++) {
				progress.setStageDescription(activity
						.getString(R.string.lt_dialog_mem_clo_expCustomers)
						+ String.format(" [%d/%d]", i + 1, list.size()));

				// Each customer is loaded by id inside the loop, so only one Customer is held at a
				// time.
				Customer customer = db.loadDocumentHeader(list.get(i), false);


				Struct input = customer.toExportStruct(null);
				Struct output = connection.sendCustomer(input);

				String externalId = output.getString("CustomerExtId");

				// A blank or whitespace-only CustomerExtId from the server is ignored and the
				// local value is kept. Only a non-blank, different value is stored.
				if (!externalId.trim().isEmpty()) {
					if (!externalId.equals(customer.getExternalId())) {
						customer.setExternalId(externalId);
						db.countByCategory(customer, false);
					}
				}

			}
		} catch (Exception e) {
			throw new Exception(activity
					.getString(R.string.lt_dialog_mem_clo_expCustomersError), e);
		}

	} // exportCustomers
	// exportDiscountLevels
	private void exportDiscountLevels(ServerConnection connection, ProgressListener progress)
		throws Exception {

		EntityList list = db.getDiscountLevels(true, true, true);
		progress.setStageDescription(activity
				.getString(R.string.lt_dialog_mem_clo_expDiscountLevels));

		try {
			// All levels are collected first and sent in one request. The capacity of 10 is only
			// the list's starting size, not a limit.
			ArrayList<Struct> input = new ArrayList<Struct>(10);
			for (int i = 0; i < list.size(); i++) {
				DiscountLevel level = (DiscountLevel) list.get(i);
				progress.setStageDescription(activity
						.getString(R.string.lt_dialog_mem_clo_expDiscountLevels)
						+ String.format(" [%d/%d]", i + 1, list.size()));
				input.add(level.toExportStruct(null));
			}

			MapStruct formWrapper = new MapStruct();
			// The records travel as a table named "PoziomyRabatu" inside a wrapper struct.
			formWrapper.putTable("PoziomyRabatu", RecordUtils.tableFromCollection(input));
			// The response is not read, so no external IDs are stored for discount levels.
			connection.sendDiscountLevels(formWrapper);
		} catch (Exception e) {
			throw new Exception(activity
					.getString(R.string.lt_dialog_mem_clo_expDiscountLevelsError), e);
		}

	} // exportDiscountLevels
	// exportDiscounts
	private void exportDiscounts(ServerConnection connection, ProgressListener progress)
		throws Exception {

		EntityList list = db.getDiscounts(true, true, false);
		progress.setStageDescription(activity
				.getString(R.string.lt_dialog_mem_clo_expDiscountsDefined));

		try {
			for (int i = 0; i < list.size(); i++) {
				DiscountDefined discount = (DiscountDefined) list.get(i);
				progress.setStageDescription(activity
						.getString(R.string.lt_dialog_mem_clo_expDiscountsDefined)
						+ String.format(" [%d/%d]", i + 1, list.size()));

				Struct exportRecord = discount.toExportStruct(null);
				Struct responseRecord = connection.sendDiscountDefined(exportRecord);
				String externalId = responseRecord.getString("ExternalId");

				// The returned ExternalId is stored unconditionally, without comparing ids or the
				// old value, so every discount is handed back to db once per run.
				discount.setExternalId(externalId);
				db.countByCategory(discount, false);
			}
		} catch (Exception e) {
			throw new Exception(activity
					.getString(R.string.lt_dialog_mem_clo_expDiscountsDefinedError), e);
		}

	} // exportDiscounts
	// exportFractionsDrs
	private void exportFractionsDrs(ServerConnection connection, ProgressListener progress)
			throws Exception {
		try {
			progress.setStageDescription(activity
					.getString(R.string.lt_dialog_mem_clo_expFractionsDRS));
			// The whole stage is delegated to DataExchangeImporter.syncDrsFractions with this
			// connection and database.
			DataExchangeImporter.syncDrsFractions(connection, db);
		} catch (Throwable e) {
			throw new Exception(activity
					.getString(R.string.lt_dialog_mem_clo_expFractionsDRSError), e);
		}
	} // exportFractionsDrs
	// exportGastroSets
	private void exportGastroSets(ServerConnection connection, ProgressListener progress,
			StoppableRunner stoppable, int progressDescriptionRes, int errorDescriptionRes)
			throws Exception {

		progress.setStageDescription(activity.getString(progressDescriptionRes));

		// A stop requested before this stage starts returns silently. exportAll's final check then
		// turns the stop into an abort error.
		if ((stoppable != null) && stoppable.isStopRequested()) {
			return;
		}

		try {
			EnumSet<ProductType> types = EnumSet.noneOf(ProductType.class);
			types.add(ProductType.v06_MELVILIX);
			ProductFilter typeFilter = ProductFilter.ofTypeIn(types);
			ProductFilter activeFilter = ProductFilter.ofActiveIn(true, true);

			// Ids are selected for type v06_MELVILIX, and ProductFilter.ofActiveIn(true, true) is
			// applied on top.
			int[] IFProductIds = db.countMatching(
				PosDatabase.ProductColumn.ifProductId, typeFilter, activeFilter);
			for (int i = 0; i < IFProductIds.length; i++) {
				// A stop request ends the loop after the current product; products already sent
				// are not rolled back.
				if ((stoppable != null) && stoppable.isStopRequested()) {
					break;
				}

				Product melviLix = null;
				try {
					progress.setStageDescription(activity
							.getString(progressDescriptionRes) + String.format(" [%d/%d]",
									i + 1, IFProductIds.length));

					melviLix = db.getProduct(IFProductIds[i]);
					Struct st;

					// A set without a barcode is rejected before anything is sent. The exception
					// is caught by the per-item handler below, logged, and the loop moves on.
					if (melviLix.getBarcode().isEmpty()) {
						throw new Exception(activity
								.getString(R.string.lt_dialog_mem_clo_expNoDefaultBarcode));
					}

					st = melviLix.toExportStruct(db);
					Struct response = connection.sendProduct(st);

					// The new ID is read from row 0 of ProductTable, field NewId. Parsing errors
					// are logged and leave externalId null, so the ID update below is skipped.
					Integer externalId = null;
					try {
						Table productTable = response.getTable("ProductTable");
						if (productTable != null) {
							Struct prodRow = (Struct) productTable.getRow(0);
							externalId = prodRow.getInteger("NewId");
						}
					} catch (Throwable e) {
						logger.logWithCause(Level.SEVERE,
								"Nie udało się odbiór ExternalId towaru", e);
					}
					// Null or 0 means no usable ID. A new value, such as NewId 812 while the
					// product holds "", is written to db and to the object.
					if ((externalId != null) && (externalId != 0)) {
						if (!String.valueOf(externalId).equals(
								melviLix.getExternalId())) {
							db.updateProductExternalId(melviLix.getProductId(), String.valueOf(externalId));
							melviLix.setExternalId(String.valueOf(externalId));
							// The export struct is rebuilt after the ID changes, so the components
							// table sent next comes from the product carrying its new external ID.
							st = melviLix.toExportStruct(db);
						}
					}

					// Components are sent in a separate request, and only when the product's
					// export struct contains a SkladnikiWzorca table.
					if (st.hasField("SkladnikiWzorca")) {
						MapStruct mapStruct = new MapStruct();
						mapStruct.putTable("SkladnikiWzorca", st
								.getTable("SkladnikiWzorca"));
						connection.sendSetComponents(mapStruct);
					}

				} catch (Exception e) {
					if (melviLix != null) {
						String excptMesage = String.format(
								"Nie udał się eksport zestawu \"%s\" o kodzie %s",
								melviLix.getName(),
								melviLix.getBarcode());
						logger.logWithCause(Level.SEVERE, excptMesage, e);
					} else {
						logger.logWithCause(Level.SEVERE, e.getMessage(),
								e);
					}
				}
			}
		} catch (Exception e) {
			// Only failures outside the per-item handler, such as building the filters or reading
			// the id list, reach this wrap with the caller's error message.
			throw new Exception(activity.getString(errorDescriptionRes), e);
		}

	} // exportGastroSets
	// exportOpeningBalance
	private void exportOpeningBalance(ServerConnection connection, ProgressListener progress,
			StoppableRunner stoppable) throws Exception {
		Operator operator = null;
		try {
			// sprawdzenie czy zsynchronizowano jakiekolwiek towary
			if (db.countQuery(ProductFilter.ofActiveIn(true, false)) == 0) {
				return;
			}

			progress.setStageDescription(activity
					.getString(R.string.lt_dialog_mem_clo_expOpeningBalance));

			// The logged-in operator is re-read from db by id rather than used as held by the app,
			// so the ExternalId checked is the stored one, including any set by exportOperators
			// earlier in this run.
			operator = TAppAndroPos.getInstance().getOperator();

			if (operator != null) {
				operator = db.findOperatorById(operator.getOperatorId());
			} else {
				throw new Exception(
						activity.getString(R.string.lt_dialog_mem_clo_expOpeningBalanceOperatorError));
			}

			// The document carries the operator's external ID, so an operator without one stops
			// the stage before any packet is sent.
			if (operator.getExternalId() == null || operator.getExternalId().isEmpty()) {
				throw new Exception(
						activity.getString(R.string.lt_dialog_mem_clo_expOpeningBalanceOperatorError));
			}

			Cursor cursor = db.getOpeningBalanceCursor();
			// The document date is the first receipt date, or now if there are no receipts, passed
			// through shift(1). The same value is used for the creation, issue and delivery dates
			// of every packet.
			CalendarDate calendarDate = db.getFirstReceiptDate();
			if (calendarDate == null) {
				calendarDate = DateUtils.now();
			}
			calendarDate.shift(1);


			// Column indexes are looked up once by name and then reused for every row.
			int idColumn = cursor.getColumnIndex("ProductId");
			int nameColumn = cursor.getColumnIndex("ProductName");
			int stockColumn = cursor.getColumnIndex("StockAmount");
			int barCodeColumn = cursor.getColumnIndex("Code");
			int grupNameColumn = cursor.getColumnIndex("ProductGroupName");
			int productType = cursor.getColumnIndex("ProductType");
			int vatRateColumn = cursor.getColumnIndex("VatRateValue");
			int groupColumn = cursor.getColumnIndex("GroupId");
			int unitNameColumn = cursor.getColumnIndex("UnitName");
			int extIdColumn = cursor.getColumnIndex("ExternalId");
			int hideOnPosColumn = cursor.getColumnIndex("HideOnPos");
			int isActiveColumn = cursor.getColumnIndex("IsActive");
			// łączna liczba wysłanych pozycji
			int quantity = 0;

			// Zero-based packet counter sent as "Part" and advanced after each packet.
			int part = 0;

			ArrayList<Struct> docIms = new ArrayList<Struct>();

			// Rows are sent in packets of up to 50. For example, 120 rows go out as parts 0, 1 and
			// 2 with 50, 50 and 20 items, followed by an empty closing part 3.
			int MAX_PACKET_SIZE = 50;

			// Null until the first packet's response supplies "docId". Until then, DocId is sent
			// as "0".
			String executions = null;

			String externalId = operator.getExternalId();

			String remoteDocNumber = TAppAndroPos.getInstance().describeDocument(
					PosDatabase.DocumentType.dtBO, 0).docNo;

			// The cursor starts before the first row, so this single move puts it on row one. The
			// outer loop then runs until all rows are consumed; an empty cursor sends only the
			// closing part.
			cursor.moveToNext();
			while (!cursor.isAfterLast()) {
				docIms.clear();
				int packetIndex = 0;
				// Fills the current packet until it reaches 50 items or the cursor runs out.
				while (!((packetIndex >= MAX_PACKET_SIZE) || cursor.isAfterLast())) {
					double stockAmount = 0d;
					// A stock value that cannot be read is treated as 0 rather than failing the
					// row.
					try {

						stockAmount = cursor.getDouble(stockColumn);
					} catch (Throwable e) {
						stockAmount = 0;
					}

					String name = cursor.getString(nameColumn);

					int pId = cursor.getInt(idColumn);

					Decimal sqDec = Amounts.fromDouble(stockAmount);

					// The cursor stock amount is passed through add2 with db.getSoldQuantity for
					// the same product. The result is rounded half-up to 3 decimals for both
					// quantity fields below.
					sqDec = sqDec.add2(db.getSoldQuantity(pId));

					String externalProdId = cursor.getString(extIdColumn);
					// Every row must already carry a server ExternalId. One product without it
					// aborts the whole opening balance, including packets not yet sent.
					if (StringUtils.isEmpty(externalProdId)) {
						throw new Exception(String.format(
								"Błąd. Wykryto niezawzorcowany towar: ProductId: %d, Name: \"%s\"",
								pId, name));
					}

					MapStruct di = new MapStruct();

					di.putInteger("productid", pId);
					di.putString("ExternalId", externalProdId);
					di.putString("productname", name);
					di.putString("productgroupname",
							cursor.getString(grupNameColumn));
					di.putInteger("producttype", cursor.getInt(productType));
					// The VAT value is rounded to a whole number, then its decimal point is moved
					// two places left. For example, 23.0 becomes 23 and then 0.23.
					di.putDecimal("vatratevalue", Amounts
							.fromDouble(cursor.getDouble(vatRateColumn))
							.roundHalfUp(0).movePoint(-2).toBigDecimal());
					di.putString("barcode", cursor.getString(barCodeColumn));
					di.putInteger("hideonpos", cursor.getInt(hideOnPosColumn));
					di.putInteger("isactive", cursor.getInt(isActiveColumn));
					di.putInteger("groupid", cursor.getInt(groupColumn));
					di.putString("unitname", cursor.getString(unitNameColumn));
					di.putDecimal("originaldeliveryquantity", new BigDecimal(0));
					di.putDecimal("correcteddeliveryquantity", sqDec.roundHalfUp(3)
							.toBigDecimal());
					di.putDecimal("stockquantity", sqDec.roundHalfUp(3)
							.toBigDecimal());

					// receiptitemid reuses the product id, while extreceiptitemid gets a freshly
					// generated identifier for each row.
					di.putIdentifier("receiptitemid", IdFactories.create().ofInt(cursor.getInt(idColumn)));
					di.putDecimal("valuebrutto", new BigDecimal(0));
					di.putDecimal("retailpricebrutto", new BigDecimal(0));
					di.putDecimal("retailpricenetto", new BigDecimal(0));

					di.putDecimal("purchasepricebrutto", new BigDecimal(0));

					MapStruct receiptitemconnected = new MapStruct();
					di.putStruct("receiptitemconnected", receiptitemconnected);
					di.putDecimal("correctedpurchasepricenetto", new BigDecimal(0));
					di.putDecimal("correctedtotalretailnetto", new BigDecimal(0));
					di.putDecimal("oldretailpricebrutto", new BigDecimal(0));
					di.putBoolean("isstorno", null);
					di.putInteger("vatratetaxfree", null);
					di.putDecimal("purchasepricenetto", new BigDecimal(0));
					di.putDecimal("correctedpurchasepricebrutto", new BigDecimal(0));
					di.putInteger("ordinal", null);
					di.putIdentifier("extreceiptitemid", RecordUtils.newIdentifier());
					di.putBoolean("issourceretailvatfromvalue", true);
					di.putDecimal("oldretailpricenetto", new BigDecimal(0));
					di.putDecimal("shortagequantity", new BigDecimal(0));
					di.putDecimal("correctedtotalretailbrutto", new BigDecimal(0));
					di.putString("description", "");

					Table lot = RecordUtils.createTable();

					di.putTable("LotInfo", lot);

					di.putDecimal("originaltotalpurchasenetto", new BigDecimal(0));
					di.putDecimal("overvalue", new BigDecimal(0));
					di.putDecimal("originaltotalpurchasebrutto", new BigDecimal(0));
					di.putDate("expiredate", null);
					di.putInteger("pricelevel", null);
					di.putString("comment1", "");
					di.putDecimal("correctedtotalpurchasebrutto", new BigDecimal(0));
					di.putDecimal("overquantity", new BigDecimal(0));
					di.putString("changedpriceretail", "");
					di.putString("lotnr", "");
					di.putBoolean("issourceretailvaluebrutto", true);
					di.putString("MMid", null);
					di.putInteger("ispriceretailpurchase", 0);
					di.putDecimal("overvaluebrutto", new BigDecimal(0));
					di.putDecimal("percentdiscount", new BigDecimal(0));
					di.putDecimal("shortagevaluebrutto", new BigDecimal(0));
					di.putInteger("calctype", null);
					di.putInteger("discounttype", null);
					di.putDecimal("originaltotalretailbrutto", new BigDecimal(0));
					di.putDecimal("differance", new BigDecimal(0));
					di.putDecimal("shortagevalue", new BigDecimal(0));
					di.putDecimal("correctedtotalpurchasenetto", new BigDecimal(0));

					Table lotstoreid = RecordUtils.createTable();
					di.putTable("lotstoreid", lotstoreid);
					di.putInteger("issourcepricevaluequantity", null);
					di.putString("externalpossition", "");
					di.putString("comment2", "");
					di.putDecimal("value", new BigDecimal(0));
					di.putDecimal("defaultpurchasepricebrutto", new BigDecimal(0));
					di.putDecimal("defaultpurchasepricenetto", new BigDecimal(0));
					di.putDecimal("originaltotalretailnetto", new BigDecimal(0));
					di.putBoolean("issourcepurchasevaluebrutto", false);
					di.putString("index", "");
					docIms.add(di);

					++quantity;
					++packetIndex;
					cursor.moveToNext();
				}

				// The same header fields are rebuilt for every packet. Only DocItems, Part and,
				// after the first response, DocId change between packets.
				MapStruct docHeader = new MapStruct();

				docHeader.putInteger("PosNumber", TAppAndroPos.getInstance().getPos().getNumber());
				docHeader.putInteger("PosId", TAppAndroPos.getInstance().getPos().getId());

				docHeader.putTable("DocItems", RecordUtils.tableFromCollection(docIms));

				// Data packets are always marked as not last. Completion is signalled only by the
				// separate closing document below.
				docHeader.putBoolean("LastPart", false);
				docHeader.putInteger("Part", part);
				docHeader.putDate("CreationDateTime", calendarDate.toDate());
				docHeader.putDate("IssueDateTime", calendarDate.toDate());
				;
				docHeader.putInteger("IsPending", 0);
				docHeader.putString("DocId", executions != null ? executions : "0");
				docHeader.putDecimal("TotalRetailBrutto", null);
				docHeader.putInteger("DocumentType", 1022);
				docHeader.putInteger("ShopNumber", null);
				docHeader.putString("ExternalDocNumber", "");
				docHeader.putInteger("StoreNumber", null);
				docHeader.putDate("DeliveryDateTime", calendarDate.toDate());
				docHeader.putStruct("CustomerPrintData", new MapStruct());
				docHeader.putBoolean("isSourceRetailVatFromValue", null);
				docHeader.putString("Description", "");
				docHeader.putString("OperatorExtId", externalId);
				docHeader.putTable("VatRateRetailInfo", RecordUtils.createTable());
				docHeader.putInteger("Status", 0);
				docHeader.putString("MiniMarketId", null);
				docHeader.putInteger("IsActive", 1);
				docHeader.putInteger("PriceLevel", null);
				docHeader.putBoolean("issourceretailvaluebrutto", null);
				docHeader.putDecimal("TotalRetailVat", null);
				docHeader.putString("MMid", null);
				docHeader.putTable("Descriptions", RecordUtils.createTable());
				docHeader.putTable("CurrencyInfo", RecordUtils.createTable());
				docHeader.putString("OperatorName", "");
				docHeader.putString("DocNumberPart", "");
				docHeader.putInteger("SystemNumber", null);
				docHeader.putDecimal("Value1", null);
				docHeader.putDecimal("Value2", null);
				docHeader.putInteger("Value3", null);
				docHeader.putString("DocNumber", remoteDocNumber);
				docHeader.putDecimal("TotalRetailNetto", null);

				// The progress text gets the packet's 1-based number, the running total of rows
				// sent and the cursor's full row count.
				progress.setStageDescription(activity
						.getString(R.string.lt_dialog_mem_clo_expOpeningBalancePakage1,
								part + 1, quantity, cursor.getCount()));
				Struct packageResponse = connection.sendDocument(docHeader);

				// Only the first response's docId is kept, so every later packet and the closing
				// part refer to the same remote document.
				if (executions == null) {
					executions = packageResponse.getString("docId");
				}

				++part;

			}

			// The closing document has an empty DocItems table, LastPart true and Part equal to
			// the number of data packets sent.
			MapStruct docEndTransfer = new MapStruct();
			docEndTransfer.putInteger("PosNumber", TAppAndroPos.getInstance().getPos().getNumber());
			docEndTransfer.putInteger("PosId", TAppAndroPos.getInstance().getPos().getId());

			docEndTransfer.putBoolean("LastPart", true);
			docEndTransfer.putInteger("Part", part);
			docEndTransfer.putInteger("isActive", 1);
			docEndTransfer.putDate("CreationDateTime", calendarDate.toDate());
			docEndTransfer.putDate("IssueDateTime", calendarDate.toDate());
			docEndTransfer.putDate("DeliveryDateTime", calendarDate.toDate());
			docEndTransfer.putString("DocId", executions != null ? executions : "0");
			docEndTransfer.putInteger("IsPending", 0);
			docEndTransfer.putInteger("DocumentType", 1022);
			docEndTransfer.putInteger("ShopNumber", null);
			docEndTransfer.putString("ExternalDocNumber", "");
			docEndTransfer.putTable("DocItems", new ArrayTable(Struct.FieldType.STRUCT));
			docEndTransfer.putStruct("CustomerPrintData", new MapStruct());
			docEndTransfer.putString("Description", "");
			docEndTransfer.putString("MiniMarketId", null);
			docEndTransfer.putInteger("PriceLevel", null);
			docEndTransfer.putString("MMid", null);
			docEndTransfer.putTable("Descriptions", RecordUtils.createTable());
			docEndTransfer.putString("DocNumberPart", null);
			docEndTransfer.putInteger("SystemNumber", null);

			progress.setStageDescription(activity
					.getString(R.string.lt_dialog_mem_clo_expOpeningBalancePakage2));
			connection.sendDocument(docEndTransfer);

		} catch (Exception e) {
			// Before rethrowing, it logs why the operator checks failed: a missing logged-in
			// operator, or an operator without an ExternalId. Other failures are only wrapped.
			if (operator != null) {
				if (operator.getExternalId() == null || operator.getExternalId().isEmpty()) {
					String msg = String
							.format("Niezsynchronizowany operator. (ID=%d)",
									operator.getOperatorId());
					logger.log(Level.SEVERE, msg);
				}
			} else {
				String msg = "Brak zalogowanego operatora. (op==null)";
				logger.log(Level.SEVERE, msg);
			}
			throw new Exception(activity
					.getString(R.string.lt_dialog_mem_clo_expOpeningBalanceError), e);
		}

	} // exportOpeningBalance
	// exportOperators
	private void exportOperators(ServerConnection connection, ProgressListener progress)
			throws Exception {
		EntityList list = db.getOperators(false, true, true);

		progress.setStageDescription(activity
				.getString(R.string.lt_dialog_mem_clo_expOperators));

		try {
			for (int i = 0; i < list.size(); i++) {
				Operator operator = (Operator) list.get(i);
				progress.setStageDescription(activity
						.getString(R.string.lt_dialog_mem_clo_expOperators)
						+ String.format(" [%d/%d]", i + 1, list.size()));

				// Operators are built with the database (toExportStruct(db)), unlike most catalog
				// entities here, which pass null.
				Struct input = operator.toExportStruct(db);
				Struct output = connection.sendOperator(input);
				String externalId = output.getString("OperatorExtId");

				// The returned OperatorExtId is stored through db.persist whenever it differs.
				// This is the value exportOpeningBalance later requires.
				if (!externalId.equals(operator.getExternalId())) {
					operator.setExternalId(externalId);
					db.persist(operator, false);
				}

			}
		} catch (Exception e) {
			throw new Exception(activity
					.getString(R.string.lt_dialog_mem_clo_expOperatorsError), e);
		}

	} // exportOperators
	// exportPaymentForms
	private void exportPaymentForms(ServerConnection connection, ProgressListener listener)
			throws Exception {
		CustomerCardList list = db
				.getPaymentForms(false, true, true);

		listener.setStageDescription(activity
				.getString(R.string.lt_dialog_mem_clo_expPaymentForms));

		try {
			// All payment forms are sent in one PaymentFormTab table. There are no per-record
			// progress counters for this stage.
			MapStruct form = new MapStruct();
			ArrayList<Struct> prepareList = new ArrayList<Struct>();
			for (int i = 0; i < list.size(); i++) {
				prepareList.add(list.get(i).toExportStruct(null));
			}

			form.putTable("PaymentFormTab", RecordUtils.tableFromCollection(prepareList));

			Struct response = connection.sendPaymentForms(form);

			Table responseTable = response.getTable("PaymentFormTab");
			Struct responseRecord = null;
			// Each response row is matched back to the local list by PaymentFormId.
			for (int i = 0; i < responseTable.getCount(); i++) {
				responseRecord = (Struct) responseTable.getRow(i);
				int paymentFormId = responseRecord.getInteger("PaymentFormId");
				String extId = responseRecord.getString("ExternalId");
				PaymentForm pf = list
						.findById(paymentFormId);
				// Rows whose id is not in the local list are skipped. Matched forms are saved only
				// when their ExternalId actually changes.
				if (pf != null) {
					if (!extId.equals(pf.getExternalId())) {
						pf.setExternalId(extId);
						db.saveDocument(pf, false, true);
					}
				}

			}

		} catch (Exception e) {
			throw new Exception(activity
					.getString(R.string.lt_dialog_mem_clo_expPaymentFormsError), e);
		}

	} // exportPaymentForms
	// exportPhrases
	private void exportPhrases(ServerConnection connection, ProgressListener progress)
			throws Exception {
		ProductGroupList list = db.getPhrases(true, true, false, null);
		progress.setStageDescription(activity
				.getString(R.string.lt_dialog_mem_clo_expPhrases));

		try {
			ArrayTable phrases = new ArrayTable(Struct.FieldType.STRUCT);

			for (int i = 0; i < list.size(); i++) {
				// Phrases of type pGastroComment are never sent to the server.
				if (list.get(i).getType() == Phrase.PhraseType.pGastroComment) {
					continue;
				}
				phrases.add(list.get(i).toExportStruct(db));
			}

			MapStruct phrasesRecords = new MapStruct();
			phrasesRecords.putTable("Frazy", phrases);
			Struct response = connection.sendPhrases(phrasesRecords);
			Table responseTable = response.getTable("Frazy");

			Struct responseRecord;
			for (int i = 0; i < responseTable.getCount(); i++) {
				responseRecord = (Struct) responseTable.getRow(i);
				Integer phraseId = responseRecord.getInteger("PhraseId");
				Integer frazaId = responseRecord.getInteger("FrazaId");

				// Response rows with no FrazaId are skipped. Otherwise the phrase found by
				// PhraseId gets the FrazaId as text, e.g. 57 becomes "57".
				if (frazaId != null) {
					Phrase phrase = list.findById(phraseId);
					phrase.setExternalId(Integer.toString(frazaId));
					db.countByCategory(phrase, false);
				}
			}
		} catch (Throwable e) {
			throw new Exception(
					activity.getString(R.string.lt_dialog_mem_clo_expPhrasesError), e);
		}

	} // exportPhrases
	// exportProductGroupTree
	private void exportProductGroupTree(ServerConnection connection, ProgressListener progress)
		    throws Exception {

		// Must run after exportProductGroups, because it sends only links between groups that
		// already carry server external IDs.
		EntityList list = db.getProductGroupTree(true, false, true, true, false);
		progress.setStageDescription(activity
				.getString(R.string.lt_dialog_mem_clo_expProductGroupTree));

		try {
			ArrayList<Struct> input = new ArrayList<Struct>(list.size());

			for (int i = 0; i < list.size(); i++) {
				ProductGroup productGroup = (ProductGroup) list.get(i);

				// A link is sent only if the group has a parent and neither the group's nor the
				// parent's external ID is empty or "-1". Root groups and unlinked groups are left
				// out.
				if (((productGroup.getParent() != null)) && (!("-1").equals(productGroup.getExternalId()))
						&& (!("-1").equals(productGroup.getParent().getExternalId()))
						&& (!productGroup.getExternalId().isEmpty())
						&& (!productGroup.getParent().getExternalId().isEmpty())) {

					MapStruct form = new MapStruct();

					form.putString("ChildGroupExtId", productGroup.getExternalId());

					form.putString("GroupExtId", productGroup.getParent().getExternalId());

					input.add(form);
				}

			}
			MapStruct formWrapper = new MapStruct();

			// Every collected link is sent in one ProductGroupTree table. If no group qualifies,
			// the table is sent empty.
			formWrapper.putTable(
				"ProductGroupTree",
				new ArrayTable(Struct.FieldType.STRUCT, input.toArray(new Struct[input
					.size()])));

			connection.sendProductGroupTree(formWrapper);

		} catch (Exception e) {
			throw new Exception(activity
					.getString(R.string.lt_dialog_mem_clo_expProductGroupTreeError), e);
		}

	} // exportProductGroupTree
	// exportProductGroups
	private void exportProductGroups(ServerConnection connection, ProgressListener progress)
			throws Exception {
		EntityList list = db.getProductGroupTree(false, false, true, true, false);
		progress.setStageDescription(activity
				.getString(R.string.lt_dialog_mem_clo_expProductGroups));

		try {
			for (int i = 0; i < list.size(); i++) {
				ProductGroup group = (ProductGroup) list.get(i);
				progress.setStageDescription(activity
						.getString(R.string.lt_dialog_mem_clo_expProductGroups)
						+ String.format(" [%d/%d]", i + 1, list.size()));

				Struct exportRecord = group.toExportStruct(null);
				Struct responseRecord = connection.sendProductGroup(exportRecord);

				int id = responseRecord.getInteger("GroupId");
				String exid = responseRecord.getString("ExternalId");

				// The returned ExternalId is saved only when the returned GroupId matches this
				// group and the value has changed.
				if (id == group.getGroupId() && !exid.equals(group.getExternalId())) {
					group.setExternalId(exid);
					db.saveProductGroup(group, false);
				}

			}
		} catch (Exception e) {
			throw new Exception(activity
					.getString(R.string.lt_dialog_mem_clo_expProductGroupsError), e);
		}

	} // exportProductGroups
	// exportProductItems
	private void exportProductItems(ServerConnection connection, ProgressListener progress,
		StoppableRunner stoppable) throws Exception {

		// Package product types are exported before ordinary products, so products that reference
		// packages find them already on the server. exportLinkedProduct also sends DRS-linked
		// packages on demand.
		ProductType[] packTypes = new ProductType[] {
			ProductType.v01_PACKAGE,
			ProductType.v10_PACKAGE_DRS,
			ProductType.v08_PACKAGE_DISP,
			ProductType.v09_PACKAGE_DISP_FEE
		};
		exportProductsOfTypes(
			connection, progress, stoppable, packTypes,
			R.string.lt_dialog_mem_clo_expPackages, R.string.lt_dialog_mem_clo_expPackagesError);

		ProductType[] productTypes =
			new ProductType[] {
				ProductType.v00_ARTICLE,
				ProductType.v02_SERVICE,
				ProductType.v03_PREPAID,
				ProductType.v04_FUEL,
				ProductType.v05_VIGNETTE,
			};
		exportProductsOfTypes(connection, progress, stoppable, productTypes,
			R.string.lt_dialog_mem_clo_expProductItems,
			R.string.lt_dialog_mem_clo_expProductItemsError);

		// Gastro sets go last, after the products they can be built from have been sent.
		exportGastroSets(connection, progress, stoppable, R.string.lt_dialog_mem_clo_expGastroSets,
			R.string.lt_dialog_mem_clo_expGastroSetsError);

	} // exportProductItems
	// exportProductsOfTypes
	private void exportProductsOfTypes(ServerConnection connection, ProgressListener progress,
			StoppableRunner stoppable, ProductType[] allowedProductTypes,
			int progressDescriptionRes, int errorDescriptionRes)
			throws Exception {
		progress.setStageDescription(activity.getString(progressDescriptionRes));

		// A stop already requested skips this product type group entirely. Inside the loop, a stop
		// ends it after the current product.
		if ((stoppable != null) && stoppable.isStopRequested()) {
			return;
		}

		try {
			EnumSet<ProductType> types = EnumSet.noneOf(ProductType.class);
			for (ProductType type: allowedProductTypes) {
				types.add(type);
			}
			ProductFilter typeFilter = ProductFilter.ofTypeIn(types);
			ProductFilter activeFilter = ProductFilter.ofActiveIn(true, true);

			// The gastro transition list is loaded once per call and queried per product below.
			GastroTransitionList gastroTransitions = db.getGastroTransitionList();

			int[] IFProductIds = db.countMatching(
				PosDatabase.ProductColumn.ifProductId, typeFilter, activeFilter);
			for (int i = 0; i < IFProductIds.length; i++) {
				if ((stoppable != null) && stoppable.isStopRequested()) {
					break;
				}

				Product baseProduct = null;
				try {
					progress.setStageDescription(activity
							.getString(progressDescriptionRes) + String.format(" [%d/%d]",
									i + 1, IFProductIds.length));

					baseProduct = db.getProduct(IFProductIds[i]);
					Struct st;

					if (baseProduct.getBarcode().isEmpty()) {
						throw new Exception(activity
								.getString(R.string.lt_dialog_mem_clo_expNoDefaultBarcode));
					}
					// A DRS-linked package product is exported and verified before the base
					// product itself is sent.
					exportLinkedProduct(connection, baseProduct);

					MapStruct st2 = (MapStruct) baseProduct.toExportStruct(db);

					// Each transition of type gtGastro or gtCathering sets its flag to 1 on the
					// export struct. Products with no transitions are sent without either field.
					for (GastroTransition gt: gastroTransitions
						.getForProduct(baseProduct.getProductId())) {

						if (gt.getType() == GastroTransition.TransitionType.gtGastro) {
							st2.putInteger("UslugaGastronomiczna", 1);
						} else if (gt.getType() == GastroTransition.TransitionType.gtCathering) {
							st2.putInteger("UslugaCateringowa", 1);
						}

					}

					st = st2;
					Struct response = connection.sendProduct(st);
					// Stores the returned NewId, or throws if the server returned none.
					verifyProductExport(response, baseProduct);
				} catch (Exception e) {
					++errorCount;
					if (baseProduct != null) {
						String excptMesage = String.format(
								"Nie udał się eksport towaru \"%s\" o kodzie %s",
								baseProduct.getName(),
								baseProduct.getBarcode());
						logger.logWithCause(Level.SEVERE, excptMesage, e);
					} else {
						logger.logWithCause(Level.SEVERE, e.getMessage(), e);
					}
					throw e;
				}
			}
		} catch (Exception e) {
			throw new Exception(activity.getString(errorDescriptionRes), e);
		}

	} // exportProductsOfTypes
	// exportUnitNames
	private void exportUnitNames(ServerConnection connection, ProgressListener progress)
			throws Exception {

		EntityList list = db.getUnitNames(false, true, true);
		progress.setStageDescription(activity.getString(R.string.lt_dialog_mem_clo_expUnitNames));

		try {
			for (int i = 0; i < list.size(); i++) {
				UnitName unitName = (UnitName) list.get(i);
				progress.setStageDescription(activity
						.getString(R.string.lt_dialog_mem_clo_expUnitNames)
						+ String.format(" [%d/%d]", i + 1, list.size()));

				// Unit names whose external ID is "-1" are not sent.
				if (("-1").equals(unitName.getExternalId())) {
					continue;
				}
				Struct input = unitName.toExportStruct(null);
				Struct output = connection.sendUnitName(input);
				int outputId = output.getInteger("UnitNameId");
				String newExternalId = output.getString("ExternalId");

				// Stored only when the returned UnitNameId matches this unit name and the external
				// ID has changed.
				if (outputId == unitName.getUnitNameId() && !newExternalId.equals(unitName
						.getExternalId())) {
					unitName.setExternalId(newExternalId);
					db.setRowCheck(unitName, false);
				}

			}
		} catch (Exception e) {
			throw new Exception(activity
					.getString(R.string.lt_dialog_mem_clo_expUnitNamesError), e);
		}

	} // exportUnitNames
	// exportVatRates
	private void exportVatRates(ServerConnection connection, ProgressListener progress)
			throws Exception {

		VatRateList list = db.getVatRates(true, true, true);
		progress.setStageDescription(activity.getString(R.string.lt_dialog_mem_clo_expVatRates));

		try {
			for (int i = 0; i < list.size(); i++) {
				progress.setStageDescription(activity
						.getString(R.string.lt_dialog_mem_clo_expVatRates)
						+ String.format(" [%d/%d]", i + 1, list.size()));
				VatRate vatRate = list.get(i);

				// The export struct is made mutable so the Name field can be replaced below.
				MapStruct input = RecordUtils.toMutableStruct(vatRate
						.toExportStruct(db));

				// Name is overwritten with the rate's letter from the list, or "" when the list
				// has no letter for it.
				Character pod = list.getLetter(vatRate);

				input.putString("Name", pod == null ? "" : Character.toString(pod));

				Struct output = connection.sendVatRate(input);
				int outputId = output.getInteger("VatRateId");
				String outputExtId = output.getString("ExternalId");

				// Saved only when the returned VatRateId matches and the ExternalId differs.
				if (outputId == vatRate.getVatRateId()
						&& !outputExtId.equals(vatRate.getExternalId())) {
					vatRate.setExternalId(outputExtId);
					db.saveBonus(vatRate, false);
				}

			}
		} catch (Exception e) {
			throw new Exception(activity
					.getString(R.string.lt_dialog_mem_clo_expVatRatesError), e);
		}

	} // exportVatRates
	// isOnlyKsefAccount
	private boolean isOnlyKsefAccount(Struct remoteDbInfo) {
		// Reads the local key KontoTylkoKSeF under "QualaTra"; an empty value counts as not set.
		String onlyKsefAccStr =
				db
					.readKeyValue(
						"QualaTra",
						"KontoTylkoKSeF");
		// The local flag is true only when the stored value is exactly "1".
		boolean onlyKsefAccActStatus =
				!StringUtils.isEmpty(onlyKsefAccStr)
					? "1".equals(onlyKsefAccStr) : false;
		// The remote account type is read from the passed server info, and detection of a
		// TylkoKsef account is logged.
		boolean isKsefAccount = RemoteAccountType.fromInfo(remoteDbInfo) == RemoteAccountType.TylkoKsef;

		if (isKsefAccount) {
			logger.log(Level.INFO, "Wykryto konto zdalne 'Tylko KSeF'");
		}

		// Returns true only when the local flag is "1" and the remote account is not TylkoKsef.
		// Local "1" with a remote TylkoKsef account, or any local value other than "1", gives
		// false.
		return onlyKsefAccActStatus && !isKsefAccount;
	} // isOnlyKsefAccount
	/**
	 * Reads NewId from row 0 of the response's ProductTable. A missing or zero ID throws with the
	 * product name. A new ID is written to db only when it differs from the product's current
	 * ExternalId; for example, NewId 417 against "" stores "417".
	 */
	private void verifyProductExport(Struct exportResponse, Product product) throws Exception {
		Integer externalId = null;
		try {
			Table productTable = exportResponse.getTable("ProductTable");
			if (productTable != null) {
				Struct prodRow = (Struct) productTable.getRow(0);
				externalId = prodRow.getInteger("NewId");
			}
		} catch (Throwable e) {
			logger.logWithCause(Level.SEVERE, "Nie udało się odbiór ExternalId towaru", e);
		}

		if ((externalId == null) || (externalId == 0)) {
			throw new Exception(String.format(
				"Błąd. Po eksporcie towaru \"%s\" nie udało się odebrać ExternalID (externalId == %d)",
				product.getName(), externalId));
		}

		if (!String.valueOf(externalId).equals(product.getExternalId())) {
			db.updateProductExternalId(product.getProductId(), String.valueOf(externalId));
		}

	} // verifyProductExport


	/**
	 * Shows a non-cancelable spinner dialog and starts ExportTask on a new thread, so the export
	 * runs off the calling thread. The method returns at once; completion is reported through the
	 * callback.
	 */
	public void runExportInBackground(final ExportCallback callback) {
		final DelayedProgressDialog dialog = new DelayedProgressDialog(activity);
		dialog.setTitle(R.string.activity_base_exportPending);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMax(100);
		dialog.setProgress(0);
		// The neutral button is created with no dialog listener; its behaviour is attached below
		// through the button view itself.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, (CharSequence) activity.getString(
			R.string.app_abort), (DialogInterface.OnClickListener) null);
		dialog.showDelayed(activity);
		final ProgressDialogReporter lock = new ProgressDialogReporter(dialog, activity);
		final ExportTask task = new ExportTask(lock, callback);
		// getButton is used after showDelayed. Pressing abort disables the button, so it cannot be
		// pressed twice, and asks the task to stop; the export notices this at its next stop
		// check.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				task.requestStop();
			} // onClick
		}); // setOnClickListener
		Thread t = new Thread(task);
		t.start();
	} // runExportInBackground
	/**
	 * Runs the whole initialization in two phases. The first connects, validates the remote
	 * account and runs the local clearing and reset steps. The second runs the export stages in
	 * dependency order, then closes the connection and reports the result.
	 */
	public void exportAll(
		ProgressListener progress, StoppableRunner stoppable, RegistrationOptions regOpts)
		throws Exception {
		ServerConnection connection = null;
		StoppableRunner stoppableRunner = stoppable;
		try {
			// A null regOpts is replaced with default options, which are then used both to open
			// the session and to create the exchange connection.
			if (regOpts == null) {
				regOpts = new RegistrationOptions();
			}

			ServerSession serverSession = ServerRegistration
					.openServerConnection(regOpts, progress, activity,
							"SCS_InitRemDb");

			Version udrVer = TAppAndroPos.getInstance().getVersion();
			String token = TAppAndroPos.getInstance().getVariant();

			connection = SessionFactory.createExchange(serverSession,
					regOpts.getCashRegisterNo(),
					CloudExchangeSession.ExchangeMode.Online,
					udrVer.toArray(),
					token, regOpts);

			Struct remDbInfo = connection
					.open();
			// The account checks run only when open() returned info containing
			// UdrInitCloudConnection; otherwise export proceeds without them.
			if ((remDbInfo != null)
					&& remDbInfo.hasField("UdrInitCloudConnection")) {
				Struct udrInitCloudConn = remDbInfo
						.getStruct("UdrInitCloudConnection");
				// A local 'only KSeF' setting on an account the server does not report as
				// TylkoKsef stops the export before any local data is cleared.
				if (isOnlyKsefAccount(udrInitCloudConn)) {
					throw new Exception("Komunikacja 'Tylko KSeF'. Wyłączenie wymiany danych.");
				}
				// A TransmisjaStop flag set to true also stops it. The message mentions a
				// TylkoKsef account when the top-level info reports one.
				if (udrInitCloudConn.hasField("TransmisjaStop") &&
						(udrInitCloudConn.getBoolean("TransmisjaStop"))) {
					String ksefOnlyAcc =
							RemoteAccountType.fromInfo(remDbInfo) == RemoteAccountType.TylkoKsef
								? " Konto zdalne jest typu 'Tylko KSeF'." : "";
					throw new Exception(
							"Nie można wzorcować bazy zdalnej. Wymiana wyłączona na serwerze."
								+ ksefOnlyAcc);
				}
			}

			progress.setStageDescription(activity
					.getString(R.string.lt_dialog_mem_clo_expClearExternalId));

			// clearTable runs on these tables under the stage text named ...ClearExternalId,
			// before any stage sends data, so the export stages start from this cleared state.
			db.clearTable(PosDatabase.TableName.VatRate);
			db.clearTable(PosDatabase.TableName.UnitName);
			db.clearTable(PosDatabase.TableName.ProductGroup);
			db.clearTable(PosDatabase.TableName.Currency);
			db.clearTable(PosDatabase.TableName.PaymentForm);
			db.clearTable(PosDatabase.TableName.BarcodeFormat);
			db.clearTable(PosDatabase.TableName.CustomerCardFormat);
			db.clearTable(PosDatabase.TableName.Operator);
			db.clearTable(PosDatabase.TableName.Customer);
			db.clearTable(PosDatabase.TableName.FrakcjaDRS);
			db.clearTable(PosDatabase.TableName.Product);
			db.clearTable(PosDatabase.TableName.DiscountDefined);
			db.clearTable(PosDatabase.TableName.Receipt);


			resetPosIds();
			// Reset here so the result dialog reflects only failures from this run.
			errorCount = 0;

			ExchangePropertyStore store = new ExchangePropertyStore(db);
			SyncTimes times = new SyncTimes(store);

			// The receipts-export sync time is set to the epoch (0 ms).
			times.writeTime(SyncTimes.SyncTimeKey.t05_ReceiptsExport, DateUtils.fromMillis(0));
		} catch (Exception e) {
			if (connection != null) {
				connection.close();
			}
			throw e;
		} catch (Throwable anyT) {
			if (connection != null) {
				connection.close();
			}
			throw new Exception("Błąd podczas wzorcowania bazy zdalnej", anyT);
		}
		try {

			// Each stage runs only if no stop was requested. The nesting keeps the dependency
			// order: VAT rates, unit names, groups, group tree, currencies, payment forms, barcode
			// formats, card formats, discount levels, discounts, operators, phrases, DRS
			// fractions, customers, products, and opening balance last.
			if (!(stoppableRunner != null
					&& stoppableRunner.isStopRequested())) {
				exportVatRates(connection, progress);
				if (!(stoppableRunner != null
						&& stoppableRunner.isStopRequested())) {
					exportUnitNames(connection, progress);
					if (!(stoppableRunner != null
							&& stoppableRunner.isStopRequested())) {
						exportProductGroups(connection, progress);
						if (!(stoppableRunner != null
								&& stoppableRunner.isStopRequested())) {
							exportProductGroupTree(connection, progress);
							if (!(stoppableRunner != null
									&& stoppableRunner.isStopRequested())) {
								exportCurrencies(connection, progress);
								if (!(stoppableRunner != null
										&& stoppableRunner
												.isStopRequested())) {
									exportPaymentForms(connection, progress);
									if (!(stoppableRunner != null
											&& stoppableRunner
													.isStopRequested())) {
										exportBarcodeFormats(connection, progress);
										if (!(stoppableRunner != null
												&& stoppableRunner
														.isStopRequested())) {
											exportCustomerCardFormats(
													connection, progress);
											if (!(stoppableRunner != null
													&& stoppableRunner
														.isStopRequested())) {
												exportDiscountLevels(connection,
														progress);
												if (!(stoppableRunner != null
														&& stoppableRunner
																.isStopRequested())) {
													exportDiscounts(connection,
															progress);
													if (!(stoppableRunner != null
															&& stoppableRunner
																	.isStopRequested())) {
														exportOperators(connection,
																progress);
														if (!(stoppableRunner != null
																&& stoppableRunner
																		.isStopRequested())) {
															exportPhrases(connection,
																	progress);
															if (!(stoppableRunner != null
																	&& stoppableRunner
																			.isStopRequested())) {
																exportFractionsDrs(
																		connection,
																		progress);
																if (!(stoppableRunner != null
																		&& stoppableRunner
																				.isStopRequested())) {
																	exportCustomers(
																			connection,
																			progress);
																	if (!(stoppableRunner != null
																			&& stoppableRunner
																					.isStopRequested())) {
																		exportProductItems(connection,
																				progress,
																				stoppableRunner);
																		if (!(stoppableRunner != null
																				&& stoppableRunner
																						.isStopRequested())) {
																			exportOpeningBalance(
																					connection,
																					progress,
																					stoppableRunner);
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// A stop request, even if seen only inside a stage, ends as an exception here, so the
			// success dialog below is not shown.
			if (stoppableRunner != null
					&& stoppableRunner.isStopRequested()) {
				throw new Exception(activity
						.getString(R.string.lt_dialog_mem_clo_expAborted));
			}
		} finally {
			// Runs on success, failure and abort alike: the connection is closed and the
			// first-sync-after-init flag is set to true.
			progress.setStageDescription(activity
					.getString(R.string.lt_dialog_mem_clo_disconnecting));
			connection.close();
			ServerRegistration.setFirstSyncAfterInit(true);
		}

		// Reached only when the stages finished without an exception. A nonzero errorCount shows a
		// warning with that count; otherwise the success message is shown.
		if (errorCount != 0) {
			String msg = activity
					.getString(R.string.lt_dialog_mem_clo_expFailedExportProductItems, errorCount);
			AppContext.getDialogs()
					.showWarning(
							activity,
							activity.getString(R.string.alertUi_warning),
							msg);
		} else {
			AppContext.getDialogs().showInfo(activity, R.string.lt_dialog_mem_clo_expSuccess);
		}

	} // exportAll

}
