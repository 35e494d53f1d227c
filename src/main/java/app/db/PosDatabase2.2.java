package app.db;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import normetor.CashInOutByExtType;
import app.catalog.CustomerCardList;
import app.catalog.PointsRule;
import app.catalog.PointsRuleParam;
import app.catalog.PointsRuleProduct;
import app.catalog.PointsRuleProductCode;
import app.catalog.ProductGroupList2;
import io.printer.connection.AppLogger;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import app.db.exec.SqlHelper;
import fiscal3.FiscalChecks;
import java.util.ArrayList;
import java.util.HashMap;
import lombok.SneakyThrows;
import app.loyalty.DiscountRule;
import app.loyalty.IndexedItem;
import app.loyalty.PromoRules;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.receipt.ReceiptItem;
import app.db.result.Cursor2;
import app.db.result.MapStruct;
import app.db.result.RecordUtils;
import app.db.result.Struct;
import app.db.result.Table;

public class PosDatabase2 extends ColumnQueryBuilder {

    private CustomerCardList customerCardList = null;

    private ProductGroupList2 productGroupList = null;

    private final Object lock = new Object();

    private final AppLogger logger;

    protected final SQLiteDatabase database;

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
    private Struct getSalesTotals(boolean closed, int shiftType, String shiftIds) throws DatabaseException {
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
        PaymentSummaryBuilder b = new PaymentSummaryBuilder(getShiftTotals(true, true, true), getPaymentForms(true, true, true));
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
        Table table = b.buildPayload();
        return table;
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
        Decimal value = Amounts.ZERO;
        // Zmienna element wypłat
        Decimal value2 = Amounts.ZERO;
        // Zmienna element wpłaty w EURO
        Decimal value3 = Amounts.ZERO;
        // Zmienna element wypłat w EURO
        Decimal value4 = Amounts.ZERO;
        // Zmienna element korekt i zwrotów
        Decimal value5 = Amounts.ZERO;
        // Zmienna element korekt i zwrotów w EURO
        Decimal value6 = Amounts.ZERO;
        // Lista wpłat kasowych
        // Lista wypłat kasowych
        // Lista korekt i  zwrotów
        HashMap<Integer, CashInOutByExtType> map = new HashMap<Integer, CashInOutByExtType>();
        HashMap<Integer, CashInOutByExtType> map2 = new HashMap<Integer, CashInOutByExtType>();
        HashMap<Integer, CashInOutByExtType> map3 = new HashMap<Integer, CashInOutByExtType>();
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
                Decimal value14 = Amounts.fromDecimal(data.getBigDecimal("TotalBrutto"));
                String name2 = data.getString("Code");
                int type2 = num;
                // Pozycja typu dokumentu w wyliczeniu DocumentType
                switch (PosDatabase.DocumentType.fromValue(num).ordinal()) {
                    case 1:
                        value = value.add2(value14);
                        break;
                    case 2:
                        value2 = value2.add2(value14);
                        break;
                    case 5:
                    case 11:
                        value5 = value5.add2(value14.negate());
                        break;
                    default:
                        break;
                }
                // Dane EURO
                if ("EUR".equals(name2)) {
                    if (type2 == 3) {
                        value3 = value3.add2(value14);
                    } else if (type2 == 4) {
                        value4 = value4.add2(value14);
                    } else if ((type2 == 8) || (type2 == 30)) {
                        value6 = value6.add2(value14);
                    }
                }
                // Each new entry carries count 1 and this row's value, then absorbs the earlier
                // total for the same ExtType; after two cash-ins of 10 and 5 with ExtType 2 the
                // entry holds count 2 and value 15.
                if (type2 == 3) {
                    CashInOutByExtType struct = new CashInOutByExtType(extType, 1, value14);
                    CashInOutByExtType struct2 = map.get(extType);
                    if (struct2 != null) {
                        struct.add(struct2);
                    }
                    map.put(extType, struct);
                }
                if (type2 == 4) {
                    CashInOutByExtType struct3 = new CashInOutByExtType(extType, 1, value14);
                    CashInOutByExtType struct4 = map2.get(extType);
                    if (struct4 != null) {
                        struct3.add(struct4);
                    }
                    map2.put(extType, struct3);
                }
                // Tag 1000 == zwrot
                extType = 1000;
                if ((type2 != 8) && (type2 != 30)) {
                    continue;
                }
                // Returns are stored as absolute values in the per-type table, while
                // SumCashReturnsCorrections above adds the negated amount; for a row with
                // TotalBrutto -12.50 the table gets 12.50 and the sum also gets 12.50.
                if (value14.isNegative()) {
                    value14 = value14.negate();
                }
                CashInOutByExtType struct5 = new CashInOutByExtType(extType, 1, value14);
                CashInOutByExtType struct6 = map3.get(extType);
                if (struct6 != null) {
                    struct5.add(struct6);
                }
                map3.put(extType, struct5);
            }
        } catch (Exception exception) {
            throw new DatabaseException(exception.getMessage(), exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        result = new MapStruct();
        result.putDecimal("SumCashIn", value.toBigDecimal()); // 0
        result.putDecimal("SumCashOut", value2.toBigDecimal()); // 1
        result.putDecimal("SumCashReturnsCorrections", value5.toBigDecimal()); // 2
        // Sumy z EURO
        result.putDecimal("SumCashInEuro", value3.toBigDecimal()); // 3
        result.putDecimal("SumCashOutEuro", value4.toBigDecimal()); // 4
        result.putDecimal("SumCashReturnsCorrectionsEuro", value6.toBigDecimal()); // 5
        // Any failure while building the per-ExtType tables is swallowed, so the result then lacks
        // some or all of the three table fields while the scalar sums are still returned.
        try {
            ArrayList<Struct> collection2 = new ArrayList<>();
            for (int num2 : map.keySet()) {
                CashInOutByExtType struct9 = map.get(num2);
                MapStruct record2 = new MapStruct();
                record2.putInteger("ExtType", struct9.getExtType());
                record2.putInteger("Count", struct9.getCount());
                record2.putDecimal("Value", struct9.getValue().toBigDecimal());
                collection2.add(record2);
            }
            ArrayList<Struct> collection3 = new ArrayList<Struct>();
            for (int num3 : map2.keySet()) {
                CashInOutByExtType struct6 = map2.get(num3);
                MapStruct record3 = new MapStruct();
                record3.putInteger("ExtType", struct6.getExtType());
                record3.putInteger("Count", struct6.getCount());
                record3.putDecimal("Value", struct6.getValue().toBigDecimal());
                collection3.add(record3);
            }
            ArrayList<Struct> collection4 = new ArrayList<Struct>();
            for (int num4 : map3.keySet()) {
                CashInOutByExtType struct10 = map3.get(num4);
                MapStruct record4 = new MapStruct();
                record4.putInteger("ExtType", struct10.getExtType());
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
}
