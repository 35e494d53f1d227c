/*
 * Holds one currency row: its id, active flag, name, code, exchange rate, payout and default
 * flags, and external id. The row constructor fills each field from a struct. Any field the struct
 * lacks falls back to the same default the no-argument constructor sets. To persist, a caller
 * pairs insertSql or updateSql with the parameters from toParams, whose names match the SQL
 * placeholders; toParams first normalises the active, default and rate fields. toExportStruct
 * builds a separate record that adds a fixed HideOnPos of zero.
 */
package app.catalog;

import app.codes.CodeHolder;
import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.MapStruct;
import app.db.result.Struct;
import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.HashMap;

public class Currency2 implements Cloneable, CodeHolder {
    /**
     * Zero when unset or absent from the row; insertSql writes it only when overrideKeys is true
     * and otherwise leaves the column out of the insert.
     */
    private int currencyId;

    private boolean active;

    private String name;
    private String code;
    private Decimal rate;
    private boolean payoutAllowed;
    private boolean isDefault;
    private String externalId;

    public Currency2() {
        currencyId = 0;

        active = true;
        name = "";
        code = "";
        rate = Amounts.ONE;
        payoutAllowed = true;
        isDefault = false;
        externalId = "";
    }

    /**
     * Each field is read only if the struct has it, so a partial row, for example one holding only
     * Code and Name, still yields an object with defaults for the rest.
     */
    public Currency2(Struct curRes) {
        if (curRes.hasField("CurrencyId")) {
            currencyId = curRes.getInteger("CurrencyId");
        } else currencyId = 0;
        if (curRes.hasField("IsActive")) {
            active = curRes.getBoolean("IsActive");
        } else active = true;
        if (curRes.hasField("Name")) {
            name = curRes.getString("Name");
        } else name = "";
        if (curRes.hasField("Code")) {
            code = curRes.getString("Code");
        } else code = "";
        if (curRes.hasField("Rate")) {
            // The rate is kept at four decimal places, rounding toward positive infinity: 1.23451
            // becomes 1.2346, while 1.2345 stays as it is.
            rate = Amounts.fromDecimal(curRes.getBigDecimal("Rate")).setScale(4, Decimal.Rounding.CEILING);
        } else rate = Amounts.ONE;
        if (curRes.hasField("IsPayoutAllowed")) {
            payoutAllowed = curRes.getBoolean("IsPayoutAllowed");
        } else payoutAllowed = true;
        if (curRes.hasField("IsDefault")) {
            isDefault = curRes.getBoolean("IsDefault");
        } else isDefault = false;
        if (curRes.hasField("ExternalId")) {
            externalId = curRes.getString("ExternalId");
        } else externalId = "";
    }

    /**
     * Gives the expected type of each column the row constructor reads, keyed by the same names; a
     * new map is built on each call, so a caller may change it freely.
     */
    public static HashMap<String, Struct.FieldType> fieldTypes() {
        HashMap<String, Struct.FieldType> types = new HashMap<>();
        types.put("CurrencyId", Struct.FieldType.INTEGER);
        types.put("IsActive", Struct.FieldType.BOOLEAN);
        types.put("Name", Struct.FieldType.STRING);
        types.put("Code", Struct.FieldType.STRING);
        types.put("Rate", Struct.FieldType.BIGDECIMAL);
        types.put("IsPayoutAllowed", Struct.FieldType.BOOLEAN);
        types.put("IsDefault", Struct.FieldType.BOOLEAN);
        types.put("ExternalId", Struct.FieldType.STRING);
        return types;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public Currency2 clone() {
        Currency2 result = null;
        try {
            result = (Currency2) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getName() {
        return name;
    }

    public Decimal getRate() {
        return rate;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, so two currencies with the same id hash alike whatever their other
        // fields hold.
        return Integer.valueOf(currencyId).hashCode();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isPayoutAllowed() {
        return payoutAllowed;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRate(Decimal rate) {
        this.rate = rate;
    }

    // DB operations

    public String insertSql(boolean overrideKeys) {
        // Creation and LastUpdate come from the database's GETDATE() rather than from parameters;
        // the rest of the placeholders are filled from toParams.
        return
                "INSERT INTO Currency (" +
                        (overrideKeys ? "CurrencyId, " : "") +
                        "IsActive, Name, Code, Rate, IsPayoutAllowed, IsDefault, ExternalId, Creation, LastUpdate" +
                        ") VALUES (" +
                        (overrideKeys ? ":CurrencyId, " : "") +
                        ":IsActive, :Name, :Code, :Rate, :IsPayoutAllowed, :IsDefault, :ExternalId, GETDATE(), GETDATE()" +
                        ")";
    }

    /**
     * Changes this object's own fields before building the list. For example, an inactive default
     * currency with rate 1.5 ends up non-default and still at rate 1.5, because isDefault is
     * cleared before the rate check runs.
     */
    public ArrayList<NamedValue> toParams() {
        // an inactive currency cannot be the default; the default currency always has rate one
        if (!active) isDefault = false;
        if (isDefault) rate = Amounts.ONE;
        ArrayList<NamedValue> vals = new ArrayList<NamedValue>();

        // CurrencyId is always included because updateSql needs it in its WHERE clause; booleans
        // are sent as 1 or 0.
        vals.add(ValueFactory.createIntValue("CurrencyId", currencyId));
        vals.add(ValueFactory.createIntValue("IsActive", active ? 1 : 0));
        vals.add(ValueFactory.createString("Name", name));
        vals.add(ValueFactory.createString("Code", code));
        vals.add(ValueFactory.createNumber("Rate", rate));
        vals.add(ValueFactory.createIntValue("IsPayoutAllowed", payoutAllowed ? 1 : 0));
        vals.add(ValueFactory.createIntValue("IsDefault", isDefault ? 1 : 0));
        vals.add(ValueFactory.createString("ExternalId", externalId));

        return vals;
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * Matches the row by :CurrencyId, so the id must already be set; Creation is left untouched
     * and only LastUpdate is refreshed.
     */
    public String updateSql() {
        return
                "UPDATE Currency SET " +
                        "IsActive = :IsActive, Name = :Name, Code = :Code, Rate = :Rate, IsPayoutAllowed = :IsPayoutAllowed, " +
                        "IsDefault = :IsDefault, ExternalId = :ExternalId, LastUpdate = GETDATE() " +
                        "WHERE CurrencyId = :CurrencyId";
    }

    /**
     * Unlike toParams, this exports the active, default and rate fields exactly as they stand,
     * without normalising them.
     */
    public Struct toExportStruct(PosDatabase database) {
        MapStruct values = new MapStruct();
        values.putInteger("CurrencyId", currencyId);
        values.putString("ExternalId", externalId);
        values.putInteger("IsActive", active ? 1 : 0);
        values.putString("Code", code);
        values.putString("Name", name);
        values.putDecimal("Rate", this.rate.toBigDecimal());
        values.putInteger("HideOnPos", 0);
        values.putInteger("IsDefault", isDefault ? 1 : 0);
        values.putInteger("IsPayoutAllowed", payoutAllowed ? 1 : 0);
        return values;
    }
}
