/*
 * Row of a receipt-item rule kept as named entries in the inherited EntryMap map, filled from a
 * Struct result or, for the no-argument constructor, from an empty MapStruct. Both constructors
 * run the same initialize, so every instance is given the same thirteen keys. clone builds a fresh
 * instance and hands its map to fillMap.
 */
package app.rules;

import java.util.HashMap;

import app.db.param.EntryMap;
import app.db.result.MapStruct;
import app.db.result.Struct;
import decimal.Decimal;

public class ReceiptItemRule extends EntryMap implements Cloneable {

    public static int count = 0;

    public ReceiptItemRule() {
        initialize(new MapStruct());
    }

    public ReceiptItemRule(Struct result) {
        initialize(result);
    }

    static public int schemaVersion = 1;

    private String[] extraColumns = new String[]{};

    private void initialize(Struct result) {
        entries = new HashMap<>();

        putIntegerRequired("RuleId", result);
        putIntegerRequired("PosId", result);
        putIntegerRequired("ReceiptItemId", result);
        putIntegerRequired("ReceiptId", result);
        putIntegerRequired("Type", result);
        putIntegerRequired("ReceiptPointsOrdinal", result);
        putNumber("Number1", result);
        putNumber("Number2", result);
        putNumber("Number3", result);
        putNumber("Number4", result);
        putIntegerRequired("Int1", result);
        putIntegerRequired("Int2", result);
        putString("Str1", result);

        // Every loaded entry is marked modified, including values read from an existing result.
        super.markAllModified();
    }

    @Override
    public Object clone() {
        ReceiptItemRule me = new ReceiptItemRule();
        super.fillMap(me.entries);
        return me;
    }

    private String tableName = "ReceiptItemRule";

    private String[] columnNames = new String[] {"RuleId", "PosId", "ReceiptItemId", "ReceiptId", "Type"};

    public Decimal getNumber1() {
        return getNumber("Number1");
    }

    public String getStr1() {
        return getString("Str1");
    }
}
