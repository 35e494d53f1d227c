/*
 * Periodically exports receipts in a loop. Each pass loads up to 20 receipts through
 * ReceiptLoader, builds a document for each one and sends it through ExportService's gateway. A
 * document is a MapStruct with header fields and a receiptItems table of positions, plus optional
 * per-item discount tables and a receipt-wide coupon table. stop clears running and interrupts the
 * worker. Passes are 60 s apart, with a 10 s pause after each failed send.
 */
package pl.com.galnolix.receiptexport;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;

import app.catalog.Product;
import app.catalog.ProductGroup;
import app.catalog.UnitName;
import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Table;
import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.resources.ResourceIds2;
import app.rules.ReceiptItemRule;
import app.ui.AppContext;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import lifecycle.Stoppable;

class ReceiptExportTask implements Runnable, Stoppable {

	// Log wtyczki (wspólny logger z ExportService)
	private static final AppLogger log = ExportService.getLogger("TRIFFT");

	/**
	 * Read at construction, so AppContext must already hold a context when the task is created.
	 */
	private final Resources resources;
	private final long idleDelayMs = 3000;
	private long sleepMs = 2000;
	private volatile boolean running = true;
	/**
	 * Volatile so stop, on another thread, sees the thread that run recorded.
	 */
	private volatile Thread worker;

	ReceiptExportTask() {
		this.resources = AppContext.getContext().getResources();
	}

	// Buduje dokument dla pojedynczego paragonu.
	private Struct buildReceiptDocument(Receipt receipt) {

		// Any exception in the header or item fields makes the whole method return null. Failures
		// in the unit-name lookup and the coupon table are caught locally and only drop those
		// fields.
		MapStruct doc = new MapStruct();

		try {
			doc.putInteger("posId", receipt.getNumber());
			doc.putInteger("receiptId", receipt.getDecimals());

			// czasy dokumentu
			doc.putDate("lastUpdate", receipt.getEndTime().toDate());
			doc.putDate("operationDate", receipt.getStartTime().toDate());
			doc.putDate("creationDate", receipt.getCloseDate().toDate());

			// numery/identyfikatory
			doc.putInteger("printerNumber", receipt.getSequenceNo());
			doc.putInteger("documentType", receipt.getDocumentType().getValue());
			doc.putString("documentNumber", receipt.getLabel());

			doc.putString("printoutNumber", String.valueOf(receipt.getSequenceNo()));
			doc.putString("dailyReportNumber", String.valueOf(receipt.getCopies()));

			// znaczniki czasu
			doc.putString("timestampDate", receipt.getStartTime().format("yyyy.MM.dd"));
			doc.putString("timestampTime", receipt.getStartTime().format("HH:mm:ss"));

			doc.putString("totalPositions", String.valueOf(receipt.getActiveItems().size()));
			doc.putString("value", receipt.getNormalSum().format("0.00"));
			doc.putString("transactionUUID", receipt.getUuid().toString());
			doc.putString("cardNumber", receipt.getCardNumber());
			doc.putDecimal("totalBrutto", receipt.getNormalSum().getValue());

			// A set, so a code used by several items or rules appears once in the coupon table.
			HashSet<String> couponCodes = new HashSet<String>();
			ArrayTable positions = new ArrayTable(Struct.FieldType.STRUCT);
			for (int i = 0; i < receipt.getActiveItems().size(); i++) {
				ReceiptItem item = receipt.getActiveItems().get(i);
				Product product = item.getProductInfo();
				String barcode = product.getDefaultBarcode();

				MapStruct position = new MapStruct();

				// Positions are 1-based: the first active item is "1".
				position.putString("position", String.valueOf(i + 1));
				position.putString("totalPositions", String.valueOf(receipt.getActiveItems().size()));
				position.putString("group", String.valueOf(product.getGroupId()));
				// The group tree is queried once per item; if no group is found, groupExtId and
				// groupName are left out.
				ProductGroup productGroup = AppContext.getServices().getDatabase().getProductGroupTree(false, false, true, true, false).findById(product.getGroupId());
				if (productGroup != null) {
					position.putString("groupExtId", productGroup.getExternalId());
					position.putString("groupName", productGroup.getName());
				}
				position.putString("quantity", item.getQuantity().toString());
				position.putString("price", item.getPrice().format("0.00"));
				position.putString("BasePrice", item.getBasePrice().format("0.00"));
				position.putString("value", item.getTotalBrutto().format("0.00"));
				position.putString("SWW", product.getIndeks());
				position.putString("ProductName", product.getName());
				position.putString("defaultProductBarcode", barcode);
				position.putString("usedProductBarcode", item.getBarcode());

				position.putString("prodCode", barcode);
				position.putString("prodBarcode", barcode);
				position.putInteger("taxRate", item.getVatRate().getRateId());
				position.putString("vatRate", item.getVatRate().getValue().format("0.00"));
				position.putString("prodName", product.getName());

				try {
					UnitName unitName = AppContext.getServices().getDatabase().getUnitNames(false, true, true).findById(product.getUnitNameId());
					// A missing unit gives an empty string, while an exception leaves unitName out
					// entirely.
					position.putString("unitName", unitName != null ? unitName.getName4() : "");
				} catch (Exception e) {
					e.printStackTrace();
				}


				position.putBoolean("isReturn", item.isReturned());
				position.putBoolean("isCancelled", item.isStorno());

				position.putString("discount", item.getTotalDiscount().format("0.00"));
				// Items with zero discount skip the stats query.
				if (!item.getTotalDiscount().isZero()) {
					// The stats belong to the whole receipt, so every discounted item builds its
					// discount tables from the same rows.
					Table table = AppContext.getServices().getDatabase().getReceiptPointsStats(receipt);
					if (table != null) {
						for (int ti = 0; ti < table.getCount(); ti++) {
							Struct rgs = (Struct) table.getRow(ti);
							// Rows with no rule field, or with a null one, contribute nothing.
							if (!rgs.hasField("ReceiptItemsRule") || rgs.getValue2("ReceiptItemsRule") == null) {
								continue;
							}
							Table ruleTable = rgs.getTable("ReceiptItemsRule");
							ArrayTable discountTables = new ArrayTable(Struct.FieldType.STRUCT);
							for (int i2 = 0; i2 < ruleTable.getCount(); i2++) {
								Struct val = (Struct) ruleTable.getRow(i2);
								ReceiptItemRule rule = new ReceiptItemRule(val);

								// A rule with a zero value adds no discount entry and its coupon
								// code is not collected.
								if (rule.getNumber1().isZero()) {
									continue;
								}
								MapStruct discountTable = new MapStruct();
								discountTable.putDecimal("discountValue", rule.getNumber1().getValue());
								discountTables.add(discountTable);

								if (rule.getStr1() != null && !rule.getStr1().isEmpty()) {
									couponCodes.add(rule.getStr1());
								}
							}
							// Empty discount tables are not attached to the position.
							if (discountTables.getCount() > 0) {
								position.putTable("udrDiscountTable", discountTables);
							}
						}
					}
				}

				positions.add(position);
			}

			try {
				if (!couponCodes.isEmpty()) {
					ArrayTable couponCodesTable = new ArrayTable(Struct.FieldType.STRING);
					for (String code : couponCodes) {
						couponCodesTable.add(code);
					}
					doc.putTable("trifftCouponUdrTable", couponCodesTable);
				}
			} catch (Exception e) {
				e.printStackTrace();
				log.log(Level.WARNING, e.getMessage());
			}

			// receiptItems is always put, even when the receipt has no active items.
			doc.putTable("receiptItems", positions);
			return doc;

		} catch (Exception ex) {
			ex.printStackTrace();
			log.log(Level.WARNING, ex.getMessage());
			return null;
		}
	}

