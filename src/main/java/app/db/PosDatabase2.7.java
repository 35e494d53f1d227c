package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import app.catalog.Customer;
import app.catalog.Operator;
import app.catalog.Product;
import app.catalog.ProductItemList;
import app.catalog.VatRateList;
import app.customer.CustomerException;
import app.db.exec.SqlHelper;
import app.db.exec.SqlException;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Cursor2;
import app.db.result.Struct;
import app.filter.Filter;
import app.receipt.OperatorShift;
import datetime.CalendarDate;
import datetime.DateUtils;
import fiscal.text.StringUtils;
import io.printer.connection.AppLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import lombok.SneakyThrows;

public class PosDatabase2 extends ColumnQueryBuilder {

    private final AppLogger logger;
    
    protected final SQLiteDatabase database; 

    /** cache VatRate'ów */
    private VatRateList cache = null;

    @Override
    public int countReceipts(CalendarDate date, boolean localReceipts, Document2.DocumentType type, int ...extType) throws DatabaseException {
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

            HashMap<String, Struct.ColumnType> count = new HashMap<String, Struct.ColumnType>();
            count.put("ReceiptCount", Struct.ColumnType.INTEGER);

            String sql = "SELECT COUNT(*) AS ReceiptCount FROM Receipt" + w.toString();
            cursor = SqlHelper.query(database, sql, parameters, count);

            // COUNT(*) always yields one row, so the 0 fallback is only defensive.
            if (cursor.next()) {
                return cursor.getRow().getInteger("ReceiptCount");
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
        return buildQuery(filters).getCursor();
    }

    /**
     * Zwraca liczbę wolnych kuponów DRS (Status = 1)
     */
    @Override
    public int getVersion() throws DatabaseException {
        Cursor2 cursor = null;
        try {
            HashMap<String, Struct.ColumnType> count = new HashMap<String, Struct.ColumnType>();
            count.put("Count", Struct.ColumnType.INTEGER);
            cursor = SqlHelper.query(database, "select count(*) as Count from PosKuponDRS where Status = 1", null, count);
            if (cursor.next()) {
                return cursor.getRow().getInteger("Count");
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
    public void unlinkRows(int frakId, int externalId) throws DatabaseException {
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
    public void linkRows(int externalId, int frakId) throws DatabaseException {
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

            HashMap<String, Struct.ColumnType> count = new HashMap<String, Struct.ColumnType>();
            count.put("CustomerId", Struct.ColumnType.INTEGER);

            try {
                cursor = SqlHelper.query(database, sql, parameters, count);
                if (cursor.next()) {
                	// Only the first matching card row is used. If the same code appears on
                	// several valid cards, the database picks which one wins.
                	Customer p = loadDocumentHeader(cursor.getRow().getInteger("CustomerId"), true);
                	return p; 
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

            HashMap<String, Struct.ColumnType> count = new HashMap<String, Struct.ColumnType>();
            count.put("ParamValue", Struct.ColumnType.STRING);

            cursor = SqlHelper.query(database, sql, parameters, count);
            // Only the first matching Config row is read. A missing key returns null.
            if (cursor.next()) {
                result = cursor.getRow().getString("ParamValue");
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

            HashMap<String, Struct.ColumnType> count = new HashMap<String, Struct.ColumnType>();
            count.put("MaxCode", Struct.ColumnType.INTEGER);

            // cuttingBarcode is an int, so formatting it straight into the SQL cannot inject text.
            sql = String.format(sql, cuttingBarcode );
            cursor = SqlHelper.query(database, sql, parameters, count);

            if (cursor.next()) {
                Struct row = cursor.getRow();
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
            parameters = ValueFactory.createIntList("PackageId", packageId);

            HashMap<String, Struct.ColumnType> count = new HashMap<String, Struct.ColumnType>();
            count.put("ProductId", Struct.ColumnType.INTEGER);

            cursor = SqlHelper.query(database, sql, parameters, count);
            result = new ProductItemList();

            while (cursor.next()) {
                Integer productId = cursor.getRow().getInteger("ProductId");
                // A NULL ProductId is skipped and not added as an empty entry.
                if (productId != null) {
                    Product p = buildFilteredQuery(productId, Document2.DocumentField.ifAll,
                    												Document2.DocumentField.ifDefaultBarcode,
                    												Document2.DocumentField.ifTangoBarcode );
                    result.add3(p);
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
                result.add(cursor.getRow().getInteger("ProductId"));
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
    public OperatorShift getLastShift(int operatorId) throws DatabaseException {
        Cursor2 cursor = null;
        try {
            ArrayList<NamedValue> parameters = new ArrayList<NamedValue>();
            parameters.add(ValueFactory.createIntValue("OperatorId", operatorId));
            cursor = SqlHelper.query(database,
                    "SELECT MAX(ShiftId) AS MaxShiftId FROM OperatorShift WHERE OperatorId = :OperatorId", parameters,
                    OperatorShift.getColumnTypes());
            // MAX over no rows still returns one row, holding NULL. maxShiftId == 0 is then the
            // "no shift yet" case, provided getInteger maps NULL to 0.
            cursor.next();
            int maxShiftId = cursor.getRow().getInteger("MaxShiftId");
            if (maxShiftId != 0) {
                return loadShift(maxShiftId);
            }
            // An operator with no shifts gets a placeholder shift with id 0, dated now, in the
            // day-closed state.
            return new OperatorShift(0, 0, DateUtils.now(), DateUtils.now(), OperatorShift.ShiftState.st04_DayClosed,
                    OperatorShift.ShiftType.tp99_Unknown);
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
    
}
