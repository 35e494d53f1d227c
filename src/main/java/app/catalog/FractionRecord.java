/*
 * Represents one FrakcjaDRS row: a named fraction with a code, a group, an active flag and
 * external identifiers. Instances come from a local row struct, a server struct, or an rpc
 * Fraction. They leave either as bound parameters for the insert and update SQL, or as a MapStruct
 * built by toRecord, which also carries price, operator and date fields that the SQL never stores.
 * fieldTypes lists the columns the local-row constructor reads. materialCode is a standalone
 * helper that maps free text to a three-letter material code.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.UdrException;
import app.rpc.Fraction;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.HashMap;

public class FractionRecord implements SqlRecord {

    /**
     * Local key (FrakId). It stays -1 for records built from server data or from a Fraction until
     * setId is called.
     */
    private int fractionId;
    private String name;
    private String code;
    private String group;
    /**
     * Stored as an int flag. isActive treats any positive value as active, and setActive writes
     * only 1 or 0.
     */
    private int active;
    private String extId;
    private String externalId;
    /**
     * Boxed, so it can carry null into the parameters and the MapStruct.
     */
    private Integer extActive;
    private Integer centerFractionId;
    private Decimal priceBuy;
    private Decimal priceRetail;
    private String extOperator;
    private CalendarDate created;
    private CalendarDate lastUpdated;

    /**
     * Every field gets its default first, so a parse failure part-way leaves no field unset before
     * the exception is thrown.
     */
    public FractionRecord(final Struct struct, final boolean fromServer) throws Exception {
        this.fractionId = -1;
        this.name = "";
        this.code = "";
        this.group = "";
        this.active = 1;
        this.extId = "";
        this.externalId = null;
        this.extActive = 0;
        this.centerFractionId = null;
        this.priceBuy = null;
        this.priceRetail = null;
        this.extOperator = "";
        this.created = DateUtils.now();
        this.lastUpdated = DateUtils.now();
        if (fromServer) {
            // the server's FrakId becomes the external id of the local record
            try {
                // Kept at -1 so that a later insert lets the database assign a new local key.
                this.fractionId = -1;
                this.name = struct.getString("Nazwa");
                this.code = struct.getString("Kod");
                this.group = struct.getString("Grupa");
                this.extId = struct.getString("ExtId");
                // If FrakId is absent or null, toString throws, and the catch turns that into the
                // server parse error.
                this.externalId = struct.getInteger("FrakId").toString();
                // The local flag and the external flag both take the server's Aktywny value. A
                // null value fails on unboxing into the int field.
                this.active = this.extActive = struct.getInteger("Aktywny");
                return;
            } catch (Exception exception) {
                throw new Exception("B\u0142\u0105d parsowania rekordu otrzymanego z serwera");
            }
        }
        try {
            // Unboxed into an int, so a null FrakId in a local row is reported as a parse error.
            this.fractionId = struct.getInteger("FrakId");
            this.name = struct.getString("Nazwa");
            this.code = struct.getString("Kod");
            this.group = struct.getString("Grupa");
            this.active = struct.getInteger("Aktywny");
            this.extId = struct.getString("ExtId");
            this.externalId = struct.getString("ExternalId");
            this.extActive = struct.getInteger("ExtAktywny");
        } catch (Exception exception) {
            throw new Exception("B\u0142\u0105d parsowania rekordu PosKuponDRS");
        }
    }

    /**
     * The Fraction's code becomes the name, its name becomes the group (empty when null), and its
     * count as text becomes ExtId (empty when null). The code stays empty, the record stays active
     * and it has no local id.
     */
    public FractionRecord(final Fraction fraction) {
        this.fractionId = -1;
        this.name = "";
        this.code = "";
        this.group = "";
        this.active = 1;
        this.extId = "";
        this.externalId = null;
        this.extActive = 0;
        this.centerFractionId = null;
        this.priceBuy = null;
        this.priceRetail = null;
        this.extOperator = "";
        this.created = DateUtils.now();
        this.lastUpdated = DateUtils.now();
        this.setName(fraction.getCode());
        this.group = ((fraction.getName() != null) ? fraction.getName() : "");
        this.extId = ((fraction.getCount() != null) ? fraction.getCount().toString() : "");
    }

    /**
     * Matching ignores case and checks in a fixed order: metal/alu first, then plas/pet, then
     * szkl/szkł. Text matching none of them returns null, and a null argument throws. For example,
     * "Puszka ALU" gives "MET", "Butelka PET" gives "PET", "szkło" gives "SZK", and "papier" gives
     * null.
     */
    public static String materialCode(final String text) {
        String str = null;
        if (!(text.toLowerCase().contains("metal") || text.toLowerCase().contains("alu"))) {
            if (text.toLowerCase().contains("plas") || text.toLowerCase().contains("pet")) {
                str = "PET";
            } else if (text.toLowerCase().contains("szkl") || text.toLowerCase().contains("szk\u0142")) {
                str = "SZK";
            }
        } else {
            str = "MET";
        }
        return str;
    }

    /**
     * These are the columns read by the local-row constructor. The server branch reads a subset of
     * them plus FrakId.
     */
    public static HashMap<String, Struct.FieldType> fieldTypes() {
        final HashMap<String, Struct.FieldType> map = new HashMap<>();
        map.put("FrakId", Struct.FieldType.INTEGER);
        map.put("Nazwa", Struct.FieldType.STRING);
        map.put("Kod", Struct.FieldType.STRING);
        map.put("Grupa", Struct.FieldType.STRING);
        map.put("Aktywny", Struct.FieldType.INTEGER);
        map.put("ExtId", Struct.FieldType.STRING);
        map.put("ExternalId", Struct.FieldType.STRING);
        map.put("ExtAktywny", Struct.FieldType.INTEGER);
        return map;
    }

    public String getCode() {
        return this.code;
    }

    public String getExtId() {
        return this.extId;
    }

    /**
     * Maps a null external id to an empty string for callers. The field itself stays null, and
     * null is what toParams and toRecord write.
     */
    public String getExternalId() {
        return (this.externalId == null) ? "" : this.externalId;
    }

    public String getGroup() {
        return this.group;
    }

    public String getName() {
        return this.name;
    }

    public boolean isActive() {
        return this.active > 0;
    }

    public void setActive(final boolean active) {
        this.active = (active ? 1 : 0);
    }

    public void setCode(final String code) {
        this.code = code;
    }

    @Override
    public int getId() {
        return this.fractionId;
    }

    @Override
    public void setId(final int fractionId) {
        this.fractionId = fractionId;
    }

    public void setGroup(final String group) {
        this.group = group;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * FrakId is bound even though only the update statement uses it. ExtAktywny goes through the
     * Integer variant because extActive is a boxed field.
     */
    @Override
    public ArrayList<NamedValue> toParams() {
        final ArrayList<NamedValue> list = new ArrayList<>();
        list.add(ValueFactory.createIntValue("FrakId", this.fractionId));
        list.add(ValueFactory.createString("Nazwa", this.name));
        list.add(ValueFactory.createString("Kod", this.code));
        list.add(ValueFactory.createString("Grupa", this.group));
        list.add(ValueFactory.createIntValue("Aktywny", this.active));
        list.add(ValueFactory.createString("ExtId", this.extId));
        list.add(ValueFactory.createString("ExternalId", this.externalId));
        list.add(ValueFactory.createIntegerValue("ExtAktywny", this.extActive));
        return list;
    }

    /**
     * Null prices and null dates are written as null rather than defaulted. The prices are
     * converted through toBigDecimal.
     */
    public Struct toRecord() {
        final MapStruct mapStruct = new MapStruct();
        mapStruct.putInteger("FrakId", this.fractionId);
        mapStruct.putString("Nazwa", this.name);
        mapStruct.putString("Kod", this.code);
        mapStruct.putString("Grupa", this.group);
        mapStruct.putInteger("Aktywny", this.active);
        mapStruct.putInteger("CentrFrakId", this.centerFractionId);
        mapStruct.putDecimal("CenaZak", (this.priceBuy != null) ? this.priceBuy.toBigDecimal() : null);
        mapStruct.putDecimal("CenaDet", (this.priceRetail != null) ? this.priceRetail.toBigDecimal() : null);
        mapStruct.putString("ExtOperator", this.extOperator);
        mapStruct.putString("ExtId", this.extId);
        mapStruct.putString("ExternalId", this.externalId);
        mapStruct.putInteger("ExtAktywny", this.extActive);
        mapStruct.putDate("Creation", (this.created != null) ? this.created.toDate() : null);
        mapStruct.putDate("LastUpdate", (this.lastUpdated != null) ? this.lastUpdated.toDate() : null);
        return mapStruct;
    }

    @Override
    public String buildUpdateSql() {
        // Keyed on FrakId, so the record needs a real local id, from a local row or from setId. A
        // -1 id would match no row.
        return "UPDATE FrakcjaDRS SET Nazwa = :Nazwa, Kod = :Kod, Grupa = :Grupa, Aktywny = :Aktywny, ExtId = :ExtId, ExternalId = :ExternalId, ExtAktywny = :ExtAktywny, LastUpdate = GETDATE() WHERE FrakId = :FrakId";
    }

    @Override
    public String buildInsertSql(final boolean b) {
        // FrakId is left out so that the database assigns it. The boolean argument is not used.
        return "INSERT INTO FrakcjaDRS (Nazwa, Kod, Grupa, Aktywny, ExtId, ExternalId, ExtAktywny, Creation, LastUpdate) VALUES (:Nazwa, :Kod, :Grupa, :Aktywny, :ExtId, :ExternalId, :ExtAktywny, GETDATE(), GETDATE())";
    }

    @Override
    public String toString() {
        // Returns the name as is. For a record built from a Fraction this can be null when the
        // fraction's code was null.
        return this.name;
    }
}
