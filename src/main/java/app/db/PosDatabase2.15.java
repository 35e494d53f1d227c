package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.catalog.CustomerCard;
import app.catalog.EntityList;
import app.catalog.FractionRecord;
import app.catalog.MelviLixComponent;
import app.catalog.MelviLixElement;
import app.catalog.ItemCollection;
import app.catalog.Product;
import app.catalog.ProductList;
import app.catalog.ProductPackage;
import app.db.exec.SqlException;
import app.db.exec.SqlHelper;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Cursor2;
import app.db.result.Struct;
import app.filter.Filter;
import app.receipt.OperatorShift2;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptItem2;
import app.receipt.ReceiptList;
import datetime.CalendarDate;
import datetime.DateUtils;
import fiscal.text.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import lombok.SneakyThrows;

public class PosDatabase2 extends ColumnQueryBuilder {

    private final Object lock = new Object();

    protected final SQLiteDatabase database;

    @Override
    public List<OperatorShift2> listAll() throws DatabaseException {

        Cursor2 cursor = null;
        List<OperatorShift2> ret = new ArrayList<>();
        try {
            // Only shifts with status 0 or 2 are listed, and each one is loaded again by its id.
            cursor = SqlHelper.query(this.database, "SELECT ShiftId FROM OperatorShift WHERE ShiftStatus IN(0,2)", null, OperatorShift2.fieldTypes());
            while(cursor.next()) {
                Struct r = cursor.current();
                ret.add(this.loadProductById(r.getInteger("ShiftId")));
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
    public String readStringFlag(String prodCode, boolean exactMatch) throws DatabaseException {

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
    public void saveReceiptItem(int invDescrNo, int lastDocNum, ReceiptItem item, String gastroAttributes) throws DatabaseException {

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

            this.saveProductDescription(prod.getProductId(), Document2.DocumentField.ifDescription1, prod.getDescription1());
            this.saveProductDescription(prod.getProductId(), Document2.DocumentField.ifDescription2, prod.getDescription2());
            this.saveProductDescription(prod.getProductId(), Document2.DocumentField.ifDescription3, prod.getDescription3());
            this.saveProductDescription(prod.getProductId(), Document2.DocumentField.ifDescription4, prod.getDescription4());
            this.saveProductDescription(prod.getProductId(), Document2.DocumentField.ifDescription5, prod.getDescription5());

            this.saveProductDescription(prod.getProductId(), Document2.DocumentField.ifZestawJakoReceptura, prod.getRecipeFlag());
            this.saveProductDescription(prod.getProductId(), Document2.DocumentField.ifDishByWeight, prod.getDishByWeight() ? "1" : "0");

            // The Tango product name is saved only when it is non-empty, while the other
            // descriptions are always written.
            if (!StringUtils.isNullOrEmpty(prod.getTangoProductName()))
                this.saveProductDescription(prod.getProductId(), Document2.DocumentField.ifTangoProductName, prod.getTangoProductName());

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
                this.saveProductDescription(prod.getProductId(), Document2.DocumentField.ifGastroAttribs, sb.toString());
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
    public CalendarDate findCustomer(String barcode) throws DatabaseException {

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
    public void swapRows(int pakietId, int lastArg) throws DatabaseException {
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
    public void replaceText(Document2.TableName table, String field, String value) throws DatabaseException {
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
    public FractionRecord findOperatorByName(String name) throws DatabaseException {

        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> params = new ArrayList<>();
            params.add(ValueFactory.createString("Kod", name));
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
    public ReceiptList getRelatedDocs(int invDescrNo, int lastDocNum, Document2.DocumentRelationType DocRelType) throws DatabaseException {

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
    public boolean tableExists(Document2.TableName ... tables) throws DatabaseException {
        // A null array counts as every table being empty.
        if(tables == null) {
            return true;
        }
        Cursor2 curs = null;
        ArrayList<NamedValue> params = new ArrayList<>();
        HashMap<String, Struct.FieldType> types = new HashMap<String, Struct.FieldType>();
        
        try{
            for(Document2.TableName tab : tables) {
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
    public Cursor queryColumns(Document2.DocumentField key, boolean isGroup, Filter... filters) throws DatabaseException {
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
}
