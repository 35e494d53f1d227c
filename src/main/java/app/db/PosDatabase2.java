package app.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.catalog.CurrencyList;
import app.catalog.CustomerCardList;
import app.catalog.OperatorList;
import app.catalog.Product;
import app.catalog.ProductGroupList;
import app.catalog.ProductGroupList2;
import app.catalog.ProductType;
import app.catalog.VatRateList;
import app.db.exec.CursorRowReader;
import app.db.exec.SqlHelper;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Cursor2;
import app.db.result.Struct;
import app.filter.Filter;
import app.receipt.PaymentPlan;
import app.receipt.Receipt;
import app.receipt.ReceiptBase;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptItem2;
import app.receipt.ReceiptPayment;
import datetime.CalendarDate;
import datetime.DateUtils;
import datetime.Period;
import fiscal3.ReceiptKind;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public class PosDatabase2 extends ColumnQueryBuilder {
	/**
	 * Document types counted as sales: receipts, returns to receipts, invoices and invoice
	 * corrections.
	 */
	private static final Document2.DocumentType[] salesDocumentTypes = { Document2.DocumentType.dtReceipt, Document2.DocumentType.dtReturnToReceipt,
			Document2.DocumentType.dtInvoice, Document2.DocumentType.dtInvoiceCorrection };
	/**
	 * The %s is filled with a list of document type codes; COALESCE turns "no matching rows" into
	 * 0 instead of null.
	 */
	private static String soldQuantityQuery = "SELECT COALESCE((SELECT SUM(ri.Quantity) FROM ReceiptItem ri LEFT JOIN Receipt r ON r.ReceiptId = ri.ReceiptId "
			+ "WHERE ri.ProductId = :ProductId AND ri.IsStorno = 0 AND r.IsActive = 1 AND r.Type IN (%s)), 0) AS SoldQuantity";
	private VatRateList vatRateListCache;
	private CurrencyList currencyListCache;
	private CustomerCardList customerCardListCache;
	private ProductGroupList2 productGroupList2Cache;
	private OperatorList operatorListCache;
	private ProductGroupList productGroupListCache;
	private final Object lock;
	private String currency;
	private final AppLogger logger;
	protected final SQLiteDatabase database;

	public PosDatabase2(SQLiteOpenHelper helper, AppLogger logger) {
		this.productGroupListCache = null;
		this.vatRateListCache = null;
		this.currencyListCache = null;
		this.customerCardListCache = null;
		this.productGroupList2Cache = null;
		this.operatorListCache = null;
		this.lock = new Object();
		this.currency = "";
		this.logger = logger;
		// getWritableDatabase may create or upgrade the database, so construction can be slow and
		// should not run on a thread that must stay responsive.
		this.database = helper.getWritableDatabase();
		logger.log(Level.INFO, "baza -> tryb dzia\u0142ania: " + readJournalMode());
	}

	private Struct[] loadReceiptItemIndex(final Receipt receipt) throws DatabaseException {
		final ArrayList<Struct> items = new ArrayList<Struct>();
		Cursor2 cursor = null;
		try {
			try {
				final ArrayList<NamedValue> values = new ArrayList<NamedValue>();
				values.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
				values.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
				// Rows are sorted by item, then Type, then Ordinal, so entries for one receipt
				// item come out together and in order.
				cursor = SqlHelper.query(this.database, "SELECT * FROM ReceiptItemIndex WHERE ReceiptId=:ReceiptId AND PosId=:PosId ORDER BY ReceiptItemId, Type, Ordinal", values,
						ReceiptItem2.fieldTypes());
				while (cursor.next()) {
					items.add(cursor.current());
				}
			} catch (Exception e) {
				throw new DatabaseException(e.getMessage(), e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return items.toArray(new Struct[items.size()]);
	}

	private List<ReceiptItem> loadReceiptItems(final Receipt receipt) throws DatabaseException {
		final ArrayList<Integer> missing = new ArrayList<Integer>();
		Cursor2 cursor = null;
		try {
			try {
				final ArrayList<NamedValue> values = new ArrayList<NamedValue>();
				values.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
				values.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
				cursor = SqlHelper.query(this.database, "SELECT * FROM ReceiptItem WHERE ReceiptId=:ReceiptId AND PosId=:PosId ORDER BY ReceiptItemId", values, ReceiptItem.fieldTypes());
				final ArrayList<ReceiptItem> items = new ArrayList<ReceiptItem>();
				while (cursor.next()) {
					final Struct current = cursor.current();
					final int productID = current.getInteger("ProductId");
					Product product = null;
					try {
						// A product that cannot be loaded does not fail the whole receipt: its
						// item is skipped and the product id is collected for the receipt.
						product = this.buildFilteredQuery(productID, new Document2.DocumentField[0]);
					} catch (DatabaseException notFound) {
						missing.add(Integer.valueOf(productID));
						continue;
					}
					items.add(new ReceiptItem(receipt, current, product));
				}
				// Only called when at least one item was skipped, so a receipt with all products
				// present is left untouched.
				if (missing.size() > 0) {
					receipt.addExtraIds(missing);
				}
				return items;
			} catch (Exception e) {
				throw new DatabaseException("B\u0142\u0105d odczytu pozycji rachunku", e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private CursorRowReader queryProductSales(final Filter... filters) throws DatabaseException {
		try {
			final ArrayList<NamedValue> params = new ArrayList<NamedValue>();
			final StringBuilder whereClause = new StringBuilder();
			NamedValue param = null;
			for (final Filter filter : filters) {
				switch (filter.getField()) {
					case COMMON_OPERATOR_ID: {
						whereClause.append(" AND r.OperatorId=:OperatorId");
						param = ValueFactory.createIntegerValue("OperatorId", (Integer) filter.getValue());
						break;
					}
					case COMMON_CUSTOMER_ID: {
						whereClause.append(" AND r.CustomerId=:CustomerId");
						param = ValueFactory.createIntegerValue("CustomerId", (Integer) filter.getValue());
						break;
					}
					case PRODUCT_TYPE_IN: {
						final EnumSet<ProductType> types = (EnumSet<ProductType>) filter.getValue();
						// An empty type set would leave "IN()" after trimming the trailing comma,
						// so the filter instead becomes " AND 1=0", which matches no rows.
						if (types.isEmpty()) {
							whereClause.append(" AND 1=0");
							continue;
						}
						final StringBuilder parameter = new StringBuilder();
						for (final ProductType type : types) {
							parameter.append(type.getEffectiveCode());
							parameter.append(',');
						}
						// Drops the trailing comma, so two types with codes 1 and 8 become "1,8".
						// Safe here because the empty set was handled above.
						parameter.deleteCharAt(parameter.length() - 1);
						whereClause.append(" AND ri.ProductType IN(");
						whereClause.append(parameter.toString());
						whereClause.append(")");
						continue;
					}
					case PRODUCT_GROUP_ID: {
						whereClause.append(" AND p.GroupId=:GroupId");
						param = ValueFactory.createIntegerValue("GroupId", (Integer) filter.getValue());
						break;
					}
					case DOCUMENT_TYPE: {
						whereClause.append(" AND r.Type IN(");
						whereClause.append((String) filter.getValue());
						whereClause.append(")");
						continue;
					}
					case COMMON_DATE_OPERATION_PERIOD: {
						final Period period = (Period) filter.getValue();
						switch (period.getType()) {
							case START_DAY:
							case DAYS_BACK:
							case TODAY: {
								whereClause.append(" AND r.OperationDate>=:FromDate");
								param = ValueFactory.createTimestamp("FromDate", DateUtils.startOfDay(period.getBegin()));
								break;
							}
							case BEGIN_AND_END: {
								whereClause.append(" AND r.OperationDate>=:FromDate AND r.OperationDate<=:ToDate");
								// BEGIN_AND_END needs two placeholders, so FromDate is added
								// directly and ToDate goes through param to the shared add after
								// the switch.
								params.add(ValueFactory.createTimestamp("FromDate", period.getStartDay()));
								param = ValueFactory.createTimestamp("ToDate", period.getEnd());
								break;
							}
							// Period types not listed add no condition and no parameter; continue
							// skips the add so a stale param from an earlier filter is not
							// appended again.
							default:
								continue;
						}
						break;
					}
					default:
						continue;
				}
				// Each case that binds a parameter sets param and breaks to the add below; cases
				// that only append literal SQL (no placeholder) use continue so nothing is added,
				// which keeps params aligned with the placeholders in whereClause.
				params.add(param);
			}
			final HashMap<String, Struct.FieldType> fieldTypes = new HashMap<String, Struct.FieldType>();
			fieldTypes.put("PosId", Struct.FieldType.INTEGER);
			fieldTypes.put("ReceiptId", Struct.FieldType.INTEGER);
			fieldTypes.put("ProductId", Struct.FieldType.INTEGER);
			fieldTypes.put("OperationDate", Struct.FieldType.DATE);
			fieldTypes.put("ReportDate", Struct.FieldType.DATE);
			fieldTypes.put("Name", Struct.FieldType.STRING);
			fieldTypes.put("GroupId", Struct.FieldType.INTEGER);
			fieldTypes.put("OperatorId", Struct.FieldType.INTEGER);
			fieldTypes.put("ProductType", Struct.FieldType.INTEGER);
			fieldTypes.put("SaleBrutto", Struct.FieldType.BIGDECIMAL);
			fieldTypes.put("SaleQuantity", Struct.FieldType.INTEGER);
			fieldTypes.put("ReturnsBrutto", Struct.FieldType.BIGDECIMAL);
			fieldTypes.put("ReturnsQuantity", Struct.FieldType.INTEGER);
			// ProductType IN(1,8,10) is always applied on top of any PRODUCT_TYPE_IN filter.
			// Returns are summed separately and multiplied by -1, so stored negative return totals
			// come out positive. Rows are grouped by product Name, so two products sharing a name
			// are merged into one row and the non-aggregated columns come from one of them.
			final String query = String
					.format(
							"select ri.PosId, ri.ReceiptId, ri.ProductId as _id, r.OperationDate, GETDATE() AS ReportDate, p.Name, p.GroupId, p.ProductType, (SELECT b.Code FROM Barcode b WHERE b.ProductId = p.ProductId AND b.IsDefault = 1) as Barcode_DefaultBarcode, (SELECT b.CodeTango FROM Barcode b WHERE b.ProductId = p.ProductId AND b.IsDefault = 1) as Barcode_TangoBarcode, sum((select case when ri.IsReturn=0 then ri.TotalBrutto else 0 end)) as SaleBrutto, sum((select case when ri.IsReturn=0 then ri.Quantity else 0 end)) as SaleQuantity, sum((select case when ri.IsReturn=1 then ri.TotalBrutto else 0 end)) * -1 as ReturnsBrutto, sum((select case when ri.IsReturn=1 then ri.Quantity else 0 end)) * -1 as ReturnsQuantity  from Receipt r left join ReceiptItem ri on (r.PosId = ri.PosId AND r.ReceiptId = ri.ReceiptId) left join Product p on (p.ProductId = ri.ProductId) where ri.IsStorno = 0 AND ri.ProductType IN(1,8,10) AND r.IsActive = 1 %s GROUP BY Name",
							whereClause.toString());
			return (CursorRowReader) SqlHelper.query(this.database, query, params, fieldTypes);
		} catch (Exception e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	private PaymentPlan findPaymentPlan(final ReceiptBase receipt) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			try {
				final ArrayList<NamedValue> values = new ArrayList<NamedValue>();
				values.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
				values.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
				cursor = SqlHelper.query(this.database, "SELECT * FROM PaymentPlan WHERE ReceiptId=:ReceiptId AND PosId=:PosId", values, PaymentPlan.fieldTypes());
				// Only the first matching row is used; a receipt without a payment plan gives null
				// rather than an exception.
				if (cursor.next()) {
					return new PaymentPlan(receipt, cursor.current());
				}
				return null;
			} catch (Exception e) {
				throw new DatabaseException("B\u0142\u0105d odczytu rekordu z tablicy PaymentPlan", e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private List<ReceiptPayment> loadReceiptPayments(final Receipt receipt) throws DatabaseException {
		// Both lists are loaded before the cursor opens and are shared by every payment row built
		// below.
		final CurrencyList vatRates = this.getSalesTotals(true, true, true);
		final CustomerCardList cards = this.getPaymentForms(true, true, true);
		Cursor2 cursor = null;
		try {
			try {
				final ArrayList<NamedValue> values = new ArrayList<NamedValue>();
				values.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
				values.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
				cursor = SqlHelper.query(this.database, "SELECT * FROM ReceiptPayment WHERE ReceiptId=:ReceiptId AND PosId=:PosId", values, ReceiptPayment.fieldTypes());
				final ArrayList<ReceiptPayment> payments = new ArrayList<ReceiptPayment>();
				while (cursor.next()) {
					payments.add(new ReceiptPayment(receipt, cursor.current(), cards, vatRates));
				}
				return payments;
			} catch (Exception e) {
				throw new DatabaseException("B\u0142\u0105d odczytu rekordu z tablicy ReceiptPayment", e);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private CursorRowReader queryProductSummary(final Document2.DocumentField field, final boolean descending, final Filter... filters) throws DatabaseException {
		try {
			final ArrayList<NamedValue> params = new ArrayList<NamedValue>();
			final StringBuilder whereClause = new StringBuilder();
			NamedValue param = null;
			for (final Filter filter : filters) {
				switch (filter.getField()) {
					case COMMON_OPERATOR_ID: {
						whereClause.append(" AND r.OperatorId=:OperatorId");
						param = ValueFactory.createIntegerValue("OperatorId", (Integer) filter.getValue());
						break;
					}
					case COMMON_CUSTOMER_ID: {
						whereClause.append(" AND r.CustomerId=:CustomerId");
						param = ValueFactory.createIntegerValue("CustomerId", (Integer) filter.getValue());
						break;
					}
					case PRODUCT_TYPE_NOT_IN: {
						final EnumSet<ProductType> types = (EnumSet<ProductType>) filter.getValue();
						final StringBuilder parameter = new StringBuilder();
						for (final ProductType type : types) {
							parameter.append(type.getEffectiveCode());
							parameter.append(',');
						}
						// Unlike PRODUCT_TYPE_IN in queryProductSales, an empty set is not
						// special-cased here: the comma is only trimmed when present, and an empty
						// set yields "IN()".
						if (parameter.toString().endsWith(",")) {
							parameter.deleteCharAt(parameter.length() - 1);
						}
						whereClause.append(" AND p.ProductType NOT IN(");
						whereClause.append(parameter.toString());
						whereClause.append(")");
						continue;
					}
					case PRODUCT_TYPE_IN: {
						final StringBuilder parameter = new StringBuilder();
						for (final ProductType type : (EnumSet<ProductType>) filter.getValue()) {
							parameter.append(type.getEffectiveCode());
							parameter.append(',');
						}
						if (parameter.toString().endsWith(",")) {
							parameter.deleteCharAt(parameter.length() - 1);
						}
						whereClause.append(" AND p.ProductType IN(");
						whereClause.append(parameter.toString());
						whereClause.append(")");
						continue;
					}
					case PRODUCT_GROUP_ID: {
						whereClause.append(" AND p.GroupId=:GroupId");
						param = ValueFactory.createIntegerValue("GroupId", (Integer) filter.getValue());
						break;
					}
					case PRODUCT_IS_EXISABLE: {
						whereClause.append(" AND p.isExisable IN(" + (String) filter.getValue() + ")");
						continue;
					}
					case DOCUMENT_TYPE: {
						whereClause.append(" AND r.Type IN(" + (String) filter.getValue() + ")");
						continue;
					}
					case COMMON_DATE_OPERATION_PERIOD: {
						final Period period = (Period) filter.getValue();
						switch (period.getType()) {
							case START_DAY:
							case DAYS_BACK:
							case TODAY: {
								whereClause.append(" AND r.OperationDate>=:FromDate");
								param = ValueFactory.createTimestamp("FromDate", DateUtils.startOfDay(period.getBegin()));
								break;
							}
							case BEGIN_AND_END: {
								whereClause.append(" AND r.OperationDate>=:FromDate AND r.OperationDate<=:ToDate");
								params.add(ValueFactory.createTimestamp("FromDate", period.getStartDay()));
								param = ValueFactory.createTimestamp("ToDate", period.getEnd());
								break;
							}
							default:
								continue;
						}
						break;
					}
					default:
						continue;
				}
				params.add(param);
			}
			String orderBy = "";
			// With no sort field the query keeps SQLite's grouping order; otherwise the column
			// expression for the field is resolved through productSummaryColumns.
			if (field != null) {
				orderBy = String.format("ORDER BY %s %s", this.productSummaryColumns(new Document2.DocumentField[] { field }), descending ? "DESC" : "ASC");
			}
			final HashMap<String, Struct.FieldType> fieldTypes = new HashMap<String, Struct.FieldType>();
			fieldTypes.put("PosId", Struct.FieldType.INTEGER);
			fieldTypes.put("ReceiptId", Struct.FieldType.INTEGER);
			fieldTypes.put("ProductId", Struct.FieldType.INTEGER);
			fieldTypes.put("OperationDate", Struct.FieldType.DATE);
			fieldTypes.put("ReportDate", Struct.FieldType.DATE);
			fieldTypes.put("Name", Struct.FieldType.STRING);
			fieldTypes.put("GroupId", Struct.FieldType.INTEGER);
			fieldTypes.put("TotalBrutto", Struct.FieldType.BIGDECIMAL);
			fieldTypes.put("Quantity", Struct.FieldType.INTEGER);
			fieldTypes.put("OperatorId", Struct.FieldType.INTEGER);
			fieldTypes.put("ProductType", Struct.FieldType.INTEGER);
			fieldTypes.put("CustomerId", Struct.FieldType.INTEGER);
			// TotalBrutto adds back TotalDiscount for items with DiscountSource=5, so that
			// discount kind does not lower the summary amount. RcptCount counts, per group, the
			// joined item rows whose receipt contains the product; grouping is by ProductId, not
			// by name.
			final String query = String
					.format("select ri.PosId, ri.ReceiptId, ri.ProductId as _id, r.OperationDate, GETDATE() AS ReportDate, p.Name, p.GroupId, p.ProductType, p.isExisable, p.StockAmount, sum (ri.TotalBrutto) + sum(CASE WHEN ri.DiscountSource=5 THEN ri.TotalDiscount ELSE 0 END) as TotalBrutto, sum(ri.Quantity) as Quantity, r.OperatorId, r.CustomerId, sum((SELECT CASE WHEN EXISTS(SELECT 1 FROM ReceiptItem ri2 WHERE ri2.ReceiptId = ri.ReceiptId AND ri2.ProductId = p.ProductId LIMIT 1) THEN 1 ELSE 0 END)) as RcptCount, (SELECT b.Code FROM Barcode b WHERE b.ProductId = p.ProductId AND b.IsDefault = 1) as Barcode_DefaultBarcode, (SELECT b.CodeTango FROM Barcode b WHERE b.ProductId = p.ProductId AND b.IsDefault = 1) as Barcode_TangoBarcode from Receipt r left join ReceiptItem ri on (r.PosId = ri.PosId AND r.ReceiptId = ri.ReceiptId) left join Product p on (p.ProductId = ri.ProductId) where ri.IsStorno = 0 AND r.IsActive = 1 %s GROUP BY ri.ProductId %s",
							whereClause.toString(), orderBy);
			return (CursorRowReader) SqlHelper.query(this.database, query, params, fieldTypes);
		} catch (Exception e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	private CursorRowReader queryOperatorShifts(final Filter... filters) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			final ArrayList<NamedValue> params = new ArrayList<NamedValue>();
			final StringBuilder whereClause = new StringBuilder();
			for (final Filter filter : filters) {
				whereClause.append(filter.getWhereClause());
				for (final NamedValue param : filter.getParameters()) {
					params.add(param);
				}
			}
			final String query = String.format(
					"SELECT ShiftId AS _id, OperatorShift.*, Operator.FirstName, Operator.FamilyName FROM OperatorShift, Operator WHERE 1=1 AND Operator.OperatorId = OperatorShift.OperatorId%s ORDER BY ShiftId",
					whereClause.toString());
			// On success the cursor is handed to the caller, who must close it; it is closed here
			// only when the query fails or the result is not a CursorRowReader.
			cursor = SqlHelper.query(this.database, query, params, null);
			if (cursor instanceof CursorRowReader) {
				return (CursorRowReader) cursor;
			}
			throw new Exception("B\u0142\u0105d programisty: b\u0142\u0119dny iterator");
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			throw new DatabaseException("B\u0142\u0105d podczas odczytu listy zmian kasjer\u00f3w z bazy.", e);
		}
	}

	private CursorRowReader queryReceiptSms(final Filter... filters) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			final ArrayList<NamedValue> params = new ArrayList<NamedValue>();
			final StringBuilder whereClause = new StringBuilder();
			for (final Filter filter : filters) {
				whereClause.append(filter.getWhereClause());
				for (final NamedValue param : filter.getParameters()) {
					params.add(param);
				}
			}
			// Only receipts with a ReceiptDescription row of DescType 1 at Ordinal 0 are listed;
			// each filter must supply its own leading " AND" in its where clause.
			final String query = String.format(
					"SELECT Receipt.ReceiptId AS _id, Receipt.*, ReceiptDescription.* FROM Receipt, ReceiptDescription WHERE 1=1 AND ReceiptDescription.ReceiptId = Receipt.ReceiptId AND ReceiptDescription.DescType = 1 AND ReceiptDescription.Ordinal = 0%s ORDER BY Receipt.ReceiptId",
					whereClause.toString());
			// Same ownership rule as queryOperatorShifts: the returned reader stays open for the
			// caller, and only the failure paths close it.
			cursor = SqlHelper.query(this.database, query, params, null);
			if (cursor instanceof CursorRowReader) {
				return (CursorRowReader) cursor;
			}
			throw new Exception("B\u0142\u0105d programisty: b\u0142\u0119dny iterator");
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			throw new DatabaseException("B\u0142\u0105d podczas odczytu listy SMS-\u00f3w.", e);
		}
	}

	/**
	 * Codes 100 to 112 inclusive are fiscal; every other value, including negatives, is not.
	 */
	public static boolean isFiscalDocumentType(final int documentType) {
		switch (documentType) {
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112: {
				return true;
			}
		}
		return false;
	}

	private Integer loadDocumentCounter(final Document2.DocumentType docType, final int subtype) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			int documentType = 0;
			// Some document type and subtype pairs keep their counters under separate negative
			// DocType keys so they do not share the counter of the plain document type; all other
			// pairs use docType.getValue().
			if (docType == Document2.DocumentType.dtInvoice && subtype == 1) {
				documentType = -2;
			} else if (docType == Document2.DocumentType.dtReceiptExternalRelease && subtype == 1) {
				documentType = -1301;
			} else if (docType == Document2.DocumentType.dtReceiptExternalRelease && subtype == 2) {
				documentType = -1302;
			} else if (docType == Document2.DocumentType.dtReceiptExternalRelease && subtype == 3) {
				documentType = -1303;
			} else if (docType == Document2.DocumentType.dtReturnablePackaging && subtype == 1) {
				documentType = -1304;
			} else if (docType == Document2.DocumentType.dtInvoiceFromReceipt && subtype == ReceiptKind.rrkFakturaDoParagonuZNIP.getCode()) {
				documentType = -1320;
			} else {
				documentType = docType.getValue();
			}
			// Counters are kept per calendar year and month of the current date, so a new month
			// starts with no row and null is returned.
			final CalendarDate now = DateUtils.now();
			final ArrayList<NamedValue> params = new ArrayList<NamedValue>();
			params.add(ValueFactory.createIntValue("Year", now.getYear()));
			params.add(ValueFactory.createIntValue("Month", now.getMonth()));
			params.add(ValueFactory.createIntValue("DocType", documentType));
			final HashMap<String, Struct.FieldType> fields = new HashMap<String, Struct.FieldType>();
			fields.put("Counter", Struct.FieldType.INTEGER);
			cursor = SqlHelper.query(this.database, "SELECT Counter FROM PosDocCounter WHERE Year=:Year AND Month=:Month AND DocType=:DocType", params, fields);
			if (cursor.next()) {
				final Struct current = cursor.current();
				return current.getInteger("Counter");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new DatabaseException(e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Null means no counter row exists yet for this type in the current month, as opposed to a
		// stored value of zero.
		return null;
	}

}
