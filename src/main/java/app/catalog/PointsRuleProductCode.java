/*
 * Links a product code string, rather than a product id, to a loyalty points rule, with a link
 * type and optional quantity, price and numeric parameter. It is read from a Struct and written
 * through the SqlRecord methods. It has no single-number id, so getId reports -1 and setId does
 * nothing. clone gives a field-by-field copy.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.HashMap;

/** Kody produktów powiązane z regułami systemu punktów lojalnościowych #PointsRuleProductCode */
public class PointsRuleProductCode implements Cloneable, SqlRecord {
    /** Klucz reguły lojalnościowej */
    private int ruleId = 0;

    /** Kod produktu */
    private String code = null;

    /** Typ powiązania produktu do reguł */
    private int type = 0;

    /** Parametr ilościowy (np. ilość produktów) */
    private Decimal quantity = null;

    /** Parametr kwotowy (np. cena produktu) */
    private Decimal price = null;

    /** Pomocczy parametr liczbowy */
    private Integer param1 = null;

    /**
     * Rule id and type start at 0; code, quantity, price and Param1 start at null.
     */
    public PointsRuleProductCode() {
    }

    public PointsRuleProductCode(final Struct struct) {
        ruleId = struct.getInteger("RuleId");
        code = struct.getString("Code");
        type = struct.getInteger("Type");
        // Quantity and Price stay null when the column is null, instead of being passed to
        // Amounts.fromDecimal.
        if (struct.getBigDecimal("Quantity") != null) {
            quantity = Amounts.fromDecimal(struct.getBigDecimal("Quantity"));
        }
        if (struct.getBigDecimal("Price") != null) {
            price = Amounts.fromDecimal(struct.getBigDecimal("Price"));
        }
        param1 = struct.getInteger("Param1");
    }

    public static HashMap<String, Struct.FieldType> columnTypes() {
        HashMap<String, Struct.FieldType> types = new HashMap<>();
        types.put("RuleId", Struct.FieldType.INTEGER);
        types.put("Code", Struct.FieldType.STRING);
        types.put("Type", Struct.FieldType.INTEGER);
        types.put("Quantity", Struct.FieldType.BIGDECIMAL);
        types.put("Price", Struct.FieldType.BIGDECIMAL);
        types.put("Param1", Struct.FieldType.INTEGER);
        return types;
    }

    /**
     * Object.clone copies each field, so the Decimal values are shared between original and copy.
     * The catch cannot run because the class implements Cloneable.
     */
    @Override
    public PointsRuleProductCode clone() {
        PointsRuleProductCode res = null;
        try {
            res = (PointsRuleProductCode)super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return res;
    }

    public String getCode() {
        return code;
    }

    public Integer getParam1() {
        return param1;
    }

    public Decimal getPrice() {
        return price;
    }

    public Decimal getQuantity() {
        return quantity;
    }

    /**
     * The row has no single numeric id, so -1 comes back whatever the fields hold.
     */
    @Override
    public int getId() {
        return -1;
    }

    public int getRuleId() {
        return ruleId;
    }

    public int getType() {
        return type;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The id is ignored, because there is no id field to store it in.
     */
    @Override
    public void setId(int id) {

    }

    @Override
    public String buildUpdateSql() {
        // Only quantity, price and Param1 are changed; the link type and the code itself are never
        // updated by this statement.
        return "UPDATE PointsRuleProductCode SET Quantity = :Quantity, Price = :Price, Param1 = :Param1 WHERE RuleId = :RuleId AND Code = :Code AND ParamId = :ParamId ";
    }

    public void setParam1(Integer param1) {
        this.param1 = param1;
    }

    @Override
    public ArrayList<NamedValue> toParams() {
        ArrayList<NamedValue> parms = new ArrayList<NamedValue>();

        parms.add(ValueFactory.createIntValue("RuleId", ruleId));
        parms.add(ValueFactory.createString("Code", code));
        parms.add(ValueFactory.createIntValue("Type", type));
        // Quantity and Price may be null here and are passed to createNumber as they are.
        parms.add(ValueFactory.createNumber("Quantity", quantity));
        parms.add(ValueFactory.createNumber("Price", price));
        parms.add(ValueFactory.createIntegerValue("Param1", param1));

        return parms;
    }

    public void setPrice(Decimal price) {
        this.price = price;
    }

    public void setQuantity(Decimal quantity) {
        this.quantity = quantity;
    }

    /**
     * withKey is not used; RuleId and Code are always in the column list.
     */
    @Override
    public String buildInsertSql(boolean withKey) {
        return "INSERT INTO PointsRuleProductCode (RuleId, Code, Type, Quantity, Price, Param1) " +
               "VALUES (:RuleId, :Code, :Type, :Quantity, :Price, :Param1) ";
    }

    public void setRuleId(int ruleId) {
        this.ruleId = ruleId;
    }

    public void setType(int type) {
        this.type = type;
    }
}
