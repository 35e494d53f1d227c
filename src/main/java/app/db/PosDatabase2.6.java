package app.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.receipt.Receipt;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptCoupon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import app.catalog.OperatorList;
import app.catalog.DiscountDefined;
import app.catalog.DiscountDefinedList;
import app.catalog.PosCoupon;
import app.catalog.ItemCollection;
import app.catalog.ProductList;
import app.catalog.ProductCatalog;
import app.catalog.MelviLixComponent;
import app.catalog.Product;
import app.catalog.CodeDefinition;
import app.catalog.CodeDefinitionElement;
import app.catalog.CodeElementList;
import app.catalog.CodeDefinitionList;
import app.catalog.EntityList;
import app.catalog.UnitName;
import app.catalog.MelviLixElement;
import app.catalog.Customer;
import app.catalog.BarcodeFormat;

import app.db.result.Struct;

import app.filter.Filter;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.exec.SqlException;
import app.db.exec.SqlHelper;
import app.db.result.Cursor2;
import app.db.result.UdrException;
import datetime.Period;
import datetime.DateUtils;
import decimal.Amounts;
import fiscal.text.StringUtils;
import document.display.DocumentManager;

/**
 * Reads and writes catalog, code definition, discount, coupon and receipt data through the
 * SQLiteDatabase held in database; statement SQL is built by the entity classes, while this class
 * binds values and checks parameter counts.
 */
public class PosDatabase2 extends PosDatabaseBase {
    private OperatorList cache3 = null;
    private final Object lock = new Object();
    protected final SQLiteDatabase database;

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
                    saveProductDescription(product.getProductId(), Document2.DocumentField.ifDescription1, product.getDescription1());
                    saveProductDescription(product.getProductId(), Document2.DocumentField.ifDescription2, product.getDescription2());
                    saveProductDescription(product.getProductId(), Document2.DocumentField.ifDescription3, product.getDescription3());
                    saveProductDescription(product.getProductId(), Document2.DocumentField.ifDescription4, product.getDescription4());
                    saveProductDescription(product.getProductId(), Document2.DocumentField.ifDescription5, product.getDescription5());
                    saveProductDescription(product.getProductId(), Document2.DocumentField.ifZestawJakoReceptura, product.getRecipeFlag());
                    // Weighed-dish state is always stored as "1" or "0", so an update overwrites
                    // any earlier value.
                    saveProductDescription(product.getProductId(), Document2.DocumentField.ifDishByWeight, (product.getDishByWeight() ? "1" : "0"));
                    // The name is written only when it is not blank; since descriptions were
                    // deleted on update, a blank name leaves no row.
                    if(!StringUtils.isBlank(product.getTangoProductName())) {
                        saveProductDescription(product.getProductId(), Document2.DocumentField.ifTangoProductName, product.getTangoProductName());
                    }
                    EntityList melviLix = product.getMelviLix();
                    for(int melviLixIdx = 0; melviLixIdx < melviLix.size(); melviLixIdx++) {
                        MelviLixComponent component = (MelviLixComponent)melviLix.get2(melviLixIdx);
                        saveGastroElement(component);
                        EntityList<MelviLixElement> elementList = component.getElements();
                        for(int elementIdx = 0; elementIdx < elementList.size(); elementIdx++) {
                            MelviLixElement element = elementList.get2(elementIdx);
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
                            saveProductDescription(product.getProductId(), Document2.DocumentField.ifGastroAttribs, strBuffer.toString());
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
            this.cache3 = null;
        } catch (Exception e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    @Override
    public PosCoupon findRule(String code) {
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
                    PosCoupon coupon = new PosCoupon(data);
                    return coupon;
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
    public CodeDefinitionList countDocuments(boolean minor, boolean lite) throws DatabaseException {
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
    public void clearTable(Document2.TableName table, Filter... filter) throws DatabaseException {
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

                receipt.setPaymentsAndCurrencies(this.loadReceiptPayments(receipt), this.loadReceiptCurrencies(receipt));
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
    public List<String> getRelationNames(int minor, Document2.DocumentRelationType lite) {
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
}
