/*
 * One parameter row of a loyalty points rule. It is keyed by paramId, tied to its rule through
 * ruleId, and carries a type, a number and a text value, all three of which may be null. It is
 * read from a Struct and saved through the SqlRecord methods, with paramId serving as the record
 * id.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import java.util.ArrayList;
import java.util.HashMap;

/** Parametryzacja reguł system punktów lojalnościowych #PointsRuleParam */
public class PointsRuleParam implements Cloneable, SqlRecord  {
    /** Klucz rodzielczy */
    private int paramId = 0;

    /** Klucz reguły lojalnościowej */
    private int ruleId = 0;

    /** Typ parametru */
    private Integer paramType = null;

    /** Parametr liczbowy */
    private Integer param1 = null;

    /** Parametr tekstowy */
    private String param2 = null;

    /**
     * Both keys start at 0 and the three parameters at null until they are set.
     */
    public PointsRuleParam() {
    }

    public PointsRuleParam(final Struct struct) {
        paramId = struct.getInteger("ParamId");
        ruleId = struct.getInteger("RuleId");
        paramType = struct.getInteger("ParamType");
        param1 = struct.getInteger("Param1");
        param2 = struct.getString("Param2");
    }

    public static HashMap<String, Struct.FieldType> columnTypes() {
        HashMap<String, Struct.FieldType> types = new HashMap<>();
        types.put("ParamId", Struct.FieldType.INTEGER);
        types.put("RuleId", Struct.FieldType.INTEGER);
        types.put("ParamType", Struct.FieldType.INTEGER);
        types.put("Param1", Struct.FieldType.INTEGER);
        types.put("Param2", Struct.FieldType.STRING);
        return types;
    }

    /**
     * Object.clone copies each field; all of them are ints, Integers or Strings, so the copy
     * shares nothing that can change. The catch cannot run because the class implements Cloneable.
     */
    @Override
    public PointsRuleParam clone() {
        PointsRuleParam res = null;
        try {
            res = (PointsRuleParam)super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return res;
    }

    public Integer getParam1() {
        return param1;
    }

    public String getParam2() {
        return param2;
    }

    public Integer getParamType() {
        return paramType;
    }

    public void setParam1(Integer param1) {
        this.param1 = param1;
    }


    @Override
    public int getId() {
        return paramId;
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

    public void setParamType(Integer paramType) {
        this.paramType = paramType;
    }

    public void setRuleId(int ruleId) {
        this.ruleId = ruleId;
    }

    @Override
    public void setId(int id) {
        this.paramId = id;
    }

    @Override
    public String buildUpdateSql() {
        // Rows are matched on ParamId, so the id must first be set, by setId or the record
        // constructor, for the update to reach the right row.
        return "UPDATE PointsRuleParam SET RuleId = :RuleId, ParamType = :ParamType, Param1 = :Param1, Param2 = :Param2 WHERE ParamId = :ParamId ";
    }

    @Override
    public ArrayList<NamedValue> toParams() {
        ArrayList<NamedValue> parms = new ArrayList<NamedValue>();

        parms.add(ValueFactory.createIntValue("ParamId", paramId));
        parms.add(ValueFactory.createIntValue("RuleId", ruleId));
        parms.add(ValueFactory.createIntegerValue("ParamType", paramType));
        parms.add(ValueFactory.createIntegerValue("Param1", param1));
        parms.add(ValueFactory.createString("Param2", param2));

        return parms;
    }

    /**
     * The statement is the same whatever withKey says; ParamId is never in the column list, so the
     * ParamId value from toParams has no placeholder here.
     */
    @Override
    public String buildInsertSql(boolean withKey) {
        return "INSERT INTO PointsRuleParam (RuleId, ParamType, Param1, Param2) " +
               " VALUES (:RuleId, :ParamType, :Param1, :Param2) ";
    }

}
