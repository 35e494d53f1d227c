package app.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import app.catalog.CurrencyList;
import app.catalog.CustomerCardList;
import app.catalog.DataExchange;
import app.catalog.DiscountLevel;
import app.catalog.DiscountLevelList;
import app.catalog.OperatorList;
import app.catalog.UnitName;
import app.db.exec.SqlHelper;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Cursor2;
import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import app.filter.Filter;
import app.filter.Filter.FilterField;
import app.receipt.OperatorShift;
import app.receipt.Receipt;
import app.receipt.ReceiptBase;
import app.receipt.ReceiptCurrency;
import app.receipt.SmsReceipt;
import datetime.CalendarDate;
import datetime.DateUtils;
import datetime.Period;
import fiscal.text.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import lombok.SneakyThrows;

public class PosDatabase2 extends ColumnQueryBuilder {
	protected final SQLiteDatabase database;

	private CustomerCardList cache2 = null;

	private OperatorList cache3 = null;

	private final Object lock = new Object();

	private List<ReceiptCurrency> getReceiptCurrencies(Receipt receipt) throws DatabaseException {
		CurrencyList currencies = getSalesTotals(true, true, true);
		Cursor2 cursor = null;
		try {
			ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			parameters.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
			parameters.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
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
	public void saveDocument(DataExchange document, boolean update, boolean replaceExisting) throws DatabaseException {
		try {
			// An existing id without the update flag runs the document's update statement;
			// otherwise an insert runs, and the new id is kept only when no existing id was
			// carried over.
			if (!update && document.getId() > 0) {
				SqlHelper.insertAndGetId(database, document.getUpdateSql(replaceExisting), document.toParameters(), null);
			} else {
				boolean exists = update && document.getId() > 0;
				int id = SqlHelper.insertAndGetId(database, document.getInsertSql(exists), document.toParameters(), "");
				// When exists is true the statement targeted the current id, so the returned id is
				// ignored.
				document.setId(exists ? document.getId() : id);
			}
			// Saving any document clears the cached customer card list so the next read picks up
			// the change.
			cache2 = null;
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
	public int saveOperatorShift(OperatorShift shift) throws DatabaseException {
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
	public OperatorList getUnitNames(boolean showAll, boolean nocache, boolean startingWith) throws DatabaseException {
		// The cached list is returned only when showAll is set and the cache was built with the
		// same two flags; any other call queries again and replaces the cache.
		if (showAll && cache3 != null && cache3.includeInactive == nocache && cache3.includeDeleted == startingWith)
			return cache3;
		Cursor2 cursor = null;
		try {
			ArrayList<Filter> filters = new ArrayList<Filter>();
			ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			StringBuilder sb = new StringBuilder();
			addActiveCondition(filters, sb, parameters, nocache, startingWith);
			String sql = String.format("SELECT * FROM UnitName WHERE 1=1%s ORDER BY Name COLLATE LOCALIZED", sb.toString());
			cursor = SqlHelper.query(database, sql, parameters, UnitName.fieldTypes());
			OperatorList result = new OperatorList(cursor, nocache, startingWith);
			cache3 = result;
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
	public SmsReceipt loadStock(int stockId) throws DatabaseException {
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
	public DiscountLevelList countCustomers(boolean showAll, boolean nocache, boolean startingWith) throws DatabaseException {
		Cursor2 cursor = null;
		try {
			ArrayList<Filter> filters = new ArrayList<Filter>();
			ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
			StringBuilder sb = new StringBuilder();
			addActiveCondition(filters, sb, parameters, nocache, startingWith);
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

}