	@Override
	public void run() {
		// Recorded so stop can interrupt this thread.
		worker = Thread.currentThread();
		// A 3 s delay comes before the first pass.
		StringUtils.sleep(3000);
		while (running) {
			// Reset at the start of each pass; it sets both the error pause and the pause between
			// passes.
			this.sleepMs = 60000;
			try {
				// 1) komunikat startowy w logu
				log.log(Level.INFO, resources.getString(ResourceIds2.receiptExportCheck));

				// 2) zbierz paragony
				ArrayList<Receipt> list = ReceiptLoader.loadReceipts(20);
				int maxBatch = 1;

				// The loader returns null on a database error, in which case nothing is sent this
				// pass.
				if (list != null) {
					// wyślij przez DeviceHandler fasady
					for (Receipt r : list) {
						// The range uses the first and last receipt of the list, so every log line
						// in a pass shows the same ids.
						String idFrom = String.valueOf(list.get(0).getDecimals());
						String idTo = String.valueOf(list.get(list.size() - 1).getDecimals());
						log.log(Level.INFO, resources.getString(ResourceIds2.receiptExportRange, maxBatch, idFrom, idTo));
						// buildReceiptDocument returns null on failure, and that result is passed
						// on as it is.
						boolean result = ExportService.getTrifftGateway().sendOfflineDocument(buildReceiptDocument(r));

						if (!result) {
							log.log(Level.INFO, resources.getString(ResourceIds2.receiptExportFailed));
							// After a failed send the loop waits 10 s, then carries on with the
							// next receipt rather than retrying.
							StringUtils.sleep(10000);
						}
					}
				}
			} catch (Throwable e) {
				String msg = AppContext.getContext().getResources().getString(ResourceIds2.receiptExportError);
				log.logWithCause(Level.WARNING, msg, e);
				// After an error this sleep and the one below both run, so the wait is 120 s
				// rather than 60 s.
				StringUtils.sleep((int) sleepMs);
			}
			StringUtils.sleep((int) sleepMs);
		}
	}

	@Override
	public void stop() {
		// running is read only before each pass, so a pass already under way keeps going unless
		// the interrupt cuts it short.
		running = false;
		// Interrupts the thread running run() so the loop can leave its current sleep and check
		// running.
		Thread w = worker;
		if (w != null) {
			w.interrupt();
		}
	}
}
