/*
 * Holds one unit name row with its id, name, precision code, active flag and external id.
 * Precision is an integer code: -3 to 0 stand for powers of ten, and 98 and 99 for quarter and
 * half steps, as formatPrecision maps them. The row constructor converts either an old-format or
 * current-format value into this code. toExportStruct turns half and quarter steps back into the
 * old codes. Persistence pairs getInsertSql or getUpdateSql with getParams, whose names match the
 * placeholders, and an inner option class exposes the external id and name.
 */
package app.catalog;

import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.options.Option;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.HashMap;

public class UnitName implements Cloneable {
    /**
     * Set to -1 when unset or absent from the row.
     */
    private int unitNameId;

    private String name;

    /**
     * Defaults to -3, the 0.001 step, both when unset and when the row lacks the column.
     */
    private int precision;

    private boolean active;
    private String externalId;

    public UnitName() {
        unitNameId = -1;
        name = "";
        precision = -3;
        active = true;
        externalId = "";
    }

    /**
     * The old flag only affects how Precission is read; every other field is read the same way in
     * both formats.
     */
    public UnitName(Struct nameRes, boolean old) {
        this.unitNameId = nameRes.hasField("UnitNameId") ? nameRes.getInteger("UnitNameId") : -1;
        if (nameRes.hasField("Name")) {
            name = nameRes.getString("Name");
        } else name = "";
        if (nameRes.hasField("Precission")) {
            int v = nameRes.getInteger("Precission");
            if (old) {
                // the old format stores the half and quarter steps as 1 and 2
                switch (v) {
                    // Old-format values other than 1 and 2 pass through unchanged, so an old 0
                    // stays 0 and an old 3 stays 3.
                    case 1:
// 0.5
                        v = 99;
                        precision = v;
                        break;
                    case 2:
// 0.25
                        v = 98;
                        precision = v;
                        break;
                    default:
                        precision = v;
                }
            } else {
                // 1..3 are not valid precisions in the current format
                switch (v) {
                    // For example, a stored 2 becomes -3, the 0.001 step, while 99 stays 99.
                    case 1:
                    case 2:
                    case 3:
                        precision = -3;
                        break;
                    default:
                        precision = v;
                }
            }
        } else precision = -3;
        if (nameRes.hasField("IsActive")) {
            active = nameRes.getBoolean("IsActive");
        } else active = true;
        if (nameRes.hasField("ExternalId")) {
            externalId = nameRes.getString("ExternalId");
        } else externalId = "";
    }

    public static HashMap<String, Struct.FieldType> fieldTypes() {
        HashMap<String, Struct.FieldType> types = new HashMap<>();
        types.put("UnitNameId", Struct.FieldType.INTEGER);
        types.put("Name", Struct.FieldType.STRING);
        types.put("Precission", Struct.FieldType.INTEGER);
        types.put("IsActive", Struct.FieldType.BOOLEAN);
        types.put("ExternalId", Struct.FieldType.STRING);
        return types;
    }

    /**
     * Unknown codes, such as 5, fall back to the 0.001 label, the same as -3.
     */
    public static String formatPrecision(int precission) {
        switch (precission) {
            case -3:
// 0, 001
                return "0.001";
            case -2:
// 0, 01
                return "0.01";
            case -1:
// 0, 1
                return "0.1";
            case 0:
// 1
                return "1";
            case 98:
// 0,25
                return "0.25";
            case 99:
// 0,5
                return "0.5";
            default:
                return "0.001";
        }
    }

    /**
     * For 98 and 99 the value's double must be an exact multiple: 1.75 fits 98, but 1.25 does not
     * fit 99. Any other code passes when the value's scale2() is at least the code.
     */
    public static boolean fitsPrecision(Decimal value, int precission) {
        if (precission == 98) return value.doubleValue() % 0.25 == 0;
        if (precission == 99) return value.doubleValue() % 0.5 == 0;
        return value.scale2() >= precission;
    }

    @Override
    public UnitName clone() {
        UnitName result = null;
        try {
            result = (UnitName) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getExternalId() {
        return externalId;
    }

    /**
     * Returns the same id as getId, boxed into an Integer.
     */
    public Integer getUnitNameId() {
        return unitNameId;
    }

    public int getId() {
        return unitNameId;
    }

    public void setId(int id) {
        this.unitNameId = id;
    }

    public Option createOption() {
        return new UnitNameOption();
    }

    public Integer getPrecision() {
        return precision;
    }

    public String getPrecisionLabel() {
        return formatPrecision(precision);
    }

    public String getName4() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setUnitNameId(int unitNameId) {
        this.unitNameId = unitNameId;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * With overrideKey true the caller's UnitNameId is written; Creation and LastUpdate come from
     * the database's GETDATE().
     */
    public String getInsertSql(boolean overrideKey) {
        return "INSERT INTO UnitName (" +
                (overrideKey ? "UnitNameId, " : "") +
                "IsActive, Name, Precission, ExternalId, Creation, LastUpdate" +
                ") VALUES (" +
                (overrideKey ? ":UnitNameId, " : "") +
                ":IsActive, :Name, :Precission, :ExternalId, GETDATE(), GETDATE()" +
                ")";
    }

    /**
     * Unlike Currency2.toParams, nothing is normalised here; UnitNameId is always included because
     * getUpdateSql needs it in its WHERE clause.
     */
    public ArrayList<NamedValue> getParams() {
        ArrayList<NamedValue> values = new ArrayList<>();
        values.add(ValueFactory.createIntValue("UnitNameId", unitNameId));
        values.add(ValueFactory.createIntValue("IsActive", active ? 1 : 0));
        values.add(ValueFactory.createString("Name", name));
        values.add(ValueFactory.createIntValue("Precission", precision));
        values.add(ValueFactory.createString("ExternalId", externalId));
        return values;
    }

    @Override
    public String toString() {
        return name + "[" + unitNameId + "]";
    }

    public String getUpdateSql() {
        return "UPDATE UnitName SET " +
                "IsActive = :IsActive, Name = :Name, Precission = :Precission, " +
                "ExternalId = :ExternalId, LastUpdate = GETDATE() " +
                "WHERE UnitNameId = :UnitNameId";
    }

    public Struct toExportStruct(PosDatabase database) {
        MapStruct result = new MapStruct();
        result.putInteger("UnitNameId", unitNameId);
        result.putString("ExternalId", externalId);
        result.putInteger("IsActive", active ? 1 : 0);
        result.putString("Name", name);
        // the record uses the old format for the half and quarter steps
        int precission;
        // A precision of 99 is exported as 1 and 98 as 2, reversing the old-format mapping in the
        // row constructor; every other code is exported unchanged.
        if (this.precision == 99)
            precission = 1;
         else if (this.precision == 98)
            precission = 2;
         else
            precission = this.precision;
        result.putInteger("Precission", precission);
        return result;
    }

    /**
     * As an inner class it is bound to its enclosing UnitName, so getId and getName read that
     * object's external id and name at the time of each call.
     */
    public class UnitNameOption implements Option {
        private int index = 0;

        @Override
        public String getId() {
            return UnitName.this.externalId;
        }

        @Override
        public String getName() {
            return UnitName.this.getName4();
        }
    }
}
