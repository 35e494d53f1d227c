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
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import app.auth.Permission;
import app.catalog.Barcode;
import app.catalog.BarcodeFormat;
import app.catalog.CardFormatList;
import app.catalog.CodeDefinition;
import app.catalog.CodeDefinitionElement;
import app.catalog.CodeDefinitionList;
import app.catalog.CodeElementList;
import app.catalog.CodeItemList;
import app.catalog.CodeList;
import app.catalog.ColumnDef;
import app.catalog.Country;
import app.catalog.CountryList;
import app.catalog.Currency2;
import app.catalog.Customer;
import app.catalog.CustomerAccount;
import app.catalog.CustomerCard;
import app.catalog.CustomerCardFormat;
import app.catalog.CustomerDescription;
import app.catalog.CustomerList;
import app.catalog.PaymentForm;
import app.catalog.DiscountDefined;
import app.catalog.DiscountDefinedList;
import app.catalog.DiscountLevel;
import app.catalog.DiscountLevelList;
import app.catalog.DocNumberList;
import app.catalog.DocNumberRecord;
import app.catalog.EntityList;
import app.catalog.FractionRecord;
import app.catalog.GastroTransition;
import app.catalog.GastroTransitionList;
import app.catalog.Image2;
import app.catalog.ImageRelation;
import app.catalog.Ingredient;
import app.catalog.ItemCollection;
import app.catalog.ItemList;
import app.catalog.MaterialList;
import app.catalog.MelviLix;
import app.catalog.MelviLixComponent;
import app.catalog.MelviLixElement;
import app.catalog.Operator;
import app.catalog.OperatorProfile;
import app.catalog.PackagingRecord;
import app.catalog.Phrase;
import app.catalog.PointsRule;
import app.catalog.PointsRuleParam;
import app.catalog.PointsRuleProduct;
import app.catalog.PointsRuleProductCode;
import app.catalog.PosCoupon;
import app.catalog.ProductCatalog;
import app.catalog.ProductGroup;
import app.catalog.ProductItemList;
import app.catalog.ProductList;
import app.catalog.ProductPackage;
import app.catalog.ReceiptItemRule;
import app.catalog.ReceiptPaymentBon;
import app.catalog.ReceiptPoints;
import app.catalog.ReceiptPointsParam;
import app.catalog.SqlRecord;
import app.catalog.Store;
import app.catalog.UnitName;
import app.catalog.VatRate;
import app.coupon.api.Coupon;
import app.customer.CustomerException;
import app.db.PosDatabase.CustomerColumn;
import app.db.PosDatabase.PriceRuleColumn;
import app.db.PosDatabase.ProductColumn;
import app.db.exec.SqlException;
import app.db.result.ArrayTable;
import app.db.result.Identifier;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct.FieldType;
import app.db.result.StructTransformer;
import app.db.result.Table;
import app.db.result.UdrException;
import app.filter.Filter.FilterField;
import app.filter.ProductFilter;
import app.loyalty.DiscountRule;
import app.loyalty.ImportRecord;
import app.loyalty.IndexedItem;
import app.loyalty.PromoRules;
import app.loyalty.RuleLimits;
import app.order.Order;
import app.order.OrderLine;
import app.progress.ProgressListener;
import app.receipt.CashReceipt;
import app.receipt.DescriptionType;
import app.receipt.FiscalReport;
import app.receipt.OperatorShift;
import app.receipt.ReceiptCoupon;
import app.receipt.ReceiptCurrency;
import app.receipt.ReceiptHeaderList;
import app.receipt.ReceiptList;
import app.receipt.ReceiptVat;
import app.receipt.SmsReceipt;
import app.resources.ResourceIds2;
import app.rules.ImportOption;
import app.session2.Rate;
import app.session2.SaleDocument;
import app.ui.AppContext;
import app.util.SqlUtils;
import datetime.DateException;
import decimal.Amounts;
import decimal.Decimal;
import document.display.DocumentManager;
import app.catalog.CatalogItem;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import fiscal3.FiscalChecks;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import lombok.SneakyThrows;
import normetor.CashInOutByExtType;
import static app.db.param.ValueFactory.createIntValue;
import static app.db.param.ValueFactory.createNumber;
import static app.db.param.ValueFactory.createString;
import static app.db.param.ValueFactory.createTimestamp;
import ui.progress.ProgressDialogReporter;
import velmevan.IdFactories;

/**
 * Reads and writes catalog, code definition, discount, coupon and receipt data through the
 * SQLiteDatabase held in database; statement SQL is built by the entity classes, while this class
 * binds values and checks parameter counts.
 */
public class PosDatabase2 extends ColumnQueryBuilder {
	/**
	 * Document types counted as sales: receipts, returns to receipts, invoices and invoice
	 * corrections.
	 */
	private static final PosDatabase.DocumentType[] RECEIPT_DOC_TYPES = { PosDatabase.DocumentType.dtReceipt, PosDatabase.DocumentType.dtReturnToReceipt,
			PosDatabase.DocumentType.dtInvoice, PosDatabase.DocumentType.dtInvoiceCorrection };
	/**
	 * The %s is filled with a list of document type codes; COALESCE turns "no matching rows" into
	 * 0 instead of null.
	 */
	private static String soldQuantityQuery = "SELECT COALESCE((SELECT SUM(ri.Quantity) FROM ReceiptItem ri LEFT JOIN Receipt r ON r.ReceiptId = ri.ReceiptId "
			+ "WHERE ri.ProductId = :ProductId AND ri.IsStorno = 0 AND r.IsActive = 1 AND r.Type IN (%s)), 0) AS SoldQuantity";
	private VatRateList vatRateCache;
	private CurrencyList currencyListCache;
	private CustomerCardList paymentFormListCache;
	private ProductGroupList2 productGroupTreeCache;
	private OperatorList unitNameCache;
	private ProductGroupList phraseCache;
	private final Object lock;
	private String currency;
	private final AppLogger logger;
	protected final SQLiteDatabase database;

	public PosDatabase2(SQLiteOpenHelper helper, AppLogger logger) {
		this.phraseCache = null;
		this.vatRateCache = null;
		this.currencyListCache = null;
		this.paymentFormListCache = null;
		this.productGroupTreeCache = null;
		this.unitNameCache = null;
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
				values.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
				values.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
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
				values.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
				values.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
				cursor = SqlHelper.query(this.database, "SELECT * FROM ReceiptItem WHERE ReceiptId=:ReceiptId AND PosId=:PosId ORDER BY ReceiptItemId", values, ReceiptItem.fieldTypes());
				final ArrayList<ReceiptItem> items = new ArrayList<ReceiptItem>();
				while (cursor.next()) {
					final Struct current = cursor.current();
					final int productID = current.getInteger("ProductId");
					Product product = null;
					try {
						// A product that cannot be loaded does not fail the whole receipt: its
						// item is skipped and the product id is collected for the receipt.
						product = this.getProduct(productID, new PosDatabase.ProductColumn[0]);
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
				values.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
				values.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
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
		final CurrencyList vatRates = this.getCurrencies(true, true, true);
		final CustomerCardList cards = this.getPaymentForms(true, true, true);
		Cursor2 cursor = null;
		try {
			try {
				final ArrayList<NamedValue> values = new ArrayList<NamedValue>();
				values.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
				values.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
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

	private CursorRowReader queryProductSummary(final PosDatabase.ProductColumn field, final boolean descending, final Filter... filters) throws DatabaseException {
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
				orderBy = String.format("ORDER BY %s %s", this.productSummaryColumns(new PosDatabase.ProductColumn[] { field }), descending ? "DESC" : "ASC");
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

	private Integer loadDocumentCounter(final PosDatabase.DocumentType docType, final int subtype) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			int documentType = 0;
			// Some document type and subtype pairs keep their counters under separate negative
			// DocType keys so they do not share the counter of the plain document type; all other
			// pairs use docType.getValue().
			if (docType == PosDatabase.DocumentType.dtInvoice && subtype == 1) {
				documentType = -2;
			} else if (docType == PosDatabase.DocumentType.dtReceiptExternalRelease && subtype == 1) {
				documentType = -1301;
			} else if (docType == PosDatabase.DocumentType.dtReceiptExternalRelease && subtype == 2) {
				documentType = -1302;
			} else if (docType == PosDatabase.DocumentType.dtReceiptExternalRelease && subtype == 3) {
				documentType = -1303;
			} else if (docType == PosDatabase.DocumentType.dtReturnablePackaging && subtype == 1) {
				documentType = -1304;
			} else if (docType == PosDatabase.DocumentType.dtInvoiceFromReceipt && subtype == ReceiptKind.rrkFakturaDoParagonuZNIP.getCode()) {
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



    private CustomerCardList customerCardList = null;

    private ProductGroupList2 productGroupList = null;

    /**
     * Reads the rules selected by sql and, for each, its ranges and either product conditions or
     * product codes, then converts them to PromoRules in query order. Any database error becomes a
     * DatabaseException.
     */
    @SneakyThrows
    private PromoRules[] readLoyaltyRules(String sql) {
        ArrayList<PointsRule> rules = new ArrayList<>();
        Cursor2 cursor = null;
        try {
            cursor = SqlHelper.queryWithMapper(database, sql, new ArrayList<NamedValue>(), PointsRule.fieldTypes(), null, true);
            while (cursor.next()) {
                PointsRule pointsRule = new PointsRule(cursor.current());

                ArrayList<PointsRuleParam> ranges = new ArrayList<>();
                ArrayList<PointsRuleProduct> conditions = new ArrayList<>();
                ArrayList<PointsRuleProductCode> rewards = new ArrayList<>();
                ArrayList<IndexedItem> targets = new ArrayList<>();
                ArrayList<NamedValue> params = new ArrayList<>();
                // The same single RuleId parameter list is shared by every per-rule query below.
                params.add(ValueFactory.createIntValue("RuleId", pointsRule.getRuleId()));
                Cursor2 paramCursor = null;
                Cursor2 cursor2 = null;
                try {
                    paramCursor = SqlHelper.queryWithMapper(database, "SELECT * FROM PointsRuleParam WHERE RuleId =:RuleId", params, PointsRuleParam.columnTypes(), null, true);
                    while (paramCursor.next()) {
                        ranges.add(new PointsRuleParam(paramCursor.current()));
                    }

                    HashMap<String, Struct.FieldType> resultDef = new HashMap<>();
                    resultDef.put("Count1", Struct.FieldType.INTEGER);

                    // Counting first picks between code-based and product-based conditions; a rule
                    // with no code rows falls through to PointsRuleProduct.
                    boolean isProductInCodes = false;
                    Cursor2 cursor4 = SqlHelper.query(database, "SELECT COUNT(*) AS Count1 FROM PointsRuleProductCode WHERE ruleId = :RuleId", params, resultDef);

                    if (cursor4.next()) {
                        Struct tempCursor = cursor4.current();
                        if ((tempCursor != null) && tempCursor.hasField("Count1"))
                        {
                            if (tempCursor.getInteger("Count1") > 0) {
                                isProductInCodes = true;
                            }
                        }
                    }
                    // This cursor is closed only on the normal path, because the finally block
                    // below closes just paramCursor and cursor2.
                    cursor4.close();

                    // Special-code rules load their product codes as rewards only, with no barcode
                    // lookup and no targets.
                    if (FiscalChecks.isSpecialCodeOperation(pointsRule.getType())) {
                        cursor2 = SqlHelper.queryWithMapper(database, "SELECT * FROM PointsRuleProductCode WHERE RuleId =:RuleId", params, PointsRuleProductCode.columnTypes(), null, true);
                        while (cursor2.next()) {
                            rewards.add(new PointsRuleProductCode(cursor2.current()));
                        }
                    } else if (isProductInCodes) {
                        HashMap<String, Struct.FieldType> resultDef2 = new HashMap<>(PointsRuleProductCode.columnTypes());
                        resultDef2.put("ProductId", Struct.FieldType.INTEGER);
                        cursor2 = SqlHelper.queryWithMapper(database, "SELECT PointsRuleProductCode.*, Barcode.ProductId FROM PointsRuleProductCode INNER JOIN Barcode ON (Barcode.Code = PointsRuleProductCode.Code) WHERE PointsRuleProductCode.RuleId = :RuleId", params, resultDef2, null, true);
                        while (cursor2.next()) {
                            Struct tempRecord = cursor2.current();
                            PointsRuleProductCode productCode = new PointsRuleProductCode(tempRecord);
                            rewards.add(productCode);
                            targets.add(new IndexedItem(productCode, tempRecord.getInteger("ProductId")));
                        }
                    } else {
                        cursor2 = SqlHelper.queryWithMapper(database, "SELECT * FROM PointsRuleProduct WHERE RuleId =:RuleId", params, PointsRuleProduct.columnTypes(), null, true);
                        while (cursor2.next()) {
                            conditions.add(new PointsRuleProduct(cursor2.current()));
                        }
                    }
                } finally
                {
                    if (paramCursor != null) {
                        paramCursor.close();
                    }
                    if (cursor2 != null) {
                        cursor2.close();
                    }

                }

                pointsRule.setRanges(ranges);
                pointsRule.setConditions(conditions);
                pointsRule.setRewards(rewards);
                pointsRule.setTargets(targets);
                rules.add(pointsRule);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            throw new DatabaseException("Błąd podczas odczytu reguł z bazy.", exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Conversion happens after the outer cursor is closed, so every rule and its child lists
        // are fully loaded before DiscountRule.create runs; any failure there aborts the whole
        // read.
        PromoRules[] result = new PromoRules[rules.size()];
        for(int i=0;i<rules.size();i++) {
            try {
                PointsRule rule = rules.get(i);
                result[i] = DiscountRule.create(rule);
            } catch (Exception e) {
                throw new DatabaseException("readWebLoyaltyDiscountRules() nie jest oprogramowana.");
            }
        }
        return result;
    }

    /**
     *  Zwraca informacje o aktualnie przekazywanych sumach dokumentu sprzedaży
     *
     * @return Dane
     */
    private Struct getCurrencies(boolean closed, int shiftType, String shiftIds) throws DatabaseException {
        MapStruct result = new MapStruct();
        // A shiftType of 0 or less skips the query and returns zero sums with the epoch as the
        // earliest operation date.
        if (shiftType > 0) {
            Cursor2 cursor = null;
            try {
                ArrayList<NamedValue> params = new ArrayList<>();
                params.add(ValueFactory.createIntValue("IsActive", closed ? 1 : 0));
                // shiftIds is pasted into the IN list as text, so it must already be a comma
                // separated list of ids; an empty string produces invalid SQL.
                cursor = SqlHelper.query(database, String.format("SELECT MIN(OperationDate) AS MinOperationDate, SUM(TotalBrutto) AS SumTotalBrutto, SUM(TotalDiscount) AS SumTotalDiscount, SUM(DepositSold) AS SumDepositSold, SUM(DepositReturned) AS SumDepositReturned, SUM(TotalBill) AS SumTotalBill, SUM(TotalPrepaid) AS SumTotalPrepaid, SUM(KaucjaDrsSold) AS SumKaucjaDrsSold, SUM(KaucjaDrsReturned) AS SumKaucjaDrsReturned FROM Receipt WHERE ShiftId IN (%s) AND Type IN (1,8,29,30,1025) AND IsActive = :IsActive", shiftIds), params, getReceiptFieldTypes());
                if (cursor.next()) {
                    Struct data = cursor.current();
                    // SUM and MIN over no matching rows return NULL, so with no receipts these
                    // fields come back null rather than zero.
                    result = RecordUtils.toMutableStruct(data);
                }
            } catch (Exception exception) {
                throw new DatabaseException(exception.getMessage(), exception);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            result.putDate("MinOperationDate", DateUtils.fromMillis(0L).toDate()); // 0
            final Decimal zeroValue = Amounts.ZERO;
            result.putDecimal("SumTotalBrutto", zeroValue.toBigDecimal()); // 1
            result.putDecimal("SumTotalDiscount", zeroValue.toBigDecimal()); // 2
            result.putDecimal("SumDepositSold", zeroValue.toBigDecimal()); // 3
            result.putDecimal("SumDepositReturned", zeroValue.toBigDecimal()); // 4
            result.putDecimal("SumTotalBill", zeroValue.toBigDecimal()); // 5
            result.putDecimal("SumTotalPrepaid", zeroValue.toBigDecimal()); // 6
            result.putDecimal("SumKaucjaDrsSold", zeroValue.toBigDecimal()); // 7
            result.putDecimal("SumKaucjaDrsReturned", zeroValue.toBigDecimal()); // 8
        }
        return result;
    }

    /**
     * Zwraca informacje o aktualnie przekazywanych sumach pozycji dokumentu
     *
     * @param storno   Czy wybrać pozycje stornowane
     * @return Dane
     */
    private Struct getReceiptItemTotals(boolean closed, boolean storno, int shiftType, String shiftIds) throws DatabaseException {
        MapStruct result = null;
        int receiptItemCount = 0;
        int discountPercentCount = 0;
        int discountValueCount = 0;
        // Sumy całkowite pozycji paragonu (sumaryczne wartości TotalBrutto)
        Decimal digits = Amounts.ZERO;
        // Sumy uzyskanych rabatów procentowych
        Decimal digits2 = Amounts.ZERO;
        // Sumy uzyskanych rabatów wartościowych
        Decimal digits3 = Amounts.ZERO;
        int promoTotal = 0; // Ilość pozycji opakowań
        int promoCalc = 0; // Sumaryczna ilość sprzedanych opakowań
        int promoSales = 0; // Ilość opakowań zwróconych
        int drsTotal = 0; // Ilość pozycji kaucji
        int drsCalc = 0; // Ilość kaucji sprzedanych
        int drsSales = 0; // Ilość kaucji zwróconych
        result = new MapStruct();
        if (shiftType > 0) {
            Cursor2 cursor = null;
            try {
                ArrayList<NamedValue> params = new ArrayList<>();
                params.add(ValueFactory.createIntValue("IsActive", closed ? 1 : 0));
                params.add(ValueFactory.createIntValue("IsStorno", storno ? 1 : 0));
                // Items are filtered on IsStorno, so storno items and regular items are totalled
                // by separate calls.
                cursor = SqlHelper.query(database, String.format("SELECT R.Type AS DocType, Ri.TotalBrutto, Ri.DiscountType, Ri.DiscountSource, Ri.TotalDiscount, Ri.ProductType, Ri.Quantity FROM ReceiptItem Ri, Receipt R WHERE EXISTS(SELECT * FROM Receipt WHERE Type IN (1,8,29,30,1025) AND ShiftId IN (%s) AND ReceiptId=Ri.ReceiptId AND IsActive = :IsActive) AND IsStorno = :IsStorno AND R.ReceiptId = Ri.ReceiptId",
                        shiftIds), params, getReceiptFieldTypes());
                while (cursor.next()) {
                    Struct data = cursor.current();
                    receiptItemCount++;
                    // Z całkowitej wartości pozycji uzyskuję sumę całkowitą
                    digits = digits.add2(Amounts.fromDecimal(data.getBigDecimal("TotalBrutto")));
                    // Sprawdzam typ uzyskanego rabatu
                    ReceiptItem.DiscountType discountType = ReceiptItem.DiscountType.fromCode(data.getInteger("DiscountType"));
                    ReceiptItem.DiscountSource discountSource = ReceiptItem.DiscountSource.fromCode(data.getInteger("DiscountSource"));
                    PosDatabase.DocumentType docType = PosDatabase.DocumentType.fromValue(data.getInteger("DocType"));
                    // Items without a discount, with an advance-type discount, or from an advance
                    // receipt are counted in the totals but not in either discount sum.
                    if ((discountType != ReceiptItem.DiscountType.dt0_None) && (discountSource != ReceiptItem.DiscountSource.dsAdvance) && (docType != PosDatabase.DocumentType.dtReceiptAdvance)) {
                        // Pozycje bez rabatu, z rabatem typu Zaliczka lub z dokumentu zaliczkowego nie są sumowane
                        Decimal digits6 = Amounts.fromDecimal(data.getBigDecimal("TotalDiscount"));
                        if (discountType == ReceiptItem.DiscountType.dt1_Rate) {
                            // Sumuję rabat procentowy
                            digits2 = digits2.add2(digits6);
                            discountPercentCount++;
                        } else if (discountType == ReceiptItem.DiscountType.dt2_Value) {
                            // Sumuję rabat wartościowy
                            digits3 = digits3.add2(digits6);
                            discountValueCount++;
                        }
                    }
                    // Jeśli ma właściwość opakowania to sumuję sprzedane opakowania
                    if (data.getInteger("ProductType") == 1) {
                        promoTotal++;
                        int quantity5 = data.getInteger("Quantity");
                        if (quantity5 > 0) {
                            promoCalc += quantity5;
                        } else {
                            promoSales += -quantity5;
                        }
                    } else if (data.getInteger("ProductType") == 10) {
                        // Jeśli ma właściwość kaucji to sumuję kaucję
                        drsTotal++;
                        int quantity6 = data.getInteger("Quantity");
                        if (quantity6 > 0) {
                            drsCalc += quantity6;
                        } else {
                            drsSales += -quantity6;
                        }
                    }
                }
            } catch (Exception exception) {
                throw new DatabaseException(exception.getMessage(), exception);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            Decimal zeroValue = Amounts.ZERO;
            digits = zeroValue;
            digits2 = zeroValue;
        }
        result.putInteger("ReceiptItemCount", receiptItemCount); // 0
        result.putInteger("DiscountValueCount", discountValueCount); // 1
        result.putInteger("DiscountPercentCount", discountPercentCount); // 2
        result.putDecimal("ItemsTotalBrutto", digits.toBigDecimal()); // 3
        result.putDecimal("DiscountValueTotal", digits3.toBigDecimal()); // 4
        result.putDecimal("DiscountPercentTotal", digits2.toBigDecimal()); // 5
        result.putInteger("ReceiptItemPackageCount", promoTotal); // 6
        result.putInteger("ReceiptItemPackageSoldCount", promoCalc); // 7
        result.putInteger("ReceiptItemPackageReturnedCount", promoSales); // 8
        result.putInteger("ReceiptItemPackageDrsCount", drsTotal); // 9
        result.putInteger("ReceiptItemPackageDrsSoldCount", drsCalc); // 10
        result.putInteger("ReceiptItemPackageDrsReturnedCount", drsSales); // 11
        return result;
    }

    /**
     * Zwraca informacje sumach aktualnie sprzedaży danej waluty i formy płatności
     *
     * @return Dane
     */
    private Table getPaymentsByCurrency(boolean closed, int shiftType, String shiftIds) throws DatabaseException {
        // Shift totals and payment forms are always loaded with fixed arguments, independent of
        // closed and shiftType.
        PaymentSummaryBuilder b = new PaymentSummaryBuilder(getCurrencies(true, true, true), getPaymentForms(true, true, true));
        if (shiftType > 0) {
            Cursor2 cursor2 = null;
            try {
                ArrayList<NamedValue> params = new ArrayList<>();
                params.add(ValueFactory.createIntValue("IsActive", closed ? 1 : 0));
                // Rows are ordered by currency then payment form, so amounts for the same pair
                // arrive next to each other.
                cursor2 = SqlHelper.query(database, String.format("SELECT * FROM ReceiptPayment Ri WHERE EXISTS(SELECT * FROM Receipt WHERE Type IN (1,29,1025) AND ShiftId IN (%s) AND ReceiptId=Ri.ReceiptId AND IsActive = :IsActive) ORDER BY CurrencyId, PaymentFormId", shiftIds), params, getReceiptFieldTypes());
                while (cursor2.next()) {
                    Struct data = cursor2.current();
                    int currencyId = data.getInteger("CurrencyId");
                    int formId = data.getInteger("PaymentFormId");
                    Decimal digits5 = Amounts.fromDecimal(data.getBigDecimal("Value"));
                    b.addAmounts(currencyId, formId, digits5, Amounts.fromDecimal(data.getBigDecimal("ValueInCurrency")), Amounts.fromDecimal(data.getBigDecimal("Change")), Amounts.fromDecimal(data.getBigDecimal("ChangeInCurrency")));
                }
            } catch (Exception exception) {
                throw new DatabaseException(exception.getMessage(), exception);
            } finally {
                if (cursor2 != null) {
                    cursor2.close();
                }
            }
        }
        return b.buildPayload();
    }

    /**
     * Zwraca sumę wartości pozycji dokumentów sprzedaży z rabatem
     *
     * @return Dane
     */
    private Struct getDiscountTotals(boolean closed, int shiftType, String shiftIds) throws DatabaseException {
        MapStruct result = null;
        result = new MapStruct();
        if (shiftType > 0) {
            Cursor2 cursor = null;
            try {
                ArrayList<NamedValue> params = new ArrayList<NamedValue>();
                params.add(ValueFactory.createIntValue("IsActive", closed ? 1 : 0));
                // Only documents with a non-zero discount count, and items with DiscountSource 5
                // are left out. This query filters on IsActive = 1 directly, so the IsActive
                // parameter and the closed flag do not affect its result.
                cursor = SqlHelper.query(database, String.format("SELECT SUM(Ri.TotalBrutto) AS SumTotalBrutto FROM Receipt R, ReceiptItem Ri WHERE R.ShiftId IN (%s) AND R.Type IN (%s) AND IsActive = 1 AND R.TotalDiscount <> 0 AND R.ReceiptId = Ri.ReceiptId AND Ri.DiscountSource <> 5 ", shiftIds,
                        "1,8,29,30"), params, getReceiptFieldTypes());
                if (cursor.next()) {
                    Struct data = cursor.current();
                    result = RecordUtils.toMutableStruct(data);
                }
            } catch (Exception exception) {
                throw new DatabaseException(exception.getMessage(), exception);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            MapStruct table6 = result;
            final Decimal zeroValue = Amounts.ZERO;
            table6.putDecimal("SumTotalBrutto", zeroValue.toBigDecimal());
        }
        return result;
    }

    /**
     * Zwraca informacje o sumach wpłat, wypłat oraz korekt i zwrotów
     *
     * @return Dane
     */
    @SuppressLint("UseSparseArrays")
    private Struct getCashTotals(boolean closed, String shiftIds) throws DatabaseException {
        MapStruct result;
        // Zmienna element wpłaty
        Decimal sumCashIn = Amounts.ZERO;
        // Zmienna element wypłat
        Decimal sumCashOut = Amounts.ZERO;
        // Zmienna element wpłaty w EURO
        Decimal sumCashInEuro = Amounts.ZERO;
        // Zmienna element wypłat w EURO
        Decimal sumCashOutEuro = Amounts.ZERO;
        // Zmienna element korekt i zwrotów
        Decimal sumReturnsCorrections = Amounts.ZERO;
        // Zmienna element korekt i zwrotów w EURO
        Decimal sumReturnsCorrectionsEuro = Amounts.ZERO;
        // Lista wpłat kasowych
        // Lista wypłat kasowych
        // Lista korekt i  zwrotów
        HashMap<Integer, CashInOutByExtType> cashInByExtType = new HashMap<Integer, CashInOutByExtType>();
        HashMap<Integer, CashInOutByExtType> cashOutByExtType = new HashMap<Integer, CashInOutByExtType>();
        HashMap<Integer, CashInOutByExtType> returnsByExtType = new HashMap<Integer, CashInOutByExtType>();
        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<NamedValue>();
            params.add(ValueFactory.createIntValue("IsActive", closed ? 1 : 0));
            // The LEFT JOIN to ReceiptPayment yields one row per payment, so a document with
            // several payments is counted, and its TotalBrutto added, once per payment row.
            String sql = String.format("SELECT r.Type, r.ExtType, r.TotalBrutto, rp.CurrencyId, c.Code FROM Receipt r LEFT JOIN ReceiptPayment rp ON rp.ReceiptId = r.ReceiptId AND rp.PosId = r.PosId LEFT JOIN Currency c ON rp.CurrencyId = c.CurrencyId WHERE (r.Type IN (3,4,8,30)) AND r.IsActive=:IsActive AND r.ShiftId IN (%s)", shiftIds);
            cursor = SqlHelper.query(database, sql, params, getReceiptFieldTypes());
            while (cursor.next()) {
                Struct data = cursor.current();
                int num = data.getInteger("Type");
                int extType = data.getInteger("ExtType");
                Decimal totalBrutto = Amounts.fromDecimal(data.getBigDecimal("TotalBrutto"));
                String currencyCode = data.getString("Code");
                int type2 = num;
                // Pozycja typu dokumentu w wyliczeniu DocumentType
                switch (PosDatabase.DocumentType.fromValue(num).ordinal()) {
                    case 1:
                        sumCashIn = sumCashIn.add2(totalBrutto);
                        break;
                    case 2:
                        sumCashOut = sumCashOut.add2(totalBrutto);
                        break;
                    case 5:
                    case 11:
                        sumReturnsCorrections = sumReturnsCorrections.add2(totalBrutto.negate());
                        break;
                    default:
                        break;
                }
                // Dane EURO
                if ("EUR".equals(currencyCode)) {
                    if (type2 == 3) {
                        sumCashInEuro = sumCashInEuro.add2(totalBrutto);
                    } else if (type2 == 4) {
                        sumCashOutEuro = sumCashOutEuro.add2(totalBrutto);
                    } else if ((type2 == 8) || (type2 == 30)) {
                        sumReturnsCorrectionsEuro = sumReturnsCorrectionsEuro.add2(totalBrutto);
                    }
                }
                // Each new entry carries count 1 and this row's value, then absorbs the earlier
                // total for the same ExtType; after two cash-ins of 10 and 5 with ExtType 2 the
                // entry holds count 2 and value 15.
                if (type2 == 3) {
                    CashInOutByExtType struct = new CashInOutByExtType(extType, 1, totalBrutto);
                    CashInOutByExtType struct2 = cashInByExtType.get(extType);
                    if (struct2 != null) {
                        struct.add(struct2);
                    }
                    cashInByExtType.put(extType, struct);
                }
                if (type2 == 4) {
                    CashInOutByExtType struct3 = new CashInOutByExtType(extType, 1, totalBrutto);
                    CashInOutByExtType struct4 = cashOutByExtType.get(extType);
                    if (struct4 != null) {
                        struct3.add(struct4);
                    }
                    cashOutByExtType.put(extType, struct3);
                }
                // Tag 1000 == zwrot
                extType = 1000;
                if ((type2 != 8) && (type2 != 30)) {
                    continue;
                }
                // Returns are stored as absolute values in the per-type table, while
                // SumCashReturnsCorrections above adds the negated amount; for a row with
                // TotalBrutto -12.50 the table gets 12.50 and the sum also gets 12.50.
                if (totalBrutto.isNegative()) {
                    totalBrutto = totalBrutto.negate();
                }
                CashInOutByExtType struct5 = new CashInOutByExtType(extType, 1, totalBrutto);
                CashInOutByExtType struct6 = returnsByExtType.get(extType);
                if (struct6 != null) {
                    struct5.add(struct6);
                }
                returnsByExtType.put(extType, struct5);
            }
        } catch (Exception exception) {
            throw new DatabaseException(exception.getMessage(), exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        result = new MapStruct();
        result.putDecimal("SumCashIn", sumCashIn.toBigDecimal()); // 0
        result.putDecimal("SumCashOut", sumCashOut.toBigDecimal()); // 1
        result.putDecimal("SumCashReturnsCorrections", sumReturnsCorrections.toBigDecimal()); // 2
        // Sumy z EURO
        result.putDecimal("SumCashInEuro", sumCashInEuro.toBigDecimal()); // 3
        result.putDecimal("SumCashOutEuro", sumCashOutEuro.toBigDecimal()); // 4
        result.putDecimal("SumCashReturnsCorrectionsEuro", sumReturnsCorrectionsEuro.toBigDecimal()); // 5
        // Any failure while building the per-ExtType tables is swallowed, so the result then lacks
        // some or all of the three table fields while the scalar sums are still returned.
        try {
            ArrayList<Struct> collection2 = new ArrayList<>();
            for (int num2 : cashInByExtType.keySet()) {
                CashInOutByExtType struct9 = cashInByExtType.get(num2);
                MapStruct record2 = new MapStruct();
                record2.putInteger("ExtType", struct9.getId());
                record2.putInteger("Count", struct9.getCount());
                record2.putDecimal("Value", struct9.getValue().toBigDecimal());
                collection2.add(record2);
            }
            ArrayList<Struct> collection3 = new ArrayList<Struct>();
            for (int num3 : cashOutByExtType.keySet()) {
                CashInOutByExtType struct6 = cashOutByExtType.get(num3);
                MapStruct record3 = new MapStruct();
                record3.putInteger("ExtType", struct6.getId());
                record3.putInteger("Count", struct6.getCount());
                record3.putDecimal("Value", struct6.getValue().toBigDecimal());
                collection3.add(record3);
            }
            ArrayList<Struct> collection4 = new ArrayList<Struct>();
            for (int num4 : returnsByExtType.keySet()) {
                CashInOutByExtType struct10 = returnsByExtType.get(num4);
                MapStruct record4 = new MapStruct();
                record4.putInteger("ExtType", struct10.getId());
                record4.putInteger("Count", struct10.getCount());
                record4.putDecimal("Value", struct10.getValue().toBigDecimal());
                collection4.add(record4);
            }
            Table cashTypeAmountTable = RecordUtils.tableFromCollection(collection2);
            result.putTable("CashInByExtType", cashTypeAmountTable); // 6
            Table cashTypeAmountTable2 = RecordUtils.tableFromCollection(collection3);
            result.putTable("CashOutByExtType", cashTypeAmountTable2); // 7
            Table cashTypeAmountTable3 = RecordUtils.tableFromCollection(collection4);
            result.putTable("CashReturnsByExtType", cashTypeAmountTable3); // 8
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Zwraca informacje o sumach aktualnie wydanych kuponów
     *
     * @return Dane
     */
    private Struct getEmittedCouponTotals(boolean closed, String shiftIds) throws DatabaseException {
        MapStruct result = null;
        result = new MapStruct();
        // Ilość wydanych kuponów
        int drsReceiptCount = 0;
        // Suma wydanych kuponów
        Decimal digits = Amounts.ZERO;
        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<NamedValue>();
            params.add(ValueFactory.createIntValue("IsActive", closed ? 1 : 0));
            // Only Type 44 documents with ExtType 0 are counted. IsActive is fixed at 1 here, so
            // the closed flag has no effect.
            cursor = SqlHelper.query(database, String.format("SELECT R.TotalBrutto FROM Receipt R WHERE R.ShiftId IN (%s) AND R.Type = 44 AND R.ExtType = 0 AND IsActive = 1 ",
                    shiftIds), params, getReceiptFieldTypes());
            while (cursor.next()) {
                Struct data = cursor.current();
                drsReceiptCount++;
                digits = digits.add2(Amounts.fromDecimal(data.getBigDecimal("TotalBrutto")));
            }
            result.putInteger("EmitedCouponsDrsCount", drsReceiptCount); // 0
            // The sum is reported as an absolute value, so emitted coupons stored as negative
            // amounts still show a positive total.
            result.putDecimal("EmitedCouponsDrs", digits.toBigDecimal().abs()); // 1
        } catch (Exception exception) {
            throw new DatabaseException(exception.getMessage(), exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


	/**
	 * Aktualizuje w bazie kod kreskowy produktu oraz ewentualnie czas ostatniej zmiany produktu.
	 * @param product - obiekt produktu, z którego definicji mają zostać pobrane dane.
	 * @param updateLastUpdate - informacja o tym, czy ma zostać uaktualniona data ostatniej zmiany produktu.
	 * @throws DatabaseException
	 */
	private void applyProductChange(Barcode product, boolean updateLastUpdate)
			throws DatabaseException {
		try {
			String sql;
			SQLiteDatabase db;
			ArrayList<NamedValue> parameters;
			// A product id of -1 with a non-empty code means the barcode is being removed rather
			// than saved. Only non-default rows matching the code are deleted, and LIKE treats any
			// % or _ in the code as a wildcard.
			if (product.getProductId() == -1 && product.getCode() != null && product.getCode().isEmpty() == false) {
				parameters = ValueFactory.singleStringList("barcode", product.getCode());
				sql = "DELETE FROM Barcode WHERE Code LIKE :barcode AND IsDefault = 0";
				db = this.database;
			} else {
				// This is the save path: the barcode row is inserted first, and only after that is
				// the product's LastUpdate optionally refreshed.
				SqlHelper.insertAndGetId(this.database, product.buildInsertSql(), product.toParams(), null);
				if (!updateLastUpdate) {
					return;
				}
				parameters = ValueFactory.singleIntList("ProductId", product.getProductId());
				sql = "UPDATE Product SET LastUpdate = GETDATE() WHERE ProductId = :ProductId";
				db = this.database;
			}
			// The DELETE and the UPDATE both run through insertAndGetId; the id it returns is not
			// used here.
			SqlHelper.insertAndGetId(db, sql, parameters, null);
		} catch (SqlException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	} // applyProductChange()

	/**
	 * Zapisuje w bazie danych konfigurację profilu operatora
	 * 
	 * @param profile
	 *            - strutura zawierająca konfigurację profilu
	 *            {@link app.catalog.OperatorProfile}
	 */
	private void saveProfileConfig(OperatorProfile profile)
			throws DatabaseException {
		try {
			// Najpierw usunięcie wszystkich uprawnień profilu
			String sql = "DELETE FROM ProfileConfig WHERE ProfileId = :ProfileId";
			ArrayList<NamedValue> sqlParams = ValueFactory
					.singleIntList("ProfileId", profile.getProfileId());
			SqlHelper.insertAndGetId(this.database, sql, sqlParams, null);
			// Przygotowanie do wstawienia parametrów
			sql = profile.getParamSql();
			// Every enum value is written, including permissions the profile never changed, so
			// adding a Permission constant adds a row for every profile saved afterwards.
			for (Permission perm : Permission.values()) {
				// Wyliczenie wartości parametru
				String value = profile.getPermission(perm).name();
				// Wartości parametrów
				sqlParams = new ArrayList<>();
				sqlParams.add(ValueFactory.createIntegerValue("ProfileId",
						profile.getProfileId()));
				sqlParams.add(ValueFactory.createString("ParamGroup",
						"authorities"));
				sqlParams.add(ValueFactory.createString("ParamName",
						perm.name()));
				// The ordinal is always 0 because each permission has a single value.
				sqlParams.add(ValueFactory.createIntValue("Ordinal", 0));
				sqlParams.add(ValueFactory.createString("ParamValue", value));
				// Zapis do bazy danych
				SqlHelper.insertAndGetId(this.database, sql, sqlParams, null);
			}
		} catch (Exception e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	} // saveProfileConfig()

	// zapis opisu produktu
	private void saveProductDescription(int productId,
			app.db.PosDatabase.ProductColumn field, String text)
			throws SqlException {
		// An empty text stores nothing. A null text throws before any write.
		if (text.isEmpty()) {
			return;
		}
		int descType = -1;
		switch (field) {
		case ifDescription1:
			descType = 0;
			break;
		case ifDescription3:
			descType = 3;
			break;
		case ifDescription4:
			descType = 4;
			break;
		case ifDescription5:
			descType = 5;
			break;
		case ifGastroAttribs:
			descType = 7;
			break;
		case ifTangoProductName:
			descType = 43;
			break;
		case ifZestawJakoReceptura:
			descType = 14;
			break;
		case ifDishByWeight:
			descType = 13;
			break;
		case ifDescription2:
			descType = 2;
			break;
		}
		// A field that has no DescType mapping is skipped without an error.
		if (descType == -1) {
			// Zignorowanie obcych definicji opisu
			return;
		}
		ArrayList<NamedValue> sqlParams = new ArrayList<NamedValue>();
		// Long text is stored as several rows of at most 255 characters, in order. For example,
		// 600 characters become three rows with Ordinal 0, 1 and 2 and lengths 255, 255 and 90.
		String[] tmp = StringUtils.splitByLength(text, 255);
		// Iteracja
		for (int i = 0; i < tmp.length; i++) {
			sqlParams.clear();
			sqlParams.add(ValueFactory.createIntValue("ProductId", productId));
			sqlParams.add(ValueFactory.createIntValue("DescType", descType));
			sqlParams.add(ValueFactory.createIntValue("Ordinal", i));
			sqlParams.add(ValueFactory.createString("Description", tmp[i]));
			// Zapis do bazy
			SqlHelper
					.insertAndGetId(
							this.database,
							"INSERT INTO ProductDescription (ProductId, DescType, Ordinal, Description)"
									+ "VALUES(:ProductId, :DescType, :Ordinal, :Description)",
							sqlParams, null);
		}
	} // saveProductDescription()

	/**
	 * Zapieranie danych elementu typu gastro
	 * 
	 * @throws SqlException
	 */
	private void saveGastroElement(MelviLixComponent element)
			throws SqlException {
		ArrayList<NamedValue> values = new ArrayList<>();
		values.add(ValueFactory.createIntegerValue("MelviLixProductId",
				element.getProduct().getId()));
		// The component's ordinal is stored as Ordinal. saveGastroElementList writes the
		// same value so that list rows refer back to this component.
		values.add(ValueFactory.createIntValue("Ordinal", element.getOrdinal()));
		values.add(ValueFactory.createIntValue(
				"Type",
				MelviLixComponent.ComponentType.fromFlags(
						element.isMultiSelected(), element.isObligatory())
						.getValue()));
		values.add(ValueFactory.createNumber("Price", element.getPrice()));
		values.add(ValueFactory.createNumber("Quantity", element.getQuantity()));
		values.add(ValueFactory.createString("Name", element.getName()));
		values.add(ValueFactory.createIntValue("IsDifferentPrice",
				element.isDifferentPrice() ? 1 : 0));
		values.add(ValueFactory.createIntValue("GastroElementOrdinal",
				element.getGastroElementOrdinal()));
		SqlHelper
				.insertAndGetId(
						this.database,
						"INSERT INTO GastroElement (MelviLixProductId, Ordinal, Type, Price, Quantity, Name,"
								+ " IsDifferentPrice, GastroElementOrdinal)"
								+ "VALUES(:MelviLixProductId, :Ordinal, :Type, :Price, :Quantity, :Name, :IsDifferentPrice,"
								+ " :GastroElementOrdinal)",
						values, null);
	} // saveGastroElement()

	/**
	 * Zapis danych listy elementu typu gastro.
	 * 
	 * @param element
	 *            - obiekt z danymi połączenia
	 *            {@link app.catalog.MelviLixElement}
	 * @throws SqlException
	 */
	private void saveGastroElementList(MelviLixElement element)
			throws SqlException {
		ArrayList<NamedValue> values = new ArrayList<>();
		// MelviLixProductId and Ordinal are taken from the parent component, so they match the
		// key written by saveGastroElement for that component.
		int productId = element.getParent().getProduct().getId();
		int ordinal = element.getParent().getOrdinal();
		values.add(ValueFactory.createIntValue("MelviLixProductId", productId));
		values.add(ValueFactory.createIntValue("Ordinal", ordinal));
		values.add(ValueFactory.createIntValue("ListOrdinal",
				element.getListOrdinal()));
		values.add(ValueFactory.createIntValue("ElementProductId",
				element.getProductId()));
		values.add(ValueFactory.createNumber("Price", element.getPrice()));
		values.add(ValueFactory.createNumber("Quantity", element.getQuantity()));
		values.add(ValueFactory.createIntValue("IsDefault",
				element.isDefault() ? 1 : 0));
		values.add(ValueFactory.createIntValue("IsPriceFromProduct",
				element.isPriceFromProduct() ? 1 : 0));
		SqlHelper
				.insertAndGetId(
						this.database,
						"INSERT INTO GastroElementList (MelviLixProductId, Ordinal, ListOrdinal, ElementProductId, Price,"
								+ " Quantity, IsDefault,IsPriceFromProduct)"
								+ "VALUES(:MelviLixProductId, :Ordinal, :ListOrdinal, :ElementProductId, :Price, :Quantity,"
								+ " :IsDefault, :IsPriceFromProduct)",
						values, null);
	} // saveGastroElementList()

	/**
	 * Metoda zwraca tabelę z definicjami typów pól w wykazie dokumentów
	 */
	private HashMap<String, Struct.FieldType> getReceiptFieldTypes() {
		// Column names are mapped to the types used when reading receipt list rows. A column that
		// is renamed or added in a query needs an entry here to get the same typing.
		HashMap<String, Struct.FieldType> definitions = new HashMap<>();
		// Wykaz dokumentów
		definitions.put("MinOperationDate", Struct.FieldType.DATE);
		definitions.put("SumTotalBrutto", Struct.FieldType.BIGDECIMAL);
		definitions.put("SumTotalDiscount", Struct.FieldType.BIGDECIMAL);
		definitions.put("SumDepositSold", Struct.FieldType.BIGDECIMAL);
		definitions.put("SumDepositReturned", Struct.FieldType.BIGDECIMAL);
		definitions.put("SumTotalBill", Struct.FieldType.BIGDECIMAL);
		definitions.put("SumTotalPrepaid", Struct.FieldType.BIGDECIMAL);
		definitions.put("ReceiptItemCount", Struct.FieldType.BIGDECIMAL);
		
		definitions.put("DocType", Struct.FieldType.INTEGER);
		definitions.put("DiscountType", Struct.FieldType.INTEGER);
		definitions.put("DiscountSource", Struct.FieldType.INTEGER);
		definitions.put("TotalDiscount", Struct.FieldType.BIGDECIMAL);
		definitions.put("TotalBrutto", Struct.FieldType.BIGDECIMAL);
		definitions.put("ProductType", Struct.FieldType.INTEGER);
		definitions.put("Quantity", Struct.FieldType.INTEGER);
		definitions.put("CurrencyId", Struct.FieldType.INTEGER);
		definitions.put("PaymentFormId", Struct.FieldType.INTEGER);
		definitions.put("Value", Struct.FieldType.BIGDECIMAL);
		definitions.put("ValueInCurrency", Struct.FieldType.BIGDECIMAL);
		definitions.put("Change", Struct.FieldType.BIGDECIMAL);
		definitions.put("ChangeInCurrency", Struct.FieldType.BIGDECIMAL);
		
		definitions.put("Type", Struct.FieldType.INTEGER);
		definitions.put("ExtType", Struct.FieldType.INTEGER);
		definitions.put("Code", Struct.FieldType.STRING);

		//koszyk DRS
		definitions.put("SumKaucjaDrsSold", Struct.FieldType.BIGDECIMAL);
		definitions.put("SumKaucjaDrsReturned", Struct.FieldType.BIGDECIMAL);
		definitions.put("EmitedCouponsDrsCount", Struct.FieldType.INTEGER);
		definitions.put("EmitedCouponsDrs", Struct.FieldType.BIGDECIMAL);
		return definitions;
	} // getReceiptFieldTypes()

	/**
	 * Metoda zwraca filtr dla kolumny ExtType.
	 *
	 * @return 	warunek do użycia w klauzuli "WHERE"
	 */
	private static String buildExtTypeFilter() {
		// Returns the text " (2070,2071,2075,2062) " with its surrounding spaces, so it can be
		// placed directly after IN in a WHERE clause.
		return new StringBuffer()
				.append(" (").append(2070).
						append(",").append(2071).
						append(",").append(2075).
						append(",").append(2062).
						append(") ").toString();
	} // buildExtTypeFilter()

	/**
	 * Pobiera z serwera brakujące obrazki reguły, zapisuje je w bazie
	 * i tworzy ich powiązania z regułą.
	 */
	private void downloadRuleImages(PointsRule rule, HashSet<String> imageNames,
			String baseUrl, String tenant) throws DatabaseException {
		// Each image name is handled on its own and its cursors are closed at the end of the
		// iteration. A database error stops the whole loop, while a download error only affects
		// that one name.
		for (String imageName : imageNames) {
			Cursor2 imageCursor = null;
			Cursor2 relationCursor = null;
			try {
				ArrayList<NamedValue> imageParams = new ArrayList<>();
				imageParams.add(ValueFactory.createString("ExternalId", imageName));
				imageCursor = SqlHelper.query(this.database,
						"SELECT * FROM Image WHERE ExternalId = :ExternalId",
						imageParams, Image2.fieldTypes());
				Image2 image;
				if (imageCursor.next()) {
					Struct row = imageCursor.current();
					image = new Image2(row);
				} else {
					image = null;
				}
				int imageId;
				boolean relationMissing;
				// An image that already exists is never downloaded again. Only its link to this
				// rule, with RelationType 1, is checked.
				if (image != null) {
					imageId = image.getImageId();
					ArrayList<NamedValue> parameters = new ArrayList<>();
					parameters.add(ValueFactory.createIntValue("dImageId", image.getImageId()));
					parameters.add(ValueFactory.createIntValue("dRelationId", rule.getId()));
					parameters.add(ValueFactory.createIntValue("dRelationType", 1));
					relationCursor = SqlHelper.query(this.database,
							"SELECT * FROM ImageRelation WHERE ImageId = :dImageId AND RelationId=:dRelationId AND RelationType=:dRelationType ",
							parameters, ImageRelation.fieldTypes());
					relationMissing = !relationCursor.next();
				} else {
					relationMissing = true;
					imageId = -1;
				}
				if (image == null) {
					try {
						String url = baseUrl + imageName;
						if (tenant.length() > 0) {
							url = new StringBuilder().append(url).append("?tenant=")
									.append(tenant).toString();
						}
						// This is logged before the download starts, so the address still appears
						// in the log when the call blocks or fails.
						this.logger.log(Level.WARNING,
								"[PC-Loyalty] Odczyt obrazka o nazwie: [" + imageName + "] z adresu = [" + url
										+ "]. Możliwe przyczyny: niewłaściwy adres serwera, brak połączenia, obrazek nie istnieje na serwerze.");
						byte[] data = downloadBytes(new URL(url));
						// An empty download stores nothing and leaves imageId at -1, so no
						// relation is created for it.
						if (data.length > 0) {
							ContentValues values = new ContentValues();
							values.put("Img", data);
							// Size is stored in whole kilobytes, rounded down. For example, 1500
							// bytes give 1 and 800 bytes give 0.
							values.put("Size", Integer.valueOf(data.length / 1024));
							values.put("Name", imageName);
							values.put("Describe", "");
							values.put("IsActive", Integer.valueOf(1));
							values.put("GroupType", Integer.valueOf(1));
							CalendarDate now = DateUtils.now();
							values.put("Creation", now.format("yyyy-MM-dd HH:mm:ss.SSS"));
							values.put("LastUpdate", now.format("yyyy-MM-dd HH:mm:ss.SSS"));
							values.put("ExternalId", imageName);
							// SQLiteDatabase.insert returns -1 on failure, which also stops the
							// relation from being created below.
							imageId = (int) this.database.insert("Image", null, values);
						}
					} catch (IOException e) {
						this.logger.log(Level.WARNING,
								"[PC-Loyalty] Nie udało się pobrać obrazka o nazwie: [" + imageName
										+ "] z adresu = [" + baseUrl
										+ "]. Możliwe przyczyny: niewłaściwy adres serwera, brak połączenia, obrazek nie istnieje na serwerze.");
						// A failed download does not abort the loop. It only marks the rule as
						// missing an image.
						rule.getParent().setExternalIdWritten(true);
					}
				}
				// A relation is added only when it is absent and a valid image id exists, either
				// found or just inserted.
				if (relationMissing && imageId != -1) {
					ImageRelation relation = new ImageRelation();
					relation.setImageId(imageId);
					relation.setRelationId(rule.getId());
					relation.setRelationType(1);
					countByCategory(relation, false);
				}
			} catch (SqlException | UdrException e) {
				this.logger.logWithCause(Level.SEVERE, e.getMessage(), e);
				throw new DatabaseException(e.getMessage());
			} finally {
				if (imageCursor != null) {
					imageCursor.close();
				}
				if (relationCursor != null) {
					relationCursor.close();
				}
			}
		}
	} // downloadRuleImages()

	/**
	 * Zwraca nazwę atrybutu, z dopisanym numerem, jeśli jest różny od zera.
	 */
	private String getIndexedName(ImportOption attribute, int index) {
		// Index 0 gives the plain name. For example, index 2 gives "NAME_2".
		return index == 0 ? attribute.name() : String.format("%s_%d", attribute.name(), Integer.valueOf(index));
	}

	/**
	 * Zwraca identyfikatory form płatności o podanych typach.
	 */
	private ArrayList<String> getPaymentFormIds(ArrayList<PosDatabase.PaymentType> types) throws DatabaseException {
		// All payment forms are loaded once, and every requested type is then matched against
		// them.
		EntityList forms = getPaymentForms(true, true, true);
		ArrayList<String> ids = new ArrayList<>();
		// Ids follow the order of the requested types and then the order of the forms. A type
		// listed twice produces its ids twice.
		for (PosDatabase.PaymentType type : types) {
			for (PaymentForm form : (List<PaymentForm>) forms.getItems()) {
				if (form.getType() == type) {
					ids.add(String.valueOf(form.getId()));
				}
			}
		}
		return ids;
	}

	/**
	 * Wyznaczenie ilości parametrów w komende SQL.
	 *
	 * @param sql
	 *            - komenda SQL
	 * @return ilość parametrów w przekazanej komendzie
	 */
	private int countParameters(String sql) {
		int count = 0;
		for (int i = 0; i < sql.length(); i++) {
			// Every '?' is counted, including any that appear inside string literals.
			if (sql.charAt(i) == '?') {
				count++;
			}
		}
		return count;
	}

	/**
	 * Odczyt listy kuponów spełniających podane filtry.
	 */
	private CursorRowReader queryCoupons(Filter... filters) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			ArrayList<NamedValue> parameters = new ArrayList<>();
			StringBuilder clause = new StringBuilder();
			for (Filter filter : filters) {
				// Each filter clause is appended directly after "R.Type = 44", so it must begin
				// with its own AND. Parameters are collected in the same order as the filters.
				clause.append(filter.getWhereClause());
				for (NamedValue value : filter.getParameters()) {
					parameters.add(value);
				}
			}


			String sql = String.format("SELECT R.ReceiptId AS _id, R.DocNr, R.OperationDate, " +
					"R.PrinterStatus, R.ExtType, RD.Description " +
					"FROM Receipt AS R " +
					"LEFT JOIN ReceiptDescription AS RD ON RD.ReceiptId = R.ReceiptId AND RD.DescType = 230 " +
					"WHERE R.Type = 44 %s " +
					"ORDER BY R.ReceiptId",
					clause.toString());
			// On success the cursor is returned open and the caller must close it. On any failure
			// it is closed here before the exception is thrown.
			cursor = SqlHelper.query(database, sql, parameters, null);
			if (cursor instanceof CursorRowReader) {
				return (CursorRowReader) cursor;
			} else {
				throw new Exception("Błąd programisty: błędny iterator");
			}
		} catch (Exception ex) {
			if (cursor != null) {
				cursor.close();
			}
			throw new DatabaseException("Błąd podczas odczytu listy kuponów z bazy.", ex);
		}
	}


	/**
	 * Odczyt listy worków DRS spełniających podane filtry.
	 */
	private CursorRowReader queryPackWorks(Filter... filters) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			ArrayList<NamedValue> parameters = new ArrayList<>();
			StringBuilder clause = new StringBuilder();
			for (Filter filter : filters) {
				// The same clause rules apply as in queryCoupons: each filter text follows "R.Type
				// = 45" directly and must start with AND.
				clause.append(filter.getWhereClause());
				for (NamedValue value : filter.getParameters()) {
					parameters.add(value);
				}
			}

			// Grouping by receipt collapses the joined rows into one row per bag. IFNULL makes
			// Quantity 0 for a bag with no items, and MAX picks the single description of each
			// type.
			String sql = String.format("SELECT " +
					"    R.ReceiptId AS _id, R.ExtType AS Status, R.PrinterStatus AS PrinterStatus, " +
					"    IFNULL(SUM(RI.Quantity), 0) AS Quantity, " +
					"    MAX(CASE WHEN RD226.DescType = 226 THEN RD226.Description END) AS FractionCode, " +
					"    MAX(CASE WHEN RD227.DescType = 227 THEN RD227.Description END) AS PackBagCode, " +
					"    MAX(CASE WHEN RD228.DescType = 228 THEN RD228.Description END) AS PackBagDateClose, "+
					"    MAX(CASE WHEN RD230.DescType = 230 THEN RD230.Description END) AS Description230 " +
					"FROM Receipt R " +
					"LEFT JOIN ReceiptItem RI " +
					"       ON RI.ReceiptId = R.ReceiptId " +
					"LEFT JOIN ReceiptDescription RD226 " +
					"       ON RD226.ReceiptId = R.ReceiptId AND RD226.DescType = 226 " +
					"LEFT JOIN ReceiptDescription RD227 " +
					"       ON RD227.ReceiptId = R.ReceiptId AND RD227.DescType = 227 " +
					"LEFT JOIN ReceiptDescription RD228 " +
					"       ON RD228.ReceiptId = R.ReceiptId AND RD228.DescType = 228 " +
					"LEFT JOIN ReceiptDescription RD230 " +
					"       ON RD230.ReceiptId = R.ReceiptId AND RD230.DescType = 230 " +
					"WHERE R.Type = 45 %s " +
					"GROUP BY R.ReceiptId " +
					"ORDER BY R.ReceiptId",
					clause.toString());
			cursor = SqlHelper.query(database, sql, parameters, null);
			if (cursor instanceof CursorRowReader) {
				return (CursorRowReader) cursor;
			} else {
				throw new Exception("Błąd programisty: błędny iterator");
			}
		} catch (Exception ex) {
			if (cursor != null) {
				cursor.close();
			}
			throw new DatabaseException("Błąd podczas odczytu listy worków DRS z bazy.", ex);
		}
	}


	private List<CustomerAccount> getCustomerAccounts(final int customerId)
			throws SqlException {
		final List<CustomerAccount> accounts = new ArrayList<CustomerAccount>();
		Cursor2 accountsCursor = null;
		try {
			final ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			// The customer id is an int concatenated into the SQL, so the shared parameter list
			// stays empty.
			final String accountsQuery = new String(
					"SELECT * FROM CustomerAccount WHERE CustomerId = "
							+ customerId);
			accountsCursor = SqlHelper.query(this.database, accountsQuery,
					parameters, CustomerAccount.buildFieldTypes());
			while (accountsCursor.next()) {
				final CustomerAccount customerAccount = new CustomerAccount(
						accountsCursor.current());
				final ArrayList<CustomerCard> accountCards = new ArrayList<CustomerCard>();
				Cursor2 entriesCursor = null;
				// Cards are read with one query per account, and each card cursor is closed before
				// the next account is read.
				try {
					final String entriesQuery = new String(
							"SELECT * FROM CustomerCard WHERE AccountId = "
									+ customerAccount.getAccountId());
					entriesCursor = SqlHelper.query(this.database,
							entriesQuery, parameters,
							CustomerCard.fieldTypes());
					while (entriesCursor.next()) {
						accountCards.add(new CustomerCard(entriesCursor
								.current()));
					}
				} finally {
					if (entriesCursor != null) {
						entriesCursor.close();
					}
				}
				customerAccount.setEntries(accountCards);
				accounts.add(customerAccount);
			} // while
		} catch (UdrException e) {
			throw new SqlException(e.getMessage(), e);
		} finally {
			if (accountsCursor != null) {
				accountsCursor.close();
			}
		}
		return accounts;
	} // getCustomerAccounts()


    // </editor-fold>

    private List<CustomerDescription> loadCustomerDescriptions(int customerId) throws SqlException {
        List<CustomerDescription> descriptions = new ArrayList<>();
        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("CustomerId", customerId));
            String sql = new StringBuilder()
                    .append("SELECT * FROM CustomerDescription ")
                    .append("WHERE CustomerId=:CustomerId ")
                    .append("ORDER BY Ordinal")
                    .toString();

            // Rows come back in Ordinal order, which is kept in the returned list.
            cursor = SqlHelper.query(database, sql, params, CustomerDescription.fieldTypes());
            while (cursor.next()) {
                Struct struct = cursor.current();
                CustomerDescription description = new CustomerDescription(struct);
                descriptions.add(description);
            }
        } catch (UdrException e) {
            // Row decoding errors are rethrown as SqlException so callers handle a single
            // exception type.
            throw new SqlException(e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return descriptions;
    }

    /**
     * Builds and runs a customer list query from the given columns, sort column and filters.
     * Parameters are collected in the same order as the filter clauses.
     */
    private CursorRowReader queryCustomers2(CustomerColumn[] cols, CustomerColumn sortColumn, boolean descending, Filter... filters) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            ArrayList<NamedValue> params = new ArrayList<NamedValue>();

            StringBuilder stringBuilder = new StringBuilder();
            for (Filter filter : filters) {
                stringBuilder.append(filter.getWhereClause());
                NamedValue[] p = filter.getParameters();
                for (NamedValue param : p)
                    params.add(param);
            }
            ArrayList<Filter> filterArrayList = new ArrayList<>();
            for (Filter filter : filters)
                filterArrayList.add(filter);

            // The active-only condition is always added on top of the caller's filters; the flags
            // passed here fix it to active records with the second option off.
            addActiveCondition(filterArrayList, stringBuilder, params, true, false);

            String customerColumns = customerColumns(cols, true, false);
            // The sort column is passed through the same builder with different flags than the
            // select list, so its SQL form comes from the builder and is not repeated here.
            String sortColumns = customerColumns(new CustomerColumn[]{sortColumn}, false, true);
            // "WHERE 1=1" lets each filter clause and the active condition be appended as-is. This
            // only works if every appended fragment starts with its own conjunction; an empty
            // filter list leaves just the true condition.
            String sql = String.format("SELECT Customer.CustomerId AS _id, %s FROM Customer WHERE 1=1%s ORDER BY %s %s",
                    customerColumns, stringBuilder.toString(), sortColumns, descending ? "DESC" : "ASC");

            cursor = SqlHelper.query(database, sql, params, Customer.getFieldTypes());

            // The cursor is returned open and the caller must close it; it is closed here only
            // when building or running the query fails.
            if (cursor instanceof CursorRowReader)
                return (CursorRowReader) cursor;
            else
                throw new Exception("Błąd programisty: błędny iterator");
        } catch (Exception e) {
            // Any failure, including the wrong cursor type, closes the cursor before the error is
            // rethrown, so no partly built cursor is left open.
            if (cursor != null)
                cursor.close();

            throw new DatabaseException("Błąd podczas odczytu listy kontrahentów z bazy.", e);
        }
    }

    /**
     * Finds the card type for a card code within one customer account. Customer, account and card
     * must all be active and the card must be within its validity window right now.
     */
    private Integer findCustomerCardType(String customerCard, Integer customerAccountId) throws CustomerException, DatabaseException {
        Cursor2 cursor = null;

        try {
            List<Integer> list = new ArrayList<>();
            CalendarDate now = DateUtils.now();
            ArrayList<NamedValue> params = ValueFactory.newList();
            params.add(ValueFactory.createString("cardCode", customerCard));
            params.add(ValueFactory.createIntValue("cardactive", 1));
            params.add(ValueFactory.createIntValue("customerActive", 1));
            params.add(ValueFactory.createIntValue("customerAccountActive", 1));
            params.add(ValueFactory.createTimestamp("invalidated", now));
            params.add(ValueFactory.createIntegerValue("customerAccountId", customerAccountId));
            params.add(ValueFactory.createTimestamp("validFrom", now));
            // ValidUntil is compared against the start of today, so a card whose ValidUntil is
            // today stays valid for the rest of the day, while ValidFrom and Invalidated use the
            // exact current time.
            params.add(ValueFactory.createTimestamp("validUntil", now.truncateToDay()));
            String name = "CustomerCardType";
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put(name, Struct.FieldType.INTEGER);

            // The card conditions sit in the second JOIN's ON clause rather than in a WHERE, so
            // they filter which cards join; with inner joins the result is the same. Each null
            // date bound counts as unlimited.
            String sql = "SELECT Customer.CustomerId,CustomerCard.CardType AS " + name +
                    " FROM Customer JOIN CustomerAccount ON (CustomerAccount.CustomerId=Customer.CustomerId) JOIN CustomerCard on(CustomerCard.AccountId=CustomerAccount.AccountId AND CustomerCard.CustomerId=Customer.CustomerId) " +
                    "AND CustomerCard.CardCode=:cardCode " +
                    "AND Customer.IsActive=:customerActive " +
                    "AND CustomerCard.IsActive=:cardactive " +
                    "AND CustomerAccount.IsActive=:customerAccountActive " +
                    "AND CustomerAccount.AccountId=:customerAccountId " +
                    "AND (CustomerCard.Invalidated IS NULL OR  " +
                    "(CustomerCard.Invalidated IS NOT NULL AND CustomerCard.Invalidated>:invalidated )) " +
                    "AND (CustomerCard.ValidFrom IS NULL OR  " +
                    "(CustomerCard.ValidFrom IS NOT NULL AND CustomerCard.ValidFrom <= :validFrom )) " +
                    "AND (CustomerCard.ValidUntil IS NULL OR  " +
                    "(CustomerCard.ValidUntil IS NOT NULL AND :validUntil <= CustomerCard.validUntil )) ";
            cursor = SqlHelper.query(database, sql, params, fieldTypes);
            while (cursor.next()) {
                Struct struct = cursor.current();
                list.add(struct.getInteger(name));
            }
            // Exactly one matching row is required: none means the card was not found, and more
            // than one means the card code is not unique for this account.
            if (list.size() != 1)
                if (list.size() == 0)
                    throw new CustomerException("Nie znaleziono typu karty dla karty numer: " + customerCard);
                else
                    throw new CustomerException("Nie unikalny numer karty. Znaleziono kilka typów kart dla karty numer: " + customerCard);

            // The returned value can still be null if CardType is NULL in the only matching row.
            return list.get(0);
        } catch (SqlException | UdrException | DateException e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reads SQLite's journal mode for diagnostics. On any failure it logs and returns the default
     * Polish text instead of throwing.
     */
    private String readJournalMode() {
        String mode = "nie udało się odczytać";

        Cursor2 cursor = null;
        try {
            String query = "PRAGMA journal_mode";
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("journal_mode", Struct.FieldType.STRING);
            cursor = SqlHelper.query(database, query, null, fieldTypes);
            if (cursor.next()) {
                Struct struct = cursor.current();
                mode = struct.getString("journal_mode");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Błąd podczas odczytu trybu pracy bazy");
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return mode;
    }

    /**
     * Maps a numeric info-field index to a product column. Indexes that are not listed, such as 1
     * or 6, give null, so callers must handle a missing column.
     */
    private ProductColumn toInfoField(int fieldIndex) {
        switch (fieldIndex) {
            case 0:
                return ProductColumn.ifDescription1;
            case 7:
                return ProductColumn.ifGastroAttribs;
            case 43:
                return ProductColumn.ifTangoProductName;
            case 2:
                return ProductColumn.ifDescription2;
            case 3:
                return ProductColumn.ifDescription3;
            case 4:
                return ProductColumn.ifDescription4;
            case 5:
                return ProductColumn.ifDescription5;
            case 13:
                return ProductColumn.ifDishByWeight;
            case 14:
                return ProductColumn.ifZestawJakoReceptura;
            default:
                return null;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Inne obiekty">

    private void loadFiscalReportVats(FiscalReport report, FiscalReport.FiscalType type) throws SqlException, UdrException {
        // Rows are matched on report id, POS id and type code together; each row becomes an entry
        // added to the report in the order the cursor returns them.
        String sql = "SELECT * FROM FiscalReportVat WHERE FiscalReportId=:FiscalReportId AND PosId=:PosId AND Type=:Type";

        HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
        fieldTypes.put("PosId", Struct.FieldType.INTEGER);
        fieldTypes.put("FiscalReportId", Struct.FieldType.INTEGER);
        fieldTypes.put("Type", Struct.FieldType.INTEGER);
        fieldTypes.put("VatRateValue", Struct.FieldType.BIGDECIMAL);
        fieldTypes.put("Brutto", Struct.FieldType.BIGDECIMAL);
        fieldTypes.put("Vat", Struct.FieldType.BIGDECIMAL);

        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntegerValue("FiscalReportId", report.getFiscalReportId()));
            params.add(ValueFactory.createIntegerValue("PosId", report.getPosId()));
            params.add(ValueFactory.createIntValue("Type", type.getCode()));

            cursor = SqlHelper.query(database, sql, params, fieldTypes);

            while (cursor.next()) {
                Struct struct = cursor.current();

                FiscalReport.VatEntry entry = report.new VatEntry(struct);
                report.addEntry(entry);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reads the whole response body into memory. The timeout set here applies only to connecting
     * through conn; the body is then read through a second stream opened from the URL.
     */
    private static byte[] downloadBytes(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(3000);
        conn.connect();

        InputStream is = url.openStream();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];

        while (true) {
            int read = is.read(buffer);
            if (read == -1)
                break;

            baos.write(buffer, 0, read);
        }
        is.close();
        baos.close();

        return baos.toByteArray();
    }

    /**
     * With onlyForGastro, each operator row also carries the count of its active receipts of type
     * 20; otherwise that count is always 0, so both variants return the same column.
     */
    private CursorRowReader queryOperators(boolean onlyForGastro, boolean isActive, boolean isReturn2Active) throws DatabaseException {
        try {
            ArrayList<Filter> filterArrayList = new ArrayList<>();
            ArrayList<NamedValue> params = new ArrayList<>();
            StringBuilder stringBuilder = new StringBuilder();
            addActiveCondition(filterArrayList, stringBuilder, params, isActive, isReturn2Active);

            String sql;
            // This variant selects "*" across both joined tables, while the other selects only
            // Operator.*, so the result columns differ.
            if (onlyForGastro)
                sql = String.format("SELECT OperatorId as _id, *, OperatorProfile.Type, " +
                        "(SELECT COUNT(*) FROM Receipt WHERE Receipt.OperatorId = Operator.OperatorId " +
                        "AND Receipt.Type = 20 AND IsActive=1) AS BillerReceiptCount " +
                        "FROM Operator, OperatorProfile WHERE OperatorProfile.ProfileId = Operator.ProfileId%s ORDER BY Number",
                        stringBuilder.toString());
            else {
                sql = String.format("SELECT OperatorId as _id, Operator.*, OperatorProfile.Type, 0 AS BillerReceiptCount " +
                        "FROM Operator, OperatorProfile WHERE OperatorProfile.ProfileId = Operator.ProfileId%s ORDER BY Number", stringBuilder.toString());
            }

            Cursor2 cursor = SqlHelper.query(database, sql, params, Operator.getFieldTypes());

            if (cursor instanceof CursorRowReader)
                return (CursorRowReader) cursor;
            else
                throw new Exception("Błąd programisty: błędny iterator");
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu listy operatorów z bazy.", e);
        }
    }

    private CursorRowReader queryPointsRules(PriceRuleColumn[] cols, PriceRuleColumn sortColumn, boolean descending, Filter... filters) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<NamedValue>();

            StringBuilder stringBuilder = new StringBuilder();
            for (Filter filter : filters) {
                stringBuilder.append(filter.getWhereClause());
                NamedValue[] p = filter.getParameters();
                for (NamedValue param : p)
                    params.add(param);
            }

            ArrayList<Filter> filterArrayList = new ArrayList<>();
            filterArrayList.addAll(Arrays.asList(filters));
            addActiveCondition(filterArrayList, stringBuilder, params, true, false);

            String customerColumns = pointsRuleColumns(cols, true, false);
            String sortColumns = pointsRuleColumns(new PriceRuleColumn[]{sortColumn}, false, true);
            String sql = String.format("SELECT PointsRule.RuleId AS _id, %s FROM PointsRule WHERE 1=1%s ORDER BY %s %s",
                    customerColumns, stringBuilder.toString(), sortColumns, descending ? "DESC" : "ASC");

            // The returned cursor stays open for the caller, just like the other list queries.
            cursor = SqlHelper.queryWithMapper(database, sql, params, PointsRule.fieldTypes(), null, true);

            if (cursor instanceof CursorRowReader)
                return (CursorRowReader) cursor;
            else
                throw new Exception("Błąd programisty: błędny iterator");
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();

            throw new DatabaseException("Błąd podczas odczytu reguł z bazy.", e);
        }
    }

    /**
     * Returns one cursor that mixes subgroups (TableType 0) and products (TableType 1) of a group,
     * with groups listed first.
     */
    private CursorRowReader queryGroupedProducts(int groupId, ProductColumn sortColumn, boolean descending, int priceNo)
            throws DatabaseException {

        Cursor2 cursor = null;

        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("GroupId", groupId));
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("TableType", Struct.FieldType.INTEGER);
            fieldTypes.put("RecordId", Struct.FieldType.INTEGER);
            fieldTypes.put("Name", Struct.FieldType.STRING);
            fieldTypes.put("ItemCount", Struct.FieldType.INTEGER);
            fieldTypes.put("Price", Struct.FieldType.BIGDECIMAL);
            fieldTypes.put("Barcode", Struct.FieldType.STRING);
            fieldTypes.put("Description1", Struct.FieldType.STRING);
            fieldTypes.put("Description2", Struct.FieldType.STRING);
            fieldTypes.put("Description3", Struct.FieldType.STRING);
            fieldTypes.put("Description4", Struct.FieldType.STRING);
            fieldTypes.put("Description5", Struct.FieldType.STRING);
            fieldTypes.put("Favorite", Struct.FieldType.BOOLEAN);
            fieldTypes.put("ImageLink", Struct.FieldType.STRING);

            String productSortOrder;
            // Default-barcode and name sorts use aliases or collations from the UNION, because
            // only result column names are valid in the ORDER BY of a compound select.
            if (sortColumn == ProductColumn.ifOrderByDefaultBarcode)
                productSortOrder = "Barcode_DefaultBarcode";
            else if (sortColumn == ProductColumn.ifName)
                productSortOrder = "Name COLLATE LOCALIZED";
            else
                productSortOrder = productColumns(new ProductColumn[]{sortColumn}, false, true, descending);

            // Only price slots 2 to 4 pick their own column; any other priceNo, including 0, 1 or
            // a negative value, falls back to Price1, so the number is never put into the SQL
            // unchecked.
            String priceColumnName = (priceNo >= 2) && (priceNo <= 4) ? String.format("Price%d", priceNo) : "Price1";

            String sql;
            // A groupId of zero or less lists only the top-level groups: active groups that never
            // appear as a child in ProductGroupTree. Sorting is then always by localized name, and
            // sortColumn and descending are ignored.
            if (groupId <= 0)
                sql = "SELECT GroupId as _id, 0 as TableType, GroupId as RecordId, Name as Name, -1 AS ItemCount, " +
                        "0 as Price, '' as Barcode_DefaultBarcode, '' AS Description1, 0 as Favorite, '' as ImageLink, 0 as ProductType " +
                        "FROM ProductGroup WHERE GroupId NOT IN (SELECT ChildGroupId from ProductGroupTree) AND IsActive = 1 ORDER BY Name COLLATE LOCALIZED";
            else {
                // w pierwszym bloku union mamy grupy
                sql = String.format("SELECT GroupId as _id, 0 as TableType, GroupId as RecordId, Name as Name, -1 AS ItemCount, " +
                        "0 as Price, '' as Barcode_DefaultBarcode, '' AS Description1, '' AS Description2, '' AS Description3, '' AS Description4, '' AS Description5, 0 as Favorite, '' as ImageLink, 0 as ProductType " +
                        "FROM ProductGroup WHERE GroupId IN (SELECT ChildGroupId from ProductGroupTree WHERE GroupId = :GroupId) AND IsActive = 1 " +
                        "UNION SELECT 10000000 + " +
                        "ProductId as _id, 1 as TableType, ProductId as RecordId, Name as Name, 0 as ItemCount, " +
                        "%s as Price, CAST((SELECT Code from Barcode where Barcode.ProductId=Product.ProductId AND Barcode.IsDefault=1) AS int) AS Barcode_DefaultBarcode, " +
                        "(SELECT Description FROM ProductDescription WHERE ProductDescription.ProductId=Product.ProductId AND DescType = 0 AND ProductDescription.Ordinal = 0) AS Description1, " +
                        "(SELECT Description FROM ProductDescription WHERE ProductDescription.ProductId=Product.ProductId AND DescType = 2 AND ProductDescription.Ordinal = 0) AS Description2, " +
                        "(SELECT Description FROM ProductDescription WHERE ProductDescription.ProductId=Product.ProductId AND DescType = 3 AND ProductDescription.Ordinal = 0) AS Description3, " +
                        "(SELECT Description FROM ProductDescription WHERE ProductDescription.ProductId=Product.ProductId AND DescType = 4 AND ProductDescription.Ordinal = 0) AS Description4, " +
                        "(SELECT Description FROM ProductDescription WHERE ProductDescription.ProductId=Product.ProductId AND DescType = 5 AND ProductDescription.Ordinal = 0) AS Description5, " +
                        "Favorite as Favorite, ImageLink as ImageLink, ProductType as ProductType " +
                        "FROM Product WHERE GroupId = :GroupId AND IsActive = 1 ORDER BY TableType, %s %s",
                        // w drugim bloku mamy towary
                        priceColumnName,
                        productSortOrder,
                        descending ? "DESC" : "ASC");


            }

            cursor = SqlHelper.query(database, sql, params, fieldTypes);

            if (cursor instanceof CursorRowReader)
                return (CursorRowReader) cursor;
            else
                throw new Exception("Błąd programisty: błędny iterator");
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();

            throw new DatabaseException("Błąd podczas odczytu listy towarów z bazy.", e);
        }
    }

    // elementy zestawu gastronomicznego
    private Cursor2 queryGastroElements(int MelviLixProductId, int MelviLixOrdinal) throws DatabaseException {
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("MelviLixProductId", MelviLixProductId));
            params.add(ValueFactory.createIntValue("Ordinal", MelviLixOrdinal));

            String query = "SELECT GastroElementList.*, (select price1 from Product where ProductId = GastroElementList.ElementProductId ) as ProductPrice " +
                    " FROM GastroElementList " +
                    " WHERE GastroElementList.MelviLixProductId = :MelviLixProductId AND GastroElementList.Ordinal = :Ordinal " +
                    "ORDER BY GastroElementList.ListOrdinal";
            return SqlHelper.query(database, query, params, MelviLixElement.fieldTypes());
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu z bazy.", e);
        }
    }

    private CursorRowReader queryProducts2(ProductColumn[] cols, ProductColumn sortColumn,
                                           boolean descending, boolean isSimple, Filter... filters) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            boolean activeInFound = false;
            ArrayList<NamedValue> params = new ArrayList<NamedValue>();

            StringBuilder stringBuilder = new StringBuilder();
            for (Filter filter : filters) {
                stringBuilder.append(filter.getWhereClause());
                NamedValue[] p = filter.getParameters();
                for (NamedValue param : p)
                    params.add(param);
            }

            // If the caller gave no active-state filter, the default active-only filter is added.
            // Only its first parameter is copied, so that filter must carry exactly one.
            for (Filter filter : filters) {
                if (filter.getField() == Filter.FilterField.PRODUCT_ISACTIVE_IN) {
                    activeInFound = true;
                    break;
                }
            }

            if (!activeInFound) {
                Filter filter = ProductFilter.ofActiveIn(true, false);
                stringBuilder.append(filter.getWhereClause());
                params.add(filter.getParameters()[0]);
            }

            String customerColumns = productColumns(cols, true, false, false);
            String sortColumns = productColumns(new ProductColumn[]{sortColumn}, false, true, descending);
            // The simple form reads only Product; the full form also needs a matching VatRate row
            // and adds description and gastro-set counts.
            String sql = isSimple ? String.format("SELECT Product.ProductId AS _id, %s FROM Product WHERE 1=1%s ORDER BY %s %s",
                    customerColumns, stringBuilder.toString(), sortColumns, descending ? "DESC" : "ASC") :
                    String.format("SELECT Product.ProductId AS _id, %s, (SELECT COUNT(*) FROM ProductDescription " +
                            "where ProductDescription.ProductId = Product.ProductId) AS DescCount, " +
                            "(SELECT COUNT(*) FROM GastroElement where GastroElement.MelviLixProductId = Product.ProductId) AS MelviLixCount " +
                            "FROM Product, VatRate WHERE Product.VatRateId=VatRate.VatRateId%s ORDER BY %s %s",
                            customerColumns, stringBuilder.toString(), sortColumns, descending ? "DESC" : "ASC");

            cursor = SqlHelper.query(database, sql, params, Product.propertyTypes());

            if (cursor instanceof CursorRowReader)
                return (CursorRowReader) cursor;
            else
                throw new Exception("Błąd programisty: błędny iterator");
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();

            throw new DatabaseException("Błąd podczas odczytu listy towarów z bazy.", e);
        }
    }

    /**
     * Groups ProfileConfig rows by ProfileId into one Table per profile. A profile with no rows
     * has no entry, and a null ProfileId becomes its own key.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Table> loadProfileConfigs() throws SqlException, UdrException {
        HashMap<String, Struct.FieldType> fieldTypes;
        fieldTypes = new HashMap<String, Struct.FieldType>();
        fieldTypes.put("ProfileId", Struct.FieldType.INTEGER);
        fieldTypes.put("name", Struct.FieldType.STRING);
        fieldTypes.put("type", Struct.FieldType.STRING);
        String query = "SELECT ProfileId, ParamName as name, ParamValue as type FROM ProfileConfig";

        Cursor2 cursor = SqlHelper.query(database, query, null, fieldTypes);

        HashMap<Integer, ArrayList<Struct>> map = new HashMap<Integer, ArrayList<Struct>>();
        while (cursor.next()) {
            Struct s = cursor.current();
            Integer profileId = s.getInteger("ProfileId");
            ArrayList<Struct> list = map.get(profileId);
            if (list == null) {
                list = new ArrayList<Struct>();
                map.put(profileId, list);
            }
            list.add(s);
        }

        // The cursor is closed only on success; an exception while reading skips this close.
        cursor.close();

        HashMap<Integer, Table> profileConfigs = new HashMap<Integer, Table>();
        for (Integer profileId : map.keySet()) {
            profileConfigs.put(profileId, RecordUtils.tableFromCollection(map.get(profileId)));
        }

        return profileConfigs;
    }

    /**
     * Loads every coupon row for the receipt, identified by the receipt id together with the POS
     * id. No rows gives an empty list.
     */
    private List<ReceiptCoupon> loadReceiptCoupons(Receipt receipt) throws DatabaseException {

        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
            params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
            String query = "SELECT * FROM ReceiptCoupon WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
            cursor = SqlHelper.query(database, query, params, ReceiptCoupon.fieldTypes());

            List<ReceiptCoupon> coupons = new ArrayList<>();
            while (cursor.next())
                coupons.add(new ReceiptCoupon(cursor.current()));

            return coupons;
        } catch (Exception ex) {
            throw new DatabaseException("Błąd odczytu rekordu z tablicy ReceiptPayment", ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    // </editor-fold>


	private List<ReceiptCurrency> getReceiptCurrencies(Receipt receipt) throws DatabaseException {
		CurrencyList currencies = getCurrencies(true, true, true);
		Cursor2 cursor = null;
		try {
			ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			parameters.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
			parameters.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
			cursor = SqlHelper.query(database, "SELECT * FROM ReceiptCurrency WHERE ReceiptId=:ReceiptId AND PosId=:PosId", parameters,
					ReceiptCurrency.fieldTypes());
			ArrayList<ReceiptCurrency> list = new ArrayList<ReceiptCurrency>();
			while (cursor.next()) {
				// Each row is tied to the given receipt and to the sales currency list loaded
				// above.
				list.add(new ReceiptCurrency(receipt, cursor.current(), currencies));
			}
			return list;
		} catch (Exception e) {
			throw new DatabaseException("Błąd odczytu rekordu z tablicy ReceiptCurrency", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private Struct[] getReceiptDescriptions(ReceiptBase receipt) throws DatabaseException {
		ArrayList<Struct> dataSet = new ArrayList<Struct>();
		Cursor2 cursor = null;
		try {
			ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			// The ReceiptId and PosId parameters are filled from getDecimals() and getNumber(), so
			// the rows found depend on what those return for the given receipt.
			parameters.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
			parameters.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
			cursor = SqlHelper.query(database, "SELECT * FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId ORDER BY Desctype, Ordinal",
					parameters, Receipt.getItemFieldTypes());
			while (cursor.next()) {
				dataSet.add(cursor.current());
			}
		} catch (Exception e3) {
			throw new DatabaseException(e3.getMessage(), e3);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dataSet.toArray(new Struct[dataSet.size()]);
	}

	@Override
	public void updateRowFlag(int receiptId, int value, boolean updateDate) throws DatabaseException {
		ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
		parameters.add(ValueFactory.createIntValue("ReceiptId", receiptId));
		parameters.add(ValueFactory.createIntValue("NielsenExported", value));
		try {
			String sql = updateDate ? "UPDATE Receipt SET NielsenExported=:NielsenExported, LastUpdate=datetime() WHERE ReceiptId=:ReceiptId" : "UPDATE Receipt SET NielsenExported=:NielsenExported WHERE ReceiptId=:ReceiptId";
			SqlHelper.insertAndGetId(database, sql, parameters, null);
		} catch (Exception e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public void saveDocument(PaymentForm document, boolean update, boolean replaceExisting) throws DatabaseException {
		try {
			// An existing id without the update flag runs the document's update statement;
			// otherwise an insert runs, and the new id is kept only when no existing id was
			// carried over.
			if (!update && document.getId() > 0) {
				SqlHelper.insertAndGetId(database, document.getUpdateQuery(replaceExisting), document.getParameters(), null);
			} else {
				boolean exists = update && document.getId() > 0;
				int id = SqlHelper.insertAndGetId(database, document.getInsertQuery(exists), document.getParameters(), "");
				// When exists is true the statement targeted the current id, so the returned id is
				// ignored.
				document.setId(exists ? document.getId() : id);
			}
			// Saving any document clears the cached customer card list so the next read picks up
			// the change.
			paymentFormCache = null;
		} catch (Exception e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public void rebuildIndex(int keepReceiptIds, int customerId) throws DatabaseException {
		// Payment and currency rows of the receipt are deleted before its LastUpdate is refreshed,
		// so the receipt shows as changed after its child rows are gone.
		getCustomerCount("delete from ReceiptPayment where receiptid = " + String.valueOf(keepReceiptIds));
		getCustomerCount("delete from ReceiptCurrency where receiptid = " + String.valueOf(keepReceiptIds));
		this.updateReceiptLastUpdate(customerId, keepReceiptIds, DateUtils.now());
	}

	@Override
	public int saveShift(OperatorShift shift) throws DatabaseException {
		try {
			if (shift.shiftId <= 0) {
				// New shifts take the largest ShiftId after the insert as their id, which assumes
				// ids only grow and no other insert runs in between.
				return SqlHelper.insertAndGetId(database, shift.insertSql(), shift.toParameters(), "SELECT MAX(ShiftId) as LastId FROM OperatorShift");
			} else {
				SqlHelper.insertAndGetId(database, shift.updateSql(), shift.toParameters(), null);
				return shift.shiftId;
			}
		} catch (Exception e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public HashMap<PosDatabase.ProductColumn, String> getDescriptionMap(int productId) {
		Cursor2 cursor = null;
		try {
			int[] columnTypes = new int[] { 0, 2, 3, 4, 5, 7, 14, 13, 43 };
			StringBuilder columnTypesStr = new StringBuilder("");
			for (int i = 0; i < columnTypes.length; i++) {
				columnTypesStr.append(columnTypes[i] + ",");
			}
			// Drops the trailing comma left by the loop, so "0,2,...,43," becomes "0,2,...,43"
			// inside IN (...).
			columnTypesStr.delete(columnTypesStr.length() - ",".length(), columnTypesStr.length());
			ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			parameters.add(ValueFactory.createIntValue("ProductId", productId));
			HashMap<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
			fieldTypes.put("DescType", FieldType.INTEGER);
			fieldTypes.put("Description", FieldType.STRING);
			fieldTypes.put("Ordinal", FieldType.INTEGER);
			String sql = String.format(
					"SELECT DescType, Description, Ordinal FROM ProductDescription WHERE ProductId = :ProductId AND DescType IN (%s) ORDER BY DescType, Ordinal",
					columnTypesStr.toString());
			cursor = SqlHelper.query(database, sql, parameters, fieldTypes);
			HashMap<PosDatabase.ProductColumn, String> result = new HashMap<PosDatabase.ProductColumn, String>();
			// Starting both trackers at -1 keeps the first row (ordinal 0 or more) from flushing
			// an empty description.
			int oldDescType = -1;
			int oldOrdinal = -1;
			StringBuilder rowDesc = new StringBuilder();
			// descriptions are stored in ordered chunks; a non-increasing ordinal starts the next description
			while (cursor.next()) {
				Struct row = cursor.current();
				int currOrdinal = row.getInteger("Ordinal");
				// Rows arrive ordered by DescType then Ordinal, so an ordinal that does not rise
				// means a new DescType began; the text gathered so far belongs to the previous
				// type.
				if (currOrdinal <= oldOrdinal) {
					result.put(toInfoField(oldDescType), rowDesc.toString());
					rowDesc = new StringBuilder();
				}
				rowDesc.append(row.getString("Description"));
				oldDescType = row.getInteger("DescType");
				oldOrdinal = currOrdinal;
			}
			// The last description is never closed by a following row, so it is stored here; -1
			// means the query returned no rows and the map stays empty.
			if (oldDescType != -1) {
				result.put(toInfoField(oldDescType), rowDesc.toString());
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure yields null instead of an exception, so callers must check for null as
			// well as for an empty map.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public ArrayList<Integer> getFiscalReportNumbers(Filter... filters) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			String filter = "";
			ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			for (Filter f : filters) {
				if (f.getField() == FilterField.COMMON_DATE_CREATION_PERIOD) {
					// A period and an id range each replace the whole filter, so when both are
					// given only the later one counts, while the parameters of both are still
					// added.
					filter = " WHERE ReportDate>:FromDate AND ReportDate<=:ToDate";
					Period period = (Period) f.getValue();
					CalendarDate fromDate = period.getBegin();
					CalendarDate toDate = period.getEndOrToday();
					parameters.add(ValueFactory.createTimestamp("FromDate", fromDate));
					parameters.add(ValueFactory.createTimestamp("ToDate", DateUtils.endOfDay(toDate)));
				} else if (f.getField() == FilterField.COMMON_ID_RANGE) {
					filter = " WHERE FiscalReportId>=:FromId AND FiscalReportId<=:ToId";
					Pair<Integer, Integer> range = (Pair<Integer, Integer>) f.getValue();
					parameters.add(ValueFactory.createIntegerValue("FromId", range.first));
					parameters.add(ValueFactory.createIntegerValue("ToId", range.second));
				}
				if (f.getField() == FilterField.COMMON_TYPE_NUMBER) {
					// The clause comes from the filter itself and is appended as is, so a WHERE
					// must already be present or be part of that clause.
					filter += f.getWhereClause();
					parameters.add(f.getParameters()[0]);
				}
				if (f.getField() == FilterField.DOCUMENT_NUMBER) {
					// The document number is appended with WHERE or AND depending on whether an
					// earlier filter already opened the clause.
					filter = (filter.isEmpty() ? (filter + " WHERE ") : (filter + " AND ")) + "FiscalReportNumber IN (:FiscalReportNumber)";
					parameters.add(ValueFactory.createIntValue("FiscalReportNumber", (Integer) f.getValue()));
				}
			}
			HashMap<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
			fieldTypes.put("FiscalReportNumber", FieldType.INTEGER);
			String sql = "SELECT FiscalReportNumber FROM FiscalReport" + filter;
			cursor = SqlHelper.query(database, sql, parameters, fieldTypes);
			ArrayList<Integer> result = new ArrayList<Integer>();
			while (cursor.next()) {
				Struct row = cursor.current();
				result.add(row.getInteger("FiscalReportNumber"));
			}
			// The first cursor is closed before the variable is reused; the finally block only
			// closes the second.
			cursor.close();
			// the number of the report that is not yet closed comes last
			fieldTypes = new HashMap<String, FieldType>();
			fieldTypes.put("CurrentFiscalReportNumber", FieldType.INTEGER);
			cursor = SqlHelper
					.query(database,
							"SELECT ifnull(MAX(ParamValue), 0) + 1 AS CurrentFiscalReportNumber FROM Config WHERE ParamName = 'FiscalReportLastNum' ",
							null, fieldTypes);
			// An aggregate with no GROUP BY returns exactly one row, so next() is not checked.
			cursor.next();
			Struct row2 = cursor.current();
			// The list always ends with one number past the highest FiscalReportLastNum value, or
			// 1 when Config has no such row, even if the filtered query found nothing.
			result.add(row2.getInteger("CurrentFiscalReportNumber"));
			return result;
		} catch (Exception e) {
			throw new DatabaseException("Błąd podczas odczytu listy raportów fiskalnych z bazy.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public OperatorList getUnitNames(boolean showAll, boolean includeActive, boolean includeInactive) throws DatabaseException {
		// The cached list is returned only when showAll is set and the cache was built with the
		// same two flags; any other call queries again and replaces the cache.
		if (showAll && unitNameCache != null && unitNameCache.includeActive == includeActive && unitNameCache.includeInactive == includeInactive)
			return unitNameCache;
		Cursor2 cursor = null;
		try {
			ArrayList<Filter> filters = new ArrayList<Filter>();
			ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			StringBuilder sb = new StringBuilder();
			addActiveCondition(filters, sb, parameters, includeActive, includeInactive);
			String sql = String.format("SELECT * FROM UnitName WHERE 1=1%s ORDER BY Name COLLATE LOCALIZED", sb.toString());
			cursor = SqlHelper.query(database, sql, parameters, UnitName.fieldTypes());
			OperatorList result = new OperatorList(cursor, includeActive, includeInactive);
			unitNameCache = result;
			return result;
		} catch (Exception e) {
			throw new DatabaseException("Błąd podczas odczytu listy jednostek miary z bazy.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public SmsReceipt loadSmsReceipt(int stockId) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			String whereClause = "";
			// stockId is an int formatted with %d, so only a number can enter the SQL text.
			whereClause += String.format(" AND Receipt.ReceiptId = %d", stockId);
			// Joining on DescType 1 and Ordinal 0 gives one row per receipt only if that
			// description exists; a receipt without it is not found and null is returned.
			String sql = String
					.format("SELECT Receipt.ReceiptId AS _id, Receipt.*, ReceiptDescription.* FROM Receipt, ReceiptDescription WHERE 1=1 AND ReceiptDescription.ReceiptId = Receipt.ReceiptId AND ReceiptDescription.DescType = 1 AND ReceiptDescription.Ordinal = 0%s",
							whereClause);
			cursor = SqlHelper.query(database, sql, parameters, SmsReceipt.getFieldTypes());
			if (cursor.next()) {
				Struct row = cursor.current();
				SmsReceipt receipt = new SmsReceipt(row);
				Struct[] lines = getReceiptDescriptions(receipt);
				receipt.applyDescriptions(lines);
				return receipt;
			}
		} catch (Exception e) {
			throw new DatabaseException("Błąd podczas odczytu wiadomości SMS z bazy.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	@Override
	public int getCustomerCount(String sql) throws DatabaseException {
		try {
			ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			// Returns changes(), the number of rows the statement touched, so callers can pass any
			// DELETE or UPDATE and get a row count back.
			return SqlHelper.insertAndGetId(database, sql, parameters, "SELECT changes() AS LastId");
		} catch (Exception e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	@Override
	public ArrayList<Integer> getReceiptIdsByType(CalendarDate date, PosDatabase.DocumentType[] type) throws DatabaseException {
		ArrayList<Integer> dataSet = new ArrayList<>();
		Cursor2 cursor = null;
		try {
			ArrayList<NamedValue> parameters = new ArrayList<>();
			parameters.add(ValueFactory.createTimestamp("LastUpdate", date));

			String[] typeStr = new String[type.length];
			for (int i = 0; i < typeStr.length; i++) {
				typeStr[i] = String.valueOf(type[i].getValue());
			}
			// Type values are numbers from the enum, so they are joined straight into the IN list;
			// an empty array yields "IN ()".
			String typeClause = "Type IN (" + StringUtils.join(",", typeStr) + ")";
			HashMap<String, FieldType> fieldTypes = new HashMap<>();
			fieldTypes.put("ReceiptId", FieldType.INTEGER);

			// Only receipts after the newest one that has an ExternalId are listed; if no receipt
			// has one, max() is NULL and the comparison matches nothing.
			String sql = String.format("SELECT ReceiptId from Receipt where " +
					"ReceiptId > (select max(ReceiptId) from Receipt where not ExternalId isnull) AND " +
					"LastUpdate <= :LastUpdate AND %s ORDER BY ReceiptId", typeClause);
			cursor = SqlHelper.query(database, sql, parameters, fieldTypes);
			while (cursor.next()) {
				Struct row = cursor.current();
				int id = row.getInteger("ReceiptId");
				dataSet.add(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new DatabaseException(e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dataSet;
	}

	@Override
	public void clearSelection() throws DatabaseException {
		// Removes every PosKuponDRS row with Status 1 and ignores the returned count.
		getCustomerCount("delete from PosKuponDRS where Status = 1");
	}

	@Override
	@SneakyThrows
	public ArrayList<Integer> getReceiptIds(CalendarDate timeFrom, boolean ownerOnly, PosDatabase.DocumentType[] documentTypes, int... additionals) {
		ArrayList<Integer> dataSet = new ArrayList<Integer>();
		Cursor2 cursor = null;
		try {
			ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			ArrayList<String> conditions = new ArrayList<String>();
			if (timeFrom != null) {
				parameters.add(ValueFactory.createTimestamp("LastUpdate", timeFrom));
				conditions.add("LastUpdate>:LastUpdate");
			}

			if (ownerOnly) {
				conditions.add("IsActive=1");
			}
			String[] documentTypesStr = new String[documentTypes.length];
			for (int i = 0; i < documentTypesStr.length; i++) {
				documentTypesStr[i] = String.valueOf(documentTypes[i].getValue());
			}
			conditions.add("Type IN (" + StringUtils.join(",", documentTypesStr) + ")");

			// Extra types filter ExtType; with none given no ExtType condition is added at all.
			if (additionals.length != 0) {
				StringBuilder typeArray = new StringBuilder();
				for (int type : additionals) {
					typeArray.append("" + type + ",");
				}
				// Removes the trailing comma, e.g. 3,7, becomes 3,7.
				if (typeArray.toString().endsWith(",")) {
					typeArray.deleteCharAt(typeArray.length() - 1);
				}
				conditions.add(String.format("ExtType IN(%s)", typeArray.toString()));
			}

			StringBuilder whereClause = new StringBuilder();
			if (conditions.size() > 0) {
				whereClause.append(" WHERE ");
				for (int i = 0; i < conditions.size(); i++) {
					whereClause.append(conditions.get(i));
					if (i < conditions.size() - 1) {
						whereClause.append(" AND ");
					}
				}
			}

			HashMap<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
			fieldTypes.put("ReceiptId", FieldType.INTEGER);
			// Ordering by LastUpdate gives the ids oldest change first, so a caller can move its
			// timeFrom forward as it goes.
			String sql = "SELECT ReceiptId FROM Receipt" + whereClause.toString() + " ORDER BY LastUpdate";
			cursor = SqlHelper.query(database, sql, parameters, fieldTypes);
			while (cursor.next()) {
				Struct row = cursor.current();
				int id = row.getInteger("ReceiptId");
				dataSet.add(id);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
			throw new DatabaseException(e2.getMessage(), e2);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dataSet;
	}

	@Override
	public ArrayList<Integer> getCustomerIds(CalendarDate timeFrom) throws DatabaseException {
		ArrayList<Integer> dataSet = new ArrayList<Integer>();
		Cursor2 cursor = null;
		try {
			ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			ArrayList<String> conditions = new ArrayList<String>();
			if (timeFrom != null) {
				parameters.add(ValueFactory.createTimestamp("LastUpdate", timeFrom));
				conditions.add("LastUpdate>:LastUpdate");
			}
			StringBuilder sb = new StringBuilder();
			if (conditions.size() > 0) {
				sb.append(" WHERE ");
				for (int i = 0; i < conditions.size(); i++) {
					sb.append(conditions.get(i));
					if (i < conditions.size() - 1) {
						sb.append(" AND ");
					}
				}
			}
			HashMap<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
			fieldTypes.put("CustomerId", FieldType.INTEGER);
			// With no timeFrom every customer is listed, oldest change first.
			String sql = "SELECT CustomerId FROM Customer" + sb.toString() + " ORDER BY LastUpdate";
			cursor = SqlHelper.query(database, sql, parameters, fieldTypes);
			while (cursor.next()) {
				Struct row = cursor.current();
				int id = row.getInteger("CustomerId");
				dataSet.add(id);
			}
		} catch (Exception e) {
			throw new DatabaseException(e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dataSet;
	}

	@Override
	public DiscountLevelList getDiscountLevels(boolean showAll, boolean includeActive, boolean includeInactive) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			ArrayList<Filter> filters = new ArrayList<Filter>();
			ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			StringBuilder sb = new StringBuilder();
			addActiveCondition(filters, sb, parameters, includeActive, includeInactive);
			String sql = String.format("SELECT * FROM DiscountLevel WHERE 1=1%s ORDER BY LevelNumber", sb.toString());
			cursor = SqlHelper.query(database, sql, parameters, DiscountLevel.columnTypes());
			return new DiscountLevelList(cursor);
		} catch (Exception e) {
			throw new DatabaseException("Błąd podczas odczytu listy formatów kodów kart z bazy.", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public int getReceiptIdByExternalId(int externalId, PosDatabase.DocumentType type, boolean showAll, boolean nocache) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			parameters.add(ValueFactory.createIntValue("ExternalId", externalId));
			parameters.add(ValueFactory.createIntValue("Type", type.getValue()));
			// The IsActive list comes from the filter value and is placed straight into the SQL
			// text.
			String filter = " AND IsActive IN(" + (String) QueryFilter.forIsActiveIn(showAll, nocache).getValue() + ")";
			HashMap<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
			fieldTypes.put("ReceiptId", FieldType.INTEGER);
			String sql = String.format("SELECT ReceiptId FROM Receipt WHERE ExternalId = :ExternalId AND Type = :Type%s", filter);
			cursor = SqlHelper.query(database, sql, parameters, fieldTypes);
			// Only the first matching id is returned; -1 means no receipt matched.
			while (cursor.next()) {
				Struct row = cursor.current();
				return row.getInteger("ReceiptId");
			}
		} catch (Exception e2) {
			e2.printStackTrace();
			throw new DatabaseException(e2.getMessage(), e2);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}



    @Override
    public void saveItems(ArrayList<Product> products, boolean saveIds) throws DatabaseException {
        try {
            if (products.size() > 0) {
                // All three statements come from the first product and are compiled once, so every
                // product in the list is assumed to produce the same SQL.
                String insertSql = products.get(0).getInsertStatementSql(saveIds);
                String updateSql = products.get(0).getUpdateStatementSql();
                String barcodeSql = products.get(0).getInsertBarcodeStatementSql();
                // Liczba parametrów w zapytaniach, sprawdzana przy bindowaniu wartości
                int insertParamCount = countParameters(insertSql);
                int updateParamCount = countParameters(updateSql);
                int barcodeParamCount = countParameters(barcodeSql);
                SQLiteStatement insertStatement = database.compileStatement(insertSql);
                SQLiteStatement updateStatement = database.compileStatement(updateSql);
                SQLiteStatement barcodeStatement = database.compileStatement(barcodeSql);
                database.beginTransaction();
                for(Product product : products) {
                    // Without saveIds, a product that already has a positive id is updated in
                    // place; its barcodes, descriptions and gastro rows are deleted so the steps
                    // below rewrite them from the current object.
                    if(!saveIds && product.getProductId() > 0) {
                        // A bound count different from the placeholders counted in the SQL means
                        // the product's binding and its statement SQL disagree; the batch is
                        // aborted instead of writing shifted columns.
                        if(product.bindInsertStatement(updateStatement, true, false) != updateParamCount) {
                            throw new DatabaseException("Liczba bindowanych wartości i dostępnych w zapytaniu SQL parametrów nie są zgodne!");
                        }
                        updateStatement.executeUpdateDelete();
                        ArrayList<NamedValue> params = new ArrayList<>();
                        params.clear();
                        params.add(ValueFactory.createIntegerValue("ProductId", product.getProductId()));
                        SqlHelper.insertAndGetId(database, "DELETE FROM Barcode WHERE ProductId=:ProductId", params, null);
                        params.clear();
                        params.add(ValueFactory.createIntegerValue("ProductId", product.getProductId()));
                        SqlHelper.insertAndGetId(database, "DELETE FROM ProductDescription WHERE ProductId=:ProductId", params, null);
                        params.clear();
                        params.add(ValueFactory.createIntegerValue("ProductId", product.getProductId()));
                        SqlHelper.insertAndGetId(database, "DELETE FROM GastroElement WHERE MelviLixProductId=:ProductId", params, null);
                        params.clear();
                        params.add(ValueFactory.createIntegerValue("ProductId", product.getProductId()));
                        SqlHelper.insertAndGetId(database, "DELETE FROM GastroElementList WHERE MelviLixProductId=:ProductId", params, null);
                    } else {
                        // With saveIds and a positive id, the insert carries the product's own id,
                        // so the row id returned by executeInsert is discarded and the id is kept.
                        boolean setIdentity = saveIds && product.getProductId() > 0;
                        if(product.bindInsertStatement(insertStatement, false, setIdentity) != insertParamCount) {
                            throw new DatabaseException("Liczba bindowanych wartości i dostępnych w zapytaniu SQL parametrów nie są zgodne!");
                        }
                        // The row id returned by SQLite is a long; the cast assumes product ids
                        // fit in an int.
                        int id = (int)insertStatement.executeInsert();
                        if(setIdentity) {
                            id = product.getProductId();
                        }
                        product.setProductId(id);
                    }
                    // A barcode row is written only for a non-null, non-empty default barcode;
                    // after an update the old barcodes were already deleted, so a product without
                    // one ends up with no barcode rows.
                    if(product.getDefaultBarcode() != null && !product.getDefaultBarcode().isEmpty()) {
                        if(product.bindBarcodeStatement(barcodeStatement) != barcodeParamCount) {
                            throw new DatabaseException("Liczba bindowanych wartości i dostępnych w zapytaniu SQL parametrów nie są zgodne!");
                        }
                        barcodeStatement.executeInsert();
                    }
                    saveProductDescription(product.getProductId(), PosDatabase.ProductColumn.ifDescription1, product.getDescription1());
                    saveProductDescription(product.getProductId(), PosDatabase.ProductColumn.ifDescription2, product.getDescription2());
                    saveProductDescription(product.getProductId(), PosDatabase.ProductColumn.ifDescription3, product.getDescription3());
                    saveProductDescription(product.getProductId(), PosDatabase.ProductColumn.ifDescription4, product.getDescription4());
                    saveProductDescription(product.getProductId(), PosDatabase.ProductColumn.ifDescription5, product.getDescription5());
                    saveProductDescription(product.getProductId(), PosDatabase.ProductColumn.ifZestawJakoReceptura, product.getRecipeFlag());
                    // Weighed-dish state is always stored as "1" or "0", so an update overwrites
                    // any earlier value.
                    saveProductDescription(product.getProductId(), PosDatabase.ProductColumn.ifDishByWeight, (product.getDishByWeight() ? "1" : "0"));
                    // The name is written only when it is not blank; since descriptions were
                    // deleted on update, a blank name leaves no row.
                    if(!StringUtils.isBlank(product.getTangoProductName())) {
                        saveProductDescription(product.getProductId(), PosDatabase.ProductColumn.ifTangoProductName, product.getTangoProductName());
                    }
                    EntityList melviLix = product.getMelviLix();
                    for(int melviLixIdx = 0; melviLixIdx < melviLix.size(); melviLixIdx++) {
                        MelviLixComponent component = (MelviLixComponent)melviLix.get(melviLixIdx);
                        saveGastroElement(component);
                        EntityList<MelviLixElement> elementList = component.getElements();
                        for(int elementIdx = 0; elementIdx < elementList.size(); elementIdx++) {
                            MelviLixElement element = elementList.get(elementIdx);
                            saveGastroElementList(element);
                        }
                    }
                    // Comments are joined with "|"; for example {"a", "b"} is stored as "a|b". The
                    // trailing separator is removed, and an empty array writes nothing.
                    String[] gastroAttribs = product.getGastroComments();
                    if(gastroAttribs.length > 0) {
                        StringBuilder strBuffer = new StringBuilder();
                        for(String comment : gastroAttribs) {
                            strBuffer.append(comment);
                            strBuffer.append("|");
                        }
                        // Always true once the array is non-empty, because each comment adds at
                        // least the separator.
                        if(strBuffer.length() > 0) {
                            strBuffer.deleteCharAt(strBuffer.length() - 1);
                            saveProductDescription(product.getProductId(), PosDatabase.ProductColumn.ifGastroAttribs, strBuffer.toString());
                        }
                    }
                    // Details and packs are loaded through this database while the transaction is
                    // still open, so they see rows written above for this product.
                    ItemCollection productDetails = product.loadProductDetails(this);
                    putEntry(product.getProductId(), productDetails);
                    ProductList packing = product.loadPackaging(this);
                    saveProductPacks(product.getProductId(), packing);
                }
                // Commit happens only after every product and its barcode, descriptions, gastro
                // set and packs are written; any exception before this rolls back the whole batch.
                database.setTransactionSuccessful();
            }
        } catch(Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            // endTransaction runs even when the list was empty and beginTransaction was never
            // called, and also when compileStatement threw before it.
            database.endTransaction();
        }
    }

    @Override
    public ProductCatalog getBarcodeFormats(boolean minor, boolean lite, boolean start) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            ArrayList<Filter> filters = new ArrayList<>();
            ArrayList<NamedValue> params = new ArrayList<>();
            StringBuilder condition = new StringBuilder();
            // This passes lite and start, while minor is ignored.
            addActiveCondition(filters, condition, params, lite, start);
            // "WHERE 1=1" lets addActiveCondition append its conditions, each starting with "
            // AND", without checking whether it is the first.
            String sql = String.format("SELECT * FROM BarcodeFormat WHERE 1=1%s ORDER BY Prefix", condition.toString());
            cursor = SqlHelper.query(database, sql, params, BarcodeFormat.fieldTypes());
            return new ProductCatalog(cursor);
        } catch(Exception e) {
            throw new DatabaseException("Błąd podczas odczytu listy formatów kodów z bazy.", e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void clearCache() {
        // Marks the current transaction as successful; SQLite throws IllegalStateException when no
        // transaction is open on this thread.
        this.database.setTransactionSuccessful();
    }

    @Override
    public void setRowCheck(UnitName entity, boolean saveId) throws DatabaseException {
        try {
            // Same rule as in saveItems: without saveId an existing positive id means update,
            // otherwise insert, keeping the entity's own id when saveId is set.
            if(!saveId && entity.getId() > 0) {
                SqlHelper.insertAndGetId(this.database, entity.getUpdateSql(), entity.getParams(), null);
            } else {
                boolean setIdentity = saveId && entity.getId() > 0;
                int id = SqlHelper.insertAndGetId(this.database, entity.getInsertSql(setIdentity), entity.getParams(), "");
                entity.setId(setIdentity ? entity.getId() : id);
            }

            // Dropped so the next read of the operator list rebuilds it with the changed row.
            this.unitNameCache = null;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    @SneakyThrows
    public PosCoupon findDrsCouponByCode(String code) {
        Cursor2 cursor = null;
        try {
            try {
                ArrayList<NamedValue> parameters = new ArrayList<>();
                parameters.add(ValueFactory.createString("KodKuponu", code));
                String sql = "select * from PosKuponDRS where KodKuponu = :KodKuponu";
                cursor = SqlHelper.query(this.database, sql, parameters, PosCoupon.columnTypes());
                // Only the first matching row is used; null is returned when the code matches no
                // coupon.
                if (cursor.next()) {
                    Struct data = cursor.current();
                    return new PosCoupon(data);
                }
            } catch (Exception e) {
                throw new DatabaseException("Błąd podczas odczytu kuponu DRS", e);
            }

            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    @Override
    public CodeDefinitionList getCodeDefinitions(boolean minor, boolean lite) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            ArrayList<Filter> filters = new ArrayList<>();
            StringBuilder condition = new StringBuilder();
            // This passes minor and lite as the two flags, while getBarcodeFormats and
            // getDiscounts pass lite and start in those positions.
            this.addActiveCondition(filters, condition, new ArrayList<>(), minor, lite);
            String sql = String.format("SELECT * FROM CodeDefinition WHERE 1=1%s", condition.toString());
            cursor = SqlHelper.query(this.database, sql, new ArrayList<>(), CodeDefinition.fieldTypes());
            CodeDefinitionList list = new CodeDefinitionList(cursor);
            Iterator<CodeDefinition> iterator = list.getItems().iterator();

            while (iterator.hasNext()) {
                CodeDefinition definition = iterator.next();

                Cursor2 detailsCursor = null;
                try {
                    // One extra query per definition; the components are cleared first, so calling
                    // this again does not duplicate elements.
                    detailsCursor = SqlHelper.query(this.database, String.format("SELECT * FROM CodeDefinitionElement WHERE CodeDefId=%s", definition.getCodeDefId()), new ArrayList<>(), CodeDefinitionElement.columnTypes());
                    EntityList<CodeDefinitionElement> elements = new CodeElementList(detailsCursor, definition);
                    definition.getComponents().clear();
                    definition.getComponents().getItems().addAll(elements.getItems());
                } finally {
                    if (detailsCursor != null) {
                        detailsCursor.close();
                    }
                }
            }

            return list;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    @Override
    public void clearTable(PosDatabase.TableName table, Filter... filter) throws DatabaseException {
        StringBuilder filterPredicate = new StringBuilder();
        String tableName = table.toString();

        for (Filter item : filter) {
            filterPredicate.append(item.getWhereClause());
        }

        // Each filter supplies its own clause, which is appended after "WHERE 1=1"; with no
        // filters every row of the table is deleted.
        String sql = String.format("DELETE FROM %s WHERE 1=1%S", tableName, filterPredicate.toString());

        try {
            SqlHelper.execute(this.database, sql);
        } catch (SqlException e) {
            // The SqlException is not passed as the cause, so only the table name reaches the
            // caller.
            throw new DatabaseException("Błąd podczas czyszczenia tabeli " + table.toString());
        }
    }

    @Override
    public DiscountDefinedList getDiscounts(boolean minor, boolean lite, boolean start) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            ArrayList<Filter> filters = new ArrayList<>();
            ArrayList<NamedValue> params = new ArrayList<>();
            StringBuilder condition = new StringBuilder();
            this.addActiveCondition(filters, condition, params, lite, start);
            String sql = String.format("SELECT * FROM DiscountDefined WHERE 1=1%s", condition.toString());
            cursor = SqlHelper.query(this.database, sql, params, DiscountDefined.fieldTypes());
            return new DiscountDefinedList(cursor);
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu listy rabatów zdefiniowanych z bazy.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    @Override
    public Receipt getDocumentPair(int minor, int lite) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            ArrayList<NamedValue> parameters = new ArrayList<>();
            parameters.add(ValueFactory.createIntValue("OperatorId", minor));
            parameters.add(ValueFactory.createIntValue("ShiftId", lite));
            System.out.println("OperatorId " + minor);
            System.out.println("ShiftId " + lite);
            // Only receipts of Type 6 for the given operator and shift are matched; the join to
            // Pos supplies PosNo, so a receipt whose PosId has no Pos row is not found.
            cursor = SqlHelper.query(this.database, "SELECT Receipt.*, Pos.Number AS PosNo FROM Receipt, Pos WHERE Receipt.OperatorId=:OperatorId AND Receipt.ShiftId=:ShiftId AND Receipt.Type=6 AND Pos.PosId = Receipt.PosId", parameters, Receipt.getFieldTypes());
            if (cursor.next()) {
                Struct data = cursor.current();
                Receipt receipt = new Receipt(data);
                receipt.applyDescriptors(this.getReceiptDescriptions(receipt));
                receipt.setModified(false);
                return receipt;
            } else {
                // A missing closure is raised here, but the catch below wraps it again, so callers
                // get the outer message with this one as the cause.
                throw new DatabaseException("Brak zamknięcia zmiany o ShiftId = " + lite);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException("Błąd odczytu zamknięcia zmiany o ShiftId=" + lite, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    @Override
    public Receipt getDocumentFor(int minor, int lite) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            ArrayList<NamedValue> parameters = new ArrayList<>();
            parameters.add(ValueFactory.createIntValue("PrinterNumber", minor));
            cursor = SqlHelper.query(this.database, "SELECT Receipt.*, Pos.Number AS PosNo FROM Receipt, Pos WHERE PrinterNumber=:PrinterNumber AND Pos.PosId = Receipt.PosId", parameters, Receipt.getFieldTypes());
            if (cursor.next()) {
                Struct data = cursor.current();
                Receipt receipt = new Receipt(data);
                // Items are added before payments, descriptors and item records are applied, which
                // lets those steps refer to the loaded items.
                for (ReceiptItem ri : this.loadReceiptItems(receipt)) {
                    receipt.addItem(ri, true);
                }

                receipt.setPaymentsAndCurrencies(this.loadReceiptPayments(receipt), this.getReceiptCurrencies(receipt));
                receipt.setOwner(this.findPaymentPlan(receipt));
                receipt.applyDescriptors(this.getReceiptDescriptions(receipt));
                receipt.applyItemRecords(this.loadReceiptItemIndex(receipt));
                List<ReceiptCoupon> coupon = this.loadReceiptCoupons(receipt);
                List<DocumentManager.ReceiptItem> coupons = new ArrayList<>();
                for(ReceiptCoupon rc : coupon) {
                    // Coupons are rebuilt from their numbers only, each with a zero amount.
                    coupons.add(new app.loyalty.ReceiptItem(rc.getCouponNumber(), Amounts.ZERO));
                }
                receipt.setCoupons(coupons);
                // Gastro items are removed after everything is loaded, and the modified flag is
                // cleared last so the loading steps do not count as user edits.
                receipt.removeGastroItems();
                receipt.setModified(false);
                return receipt;
            } else {
                throw new DatabaseException("Brak rachunku o PrinterNumber = " + minor);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException("Błąd odczytu rachunku o PrinterNumber=" + minor, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    @Override
    @SneakyThrows
    public List<String> getRelationNames(int minor, PosDatabase.DocumentRelationType lite) {
        List<String> lista = new ArrayList<>();
        HashMap<String, Struct.FieldType> fields = new HashMap<>();
        fields.put("ReceiptId2", Struct.FieldType.INTEGER);
        fields.put("PosId2", Struct.FieldType.INTEGER);

        Cursor2 cursor;
        try {
            ArrayList<NamedValue> parameters = new ArrayList<>();
            parameters.add(ValueFactory.createIntValue("ReceiptId", minor));
            String sql = "Select ReceiptId2, PosId2 from ReceiptToReceipt where ReceiptId=:ReceiptId AND Type="
                    + lite.getValue();
            cursor = SqlHelper.query(this.database, sql, parameters, fields);
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }

        // This cursor is never closed on the shown paths.
        try {
            while (cursor.next()) {
                Struct item = cursor.current();
                int innerReceiptId = item.getInteger("ReceiptId2");
                int innerPosId = item.getInteger("PosId2");
                // A link is listed only when both its receipt id and POS id are non-zero, and only
                // the receipt id is returned.
                if (innerReceiptId != 0 && innerPosId != 0) {
                    lista.add(Integer.toString(innerReceiptId));
                }
            }
        } catch (UdrException e) {
            throw new DatabaseException(e.getMessage(), e);
        }

        return lista;
    }

    @Override
    public int countReceipts(Filter[] filters) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            ArrayList<NamedValue> parameters = new ArrayList<>();
            ArrayList<String> whereClauses = new ArrayList<>(filters.length);
            HashMap<String, Struct.FieldType> counterField = new HashMap<>();
            counterField.put("counter", Struct.FieldType.INTEGER);

            NamedValue pair;
            for (int i = 0; i < filters.length; ++i) {
                Filter filter = filters[i];
                // Each supported filter adds one clause and one named parameter; filters of other
                // fields are ignored.
                if (filter.getField() == Filter.FilterField.COMMON_ISACTIVE_IN) {
                    whereClauses.add("IsActive IN (:isActiveValue)");
                    pair = ValueFactory.createString("isActiveValue", (String) filter.getValue());
                    parameters.add(pair);
                } else if (filter.getField() == Filter.FilterField.DOCUMENT_TYPE) {
                    whereClauses.add("Type IN (:typeValue)");
                    pair = ValueFactory.createString("typeValue", (String) filter.getValue());
                    parameters.add(pair);
                } else if (filter.getField() == Filter.FilterField.DOCUMENT_NIELSEN_EXPORTED) {
                    whereClauses.add("NielsenExported IN (:isExportedValue)");
                    pair = ValueFactory.createString("isExportedValue", (String) filter.getValue());
                    parameters.add(pair);
                } else if (filter.getField() == Filter.FilterField.DOCUMENT_NIELSEN_DO_NOT_EXPORT_ANYMORE) {
                    whereClauses.add("NielsenStopExport IN (:NielsenStopExport)");
                    pair = ValueFactory.createString("NielsenStopExport", (String) filter.getValue());
                    parameters.add(pair);
                } else if (filter.getField() == Filter.FilterField.COMMON_DATE_OPERATION_PERIOD) {
                    Period period = (Period) filter.getValue();
                    // START_DAY adds a bound only when the period has a begin date; TODAY always
                    // counts from the start of the current day. Other period types add no
                    // condition.
                    switch (period.getType()) {
                        case START_DAY:
                            if (period.getBegin() != null) {
                                whereClauses.add("OperationDate >= :OperationDate");
                                pair = ValueFactory.createTimestamp("OperationDate", period.getBegin());
                                parameters.add(pair);
                            }
                            break;
                        case TODAY:
                            whereClauses.add("OperationDate >= :OperationDate");
                            pair = ValueFactory.createTimestamp("OperationDate", DateUtils.startOfDay(DateUtils.now()));
                            parameters.add(pair);
                    }
                }
            }

            StringBuilder condition = new StringBuilder("");
            for (int i = 0; i < whereClauses.size(); ++i) {
                if (i > 0) {
                    condition.append(" AND ");
                }

                condition.append(whereClauses.get(i));
            }
            // With no clauses the query counts every receipt.
            String sql = "SELECT Count(Receiptid) as counter FROM Receipt" + (!whereClauses.isEmpty() ? " WHERE " + condition.toString() : "");
            cursor = SqlHelper.query(this.database, sql, parameters, counterField);
            // A COUNT query returns one row, so this is a guard; 0 is returned when no row comes
            // back.
            if (!cursor.next()) {
                return 0;
            }

            Struct item = cursor.current();
            return item.getInteger("counter");
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    @Override
    public void updateHeader(Customer customer) throws DatabaseException {
        // Only customers that already have an id lose their stored descriptions; a new customer
        // with an id of 0 or less is left untouched.
        if (customer.getId() > 0) {
            try {
                String sql = "DELETE FROM CustomerDescription WHERE CustomerId=" + customer.getId();
                SqlHelper.execute(this.database, sql);
            } catch (Exception e) {
                throw new DatabaseException("Błąd podczas usuwania opisów kontrahenta", e);
            }
        }
    }


    @Override
    public int countReceipts(CalendarDate date, boolean localReceipts, PosDatabase.DocumentType type, int ...extType) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            final ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
            final ArrayList<String> where = new ArrayList<String>();
            // With a null date, receipts are counted regardless of LastUpdate. The comparison is
            // strict, so receipts updated exactly at date are excluded.
            if (date != null) {
                parameters.add(ValueFactory.createTimestamp("LastUpdate", date));
                where.add("LastUpdate>:LastUpdate");                
            }
            if (localReceipts) {
                where.add("IsActive=1");
            }
            where.add("Type=" + type.getValue());
            // An empty or null extType list adds no ExtType filter. The values are ints, so
            // joining them into the SQL cannot inject text.
            if (extType != null && extType.length > 0) {
                where.add("ExtType IN (" + StringUtils.join(",", extType) + ")");
            }
            // The Type condition is always added, so the WHERE clause is never empty in practice.
            // The size check only guards the general case.
            StringBuilder w = new StringBuilder();
            if (where.size() > 0) {
                w.append(" WHERE ");
                for (int i = 0; i < where.size(); i++) {
                    w.append(where.get(i));
                    if (i < where.size() - 1) {
                        w.append(" AND ");
                    }
                }
            }

            HashMap<String, Struct.FieldType> count = new HashMap<String, Struct.FieldType>();
            count.put("ReceiptCount", Struct.FieldType.INTEGER);

            String sql = "SELECT COUNT(*) AS ReceiptCount FROM Receipt" + w.toString();
            cursor = SqlHelper.query(database, sql, parameters, count);

            // COUNT(*) always yields one row, so the 0 fallback is only defensive.
            if (cursor.next()) {
                return cursor.current().getInteger("ReceiptCount");
            }
            return 0;
        } catch (Exception e) {
        	e.printStackTrace();
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
       
    @Override
    public void persist(Operator operator, boolean forceUpdate ) throws DatabaseException {

        try {
        	int id;
            // With forceUpdate off and an existing id, the update SQL runs and the id is not
            // written back. Otherwise the insert SQL is used, or its update form when forcing an
            // existing id. After an insert, the generated id is stored on the operator.
            if( forceUpdate == false && operator.getOperatorId() > 0){
            	 id = SqlHelper.insertAndGetId(database, operator.getUpdateSql(), operator.getParameters(), null);
            }else{
            	//force update jesli moze byc przeprowadzony (tzn OperatorId musi istniec) lub update
            	boolean updatever = forceUpdate == true && operator.getOperatorId() > 0 ? true:false;
            	id = SqlHelper.insertAndGetId(database, operator.buildInsertSql( updatever), operator.getParameters(), "");
            	// A forced update keeps the operator's existing id, since an update produces no
            	// new row id.
            	id = updatever ? operator.getOperatorId() : id;
            	operator.setOperatorId( id );
            }          
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public Cursor queryCursor(Filter... filters) throws DatabaseException {
        return queryProductSales(filters).getCursor();
    }

    /**
     * Zwraca liczbę wolnych kuponów DRS (Status = 1)
     */
    @Override
    public int getVersion() throws DatabaseException {
        Cursor2 cursor = null;
        try {
            HashMap<String, Struct.FieldType> count = new HashMap<String, Struct.FieldType>();
            count.put("Count", Struct.FieldType.INTEGER);
            cursor = SqlHelper.query(database, "select count(*) as Count from PosKuponDRS where Status = 1", null, count);
            if (cursor.next()) {
                return cursor.current().getInteger("Count");
            }
            return 0;
        } catch (Exception e) {
            throw new DatabaseException("B\u0142\u0105d podczas odczytu ilo\u015bci wolnych kupon\u00f3w DRS", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void setFractionExternalId(int frakId, int externalId) throws DatabaseException {
        try {
            ArrayList<NamedValue> params = new ArrayList<NamedValue>();
            params.add(ValueFactory.createIntValue("FrakId", frakId));
            params.add(ValueFactory.createIntValue("ExternalId", externalId));
            
            // FrakId and ExternalId are bound as parameters. An unmatched FrakId updates nothing
            // and raises no error.
            SqlHelper.insertAndGetId(database, "UPDATE FrakcjaDRS SET ExternalId = :ExternalId WHERE FrakId = :FrakId", params, null);
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void setProductPackageId(int externalId, int frakId) throws DatabaseException {
        try {
            ArrayList<NamedValue> params = new ArrayList<NamedValue>();
            // The parameter names follow the Product columns: externalId fills ProductId and
            // frakId fills PackageId.
            params.add(ValueFactory.createIntValue("ProductId", externalId));
            params.add(ValueFactory.createIntValue("PackageId", frakId));
            SqlHelper.insertAndGetId(database, "UPDATE Product SET PackageId = :PackageId WHERE ProductId = :ProductId", params, null);
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Wyszukuje klienta po kodzie karty. Gdy karta nie zostanie znaleziona,
     * kolejne zapytania ustalają przyczynę, którą zgłasza CustomerException.
     */
    @Override
    public Customer findCustomerByCard(String cardCode) throws CustomerException, DatabaseException {

        try {
            String sql = null;
            ArrayList<NamedValue> parameters = null;
            Cursor2 cursor = null;

            CalendarDate dateNow = DateUtils.now();
            // dateSaldo is midnight of today and is compared with ValidUntil, so a card valid
            // until today still passes all day. dateNow keeps the full time and is compared with
            // ValidFrom.
            CalendarDate dateSaldo = dateNow.truncateToDay(); // obcinamy date
            // wykorzystywane dla pola ValidUntil
            
            //1. sprawdzenie po polu CustomerCard.ValidUntil, aktywnoscCliente, aktywnosc konta klienta

            sql = ""
					+ " SELECT CustomerId from CustomerCard "
				    + " WHERE CustomerCard.CardCode=:dCardCode AND CustomerCard.IsActive=1 "
				    + " AND (CustomerCard.ValidUntil IS NULL  OR (CustomerCard.ValidUntil IS NOT NULL AND ValidUntil >= :dValidUntil )) "
				    + " AND (CustomerCard.ValidFrom IS NULL   OR (CustomerCard.ValidFrom IS NOT NULL AND ValidFrom <= :dValidFrom  ))  "
				    + " AND CustomerId IN (select CustomerId from Customer c where c.IsActive=1) "
				    + " AND AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive = 1) "
				    + " AND (CustomerCard.Invalidated is null or (CustomerCard.Invalidated is not null and CustomerCard.Invalidated > GETDATE())) ";
					

            parameters = new ArrayList<NamedValue>();
            parameters.add(ValueFactory.createString("dCardCode", cardCode));
            parameters.add(ValueFactory.createTimestamp("dValidUntil", dateSaldo));
            parameters.add(ValueFactory.createTimestamp("dValidFrom", dateNow));

            HashMap<String, Struct.FieldType> count = new HashMap<String, Struct.FieldType>();
            count.put("CustomerId", Struct.FieldType.INTEGER);

            try {
                cursor = SqlHelper.query(database, sql, parameters, count);
                if (cursor.next()) {
                	// Only the first matching card row is used. If the same code appears on
                	// several valid cards, the database picks which one wins.
                	return loadDocumentHeader(cursor.current().getInteger("CustomerId"), true);
                }

            } finally { 
                if (cursor != null) {
                    cursor.close();
                }
            }

            //2. jesli nie odnaleziono to sprawdzamy czy conto nie jest nieaktywne. CustomerCard.AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive = 0)  
            sql = ""
                    + " SELECT CustomerId from CustomerCard "
            		+ " WHERE CustomerCard.CardCode=:dCardCode and CustomerCard.IsActive=1 "
                    + "       AND (CustomerCard.ValidUntil IS NULL  OR  (CustomerCard.ValidUntil IS NOT NULL AND ValidUntil >= :dValidUntil)) "
            		+ "       AND (CustomerCard.ValidFrom IS NULL  OR (CustomerCard.ValidFrom IS NOT NULL AND ValidFrom <= :dValidFrom ))      "
            		+ "       AND (CustomerCard.Invalidated IS NULL OR (CustomerCard.Invalidated IS NOT NULL AND CustomerCard.Invalidated>GETDATE())) "
            		+ "       AND CustomerId IN (select CustomerId from Customer c WHERE c.IsActive=1) "
            		+ "       AND AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive = 0 AND CustomerCard.AccountId = acc.AccountId)  ";

            parameters = new ArrayList<NamedValue>();
            parameters.add(ValueFactory.createString("dCardCode", cardCode));
            parameters.add(ValueFactory.createTimestamp("dValidFrom", dateNow));
            parameters.add(ValueFactory.createTimestamp("dValidUntil", dateSaldo));
            try {
            	cursor = SqlHelper.query(database, sql, parameters, count);
                if (cursor.next()) {
                    throw new CustomerException("Nie znaleziono klienta dla kodu karty: " + cardCode + " (nieaktywne konto do kt\u00f3rego przypisana jest karta klienta). ");
                }
            }finally { if (cursor != null) { cursor.close(); } }
            
            //3.jeli nie znaleziono wcześniej to sprawdzamy czy waznosc karty
            sql = ""
            		+ "SELECT CustomerId FROM CustomerCard WHERE CardCode=:dCardCode AND IsActive=1 "
            		+ " AND (CustomerCard.ValidUntil IS NULL OR (CustomerCard.ValidUntil IS NOT NULL AND ValidUntil >= :dValidUntil ))"
            		+ " AND CustomerId in (select CustomerId from Customer c where c.IsActive=1) ";
            		

            parameters = new ArrayList<NamedValue>();
            parameters.add(ValueFactory.createString("dCardCode", cardCode));
            // Moving the cutoff one day later makes this step match cards whose ValidUntil is
            // before today but not before tomorrow. A card that expired earlier falls through to
            // step 4 or to the generic message. This mutates dateSaldo in place, so it must stay
            // after steps 1 and 2, which bind the untruncated-day value.
            dateSaldo.addDays( 1 );
            parameters.add(ValueFactory.createTimestamp("dValidUntil", dateSaldo));
            
            try {
            	cursor = SqlHelper.query(database, sql, parameters, count);
                if (cursor.next()) {
                	throw new CustomerException("Up\u0142yn\u0105\u0142 termin wa\u017cno\u015bci dla karty o kodzie: " + cardCode);
                }
            }finally { if (cursor != null) { cursor.close(); } }
            
            //4. sprawdzamy czy karta nie jest aby jeszcze nie taktywna
            sql = ""
            		+ "SELECT CustomerId from CustomerCard WHERE CardCode=:dCardCode AND IsActive =1 "
            		+ " AND (CustomerCard.ValidFrom IS NULL OR (CustomerCard.ValidFrom IS NOT NULL AND ValidFrom > :dValidFrom ))"
                	+ "  AND CustomerId IN (select CustomerId FROM Customer c WHERE c.IsActive=1)";

            parameters = new ArrayList<NamedValue>();
            parameters.add(ValueFactory.createString("dCardCode", cardCode));
            parameters.add(ValueFactory.createTimestamp("dValidFrom", dateNow));
            try {
            	cursor = SqlHelper.query(database, sql, parameters, count);
                if (cursor.next()) {
                	throw new CustomerException("Karta " + cardCode + " jest jeszcze nieaktywna. ");
                }
            }finally { if (cursor != null) { cursor.close(); } }
            
          //5. w ostatecznosi informujemy ze karta nie zostalaodnaleziona nawet jesli takowa istnieje
            throw new CustomerException("Nie znaleziono klienta dla kodu karty: " + cardCode);

        } catch (CustomerException e) {
            throw new CustomerException(e.getMessage());
        } catch (Throwable e) {
            throw new DatabaseException(e.getMessage());
        }
    }

    /**
     * Zwraca klucze konfiguracyjne
     *
     */
    @Override
    @SneakyThrows
    public String readKeyValue(String group, String key) {
        String result = null;
        Cursor2 cursor = null;
        try {

            String sql = null;
            ArrayList<NamedValue> parameters = null;

            sql = "SELECT * FROM Config WHERE ParamGroup=:ParGroup AND ParamName=:ParName";

            parameters = new ArrayList<NamedValue>();
            parameters.add(ValueFactory.createString("ParGroup", group));
            parameters.add(ValueFactory.createString("ParName", key));

            HashMap<String, Struct.FieldType> count = new HashMap<String, Struct.FieldType>();
            count.put("ParamValue", Struct.FieldType.STRING);

            cursor = SqlHelper.query(database, sql, parameters, count);
            // Only the first matching Config row is read. A missing key returns null.
            if (cursor.next()) {
                result = cursor.current().getString("ParamValue");
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    @Override
    public void updateCustomer(CalendarDate operationDate, boolean updateLastUpdate) throws DatabaseException {
        String sql = null;
        ArrayList<NamedValue> parameters = null;
        parameters = new ArrayList<NamedValue>();
        parameters.add(ValueFactory.createTimestamp("operationDate", operationDate));

        try {
            if (updateLastUpdate) {
                // The broader variant also moves LastUpdate to now, so the touched receipts show
                // up in LastUpdate-based counts such as countReceipts.
                sql = "UPDATE Receipt SET NielsenExported=0, LastUpdate=datetime() where OperationDate >= :operationDate";
            } else {
                // uaktualniamy tylko flage
                sql = "UPDATE Receipt SET NielsenExported=0 where OperationDate >= :operationDate";
            }

            SqlHelper.insertAndGetId(database, sql, parameters, null);
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Odczytuje następny wolny kod kreskowy (MAX + 1) spośród kodów o długości
     * nie większej niż podana - funkcja zwraca String
     *
     * @return
     * @throws app.db.DatabaseException
     */
    @Override
    public String getProductName(int cuttingBarcode) throws DatabaseException {
        Cursor2 cursor = null;
        // If the query returns no row, the result stays "1".
        String result = "1";        
        try {
            String sql = null;
            ArrayList<NamedValue> parameters = null;

            // %% is an escape for String.format, so after formatting the text reads NOT LIKE
            // '%?%'. The cast to integer lets MAX compare codes numerically. For example, "99" and
            // "100" give 100, where a text comparison would pick "99".
            sql = "SELECT MAX(cast(Code as integer)) AS MaxCode FROM Barcode WHERE Code NOT LIKE '%%?%%' AND length(Code) <= %d";
            parameters = new ArrayList<NamedValue>();

            HashMap<String, Struct.FieldType> count = new HashMap<String, Struct.FieldType>();
            count.put("MaxCode", Struct.FieldType.INTEGER);

            // cuttingBarcode is an int, so formatting it straight into the SQL cannot inject text.
            sql = String.format(sql, cuttingBarcode );
            cursor = SqlHelper.query(database, sql, parameters, count);

            if (cursor.next()) {
                Struct row = cursor.current();
                if (row != null) {
                    // code = MAX + 1;
                    result = String.valueOf(row.getInteger("MaxCode") + 1);
                } else {
                    result = "1";

                }
            }

        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

    }

    @Override
    public ProductItemList loadReceiptItem(int packageId) throws DatabaseException {
        Cursor2 cursor = null;
        ProductItemList result = null;
        try {
            String sql = null;
            ArrayList<NamedValue> parameters = null;

            sql = "SELECT ProductId FROM ProdOpak WHERE PackageId=:PackageId";
            parameters = ValueFactory.singleIntList("PackageId", packageId);

            HashMap<String, Struct.FieldType> count = new HashMap<String, Struct.FieldType>();
            count.put("ProductId", Struct.FieldType.INTEGER);

            cursor = SqlHelper.query(database, sql, parameters, count);
            result = new ProductItemList();

            while (cursor.next()) {
                Integer productId = cursor.current().getInteger("ProductId");
                // A NULL ProductId is skipped and not added as an empty entry.
                if (productId != null) {
                    Product p = getProduct(productId, PosDatabase.ProductColumn.ifAll,
                    												PosDatabase.ProductColumn.ifDefaultBarcode,
                    												PosDatabase.ProductColumn.ifTangoBarcode );
                    result.add(p);
                }
            }

        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Zwraca listę ID produktów opakowań zbiorczych DRS dla danej frakcji
     *
     * @param frakId id fraku
     * @param linked czy niezlinkowane czy zlinkowane
     * @return opakowania
     * @throws app.db.DatabaseException
     */
    @Override
    public Integer[] getLinkedIds(int frakId, boolean linked) throws DatabaseException {
        ArrayList<Integer> result = new ArrayList<Integer>();
        Cursor2 cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select ProductId from Product P where ProductType=10 and FrakId=%d and IsActive=1 ");
            if (linked)
                sb.append("and (exists (select 1 from Product P1 where P1.PackageId = P.ProductId) or exists (select 1 from ProdOpak PO where PO.PackageId = P.ProductId)) ");
            else
                sb.append("and not exists (select 1 from Product P1 where P1.PackageId = P.ProductId) and not exists (select 1 from ProdOpak PO where PO.PackageId = P.ProductId) ");
            sb.append("order by P.ProductId");
            // frakId is an int, so it is formatted directly into the statement. The linked or
            // unlinked choice only swaps between fixed clause texts.
            String query = String.format(sb.toString(), frakId);

            cursor = SqlHelper.query(database, query, null, Product.getColumnTypes());
            while (cursor.next()) {
                result.add(cursor.current().getInteger("ProductId"));
            }
            return result.toArray(new Integer[result.size()]);
        } catch (Exception e) {
            throw new DatabaseException("B\u0142\u0105d podczas odczytu ID opakowania zbiorczego DRS", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void updateExternalIds(int posId, int receiptId, String headerId,
			SparseArray<String> itemIds) throws DatabaseException {

        ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
        try {            
            parameters.add(ValueFactory.createIntValue("ReceiptId", receiptId));
            parameters.add(ValueFactory.createIntValue("PosId", posId));
            parameters.add(ValueFactory.createString("ExternalId", headerId));
			SqlHelper.insertAndGetId( database, "UPDATE Receipt SET ExternalId=:ExternalId WHERE ReceiptId=:ReceiptId AND PosId=:PosId", parameters, null);
        
            // Each item updates one ReceiptItem by its key together with the receipt key. An empty
            // itemIds updates only the header.
            for(int i=0; i < itemIds.size(); i++) {
                // The list is reused, so it is cleared so that each statement binds only its own
                // four values.
                parameters.clear();
                parameters.add(ValueFactory.createIntValue("ReceiptId", receiptId));
                parameters.add(ValueFactory.createIntValue("PosId", posId));
                parameters.add(ValueFactory.createIntValue("ReceiptItemId", itemIds.keyAt(i)));
                parameters.add(ValueFactory.createString("ExternalId", itemIds.valueAt(i)));
                SqlHelper.insertAndGetId( database, 
                					"UPDATE ReceiptItem SET ExternalId=:ExternalId WHERE ReceiptId=:ReceiptId AND PosId=:PosId AND ReceiptItemId=:ReceiptItemId",
                					parameters, null);
            }
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
	}

    /**
     * Zwraca ostatnią zmianę operatora, a gdy jej brak - pustą zmianę w stanie zamkniętego dnia
     */
	@Override
	public OperatorShift loadShift(int shiftId) throws DatabaseException {
		String sql = "SELECT * FROM OperatorShift WHERE ShiftId = :ShiftId";
		
		Cursor2 cursor = null;
		try {			
			try {
				List<NamedValue> params = new ArrayList<NamedValue>();
				params.add(ValueFactory.createIntValue("ShiftId", shiftId));
				cursor = SqlHelper.query(this.database, sql, params, OperatorShift.fieldTypes());
				
				// A missing shift is treated as a caller error and raised as an exception, which
				// the catch below wraps as DatabaseException with the same message.
				if (!cursor.next()) {
					throw new Exception("B\u0142\u0105d programisty: brak wskazanego rekordu w tabeli OperatorShift.");
				}
				else {
					return new OperatorShift(cursor.current());
				}
			}
			catch(Exception ex) {
				throw new DatabaseException(ex.getMessage(), ex);
			}
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}


    @Override
    public OperatorShift getOperatorShift(int operatorId) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
            parameters.add(ValueFactory.createIntValue("OperatorId", operatorId));
            cursor = SqlHelper.query(database,
                    "SELECT MAX(ShiftId) AS MaxShiftId FROM OperatorShift WHERE OperatorId = :OperatorId", parameters,
                    OperatorShift.fieldTypes());
            // MAX over no rows still returns one row, holding NULL. maxShiftId == 0 is then the
            // "no shift yet" case, provided getInteger maps NULL to 0.
            cursor.next();
            int maxShiftId = cursor.current().getInteger("MaxShiftId");
            if (maxShiftId != 0) {
                return loadShift(maxShiftId);
            }
            // An operator with no shifts gets a placeholder shift with id 0, dated now, in the
            // day-closed state.
            return new OperatorShift(0, 0, DateUtils.now(), DateUtils.now(), OperatorShift.ShiftStatus.st04_DayClosed,
                    OperatorShift.OperatorType.tp99_Unknown);
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    @SneakyThrows
    public void insertAudit(int receiptId, int receiptType, String fiscalCode,
			boolean updateIsSelected) {
        try {
            ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
            parameters.add(ValueFactory.createIntValue("ReceiptId", receiptId));
            // receiptType is bound to the PosId parameter, so it filters on the PosId column.
            parameters.add(ValueFactory.createIntValue("PosId", receiptType));
            parameters.add(ValueFactory.createString("DocNr", fiscalCode));
        	String sql = updateIsSelected == false ?
        			"UPDATE Receipt SET DocNr=:DocNr WHERE ReceiptId=:ReceiptId AND PosId=:PosId" :
        				"UPDATE Receipt SET DocNr=:DocNr, LastUpdate=GETDATE() WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
			SqlHelper.insertAndGetId( database, sql, parameters, null);
		} catch (Exception e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}
    
    @Override
    public void logSessionEvent (int eventType, String eventDescription, int eventParam )  {
        String sql = null;
        ArrayList<NamedValue> parameters = null;
        parameters = new ArrayList<NamedValue>();
        parameters.clear();
        // PosId is always written as 0 for session events.
        parameters.add(ValueFactory.createIntValue("PosId", 0));
        parameters.add(ValueFactory.createIntValue("EventType", eventType));
        parameters.add(ValueFactory.createString("EventDescription", eventDescription));
        parameters.add(ValueFactory.createIntValue("EventParam", eventParam));

        try {
            sql = "INSERT INTO SessionEvent (PosId, EventType, EventDescription, EventParam, EventTime) VALUES (:PosId, :EventType, :EventDescription, :EventParam, GETDATE())";
            SqlHelper.insertAndGetId(database, sql, parameters, null);
        } catch (SqlException e) {
            logger.logWithCause( Level.WARNING, "B\u0142\u0105d zapisu w SessionEvent" , e);
        }    	
    }
    


    @Override
    public CardFormatList getCardFormats(boolean truncate, boolean reset, boolean moveToTop) throws DatabaseException {
        Cursor2 cur = null;
        try {
            List<Filter> filters = new ArrayList<>();
            List<NamedValue> params = new ArrayList<>();
            StringBuilder where = new StringBuilder();
            addActiveCondition(filters, where, params, reset, moveToTop);
            String sql = String.format("SELECT * FROM CustomerCardFormat WHERE 1=1%s ORDER BY Prefix", where.toString());
            cur = SqlHelper.query(this.database, sql, params, CustomerCardFormat.fieldTypes());
            // The list is built before the finally block closes the cursor.
            return new CardFormatList(cur);
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu listy formatów kodów kart z bazy.", ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    @Override
    @SneakyThrows
    public void writeKeyValue(String paramGroup, String paramName){
        try {
            List<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createString("ParGroup", paramGroup));
            params.add(ValueFactory.createString("ParName", paramName));
            // insertAndGetId is used here only to run the statement, and its return value is
            // ignored.
            SqlHelper.insertAndGetId(this.database, "DELETE FROM Config WHERE ParamGroup=:ParGroup AND ParamName=:ParName", params, null);
        } catch (SqlException sqlEx) {
            throw new DatabaseException(sqlEx.getMessage(), sqlEx);
        }
    }

	@Override
	public void updateNumbering(PosDatabase.DocumentType docType, int documentKind, int docCounter) throws DatabaseException {
		try {
			// some document variants keep their counters under special negative type codes
			int pDocType;
			// These kinds are stored under fixed negative codes so that each variant keeps its own
			// counter row instead of sharing the row of docType.getValue(). A different kind of
			// the same type falls through to the plain type code.
			if (docType == PosDatabase.DocumentType.dtInvoice && documentKind == 1) {
				pDocType = -2;
			}
			else if (docType == PosDatabase.DocumentType.dtReceiptExternalRelease && documentKind == 1) {
				pDocType = -1301;
			}
			else if (docType == PosDatabase.DocumentType.dtReceiptExternalRelease && documentKind == 2) {
				pDocType = -1302;
			}
			else if (docType == PosDatabase.DocumentType.dtReceiptExternalRelease && documentKind == 3) {
				pDocType = -1303;
			}
			else if (docType == PosDatabase.DocumentType.dtReturnablePackaging && documentKind == 1) {
				pDocType = -1304;
			}
			else if (docType == PosDatabase.DocumentType.dtInvoiceFromReceipt && documentKind == ReceiptKind.rrkFakturaDoParagonuZNIP.getCode()) {
				pDocType = -1320;
			}
			else {
				pDocType = docType.getValue();
			}
			
			// The year and month come from the clock at save time, not from the document. A
			// document saved just after midnight at the end of a month writes into the new month's
			// row.
			CalendarDate now = DateUtils.now();
				
			List<NamedValue> values = new ArrayList<NamedValue>();
			values.add(ValueFactory.createIntValue("Year", now.getYear()));
			values.add(ValueFactory.createIntValue("Month", now.getMonth()));
			values.add(ValueFactory.createIntValue("DocType", pDocType));
			values.add(ValueFactory.createIntValue("Counter", docCounter));
				
			// Whether to insert or update is decided by looking up the existing counter for this
			// type and kind. A null result means no row exists yet for the current year, month and
			// mapped type code.
			Integer value = loadDocumentCounter(docType, documentKind);
			String sql;
			// The row key is Year, Month and DocType, so the first save of each calendar month
			// inserts a new row and later saves in that month overwrite Counter.
			if (value == null) {
				sql = "INSERT INTO PosDocCounter (Year, Month, DocType, Counter) VALUES (:Year, :Month, :DocType, :Counter)";
			}
			else {
				sql = "UPDATE PosDocCounter SET Counter=:Counter WHERE Year=:Year AND Month=:Month AND DocType=:DocType";
			}
			
			// Both the INSERT and the UPDATE statements go through the same helper, with no
			// follow-up id query, so no generated id is used here.
			SqlHelper.insertAndGetId(this.database, sql, values, null);
		}
		catch(Exception ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}


    @Override
    public int findIntValue(PosDatabase.DocumentType type, int storeID) throws DatabaseException {
        // A missing counter is reported as 0.
        Integer value = loadDocumentCounter(type, storeID);
        return value != null ? value : 0;
    }

    @Override
    public void saveRecord(Store store, boolean forceInsert) throws DatabaseException {
        try {
            if (forceInsert || store.getStoreId() <= 0) {
                boolean keepId = forceInsert && store.getStoreId() > 0;
                // Passing "" rather than null as the last argument is what this class does
                // whenever it needs the generated ID back.
                int id = SqlHelper.insertAndGetId(this.database, store.getInsertSql(keepId), store.getParameters(), "");
                store.setStoreId(keepId ? store.getStoreId() : id);
            } else {
                SqlHelper.insertAndGetId(this.database, store.getUpdateSql(), store.getParameters(),null);
            }
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public ArrayList<Integer> getDepositIds(DescriptionType type, String customerExtId) throws DatabaseException {
        ArrayList<Integer> result = new ArrayList<>();
        Cursor2 cursor = null;
        try {
            List<NamedValue> params = new ArrayList<>();
            HashMap<String, Struct.FieldType> fields = new HashMap<>();
            fields.put("ReceiptId", Struct.FieldType.INTEGER);
            params.add(ValueFactory.createIntValue("DescType", type.getCode()));
            params.add(ValueFactory.createString("Description", customerExtId));
            cursor = SqlHelper.query(this.database, "SELECT ReceiptId FROM ReceiptDescription where DescType = :DescType and Description = :Description", params, fields);
            while (cursor.next()) {
                result.add(cursor.current().getInteger("ReceiptId"));
            }
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

   @Override
    public void saveBonus(VatRate rate, boolean forceInsert) throws DatabaseException {
        try {
            if (forceInsert || rate.getVatRateId() <= 0) {
                boolean keepId = forceInsert && rate.getVatRateId() > 0;
                int id = SqlHelper.insertAndGetId(this.database, rate.buildInsertSql(keepId), rate.toParams(), "");
                rate.setVatRateId(keepId ? rate.getVatRateId() : id);
            } else {
                SqlHelper.insertAndGetId(this.database, rate.getUpdateSql(), rate.toParams(), null);
            }
            // The cached VAT rate list is dropped after every successful write. It is not dropped
            // when the write throws.
            vatRateCache = null;
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public ItemCollection loadDocumentLines(int productId, boolean includeDefault) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            List<NamedValue> params = ValueFactory.singleIntList("ProductId", productId);
            StringBuilder where = new StringBuilder();
            if (!includeDefault) {
                where.append(" AND IsDefault <> 1");
            }
            String sql = String.format("SELECT * FROM Barcode WHERE ProductId=:ProductId%s ORDER BY Code ASC", where);
            cursor = SqlHelper.query(this.database, sql, params, Barcode.columnTypes());
            return new ItemCollection(cursor);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public Struct getShiftSummary(int... shiftIds) throws DatabaseException {
        MapStruct stats = new MapStruct();
        Cursor2 cur = null;
        try {
            String whereShiftId = StringUtils.join(",", shiftIds);
            // The same type list limits both the active and the inactive counts, so the two counts
            // cover the same document kinds.
            String fiscalTypes = String.format("%d,%d,%d,%d,%d", 1, 8, 29, 30, 1025);
            String sql = String.format("SELECT COUNT(*) AS ReceiptCount FROM Receipt WHERE ShiftId IN (%s) AND Type IN (%s) AND IsActive = :IsActive", whereShiftId, fiscalTypes);

            HashMap<String, Struct.FieldType> fields = new HashMap<>();
            fields.put("ReceiptCount", Struct.FieldType.INTEGER);
            // One field map serves both queries. The first query simply does not return
            // SumTotalBruttoInactive.
            fields.put("SumTotalBruttoInactive", Struct.FieldType.BIGDECIMAL);

            List<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("IsActive", 1));

            cur = SqlHelper.query(this.database, sql, params, fields);
            // Stays 0 when no row comes back. The helper totals below all receive this active
            // count.
            int receiptCountActive = 0;
            if (cur.next()) {
                receiptCountActive = cur.current().getInteger("ReceiptCount");
                stats.putInteger("ReceiptCountActive", receiptCountActive);
            }

            sql = String.format("SELECT COUNT(*) AS ReceiptCount, SUM(TotalBrutto) AS SumTotalBruttoInactive FROM Receipt WHERE ShiftId IN (%s) AND Type IN (%s) AND IsActive = :IsActive",
                    whereShiftId, fiscalTypes);

            // The second query reuses the list, so it must be cleared first or IsActive would be
            // bound twice.
            params.clear();
            params.add(ValueFactory.createIntValue("IsActive", 0));

            cur = SqlHelper.query(this.database, sql, params, fields);
            if (cur.next()) {
                Struct receiptStats = cur.current();
                stats.putInteger("ReceiptCountInactive", receiptStats.getInteger("ReceiptCount").intValue());
                stats.putDecimal("SumTotalBruttoInactive", receiptStats.getBigDecimal("SumTotalBruttoInactive"));
            }

            // mergeStructs is followed by toMutableStruct so that stats can still be written with
            // put calls afterwards.
            stats = RecordUtils.toMutableStruct(RecordUtils.mergeStructs(stats, getCurrencies(true, receiptCountActive, whereShiftId)));
            stats = RecordUtils.toMutableStruct(RecordUtils.mergeStructs(stats, getReceiptItemTotals(true, false, receiptCountActive, whereShiftId)));

            // The storno totals use the same key names as the regular item totals. They are copied
            // one by one under new names instead of merged, so they do not overwrite the
            // non-storno values.
            Struct storno = getReceiptItemTotals(true, true, receiptCountActive, whereShiftId);
            stats.putInteger("StornoItemsCount", storno.getInteger("ReceiptItemCount"));
            stats.putDecimal("StornoSumTotalBrutto", storno.getBigDecimal("ItemsTotalBrutto"));
            stats.putInteger("DiscountValueCount", storno.getInteger("DiscountValueCount"));
            stats.putInteger("DiscountPercentCount", storno.getInteger("DiscountPercentCount"));

            stats.putTable("Currencies", getPaymentsByCurrency(true, receiptCountActive, whereShiftId));
            stats.putDecimal("SumTotalBruttoOnlyWithDiscount", getDiscountTotals(true, receiptCountActive, whereShiftId).getBigDecimal("SumTotalBrutto"));

            stats = RecordUtils.toMutableStruct(RecordUtils.mergeStructs(stats, getCashTotals(true, whereShiftId)));

            Struct discountCoupons = getEmittedCouponTotals(true, whereShiftId);
            stats.putInteger("EmitedCouponsDrsCount", discountCoupons.getInteger("EmitedCouponsDrsCount"));
            stats.putDecimal("EmitedCouponsDrs", discountCoupons.getBigDecimal("EmitedCouponsDrs"));
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return stats;
    }

    @Override
    public PosCoupon findFreeDrsCoupon() throws DatabaseException {
        Cursor2 couponCursor = null;
        try {
            couponCursor = SqlHelper.query(this.database, "select * from PosKuponDRS where Status=1 order by PosKuponId limit 1", null, PosCoupon.columnTypes());

            if (couponCursor.next()) {
                return new PosCoupon(couponCursor.current());
            }
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu kodu wolnego kuponu DRS", ex);
        } finally {
            if (couponCursor != null) {
                couponCursor.close();
            }
        }
        return null;
    }

    @Override
    public void deleteRecord(int id) throws DatabaseException {
        try {
            List<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("PackageId", id));
            SqlHelper.insertAndGetId(this.database, "UPDATE Product SET PackageId = 0 WHERE PackageId = :PackageId", params, null);
            SqlHelper.insertAndGetId(this.database, "DELETE FROM ProdOpak WHERE PackageId = :PackageId", params, null);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public Cursor queryColumnsPage(int productId, PosDatabase.ProductColumn docFilter, boolean descending, int limit) throws DatabaseException {
        return queryGroupedProducts(productId, docFilter, descending, limit).getCursor();
    }

    @Override
    public int countByDocument(Receipt document) throws DatabaseException {
        return saveReceipt(document, false);
    }

    @Override
    public Cursor2 queryImages(Filter... filters) throws DatabaseException {
        // Builds a receipt-ID query by joining one condition per recognised filter with AND.
        // Filters with unrecognised fields, or with a period whose needed dates are null, add
        // nothing. With no usable filter the query has no WHERE and returns every receipt. The
        // cursor is returned open, so the caller must close it.
        try {
            NamedValue param;
            String sql = "";
            boolean reversedReceiptOrder = false;
            List<NamedValue> params = new ArrayList<>();

            List<String> whereClouses = new ArrayList<>(filters.length);
            for (Filter filter: filters) {
                // The range is inclusive at both ends. FromId is added inside the branch and ToId
                // falls through to the shared add below, so the pair {5, 9} matches IDs 5 through
                // 9.
                if(filter.getField() == Filter.FilterField.COMMON_ID_RANGE){
                    sql = "ReceiptId>=:FromId AND ReceiptId<=:ToId";
                    whereClouses.add(sql);
                    Pair intPair = (Pair) filter.getValue();
                    param = ValueFactory.createIntegerValue("FromId", (Integer) intPair.first);
                    params.add(param);
                    param = ValueFactory.createIntegerValue("ToId", (Integer) intPair.second);
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_TYPE){
                    // The filter value is put straight into the IN list as text, so it has to be a
                    // ready comma-separated list of type codes, such as "1,8". It has no named
                    // parameter, hence the continue.
                    sql = "Type IN (" + filter.getValue() +")";
                    whereClouses.add(sql);
                    continue;
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_EXT_TYPE){
                    // The whole string is bound as a single parameter, so this IN compares against
                    // one value and does not split a comma list.
                    sql = "ExtType IN (:extTypeValue)";
                    whereClouses.add(sql);
                    param = ValueFactory.createString("extTypeValue", (String) filter.getValue());
                } else if(filter.getField() == Filter.FilterField.COMMON_ISACTIVE_IN){
                    sql = "IsActive IN (:isActiveValue)";
                    whereClouses.add(sql);
                    param = ValueFactory.createString("isActiveValue", (String) filter.getValue());
                } else if (filter.getField() == Filter.FilterField.COMMON_DATE_LASTUPDATE_PERIOD) {
                    Period aPeriod = (Period) filter.getValue();
                    switch (aPeriod.getType()) {
                        case BEGIN_AND_END:
                            // Both bounds are exclusive. A row updated exactly at the begin or end
                            // timestamp is not matched.
                            if (aPeriod.getBegin() == null || aPeriod.getEndOrToday() == null) {
                               continue;
                            }
                            sql = "LastUpdate > :LastUpdateStart AND LastUpdate < :LastUpdateEnd";
                            whereClouses.add(sql);
                            param = ValueFactory.createTimestamp("LastUpdateStart", aPeriod.getBegin());
                            params.add(param);
                            param = ValueFactory.createTimestamp("LastUpdateEnd", aPeriod.getEndOrToday());
                            break;
                        case START_DAY:
                            if (aPeriod.getBegin() == null) {
                                continue;
                            }
                            sql = "LastUpdate > :LastUpdate";
                            whereClouses.add(sql);
                            param = ValueFactory.createTimestamp("LastUpdate", aPeriod.getBegin());
                            break;
                        default:
                            continue;
                    }
                } else if (filter.getField() == Filter.FilterField.COMMON_DATE_OPERATION_PERIOD) {
                    Period aPeriod = (Period) filter.getValue();
                    switch (aPeriod.getType()) {
                        // OperationDate is inclusive of the begin instant, unlike the LastUpdate
                        // bounds above.
                        case START_DAY:
                            if (aPeriod.getBegin() == null) {
                                continue;
                            }
                            sql = "OperationDate >= :OperationDate";
                            whereClouses.add(sql);
                            param = ValueFactory.createTimestamp("OperationDate", aPeriod.getBegin());
                            break;
                        case TODAY:
                            // TODAY means from local midnight of the current day, computed at the
                            // time of the call.
                            sql = "OperationDate >= :OperationDate";
                            whereClouses.add(sql);
                            param = ValueFactory.createTimestamp("OperationDate", DateUtils.startOfDay(DateUtils.now()));
                            break;
                        default:
                            continue;
                    }
                } else if (filter.getField() == Filter.FilterField.RECEIPT_PRINTOUT_NO_RANGE ||
                        filter.getField() == Filter.FilterField.RECEIPT_PRINTOUT_NO_RANGE_ORDERED) {
                    sql = "PrintoutNumber>=:FromPrintoutNo AND PrintoutNumber<=:ToPrintoutNo";
                    whereClouses.add(sql);
                    Pair intPair = (Pair<Integer, Integer>) filter.getValue();
                    param = ValueFactory.createIntegerValue("FromPrintoutNo", (Integer) intPair.first);
                    params.add(param);
                    param = ValueFactory.createIntegerValue("ToPrintoutNo", (Integer) intPair.second);
                    // Only the ordered variant switches the sort to PrintoutNumber. The plain
                    // range variant still sorts by ReceiptId.
                    if(filter.getField() == Filter.FilterField.RECEIPT_PRINTOUT_NO_RANGE_ORDERED) {
                        reversedReceiptOrder = true;
                    }
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_PRINTERSTATUS_IN) {
                    sql = "PrinterStatus IN (:printerStatusTypes)";
                    whereClouses.add(sql);
                    param = ValueFactory.createString("printerStatusTypes", (String)filter.getValue());
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_NIELSEN_EXPORTED) {
                    sql = "NielsenExported IN (:isExportedValue)";
                    whereClouses.add(sql);
                    param = ValueFactory.createString("isExportedValue", (String)filter.getValue());
                } else if (filter.getField() == Filter.FilterField.DOCUMENT_NIELSEN_DO_NOT_EXPORT_ANYMORE) {
                    sql = "NielsenStopExport IN (:NielsenStopExport)";
                    whereClouses.add(sql);
                    param = ValueFactory.createString("NielsenStopExport", (String) filter.getValue());
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_TRIFFT_EXPORTED){
                    // Correlated on both ReceiptId and PosId, so a description row only counts for
                    // the receipt of the same POS.
                    sql = "EXISTS (" +
                            "      SELECT 1 " +
                            "      FROM ReceiptDescription " +
                            "      WHERE ReceiptDescription.ReceiptId = Receipt.ReceiptId " +
                            "        AND ReceiptDescription.PosId = Receipt.PosId " +
                            "        AND ReceiptDescription.DescType = 216" +
                            "        AND ReceiptDescription.Description = 0 " +
                            " )";
                    whereClouses.add(sql);
                    continue;
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_PC_PARAGON_EXPORTED){
                    sql = "EXISTS (" +
                        "      SELECT 1 " +
                        "      FROM ReceiptDescription " +
                        "      WHERE ReceiptDescription.ReceiptId = Receipt.ReceiptId " +
                        "        AND ReceiptDescription.PosId = Receipt.PosId " +
                        "        AND ReceiptDescription.DescType = 127" +
                        "        AND ReceiptDescription.Description = 0 " +
                        " )";
                    whereClouses.add(sql);
                    continue;
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_REPORT_NUMBER) {
                    sql = "PrinterReportNumber = :DailyReportNum";
                    whereClouses.add(sql);
                    param = ValueFactory.createIntegerValue("DailyReportNum", (Integer)filter.getValue());
                } else if(filter.getField() == Filter.FilterField.DOCUMENT_DOCNR_ISEMPTY) {
                   // The filter supplies its own SQL fragment and no parameters.
                   sql = filter.getWhereClause();
                   whereClouses.add(sql);
                   continue;
                } else {
                    continue;
                }
                // Branches that end in continue either take no named parameter or have already
                // added theirs. Every other branch leaves its last parameter in param, and it is
                // added here, once per filter.
                params.add(param);
            }
            HashMap<String, Struct.FieldType> fields = new HashMap<>();
            fields.put("ReceiptId", Struct.FieldType.INTEGER);

            sql = "";
            StringBuilder where =  new StringBuilder(sql);
            for(int i=0; i<whereClouses.size(); i++ ){
                if(i>0){
                    where.append(" AND ");
                }
                where.append(whereClouses.get(i));
            }
             // A WHERE is only added when at least one clause was collected, so an empty filter
             // list still gives valid SQL.
             sql = "SELECT ReceiptId FROM Receipt" + ((!whereClouses.isEmpty()) ? " WHERE " + where.toString() : "");
            // The default order is ascending ReceiptId. Only RECEIPT_PRINTOUT_NO_RANGE_ORDERED
            // changes it.
            if(reversedReceiptOrder){
                StringBuilder buf = new StringBuilder();
                buf.append(sql);
                buf.append(" ORDER BY PrintoutNumber");
                sql = buf.toString();
            } else {
                StringBuilder buf = new StringBuilder();
                buf.append(sql);
                buf.append(" ORDER BY ReceiptId");
                sql = buf.toString();
            }

            return SqlHelper.query(this.database, sql, params, fields);
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu listy ID paragonów z bazy.", ex);
        }
    }

    @Override
    public int findMaxReceiptId(PosDatabase.DocumentType type, Integer extType) throws DatabaseException {
        Cursor2 cur = null;
        try {
            List<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("Type", type.getValue()));
            if (extType != null) {
                params.add(ValueFactory.createIntegerValue("ExtType", extType));
            }

            HashMap<String, Struct.FieldType> fields = new HashMap<>();
            fields.put("maxid", Struct.FieldType.INTEGER);

            String sql = "SELECT MAX(ReceiptId) AS maxid FROM Receipt WHERE Type = :Type and IsActive = 1";
            if (extType != null) {
                sql += " and ExtType = :ExtType";
            }
            cur = SqlHelper.query(this.database, sql, params, fields);
            // 0 is returned only when no row comes back at all.
            return cur.next() ? cur.current().getInteger("maxid") : 0;
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    @Override
    public Integer[] getDocumentIds(String customerExtId) throws DatabaseException {
        List<Integer> ids = new ArrayList<>();
        HashMap<String, Struct.FieldType> fields = new HashMap<>();

        fields.put("ReceiptId", Struct.FieldType.INTEGER);
        Cursor2 cursor = null;
        try {
            List<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createString("Description", customerExtId));
            // The numeric codes are formatted into the SQL and only the description is bound. The
            // == operator is SQLite's equality, the same as =.
            String sql = String.format("select R.ReceiptId from Receipt R where Type = %s and ExtType = %s and IsActive = 1 and " +
                    "(select count(*) from ReceiptDescription RD where RD.ReceiptId == R.ReceiptId and RD.DescType == %s and RD.Description = :Description) > 0 " +
                    "order by R.ReceiptId ", 45, 1, 226);
            cursor = SqlHelper.query(this.database, sql, params, fields);
            while (cursor.next()) {
                ids.add(cursor.current().getInteger("ReceiptId"));
            }
            return ids.toArray(new Integer[ids.size()]);
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu ID otwartych worków DRS", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public String getCustomerExternalId(int customerId) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            List<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("CustomerId", customerId));

            HashMap<String, Struct.FieldType> fields = new HashMap<>();
            fields.put("ExternalId", Struct.FieldType.STRING);

            cursor = SqlHelper.query(this.database, "SELECT ExternalId FROM Customer WHERE CustomerId = :CustomerId", params, fields);

            return cursor.next() ? cursor.current().getString("ExternalId") : "";
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public GastroTransitionList getGastroTransitionList() throws DatabaseException {
        Cursor2 cursor = null;
        try {
            List<NamedValue> params = new ArrayList<>();
            String sql = "SELECT gt.Type, gt.VatRateId, gt.ProductId, p.Name FROM GastroTransition gt LEFT JOIN Product p ON gt.ProductId = p.ProductId";
            cursor = SqlHelper.query(this.database, sql, params, GastroTransition.columnTypes());
            // VAT rates are passed along so that the list can resolve VatRateId for each row.
            VatRateList vatRates = getVatRates(true, true, false);
            return new GastroTransitionList(cursor, vatRates);
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu listy usług gastronomicznych z bazy.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }



    private CurrencyList currencyCache = null;

    private CustomerCardList paymentFormCache = null;

    private ProductGroupList2 productGroupCache = null;

    @Override
    public void resetState() {
        database.beginTransaction();
    }

    @Override
    public void clearDrsFractionGroups() throws DatabaseException {
        getCustomerCount("delete from Config where ParamGroup = 'ParametryDRS' and ParamName like 'CompDRSFractionGroup_%'");
    }

    @Override
    public void deactivateReceipt(int oldRow, int newRow) throws DatabaseException {
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("ReceiptId", oldRow));
            params.add(ValueFactory.createIntValue("PosId", newRow));
            String sql;
            // A negative PosId deactivates the receipt on every POS; zero or more restricts the
            // update to that one POS.
            if (newRow >= 0) {
                sql = "UPDATE Receipt SET IsActive=0, LastUpdate=GETDATE() " +
                        "WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
            } else {
                sql = "UPDATE Receipt SET IsActive=0, LastUpdate=GETDATE() WHERE ReceiptId=:ReceiptId";
            }
            SqlHelper.insertAndGetId(database, sql, params, null);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public void updateReceiptPrinterStatus(int receiptId, int dbPosId,
                                           Receipt.FiscalStatus newStatus, int printerNumber, int printOff,
                                           boolean updateReportNumber) throws DatabaseException {
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("ReceiptId", receiptId));
            params.add(ValueFactory.createIntValue("PosId", dbPosId));
            params.add(ValueFactory.createIntValue("PrinterStatus", newStatus.getCode()));
            params.add(ValueFactory.createIntValue("PrinterNumber", printerNumber));
            params.add(ValueFactory.createIntValue("PrintoutNumber", printOff));
            StringBuilder sql = new StringBuilder("UPDATE Receipt SET PrinterStatus=:PrinterStatus, PrinterNumber=:PrinterNumber, PrintoutNumber=:PrintoutNumber, ");
            if (updateReportNumber) {
                // The new report number is one past the highest FiscalReportLastNum in Config, or
                // 1 when none is stored; it is read inside the same UPDATE, so the stored value
                // itself is not advanced here.
                sql.append("PrinterReportNumber=(SELECT ifnull(MAX(ParamValue), 0) + 1 FROM Config WHERE ParamName = 'FiscalReportLastNum'), ");
            }
            sql.append("LastUpdate=GETDATE() WHERE ReceiptId=:ReceiptId AND PosId=:PosId");
            SqlHelper.insertAndGetId(database, sql.toString(), params, null);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public Pair<Integer, Integer> getPriceRange(Filter... filters) throws DatabaseException {
        Cursor2 cursor2 = null;
        try {
            ArrayList<NamedValue> parameters = new ArrayList<>();
            String type = "";
            for (Filter filter : filters) {
                if (filter.getField() == Filter.FilterField.DOCUMENT_TYPE) {
                    type = " AND Type IN (:typeValue)";
                    parameters.add(ValueFactory.createString("typeValue", (String) filter.getValue()));
                } else if (filter.getField() == Filter.FilterField.COMMON_ID_RANGE) {
                    Pair<Integer, Integer> range = (Pair<Integer, Integer>) filter.getValue();
                    parameters.add(ValueFactory.createIntegerValue("minReceiptId", range.first));
                    parameters.add(ValueFactory.createIntegerValue("maxReceiptId", range.second));
                }
            }

            // Returns the nearest printout numbers just outside the receipt id range: the largest
            // below minReceiptId and the smallest above maxReceiptId. With printouts 5, 9 and 12
            // on receipts 3, 7 and 11, a range of 4..8 gives (5, 12).
            String sql = "select (select max(PrintoutNumber) from Receipt where PrintoutNumber IS NOT NULL and ReceiptId < :minReceiptId" +
                    type + ") as PrevPrintoutNum, (select min(PrintoutNumber) from Receipt where PrintoutNumber IS NOT NULL and ReceiptId > :maxReceiptId" +
                    type + ") as NextPrintoutNum";
            HashMap<String, FieldType> types = new HashMap<>();
            types.put("PrevPrintoutNum", FieldType.INTEGER);
            types.put("NextPrintoutNum", FieldType.INTEGER);
            cursor2 = SqlHelper.query(database, sql, parameters, types);
            // The query always yields one row; either value is null when no printed receipt lies
            // on that side of the range.
            while (cursor2.next()) {
                Struct row = cursor2.current();
                return new Pair<>(row.getInteger("PrevPrintoutNum"), row.getInteger("NextPrintoutNum"));
            }
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu z bazy zakresu numerów wydruków paragonów.", ex);
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
        }
        return null;
    }

    @Override
    public ArrayList<Integer> listReceiptIds(Filter... filters) {
        try {
            Cursor2 cursor = this.queryImages(filters);
            ArrayList<Integer> result = new ArrayList<>();
            try {
                while (cursor.next()) {
                    Struct row = cursor.current();
                    result.add(row.getInteger("ReceiptId"));
                }
            } catch (Exception ex) {
                throw new DatabaseException("Błąd podczas odczytu listy ID paragonów z bazy.", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        } catch (Throwable e1) {
            throw sneakyThrow(e1);
        }
    }

    @Override
    public int countAll() throws DatabaseException {
        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> list = new ArrayList<>();
            HashMap<String, FieldType> fieldTypeMap = new HashMap<>();
            fieldTypeMap.put("seq", FieldType.INTEGER);
            // The autoincrement counter for Receipt gives the highest id ever handed out, not the
            // current row count; deleted receipts still count. It is 0 when no receipt has yet
            // been inserted.
            cursor = SqlHelper.query(database, "SELECT * FROM SQLITE_SEQUENCE where name = 'Receipt'", list, fieldTypeMap);
            while (cursor.next()) {
                Struct row = cursor.current();
                return row.getInteger("seq");
            }
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    @Override
    public void insertLog(int receiptId, int nextPosId, int logId, String message) {
        try {
            // The delete and insert run under one lock, so two loggers for the same receipt,
            // position and type cannot both insert and leave a duplicate description.
            synchronized (this.lock) {
                try {
                    ArrayList<NamedValue> list = new ArrayList<>();
                    list.add(ValueFactory.createIntValue("dReceiptId", receiptId));
                    list.add(ValueFactory.createIntValue("dPosId", nextPosId));
                    list.add(ValueFactory.createIntValue("dDescType", logId));
                    // Any previous description of this type is removed first, so each (receipt,
                    // position, type) keeps just one line, stored at ordinal 0.
                    SqlHelper.insertAndGetId(this.database, "DELETE FROM ReceiptDescription WHERE ReceiptId = :dReceiptId AND PosId = :dPosId AND DescType =:dDescType  ", list, "");
                    list = new ArrayList<>();
                    list.add(ValueFactory.createIntValue("dReceiptId", receiptId));
                    list.add(ValueFactory.createIntValue("dPosId", nextPosId));
                    list.add(ValueFactory.createIntValue("dDescType", logId));
                    list.add(ValueFactory.createIntValue("dOrdinal", 0));
                    list.add(ValueFactory.createString("dDescription", message));
                    SqlHelper.insertAndGetId(this.database, "INSERT INTO ReceiptDescription(ReceiptId, PosId, DescType, Ordinal, Description) VALUES (:dReceiptId,:dPosId,:dDescType,:dOrdinal,:dDescription) ", list, "");
                } catch (SqlException ex) {
                    throw new DatabaseException(ex.getMessage(), ex);
                }

            }
        } catch (Throwable e1) {
            throw sneakyThrow(e1);
        }
    }

    @Override
    public CurrencyList getCurrencies(boolean useCache, boolean filterActive, boolean filterSale) throws DatabaseException {
        // The cached list is reused only when asked for and built with the same filters
        if (!useCache || this.currencyCache == null || this.currencyCache.withActive != filterActive || this.currencyCache.withDefault != filterSale) {
            ArrayList<Filter> filterParams = new ArrayList<>();
            ArrayList<NamedValue> sqlParameters = new ArrayList<>();
            StringBuilder sqlWhereClause = new StringBuilder();
            this.addActiveCondition(filterParams, sqlWhereClause, sqlParameters, filterActive, filterSale);
            Cursor2 cursor = null;
            try {
                // The default currency comes first, then the rest by code in locale order; 1=1
                // lets the optional conditions each start with AND.
                String sql = String.format("SELECT * FROM Currency WHERE 1=1%s ORDER BY IsDefault DESC, Code COLLATE LOCALIZED ASC", sqlWhereClause);
                cursor = SqlHelper.query(this.database, sql, sqlParameters, Currency2.fieldTypes());
                this.currencyCache = new CurrencyList(cursor, filterActive, filterSale);
            } catch (Exception ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        }

        return this.currencyCache;
    }

    @Override
    public Cursor queryDefaultBarcodes() throws DatabaseException {
        Cursor2 cursor = null;
        try {
            Map<String, FieldType> colTypes = Barcode.columnTypes();
            colTypes.put("DefaultBarcode", FieldType.STRING);
            // Lists every non-default barcode of an active product together with its product's
            // default code. A product with no default barcode drops out, because b.IsDefault = 1
            // in the WHERE clause turns the left join into an inner one.
            cursor = SqlHelper.query(database, "SELECT a.*, b.Code AS DefaultBarcode, b.CodeTango AS DefaultBarcodeTango " +
                    "FROM Barcode a LEFT JOIN Barcode b ON b.ProductId = a.ProductId " +
                    "LEFT JOIN Product p ON p.ProductId = a.ProductId " +
                    "WHERE a.IsDefault = 0 AND b.IsDefault = 1 " +
                    "AND p.IsActive = 1 " +
                    "AND a.CodeTango NOT LIKE '%+'", null, colTypes);
            // Only a CursorRowReader can hand out the underlying Android cursor that the caller
            // receives.
            if (!(cursor instanceof CursorRowReader)) {
                throw new Exception("Błąd programisty: błędny iterator");
            }
            // The cursor is not closed on success; the caller owns the returned cursor and must
            // close it.
            return ((CursorRowReader) cursor).getCursor();
        } catch (Exception e) {
            // On failure the cursor is closed here, because no caller will receive it.
            if (cursor != null) {
                cursor.close();
            }
            throw new DatabaseException("Błąd podczas odczytu kodów dowiązanych z bazy.", e);
        }
    }

    @Override
    public FractionRecord findFractionByExternalId(int id) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            // The id is an int, so building it straight into the SQL can only produce a number.
            String sql = "select * from FrakcjaDRS where ExternalId = " + id;
            cursor = SqlHelper.query(database, sql, null, FractionRecord.fieldTypes());
            // Only the first matching fraction is returned; null when none has this ExternalId.
            while (cursor.next()) {
                Struct struct = cursor.current();
                return new FractionRecord(struct, false);
            }
            return null;
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu frakcji DRS", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public void saveProductPacks(int product_id, ProductList packages) {
        try {
            try {
                ArrayList<NamedValue> list = ValueFactory.singleIntList("ProductId", product_id);
                // All packages of the product are deleted and written again, so the stored set
                // matches the given list exactly, and an empty list leaves none.
                SqlHelper.insertAndGetId(database, "DELETE FROM ProdOpak WHERE ProductId = :ProductId", list, null);

                for (ProductPackage note : packages.getPackages()) {
                    note.setProductId(product_id);
                    this.saveNote(note);
                }

                list = ValueFactory.singleIntList("ProductId", product_id);
                // The product's LastUpdate is set after its packages change, so the product counts
                // as modified.
                SqlHelper.insertAndGetId(database, "UPDATE Product SET LastUpdate = GETDATE() WHERE ProductId = :ProductId", list, null);
            } catch (DatabaseException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        } catch (Throwable e1) {
            throw sneakyThrow(e1);
        }
    }

    @Override
    public Customer loadDocumentHeader(int customerId, boolean includeEntries) throws DatabaseException {
        try {
            Cursor2 cursor = null;
            try {
                ArrayList<NamedValue> sqlParameters = new ArrayList<>();

                String wherePart = "";
                // customerId is an int, so %d can only put a number into the SQL.
                wherePart += String.format(" AND CustomerId = %d", customerId);
                String sql = String.format("SELECT * FROM Customer WHERE 1=1%s", wherePart);
                cursor = SqlHelper.query(this.database, sql, sqlParameters, Customer.getFieldTypes());
                // Only the first matching customer is built; null is returned when none exists.
                while (cursor.next()) {
                    Struct struct = cursor.current();
                    Customer customer = new Customer(struct);
                    // Accounts are loaded only when asked for; classifiers are always loaded.
                    if (includeEntries) {
                        List<CustomerAccount> entries = this.getCustomerAccounts(customer.getId());
                        customer.setEntries(entries);
                    }

                    List<CustomerDescription> classifiers = this.loadCustomerDescriptions(customer.getId());
                    customer.setClassifiers(classifiers);
                    return customer;
                }
            } catch (Exception ex) {
                this.logger.logWithCause(Level.SEVERE, ex.getMessage(), ex);
                throw new DatabaseException("Błąd podczas odczytu kontrahenta z bazy.", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable e1) {
            throw sneakyThrow(e1);
        }
        return null;
    }

    @Override
    public void renameRecord(int id, String new_id) throws DatabaseException {
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("CustomerId", id));
            params.add(ValueFactory.createString("ExternalId", new_id));
            String sql = "UPDATE Customer SET ExternalId = :ExternalId WHERE CustomerId = :CustomerId";
            SqlHelper.insertAndGetId(database, sql, params, null);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public Cursor queryProducts(ProductColumn[] columns, ProductColumn orderBy, boolean detailed,
                                boolean useCache, Filter... filters) throws DatabaseException {
        CursorRowReader reader = this.queryProducts2(columns, orderBy, detailed, useCache, filters);
        return reader.getCursor();
    }

    @Override
    public CustomerCardList getPaymentForms(boolean useCache, boolean filterActive, boolean filterSale) throws DatabaseException {
        // The cached list is reused only when asked for and built with the same filters
        if (!useCache || this.paymentFormCache == null || this.paymentFormCache.withActive != filterActive || this.paymentFormCache.withDefault != filterSale) {
            ArrayList<Filter> filterParams = new ArrayList<>();
            ArrayList<NamedValue> sqlParameters = new ArrayList<>();
            StringBuilder sqlWhereClause = new StringBuilder();
            this.addActiveCondition(filterParams, sqlWhereClause, sqlParameters, filterActive, filterSale);
            Cursor2 cursor = null;
            try {
                String sql = String.format("SELECT * FROM PaymentForm WHERE 1=1%s ORDER BY PaymentFormId", sqlWhereClause);
                cursor = SqlHelper.query(this.database, sql, sqlParameters, PaymentForm.fieldTypes());
                this.paymentFormCache = new CustomerCardList(cursor, filterActive, filterSale);
            } catch (Exception ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return this.paymentFormCache;
    }

    @Override
    public Cursor queryCustomers(CustomerColumn[] columns, CustomerColumn orderBy, boolean detailed, Filter... filters) throws DatabaseException {
        CursorRowReader reader = this.queryCustomers2(columns, orderBy, detailed, filters);
        return reader.getCursor();
    }

    @Override
    public void setPointsRuleExternalId(int id, int id2) throws DatabaseException {
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("RuleId", id));
            params.add(ValueFactory.createIntValue("ExternalId", id2));

            SqlHelper.insertAndGetId(database, "UPDATE PointsRule SET ExternalId=:ExternalId, LastUpdate=GETDATE() " +
                    "WHERE RuleId=:RuleId", params, null);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public void saveProductGroupTree(SparseIntArray tree) throws DatabaseException {
        // The tree table is loaded before the new pairs are inserted.
        loadTable(TableName.ProductGroupTree);
        ArrayList<NamedValue> params = new ArrayList<>();
        try {
            // Each key is a child group and its value is the parent group, so a child can have
            // only one parent.
            for (int i = 0; i < tree.size(); i++) {
                params.clear();
                params.add(ValueFactory.createIntValue("ChildGroupId", tree.keyAt(i)));
                params.add(ValueFactory.createIntValue("GroupId", tree.valueAt(i)));
                SqlHelper.insertAndGetId(this.database, "INSERT INTO ProductGroupTree (GroupId, ChildGroupId) VALUES (:GroupId, :ChildGroupId)", params, null);
            }
            // The cached product groups are dropped only after every row has been inserted; if an
            // insert fails, the cache is left as it was.
            this.productGroupTreeCache = null;
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    /**
     * Key under which the number format of one document type and number length is kept in the
     * DocFormatNumber group; read and write use the same key.
     */
    private static String formatParamName(PosDatabase.DocumentType docType, int number) {
        return String.format("%d_%d", docType.getValue(), number);
    }

    @Override
    public void saveDocFormatNumber(ColumnDef columnDef) throws DatabaseException {
        try {
            // The parameter name is built from the column type and length, and the column name is
            // stored under it in the DocFormatNumber group.
            writeTriple("DocFormatNumber", formatParamName(columnDef.getType(), columnDef.getLength()), columnDef.getName());
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas zapisu formatu numeru dokumentu do bazy.", ex);
        }

    }



  public int saveReceipt(Receipt receipt, boolean transact) throws DatabaseException {
    // All writes in one save run under the instance lock. This keeps the MAX(...) id reads paired
    // with their own inserts when several threads save at once.
    synchronized (lock) {
      ArrayList<NamedValue> params = new ArrayList<>();
      int receiptId = receipt.getDecimals();
      try {
        if (transact)
          database.beginTransaction();
        // Id 0 means the receipt has never been stored. Its id is read back as the table's
        // MAX(ReceiptId) right after the insert, so it depends on the insert and that read running
        // under the same lock.
        if (receipt.getDecimals() == 0)
          receipt.setReceiptId(SqlHelper.insertAndGetId(database, receipt.buildInsertQuery(true), receipt.toInsertParams(), "SELECT MAX(ReceiptId) AS LastId FROM Receipt"));
        else {
          // An existing receipt keeps its header row, which is updated. Every child table is then
          // cleared for this ReceiptId and PosId and written again below, so rows from the
          // previous save are not kept.
          SqlHelper.insertAndGetId(database, receipt.buildUpdateSql(true), receipt.toUpdateParams(), null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptItemRule WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
            params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
            params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
            SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptPoints WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
            params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
            params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
            SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptPointsParam WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptItemIndex WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptItem WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptPayment WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptPaymentBon WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptCurrency WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptVat WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
          SqlHelper.insertAndGetId(database, "DELETE FROM PaymentPlan WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptCoupon WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);
        }

        // pozycje rachunku
        ArrayList<ReceiptItem2> itemIndexes = new ArrayList<>();

        HashMap<String, Integer> itemIds = new HashMap<>();

        for (int index = 0; index < receipt.getItemCount(); index++) {
          ReceiptItem item = receipt.getItem(index);

          // Invoices made from a receipt drop package items entirely. They get no row, no index
          // records and no entry in itemIds.
          if (receipt.getDocumentType() == PosDatabase.DocumentType.dtInvoiceFromReceipt && item.getProductInfo().getProductType().isPackage())
            continue;

          // A gastro set on one of these document types stores no row of its own, only its paid
          // lines. On any other document type the set row is stored and its lines are also stored
          // after it.
          Boolean breakLoop = ( item.getProductInfo().getProductType() == ProductType.v06_MELVILIX &&
              (receipt.getDocumentType() == PosDatabase.DocumentType.dtReceipt ||
                receipt.getDocumentType() == PosDatabase.DocumentType.dtInvoice ||
                receipt.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection ||
                receipt.getDocumentType() == PosDatabase.DocumentType.dtReturnToReceipt ||
                receipt.getDocumentType() == PosDatabase.DocumentType.dtInvoiceFromReceipt)
          );

          if (!breakLoop) {
            int singleId = SqlHelper.insertAndGetId(database, item.buildInsertSql(true),
                item.buildSqlParams(), "SELECT MAX(ReceiptItemId) as LastId FROM ReceiptItem");

            item.setItemId(singleId);

            itemIndexes.addAll(item.buildRecords());
            // itemIds maps an item's UUID to its new ReceiptItemId. The item rules further down
            // use it to find the foreign key from a rate's UUID.
            itemIds.put(item.getUuid().toString(), singleId);
          }

          if (item.getProductInfo().getProductType() == ProductType.v06_MELVILIX) {
            Order set = item.getMelviLix();
            for (OrderLine line : set.getPaidLines()) {
              ReceiptItem receiptItem = new ReceiptItem(receipt, item, line);

              if (item.isStorno())
                receiptItem.setStorno(true);

              receiptItem.setSentToKitchen(item.isSentToKitchen());

              if (set.getDefinitions().isReceptura())
                receiptItem.setComponentUuid(item.getUuid());

              // The set row is not stored here, so the set's quantity is folded into each line.
              // For example, 2 sets with a line quantity of 3 store that line as 6.
              if (breakLoop && item.getQuantity().compareTo(Amounts.ONE) != 0)
                receiptItem.setQuantity(item.getQuantity().multiply(receiptItem.getQuantity()));

              int singleId = SqlHelper.insertAndGetId(database, receiptItem.buildInsertSql(true), receiptItem.buildSqlParams(), "SELECT MAX(ReceiptItemId) as LastId FROM ReceiptItem");
              // The line's position is set to the new ReceiptItemId, tying the order line to the
              // stored item row.
              line.setPosition(singleId);

              itemIds.put(receiptItem.getUuid().toString(), singleId);
              receiptItem.setItemId(singleId);
              itemIndexes.addAll(receiptItem.buildRecords());
            }
          }
        }
        // wstawianie rekordów pozycji
        for (ReceiptItem2 ri : itemIndexes) {
          for (Struct record : ri.toRecords()) {
            ArrayList<NamedValue> recParams = ValueFactory.fromParams(record);

            SqlHelper.insertAndGetId(database, "INSERT INTO ReceiptItemIndex (PosId, ReceiptId, ReceiptItemId, Type, Ordinal, ItemIndex) VALUES (:PosId, :ReceiptId, :ReceiptItemId, :Type, :Ordinal, :ItemIndex)", recParams , null);
          }
        }
        // wstawianie notatek
        Struct[] recs = receipt.buildInfos();
        for (Struct rec : recs) {
          ArrayList<NamedValue> infoParams = ValueFactory.fromParams(rec);

          SqlHelper.insertAndGetId(database, "INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) VALUES (:ReceiptId, :PosId, :DescType, :Ordinal, :Description)", infoParams, null);
        }

// wstawianie płatności
        for (ReceiptPayment payment : receipt.getPayments())
          SqlHelper.insertAndGetId(database, payment.getInsertSql(), payment.getParameters(), null);

// wstawianie bonów płatności
        for (ReceiptPaymentBon paymentCode : receipt.getPaymentTypes())
          SqlHelper.insertAndGetId(database, paymentCode.buildInsertSql(false), paymentCode.toParams(), null);

// wstawianie walut
        for (ReceiptCurrency currency : receipt.getCurrencies())
          SqlHelper.insertAndGetId(database, currency.insertSql(), currency.getParams(), null);

// wstawianie pozycji vat
        for (ReceiptVat vatEntry : receipt.groupItemsByOwner(false, false))
          SqlHelper.insertAndGetId(database, vatEntry.getInsertSql(), vatEntry.getParameters(), null);

// wstawianie kuponów
        for (ReceiptCoupon coupon : receipt.getCouponList())
          SqlHelper.insertAndGetId(database, coupon.buildInsertSql(false), coupon.toParams(), null);

// wstawianie planowanych płatności
        PaymentPlan plan = receipt.getDocumentStatus();
        if (plan != null)
          SqlHelper.insertAndGetId(database, plan.getInsertSql(), plan.getParameters(), null);

        // The transaction is marked successful here, before the points, points parameters and item
        // rules are written. Those later inserts still run inside the transaction, and it only
        // commits at endTransaction in the finally block.
        if (transact)
          database.setTransactionSuccessful();

        HashMap<String, Integer> nextOrdinal = new HashMap<>();

        // wstawianie punktów
        for (SaleDocument points : receipt.getAttachments()) {
          // check if there is the same customer
          for (Identifier customer : receipt.getOperatorSet()) {
            if (points.getCustomer().compareTo(customer) != 0)
              continue;

            points.setReadStatus(SaleDocument.ReadStatus.NOTIFY_READ);
            break;
          }

          // Points entries for the same customer name on this receipt are numbered 0, 1, 2 in the
          // order they appear. The parameters and item rules refer back to their entry through
          // this ordinal.
          String key = Integer.toString(receipt.getNumber()) + ';' + Integer.toString(receipt.getDecimals()) + ';' + points.getCustomer().getName();
          Integer ord = nextOrdinal.get(key);

          if (ord == null)
            ord = 0;
          else
            ord += 1;
          nextOrdinal.put(key, ord);

          // The movement kind is stored as a number: 2 for Emission, 3 for Consuption and 1 for
          // anything else.
          int typeNo = 1;
          if (points.getRule() == SaleDocument.PointsMovement.Emission)
            typeNo = 2;
          else
          if (points.getRule() == SaleDocument.PointsMovement.Consuption)
            typeNo = 3;

          ReceiptPoints receiptPoints = new ReceiptPoints();
          receiptPoints.setReceiptId(receipt.getDecimals());
          receiptPoints.setPosId(receipt.getNumber());
          receiptPoints.setRuleId(IdFactories.create().toInt(points.getCustomer()));
          receiptPoints.setPoints(Amounts.ZERO);
          // A null note is stored as an empty string.
          receiptPoints.setStr1(points.getNote() != null ? points.getNote() : "");
          receiptPoints.setInt1(points.getPriority());
          receiptPoints.setNumber1(points.getBaseAmount());
          receiptPoints.setType(typeNo);
          receiptPoints.setOrdinal(ord);
          receiptPoints.setInt2(points.getReadFlag());
          receiptPoints.setNumber2(points.getTotalAmount());
          receiptPoints.setNumber3(points.getAdjustment());

          // wstawianie punktów
          SqlHelper.insertAndGetId(database, receiptPoints.buildInsertSql(false), receiptPoints.toParams(), null);

          // wstawianie parametrów punktów
          for (app.session2.ReceiptItem item : points.getItems()) {
            ReceiptPointsParam param = new ReceiptPointsParam();
            param.setReceiptId(receiptPoints.getReceiptId());
            param.setPosId(receipt.getNumber());
            param.setRuleId(IdFactories.create().toInt(points.getCustomer()));
            param.setReceiptPointsOrdinal(ord);
            param.setParamType(item.getIndex());
            param.setParam1(item.getQuantity());
            param.setParam2(item.getPrice());
            param.setParam3(item.getLabel());

            SqlHelper.insertAndGetId(database, param.buildInsertSql(false), param.toParams(), null);
          }
          // wstawianie reguł pozycji
          HashMap<String, Integer> nextFKOrdinal = new HashMap<>();
          for (Rate rate : points.getRates()) {

            // A rate whose UUID matches no stored item gives null here. The null is used in the
            // ordinal key and as the rule's ReceiptItemId.
            Integer receiptItemId = itemIds.get(rate.getUuid().toString());

            // Ordinals are counted per POS, receipt, rule and item. The map is created anew for
            // each points entry, so the counting starts at 0 again for every entry. Two rates for
            // the same item get Type 0 and 1.
            String key2 = Integer.toString(receipt.getNumber()) + ';' + Integer.toString(receipt.getDecimals()) + ';' + receiptPoints.getRuleId() + ';' + receiptItemId;
            Integer ord2 = nextFKOrdinal.get(key2);

            if (ord2 == null)
              ord2 = 0;
            else
              ord2 += 1;
            nextFKOrdinal.put(key2, ord2);

            ReceiptItemRule receiptItemRule = new ReceiptItemRule();
            receiptItemRule.setRuleId(receiptPoints.getRuleId());
            receiptItemRule.setPosId(receipt.getNumber());
            receiptItemRule.setReceiptId(receipt.getDecimals());
            receiptItemRule.setReceiptItemId(receiptItemId);
            receiptItemRule.setType(ord2);
            receiptItemRule.setReceiptPointsOrdinal(ord);
            receiptItemRule.setNumber1(rate.getBase());
            receiptItemRule.setNumber2(rate.getLimit());
            receiptItemRule.setNumber3(rate.getExtra());
            receiptItemRule.setNumber4(rate.getThreshold());

            receiptItemRule.setInt1(rate.getTypeCode());
            receiptItemRule.setInt2(rate.getValueKindCode());
            receiptItemRule.setStr1("");

            SqlHelper.insertAndGetId(database, receiptItemRule.buildInsertSql(false), receiptItemRule.toParams(), null);
          }
        }
      } catch(Exception e) {
        // The id taken before the save is put back, so a new receipt that fails to save returns to
        // id 0. A later call then inserts it again instead of updating a row that was rolled back.
        receipt.setReceiptId(receiptId);
        throw new DatabaseException("Nie powiódł się zapis rachunku do bazy.", e);
      } finally {
        // The transaction is opened only when transact is true. In that case it is always ended,
        // so on failure everything written since beginTransaction is rolled back.
        if (transact)
          database.endTransaction();
      }

      // Potraktuj rachunek jako niezmodyfikowany
      receipt.setModified(false);
      return receipt.getDecimals();
    }
  }

  @Override
  public PromoRules[] getPriceLevels(int[] types) {

    String query = "SELECT * FROM PointsRule WHERE IsActive = 1 AND Branch = 1";
    query += " AND CardType IS NULL ";

    query += " AND (Date1 <= GETDATE() OR Date1 IS NULL) AND (Date2 >= GETDATE() OR Date2 IS NULL) ";

    String inClause = " AND type IN (";
    for (int type : types)
        inClause += type + ",";
    // Each type is followed by a comma, and the final comma is cut off here. With types {1, 3} the
    // clause becomes " AND type IN (1,3) ". An empty array cuts the opening parenthesis instead.
    inClause = inClause.substring(0, inClause.length() - 1) + ") ";
    query += inClause;

    query += " AND ( int5 <> 2  OR int5 IS NULL )  ";

    query += " ORDER BY Priority ";

    return readLoyaltyRules(query);
  }

  @Override
  public Cursor2 getMelviLixElements(int melviLixId) throws DatabaseException {
    try {
      ArrayList<NamedValue> params = new ArrayList<>();
      params.add(ValueFactory.createIntValue("ElementProductId", melviLixId));

      HashMap<String, Struct.FieldType> types = new HashMap<>();
      types.put("MelviLixProductId", Struct.FieldType.INTEGER);
      types.put("MelviLixName", Struct.FieldType.STRING);

      String query = "SELECT GastroElementList.MelviLixProductId, " +
          " (select Name from Product where ProductId = GastroElementList.MelviLixProductId ) as MelviLixName " +
          " FROM GastroElementList " +
          " WHERE GastroElementList.ElementProductId = :ElementProductId " +
          " ORDER BY GastroElementList.ListOrdinal";

      return SqlHelper.query(database, query, params, types);
    } catch (Exception e) {
      throw new DatabaseException("Błąd podczas odczytu z bazy.", e);
    }
  }

  @Override
  public PackagingRecord findPackagingByEan(String ean, boolean isActive, boolean isBranch) throws DatabaseException {
    Cursor2 cursor = null;
    try {
      ArrayList<Filter> filters = new ArrayList<>();
      ArrayList<NamedValue> parameters = new ArrayList<>();

      StringBuilder condition = new StringBuilder();
      addActiveCondition(filters, condition, parameters, isActive, isBranch);

      // EAN przekazywany jako parametr zapytania
      ArrayList<NamedValue> eanParams = new ArrayList<>();
      eanParams.add(ValueFactory.createString("EAN", ean));

      // The active and branch conditions are built with IsActive, but this table names that column
      // Aktywny, so the name is swapped in the condition text. Only the EAN is passed as a
      // parameter; the condition's own parameter list is not passed to the query.
      String query = String.format("select * from PosOpakDRS where EAN = :EAN%s", condition.toString().replaceAll("IsActive", "Aktywny") );
      cursor = SqlHelper.query(database, query, eanParams, PackagingRecord.fieldTypes());
      // Only the first matching row is returned. When nothing matches, the method returns null.
      if (cursor.next())
        return new PackagingRecord(cursor.current());
    } catch (Exception e) {
      throw new DatabaseException("Błąd podczas odczytu opakowania zewnętrznego", e);
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return null;
  }

  @Override
  public int countByTerminal(FiscalReport report) throws DatabaseException {
    try {
      // The report header is inserted first, and its id is read back as MAX(FiscalReportId). The
      // receipt and invoice VAT entries are inserted after it, with no transaction around this
      // group.
      int retval = SqlHelper.insertAndGetId(database, report.insertSql(), report.parameters(), "SELECT MAX(FiscalReportId) as LastId FROM FiscalReport");
      report.setFiscalReportId(retval);
      for (FiscalReport.VatEntry en : report.getReceipts())
        SqlHelper.insertAndGetId(database, en.insertSql(), en.parameters(), null);

      for (FiscalReport.VatEntry en : report.getInvoices())
        SqlHelper.insertAndGetId(database, en.insertSql(), en.parameters(), null);

      return retval;
    } catch (Exception e) {
      throw new DatabaseException(e.getMessage(), e);
    }
  }

  @Override
  public Map<String, String> getAttributes(String paramGroup) throws DatabaseException {
    HashMap<String, String> mapa = new HashMap<>();
    Cursor2 cursor = null;
    try {
      ArrayList<NamedValue> params = new ArrayList<>();
      params.add(ValueFactory.createString("ParGroup", paramGroup));

      HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
      fieldTypes.put("ParamName", Struct.FieldType.STRING);
      fieldTypes.put("ParamValue", Struct.FieldType.STRING);

      String query = "SELECT * FROM Config";
      // A null or empty group reads every Config row. The ParGroup parameter is still passed even
      // though the query does not use it then.
      if (paramGroup != null && !paramGroup.isEmpty())
        query += " WHERE ParamGroup=:ParGroup";

      cursor = SqlHelper.query(database, query, params, fieldTypes);
      while (cursor.next()) {
        Struct s = cursor.current();
        String key = s.getString("ParamName");
        String value = s.getString("ParamValue");

        // Entries whose name or value is empty are skipped. Whichever row with a duplicate name
        // comes last wins.
        if (!key.isEmpty() && !value.isEmpty())
          mapa.put(key, value);
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new DatabaseException(e.getMessage(), e);
    } finally {
      if (cursor != null)
        cursor.close();
    }

    return mapa;
  }

  @Override
  public CalendarDate getFirstReceiptDate() throws DatabaseException {
    Cursor2 cursor = null;
    try {
      HashMap<String, Struct.FieldType> types = new HashMap<>();
      types.put("Creation", Struct.FieldType.DATE);

      // The outer filter makes an empty Receipt table return no row rather than a single NULL row,
      // so the method returns null.
      cursor = SqlHelper.query(database, "SELECT Creation FROM (SELECT min(Creation) AS Creation FROM Receipt) WHERE Creation IS NOT NULL", null, types);
      if (cursor.next()) {
        return DateUtils.fromDate(cursor.current().getDate("Creation"));
      }
    } catch(Exception e) {
      throw new DatabaseException("Błąd podczas odczytu z bazy daty pierwszego dokumentu.", e);
    } finally {
      if (cursor != null)
        cursor.close();
    }
    return null;
  }

  @Override
  public void deleteOfflineCoupons() throws DatabaseException{
    //czysci kupony offline
    getCustomerCount("DELETE FROM ReceiptDescription " +
        "WHERE DescType = 230 " +
        "AND EXISTS (SELECT 1 FROM Receipt r " +
        "WHERE r.ReceiptId = ReceiptDescription.ReceiptId " +
        "AND r.PrinterStatus = 0 " +
        "AND r.Type = 44)");

    // The earlier DeskType 230 description is deleted first, so each matching receipt ends up with
    // exactly one such note at ordinal 0. The receipt's status is updated only after the note is
    // written, because the note's query selects receipts whose status is still 0.
    getCustomerCount("INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) " +
        "SELECT r.ReceiptId, r.PosId, 230 AS DescType, 0  AS Ordinal, 'Ręcznie wyczyszczono kupon OFFLINE' AS Description " +
        "FROM Receipt r " +
        "WHERE r.PrinterStatus = 0 " +
        "AND r.Type = 44");

    // This update changes every receipt of this type, not only those that still had status 0.
    getCustomerCount("update Receipt set PrinterStatus = 1 where Type = 44");
    // ---------------------------------------------------------- WOREK ----------------------------------------------------------

    // czyścimy worek OFFLINE
    getCustomerCount("DELETE FROM ReceiptDescription " +
        "WHERE DescType = 230 " +
        "AND EXISTS (SELECT 1 FROM Receipt r " +
        "WHERE r.ReceiptId = ReceiptDescription.ReceiptId " +
        "AND r.PrinterStatus = 0 " +
        "AND r.Type = 45)");

    getCustomerCount("INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) " +
        "SELECT r.ReceiptId, r.PosId, 230 AS DescType, 0  AS Ordinal, 'Ręcznie wyczyszczono worek OFFLINE' AS Description " +
        "FROM Receipt r " +
        "WHERE r.PrinterStatus = 0 " +
        "AND r.Type = 45");

    // zmieniamy tylko status drukarki na 1, typ dokumentu pozostawiamy
    getCustomerCount("UPDATE Receipt SET PrinterStatus = 1 WHERE Type = 45 AND ExtType = 3");

    // Receipts of this type have their status set without any description note being written.
    getCustomerCount("UPDATE Receipt SET PrinterStatus = 1 WHERE Type = 46");


  }





    /**
     * Looks up the receipt that the given item refers to. Item r1 points through ExtReceiptItemId
     * to item r2, and the returned fields describe r2 and its receipt. The result is null when r1
     * has no such link or the linked item or receipt is gone.
     */
    @Override
    public Struct loadItemRelatedInfo(int receiptItemId) throws DatabaseException {
        // The cursor is declared outside the try so the finally block can close it on both the
        // return and the exception paths.
        Cursor2 cursor = null;
        try {
            HashMap<String, Struct.FieldType> types = new HashMap<>();
            types.put("ReceiptPrinterNumber", Struct.FieldType.INTEGER);
            types.put("ReceiptSystemNumber", Struct.FieldType.INTEGER);
            types.put("ReceiptNr", Struct.FieldType.STRING);
            types.put("ReceiptExternalId", Struct.FieldType.STRING);
            types.put("ReceiptItemExternalId", Struct.FieldType.STRING);
            types.put("ReceiptDate", Struct.FieldType.DATE);

            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("ReceiptItemId", receiptItemId));

            cursor = SqlHelper.query(database, "SELECT rec2.PrinterNumber AS ReceiptPrinterNumber, rec2.ReceiptId as ReceiptSystemNumber, rec2.DocNr as ReceiptNr, rec2.ExternalId as ReceiptExternalId, r2.ExternalId as ReceiptItemExternalId, rec2.OperationDate as ReceiptDate from ReceiptItem r2, ReceiptItem r1, Receipt rec2 where r2.ReceiptItemId = r1.ExtReceiptItemId and rec2.ReceiptId = r2.ReceiptId and r1.ReceiptItemId = :ReceiptItemId", params, types);
            if (cursor.next()) {
                return cursor.current();
            }
            return null;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void rollback() throws DatabaseException {
        // Only additional barcodes are removed. Rows with IsDefault = 1 stay, so every product
        // keeps its main code.
        try {
            SqlHelper.execute(database, "DELETE FROM Barcode WHERE IsDefault = 0");
        } catch (SqlException e) {
            throw new DatabaseException("Błąd podczas usuwania kodów dodatkowych");
        }
    }

    @Override
    public List<Image2> getRelatedImages(int relationId) {
        // Returns images linked with RelationType 1 to the given relation id. The list is empty,
        // never null, when nothing matches.
        List<Image2> payments = new ArrayList<>();
        String sql = "SELECT Image.* FROM Image JOIN ImageRelation ON (Image.ImageId = ImageRelation.ImageId)  WHERE RelationId =  " + relationId + " AND RelationType = " + 1;
        Cursor cursor = database.rawQuery(sql, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Image2 image = new Image2();
                image.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
                image.setImg(cursor.getBlob(cursor.getColumnIndex("Img")));
                image.setSize(cursor.getInt(cursor.getColumnIndex("Size")));
                image.setName(cursor.getString(cursor.getColumnIndex("Name")));
                image.setDescribe(cursor.getString(cursor.getColumnIndex("Describe")));
                image.setIsActive(cursor.getInt(cursor.getColumnIndex("IsActive")));
                image.setExternalId(cursor.getString(cursor.getColumnIndex("ExternalId")));
                image.setGroupType(cursor.getInt(cursor.getColumnIndex("GroupType")));
                payments.add(image);
            }
        }
        cursor.close();
        return payments;
    }

    @Override
    public Table getReceiptPointsStats(Receipt receipt) throws DatabaseException {
        try {
            // ExternalId IS NOT NULL keeps only rules with an external id, which the toString call
            // below relies on. Rule types from buildExtTypeFilter are left out.
            String sql2 = "SELECT RP.*, PR.ExternalId as ExternalId,PR.Type as RuleType FROM ReceiptPoints RP JOIN PointsRule PR ON (RP.RuleId = PR.RuleId) WHERE Posid = :posid AND ReceiptId = :ReceiptId AND ExternalId IS NOT NULL AND PR.Type NOT IN " + buildExtTypeFilter();
            ArrayTable receiptItemRules = new ArrayTable(Struct.FieldType.STRUCT);
            ArrayList<NamedValue> params2 = ValueFactory.newList();
            params2.add(ValueFactory.createIntValue("posid", receipt.getNumber()));
            params2.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
            HashMap<String, Struct.FieldType> t2 = ReceiptPoints.columnTypes();
            t2.put("ExternalId", Struct.FieldType.STRING);
            t2.put("RuleType", Struct.FieldType.INTEGER);
            Cursor2 cursor2 = SqlHelper.query(database, sql2, params2, t2);

            while (cursor2.next()) {
                Struct mr = cursor2.current();
                // RuleId and Ordinal together pick this rule row's parameters and items in the two
                // queries below. The same rule can occur more than once on a receipt with
                // different ordinals.
                Integer ruleId = mr.getInteger("RuleId");
                String str1 = mr.getString("Str1");
                Integer ruleType = mr.getInteger("RuleType");
                MapStruct value = new MapStruct();
                Integer ordinal = mr.getInteger("Ordinal");

                value.putString("RuleExtId", mr.getValue2("ExternalId").toString());
                value.putDecimal("Points", mr.getBigDecimal("Points"));
                // The column Number_1 is exposed to callers under the name Discount.
                value.putDecimal("Discount", mr.getBigDecimal("Number_1"));
                value.putString("Str1", str1);
                value.putInteger("Type", mr.getInteger("Type"));
                value.putInteger("RuleType", ruleType);
                value.putInteger("Ordinal", ordinal);
                value.putIdentifier("RuleId", IdFactories.create().ofInt(ruleId));
                value.putInteger("Int_1", mr.getInteger("Int_1"));
                value.putInteger("Int_2", mr.getInteger("Int_2"));
                value.putDecimal("Number_2", mr.getBigDecimal("Number_2"));
                value.putDecimal("Number_3", mr.getBigDecimal("Number_3"));

                ArrayList<NamedValue> params = ValueFactory.newList();
                params.add(ValueFactory.createIntValue("dPosId", receipt.getNumber()));
                params.add(ValueFactory.createIntValue("dReceiptId", receipt.getDecimals()));
                params.add(ValueFactory.createIntegerValue("dRuleId", ruleId));
                params.add(ValueFactory.createIntegerValue("dReceiptPointsOrdinal", ordinal));
                // Custom parameters of this one rule row. An empty table is still attached when
                // there are none.
                String sql = "SELECT * FROM ReceiptPointsParam  WHERE PosId = :dPosId AND ReceiptId = :dReceiptId AND  RuleId =:dRuleId AND ReceiptPointsOrdinal=:dReceiptPointsOrdinal ";
                Cursor2 cursorAdditionalReceiptPointsParams = SqlHelper.queryWithMapper(database, sql, params, ReceiptPointsParam.fieldTypes(), null, true);
                ArrayTable customParameters = new ArrayTable(Struct.FieldType.STRUCT);
                while (cursorAdditionalReceiptPointsParams.next()) {
                    customParameters.add(cursorAdditionalReceiptPointsParams.current());
                }
                cursorAdditionalReceiptPointsParams.close();
                value.putTable("AdditionalReceiptPointsParams", customParameters);

                ArrayList<NamedValue> params3 = ValueFactory.newList();
                params3.add(ValueFactory.createIntValue("dPosId", receipt.getNumber()));
                params3.add(ValueFactory.createIntValue("dReceiptId", receipt.getDecimals()));
                params3.add(ValueFactory.createIntegerValue("dRuleId", ruleId));
                params3.add(ValueFactory.createIntegerValue("dReceiptPointsOrdinal", ordinal));
                // Items are ordered by ReceiptItemId, so callers get them in the order they were
                // added to the receipt.
                String sql3 = "SELECT ReceiptItemRule.*  FROM ReceiptItemRule  WHERE PosId = :dPosId AND ReceiptId = :dReceiptId AND  RuleId =:dRuleId AND ReceiptPointsOrdinal=:dReceiptPointsOrdinal  ORDER BY ReceiptItemId";
                Cursor2 cursor = SqlHelper.queryWithMapper(database, sql3, params3, ReceiptItemRule.columnTypes(true), null, true);
                ArrayTable ruleItems = new ArrayTable(Struct.FieldType.STRUCT);
                while (cursor.next()) {
                    ruleItems.add(cursor.current());
                }
                cursor.close();
                value.putTable("ReceiptItemsRule", ruleItems);
                receiptItemRules.add(value);
            }
            cursor2.close();
            return receiptItemRules;
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu statystyk reguł z bazy.", e);
        }
    }

    @Override
    public List<String> getDocumentNames(int receiptId, int posId, PosDatabase.DocumentRelationType type) {
        try {
            List<String> docNames = new ArrayList<>();
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("ReceiptId", Struct.FieldType.INTEGER);
            fieldTypes.put("PosId", Struct.FieldType.INTEGER);
            Cursor2 cursor = null;
            try {
                ArrayList<NamedValue> params = new ArrayList<>();
                params.add(ValueFactory.createIntValue("ReceiptId2", receiptId));
                params.add(ValueFactory.createIntValue("PosId2", posId));
                // Finds documents that point to the given receipt through ReceiptToReceipt with
                // the given relation type.
                String sql = "Select ReceiptId, PosId from ReceiptToReceipt where ReceiptId2=:ReceiptId2 AND PosId2=:PosId2 AND Type=" + type.getValue();
                cursor = SqlHelper.query(database, sql, params, fieldTypes);
            } catch (Exception e) {
                throw new DatabaseException(e.getMessage(), e);
            }
            try {
                while (cursor.next()) {
                    Struct struct = cursor.current();
                    int rId = struct.getInteger("ReceiptId");
                    int pId = struct.getInteger("PosId");
                    // Rows with a zero receipt or POS id are skipped. Only the receipt id is
                    // returned as the document name, and the POS id is dropped.
                    if (rId != 0 && pId != 0) {
                        docNames.add(Integer.toString(rId));
                    }
                }
                return docNames;
            } catch (UdrException e2) {
                throw new DatabaseException(e2.getMessage(), e2);
            }
        } catch (Throwable th) {
            // rethrow passes any exception through unchanged, including the checked
            // DatabaseException, even though the signature declares none.
            throw sneakyThrow(th);
        }
    }

    @Override
    public CalendarDate getCurrentDate() throws DatabaseException {
        return DateUtils.now();
    }

    @Override
    public Barcode buildQuery(int productId, String code) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("ProductId", productId));
            params.add(ValueFactory.createString("Code", code));
            cursor = SqlHelper.query(database, "SELECT * FROM Barcode WHERE ProductId=:ProductId AND Code=:Code", params, Barcode.columnTypes());
            if (cursor.next()) {
                return new Barcode(cursor.current());
            }
            return null;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public Cursor queryCouponsCursor(Filter... args) throws DatabaseException {
        return queryCoupons(args).getCursor();
    }

    @Override
    public ProductGroupList2 getProductGroupTree(boolean useCache, boolean hideHiddenOnBiller, boolean includeActive, boolean includeInactive, boolean withItemCount) throws DatabaseException {
        // The cached list is reused only when the three visibility flags match those it was built
        // with. Any fresh load below replaces the cache, even when useCache is false.
        if (useCache && productGroupTreeCache != null && productGroupTreeCache.includeActive == includeActive && productGroupTreeCache.includeInactive == includeInactive && productGroupTreeCache.hideHiddenOnBiller == hideHiddenOnBiller) {
            return productGroupTreeCache;
        }
        Cursor2 cursor = null;
        Cursor2 cursor2 = null;
        try {
            ArrayList<Filter> filters = new ArrayList<>();
            ArrayList<NamedValue> values = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            addActiveCondition(filters, sb, values, includeActive, includeInactive);
            // The HideOnPos setting only changes the item count subquery. Groups themselves are
            // not filtered by it.
            String hideOnPosFilter = Boolean.parseBoolean(readKeyValue("AndroBiller", "HideOnPos")) ? " AND HideOnPos = 0" : "";
            // WHERE 1=1 lets the conditions from addActiveCondition be appended as they are, each
            // starting with AND. Without the count, ItemCount is set to -1 so callers can tell
            // that no count was taken.
            String sql = withItemCount ? String.format("SELECT ProductGroup.*, (SELECT COUNT(*) FROM Product WHERE Product.GroupId = ProductGroup.GroupId AND Product.IsActive = 1%s) AS ItemCount FROM ProductGroup WHERE 1=1%s ORDER BY Name", hideOnPosFilter, sb.toString()) : String.format("SELECT ProductGroup.*, -1 AS ItemCount FROM ProductGroup WHERE 1=1%s ORDER BY Name", sb.toString());
            cursor = SqlHelper.query(database, sql, values, ProductGroup.getFieldTypes());
            HashMap<String, Struct.FieldType> types = new HashMap<>();
            types.put("GroupId", Struct.FieldType.INTEGER);
            types.put("ChildGroupId", Struct.FieldType.INTEGER);
            // The group tree is read whole and given to ProductGroupList2 together with the groups
            // to build the hierarchy.
            cursor2 = SqlHelper.query(database, "SELECT * FROM ProductGroupTree", null, types);
            return productGroupTreeCache = new ProductGroupList2(cursor, cursor2, hideHiddenOnBiller, includeActive, includeInactive);
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu listy grup towarowych z bazy.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (cursor2 != null) {
                cursor2.close();
            }
        }
    }

    @Override
    public void saveDocumentTotal(GastroTransitionList gastroTransitions) throws DatabaseException {
        try {
            // resetState and the truncateTables call in finally enclose the whole replacement.
            // truncateTables runs even when the delete or an insert fails.
            resetState();
            try {
                // The stored configuration is replaced completely. Old rows are deleted first,
                // then the new list is written.
                SqlHelper.insertAndGetId(database, "DELETE FROM GastroTransition", new ArrayList<>(), null);
                for (GastroTransition gastroTransition : gastroTransitions.getItems()) {
                    // Transitions without a product (id 0 or below) are not stored.
                    if (gastroTransition.getProductId() > 0) {
                        SqlHelper.insertAndGetId(database, gastroTransition.insertSql(), gastroTransition.getParameters(), "");
                    }
                }
                clearCache();
            } catch (SqlException e) {
                throw new DatabaseException("Błąd podczas zapisu konfiguracji usług gastronomicznych", e);
            }
        } finally {
            endTransaction();
        }
    }

    @Override
    public Cursor getOpeningBalanceCursor() throws DatabaseException {
        Cursor2 cursor = null;
        try {
            HashMap<String, Struct.FieldType> types = new HashMap<>();
            types.put("ProductId", Struct.FieldType.INTEGER);
            types.put("ExternalID", Struct.FieldType.STRING);
            types.put("StockAmount", Struct.FieldType.BIGDECIMAL);
            types.put("ProductName", Struct.FieldType.STRING);
            types.put("ProductGroupName", Struct.FieldType.STRING);
            types.put("ProductType", Struct.FieldType.INTEGER);
            types.put("VatRateValue", Struct.FieldType.BIGDECIMAL);
            types.put("Code", Struct.FieldType.STRING);
            types.put("HideOnPos", Struct.FieldType.INTEGER);
            types.put("IsActive", Struct.FieldType.INTEGER);
            types.put("GroupId", Struct.FieldType.INTEGER);
            types.put("UnitName", Struct.FieldType.STRING);
            types.put("Price1", Struct.FieldType.BIGDECIMAL);
            // The four document types are joined into a text like "a,b,c,d".
            PosDatabase.DocumentType[] documentTypes = {PosDatabase.DocumentType.dtReceipt, PosDatabase.DocumentType.dtReturnToReceipt, PosDatabase.DocumentType.dtInvoice, PosDatabase.DocumentType.dtInvoiceCorrection};
            StringBuilder documentTypesStr = new StringBuilder("");
            for (int i = 0; i < 4; i++) {
                documentTypesStr.append(documentTypes[i].getValue());
                if (i < 3) {
                    documentTypesStr.append(",");
                }
            }
            // GROUP BY gives one row per product. The condition bc.IsDefault = 1 leaves out
            // products that have no default barcode.
            String sql = String.format("SELECT p.ProductId, p.ExternalID, p.StockAmount, p.Name AS ProductName, pg.Name AS ProductGroupName, p.ProductType, vr.Value AS VatRateValue, bc.Code, p.HideOnPos, p.IsActive, pg.GroupId, un.Name AS UnitName, p.Price1 FROM Product p LEFT JOIN ProductGroup pg ON pg.GroupId = p.GroupId LEFT JOIN VatRate vr ON vr.VatRateId = p.VatRateId LEFT JOIN UnitName un ON un.UnitNameId = p.UnitNameId LEFT JOIN Barcode bc ON bc.ProductId = p.ProductId WHERE bc.IsDefault = 1 AND p.IsActive = 1 GROUP BY p.ProductId", documentTypesStr.toString());
            cursor = SqlHelper.query(database, sql, null, types);
            // The caller gets the raw cursor and must close it. Here it is closed only when
            // building it fails.
            if (cursor instanceof CursorRowReader) {
                return ((CursorRowReader) cursor).getCursor();
            }
            throw new Exception("Błąd programisty: błędny iterator");
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            throw new DatabaseException("Błąd podczas tworzenia bilansu otwarcia.", e);
        }
    }

    @Override
    public Coupon makePriceRule(PointsRule rule, String path) {
        try {
            HashSet<String> imagesName = new HashSet<>();
            Cursor2 cursor;
            try {
                // An inactive rule of type 1500 also loses its images. Other rules keep their
                // image links.
                if (rule.getType() == 1500 && !rule.isActive()) {
                    // Unlink the rule's images, then delete those no longer linked anywhere
                    HashSet<Integer> setImageId = new HashSet<>();
                    ArrayList<NamedValue> params3 = new ArrayList<>();
                    params3.add(ValueFactory.createIntValue("RelationId", rule.getRuleId()));
                    params3.add(ValueFactory.createIntValue("RelationType", 1));
                    String sql2 = "SELECT * FROM ImageRelation WHERE RelationId = :RelationId  AND RelationType = :RelationType";
                    cursor = SqlHelper.query(database, sql2, params3, ImageRelation.fieldTypes());

                    // Image ids are collected before the relations are deleted, because afterwards
                    // they could not be found any more.
                    while (cursor.next()) {
                        setImageId.add(cursor.current().getInteger("ImageId").intValue());
                    }
                    cursor.close();

                    resetState();
                    database.execSQL("DELETE FROM ImageRelation where RelationId = " + rule.getRuleId() + " AND RelationType = " + 1);
                    Iterator<Integer> it = setImageId.iterator();
                    while (it.hasNext()) {
                        Integer imageId = it.next();
                        ArrayList<NamedValue> params4 = new ArrayList<>();
                        params4.add(ValueFactory.createIntegerValue("ImageId", imageId));
                        String sql3 = "SELECT * FROM ImageRelation WHERE ImageId = :ImageId ";
                        Cursor2 cursor2 = SqlHelper.query(database, sql3, params4, ImageRelation.fieldTypes());
                        // An image is deleted only when no other relation still refers to it, so
                        // images shared with other rules stay.
                        if (!cursor2.next()) {
                            database.execSQL("DELETE FROM Image where ImageId = " + imageId);
                        }
                        cursor2.close();
                    }
                } else {
                    resetState();
                }

                // Parameters, product conditions and reward codes are deleted and then written
                // again from the rule, so entries missing from the rule are dropped.
                database.execSQL("DELETE FROM PointsRuleParam where RuleId = " + rule.getRuleId());
                database.execSQL("DELETE FROM PointsRuleProduct where RuleId = " + rule.getRuleId());
                database.execSQL("DELETE FROM PointsRuleProductCode where RuleId = " + rule.getRuleId());
                // countByCategory stores the rule and returns an id. A new rule (id 0) takes this
                // id, so the child rows below get the right RuleId.
                int autoRuleId = countByCategory(rule, false);
                if (rule.getRuleId() == 0 && autoRuleId > 0) {
                    rule.setRuleId(autoRuleId);
                }

                // A parent id of 0 is also set to the stored id.
                if (rule.getParent() != null && rule.getParent().getId().intValue() == 0) {
                    rule.getParent().setId(autoRuleId);
                }

                // Each range must get the rule id before it is stored.
                for (PointsRuleParam range : rule.getRanges()) {
                    range.setRuleId(rule.getRuleId());
                    countByCategory(range, false);
                    Integer paramType = range.getParamType();
                    // Parameter types 70 and 71 carry an image file name in Param2. These names
                    // are downloaded after saving.
                    if ((paramType.intValue() == 70 || paramType.intValue() == 71) && range.getParam2() != null && range.getParam2().length() > 0) {
                        imagesName.add(range.getParam2());
                    }
                }

                for (PointsRuleProduct condition : rule.getConditions()) {
                    condition.setRuleId(rule.getRuleId());
                    countByCategory(condition, false);
                }

                for (PointsRuleProductCode reward : rule.getRewards()) {
                    reward.setRuleId(rule.getRuleId());
                    countByCategory(reward, false);
                }

                clearCache();
            } catch (Exception e) {
                throw new DatabaseException(e.getMessage(), e);
            } finally {
                // truncateTables runs whether the save succeeded or failed.
                endTransaction();
            }

            // Images are downloaded only after the database work has finished. Their base address
            // comes from the PCLoyaltyService resourcesUrl setting.
            if (imagesName.size() > 0) {
                downloadRuleImages(rule, imagesName, AppContext.getInstance().getDatabase().readKeyValue("PCLoyaltyService", ImportOption.resourcesUrl.toString()), path);
            }
            // The returned record reports the stored rule id, which is the new id for a rule that
            // had none.
            return new ImportRecord(rule.getRuleId(), rule.getType(), rule.getExternalId(), null, rule.getName(), null);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }



    /**
     * Selects receipts carrying a description of type 49 and no description of type 50, one row
     * per type-49 description. The type-46 description comes from a scalar subquery, so the column
     * is null when it is absent. Rows are ordered by ReceiptId, then PosId, keeping output stable
     * across runs.
     */
    private static final String DATA_FILE_QUERY = "SELECT "
            + "Receipt.ReceiptId, "
            + "Receipt.PosId, "
            + "Receipt.Type as DocType, "
            + "Receipt.Creation, "
            + "Receipt.DocNr, "
            + "Receipt.CustomerCard,"
            + "Receipt.TotalBrutto,  "
            + " ReceiptDescription.Description as ReceiptServiceRequestId, "
            + "(Select  Description From ReceiptDescription WHERE ReceiptDescription.DescType=46 AND ReceiptDescription.ReceiptId=Receipt.ReceiptId AND ReceiptDescription.PosId=Receipt.PosId )as ReceipttransactionUUID "
            + "FROM ReceiptDescription JOIN receipt ON  "
            + "(Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId) "
            + "WHERE (ReceiptDescription.DescType=49 "
            + "AND NOT EXISTS(Select  * From ReceiptDescription  WHERE ReceiptDescription.DescType = 50"
            + " AND (ReceiptDescription.ReceiptId = Receipt.ReceiptId AND ReceiptDescription.PosId = Receipt.PosId) )) "
            + "ORDER BY "
            + " Receipt.ReceiptId, "
            + "Receipt.PosId ";

    @Override
    public FiscalReport getFiscalReport(int fiscalReportNumber, int posId) throws DatabaseException {
        FiscalReport report = null;
        Cursor2 cursor = null;

        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("FiscalReportNumber", fiscalReportNumber));
            // The PosId parameter is bound only when the SQL below names it, so the parameter list
            // and the query text must keep the same condition.
            if (posId > 0) {
                params.add(ValueFactory.createIntValue("PosId", posId));
            }
            HashMap<String, Struct.FieldType> types = new HashMap<>();
            Struct.FieldType intType = Struct.FieldType.INTEGER;
            types.put("PosId", intType);
            types.put("FiscalReportId", intType);
            types.put("OperatorId", intType);
            types.put("ReportDate", Struct.FieldType.DATE);
            types.put("Type", intType);
            types.put("FiscalReportNumber", intType);
            types.put("ReceiptCount", intType);
            types.put("PrintoutCount", intType);
            types.put("ExternalId", Struct.FieldType.STRING);
            String sql = posId > 0
                    ? "SELECT * FROM FiscalReport WHERE FiscalReportNumber=:FiscalReportNumber" + " AND PosId=:PosId"
                    : "SELECT * FROM FiscalReport WHERE FiscalReportNumber=:FiscalReportNumber";
            cursor = SqlHelper.query(this.database, sql, params, types);

            if (cursor.next()) {
                report = new FiscalReport(cursor.current());
                // Totals are loaded only for a found report, once for receipts and once for
                // invoices.
                loadFiscalReportVats(report, FiscalReport.FiscalType.ft00_Receipts);
                loadFiscalReportVats(report, FiscalReport.FiscalType.ft01_Invoices);
            }
        } catch (Exception ex) {
            // Every failure, including one while reading totals, is wrapped so callers see a
            // single exception type.
            throw new DatabaseException("Błąd podczas odczytu raportów fiskalnych z bazy.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return report;
    }

    @Override
    public MaterialList findFractionsByName(String posId) throws DatabaseException {
        Cursor2 cursor = null;

        MaterialList posList;

        try {
            ArrayList<NamedValue> parameters = new ArrayList<>();
            // The % wildcards are added here. Any % or _ inside posId also acts as a wildcard.
            parameters.add(ValueFactory.createString("Name", "%" + posId + "%"));

            String sql = "select * from FrakcjaDRS where Nazwa like :Name and (ExtId is null or ExtId='') order by FrakId desc";
            cursor = SqlHelper.query(this.database, sql, parameters, FractionRecord.fieldTypes());

            posList = new MaterialList(cursor, true, true);
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu frakcji DRS", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return posList;
    }

    /**
     * Retries the image import for loyalty rules whose graphics were not fully imported
     * and stores the ids of the rules that are still incomplete.
     */
    @Override
    public void deleteByName(String destination) {
        try {
            String ruleIds = this.readKeyValue("PCLoyaltyService", ImportOption.incompletedImportedGraphicsForRule.toString());
            if (ruleIds != null && ruleIds.length() != 0) {
                ArrayList<Integer> ids = new ArrayList<>();
                // The stored value is a semicolon-separated list of rule ids, for example
                // "12;40;7", and it is written back below in the same format.
                String[] parts = ruleIds.split(";");

                for (String part : parts) {
                    ids.add(Integer.valueOf(part));
                }

                String resourcesUrl = this.readKeyValue("PCLoyaltyService", ImportOption.resourcesUrl.toString());
                this.logger.log(Level.INFO, "[PC-Loyalty] Rozpoczęcie importu obrazków niezapisanych wraz z regułą systemu PC-Loyalty ");
                // Collects the ids of rules whose images are still incomplete. The setting is
                // overwritten with this list at the end, so a rule that succeeds drops out of it.
                String incompleteIds = "";

                for (Integer ruleId : ids) {
                    Cursor2 paramCursor = null;
                    Cursor2 ruleCursor = null;

                    // A failure for one rule is logged and the loop moves on to the next. That
                    // rule's id is then not added to incompleteIds, so it is not retried on the
                    // next run.
                    try {
                        ArrayList<NamedValue> ruleParams = new ArrayList<>();
                        ruleParams.add(ValueFactory.createIntegerValue("RuleId", ruleId));
                        ruleCursor = SqlHelper.query(this.database, "SELECT * FROM PointsRule WHERE RuleId=:RuleId", ruleParams, PointsRule.fieldTypes());

                        PointsRule rule = null;
                        // If several rows were returned, the last one wins. If none were, rule
                        // stays null, and the calls below throw, which is caught per rule.
                        while (ruleCursor.next()) {
                            Struct row = ruleCursor.current();
                            rule = new PointsRule(row);
                            // Gives the rule a fresh import record with no limits, so the expired
                            // flag checked after downloading reflects only this download attempt.
                            rule.setParent(new ImportRecord(rule.getRuleId(), Integer.valueOf(rule.getType()), rule.getExternalId(), Coupon.ImportStatus.Completed, rule.getName(), new RuleLimits(new ArrayList<>(), new ArrayList<>())));
                        }

                        // A set, so an image named by both parameter types is downloaded once.
                        HashSet<String> images = new HashSet<>();
                        ArrayList<NamedValue> paramParams = new ArrayList<>();
                        paramParams.add(ValueFactory.createIntegerValue("RuleId", ruleId));
                        // Images are looked up only in parameters of types 70 and 71, using their
                        // Param2 value.
                        paramParams.add(ValueFactory.createIntValue("Type1", 70));
                        paramParams.add(ValueFactory.createIntValue("Type2", 71));
                        paramCursor = SqlHelper.query(this.database, "SELECT * FROM PointsRuleParam WHERE RuleId=:RuleId AND (ParamType =:Type1  OR  ParamType =:Type2 )", paramParams, PointsRuleParam.columnTypes());

                        while (paramCursor.next()) {
                            PointsRuleParam param = new PointsRuleParam(paramCursor.current());
                            if (param.getParam2() != null) {
                                images.add(param.getParam2());
                            }
                        }

                        this.downloadRuleImages(rule, images, resourcesUrl, destination);
                        // The expired flag on the parent record decides success. The rule is kept
                        // for a retry only when that flag is set.
                        if (!rule.getParent().isExpired()) {
                            String imageNames = "";

                            Iterator<String> iterator = images.iterator();
                            while (iterator.hasNext()) {
                                // Names are concatenated with no separator and are used only for
                                // the log message.
                                imageNames = imageNames + iterator.next();
                            }

                            this.logger.log(Level.INFO, "[PC-Loyalty] Import obrazków " + imageNames + " dla reguły o identyfikatorze [" + ruleId + "] zakończony sukcesem.");
                        } else {
                            incompleteIds = incompleteIds + ruleId + ";";
                        }
                    } catch (Exception ex) {
                        this.logger.logWithCause(Level.WARNING, ex.getMessage(), ex);
                    } finally {
                        if (ruleCursor != null) {
                            ruleCursor.close();
                        }

                        if (paramCursor != null) {
                            paramCursor.close();
                        }

                    }
                }

                this.logger.log(Level.INFO, "[PC-Loyalty] Zakończenie importu obrazków niezapisanych wraz z regułą systemu PC-Loyalty ");
                // Strips the trailing semicolon, so "12;40;" is stored as "12;40".
                if (incompleteIds.length() > 0) {
                    incompleteIds = incompleteIds.substring(0, incompleteIds.length() - 1);
                }

                this.logger.log(Level.INFO, "[PC-Loyalty] Rozpoczęcie zapisu informacji o regułach w których nie zaimportowano wszystkich obrazków. Wartośc parametru = [" + incompleteIds + "].");
                // Written even when empty, which clears the retry list once every rule has
                // succeeded.
                this.writeTriple("PCLoyaltyService", ImportOption.incompletedImportedGraphicsForRule.toString(), incompleteIds);
                this.logger.log(Level.INFO, "[PC-Loyalty] Zakończenie zapisu informacji o regułach w których nie zaimportowano wszystkich obrazków.");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    @Override
    public CountryList getCountries(Filter... filters) throws DatabaseException {
        ArrayList<NamedValue> parameters = new ArrayList<>();
        Cursor2 cursor = null;
        final StringBuilder where = new StringBuilder();
        String sql;

        for (Filter filter : filters) {
            if (filter.getField() == Filter.FilterField.COMMON_ISACTIVE_IN) {
                where.append(filter.getWhereClause());
            }
        }

        try {
            sql = String.format("SELECT * FROM Country WHERE 1=1%s", where);
            cursor = SqlHelper.query(this.database, sql, parameters, Country.fieldTypes());
            return new CountryList(cursor);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void saveRecord(OperatorProfile profile, boolean insertMode) throws DatabaseException {
        try {
            // Inserts when asked, or when the profile has no positive id yet, and stores the new
            // id back on the profile. Otherwise it updates by the existing id.
            if (insertMode || profile.getProfileId() == null || profile.getProfileId().intValue() <= 0) {
                int id = SqlHelper.insertAndGetId(this.database, profile.getInsertSql(), profile.toParams(), "");
                profile.setProfileId(Integer.valueOf(id));
            } else {
                SqlHelper.insertAndGetId(this.database, profile.getUpdateSql(), profile.toParams(), null);
            }

            // The profile's config is saved after the profile row, in either case, so a new
            // profile already has its id.
            saveProfileConfig(profile);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public void updateReceiptPrinterStatus(int receiptId, int posId, Receipt.FiscalStatus status, int printerNumber, int printoutNumber, int printerReportNumber) {
        // DatabaseException is not declared here, so it is rethrown unchecked
        try {
            try {
                ArrayList<NamedValue> params = new ArrayList<>();
                params.add(ValueFactory.createIntValue("ReceiptId", receiptId));
                params.add(ValueFactory.createIntValue("PosId", posId));
                params.add(ValueFactory.createIntValue("PrinterStatus", status.getCode()));
                params.add(ValueFactory.createIntValue("PrinterNumber", printerNumber));
                params.add(ValueFactory.createIntValue("PrintoutNumber", printoutNumber));
                params.add(ValueFactory.createIntValue("PrinterReportNumber", printerReportNumber));
                // Matches on ReceiptId and PosId together. An unknown pair updates nothing and
                // raises no error.
                SqlHelper.insertAndGetId(this.database,
                        "UPDATE Receipt SET PrinterStatus=:PrinterStatus, PrinterNumber=:PrinterNumber, PrintoutNumber=:PrintoutNumber, PrinterReportNumber=:PrinterReportNumber, LastUpdate=GETDATE() WHERE ReceiptId=:ReceiptId AND PosId=:PosId",
                        params, null);
            } catch (Exception ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void dispose() {
        this.database.close();
    }

    @Override
    public ProductItemList buildSortedQuery(PosDatabase.ProductColumn[] path, PosDatabase.ProductColumn group, boolean flag, Filter... filters) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            cursor = queryProducts2(path, group, flag, false, filters);
            return new ProductItemList(cursor, this);
        } catch (UdrException ex) {
            throw new DatabaseException("Błąd podczas odczytu listy towarów z bazy.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public int deactivateProductsInInactiveGroups() throws DatabaseException {
        Cursor2 cursor = null;
        int count;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            HashMap<String, Struct.FieldType> types = new HashMap<>();
            types.put("Count1", Struct.FieldType.INTEGER);
            cursor = SqlHelper.query(this.database,
                    "SELECT count(*) AS Count1 FROM Product, ProductGroup WHERE ProductGroup.GroupId = Product.GroupId AND ProductGroup.IsActive = 0 AND Product.IsActive = 1",
                    params, types);
            if (cursor.next()) {
                count = cursor.current().getInteger("Count1");
            } else {
                count = 0;
            }
            // The update runs only when the count found some rows, which avoids a write when
            // nothing would change.
            if (count != 0) {
                SqlHelper.execute(this.database,
                        "UPDATE Product SET IsActive = 0 WHERE GroupId IN(SELECT GroupId FROM ProductGroup WHERE IsActive = 0)");
            }
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas modyfikacji flag IsActive towarów na podstawie grup.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    @Override
    public Struct getPaymentSummary() throws DatabaseException {
        final MapStruct data = new MapStruct();
        data.putInteger("EanCount", queryIntValue("select count(*) as Value from PosOpakDRS").intValue());
        data.putInteger("CouponsFree", queryIntValue("select count(*) as Value from PosKuponDRS where Status = 1").intValue());
        data.putInteger("CouponsIssued", queryIntValue("select count(*) as Value from Receipt where Type = 44 and ExtType = 0").intValue());
        data.putInteger("CouponsBurnt", queryIntValue("select count(*) as Value from Receipt where Type = 44 and ExtType = 1").intValue());
        data.putInteger("CouponsOffline", queryIntValue("select count(*) as Value from Receipt where Type = 44 and PrinterStatus = 0").intValue());
        data.putInteger("PackBagsOffline", queryIntValue("select count(*) as Value from Receipt where Type = 46 and ExtType = 2 and PrinterStatus = 0").intValue());
        return data;
    }

    @Override
    public int countByCategory(SqlRecord record, boolean preserveId) throws DatabaseException {
        try {
            // Saving a Phrase drops the cached list so it is reloaded on next use.
            if (record instanceof Phrase) {
                this.phraseCache = null;
            }

            try {
                if (preserveId || record.getId() <= 0) {
                    boolean keepId = preserveId && record.getId() > 0;
                    int id = SqlHelper.insertAndGetId(this.database, record.buildInsertSql(keepId), record.toParams(), "");
                    record.setId(keepId ? record.getId() : id);
                } else {
                    SqlHelper.insertAndGetId(this.database, record.buildUpdateSql(), record.toParams(), null);
                }
                return record.getId();
            } catch (Exception ex) {
                throw new DatabaseException(ex.getMessage(), ex);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public PromoRules getPromoRule(Integer ruleId) {
        PromoRules[] rules = this.readLoyaltyRules("SELECT * FROM PointsRule WHERE ruleId = " + ruleId);
        return rules[0];
    }

    @Override
    public void saveReceipt(Currency2 currency2, boolean preserveId) throws DatabaseException {
        try{
            if (preserveId || currency2.getCurrencyId() <= 0) {
                // Same id rules as countByCategory: an explicit positive id is kept only when
                // preserveId is set.
                final boolean bypass = preserveId && currency2.getCurrencyId() > 0;
                int value = SqlHelper.insertAndGetId(database, currency2.insertSql(bypass), currency2.toParams(), "");
                currency2.setCurrencyId(bypass ? currency2.getCurrencyId() : value);
            } else {
                SqlHelper.insertAndGetId(database, currency2.updateSql(), currency2.toParams(), null);
            }
            // The cached list is rebuilt after every save, so a failure here reports the save as
            // failed even though the row was already written.
            this.currencyListCache = getCurrencies(false, true, false);
        } catch (Exception e){
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void execRaw(String paramGroup) throws DatabaseException {
        ArrayList<NamedValue> params = new ArrayList<>();
        params.add(ValueFactory.createString("ParGroup", paramGroup));

        try {
            // Removes every config entry in the group. A group with no entries is not an error.
            SqlHelper.insertAndGetId(this.database, "DELETE FROM Config WHERE ParamGroup=:ParGroup", params, null);
        } catch (SqlException ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public Operator findOperatorById(int operatorId) {
        try {
            Operator result = null;
            Cursor2 cursor = null;

            try {
                ArrayList<NamedValue> params = new ArrayList<>();
                // Returns null when no operator has this id. BillerReceiptCount is always 0 here.
                // The inner inner join drops operators whose ProfileId has no matching profile.
                String sql = String.format("SELECT Operator.*, OperatorProfile.Type, 0 AS BillerReceiptCount FROM Operator, OperatorProfile WHERE OperatorProfile.ProfileId = Operator.ProfileId%s",
                        String.format(" AND OperatorId = %d", operatorId));
                cursor = SqlHelper.query(this.database, sql, params, Operator.getFieldTypes());

                if (cursor.next()) {
                    result = new Operator(cursor.current());
                }

                return result;
            } catch (Exception ex) {
                throw new DatabaseException("Błąd podczas odczytu operatora z bazy.", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Cursor2 getDatabaseFile() throws DatabaseException {

        StringBuilder query = new StringBuilder(DATA_FILE_QUERY);
        final HashMap<String, Struct.FieldType> types = new HashMap<>();
        types.put("ReceiptId", Struct.FieldType.INTEGER);
        types.put("PosId", Struct.FieldType.INTEGER);
        types.put("Creation", Struct.FieldType.DATE);
        types.put("DocNr", Struct.FieldType.STRING);
        types.put("TotalBrutto", Struct.FieldType.BIGDECIMAL);
        types.put("CustomerCard", Struct.FieldType.STRING);
        types.put("ReceiptServiceRequestId", Struct.FieldType.STRING);
        types.put("ReceipttransactionUUID", Struct.FieldType.STRING);
        types.put("DocType", Struct.FieldType.INTEGER);
        try{
            // The cursor is returned open, so the caller must close it. Rows are mapped by
            // ReceiptItemLoader.
            return SqlHelper.queryWithMapper(this.database, query.toString(), ValueFactory.newList(), types, new PosDatabase2.ReceiptItemLoader(), true);
        } catch (Exception ex){
            throw new DatabaseException("Błąd podczas odczytu listy transakcji PC-Loyalty do wysłania offline", ex);
        }
    }

    @Override
    public MelviLix loadMelviLix(int productId, Product product) throws DatabaseException {
        Cursor2 setCursor = null;
        Cursor2 componentCursor = null;
        Cursor2 elementCursor = null;

        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createIntValue("MelviLixProductId", productId));
            componentCursor = SqlHelper.query(this.database, "SELECT * FROM GastroElement WHERE MelviLixProductId = :MelviLixProductId ORDER BY Ordinal", params, MelviLixComponent.fieldTypes());

            ArrayList<Struct> components = new ArrayList<>();
            while (componentCursor.next()) {
                // All components are copied out first, so no other cursor is open while each
                // component's elements are queried.
                components.add(RecordUtils.toMutableStruct(componentCursor.current()));
            }

            ArrayList elements = new ArrayList();

            for (Struct component : components) {
                try {
                    elementCursor = this.queryGastroElements(productId, component.getInteger("Ordinal"));
                    // One list is reused for every component. This relies on tableFromCollection
                    // copying the rows, since otherwise every component would end up showing the
                    // last component's elements.
                    elements.clear();

                    while (elementCursor.next()) {
                        elements.add(RecordUtils.toMutableStruct(elementCursor.current()));
                    }

                    ((MapStruct) component).putTable("MelviLixProducts", RecordUtils.tableFromCollection(elements));
                } finally {
                    if (elementCursor != null) {
                        elementCursor.close();
                        // Set to null so the finally block does not close the same cursor again on
                        // the next pass.
                        elementCursor = null;
                    }

                }
            }

            setCursor = RecordUtils.wrapList(components);
            return new MelviLix(setCursor, product);
        } catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu z bazy.", ex);
        } finally {
            if (componentCursor != null) {
                componentCursor.close();
                componentCursor = null;
            }

            if (setCursor != null) {
                setCursor.close();
                setCursor = null;
            }

        }
    }


    private static final PosDatabase.DocumentType[] RECEIPT_AND_INVOICE_TYPES = {
            PosDatabase.DocumentType.dtReceipt, PosDatabase.DocumentType.dtReturnToReceipt,
            PosDatabase.DocumentType.dtInvoice, PosDatabase.DocumentType.dtInvoiceCorrection};


    @Override
    public int getLineCount(int receiptId) throws DatabaseException {
        Cursor2 c = null;
        try {
            ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
            parameters.add(ValueFactory.createIntValue("ExternalId", receiptId));
            HashMap<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
            fieldTypes.put("CustomerId", FieldType.INTEGER);
            c = SqlHelper.query(database, "SELECT CustomerId FROM Customer WHERE ExternalId = :ExternalId", parameters, fieldTypes);
            if (c.next()) {
                Struct s = c.current();
                return s.getInteger("CustomerId");
            }
            return -1;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public Cursor queryUnsent(boolean onlyCashRegister, boolean onlyFiscal,
                              boolean cashbox) throws DatabaseException {
        return queryOperators(onlyCashRegister, onlyFiscal, cashbox).getCursor();
    }

    @Override
    public int[] countMatching(PosDatabase.ProductColumn countField, Filter... filters) throws DatabaseException {
        Cursor2 c = null;
        try {
            ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
            StringBuilder filterCriteria = new StringBuilder();
            for (Filter filter : filters) {
                filterCriteria.append(filter.getWhereClause());
                for (NamedValue value : filter.getParameters()) {
                    parameters.add(value);
                }
            }
            // umożliwiamy ingnorowanie filtra FilterField.PRODUCT_ISACTIVE_IN
            boolean canSkipProductIsActiveFilter = false;
            for (Filter filter : filters) {
                if (filter.getField() == FilterField.PRODUCT_ISACTIVE_IN) {
                    canSkipProductIsActiveFilter = true;
                    break;
                }
            }

            if (!canSkipProductIsActiveFilter) {
                Filter filter = ProductFilter.ofActiveIn(true, false);
                filterCriteria.append(filter.getWhereClause());
                for (NamedValue value : filter.getParameters()) {
                    parameters.add(value);
                }
            }
            String orderBy = productColumns(new PosDatabase.ProductColumn[]{countField},
                    false, true, false);
            String query = String
                    .format("SELECT ProductId FROM Product WHERE 1=1%s ORDER BY %s",
                            filterCriteria.toString(), orderBy);
            HashMap<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
            fieldTypes.put("ProductId", FieldType.INTEGER);
            c = SqlHelper.query(database, query, parameters, fieldTypes);
            ArrayList<Integer> list = new ArrayList<Integer>();
            while (c.next()) {
                Struct s = c.current();
                int id = s.getInteger("ProductId");
                list.add(id);
            }
            int[] result = new int[list.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = list.get(i);
            }
            return result;
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu listy id towarów z bazy.", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public ReceiptHeaderList getReceiptHeaders(QueryFilter... filters)
            throws DatabaseException {
        Cursor2 c = null;
        PosDatabase.DocumentType docType = PosDatabase.DocumentType.dtUnknown;
        try {
            ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
            StringBuilder filterCriteria = new StringBuilder();
            String joinTablePaymentPlan = "";
            boolean haveInvoice = false;
            String paymentCompleted = "1 AS PaymentCompleted, ";
            for (QueryFilter filter : filters) {
                switch (filter.getKey()) {
                    case DATE_PERIOD:
                        Period datePeriod = (Period) filter.getValue();
                        switch (datePeriod.getType()) {
                            case BEGIN_AND_END:
                                filterCriteria
                                        .append(" AND Receipt.OperationDate>=:FromDate AND Receipt.OperationDate<=:ToDate");
                                CalendarDate fd = DateUtils.startOfDay(datePeriod.getStartDay());
                                CalendarDate td = DateUtils.endOfDay(datePeriod.getEnd());
                                parameters.add(ValueFactory
                                        .createTimestamp("FromDate", fd));
                                parameters.add(ValueFactory
                                        .createTimestamp("ToDate", td));
                                break;
                            case START_DAY:
                            case TODAY:
                            case DAYS_BACK:
                                filterCriteria
                                        .append(" AND Receipt.OperationDate>=:FromDate");
                                fd = DateUtils.startOfDay(datePeriod.getBegin());
                                parameters.add(ValueFactory
                                        .createTimestamp("FromDate", fd));
                                break;
                        }
                        break;
                    case DOC_TYPE:
                        filterCriteria
                                .append(" AND Receipt.Type=:Type");
                        int type = (Integer) filter.getValue();
                        parameters.add(ValueFactory
                                .createIntValue("Type", type));
                        docType = PosDatabase.DocumentType.fromValue(type);
                        break;
                    case DOC_TYPES:
                        int[] types = (int[]) filter.getValue();
                        String ids = StringUtils.join(",", types);
                        filterCriteria
                                .append(" AND Receipt.Type IN(")
                                .append(ids).append(")");
                        if (types.length > 0) {
                            docType = PosDatabase.DocumentType.fromValue(types[0]);
                        }
                        break;
                    case EXT_TYPES:
                        int[] exttypes = (int[]) filter.getValue();
                        String extIds = StringUtils.join(",", exttypes);
                        filterCriteria
                                .append(" AND Receipt.ExtType IN(")
                                .append(extIds).append(")");
                        break;
                    case IS_ACTIVE:
                        filterCriteria
                                .append(" AND Receipt.IsActive=:IsActive");
                        Integer active = (Integer) filter.getValue();
                        parameters.add(ValueFactory.createIntegerValue(
                                "IsActive", active));
                        break;
                    case IS_ACTIVE_IN:
                        filterCriteria
                                .append(" AND Receipt.IsActive IN(")
                                .append((String) filter.getValue())
                                .append(")");
                        break;
                    case VATMARKUP_IN:
                        filterCriteria
                                .append(" AND Receipt.VatMarkup IN(")
                                .append((String) filter.getValue())
                                .append(")");
                        break;
                    case PRINTER_STATUS:
                        filterCriteria
                                .append(" AND Receipt.PrinterStatus=:PrinterStatus");
                        int scode = ((Receipt.FiscalStatus) filter.getValue()).getCode();
                        parameters.add(ValueFactory.createIntValue(
                                "PrinterStatus", scode));
                        break;
                    case OPERATOR_ID:
                        filterCriteria
                                .append(" AND Receipt.OperatorId=:OperatorId");
                        Integer oid = (Integer) filter.getValue();
                        parameters.add(ValueFactory.createIntegerValue(
                                "OperatorId", oid));
                        break;
                    case HAS_INVOICE:
                        filterCriteria
                                .append(((int) filter.getValue() == 1 ?
                                        " AND InvoiceId is not null" :
                                        " AND InvoiceId is null"));
                        haveInvoice = true;
                        break;
                    case RECEIPT_ID:
                        filterCriteria
                                .append(" AND Receipt.ReceiptId=:ReceiptId");
                        oid = (Integer) filter.getValue();
                        parameters.add(ValueFactory.createIntegerValue(
                                "ReceiptId", oid));
                        break;
                    case RECEIPT_IDS:
                        int[] ridsList = (int[]) filter.getValue();
                        String rids = StringUtils.join(",", ridsList);
                        filterCriteria
                                .append(" AND Receipt.ReceiptId IN (")
                                .append(rids).append(")");
                        break;
                    case CUSTOMER_ID:
                        filterCriteria
                                .append(" AND Receipt.CustomerId=:CustomerId");
                        oid = (Integer) filter.getValue();
                        parameters.add(ValueFactory.createIntegerValue(
                                "CustomerId", oid));
                        break;
                    case ONLY_STORNO:
                        filterCriteria.append(" AND " +
                                "(SELECT COUNT(*) FROM ReceiptItem WHERE " +
                                "Receipt.ReceiptId = ReceiptItem.ReceiptId " +
                                "AND Receipt.PosId = ReceiptItem.PosId " +
                                "AND ReceiptItem.IsStorno = 1) <> 0");
                        break;
                    case PAYMENT_FORMS_ARRAY:
                        String[] pfids = getPaymentFormIds(
                                (ArrayList<PosDatabase.PaymentType>) filter.getValue()
                        ).toArray(new String[]{});
                        String pfidsStr = StringUtils.joinWithSpaces(pfids).replace(' ', ',');
                        filterCriteria.append(String.format(" AND " +
                                "(SELECT SUM(ReceiptPayment.Value) FROM " +
                                "ReceiptPayment " +
                                "WHERE Receipt.ReceiptId=ReceiptPayment.ReceiptId " +
                                "AND Receipt.PosId=ReceiptPayment.PosId " +
                                "AND PaymentFormId IN(%s)) <> 0", pfidsStr));
                        break;
                    case PAYMENT_COMPLETED_IN:
                        joinTablePaymentPlan = ", PaymentPlan";
                        filterCriteria.append(" AND Receipt.ReceiptId" +
                                " = PaymentPlan.ReceiptId");
                        filterCriteria.append(" AND PaymentPlan.Completed IN(:CompletedIn)");
                        parameters.add(ValueFactory.createString("CompletedIn",
                                (String) filter.getValue()));
                        paymentCompleted = "PaymentPlan.Completed AS PaymentCompleted, ";
                        break;
                    case VALUE_MIN:
                        filterCriteria.append(" AND Receipt.TotalBrutto >= :ValueMin");
                        parameters.add(ValueFactory.createNumber("ValueMin", (Decimal) filter.getValue()));
                        break;
                    case VALUE_MAX:
                        filterCriteria.append(" AND Receipt.TotalBrutto <= :ValueMax");
                        parameters.add(ValueFactory.createNumber("ValueMax", (Decimal) filter.getValue()));
                        break;
                    case NIP_ENTERED:
                        filterCriteria.append((String) filter.getValue());
                        break;
                    case CUSTOMER_TYPE_NIP:
                        filterCriteria.append((String) filter.getValue());
                        break;
                    case GASTRO_ORDER_NO:
                        filterCriteria.append(" AND GastroOrderNo = :GastroOrderNo");
                        String dno = String.format("%02d", (Integer) filter.getValue());
                        parameters.add(ValueFactory.createString("GastroOrderNo", dno));
                        break;
                }
            }

            HashMap<String, FieldType> fieldTypes = new HashMap<String, FieldType>();
            fieldTypes.put("PosId", FieldType.INTEGER);
            fieldTypes.put("ReceiptId", FieldType.INTEGER);
            fieldTypes.put("Type", FieldType.INTEGER);
            fieldTypes.put("PrinterNumber", FieldType.INTEGER);
            fieldTypes.put("OperatorId", FieldType.INTEGER);
            fieldTypes.put("IsActive", FieldType.INTEGER);
            fieldTypes.put("DocNr", FieldType.STRING);
            fieldTypes.put("OperationDate", FieldType.DATE);
            fieldTypes.put("Creation", FieldType.DATE);
            fieldTypes.put("TotalBrutto", FieldType.BIGDECIMAL);
            fieldTypes.put("PrinterStatus", FieldType.INTEGER);
            fieldTypes.put("ExternalId", FieldType.STRING);
            fieldTypes.put("FirstName", FieldType.STRING);
            fieldTypes.put("FamilyName", FieldType.STRING);
            fieldTypes.put("PosCount", FieldType.INTEGER);
            fieldTypes.put("CustomerName", FieldType.STRING);
            fieldTypes.put("CustomerNip", FieldType.STRING);
            fieldTypes.put("CustomerId2Nip", FieldType.STRING);
            fieldTypes.put("PaymentCompleted", FieldType.INTEGER);
            fieldTypes.put("GastroTableNo", FieldType.STRING);
            fieldTypes.put("GastroOrderPosNo", FieldType.STRING);
            fieldTypes.put("GastroOrderNo", FieldType.STRING);
            fieldTypes.put("GastroKosStatus", FieldType.STRING);
            fieldTypes.put("ApplicationType", FieldType.STRING);
            fieldTypes.put("TransactionUUID", FieldType.STRING);
            fieldTypes.put("Description", FieldType.STRING);
            fieldTypes.put("ExtType", FieldType.INTEGER);
            fieldTypes.put("Text1", FieldType.STRING);
            fieldTypes.put("Text2", FieldType.STRING);
            fieldTypes.put("Text3", FieldType.STRING);
            fieldTypes.put("Text4", FieldType.STRING);
            fieldTypes.put("InventDocSendStatus", FieldType.STRING);

            String joinTableCustomerName = "";
            String customerName = "";
            String joinTableCustomerId2Name = "";
            String inventDocSendStatus = "";
            switch (docType) {
                case dtReceipt:
                case dtReturnToReceipt:
                case dtInvoice:
                case dtInvoiceCorrection:
                    joinTableCustomerName = "(SELECT Customer.Name FROM Customer WHERE Receipt.CustomerId=Customer.CustomerId) AS CustomerName, ";
                    customerName = "(SELECT Customer.Nip FROM Customer WHERE Receipt.CustomerId=Customer.CustomerId) AS CustomerNip, ";
                    break;
                case dtWZ:
                    inventDocSendStatus = ", (SELECT Description FROM ReceiptDescription WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId AND Receipt.PosId = ReceiptDescription.PosId AND DescType = 173) AS InventDocSendStatus ";
                    break;
            }
            switch (docType) {
                case dtInvoice:
                    joinTableCustomerId2Name = "CASE Receipt.CustomerId2Type WHEN '1' THEN Receipt.CustomerId2 ELSE '' END CustomerId2Nip, ";
                    break;
            }

            String haveInvoiceColumn = "";
            if (haveInvoice) {
                haveInvoiceColumn = "(SELECT ReceiptToReceipt.ReceiptId FROM ReceiptToReceipt " +
                        "WHERE ReceiptToReceipt.ReceiptId2=Receipt.ReceiptId " +
                        "And ReceiptToReceipt.Type=" + PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt.getValue()
                        + ") AS InvoiceId, ";
            }

            String query = String
                    .format("SELECT Receipt.PosId, Receipt.ReceiptId, "
                                    + "Receipt.Type, Receipt.OperatorId, "
                                    + "Receipt.IsActive, Receipt.ExtType, "
                                    + "Receipt.PrinterNumber, DocNr, OperationDate, "
                                    + "Receipt.Creation, TotalBrutto, PrinterStatus, "
                                    + "Receipt.ExternalId, "
                                    + "Operator.FirstName, Operator.FamilyName, "
                                    + "%s%s%s%s%s"
                                    + "(SELECT COUNT(*) FROM ReceiptItem WHERE " +
                                    "Receipt.ReceiptId = ReceiptItem.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptItem.PosId " +
                                    "AND ReceiptItem.IsStorno = 0 " +
                                    "AND ReceiptItem.ProductType <> 6) AS PosCount, " +
                                    // Dane gastroniczne
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 19) AS GastroTableNo, " + // Numer stolika
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 39) AS GastroOrderPosNo, " + // Numer pozycji zamówienia
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 40) AS GastroOrderNo, " + // Numer zamówienia
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 41) AS GastroOrderTime, " + // Czas zamóienia
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 42) AS GastroKosStatus, " + // KOS status
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 35) AS ApplicationType, " + // Numer aplikacji
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 46) AS TransactionUUID, " + // Numer transakcji
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 10) AS Description, " +
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 101) AS Text1, " +
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 102) AS Text2, " +
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 103) AS Text3, " +
                                    "(SELECT Description FROM ReceiptDescription " +
                                    "WHERE Receipt.ReceiptId = ReceiptDescription.ReceiptId " +
                                    "AND Receipt.PosId = ReceiptDescription.PosId " +
                                    "AND DescType = 104) AS Text4 " +
                                    "%sFROM Receipt, Operator%s " +
                                    "WHERE Operator.OperatorId=Receipt.OperatorId%s " +
                                    "ORDER BY Receipt.Creation",
                            joinTableCustomerName, customerName, joinTableCustomerId2Name, paymentCompleted, haveInvoiceColumn,
                            inventDocSendStatus, joinTablePaymentPlan, filterCriteria.toString());

            c = SqlHelper.query(database, query, parameters, fieldTypes);
            return new ReceiptHeaderList(c);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public CodeList getStores() throws DatabaseException {
        Cursor2 c = null;
        try {
            String query = "SELECT * FROM Store ORDER BY StoreId";
            ArrayList<NamedValue> params = ValueFactory.newList();
            c = SqlHelper.query(database, query, params,
                    Store.fieldTypes());
            return new CodeList(c);
        } catch (Exception e) {
            throw new DatabaseException(
                    "Błąd podczas odczytu listy magazynów z bazy.",
                    e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }


    private String cachedText = "";

    @Override
    public boolean isOpen() throws DatabaseException {
        Cursor2 cursor = null;
        Cursor2 receiptCursor = null;
        CalendarDate lastReportDate = null;
        CalendarDate lastReceiptDate = null;

        try {
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("LastReportDate", Struct.FieldType.DATE);
            // ifnull makes the query yield one row even when FiscalReport is empty, so the
            // fallback date is read as if it were a real report date.
            cursor = SqlHelper.query(this.database, "SELECT ifnull(MAX(ReportDate), '1970-01-02 00:00:00.000') AS LastReportDate FROM FiscalReport", null, fieldTypes);
            if (cursor.next()) {
                // data ostatniego raportu
                lastReportDate = DateUtils.fromDate(cursor.current().getDate("LastReportDate"));
            }

            fieldTypes = new HashMap<>();
            fieldTypes.put("LastReceiptDate", Struct.FieldType.DATE);
            // The fallback here is one day earlier than the report fallback on line 78, so with no
            // sales and no reports the receipt date is never later than the report date and the
            // check on line 92 lets the method return true.
            receiptCursor = SqlHelper.query(this.database, "SELECT ifnull(MAX(OperationDate), '1970-01-01 00:00:00.000') AS LastReceiptDate FROM Receipt WHERE Type IN(1, 29) AND IsActive = 1 AND PrinterStatus = 1", null, fieldTypes);
            if (receiptCursor.next()) {
                // data ostatniej sprzedaży
                lastReceiptDate = DateUtils.fromDate(receiptCursor.current().getDate("LastReceiptDate"));
            }

            // A sale dated after the newest fiscal report means the day has not been closed, so
            // the state counts as not open.
            if (lastReportDate != null && lastReceiptDate != null && lastReceiptDate.compareTo(lastReportDate) > 0) {
                // sprzedaz z data wieksza niz ostatni raport
                return false;
            }

            // Sales with no readable report date are treated the same as sales after the last
            // report.
            if (lastReceiptDate != null && lastReportDate == null) {
                // sprzedaz bez raportu
                return false;
            }

        } catch (Exception e) {
            throw new DatabaseException("B\u0142\u0105d podczas odczytu z bazy informacji o ostatniej sprzeda\u017cy.", e);
        } finally {
            // Both cursors are closed here, on the early returns as well as on the exception path.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            if (receiptCursor != null) {
                receiptCursor.close();
            }
        }

        return true;
    }


	@Override
	public Product getProduct(int productId, PosDatabase.ProductColumn... fields) throws DatabaseException {
		
		// When no fields are given, the default is the full set of descriptions, barcodes and
		// gastro data. Passing even one field replaces this whole default.
		if (fields.length == 0) {
			fields = new PosDatabase.ProductColumn[] {
					PosDatabase.ProductColumn.ifAll,
					PosDatabase.ProductColumn.ifDescription1,
					PosDatabase.ProductColumn.ifDescription2,
					PosDatabase.ProductColumn.ifDescription3,
					PosDatabase.ProductColumn.ifDescription4,
					PosDatabase.ProductColumn.ifDescription5,
					PosDatabase.ProductColumn.ifDefaultBarcode,
					PosDatabase.ProductColumn.ifTangoBarcode,
					PosDatabase.ProductColumn.ifGastroAttribs,
					PosDatabase.ProductColumn.ifMelviLixElements,
					PosDatabase.ProductColumn.ifDishByWeight
				};
		}
		
		Filter filter = ProductFilter.ofId(productId);
		// The id filter is combined with an active-only filter, so an inactive product is reported
		// as missing, not returned.
		ProductFilter filter2 = ProductFilter.ofActiveIn(true, true);
		
		EntityList list = this.buildSortedQuery(fields, PosDatabase.ProductColumn.ifProductId, false, filter, filter2);
		// An absent product raises an exception instead of returning null. Only the first item is
		// used if the query yields more than one.
		if (list.size() == 0) {
			throw new DatabaseException("Brak towaru o ProductId = " + productId + ".");
		}
		else {
			return (Product)list.get(0);
		}
	}


    @Override
    @SneakyThrows
    public Product buildSearchQuery(String barcode, boolean isPlu, PosDatabase.ProductColumn... fields) {
        // With no columns given, a default set with all description, barcode and gastro columns is
        // loaded.
        if (fields.length == 0) {
            fields = new PosDatabase.ProductColumn[]{
                    PosDatabase.ProductColumn.ifAll,
                    PosDatabase.ProductColumn.ifDescription1,
                    PosDatabase.ProductColumn.ifDescription2,
                    PosDatabase.ProductColumn.ifDescription3,
                    PosDatabase.ProductColumn.ifDescription4,
                    PosDatabase.ProductColumn.ifDescription5,
                    PosDatabase.ProductColumn.ifDefaultBarcode,
                    PosDatabase.ProductColumn.ifTangoBarcode,
                    PosDatabase.ProductColumn.ifGastroAttribs,
                    PosDatabase.ProductColumn.ifMelviLixElements,
            };
        }

        EntityList list = buildSortedQuery(
                fields,
                PosDatabase.ProductColumn.ifProductId, false,
                ProductFilter.ofBarcode(barcode), ProductFilter.ofActiveIn(true, isPlu));

        // An empty result throws instead of returning null. The message includes the barcode.
        if (list.size() == 0) {
            throw new QueryBuildException(AppContext.getInstance().getString(ResourceIds2.product_not_found) + " " + barcode + ".");
        }


        // With several matches, the first one in ProductId order is returned.
        return (Product) list.get(0);
    }

    @Override
    public void loadTable(PosDatabase.TableName tableName) throws DatabaseException {
        // The table name is put into the SQL text, because identifiers cannot be bound as
        // parameters.
        String sql = String.format("DELETE FROM %s", tableName.toString());

        try {
            SqlHelper.execute(database, sql);
        } catch (SqlException e) {
            throw new DatabaseException("B\u0142\u0105d podczas czyszczenia tabeli " + tableName.toString());
        }

        // Resetting the sequence after the delete makes AUTOINCREMENT ids in the emptied table
        // start again at 1. Reversing the two steps would not reset the ids for the rows being
        // removed.
        sql = String.format("UPDATE sqlite_sequence SET seq = 0 WHERE name = '%s'", tableName.toString());
        try {
            SqlHelper.execute(database, sql);
        } catch (SqlException e) {
            throw new DatabaseException("B\u0142\u0105d podczas czyszczenia indeksu sqlite_sequence tabeli " + tableName.toString());
        }
    }

    @Override
    public void setItemState(int recordId, int state, boolean updateDate) throws DatabaseException {
        String sql;
        List<NamedValue> values = new ArrayList<>();

        values.add(createIntValue("ReceiptId", recordId));
        values.add(createIntValue("NielsenStopExport", state));

        try {
            if (updateDate) {
                sql = "UPDATE Receipt SET NielsenStopExport=:NielsenStopExport, LastUpdate=datetime() WHERE ReceiptId=:ReceiptId";
            } else {
                sql = "UPDATE Receipt SET NielsenStopExport=:NielsenStopExport WHERE ReceiptId=:ReceiptId";
            }

            // The UPDATE runs through the insert helper. The returned id is ignored.
            SqlHelper.insertAndGetId(this.database, sql, values, null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public Cursor openCursor(Filter... filters) throws DatabaseException {
        CursorRowReader reader = queryReceiptSms(filters);
        return reader.getCursor();
    }

    @Override
    public long getLastInsertId() {
        try {
            File f = new File(database.getPath());

            // The value returned is the size of the database file in bytes. Any failure, including
            // a missing file, gives 0.
            return f.length();
        } catch (Throwable tr) {
            return 0;
        }
    }

    @Override
    public void updateProductStock(int productId, Decimal soldAmount, Decimal soldValue, Decimal stockAmount, Decimal stockBlocked) throws DatabaseException {
        try {
            List<NamedValue> params = new ArrayList<>();

            params.add(createIntValue("ProductId", productId));
            params.add(createNumber("SoldAmount", soldAmount));
            params.add(createNumber("SoldValue", soldValue));
            params.add(createNumber("StockAmount", stockAmount));
            params.add(createNumber("StockBlocked", stockBlocked));

            // Sold amount, sold value and blocked stock grow by the given deltas, while
            // StockAmount is reduced by its delta. Pass the quantity moved, not the new totals.
            SqlHelper.insertAndGetId(this.database, "UPDATE Product SET SoldAmount = SoldAmount + :SoldAmount, SoldValue = SoldValue + :SoldValue, StockAmount = StockAmount - :StockAmount, StockBlocked = StockBlocked + :StockBlocked WHERE ProductId = :ProductId", params, null);
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public int countBarcodes(String barcode) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            List<NamedValue> params = new ArrayList<>();
            // This string is not passed through String.format, so both percent signs reach SQL.
            // Two wildcards match the same as one, which gives a prefix match: "590" counts
            // "590123" as well as "590".
            params.add(createString("Code", barcode + "%%"));

            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("Cnt", Struct.FieldType.INTEGER);
            cursor = SqlHelper.query(this.database, "SELECT COUNT(*) AS Cnt from Barcode WHERE Code LIKE :Code", params, fieldTypes);

            if (cursor.next()) {
                return cursor.current().getInteger("Cnt");
            } else {
                return 0;
            }
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }


    @Override
    public void writeShopInfo(FiscalSettings settings) {
        // The stored keys do not follow the getter names. Each key takes whatever the getter
        // beside it returns, so readers of DaneSklepu must use the same pairing.
        writeTriple("DaneSklepu", "name", settings.getName()); // nazwa sklepu
        writeTriple("DaneSklepu", "city", settings.getHeader());
        writeTriple("DaneSklepu", "zipcode", settings.getCurrency());
        writeTriple("DaneSklepu", "street", settings.getCashier());
        writeTriple("DaneSklepu", "house", settings.getOwnerName());
        writeTriple("DaneSklepu", "apartmentno", settings.getLogo());
        writeTriple("DaneSklepu", "bankaccount", settings.getCountry());
        writeTriple("DaneSklepu", "bankname", settings.getTaxId());
        writeTriple("DaneSklepu", "nip", settings.getWebsite());
        writeTriple("DaneSklepu", "phonenumber", settings.getLanguage());
        writeTriple("DaneSklepu", "shopnumber", Integer.toString(settings.getPrecision()));
        writeTriple("DaneSklepu", "countrycode", settings.getPort());
        writeTriple("DaneSklepu", "email", settings.getReceiptNote());
        writeTriple("DaneSklepu", "kogln", settings.getOwnerAddress());
        writeTriple("DaneSklepu", "konreori", settings.getOwnerCode());
        writeTriple("DaneSklepu", "rola", Integer.toString(settings.getMaxCopies()));
        // A null decimals value is stored as an empty string.
        writeTriple("DaneSklepu", "sklepid", (settings.getDecimals() != null ? Integer.toString(settings.getDecimals()) : ""));
    }

    /**
     * Reads the DaneSklepu keys back with the pairing writeShopInfo uses: each value goes through
     * the setter that fills the field the writer's getter reads.
     */
    @Override
    public FiscalSettings readShopInfo() throws DatabaseException {
        CatalogItem shop = new CatalogItem();
        String val;
        if ((val = readKeyValue("DaneSklepu", "name")) != null) shop.setEmail(val);
        if ((val = readKeyValue("DaneSklepu", "city")) != null) shop.setHeader(val);
        if ((val = readKeyValue("DaneSklepu", "zipcode")) != null) shop.setCurrency(val);
        if ((val = readKeyValue("DaneSklepu", "street")) != null) shop.setWebsite(val);
        if ((val = readKeyValue("DaneSklepu", "house")) != null) shop.setOwnerAddress(val);
        if ((val = readKeyValue("DaneSklepu", "apartmentno")) != null) shop.setPhone(val);
        if ((val = readKeyValue("DaneSklepu", "bankaccount")) != null) shop.setFooter(val);
        if ((val = readKeyValue("DaneSklepu", "bankname")) != null) shop.setPrinterModel(val);
        if ((val = readKeyValue("DaneSklepu", "nip")) != null) shop.setTrailer(val);
        if ((val = readKeyValue("DaneSklepu", "phonenumber")) != null) shop.setOwnerName(val);
        if ((val = readKeyValue("DaneSklepu", "shopnumber")) != null) shop.setPrecision(StringUtils.toInt(val, 0));
        if ((val = readKeyValue("DaneSklepu", "countrycode")) != null) shop.setLanguage(val);
        if ((val = readKeyValue("DaneSklepu", "email")) != null) shop.setCountry(val);
        if ((val = readKeyValue("DaneSklepu", "kogln")) != null) shop.setBankAccount(val);
        if ((val = readKeyValue("DaneSklepu", "konreori")) != null) shop.setTaxId(val);
        if ((val = readKeyValue("DaneSklepu", "rola")) != null) shop.setMaxCopies(StringUtils.toInt(val, 0));
        if ((val = readKeyValue("DaneSklepu", "sklepid")) != null && !val.isEmpty()) shop.setDecimals(StringUtils.toInt(val, 0));
        return shop;
    }

    @Override
    public Cursor queryPriceRules(PosDatabase.PriceRuleColumn[] fields, PosDatabase.PriceRuleColumn priceListId, boolean onlyActive, Filter... filters) throws DatabaseException {
        // The result from queryPointsRules is returned as a plain Cursor. priceListId is passed
        // through unchanged.
        CursorRowReader reader = queryPointsRules(fields, priceListId, onlyActive, filters);

        return reader.getCursor();
    }

    @Override
    public String readString(String barcode, int productId) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            try {
                List<NamedValue> params = new ArrayList<>();
                params.add(createString("Code", barcode));
                params.add(createIntValue("ProductId", productId));

                HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
                fieldTypes.put("Name", Struct.FieldType.STRING);
                // Only rows for a product other than productId are matched. A code that belongs
                // only to this product returns null.
                cursor = SqlHelper.query(this.database, "SELECT Product.ProductId, Product.Name FROM " +
                        "Barcode, Product WHERE Code = :Code AND Barcode.ProductId = Product.ProductId AND " +
                        "Product.ProductId <> :ProductId", params, fieldTypes);

                if (cursor.next()) {
                    // barkod istnieje dla innego produktu
                    return cursor.current().getString("Name");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new DatabaseException(e.getMessage(), e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // null means no other product uses this barcode.
        return null;
    }

    @Override
    public ArrayList<Integer> getRecordIds(String advanceId) throws DatabaseException {
        ArrayList<Integer> ids = new ArrayList<>();

        Cursor2 cursor = null;
        try {
            List<NamedValue> params = new ArrayList<>();
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("ReceiptId", Struct.FieldType.INTEGER);

            params.add(createString("AdvanceId", advanceId));

            // Only active receipts and non-storno items whose index entry has type 24 and equals
            // advanceId are listed. A receipt with several such items appears more than once.
            cursor = SqlHelper.query(this.database, "SELECT r.ReceiptId FROM ReceiptItemIndex as rix, ReceiptItem as ri, Receipt as r WHERE " +
                    "rix.Type = 24 AND " +
                    "rix.ItemIndex = :AdvanceId AND " +
                    "ri.ReceiptItemId = rix.ReceiptItemId AND " +
                    "r.ReceiptId = rix.ReceiptId AND " +
                    "r.IsActive = 1 AND " +
                    "ri.IsStorno = 0", params, fieldTypes);

            while (cursor.next()) {
                int id = cursor.current().getInteger("ReceiptId");

                ids.add(id);
            }
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return ids;
    }

    @Override
    public ItemList getIngredients(int i, int type, boolean b) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            List<NamedValue> params = ValueFactory.newList();
            params.add(createIntValue("PacketId", i));
            params.add(createIntValue("Type", type));

            // IsAuto is bound only when the SQL text below refers to it.
            if (b) {
                params.add(createIntValue("IsAuto", 1));
            }

            String sql;

            // An id of 0 or below means all packets. The rows are then ordered by packet first, so
            // each packet's ingredients stay together.
            if (i <= 0) {
                sql = "SELECT * FROM Ingredient WHERE Type = :Type";
            } else {
                sql = "SELECT * FROM Ingredient WHERE PacketId = :PacketId AND Type = :Type";
            }

            if (b) {
                sql += " AND IsAuto = :IsAuto";
            }

            if (i <= 0) {
                sql += " ORDER BY PacketId, IngredientId";
            } else {
                sql += " ORDER BY IngredientId";
            }

            cursor = SqlHelper.query(database, sql, params, Ingredient.fieldTypes());

            return new ItemList(cursor);
        } catch (Exception ex) {
            throw new DatabaseException("B\u0142\u0105d podczas odczytu listy sk\u0142adnik\u00f3w z bazy.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    @Override
    public ColumnDef getDocNumberFormat(PosDatabase.DocumentType docType, int number) throws DatabaseException {
        try {
            // A null return means no format is stored for this document type and number.
            String format = readKeyValue("DocFormatNumber", formatParamName(docType, number));

            if (format != null) {
                return new ColumnDef(docType, number, format);
            }

            return null;
        } catch (Exception e) {
            throw new DatabaseException("B\u0142\u0105d podczas odczytu formatu numeru dokumentu z bazy.", e);
        }
    }

    @Override
    @SneakyThrows
    public Receipt getDocumentAt(int receiptId, int mode) {
        Cursor2 cursor = null;
        Receipt receipt;

        try {
            try {
                List<NamedValue> params = new ArrayList<>();
                params.add(createIntValue("ReceiptId", receiptId));

                cursor = SqlHelper.query(this.database, "SELECT Receipt.*, Pos.Number AS PosNo FROM Receipt, Pos WHERE ReceiptId=:ReceiptId AND Pos.PosId = Receipt.PosId", params, Receipt.getFieldTypes());

                // A missing receipt or missing Pos row raises an error, which is wrapped with the
                // receipt id below.
                if (!cursor.next()) {
                    throw new DatabaseException("Brak rachunku o ReceiptId = " + receiptId);
                }

                Struct row = cursor.current();
                receipt = new Receipt(row);

                // Items are added before entries and details are assigned, since those may refer
                // to the items.
                for (ReceiptItem item : loadReceiptItems(receipt)) {
                    receipt.addItem(item, true);
                }

                receipt.setPaymentsAndCurrencies(loadReceiptPayments(receipt), getReceiptCurrencies(receipt));
                receipt.setOwner(findPaymentPlan(receipt));
                receipt.applyDescriptors(getReceiptDescriptions(receipt));
                receipt.applyItemRecords(loadReceiptItemIndex(receipt));

                List<ReceiptCoupon> coupons = loadReceiptCoupons(receipt);
                List<DocumentManager.ReceiptItem> couponItems = new ArrayList<>();

                for (ReceiptCoupon coupon : coupons) {
                    // Each stored coupon is rebuilt from its number only, with a zero amount.
                    couponItems.add(new app.loyalty.ReceiptItem(coupon.getCouponNumber(), Amounts.ZERO));
                }

                receipt.setCoupons(couponItems);
                // Totals are recalculated from the loaded parts. The modified flag is cleared
                // last, so loading does not mark the receipt as changed.
                receipt.recalculateTotals();
                receipt.setModified(false);
            } catch (Exception e) {
                e.printStackTrace();
                throw new DatabaseException("B\u0142\u0105d odczytu rachunku o ReceiptId=" + receiptId, e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return receipt;
    }

    @Override
    public MaterialList getDrsFractions(boolean creating, boolean allIfEmpty) throws DatabaseException {
        Cursor2 cursor = null;

        try {
            String where = "";
            List<Integer> paymentTypes = new ArrayList<>();
            List<NamedValue> params = new ArrayList<>();

            // where is always empty, so every row of FrakcjaDRS is returned in FrakId order.
            String sql = String.format("SELECT * FROM FrakcjaDRS WHERE 1=1%s ORDER BY FrakId", where);

            cursor = SqlHelper.query(this.database, sql, params, FractionRecord.fieldTypes());

            return new MaterialList(cursor, creating, allIfEmpty);
        } catch (Exception ex) {
            throw new DatabaseException("B\u0142\u0105d podczas odczytu listy frakcji DRS z bazy.", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    @Override
    public void updateCustomerCard(CalendarDate xashDate, ProgressDialogReporter progressReporter) throws DatabaseException {
        // usuwanie danych sprzed podanej daty
        try {
            List<NamedValue> params = ValueFactory.newList();
            params.add(createTimestamp("dateTo", xashDate));

            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("ReceiptId", Struct.FieldType.INTEGER);

            // The highest ids are read before any delete runs. The cut-off for each table is then
            // a fixed id, and rows written during the purge are not affected.
            Cursor2 cur = SqlHelper.query(this.database, "SELECT max(ReceiptId) AS ReceiptId FROM Receipt WHERE OperationDate < :dateTo", params, fieldTypes);

            // When no older row exists, the id stays 0 and the matching deletes only touch rows
            // with id 0 or lower.
            int maxReceiptId = 0;
            if (cur != null && cur.next()) {
                maxReceiptId = cur.current().getInteger("ReceiptId");
            }
            cur.close();
            cur = null;

            fieldTypes.clear();
            fieldTypes.put("FiscalReportId", Struct.FieldType.INTEGER);

            cur = SqlHelper.query(this.database, "select max(FiscalReportId) AS FiscalReportId from FiscalReport where Creation < :dateTo", params, fieldTypes);

            int maxFiscalReportId = 0;
            if (cur != null && cur.next()) {
                maxFiscalReportId = cur.current().getInteger("FiscalReportId");
            }
            cur.close();
            cur = null;

            fieldTypes.clear();
            fieldTypes.put("ShiftId", Struct.FieldType.INTEGER);

            cur = SqlHelper.query(this.database, "select max(ShiftId) AS ShiftId from OperatorShift where ShiftStop < :dateTo", params, fieldTypes);

            int maxShiftId = 0;
            if (cur != null && cur.next()) {
                maxShiftId = cur.current().getInteger("ShiftId");
            }
            cur.close();
            cur = null;

            fieldTypes.clear();
            fieldTypes.put("ReportId", Struct.FieldType.INTEGER);

            cur = SqlHelper.query(this.database, "select max(ReportId) AS ReportId from FiscalReportECopy where ReportDate < :dateTo", params, fieldTypes);

            int maxReportId = 0;
            if (cur != null && cur.next()) {
                maxReportId = cur.current().getInteger("ReportId");
            }
            cur.close();
            cur = null;

            // Insertion order is the delete order. Tables keyed by ReceiptId come before Receipt
            // and FiscalReportVat comes before FiscalReport, so dependent rows are removed before
            // their parent rows. Keep new tables in that order.
            LinkedHashMap<String, Pair<String, String>> tables = new LinkedHashMap<>();
            tables.put("ReceiptItemRule", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptItemIndex", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("DocItemExt", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptItem", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptRateLog", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptPayment", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptCurrency", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptCoupon", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptBill", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptVat", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptPoints", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptDescription", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("AddReceiptOperator", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("ReceiptToReceipt", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("PaymentPlan", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("DocExt", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("Receipt", new Pair<>("ReceiptId <= ?", Integer.toString(maxReceiptId)));
            tables.put("FiscalReportVat", new Pair<>("FiscalReportId <= ?", Integer.toString(maxFiscalReportId)));
            tables.put("FiscalReport", new Pair<>("FiscalReportId <= ?", Integer.toString(maxFiscalReportId)));
            // Shifts with status 0 or 2 are kept even when they are older than the cut-off date.
            tables.put("OperatorShift", new Pair<>("ShiftId <= ? AND ShiftStatus NOT IN(0,2)", Integer.toString(maxShiftId)));
            tables.put("FiscalReportECopy", new Pair<>("ReportId <= ?", Integer.toString(maxReportId)));

            // Progress counts from 1 to the number of tables. For 21 tables the first stage reads
            // "[1/21]".
            int i = 0;
            for (String tableName : tables.keySet()) {
                String msg = String.format("Usuwanie danych:  [%d/%d]", ++i, tables.size());
                progressReporter.setStageDescription(msg);
                progressReporter.setProgress(ProgressListener.ProgressUnit.COUNT, i);

                // Each condition has a single placeholder, so one argument is bound per table.
                this.database.delete(tableName, tables.get(tableName).first, new String[]{tables.get(tableName).second});
            }
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }


    @Override
    public List<OperatorShift> listAll() throws DatabaseException {

        Cursor2 cursor = null;
        List<OperatorShift> ret = new ArrayList<>();
        try {
            // Only shifts with status 0 or 2 are listed, and each one is loaded again by its id.
            cursor = SqlHelper.query(this.database, "SELECT ShiftId FROM OperatorShift WHERE ShiftStatus IN(0,2)", null, OperatorShift.fieldTypes());
            while(cursor.next()) {
                Struct r = cursor.current();
                ret.add(this.loadShift(r.getInteger("ShiftId")));
            }
        }
        catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
        finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return ret;
    }

    @Override
    public String findProductNameByBarcode(String prodCode, boolean exactMatch) throws DatabaseException {

        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            // Without an exact match the code gets a "%%" suffix, so LIKE matches any barcode that
            // begins with it; only the first row's name is returned.
            params.add(ValueFactory.createString("Code", prodCode + (exactMatch ? "" : "%%")));
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<String, Struct.FieldType>();
            fieldTypes.put("Name", Struct.FieldType.STRING);
            String query = "SELECT Product.Name FROM Product JOIN Barcode ON Barcode.ProductId=Product.ProductId WHERE Barcode.Code LIKE :Code AND Product.IsActive = 1";
            cursor = SqlHelper.query(this.database, query, params, fieldTypes);
            if (cursor.next()) {
                Struct r = cursor.current();
                return r.getString("Name");
            }
            else {
                return null;
            }
        }
        catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
        finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    @Override
    public void addDocumentLine(int invDescrNo, int lastDocNum, ReceiptItem item, String gastroAttributes) throws DatabaseException {

        try {
            ArrayList<NamedValue> params = item.buildSqlParams();
            params.add(ValueFactory.createIntValue("ReceiptId", lastDocNum));
            params.add(ValueFactory.createIntValue("PosId", invDescrNo));
            // The new item id is taken as the largest ReceiptItemId after the insert, so it
            // assumes no other insert into ReceiptItem happens between the two statements.
            int itemId = SqlHelper.insertAndGetId(this.database, item.buildInsertSql(true), params, "SELECT MAX(ReceiptItemId) as LastId FROM ReceiptItem");
            item.setItemId(itemId);

            // Index rows are written only when gastro attributes are present; an empty string adds
            // no ReceiptItemIndex rows.
            if(gastroAttributes != null && !gastroAttributes.isEmpty()){
                ReceiptItem2 ri = new ReceiptItem2(invDescrNo, lastDocNum, itemId, ReceiptItem2.ReceiptItemType.it47_UuidPowPozDlaWorka, 0, gastroAttributes);
                List<Struct> sq = ri.toRecords();
                for (Struct s : sq) {
                    ArrayList<NamedValue> secondParams = ValueFactory.fromParams(s);
                    SqlHelper.insertAndGetId(this.database, "INSERT INTO ReceiptItemIndex (PosId, ReceiptId, ReceiptItemId, Type, Ordinal, ItemIndex) VALUES (:PosId, :ReceiptId, :ReceiptItemId, :Type, :Ordinal, :ItemIndex)", secondParams, null);
                }
            }

            // The receipt's last-update time is refreshed after every item save, with 0 passed as
            // the first argument.
            updateReceiptLastUpdate(0, lastDocNum, DateUtils.now());
        }
        catch (Exception ex) {
            throw new DatabaseException("Błąd zapisu pozycji worka DRS", ex);
        }

    }

    @Override
    public void saveItem(Product prod, boolean isNewItem) throws DatabaseException {

        try {
            // An existing product (positive id, not new) is updated in place; its barcodes,
            // descriptions and gastro rows are deleted here so the steps below can re-insert them
            // from the current object without leaving stale rows.
            if (!isNewItem && prod.getProductId() > 0) {
                ArrayList<NamedValue> prodParams = new ArrayList<>();
                SqlHelper.insertAndGetId(this.database, prod.getUpdateSql(), prod.getUpdateParams(), null);
                prodParams.clear();
                prodParams.add(ValueFactory.createIntegerValue("ProductId", prod.getProductId()));
                SqlHelper.insertAndGetId(this.database, "DELETE FROM Barcode WHERE ProductId=:ProductId", prodParams, null);
                prodParams.clear();
                prodParams.add(ValueFactory.createIntegerValue("ProductId", prod.getProductId()));
                SqlHelper.insertAndGetId(this.database, "DELETE FROM ProductDescription WHERE ProductId=:ProductId", prodParams, null);
                prodParams.clear();
                prodParams.add(ValueFactory.createIntegerValue("ProductId", prod.getProductId()));
                SqlHelper.insertAndGetId(this.database, "DELETE FROM GastroElement WHERE MelviLixProductId=:ProductId", prodParams, null);
                prodParams.clear();
                prodParams.add(ValueFactory.createIntegerValue("ProductId", prod.getProductId()));
                SqlHelper.insertAndGetId(this.database, "DELETE FROM GastroElementList WHERE MelviLixProductId=:ProductId", prodParams, null);
            }
            else {
                // A new product that already carries a positive id is inserted with that id kept,
                // so the id returned by the insert is ignored; otherwise the generated id becomes
                // the product id.
                boolean isBatchSaving = isNewItem && prod.getProductId() > 0;
                int newProdId = SqlHelper.insertAndGetId(this.database, prod.getInsertSql(isBatchSaving), prod.toContentValues(), "");
                prod.setProductId(isBatchSaving ? prod.getProductId() : newProdId);
            }

            if (prod.getDefaultBarcode() != null && !prod.getDefaultBarcode().isEmpty()) {
                SqlHelper.insertAndGetId(this.database, prod.getInsertBarcodeSql(), prod.getBarcodeContentValues(), null);
            }

            this.saveProductDescription(prod.getProductId(), PosDatabase.ProductColumn.ifDescription1, prod.getDescription1());
            this.saveProductDescription(prod.getProductId(), PosDatabase.ProductColumn.ifDescription2, prod.getDescription2());
            this.saveProductDescription(prod.getProductId(), PosDatabase.ProductColumn.ifDescription3, prod.getDescription3());
            this.saveProductDescription(prod.getProductId(), PosDatabase.ProductColumn.ifDescription4, prod.getDescription4());
            this.saveProductDescription(prod.getProductId(), PosDatabase.ProductColumn.ifDescription5, prod.getDescription5());

            this.saveProductDescription(prod.getProductId(), PosDatabase.ProductColumn.ifZestawJakoReceptura, prod.getRecipeFlag());
            this.saveProductDescription(prod.getProductId(), PosDatabase.ProductColumn.ifDishByWeight, prod.getDishByWeight() ? "1" : "0");

            // The Tango product name is saved only when it is non-empty, while the other
            // descriptions are always written.
            if (!StringUtils.isNullOrEmpty(prod.getTangoProductName()))
                this.saveProductDescription(prod.getProductId(), PosDatabase.ProductColumn.ifTangoProductName, prod.getTangoProductName());

            // gastro set components with their elements
            EntityList<MelviLixComponent> melviLix = prod.getMelviLix();
            EntityList<MelviLixElement> list;
            MelviLixComponent comp;
            // Each component is saved before its own elements, keeping the component ahead of the
            // element-list rows that belong to it.
            for (int i = 0; i < melviLix.size(); i++) {
                comp = melviLix.get(i);
                saveGastroElement(comp);
                list = comp.getElements();
                for (int j = 0; j < list.size(); j++) {
                    saveGastroElementList(list.get(j));
                }
            }

            String[] gastroComments = prod.getGastroComments();
            // Comments are joined with "|"; the trailing separator is removed, e.g. {"a","b"}
            // becomes "a|b". An empty array writes no description.
            StringBuilder sb = new StringBuilder();
            for (String gc : gastroComments) {
                sb.append(gc).append("|");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                this.saveProductDescription(prod.getProductId(), PosDatabase.ProductColumn.ifGastroAttribs, sb.toString());
            }

            ItemCollection items = prod.loadProductDetails(this);
            this.putEntry(prod.getProductId(), items);

            ProductList pl = prod.loadPackaging(this);
            this.saveProductPacks(prod.getProductId(), pl);
        }
        catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
    }

    @Override
    public CalendarDate findDate(String barcode) throws DatabaseException {

        CalendarDate toDate = null;
        boolean found = false;
        Cursor2 cursor = null;

        try {

            StringBuilder sql = new StringBuilder();
            sql.append("").append(" SELECT CustomerCard.Invalidated FROM CustomerCard   ").append(" WHERE CustomerCard.CustomerId IN (SELECT CustomerId FROM Customer c WHERE c.IsActive=1) ").append(" AND CustomerCard.CardCode=:dCardCode AND CustomerCard.IsActive=1 ").append(" AND AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive=1) ").append(" AND (CustomerCard.ValidFrom   IS NULL OR  (CustomerCard.ValidFrom IS NOT NULL AND CustomerCard.ValidFrom <= :validFrom )) ").append(" AND (CustomerCard.ValidUntil  IS NULL OR  (CustomerCard.ValidUntil IS NOT NULL AND :validUntil <= CustomerCard.ValidUntil )) ").append(" ORDER BY CustomerCard.Invalidated DESC ");

            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createString("dCardCode", barcode));
            CalendarDate now = DateUtils.now();
            params.add(ValueFactory.createTimestamp("validFrom", now));
            // ValidUntil is compared with the start of today, so a card whose ValidUntil falls on
            // today still matches at any hour.
            params.add(ValueFactory.createTimestamp("validUntil", now.truncateToDay()));
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<String, Struct.FieldType>();
            fieldTypes.put("AccountId", Struct.FieldType.INTEGER);
            cursor = SqlHelper.query(this.database, sql.toString(), params, fieldTypes);
            // Rows arrive with Invalidated in descending order; a row whose Invalidated is null
            // stops the loop and makes the result null.
            while (cursor.next()) {
                Struct r = cursor.current();
                found = true;
                if (r.getValue2("Invalidated") == null) {
                    toDate = null;
                    break;
                }
                CalendarDate validUntil = DateUtils.fromDate(r.getDate("Invalidated"));
                // karta nadal jest aktywna (wg. godziny deaktywacji)
                if (validUntil.compareTo(DateUtils.now()) >= 0) {
                    continue;
                }
                // Later rows overwrite earlier ones, so the value returned comes from the last
                // past-dated row that was read.
                toDate = validUntil;
            }

            // Not finding any matching card is an error rather than a null result; a null result
            // means a card matched but has no past invalidation.
            if (!found) {
                throw new DatabaseException("Nie znaleziono klienta dla kodu karty: " + barcode);
            }
        }
        catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

        }


        return toDate;
    }

    @Override
    public ProductList getProductOpakList(int prodId) throws DatabaseException {

        ProductList ret = null;
        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = ValueFactory.singleIntList("ProductId", prodId);
            // Packages come ordered by Znaczenie and then by Kolejnosc.
            String sql = String.format("SELECT * FROM ProdOpak WHERE ProductId=:ProductId ORDER BY Znaczenie,Kolejnosc ASC");
            cursor = SqlHelper.query(this.database, sql, params, ProductPackage.fieldTypes());
            ret = new ProductList(cursor);
        }
        catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    @Override
    public void deleteIngredients(int pakietId, int lastArg) throws DatabaseException {
        try {
            ArrayList<NamedValue> params = ValueFactory.newList();
            params.add(ValueFactory.createIntValue("PacketId", pakietId));
            params.add(ValueFactory.createIntValue("Type", lastArg));

            String query = "DELETE FROM Ingredient WHERE PacketId = :PacketId AND Type = :Type";

            SqlHelper.insertAndGetId(this.database, query, params, null);

        }
        catch (Exception e) {
            throw new DatabaseException("Błąd podczas usuwania listy składników z bazy.", e);
        }
    }

    @Override
    public void beginTransaction() throws DatabaseException {
        try {
            // This call only resets the sold amount and value on every product to zero.
            String query = "UPDATE Product SET SoldAmount = 0, SoldValue = 0";
            SqlHelper.insertAndGetId(this.database, query, new ArrayList<NamedValue>(), null);
        }
        catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }

    }


    @Override
    public void replaceText(PosDatabase.TableName table, String field, String value) throws DatabaseException {
        // Field and value are placed into the SQL text as they are, so value must already be a
        // valid SQL literal or expression.
        String query = String.format("UPDATE %s SET %s = %s", table.toString(), field, value);
        try {
            SqlHelper.execute(this.database, query);
        }
        catch (SqlException e) {
            // The underlying SqlException is not passed on; only the table and field name appear
            // in the message.
            throw new DatabaseException("Błąd podczas resetowania pola " + field + "w tabeli " + table.toString());
        }
    }


    @Override
    public FractionRecord findFractionByCode(String code) throws DatabaseException {

        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createString("Kod", code));
            // Only fractions without an external id are searched, and the one with the highest
            // FrakId is returned when the code matches more than one.
            String sql = "select * from FrakcjaDRS where Kod = :Kod and (ExtId is null or ExtId='') order by FrakId desc";
            cursor = SqlHelper.query(this.database, sql, params, FractionRecord.fieldTypes());
            if (cursor.next()) {
                Struct r = cursor.current();
                return new FractionRecord(r, false);
            }
            else {
                return null;
            }
        }
        catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu frakcji DRS", ex);
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public Cursor getCursor(Filter... filters) throws DatabaseException {
        return queryOperatorShifts(filters).getCursor();
    }


    @SneakyThrows
    @Override
    public String formatRange(int invDescrNo, int lastDocNum) {
        Cursor2 cursor = null;
        try{
            ArrayList<NamedValue> params = new ArrayList<>();
            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<String, Struct.FieldType>();
            fieldTypes.put("Description", Struct.FieldType.STRING);
            // The first argument fills ReceiptId and the second fills DescType, and both are
            // written into the query text as numbers.
            String query = String.format("SELECT Description FROM ReceiptDescription WHERE ReceiptId = %d AND DescType = %d", invDescrNo, lastDocNum);
            cursor = SqlHelper.query(this.database, query, params, fieldTypes);
            if(cursor.next()){
                Struct r = cursor.current();
                return r.getString("Description");
            }
            else {
                return null;
            }
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        }
        finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }

    // Runs the given query and returns the "Value" column of its first row, or null when there is none.
    public Integer queryIntValue(String sql) throws DatabaseException {

        try{
            HashMap<String, Struct.FieldType> types = new HashMap<String, Struct.FieldType>();
            types.put("Value", Struct.FieldType.INTEGER);
            // The cursor opened here is never closed by this method.
            Cursor2 record = SqlHelper.query(this.database, sql, null, types);
            if(record.next()) {
                return record.current().getInteger("Value");
            }
            else {
                return null;
            }
        }
        catch (Exception ex) {
            throw new DatabaseException("Błąd podczas odczytu wartości z bazy (_sql)", ex);
        }
    }

    @Override
    public CustomerCard findProfile(String barcode) throws DatabaseException {
        Cursor2 cursor = null;

        CustomerCard ret;
        try {
            StringBuilder sql = new StringBuilder();
            // The same card filters as in findCustomer apply, plus the card must be invalidated
            // later than now or not at all; a missing card is an error.
            sql.append("").append(" SELECT CustomerCard.* FROM CustomerCard   ").append(" WHERE CustomerCard.CustomerId IN (SELECT CustomerId FROM Customer c WHERE c.IsActive=1) ").append(" AND CustomerCard.CardCode=:dCardCode AND CustomerCard.IsActive=1 ").append(" AND AccountId IN (SELECT AccountId FROM CustomerAccount acc WHERE acc.IsActive=1) ").append(" AND (CustomerCard.ValidFrom   IS NULL OR  (CustomerCard.ValidFrom IS NOT NULL AND CustomerCard.ValidFrom <= :validFrom )) ").append(" AND (CustomerCard.ValidUntil  IS NULL OR  (CustomerCard.ValidUntil IS NOT NULL AND :validUntil <= CustomerCard.ValidUntil )) ").append(" AND (CustomerCard.Invalidated IS NULL OR  (CustomerCard.Invalidated IS NOT NULL AND CustomerCard.Invalidated > :Invalidated )) ");
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createString("dCardCode", barcode));
            CalendarDate now = DateUtils.now();
            params.add(ValueFactory.createTimestamp("validFrom", now));
            params.add(ValueFactory.createTimestamp("validUntil", now.truncateToDay()));
            params.add(ValueFactory.createTimestamp("Invalidated", now));
            cursor = SqlHelper.query(this.database, sql.toString(), params, CustomerCard.fieldTypes());
            if (!cursor.next()) {
                throw new DatabaseException("Nie znaleziono klienta dla kodu karty: " + barcode);
            }

            ret = new CustomerCard(cursor.current());
        }
        catch (Exception mex) {
            throw new DatabaseException(mex.getMessage(), mex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return ret;
    }

	@Override
	public List<Receipt> listRelated(int documentId, int posId, PosDatabase.DocumentRelationType relationType) throws DatabaseException {
		List<Receipt> result = new ArrayList<Receipt>();
		
		HashMap<String, Struct.FieldType> columns = new HashMap<String, Struct.FieldType>();
		columns.put("ReceiptId", Struct.FieldType.INTEGER);
		columns.put("PosId", Struct.FieldType.INTEGER);
		
		Cursor2 cursor = null;
		try {
			List<NamedValue> params = new ArrayList<NamedValue>();
			params.add(ValueFactory.createIntValue("ReceiptId", documentId));
			params.add(ValueFactory.createIntValue("PosId", posId));
			params.add(ValueFactory.createIntValue("Type", relationType.getValue()));
			
			// The lookup searches by the second side of the relation (ReceiptId2, PosId2) and
			// returns the first side. It therefore lists the documents that point at the given
			// one.
			String query = "Select ReceiptId, PosId from ReceiptToReceipt where ReceiptId2=:ReceiptId AND PosId2=:PosId AND Type=:Type";
			cursor = SqlHelper.query(this.database, query, params, columns);
			
			while(cursor.next()) {
				Struct row = cursor.current();
				
				int relId = row.getInteger("ReceiptId");
				int relPosId = row.getInteger("PosId");
				// Rows with a zero ReceiptId or zero PosId are skipped, so the result holds only
				// relations where both ids are set. Each match loads the full document, one lookup
				// per row.
				if (relId != 0 && relPosId != 0) {
					result.add(getDocumentAt(relId, relPosId));
				}
			}
		}
		catch (Exception e) {
			throw new DatabaseException(e.getMessage(), e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return result;
	}

    @Override
    public ReceiptList getRelatedDocs(int invDescrNo, int lastDocNum, PosDatabase.DocumentRelationType DocRelType) throws DatabaseException {

        ReceiptList docsToIssue = new ReceiptList();
        HashMap<String, Struct.FieldType> types = new HashMap<String, Struct.FieldType>();
        types.put("ReceiptId2", Struct.FieldType.INTEGER);
        types.put("PosId2", Struct.FieldType.INTEGER);
        Cursor2 cursor = null;

        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            // The first argument is bound to ReceiptId and the second to PosId.
            params.add(ValueFactory.createIntValue("ReceiptId", invDescrNo));
            params.add(ValueFactory.createIntValue("PosId", lastDocNum));
            params.add(ValueFactory.createIntValue("Type", DocRelType.getValue()));
            String sql = "Select ReceiptId2, PosId2 from ReceiptToReceipt where ReceiptId=:ReceiptId AND PosId=:PosId AND Type=:Type";
            cursor = SqlHelper.query(this.database, sql, params, types);
            while(cursor.next()) {
                Struct rec = cursor.current();
                int rid = rec.getInteger("ReceiptId2");
                int pid = rec.getInteger("PosId2");
                // Rows where either id is 0 are skipped.
                if(rid != 0 && pid != 0) {
                    // both ids set: load the related document
                    docsToIssue.add(this.getDocumentAt(rid, pid));
                }
            }
        } catch(Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return docsToIssue;
    }

    // Returns true when none of the given tables holds a row.
    @Override
    public boolean tableExists(PosDatabase.TableName ... tables) throws DatabaseException {
        // A null array counts as every table being empty.
        if(tables == null) {
            return true;
        }
        Cursor2 curs = null;
        ArrayList<NamedValue> params = new ArrayList<>();
        HashMap<String, Struct.FieldType> types = new HashMap<String, Struct.FieldType>();
        
        try{
            for(PosDatabase.TableName tab : tables) {
                String queryFormatted = String.format("select 1 from %s limit 1", tab.toString());
                curs = SqlHelper.query(this.database, queryFormatted, params, types);
                boolean recordLoaded = curs.next();
                // The first table holding a row ends the check at once; the finally block then
                // closes its cursor.
                if(recordLoaded) {
                    return false;
                }
                // Each cursor is closed before the next query reuses the variable, so only the
                // last one is left for the finally block.
                curs.close();
            }
        } catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
        } finally {
            if(curs != null){
                curs.close();
            }
        }

        return true;
    }


    @Override
    public Cursor queryColumns(PosDatabase.ProductColumn key, boolean isGroup, Filter... filters) throws DatabaseException {
        return queryProductSummary(key, isGroup, filters).getCursor();
    }

    @Override
    public void commit() throws DatabaseException {
        // These three statements run one after another with nothing wrapping them, so a failure
        // partway leaves the earlier ones applied.
        this.getCustomerCount("delete from PosOpakDRS");
        this.getCustomerCount("update FrakcjaDRS set Kod = '', Grupa = '1'");
        this.getCustomerCount("delete from Config where ParamGroup = 'KuponyDRS' and ParamName = 'OstZmianaEan'");
    }



    @Override
    public Cursor queryByDate(Filter... filters) throws DatabaseException {
        return queryPackWorks(filters).getCursor();
    }


	@Override
	public Product findOneByName(String externalId) {
		Cursor2 cursor = null;
		Product product = null;
		try {
			String sql;
			ArrayList whereClause = new ArrayList();
			// the id is bound as a parameter, not pasted into the SQL text
			MapStruct idParam = new MapStruct();
			idParam.putString("ExternalId", externalId);
			ArrayList params = ValueFactory.fromParams(idParam);
			sql = "SELECT * FROM Product WHERE ExternalId = :ExternalId";
			cursor = SqlHelper.query(this.database, sql, params, Product.fieldTypes());
			if (cursor.next())
				product = new Product(cursor.current());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw sneakyThrow(new DatabaseException("Błąd podczas odczytu produktu z bazy.", ex));
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}

		return product;
	}
	@Override
	public int countByPayment(CashReceipt receipt) throws DatabaseException {
		try {
			ReceiptCurrency[] currencyArray;
			int length;
			int i;
			ReceiptCurrency receiptCurrency;
			// A receipt id of 0 means not yet stored: the header row is inserted first so that
			// payments, currencies and descriptions saved after it refer to an existing receipt. A
			// nonzero id skips the header insert and only appends child rows.
			if(receipt.getDecimals() ==0) {
				// The new id is read back with SELECT MAX(ReceiptId), so it is only correct if no
				// other insert into Receipt happens between the two statements.
				receipt.setReceiptId(SqlHelper.insertAndGetId(this.database, receipt.insertSql(), receipt.parameters(),
					"SELECT MAX(ReceiptId) AS LastId FROM Receipt"));
			}
			ReceiptPayment[] receiptPaymentArray = receipt.getPayments().toArray(new ReceiptPayment[0]);
			int receiptPaymentArrayLength = receiptPaymentArray.length;
			for(int counter = 0; counter < receiptPaymentArrayLength; ++counter) {
				ReceiptPayment receiptPayment = receiptPaymentArray[counter];
				SqlHelper.insertAndGetId(this.database, receiptPayment.getInsertSql(), receiptPayment.getParameters(), (String)null);
			}
			currencyArray = receipt.getCurrencies().toArray(new ReceiptCurrency[0]);
			length = currencyArray.length;

			for(i = 0; i < length; ++i) {
				receiptCurrency = currencyArray[i];
				SqlHelper.insertAndGetId(this.database, receiptCurrency.insertSql(), receiptCurrency.getParams(), (String)null);
			}
			Struct[] structArray = receipt.getDescriptionRecords();
			length = structArray.length;

			for(i = 0; i < length; ++i) {
				Struct description = structArray[i];
				ArrayList receiptDescriptions = ValueFactory.fromParams(description);
				SqlHelper.insertAndGetId(this.database, "INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) VALUES (:ReceiptId, :PosId, :DescType, :Ordinal, :Description)", receiptDescriptions, (String)null);
			}

			// The returned value is the receipt id, either the existing one or the one just
			// assigned, not a count.
			return receipt.getDecimals();

		} catch (Exception ex) {
			// Any failure, including one after some child rows were written, surfaces as a single
			// DatabaseException; no rollback is done in this method.
			throw new DatabaseException("Nie powiódł się zapis dokumentu do bazy.", ex);
		}
	}
	@Override
	public Integer getOrCreateId(String key, Integer defaultId) throws CustomerException, DatabaseException {
		return this.findCustomerCardType(key, defaultId);
	}

	@Override
	public VatRateList getVatRates(boolean useCache, boolean strictMode, boolean sortable) throws DatabaseException {
		// The cached list is returned only when both flags match those it was built with;
		// otherwise the list is read again and replaces the cache.
		if (useCache && this.vatRateCache != null && this.vatRateCache.strictMode == strictMode && this.vatRateCache.sortable == sortable) {
			return this.vatRateCache;
		}else {
			Cursor2 cursor = null;

			VatRateList vatRateList;
			try {
				try {
					ArrayList filters = new ArrayList();
					ArrayList params = new ArrayList();
					StringBuilder builder = new StringBuilder();
					this.addActiveCondition(filters, builder, params, strictMode, sortable);
					// The WHERE 1=1 prefix lets each appended condition start with " AND ..."
					// whether or not others precede it.
					String sql = String.format("SELECT * FROM VatRate WHERE 1=1%s ORDER BY Value", new Object[]{builder.toString()});
					cursor = SqlHelper.query(this.database, sql, params, VatRate.buildFieldTypes());
					ArrayList list = new ArrayList();

					while (cursor.next()) {
						list.add(cursor.current());
					}

					Table rates = RecordUtils.tableFromCollection(list);
					cursor.close();
					// The letter table is read without the activity conditions; the builder text
					// passed to format has no placeholder to land in.
					sql = String.format("SELECT * FROM VatRateLtr ORDER BY Letter", new Object[]{builder.toString()});
					cursor = SqlHelper.query(this.database, sql, params, VatRate.buildFieldTypes());
					list = new ArrayList();

					while (cursor.next()) {
						list.add(cursor.current());
					}

					Table letters = RecordUtils.tableFromCollection(list);
					vatRateList = new VatRateList(rates, letters, strictMode, sortable);
					// The cache is replaced only after both tables were read, so a failed read
					// leaves the previous cache in place.
					this.vatRateCache = vatRateList;
				} catch (Exception ex) {
					throw new DatabaseException("Błąd podczas odczytu listy stawek VAT z bazy.", ex);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}

			}

			return vatRateList;
		}
	}
	@Override
	public void setPaymentState(int receiptId, int posId, boolean active) throws DatabaseException {
		try {
			ArrayList params = new ArrayList();
			params.add(ValueFactory.createIntValue("ReceiptId", receiptId));
			params.add(ValueFactory.createIntValue("PosId", posId));
			params.add(ValueFactory.createIntValue("IsActive", active ? 1 : 0));
			// LastUpdate is set by the SQL function in the statement text rather than by a bound
			// timestamp.
			String sql = "UPDATE Receipt SET IsActive=:IsActive, LastUpdate=".concat("GETDATE()") + " WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
			SqlHelper.insertAndGetId(this.database, sql, params, (String)null);
		} catch (Exception ex) {

			throw new DatabaseException(ex.getMessage(), ex);
		}

	}
	@Override
	public void setFlag(int fractionId, boolean active) throws DatabaseException {
		try {
			ArrayList params = new ArrayList();
			params.add(ValueFactory.createIntValue("FrakId", fractionId));
			params.add(ValueFactory.createIntValue("ExtAktywny", active ? 1 : 0));
			String sql = "UPDATE FrakcjaDRS SET ExtAktywny = :ExtAktywny WHERE FrakId = :FrakId";
			SqlHelper.insertAndGetId(this.database, sql, params, (String) null);
		} catch (Exception ex) {
            throw new DatabaseException(ex.getMessage(), ex);
		}

	}
	@Override
	public int countQuery(Filter... filters) {
		Cursor2 cursor = null;
		int count = 0;
		try {
			ArrayList params = new ArrayList();
			StringBuilder builder = new StringBuilder();
			// Conditions and their parameters are appended in filter order, so each clause's named
			// values line up with the text it contributed.
			Filter[] filtiers = filters;
			int length = filters.length;

            Filter f;
			int i;
			for (i = 0; i < length; ++i) {
				f = filtiers[i];
				builder.append(f.getWhereClause());
				NamedValue[] values = f.getParameters();
				int valueCount = values.length;

				for (int k = 0; k < valueCount; ++k) {
					NamedValue value = values[k];
					params.add(value);
				}
			}

			boolean flag = false;
            Filter f2;

            // Looks for a caller-supplied activity filter; only its presence matters, not its
            // value.
            for(int j = 0; j < filters.length; ++j) {
                f2 = filters[j];
                if (f2.getField() == Filter.FilterField.PRODUCT_ISACTIVE_IN) {
                    flag = true;
                    break;
                }
            }
			// without an explicit activity filter only active products are counted
			if (!flag) {
                Filter activeFilter = ProductFilter.ofActiveIn(true, false);
                builder.append(activeFilter.getWhereClause());
				NamedValue[] activeValues = activeFilter.getParameters();
				int activeValueCount = activeValues.length;

				for (int k = 0; k < activeValueCount; ++k) {
					NamedValue keyStore = activeValues[k];
					params.add(keyStore);
				}
			}

			// An empty filter list still yields a valid statement thanks to WHERE 1=1, counting
			// active products only.
			String sql = String.format("SELECT COUNT(*) AS RecCount FROM Product WHERE 1=1%s", builder.toString());
			HashMap fields = new HashMap();
			fields.put("RecCount", Struct.FieldType.INTEGER);
			cursor = SqlHelper.query(this.database, sql, params, fields);
			// COUNT always returns one row; count stays 0 only if the cursor is empty.
			if (cursor.next()) {
				count = cursor.current().getInteger("RecCount");
			}


		} catch (Exception ex) {
            throw sneakyThrow(new DatabaseException("Błąd podczas odczytu ilości towarów z bazy.", ex));
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return count;
	}
	@Override
	public ProductGroupList getPhrases(boolean useCache, boolean strictMode, boolean sortable, String text, Phrase.PhraseType... types) throws DatabaseException {
		// The cache key is only the two flags: text and types are ignored, so a cached result
		// built for one search is returned for another.
		if (useCache && this.phraseCache != null && this.phraseCache.strictMode == strictMode && this.phraseCache.sortable == sortable) {
			return this.phraseCache;
		} else {
			Cursor2 cursor = null;

			ProductGroupList list;
			try {
				try {
					ArrayList filters = new ArrayList();
					StringBuilder builder = new StringBuilder();
					String sql;
					ArrayList phraseParams = new ArrayList();
					// Activity conditions go into the SQL text while their parameters go into a
					// throwaway list; only the text parameter is bound.
					this.addActiveCondition(filters, builder, new ArrayList(), strictMode, sortable);
					if (text != null && text.length() > 0) {
						// the search text is bound as a parameter, not pasted into the SQL text
						builder.append(" AND Text LIKE :Text");
						MapStruct textParam = new MapStruct();
						// Wrapped in % so the text matches anywhere inside Text, e.g. "ab" becomes
						// "%ab%".
						textParam.putString("Text", "%" + text + "%");
						phraseParams.addAll(ValueFactory.fromParams(textParam));
					}

					if (types != null && types.length > 0) {
						StringBuilder phraseList = new StringBuilder();
						Phrase.PhraseType[] typeArray = types;
						int typeCount = types.length;

						for (int i = 0; i < typeCount; ++i) {
							Phrase.PhraseType type = typeArray[i];
							// Type codes are numeric, so they are joined into an IN list directly,
							// e.g. codes 1 and 3 give " AND Type IN(1,3)".
							phraseList.append(String.valueOf(type.getCode())).append(",");
						}

						// Drops the trailing comma left by the loop.
						if (phraseList.toString().endsWith(",")) {
							phraseList.setLength(phraseList.length() - 1);
						}

						String s = String.format(" AND Type IN(%s)", new Object[]{phraseList.toString()});
						builder.append(s);
					}

					sql = String.format("SELECT * FROM Phrase WHERE 1=1%s", new Object[]{builder.toString()});
					cursor = SqlHelper.query(this.database, sql, phraseParams, Phrase.fieldTypes());
					this.phraseCache = new ProductGroupList(cursor, strictMode, sortable);
					list = this.phraseCache;
				} catch (Exception ex) {
					throw new DatabaseException(ex.getMessage(), ex);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}

			}
			return list;
		}
	}
	@Override
	public void setLineState(int receiptId, int posId, int extType, boolean touch) throws DatabaseException {
		try {
			ArrayList params = new ArrayList();
			params.add(ValueFactory.createIntValue("ReceiptId", receiptId));
			params.add(ValueFactory.createIntValue("ExtType", extType));
			// Only ReceiptId is matched here, unlike setPaymentState which also filters on PosId.
			String sql = "UPDATE Receipt SET ExtType=:ExtType";
			if (touch) {
				sql = sql + ", LastUpdate=" + "GETDATE()";
			}

			sql = sql + " WHERE ReceiptId=:ReceiptId";
			SqlHelper.insertAndGetId(this.database, sql, params, (String)null);
		} catch (Exception ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}

	}
	@Override
	public ArrayList<ProductGroup> getProductGroupsByExternalIds(List<String> externalIds) {
		Cursor2 cursor = null;
		ArrayList orderArray = null;
		try {
			// The second argument to toInList is passed as true for this list of ExternalId
			// strings.
			String idList = SqlUtils.toInList(externalIds, true);
			// An empty id list is given a placeholder so the IN clause still has a list to parse.
			if (idList.length() <= 0) {
				idList = idList + "(NULL_";
			}

			String sql = "SELECT GroupId,ExternalId FROM ProductGroup WHERE ExternalId IN " + idList;
			cursor = SqlHelper.query(this.database, sql, new ArrayList(), ProductGroup.getFieldTypes());

			ProductGroup order;
			for(orderArray = new ArrayList(); cursor.next(); orderArray.add(order)) {
				Struct peo = cursor.current();
				order = new ProductGroup();
				order.setGroupId(peo.getInteger("GroupId"));
				order.setExternalId(peo.getString("ExternalId"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw sneakyThrow(new DatabaseException("Błąd podczas odczytu asortymentów wg listy ExternalId z bazy.", ex));
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return orderArray;

	}
	@Override
	public DocNumberList getPosNumberFormats(Filter... filters) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			ArrayList params = new ArrayList();
			Filter[] filtiers = filters;
			int length = filters.length;

            Filter f;
			for(int i = 0; i < length; ++i) {
				f = filtiers[i];
				if (f.getField() == Filter.FilterField.COMMON_TYPE_NUMBER) {
					params.add(ValueFactory.createIntValue("typNumeru", ((Integer)f.getValue()).intValue()));
				}
			}

			String sql = "SELECT * FROM PosNumDok WHERE 1=1";
			cursor = SqlHelper.queryWithMapper(this.database, sql, params, DocNumberRecord.fieldTypes(), null, true);
			return new DocNumberList(cursor);
		} catch (Exception ex) {
			throw new DatabaseException("Błąd podczas odczytu formatów numerów dokumentów z tabeli PosNumDok.", ex);
		} finally {
			if (cursor != null) {
			    cursor.close();
			}

		}

	}
	@Override
	public void saveProductGroup(ProductGroup group, boolean keepId) throws DatabaseException {
		try {
			int newId;
			// keepId inserts even when the group already has an id, writing that id explicitly; a
			// group with id <= 0 is inserted and takes the generated id.
			if (keepId || group.getGroupId() <= 0) {
				newId = SqlHelper.insertAndGetId(this.database, group.buildInsertSql(keepId && group.getGroupId() > 0), group.toParameters(), "");
				// With keepId and a positive id the existing id is kept; otherwise the generated
				// one is stored on the group.
				group.setGroupId(keepId && group.getGroupId() > 0?group.getGroupId():newId);
			} else {
				SqlHelper.insertAndGetId(this.database, group.buildUpdateSql(), group.toParameters(), (String)null);
			}

			// The group list cache is dropped after any save so the next read sees the change.
			this.productGroupTreeCache = null;
		} catch (Exception ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}

	}
	@Override
	public PosList getPosList() throws DatabaseException {
		Cursor2 cursor = null;
		try {
			// Only active points of sale of type 0 are listed.
			String sql = "SELECT * FROM Pos WHERE IsActive=1 AND Type = 0";
			ArrayList whereClause = new ArrayList();
			cursor = SqlHelper.query(this.database, sql, whereClause, Pos.getFieldTypes());
			return new PosList(cursor);

		} catch (Exception ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	@Override
	public CustomerList getOperators(boolean filterActive, boolean strictMode, boolean sortable) throws DatabaseException {
		Cursor2 cursor = null;

		CustomerList list;
		try {
			cursor = this.queryOperators(filterActive, strictMode, sortable);
			list = new CustomerList(cursor);
		} catch (Exception ex) {
			throw new DatabaseException("Błąd podczas odczytu listy operatorów z bazy.", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}

		return list;
	}
	@Override
	public ArrayList<ProductGroup> getProductGroupsByNames(List<String> names) {
		Cursor2 cursor = null;
		ArrayList orderArray = new ArrayList();
		try {
			String sql;
			// An empty name list returns at once, avoiding an IN clause with no values.
			if (names.size() == 0) {
				return new ArrayList();
			}

			sql = "SELECT GroupId,Name FROM ProductGroup WHERE Name IN " + SqlUtils.toInList(names, true);
			cursor = SqlHelper.query(this.database, sql, new ArrayList(), ProductGroup.getFieldTypes());

			ProductGroup sd;
			for(orderArray = new ArrayList(); cursor.next(); orderArray.add(sd)) {
				Struct peo = cursor.current();
				sd = new ProductGroup();
				sd.setGroupId(peo.getInteger("GroupId"));
				sd.setName(peo.getString("Name"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw sneakyThrow(new DatabaseException("Błąd podczas odczytu asortymentów wg nazwy z bazy.", ex));
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}

		return orderArray;
	}
	@Override
	public void putEntry(int productId, ItemCollection barcodes) {
		try {
			ArrayList params = ValueFactory.singleIntList("ProductId", productId);
			// Non-default barcodes are deleted and rewritten from the collection; the default
			// barcode row is kept and saved last.
			SqlHelper.insertAndGetId(this.database, "DELETE FROM Barcode WHERE ProductId = :ProductId AND IsDefault <> 1", params, (String)null);
			Iterator iterator = barcodes.getItems().iterator();

			while(iterator.hasNext()) {
				Barcode barcode = (Barcode)iterator.next();
				barcode.setProductId(productId);
				// The default barcode is skipped in the loop so it is written only once, after the
				// others.
				if (!barcode.isDefault()) {
					saveConfig(barcode);
				}
			}

			if (barcodes.getDefaultItem() != null) {
				Barcode defaultBarcode = barcodes.getDefaultItem();
				defaultBarcode.setProductId(productId);
				saveConfig(defaultBarcode);
			}

			params = ValueFactory.singleIntList("ProductId", productId);
			// Touches the product so changed barcodes show up as a product update.
			SqlHelper.insertAndGetId(this.database, "UPDATE Product SET LastUpdate = " + "GETDATE()" + " WHERE ProductId = :ProductId", params, (String)null);

		} catch (DatabaseException ex) {
            // A DatabaseException is rethrown as is instead of being wrapped a second time.
            throw sneakyThrow(ex);
        }catch (Exception ex) {
			throw sneakyThrow(new DatabaseException(ex.getMessage(), ex));
		}
	}
	@Override
	public PointsRule findPointsRuleByExternalId(String externalId) {
		Cursor2 cursor = null;

		try {
			ArrayList filters = new ArrayList();
			ArrayList params = new ArrayList();
			StringBuilder builder = new StringBuilder();
			// Activity conditions are built but the builder text is never added to the SQL, so the
			// rule is found regardless of activity; the extra parameters are passed along unused.
			addActiveCondition(filters, builder, params, false, false);
			// the id is bound as a parameter, not pasted into the SQL text
			MapStruct idParam = new MapStruct();
			idParam.putString("ExternalId", externalId);
			params.addAll(ValueFactory.fromParams(idParam));
			String sql = "SELECT * FROM PointsRule WHERE ExternalId = :ExternalId";
			cursor = SqlHelper.queryWithMapper(this.database, sql, params, PointsRule.fieldTypes(), null, true);

			PointsRule pointsRule = null;
			if(cursor.next()) {
				pointsRule = new PointsRule(cursor.current());
			}
			return pointsRule;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw sneakyThrow(new DatabaseException("Błąd podczas odczytu listy reguł z bazy.", ex));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	@Override
	public void saveConfig(Barcode barcode) throws DatabaseException {
		this.applyProductChange(barcode, true);
	}
	@Override
	public void addDocumentRelation(int receiptId, int posId, int receiptId2, int posId2, PosDatabase.DocumentRelationType type) throws DatabaseException {
		try {
			ArrayList params = new ArrayList();
			params.add(ValueFactory.createIntValue("ReceiptId", receiptId));
			params.add(ValueFactory.createIntValue("PosId", posId));
			params.add(ValueFactory.createIntValue("ReceiptId2", receiptId2));
			params.add(ValueFactory.createIntValue("PosId2", posId2));
			params.add(ValueFactory.createIntValue("Type", type.getValue()));
			String sql = "INSERT INTO ReceiptToReceipt (ReceiptId, PosId, ReceiptId2, PosId2, Type) VALUES (:ReceiptId, :PosId, :ReceiptId2, :PosId2, :Type)";
			SqlHelper.insertAndGetId(this.database, sql, params, (String)null);
		} catch (Exception ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}
	@Override
	public FractionRecord findFractionByExtId(int extId) throws DatabaseException {
		Cursor2 cursor = null;

		try {
			// extId is an int, so concatenating it into the SQL cannot alter the statement shape.
			String sql = "select * from FrakcjaDRS where ExtId = " + extId;
			cursor = SqlHelper.query(this.database, sql, (List)null, FractionRecord.fieldTypes());
			FractionRecord record = null;
			if(cursor.next()) {
				Struct mapStruct = cursor.current();
				record = new FractionRecord(mapStruct, false);
			}
            return record;
		} catch (Exception e) {
			throw new DatabaseException("Błąd podczas odczytu frakcji DRS", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
	}
	@Override
	public void updateDocument(Receipt receipt) throws DatabaseException {
		try {
			ArrayList params = new ArrayList();
			params.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
			params.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
			params.add(ValueFactory.createIntValue("DescType", DescriptionType.DescDocumentTextComment.getCode()));
			// All existing text-comment lines of the receipt are removed first, so saving replaces
			// the comment instead of appending to it; an empty text just clears it.
			SqlHelper.insertAndGetId(this.database, "DELETE FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId AND DescType=:DescType", params, (String)null);
			String notes;
			String[] notesArray;
			if(!receipt.getDocumentText().isEmpty()) {
				notes = receipt.getDocumentText();
				// Text is wrapped and split into chunks of at most 255 characters, stored as rows
				// with Ordinal 0, 1, 2… in order; e.g. 600 characters give three rows.
				notes = StringUtils.wrapPadded(notes, 255);
				notesArray = StringUtils.splitByLength(notes, 255);

				for(int i = 0; i < notesArray.length; ++i) {
					MapStruct struct = new MapStruct();
					struct.putInteger("DescType", DescriptionType.DescDocumentTextComment.getCode());
					struct.putInteger("Ordinal", i);
					struct.putInteger("PosId", receipt.getNumber());
					struct.putInteger("ReceiptId", receipt.getDecimals());
					struct.putString("Description", notesArray[i]);
					ArrayList descriptions = ValueFactory.fromParams(struct);
					String sql = "INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) VALUES (:ReceiptId, :PosId, :DescType, :Ordinal, :Description)";
					SqlHelper.insertAndGetId(this.database, sql, descriptions, (String)null);
					// Runs once per inserted chunk, so LastUpdate is set repeatedly to the current
					// time.
					this.updateReceiptLastUpdate(receipt.getNumber(), receipt.getDecimals(), DateUtils.now());
				}
			}

		} catch (Exception ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}
	@Override
	public void updateReceiptLastUpdate(int posId, int receiptId, CalendarDate lastUpdate) throws DatabaseException {
		try {
			ArrayList params = new ArrayList();
			params.add(ValueFactory.createIntValue("ReceiptId", receiptId));
			params.add(ValueFactory.createTimestamp("LastUpdate", lastUpdate));
			// Only ReceiptId is matched; posId is accepted but not used in the statement.
			String sql = "UPDATE Receipt SET LastUpdate=:LastUpdate WHERE ReceiptId=:ReceiptId";
			SqlHelper.insertAndGetId(this.database, sql, params, (String)null);
		} catch (Exception ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}

	}
	@Override
	public void saveNote(ProductPackage productPackage) throws DatabaseException {
		try {
			SqlHelper.insertAndGetId(this.database, productPackage.insertSql(), productPackage.getParams(), (String)null);
		} catch (SqlException ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}


    @Override
    public void clearTable(TableName table) throws DatabaseException {
        String query = String.format("UPDATE %s SET ExternalId = ''", table.toString());
        try {
            SqlHelper.execute(database, query);
        } catch (SqlException e) {
            throw new DatabaseException("Błąd podczas czyszczenia ExternalId w tabeli " + table.toString());
        }
    }

    @Override
    public void reloadAll() throws DatabaseException {
        try {
            String variant = "UPDATE Product SET StockAmount = 0, StockBlocked = 0";
            ArrayList<NamedValue> parameters = new ArrayList<>();
            SqlHelper.insertAndGetId(database, variant, parameters, null);
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void updateProductExternalId(int id, String text) throws DatabaseException {
        try {
            String query = "UPDATE Product SET ExternalId = :ExternalId WHERE ProductId = :ProductId";
            ArrayList<NamedValue> parameters = new ArrayList<>();
            parameters.add(ValueFactory.createIntValue("ProductId", id));
            parameters.add(ValueFactory.createString("ExternalId", text));
            SqlHelper.insertAndGetId(database, query, parameters, null);
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void setLabel(int id, String label) throws DatabaseException {
        try {
            String query = "UPDATE FiscalReport SET ExternalId = :ExternalId WHERE FiscalReportId = :FiscalReportId";
            ArrayList<NamedValue> parameters = new ArrayList<>();
            parameters.add(ValueFactory.createIntValue("FiscalReportId", id));
            parameters.add(ValueFactory.createString("ExternalId", label));
            SqlHelper.insertAndGetId(database, query, parameters, null);
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }



    @Override
    public int countByType(DocumentType type) throws DatabaseException {
        return findMaxReceiptId(type, null);
    }

    @Override
    public int countByItem(SmsReceipt receipt) throws DatabaseException {
        try {
            // A ReceiptId of 0 marks a receipt not yet stored. It is inserted, and its id is read
            // back as MAX(ReceiptId), which assumes no other insert into Receipt happens between
            // the two statements.
            if (receipt.getDecimals() == 0) {
                String insertQuery = receipt.insertSql();
                String lastIdQuery = "SELECT MAX(ReceiptId) AS LastId FROM Receipt";
                int receiptId = SqlHelper.insertAndGetId(database, insertQuery, receipt.parameters(), lastIdQuery);
                receipt.setReceiptId(receiptId);
            } else {
                String updateQuery = receipt.updateSql();
                ArrayList<NamedValue> parameters = new ArrayList<>();
                SqlHelper.insertAndGetId(database, updateQuery, receipt.parameters(), null);
                parameters.clear();
                String deleteQuery = "DELETE FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId";
                parameters.add(ValueFactory.createIntValue("ReceiptId", receipt.getDecimals()));
                parameters.add(ValueFactory.createIntValue("PosId", receipt.getNumber()));
                SqlHelper.insertAndGetId(database, deleteQuery, parameters, null);
            }

            // Runs for both new and updated receipts. Each description struct must carry ReceiptId
            // and PosId that match the receipt, since they come from the struct itself and not
            // from the code above.
            Struct[] descriptions = receipt.getDescriptionRecords();
            for (Struct desc : descriptions) {
                String insertDescQuery = "INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) " +
                        "VALUES (:ReceiptId, :PosId, :DescType, :Ordinal, :Description)";
                ArrayList<NamedValue> descParameters = ValueFactory.fromParams(desc);
                SqlHelper.insertAndGetId(database, insertDescQuery, descParameters, null);
            }
        } catch (Exception e) {
            throw new DatabaseException("Nie powiódł się zapis dokumentu do bazy.", e);
        }
        // Returns the new id after an insert, or the id passed in after an update.
        return receipt.getDecimals();
    }

    @Override
    public Product queryJoined(Filter[] filters, ProductColumn... columns) throws DatabaseException, QueryBuildException {
        // An empty column list means the full default set, with all descriptions, barcodes and
        // gastro data.
        if (columns.length == 0) {
            columns = new ProductColumn[]{
                    ProductColumn.ifAll,
                    ProductColumn.ifDescription1,
                    ProductColumn.ifDescription2,
                    ProductColumn.ifDescription3,
                    ProductColumn.ifDescription4,
                    ProductColumn.ifDescription5,
                    ProductColumn.ifDefaultBarcode,
                    ProductColumn.ifTangoBarcode,
                    ProductColumn.ifGastroAttribs,
                    ProductColumn.ifMelviLixElements
            };
        }
        // Results are ordered by ProductId, so when several products match, the one with the
        // lowest id is returned.
        EntityList products = buildSortedQuery(columns, ProductColumn.ifProductId, false, filters);
        if (products.size() == 0) {
            throw new QueryBuildException("Brak towaru o zadanych kryteriach.");
        }
        return (Product) products.get(0);
    }

    @Override
    public Cursor localQuery(final Filter... filters) throws DatabaseException {
        CursorRowReader rowReader = queryProductSummary(null, true, filters);
        return rowReader.getCursor();
    }

    @Override
    public PromoRules[] getAllPriceLevels() {
        String sqlQuery = "Select * from PointsRule where " + " IsActive=1 and Branch = 1";
        sqlQuery += " AND (Date2 >= GETDATE() OR Date2 IS NULL)  ";
        sqlQuery += " ORDER BY PRIORITY ";
        return readLoyaltyRules(sqlQuery);
    }

    @Override
    public Decimal getSoldQuantity(int productId) throws DatabaseException {
        Cursor2 cursor = null;
        Decimal soldQuantity = Amounts.ZERO;
        try {
            // The currency field is used here as a "template already filled" marker: it starts
            // empty and is set to the joined type list, so this block runs once per instance. The
            // query field is static, so a second instance would find currency empty and call
            // String.format on SQL that no longer has a %s; with no % left the text comes back
            // unchanged.
            if (currency.isEmpty()) {
                StringBuilder docTypes = new StringBuilder();
                // Joins the type values with commas for the IN list, giving e.g. "1,2,3,4" for
                // four types, with no trailing comma.
                for (int i = 0; i < RECEIPT_DOC_TYPES.length; i++) {
                    docTypes.append(RECEIPT_DOC_TYPES[i].getValue());
                    if (i < RECEIPT_DOC_TYPES.length - 1) {
                        docTypes.append("," );
                    }
                }
                currency = docTypes.toString();
                soldQuantityQuery = String.format(soldQuantityQuery, docTypes.toString());
            }

            ArrayList<NamedValue> parameters = new ArrayList<>();
            parameters.add(ValueFactory.createIntValue("ProductId", productId));

            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("SoldQuantity", Struct.FieldType.BIGDECIMAL);

            cursor = SqlHelper.query(database, soldQuantityQuery, parameters, fieldTypes);
            if (cursor.next()) {
                Struct record = cursor.current();
                // Stays ZERO when the query returns no row; with COALESCE a row is expected,
                // holding 0 when nothing was sold.
                soldQuantity = Amounts.fromDecimal(record.getBigDecimal("SoldQuantity"));
            }
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas tworzenia bilansu otwarcia.", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return soldQuantity;
    }

    @Override
    public void writeTriple(String key1, String key2, String value) {
        try {
            ArrayList<NamedValue> parameters = new ArrayList<>();
            parameters.add(ValueFactory.createString("ParGroup", key1));
            parameters.add(ValueFactory.createString("ParName", key2));
            parameters.add(ValueFactory.createString("ParValue", value));

            // Insert or update is chosen by a prior read, so two writers racing on the same key
            // could both insert. New rows always get Ordinal 0.
            if (readKeyValue(key1, key2) == null) {
                String insertQuery = "INSERT INTO Config (ParamGroup, ParamName, Ordinal, ParamValue, LastUpdate) " +
                        "VALUES (:ParGroup, :ParName, 0, :ParValue, GETDATE())";
                SqlHelper.insertAndGetId(database, insertQuery, parameters, null);
            } else {
                String updateQuery = "UPDATE Config SET ParamValue=:ParValue, LastUpdate=GETDATE() WHERE ParamGroup=:ParGroup AND ParamName=:ParName";
                SqlHelper.insertAndGetId(database, updateQuery, parameters, null);
            }
        } catch (Exception e) {
            // Wraps the failure in the checked DatabaseException and throws it, even though this
            // method does not declare it.
            throw sneakyThrow(new DatabaseException(e.getMessage(), e));
        }
    }

    @Override
    public Cursor2 queryLogTypeDefs(int categoryId, boolean flag) throws DatabaseException {
        try {
            String sqlQuery;
            // A categoryId of -1 means every type. The flag limits the rows to ones never updated
            // (LastUpdate IS NULL).
            if (categoryId == -1) {
                sqlQuery = "SELECT * FROM LogTypeDef" + (flag ? " WHERE LastUpdate IS NULL" : "");
            } else {
                sqlQuery = "SELECT * FROM LogTypeDef WHERE Type = " + categoryId + (flag ? " AND LastUpdate IS NULL" : "");
            }

            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("TypeId", Struct.FieldType.INTEGER);
            fieldTypes.put("TypeCategory", Struct.FieldType.STRING);
            fieldTypes.put("Type", Struct.FieldType.INTEGER);
            fieldTypes.put("TypeValue", Struct.FieldType.STRING);
            fieldTypes.put("LastUpdate", Struct.FieldType.DATE);

            ArrayList<NamedValue> parameters = new ArrayList<>();
            return SqlHelper.query(database, sqlQuery, parameters, fieldTypes);
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public CodeItemList getOperatorProfiles() throws DatabaseException {
        Cursor2 reader = null;
        try {
            String sqlQuery = "SELECT ProfileId, Type, Name, ExternalId FROM OperatorProfile";
            ArrayList<NamedValue> parameters = null;
            Cursor2 profiles = SqlHelper.query(database, sqlQuery, parameters, OperatorProfile.getFieldTypes());

            // Profiles with no config entry get no "authorities" table at all, rather than an
            // empty one.
            HashMap<Integer, Table> configMap = loadProfileConfigs();
            ArrayList<Struct> records = new ArrayList<>();

            while (profiles.next()) {
                Struct record1 = profiles.current();
                Table configTable = configMap.get(record1.getInteger("ProfileId"));

                MapStruct record = new MapStruct();
                record.putInteger("ProfileId", record1.getInteger("ProfileId"));
                record.putInteger("Type", record1.getInteger("Type"));
                record.putString("Name", record1.getString("Name"));
                record.putString("ExternalId", record1.getString("ExternalId"));
                if (configTable != null) {
                    record.putTable("authorities", configTable);
                }
                records.add(record);
            }
            profiles.close();
            reader = RecordUtils.wrapList(records);
            return new CodeItemList(reader);
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu listy profili operatorów z bazy.", e);
        } finally {
            // The reader is closed once the CodeItemList has been built from it, so CodeItemList
            // has to copy the rows while it is being constructed. profiles is closed only on the
            // success path.
            if (reader != null) reader.close();
        }
    }

    @Override
    public Pair<Integer, Integer> getDateRange(final Filter... filters) throws DatabaseException {
        Cursor2 reader = null;
        try {
            ArrayList<NamedValue> parameters = new ArrayList<>();

            ArrayList<String> conditions = new ArrayList<>(filters.length);
            for (Filter filter : filters) {
                NamedValue param;
                if (filter.getField() == Filter.FilterField.COMMON_ISACTIVE_IN) {
                    conditions.add("IsActive IN (:isActiveValue)");
                    param = ValueFactory.createString("isActiveValue", (String) filter.getValue());
                } else if (filter.getField() == Filter.FilterField.COMMON_DATE_LASTUPDATE_PERIOD) {
                    Period period = (Period) filter.getValue();
                    // Only START_DAY periods filter anything; every other period type is ignored,
                    // so that filter then narrows nothing.
                    switch (period.getType()) {
                        case START_DAY:
                            if (period.getBegin() != null) {
                                conditions.add("LastUpdate > :LastUpdate");
                                param = ValueFactory.createTimestamp("LastUpdate", period.getBegin());
                            } else {
                                continue;
                            }
                            break;
                        default:
                            continue;
                    }
                } else if (filter.getField() == Filter.FilterField.DOCUMENT_TYPE) {
                    conditions.add("Type IN (:typeValue)");
                    param = ValueFactory.createString("typeValue", (String) filter.getValue());
                } else if (filter.getField() == Filter.FilterField.RECEIPT_PRINTOUT_NO_RANGE
                        || filter.getField() == Filter.FilterField.RECEIPT_PRINTOUT_NO_RANGE_ORDERED) {
                    conditions.add("PrintoutNumber>=:FromPrintoutNo AND PrintoutNumber<=:ToPrintoutNo");
                    Pair<Integer, Integer> range = (Pair<Integer, Integer>) filter.getValue();
                    // This branch adds two parameters: From is added here, and To goes in through
                    // the shared add below.
                    parameters.add(ValueFactory.createIntegerValue("FromPrintoutNo", range.first));
                    param = ValueFactory.createIntegerValue("ToPrintoutNo", range.second);
                } else {
                    continue;
                }
                // Only filters that reach this line add a parameter; every unrecognised filter,
                // and a START_DAY period with no begin, skips via continue, so conditions and
                // parameters stay in step.
                parameters.add(param);
            }

            StringBuilder whereClause = new StringBuilder("");
            for (int i = 0; i < conditions.size(); i++) {
                if (i > 0) {
                    whereClause.append(" AND ");
                }
                whereClause.append(conditions.get(i));
            }

            HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
            fieldTypes.put("MinPrintoutNo", Struct.FieldType.INTEGER);
            fieldTypes.put("MaxPrintoutNo", Struct.FieldType.INTEGER);

            // Results are grouped per Receipt.Type, and only the first group read is returned.
            // Without a type filter, several types give several rows, and which one comes first is
            // up to SQLite.
            String sql = "SELECT min(PrintoutNumber) AS MinPrintoutNo, max(PrintoutNumber) AS MaxPrintoutNo FROM Receipt"
                    + (!conditions.isEmpty() ? " WHERE " + whereClause.toString() : "")
                    + " GROUP BY Receipt.Type HAVING MinPrintoutNo = min(PrintoutNumber) AND MaxPrintoutNo = max(PrintoutNumber)";

            reader = SqlHelper.query(database, sql, parameters, fieldTypes);
            if (reader.next()) {
                Struct record = reader.current();
                int minNo = record.getInteger("MinPrintoutNo");
                int maxNo = record.getInteger("MaxPrintoutNo");
                return new Pair<>(minNo, maxNo);
            }
            // (-1, -1) means no receipt matched the filters.
            return new Pair<>(-1, -1);
        } catch (Exception e) {
            throw new DatabaseException("Błąd podczas odczytu zakresu numerów wydruków paragonów.", e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    @Override
    public void saveVatRateLetters(Table data) throws DatabaseException {
        // The cached VAT list is dropped first, so it gets reloaded even if the rewrite below
        // fails partway. The table is emptied and then filled again from data, so data must hold
        // the complete set of letters.
        vatRateCache = null;
        try {
            SqlHelper.insertAndGetId(database, "DELETE FROM VatRateLtr", new ArrayList<>(), null);
            for (int i = 0; i < data.getCount(); i++) {
                Struct vatRate = (Struct) data.getRow(i);
                String letter = vatRate.getString("Letter");
                int value = vatRate.getInteger("Value");

                ArrayList<NamedValue> parameters = new ArrayList<>();
                parameters.add(ValueFactory.createString("Letter", letter));
                parameters.add(ValueFactory.createIntValue("Value", value));
                String insertQuery = "INSERT INTO VatRateLtr(Letter, Value) VALUES(:Letter, :Value)";
                SqlHelper.insertAndGetId(database, insertQuery, parameters, "");
            }
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Adds to each receipt record a "ReceiptItem" table of its items that are not storno, in
     * ReceiptItemId order. An item that matched several rules appears once per rule because of the
     * LEFT JOIN, and an item with no rule has null rule columns.
     */
    private class ReceiptItemLoader implements StructTransformer {
        @Override
        public MapStruct transform(MapStruct record) throws UdrException {
            StringBuilder sqlQuery = new StringBuilder();
            sqlQuery.append("SELECT ReceiptItem.ReceiptId,ReceiptItem.PosId,ReceiptItem.Quantity,ReceiptItem.totalbrutto,ReceiptItem.VatRate,ReceiptItem.Barcode,Product.Name,ProductGroup.Name as ProductGroupName, ReceiptItemRule.RuleId as RuleId, ReceiptItemRule.Number1 as DiscountOnItem, PointsRule.Type as RuleType, PointsRule.ExternalId as RuleExternalId   ");
            sqlQuery.append("FROM ReceiptItem ");
            sqlQuery.append("JOIN Product ON (Product.ProductId=ReceiptItem.ProductId) ");
            sqlQuery.append("JOIN ProductGroup ON (Product.GroupId=ProductGroup.GroupId) ");
            sqlQuery.append("LEFT JOIN ReceiptItemRule ON (ReceiptItem.ReceiptItemId = ReceiptItemRule.ReceiptItemId) ");
            sqlQuery.append("LEFT JOIN PointsRule ON (ReceiptItemRule.RuleId=PointsRule.RuleId) ");
            sqlQuery.append("WHERE ReceiptItem.ReceiptId =:dReceiptId AND ReceiptItem.PosId =:dPosId AND ReceiptItem.IsStorno = 0 ");
            sqlQuery.append("ORDER BY ReceiptItem.ReceiptItemId ");

            try {
                ArrayList<NamedValue> parameters = new ArrayList<>();
                parameters.add(ValueFactory.createIntegerValue("dPosId", record.getInteger("PosId")));
                parameters.add(ValueFactory.createIntegerValue("dReceiptId", record.getInteger("ReceiptId")));

                HashMap<String, Struct.FieldType> fieldTypes = new HashMap<>();
                fieldTypes.put("ReceiptId", Struct.FieldType.INTEGER);
                fieldTypes.put("PosId", Struct.FieldType.INTEGER);
                fieldTypes.put("Quantity", Struct.FieldType.BIGDECIMAL);
                fieldTypes.put("TotalBrutto", Struct.FieldType.BIGDECIMAL);
                fieldTypes.put("Barcode", Struct.FieldType.STRING);
                fieldTypes.put("Name", Struct.FieldType.STRING);
                fieldTypes.put("ProductGroupName", Struct.FieldType.STRING);
                fieldTypes.put("VatRate", Struct.FieldType.BIGDECIMAL);
                fieldTypes.put("RuleId", Struct.FieldType.INTEGER);
                fieldTypes.put("DiscountOnItem", Struct.FieldType.BIGDECIMAL);
                fieldTypes.put("RuleType", Struct.FieldType.INTEGER);
                fieldTypes.put("RuleExternalId", Struct.FieldType.STRING);

                ArrayTable table = new ArrayTable(Struct.FieldType.STRUCT);
                Cursor2 reader = SqlHelper.queryWithMapper(database, sqlQuery.toString(), parameters, fieldTypes, null, true);
                while (reader.next()) {
                    table.add(reader.current());
                }
                record.putTable("ReceiptItem", table);
                return record;
            } catch (Exception e) {
                throw new UdrException(e.getMessage());
            }
        }
    }


    private class PaymentSummaryBuilder {
        private final ArrayList<CurrencySum> currencies = new ArrayList<>();

        private class PaymentFormSum {
            private final int paymentFormId;
            private Decimal sumValue = Amounts.ZERO;
            private Decimal sumValueInCurrency = Amounts.ZERO;
            private Decimal sumChange = Amounts.ZERO;
            private Decimal sumChangeInCurrency = Amounts.ZERO;
            private Decimal sumReturns = Amounts.ZERO;
            private Decimal sumReturnsInCurrency = Amounts.ZERO;
            private int transactionCount = 0;

            PaymentFormSum(int id) {
                this.paymentFormId = id;
            }

            void addAmounts(Decimal value, Decimal valueInCurrency, Decimal change, Decimal changeInCurrency) {
                sumValue = sumValue.add2(value);
                sumValueInCurrency = sumValueInCurrency.add2(valueInCurrency);
                sumChange = sumChange.add2(change);
                sumChangeInCurrency = sumChangeInCurrency.add2(changeInCurrency);
                // Every call with a nonzero value counts as one transaction. A negative value also
                // counts as a return, and returns are tracked separately in base currency and in
                // the foreign currency.
                if (!value.isZero()) {
                    transactionCount++;
                }
                if (value.isNegative()) {
                    sumReturns = sumReturns.add2(value);
                }
                if (valueInCurrency.isNegative()) {
                    sumReturnsInCurrency = sumReturnsInCurrency.add2(valueInCurrency);
                }
            }

            Struct toData() {
                MapStruct record = new MapStruct();
                record.putInteger("PaymentFormId", paymentFormId);
                record.putDecimal("SumValue", sumValue.toBigDecimal());
                record.putDecimal("SumValueInCurrency", sumValueInCurrency.toBigDecimal());
                record.putDecimal("SumChange", sumChange.toBigDecimal());
                record.putDecimal("SumChangeInCurrency", sumChangeInCurrency.toBigDecimal());
                record.putDecimal("SumReturns", sumReturns.toBigDecimal());
                record.putDecimal("SumReturnsInCurrency", sumReturnsInCurrency.toBigDecimal());
                record.putInteger("TransactionCount", transactionCount);
                return record;
            }
        }

        private class CurrencySum {
            private final int currencyId;
            private final ArrayList<PaymentFormSum> paymentForms = new ArrayList<>();

            CurrencySum(int id) {
                this.currencyId = id;
            }

            void addPaymentForm(int id, Decimal value, Decimal valueInCurrency, Decimal change, Decimal changeInCurrency) {
                PaymentFormSum paymentForm = null;
                for (PaymentFormSum form : paymentForms) {
                    if (form.paymentFormId == id) {
                        paymentForm = form;
                        break;
                    }
                }
                if (paymentForm == null) {
                    paymentForm = new PaymentFormSum(id);
                    paymentForms.add(paymentForm);
                }
                paymentForm.addAmounts(value, valueInCurrency, change, changeInCurrency);
            }

            Struct toData() throws DatabaseException {
                ArrayList<Struct> entries = new ArrayList<>();
                MapStruct record = new MapStruct();
                record.putInteger("CurrencyId", currencyId);
                for (PaymentFormSum paymentForm : paymentForms) {
                    entries.add(paymentForm.toData());
                }
                try {
                    record.putTable("PaymentForms", RecordUtils.tableFromCollection(entries));
                    return record;
                } catch (UdrException e) {
                    throw new DatabaseException(e.getMessage(), e);
                }
            }
        }

        /**
         * Seeds a zero entry for every currency and payment form pair, so forms with no payments
         * still show in the payload with zero sums and a zero count.
         */
        private PaymentSummaryBuilder(CurrencyList currencies, CustomerCardList paymentForms) {
            for (Currency2 currency : currencies.getItems()) {
                for (PaymentForm paymentForm : paymentForms.getItems()) {
                    addAmounts(currency.getCurrencyId(), paymentForm.getId(), Amounts.ZERO, Amounts.ZERO, Amounts.ZERO, Amounts.ZERO);
                }
            }
        }

        /**
         * Finds or creates the currency entry and then the form entry by linear search, so a given
         * id pair is never duplicated. Output follows first-seen order, which puts the seeded
         * pairs first.
         */
        void addAmounts(int currencyId, int paymentFormId, Decimal value, Decimal valueInCurrency, Decimal change, Decimal changeInCurrency) {
            CurrencySum currencySum = null;
            for (CurrencySum currency : currencies) {
                if (currency.currencyId == currencyId) {
                    currencySum = currency;
                    break;
                }
            }
            if (currencySum == null) {
                currencySum = new CurrencySum(currencyId);
                currencies.add(currencySum);
            }
            currencySum.addPaymentForm(paymentFormId, value, valueInCurrency, change, changeInCurrency);
        }

        Table buildPayload() throws DatabaseException {
            ArrayList<Struct> entries = new ArrayList<>();

            for (CurrencySum currency : currencies) {
                entries.add(currency.toData());
            }

            try {
                return RecordUtils.tableFromCollection(entries);
            } catch (UdrException e) {
                throw new DatabaseException(e.getMessage(), e);
            }
        }
    }

	@Override
	public int saveFiscalReportECopy(Struct copy, int posId) throws DatabaseException {
		try {
			List<NamedValue> binders = new ArrayList<NamedValue>();
			binders.add(ValueFactory.createIntValue("PosId", posId));
			// Each binder reads a field of the struct by its source name and binds it under the
			// column name used in the INSERT below. Renaming either side alone breaks the bind.
			binders.add(ValueFactory.createIntegerValue("FormatForPharmacyPrinter", copy.getInteger("FormatDlaDrukarkiAptecznej")));
			binders.add(ValueFactory.createIntegerValue("SupportForPharmacyFunctions", copy.getInteger("ObslugaFunkcjiAptecznych")));
			binders.add(ValueFactory.createDate("ReportDate", copy.getDate("DataRaportu")));
			binders.add(ValueFactory.createIntegerValue("ReceiptCount", copy.getInteger("IloscParagonow")));
			binders.add(ValueFactory.createIntegerValue("CancelledReceiptCount", copy.getInteger("IloscAnulowanychParagonow")));
			binders.add(ValueFactory.createIntegerValue("DbChangesCount", copy.getInteger("IloscZmianWBazieTowarowej")));
			binders.add(ValueFactory.createIntegerValue("DailyReportNumber", copy.getInteger("NrRaportuDobowego")));
			binders.add(ValueFactory.createDecimal("SaleBruttoValue", copy.getBigDecimal("SumaSprzedazyBrutto")));
			binders.add(ValueFactory.createDecimal("PTUValue", copy.getBigDecimal("SumaPTU")));
			binders.add(ValueFactory.createIntegerValue("PrintoutCount", copy.getInteger("IloscWydrukow")));
			binders.add(ValueFactory.createIntegerValue("ResetCount", copy.getInteger("IloscZerowan")));
			binders.add(ValueFactory.createIntegerValue("LastReceiptNumber", copy.getInteger("NumerOstatniegoParagonu")));
			binders.add(ValueFactory.createIntegerValue("LastPrintoutNumber", copy.getInteger("NumerOstatniegoWydruku")));
			binders.add(ValueFactory.createIntegerValue("ValuationCount", copy.getInteger("IloscWycen")));
			binders.add(ValueFactory.createDecimal("CancelledReceiptValue", copy.getBigDecimal("WartoscAnulowanychParagonow")));
			binders.add(ValueFactory.createDecimal("Payment", copy.getBigDecimal("Oplata")));
			binders.add(ValueFactory.createDecimal("TotalizerA", copy.getBigDecimal("TotalizerA")));
			binders.add(ValueFactory.createDecimal("TotalizerB", copy.getBigDecimal("TotalizerB")));
			binders.add(ValueFactory.createDecimal("TotalizerC", copy.getBigDecimal("TotalizerC")));
			binders.add(ValueFactory.createDecimal("TotalizerD", copy.getBigDecimal("TotalizerD")));
			binders.add(ValueFactory.createDecimal("TotalizerE", copy.getBigDecimal("TotalizerE")));
			binders.add(ValueFactory.createDecimal("TotalizerF", copy.getBigDecimal("TotalizerF")));
			binders.add(ValueFactory.createDecimal("TotalizerG", copy.getBigDecimal("TotalizerG")));
			binders.add(ValueFactory.createDecimal("PTUA", copy.getBigDecimal("PTUA")));
			binders.add(ValueFactory.createDecimal("PTUB", copy.getBigDecimal("PTUB")));
			binders.add(ValueFactory.createDecimal("PTUC", copy.getBigDecimal("PTUC")));
			binders.add(ValueFactory.createDecimal("PTUD", copy.getBigDecimal("PTUD")));
			binders.add(ValueFactory.createDecimal("PTUE", copy.getBigDecimal("PTUE")));
			binders.add(ValueFactory.createDecimal("PTUF", copy.getBigDecimal("PTUF")));
			binders.add(ValueFactory.createDecimal("PTUG", copy.getBigDecimal("PTUG")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_A", copy.getBigDecimal("CalkowitaSumaPTU_A")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_B", copy.getBigDecimal("CalkowitaSumaPTU_B")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_C", copy.getBigDecimal("CalkowitaSumaPTU_C")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_D", copy.getBigDecimal("CalkowitaSumaPTU_D")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_E", copy.getBigDecimal("CalkowitaSumaPTU_E")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_F", copy.getBigDecimal("CalkowitaSumaPTU_F")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_G", copy.getBigDecimal("CalkowitaSumaPTU_G")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU", copy.getBigDecimal("CalkowitaSumaPTU")));
			binders.add(ValueFactory.createDecimal("TotalSaleBrutto", copy.getBigDecimal("CalkowitaSumaSprzedazyBrutto")));
			binders.add(ValueFactory.createDecimal("TotalizerA_FV", copy.getBigDecimal("TotalizerA_FV")));
			binders.add(ValueFactory.createDecimal("TotalizerB_FV", copy.getBigDecimal("TotalizerB_FV")));
			binders.add(ValueFactory.createDecimal("TotalizerC_FV", copy.getBigDecimal("TotalizerC_FV")));
			binders.add(ValueFactory.createDecimal("TotalizerD_FV", copy.getBigDecimal("TotalizerD_FV")));
			binders.add(ValueFactory.createDecimal("TotalizerE_FV", copy.getBigDecimal("TotalizerE_FV")));
			binders.add(ValueFactory.createDecimal("TotalizerF_FV", copy.getBigDecimal("TotalizerF_FV")));
			binders.add(ValueFactory.createDecimal("TotalizerG_FV", copy.getBigDecimal("TotalizerG_FV")));
			binders.add(ValueFactory.createDecimal("PTUA_FV", copy.getBigDecimal("PTUA_FV")));
			binders.add(ValueFactory.createDecimal("PTUB_FV", copy.getBigDecimal("PTUB_FV")));
			binders.add(ValueFactory.createDecimal("PTUC_FV", copy.getBigDecimal("PTUC_FV")));
			binders.add(ValueFactory.createDecimal("PTUD_FV", copy.getBigDecimal("PTUD_FV")));
			binders.add(ValueFactory.createDecimal("PTUE_FV", copy.getBigDecimal("PTUE_FV")));
			binders.add(ValueFactory.createDecimal("PTUF_FV", copy.getBigDecimal("PTUF_FV")));
			binders.add(ValueFactory.createDecimal("PTUG_FV", copy.getBigDecimal("PTUG_FV")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_A_FV", copy.getBigDecimal("CalkowitaSumaPTU_A_FV")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_B_FV", copy.getBigDecimal("CalkowitaSumaPTU_B_FV")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_C_FV", copy.getBigDecimal("CalkowitaSumaPTU_C_FV")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_D_FV", copy.getBigDecimal("CalkowitaSumaPTU_D_FV")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_E_FV", copy.getBigDecimal("CalkowitaSumaPTU_E_FV")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_F_FV", copy.getBigDecimal("CalkowitaSumaPTU_F_FV")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_G_FV", copy.getBigDecimal("CalkowitaSumaPTU_G_FV")));
			binders.add(ValueFactory.createDecimal("TotalValuePTU_FV", copy.getBigDecimal("CalkowitaSumaPTU_FV")));
			binders.add(ValueFactory.createDecimal("TotalSaleBruttoFV", copy.getBigDecimal("CalkowitaSumaSprzedazyBruttoFV")));
			binders.add(ValueFactory.createIntegerValue("InvoiceCount", copy.getInteger("IloscFaktur")));
			binders.add(ValueFactory.createIntegerValue("LastInvoiceNumber", copy.getInteger("NumerOstatniejFaktury")));
			binders.add(ValueFactory.createDecimal("TotalSaleFV", copy.getBigDecimal("SumaSprzedazyFV")));
			binders.add(ValueFactory.createDecimal("TotalPTU_FV", copy.getBigDecimal("SumaPTU_FV")));
			binders.add(ValueFactory.createIntegerValue("RatePTU_A", copy.getInteger("StawkaPTU_A")));
			binders.add(ValueFactory.createIntegerValue("RatePTU_B", copy.getInteger("StawkaPTU_B")));
			binders.add(ValueFactory.createIntegerValue("RatePTU_C", copy.getInteger("StawkaPTU_C")));
			binders.add(ValueFactory.createIntegerValue("RatePTU_D", copy.getInteger("StawkaPTU_D")));
			binders.add(ValueFactory.createIntegerValue("RatePTU_E", copy.getInteger("StawkaPTU_E")));
			binders.add(ValueFactory.createIntegerValue("RatePTU_F", copy.getInteger("StawkaPTU_F")));
			binders.add(ValueFactory.createIntegerValue("RatePTU_G", copy.getInteger("StawkaPTU_G")));
			binders.add(ValueFactory.createString("CurrencyName", copy.getString("NazwaWaluty")));
			binders.add(ValueFactory.createIntegerValue("CancelledValuationCount", copy.getInteger("IloscAnulowanychWycen")));
			binders.add(ValueFactory.createString("ShortcutFromElectronicCopyData", copy.getString("SkrotZDanychZKopiiElektronicznej")));
			binders.add(ValueFactory.createDate("FirstSale", copy.getDate("PierwszaSprzedaz")));
			binders.add(ValueFactory.createDate("LastSale", copy.getDate("OstatniaSprzedaz")));
			
			// The new id is read back as the largest ReportId in the table, so the value returned
			// is whatever row holds the maximum at that moment. The column list and the VALUES
			// list must stay in the same order, and every :name there needs a matching entry in
			// binders.
			return SqlHelper.insertAndGetId(this.database, "INSERT INTO FiscalReportECopy(PosId, LastUpdate, FormatForPharmacyPrinter, SupportForPharmacyFunctions, ReportDate, ReceiptCount, CancelledReceiptCount, DbChangesCount, DailyReportNumber, SaleBruttoValue, PTUValue, PrintoutCount, ResetCount, LastReceiptNumber, LastPrintoutNumber, ValuationCount, CancelledReceiptValue, Payment, TotalizerA, TotalizerB, TotalizerC, TotalizerD, TotalizerE, TotalizerF, TotalizerG, PTUA, PTUB, PTUC, PTUD, PTUE, PTUF, PTUG, TotalValuePTU_A, TotalValuePTU_B, TotalValuePTU_C, TotalValuePTU_D, TotalValuePTU_E, TotalValuePTU_F, TotalValuePTU_G, TotalValuePTU, TotalSaleBrutto, TotalizerA_FV, TotalizerB_FV, TotalizerC_FV, TotalizerD_FV, TotalizerE_FV, TotalizerF_FV, TotalizerG_FV, PTUA_FV, PTUB_FV, PTUC_FV, PTUD_FV, PTUE_FV, PTUF_FV, PTUG_FV, TotalValuePTU_A_FV, TotalValuePTU_B_FV, TotalValuePTU_C_FV, TotalValuePTU_D_FV, TotalValuePTU_E_FV, TotalValuePTU_F_FV, TotalValuePTU_G_FV, TotalValuePTU_FV, TotalSaleBruttoFV, InvoiceCount, LastInvoiceNumber, TotalSaleFV, TotalPTU_FV, RatePTU_A, RatePTU_B, RatePTU_C, RatePTU_D, RatePTU_E, RatePTU_F, RatePTU_G, CurrencyName, CancelledValuationCount, ShortcutFromElectronicCopyData, FirstSale, LastSale) VALUES (:PosId, GETDATE(), :FormatForPharmacyPrinter, :SupportForPharmacyFunctions, :ReportDate, :ReceiptCount, :CancelledReceiptCount, :DbChangesCount, :DailyReportNumber, :SaleBruttoValue, :PTUValue, :PrintoutCount, :ResetCount, :LastReceiptNumber, :LastPrintoutNumber, :ValuationCount, :CancelledReceiptValue, :Payment, :TotalizerA, :TotalizerB, :TotalizerC, :TotalizerD, :TotalizerE, :TotalizerF, :TotalizerG, :PTUA, :PTUB, :PTUC, :PTUD, :PTUE, :PTUF, :PTUG, :TotalValuePTU_A, :TotalValuePTU_B, :TotalValuePTU_C, :TotalValuePTU_D, :TotalValuePTU_E, :TotalValuePTU_F, :TotalValuePTU_G, :TotalValuePTU, :TotalSaleBrutto, :TotalizerA_FV, :TotalizerB_FV, :TotalizerC_FV, :TotalizerD_FV, :TotalizerE_FV, :TotalizerF_FV, :TotalizerG_FV, :PTUA_FV, :PTUB_FV, :PTUC_FV, :PTUD_FV, :PTUE_FV, :PTUF_FV, :PTUG_FV, :TotalValuePTU_A_FV, :TotalValuePTU_B_FV, :TotalValuePTU_C_FV, :TotalValuePTU_D_FV, :TotalValuePTU_E_FV, :TotalValuePTU_F_FV, :TotalValuePTU_G_FV, :TotalValuePTU_FV, :TotalSaleBruttoFV, :InvoiceCount, :LastInvoiceNumber, :TotalSaleFV, :TotalPTU_FV, :RatePTU_A, :RatePTU_B, :RatePTU_C, :RatePTU_D, :RatePTU_E, :RatePTU_F, :RatePTU_G, :CurrencyName, :CancelledValuationCount, :ShortcutFromElectronicCopyData, :FirstSale, :LastSale)", binders, "SELECT MAX(ReportId) as LastId FROM FiscalReportECopy");
		}
		catch(Exception ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}
}
