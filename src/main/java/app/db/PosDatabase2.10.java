package app.db;

import android.database.sqlite.SQLiteDatabase;

import app.catalog.PackagingRecord;
import app.catalog.ProductType;
import app.catalog.ReceiptItemRule;
import app.catalog.ReceiptPaymentBon;
import app.catalog.ReceiptPoints;
import app.catalog.ReceiptPointsParam;
import app.db.exec.SqlHelper;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Cursor2;
import app.db.result.Identifier;
import app.db.result.Struct;
import app.filter.Filter;
import app.loyalty.PromoRules;
import app.order.Order;
import app.order.OrderLine;
import app.receipt.FiscalReport;
import app.receipt.PaymentPlan;
import app.receipt.Receipt;
import app.receipt.ReceiptCoupon;
import app.receipt.ReceiptCurrency;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptItem2;
import app.receipt.ReceiptPayment;
import app.receipt.ReceiptVat;
import app.session2.Rate;
import app.session2.SaleDocument;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import velmevan.IdFactories;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PosDatabase2 extends ColumnQueryBuilder
{
  // lock do synchronizacji
  private final Object lock = new Object();
  protected final SQLiteDatabase database;

  public int saveReceipt(Receipt receipt, boolean transact) throws DatabaseException {
    // All writes in one save run under the instance lock. This keeps the MAX(...) id reads paired
    // with their own inserts when several threads save at once.
    synchronized (lock) {
      ArrayList<NamedValue> params = new ArrayList<>();
      int receiptId = receipt.getReceiptId();
      try {
        if (transact)
          database.beginTransaction();
        // Id 0 means the receipt has never been stored. Its id is read back as the table's
        // MAX(ReceiptId) right after the insert, so it depends on the insert and that read running
        // under the same lock.
        if (receipt.getReceiptId() == 0)
          receipt.setReceiptId(SqlHelper.insertAndGetId(database, receipt.buildInsertQuery(true), receipt.toInsertParams(), "SELECT MAX(ReceiptId) AS LastId FROM Receipt"));
        else {
          // An existing receipt keeps its header row, which is updated. Every child table is then
          // cleared for this ReceiptId and PosId and written again below, so rows from the
          // previous save are not kept.
          SqlHelper.insertAndGetId(database, receipt.buildUpdateSql(true), receipt.toUpdateParams(), null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptItemRule WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
            params.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
            params.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
            SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptPoints WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
            params.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
            params.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
            SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptPointsParam WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptItemIndex WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptItem WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptDescription WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptPayment WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptPaymentBon WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptCurrency WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptVat WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
          SqlHelper.insertAndGetId(database, "DELETE FROM PaymentPlan WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);

          params.clear();
          params.add(ValueFactory.createIntValue("ReceiptId", receipt.getReceiptId()));
          params.add(ValueFactory.createIntValue("PosId", receipt.getPosId()));
          SqlHelper.insertAndGetId(database, "DELETE FROM ReceiptCoupon WHERE ReceiptId=:ReceiptId AND PosId=:PosId", params, null);
        }

        // pozycje rachunku
        ArrayList<ReceiptItem2> itemIndexes = new ArrayList<>();

        HashMap<String, Integer> itemIds = new HashMap<>();

        for (int index = 0; index < receipt.getItemCount(); index++) {
          ReceiptItem item = receipt.getItem(index);

          // Invoices made from a receipt drop package items entirely. They get no row, no index
          // records and no entry in itemIds.
          if (receipt.getDocumentType() == Document2.DocumentType.dtInvoiceFromReceipt && item.getProductInfo().getProductType().isPackage())
            continue;

          // A gastro set on one of these document types stores no row of its own, only its paid
          // lines. On any other document type the set row is stored and its lines are also stored
          // after it.
          Boolean breakLoop = ( item.getProductInfo().getProductType() == ProductType.v06_MELVILIX &&
              (receipt.getDocumentType() == Document2.DocumentType.dtReceipt ||
                receipt.getDocumentType() == Document2.DocumentType.dtInvoice ||
                receipt.getDocumentType() == Document2.DocumentType.dtInvoiceCorrection ||
                receipt.getDocumentType() == Document2.DocumentType.dtReturnToReceipt ||
                receipt.getDocumentType() == Document2.DocumentType.dtInvoiceFromReceipt)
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

              if (set.getDefinitions().isUuidRequired())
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
          String key = Integer.toString(receipt.getPosId()) + ';' + Integer.toString(receipt.getReceiptId()) + ';' + points.getCustomer().getName();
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
          receiptPoints.setReceiptId(receipt.getReceiptId());
          receiptPoints.setPosId(receipt.getPosId());
          receiptPoints.setRuleId(IdFactories.create().fromIdentifier(points.getCustomer()));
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
            param.setPosId(receipt.getPosId());
            param.setRuleId(IdFactories.create().fromIdentifier(points.getCustomer()));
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
            String key2 = Integer.toString(receipt.getPosId()) + ';' + Integer.toString(receipt.getReceiptId()) + ';' + receiptPoints.getRuleId() + ';' + receiptItemId;
            Integer ord2 = nextFKOrdinal.get(key2);

            if (ord2 == null)
              ord2 = 0;
            else
              ord2 += 1;
            nextFKOrdinal.put(key2, ord2);

            ReceiptItemRule receiptItemRule = new ReceiptItemRule();
            receiptItemRule.setRuleId(receiptPoints.getRuleId());
            receiptItemRule.setPosId(receipt.getPosId());
            receiptItemRule.setReceiptId(receipt.getReceiptId());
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
      return receipt.getReceiptId();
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
  public PackagingRecord findExternalPackaging(String ean, boolean isActive, boolean isBranch) throws DatabaseException {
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
  public void vacuum() throws DatabaseException{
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



}
