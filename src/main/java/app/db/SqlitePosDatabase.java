/*
 * Reads and writes point-of-sale data in an Android SQLite database: monthly document counters,
 * shop details, DRS fractions, operator shifts, receipt numbers, related receipts and products.
 * Each query method builds a list of NamedValue parameters whose names match the :Name
 * placeholders in its SQL, then hands both to SqlHelper. Reads walk a RowCursor that is closed in
 * a finally block. Failures are rethrown as DatabaseException with the original exception as the
 * cause. Key-value reads, product queries, document loading, item saving and counter lookup are
 * inherited methods that the code here calls into.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;
import app.catalog.CustomerCardList;
import app.catalog.EntityList;
import app.catalog.FractionRecord;
import app.catalog.Product;
import app.catalog.ShopDetails;
import app.catalog.VatRateList;
import app.db.exec.SqlHelper;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.RowCursor;
import app.db.result.Struct;
import app.filter.Filter;
import app.filter.ProductFilter;
import app.receipt.OperatorShift;
import app.receipt.Receipt;
import datetime.CalendarDate;
import datetime.DateUtils;
import fiscal3.ReceiptKind;
import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SqlitePosDatabase extends AbstractDatabase {

	/**
	 * Single handle shared by every method; this class never closes it, so its lifetime belongs to
	 * whoever passed it in.
	 */
	protected final SQLiteDatabase database;

    private VatRateList cache = null;
    private CustomerCardList cardCache = null;
    private String currency = "";

	public SqlitePosDatabase(SQLiteDatabase database) {
		this.database = database;
	}

	@Override
	public void saveDocCounter(Database.DocumentType docType, int documentKind, int docCounter) throws DatabaseException {
		// Stores one counter row per year, month and type code. It asks loadDocumentCounter
		// whether a value exists, then runs an INSERT or an UPDATE accordingly.
		try {
			// some document variants keep their counters under special negative type codes
			int pDocType;
			if (docType == Database.DocumentType.dtInvoice && documentKind == 1) {
				pDocType = -2;
			}
			else if (docType == Database.DocumentType.dtReceiptExternalRelease && documentKind == 1) {
				pDocType = -1301;
			}
			else if (docType == Database.DocumentType.dtReceiptExternalRelease && documentKind == 2) {
				pDocType = -1302;
			}
			else if (docType == Database.DocumentType.dtReceiptExternalRelease && documentKind == 3) {
				pDocType = -1303;
			}
			else if (docType == Database.DocumentType.dtReturnablePackaging && documentKind == 1) {
				pDocType = -1304;
			}
			else if (docType == Database.DocumentType.dtInvoiceFromReceipt && documentKind == ReceiptKind.rrkFakturaDoParagonuZNIP.getCode()) {
				pDocType = -1320;
			}
			else {
				pDocType = docType.getValue();
			}
			
			// The row key comes from the current date at call time, so saves made in different
			// months write to different rows.
			CalendarDate now = DateUtils.now();
				
			List<NamedValue> values = new ArrayList<NamedValue>();
			values.add(ValueFactory.createIntValue("Year", now.getYear()));
			values.add(ValueFactory.createIntValue("Month", now.getMonth()));
			values.add(ValueFactory.createIntValue("DocType", pDocType));
			values.add(ValueFactory.createIntValue("Counter", docCounter));
				
			// The lookup receives the original docType and kind rather than pDocType. A null
			// result selects the INSERT branch.
			Integer value = loadDocumentCounter(docType, documentKind);
			String sql;
			if (value == null) {
				sql = "INSERT INTO PosDocCounter (Year, Month, DocType, Counter) VALUES (:Year, :Month, :DocType, :Counter)";
			}
			else {
				sql = "UPDATE PosDocCounter SET Counter=:Counter WHERE Year=:Year AND Month=:Month AND DocType=:DocType";
			}
			
			// The same helper executes both statements, and its return value is ignored here.
			SqlHelper.insertAndGetId(this.database, sql, values, null);
		}
		catch(Exception ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}

    @Override
    public FiscalSettings getShopData() {
        // Each key is read from the "DaneSklepu" group. A null result leaves that field as the new
        // ShopDetails instance had it. Numeric fields go through StringUtils.toInt with 0 as the
        // default argument.
        FiscalSettings shopData = new ShopDetails();
        String val = null;
        if ((val = readKeyValue("DaneSklepu","name")) != null) shopData.setName(val);
        if ((val = readKeyValue("DaneSklepu","city")) != null) shopData.setCity(val);
        if ((val = readKeyValue("DaneSklepu","zipcode")) != null) shopData.setZipCode(val);
        if ((val = readKeyValue("DaneSklepu","street")) != null) shopData.setStreet(val);
        if ((val = readKeyValue("DaneSklepu","house")) != null) shopData.setHouseNumber(val);
        if ((val = readKeyValue("DaneSklepu","apartmentno")) != null) shopData.setApartmentNumber(val);
        if ((val = readKeyValue("DaneSklepu","bankaccount")) != null) shopData.setBankAccount(val);
        if ((val = readKeyValue("DaneSklepu","bankname")) != null) shopData.setBankName(val);
        if ((val = readKeyValue("DaneSklepu","nip")) != null) shopData.setNip(val);
        if ((val = readKeyValue("DaneSklepu","phonenumber")) != null) shopData.setPhoneNumber(val);
        if ((val = readKeyValue("DaneSklepu","shopnumber")) != null) shopData.setShopNumber(StringUtils.toInt(val,0));
        if ((val = readKeyValue("DaneSklepu","countrycode")) != null) shopData.setCountryCode(val);
        if ((val = readKeyValue("DaneSklepu","email")) != null) shopData.setEmail(val);
        if ((val = readKeyValue("DaneSklepu","kogln")) != null) shopData.setKogln(val);
        if ((val = readKeyValue("DaneSklepu","konreori")) != null) shopData.setKonreori(val);
        if ((val = readKeyValue("DaneSklepu","rola")) != null) shopData.setRole(StringUtils.toInt(val,0));
        if ((val = readKeyValue("DaneSklepu","sklepid")) != null) shopData.setShopId(StringUtils.toInt(val,0));
        return shopData;
    }
	
	@Override
	public FractionRecord findDrsFraction(String value) throws DatabaseException {
		RowCursor cursor = null;
		try {
			String sql = "select * from FrakcjaDRS where Kod = :Kod and Aktywny = 1";
			
			try {
				List<NamedValue> params = new ArrayList<NamedValue>();
				params.add(ValueFactory.createString("Kod", value));
				cursor = SqlHelper.query(this.database, sql, params, FractionRecord.fieldTypes());
				
				if (!cursor.next()) {
					return null;
				}
				else {
					return new FractionRecord(cursor.current(), false);
				}
			}
			catch(Exception ex) {
				throw new DatabaseException("B\u0142\u0105d podczas odczytu frakcji DRS", ex);
			}
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	@Override
	public OperatorShift loadOperatorShift(int shiftId) throws DatabaseException {
		String sql = "SELECT * FROM OperatorShift WHERE ShiftId = :ShiftId";
		
		RowCursor cursor = null;
		try {			
			try {
				List<NamedValue> params = new ArrayList<NamedValue>();
				params.add(ValueFactory.createIntValue("ShiftId", shiftId));
				cursor = SqlHelper.query(this.database, sql, params, OperatorShift.fieldTypes());
				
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
	public void updateReceiptDocNumber(int posId, int documentId, String docNr, int docCounter) throws DatabaseException {
		String sql = "UPDATE Receipt SET DocNr = :DocNr, DocCounter = :DocCounter WHERE PosId = :PosId AND ReceiptId = :ReceiptId";
		try {
			List<NamedValue> params = new ArrayList<NamedValue>();
			params.add(ValueFactory.createIntValue("PosId", posId));
			params.add(ValueFactory.createIntValue("ReceiptId", documentId));
			params.add(ValueFactory.createString("DocNr", docNr));
			params.add(ValueFactory.createIntValue("DocCounter", docCounter));
			
			SqlHelper.insertAndGetId(this.database, sql, params, null);
		}
		catch(Exception ex) {
			throw new DatabaseException(ex.getMessage(), ex);
		}
	}

	@Override
	public void close() {}

	@Override
	public List<Receipt> listRelated(int documentId, int posId, Database.DocumentRelationType relationType) throws DatabaseException {
		List<Receipt> result = new ArrayList<Receipt>();
		
		// Tells SqlHelper how to type the two selected columns so getInteger can read them.
		HashMap<String, Struct.FieldType> columns = new HashMap<String, Struct.FieldType>();
		columns.put("ReceiptId", Struct.FieldType.INTEGER);
		columns.put("PosId", Struct.FieldType.INTEGER);
		
		RowCursor cursor = null;
		try {
			List<NamedValue> params = new ArrayList<NamedValue>();
			params.add(ValueFactory.createIntValue("ReceiptId", documentId));
			params.add(ValueFactory.createIntValue("PosId", posId));
			params.add(ValueFactory.createIntValue("Type", relationType.getValue()));
			
			String query = "Select ReceiptId, PosId from ReceiptToReceipt where ReceiptId2=:ReceiptId AND PosId2=:PosId AND Type=:Type";
			cursor = SqlHelper.query(this.database, query, params, columns);
			
			while(cursor.next()) {
				Struct row = cursor.current();
				
				int relId = row.getInteger("ReceiptId");
				int relPosId = row.getInteger("PosId");
				// Rows where either id is 0 are skipped rather than loaded.
				if (relId != 0 && relPosId != 0) {
					// Each related document is loaded by a separate getDocumentAt call while the
					// cursor is still open.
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
	
	private static final Database.DocumentType[] RECEIPT_DOC_TYPES = new Database.DocumentType[] { Database.DocumentType.dtReceipt, Database.DocumentType.dtReturnToReceipt, Database.DocumentType.dtInvoice, Database.DocumentType.dtInvoiceCorrection};

	@Override
	public Product getProductById(int productId, Database.DocumentField... fields) throws DatabaseException {
		
		if (fields.length == 0) {
			fields = new Database.DocumentField[] {
					Database.DocumentField.ifAll,
					Database.DocumentField.ifDescription1,
					Database.DocumentField.ifDescription2,
					Database.DocumentField.ifDescription3,
					Database.DocumentField.ifDescription4,
					Database.DocumentField.ifDescription5,
					Database.DocumentField.ifDefaultBarcode,
					Database.DocumentField.ifTangoBarcode,
					Database.DocumentField.ifGastroAttribs,
					Database.DocumentField.ifMelviLixElements,
					Database.DocumentField.ifDishByWeight
				};
		}
		
		Filter filter = ProductFilter.ofId(productId);
		// A product with the given id that fails ProductFilter.ofActiveIn(true, true) is reported
		// as missing, just like an unknown id.
		ProductFilter filter2 = ProductFilter.ofActiveIn(true, true);
		
		EntityList list = this.queryProducts(fields, Database.DocumentField.ifProductId, false, filter, filter2);
		// An empty result throws, and otherwise the first item is cast to Product. The query sorts
		// by ifProductId.
		if (list.size() == 0) {
			throw new DatabaseException("Brak towaru o ProductId = " + productId + ".");
		}
		else {
			return (Product)list.getItem(0);
		}
	}


	@Override
	public void saveItemsList(List<Product> itemList, boolean flag) throws DatabaseException {
		if (itemList.size() > 0) {
			database.beginTransaction();
			try {
				for (Product product : itemList) {
					this.saveItem(product, flag);
				}
				// Reached only when every saveItem succeeds. An exception skips it, so
				// endTransaction rolls back every save in the batch.
				database.setTransactionSuccessful();
			}
			finally {
				// Must always run to close the transaction. It commits only if
				// setTransactionSuccessful was called.
				database.endTransaction();
			}
		}
	}
}
