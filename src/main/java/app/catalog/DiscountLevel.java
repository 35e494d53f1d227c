/*
 * Represents one discount level row, read from a Struct and saved through the SqlRecord methods.
 * buildInsertSql or buildUpdateSql supplies the statement, and toParams supplies the named values
 * for its placeholders. The level number doubles as the record id. toExportStruct gives a reduced
 * record whose level number is shifted to start at zero.
 */
package app.catalog;

import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.MapStruct;
import app.db.result.Struct;
import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.HashMap;

/** Realizacja rekordu stopnia rabatowego. */
public class DiscountLevel implements Cloneable, SqlRecord {
    /** Numer stopnia rabatowego 1..N. */
    private int levelNumber = 0;

    /** Czy pozycja aktywna */
    private boolean active = true;

    /** Procent rabatu udzielanego w danym stopniu */
    private Decimal discountRate = Amounts.ZERO;

    /** Nazwa stopnia rabatowego, może być PUSTA */
    private String name = "";

    /**
     * Leaves the field defaults: level 0, active, zero rate and an empty name.
     */
    public DiscountLevel() {
    }

    /** Utworzenie na podstawie rekordu stopnia rabatowego #DiscountLevel */
    public DiscountLevel(final Struct struct) {
        // Every field is read from the record; columnTypes lists the same four columns with their
        // types.
        levelNumber = struct.getInteger("LevelNumber");
        active = struct.getBoolean("IsActive");
        name = struct.getString("Name");
        discountRate = Amounts.fromDecimal(struct.getBigDecimal("DiscountRate"));
    }

    public static HashMap<String, Struct.FieldType> columnTypes() {
        HashMap<String, Struct.FieldType> types = new HashMap<>();
        types.put("LevelNumber", Struct.FieldType.INTEGER);
        types.put("DiscountRate", Struct.FieldType.BIGDECIMAL);
        types.put("IsActive", Struct.FieldType.BOOLEAN);
        types.put("Name", Struct.FieldType.STRING);
        return types;
    }

    public Decimal getDiscountRate() {
        return discountRate;
    }

    public boolean isActive() {
        return active;
    }

    public void setDiscountRate(Decimal rate) {
        discountRate = rate;
    }

    /** Rekord z numerem stopnia (liczonym od zera) i wartością rabatu */
    public Struct toExportStruct(final PosDatabase db) {
        MapStruct rec = new MapStruct();
        // Level numbers start at 1 in this class, so level 1 is exported as 0 and level 10 as 9.
        rec.putInteger("LevelNumber", getId() - 1);
        rec.putDecimal("DiscountValue", getDiscountRate().toBigDecimal());
        return rec;
    }


    @Override
    public int getId() {
        return levelNumber;
    }

    @Override
    public void setId(int id) {
        levelNumber = id;
    }

    @Override
    public String buildUpdateSql() {
        // Creation is left untouched on update, while LastUpdate is reset to the server time by
        // GETDATE().
        return "UPDATE DiscountLevel SET DiscountRate = :DiscountRate, Name = :Name, IsActive = :IsActive, LastUpdate = GETDATE() WHERE LevelNumber = :LevelNumber";
    }

    @Override
    public ArrayList<NamedValue> toParams() {
        ArrayList<NamedValue> parms = new ArrayList<NamedValue>();

        parms.add(ValueFactory.createIntValue("LevelNumber", levelNumber));
        parms.add(ValueFactory.createNumber("DiscountRate", discountRate));
        parms.add(ValueFactory.createString("Name", name));
        // IsActive is stored as 1 or 0.
        parms.add(ValueFactory.createIntValue("IsActive", active ? 1 : 0));

        return parms;
    }

    /**
     * With withKey set, the caller's level number goes in as LevelNumber; without it, that column
     * is left out of both the column list and the values. Creation and LastUpdate both get
     * GETDATE().
     */
    @Override
    public String buildInsertSql(boolean withKey) {
        return "INSERT INTO DiscountLevel (" +
            (withKey ? "LevelNumber, " : "") +
            "DiscountRate, Name, IsActive, Creation, LastUpdate) VALUES (" +
            (withKey ? ":LevelNumber, " : "") +
            ":DiscountRate, :Name, :IsActive, GETDATE(), GETDATE())";
    }
}
