package app.db;

import android.database.sqlite.SQLiteDatabase;

import app.catalog.Barcode;
import app.catalog.CustomerList;
import app.catalog.DocNumberList;
import app.catalog.DocNumberRecord;
import app.catalog.FractionRecord;
import app.catalog.ItemCollection;
import app.catalog.Phrase;
import app.catalog.PointsRule;
import app.catalog.Product;
import app.catalog.ProductGroup;
import app.catalog.ProductGroupList;
import app.catalog.ProductGroupList2;
import app.catalog.ProductPackage;
import app.catalog.VatRate;
import app.catalog.VatRateList;
import app.customer.CustomerException;
import datetime.CalendarDate;
import datetime.DateUtils;
import app.db.exec.SqlException;
import app.db.exec.SqlHelper;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;
import app.filter.Filter;
import app.filter.ProductFilter;
import app.receipt.CashReceipt;
import app.receipt.DescriptionType;
import app.receipt.Receipt;
import app.receipt.ReceiptCurrency;
import app.receipt.ReceiptPayment;
import app.util.SqlUtils;
import fiscal.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PosDatabase2 extends ColumnQueryBuilder {

	protected final SQLiteDatabase database;
	/**
	 * Receipt-like document kinds: sales receipts, returns to receipts, invoices and invoice
	 * corrections.
	 */
	private static final DbTypes.DocumentType[] RECEIPT_DOC_TYPES = {
		DbTypes.DocumentType.dtReceipt,
		DbTypes.DocumentType.dtReturnToReceipt,
		DbTypes.DocumentType.dtInvoice,
		DbTypes.DocumentType.dtInvoiceCorrection
	};

	/**
	 * Caches filled by the list readers; each is reused only while its strictMode and sortable
	 * flags match the current call, and is not otherwise invalidated here.
	 */
	private VatRateList cache = null;
	private ProductGroupList2 cacheP1 = null;
	private ProductGroupList cache4 = null;
	/**
	 * Lock object; none of the methods here synchronize on it, so cache fields are read and
	 * written without it.
	 */
	private final Object lock = new Object();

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
			if(receipt.getReceiptId() ==0) {
				// The new id is read back with SELECT MAX(ReceiptId), so it is only correct if no
				// other insert into Receipt happens between the two statements.
				receipt.setReceiptId(SqlHelper.insertAndGetId(this.database, receipt.getInsertSql(), receipt.getInsertParams(),
					"SELECT MAX(ReceiptId) AS LastId FROM Receipt"));
			}
			ReceiptPayment[] receiptPaymentArray = receipt.getPayments();
			int receiptPaymentArrayLength = receiptPaymentArray.length;
			for(int counter = 0; counter < receiptPaymentArrayLength; ++counter) {
				ReceiptPayment receiptPayment = receiptPaymentArray[counter];
				SqlHelper.insertAndGetId(this.database, receiptPayment.getInsertSql(), receiptPayment.getParameters(), (String)null);
			}
			currencyArray = receipt.getCurrencies();
			length = currencyArray.length;

			for(i = 0; i < length; ++i) {
				receiptCurrency = currencyArray[i];
				SqlHelper.insertAndGetId(this.database, receiptCurrency.insertSql(), receiptCurrency.getParams(), (String)null);
			}
			Struct[] structArray = receipt.getDescriptions();
			length = structArray.length;

			for(i = 0; i < length; ++i) {
				Struct description = structArray[i];
				ArrayList receiptDescriptions = ValueFactory.fromParams(description);
				SqlHelper.insertAndGetId(this.database, "INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) VALUES (:ReceiptId, :PosId, :DescType, :Ordinal, :Description)", receiptDescriptions, (String)null);
			}

			// The returned value is the receipt id, either the existing one or the one just
			// assigned, not a count.
			return receipt.getReceiptId();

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
		if (useCache && this.cache != null && this.cache.strictMode == strictMode && this.cache.sortable == sortable) {
			return this.cache;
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
					this.cache = vatRateList;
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
		if (useCache && this.cache4 != null && this.cache4.strictMode == strictMode && this.cache4.sortable == sortable) {
			return this.cache4;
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
					this.cache4 = new ProductGroupList(cursor, strictMode, sortable);
					list = this.cache4;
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
	public ArrayList<ProductGroup> listOrdersByName(List<String> externalIds) {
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
				Struct peo = (Struct)cursor.current();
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
	public void saveOrder(ProductGroup group, boolean keepId) throws DatabaseException {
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
			this.cacheP1 = null;
		} catch (Exception ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}

	}
	@Override
	public PosList getConnection() throws DatabaseException {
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
	public ArrayList<ProductGroup> listOrders(List<String> names) {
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
				Struct peo = (Struct)cursor.current();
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
	public PointsRule findPhrase(String externalId) {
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
	public void addReceiptLink(int receiptId, int posId, int receiptId2, int posId2, DbTypes.DocumentRelationType type) throws DatabaseException {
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
	public FractionRecord getOperatorById(int extId) throws DatabaseException {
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
			params.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
			params.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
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
				notes = StringUtils.wrap(notes, 255);
				notesArray = StringUtils.splitByLength(notes, 255);

				for(int i = 0; i < notesArray.length; ++i) {
					MapStruct struct = new MapStruct();
					struct.putInteger("DescType", DescriptionType.DescDocumentTextComment.getCode());
					struct.putInteger("Ordinal", i);
					struct.putInteger("PosId", receipt.getPosId());
					struct.putInteger("ReceiptId", receipt.getReceiptId());
					struct.putString("Description", notesArray[i]);
					ArrayList descriptions = ValueFactory.fromParams(struct);
					String sql = "INSERT INTO ReceiptDescription (ReceiptId, PosId, DescType, Ordinal, Description) VALUES (:ReceiptId, :PosId, :DescType, :Ordinal, :Description)";
					SqlHelper.insertAndGetId(this.database, sql, descriptions, (String)null);
					// Runs once per inserted chunk, so LastUpdate is set repeatedly to the current
					// time.
					this.updateReceiptLastUpdate(receipt.getPosId(), receipt.getReceiptId(), DateUtils.now());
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
}
