/*
 * Holds one row of the Barcode table: a code tied to a product id, with a quantity multiplier, a
 * price level, a price and a tango code. Objects are built either from explicit values or from a
 * read Struct whose field types columnTypes lists. They are written back with the SQL from
 * buildInsertSql bound to the named values from toParams. A trailing plus on the tango code is
 * split off into plusSuffix on the way in and appended again in toParams, so the stored text keeps
 * it. toRecord builds a smaller Struct holding five of the fields.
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

/** Obiekt kodu kreskowego odpowiadający wierszom tabeli Barcode */
public class Barcode implements Cloneable {

    private int productId;
    private String code;
    private boolean isDefault;
    /**
     * Record reads pass it through roundHalfUp(3); values given to the constructor or the setter
     * are kept as they are.
     */
    private Decimal multiplier;
    private String productName;
    private int priceLevel; // 1..4
    /**
     * Set to Amounts.ZERO when a read record has no Price field.
     */
    private Decimal price;
    private String codeTango;
    /**
     * True when the tango code came with a trailing plus; codeTango then holds the text without
     * it.
     */
    private boolean plusSuffix;

    public Barcode(int productId,
                   String productCode,
                   Decimal multiplier,
                   String productName,
                   int priceLevel,
                   Decimal price,
                   String codeTango) {
        this.productId = productId;
        this.code = productCode;
        // Built objects are never default; clone copies the flag after building.
        this.isDefault = false;
        this.multiplier = multiplier;
        this.productName = productName;
        this.priceLevel = priceLevel;
        this.price = price;
        // Null becomes empty text so that the trim and endsWith calls below have a string to work
        // on.
        if (codeTango == null) {
            codeTango = "";
        }
        this.codeTango = codeTango;
        // A trailing plus, even before spaces, is taken off and kept as a flag; only that last
        // plus is removed, so "12+3+" becomes "12+3".
        if (codeTango.trim().endsWith("+")) {
            // Only the plus character is removed, so spaces after it stay, e.g. "12+ " becomes "12
            // ".
            this.codeTango = new StringBuilder(codeTango).deleteCharAt(codeTango.lastIndexOf('+')).toString();
            plusSuffix = true;
        }
    }

    public Barcode(final Struct record) {
        productId = record.getInteger("ProductId");
        code = record.getString("Code");
        isDefault = record.getBoolean("IsDefault");
        multiplier = Amounts.fromDecimal(record.getBigDecimal("Multiplier")).roundHalfUp(3);
        productName = record.getString("ProductName");
        priceLevel = record.getInteger("PriceLevel");
        // Uses the same null-to-empty rule as the value constructor, so the plus check below never
        // sees null.
        codeTango = record.getString("CodeTango") == null ? "" : record.getString("CodeTango");
        if (codeTango.trim().endsWith("+")) {
            codeTango = new StringBuilder(codeTango).deleteCharAt(codeTango.lastIndexOf('+')).toString();
            plusSuffix = true;
        }
        // Levels outside 1..4 coming from the database fall back to 1, e.g. 0 or 7 becomes 1. The
        // value constructor and setPriceLevel keep any number.
        if (priceLevel < 1 || priceLevel > 4) {
            priceLevel = 1;
        }

        // Price is the only column this constructor treats as optional; when the field is absent
        // the price is Amounts.ZERO instead of a read failing.
        price = record.hasField("Price") ? Amounts.fromDecimal(record.getBigDecimal("Price")).roundHalfUp(2) : Amounts.ZERO;
    }

    /**
     * Maps every column the record constructor reads to the Struct field type it is read as,
     * including Price, even though a record may lack that field.
     */
    public static HashMap<String, Struct.FieldType> columnTypes() {
        HashMap<String, Struct.FieldType> colDefs = new HashMap<>();
        colDefs.put("ProductId", Struct.FieldType.INTEGER);
        colDefs.put("Code", Struct.FieldType.STRING);
        colDefs.put("IsDefault", Struct.FieldType.BOOLEAN);
        colDefs.put("Multiplier", Struct.FieldType.BIGDECIMAL);
        colDefs.put("ProductName", Struct.FieldType.STRING);
        colDefs.put("PriceLevel", Struct.FieldType.INTEGER);
        colDefs.put("Price", Struct.FieldType.BIGDECIMAL);
        colDefs.put("CodeTango", Struct.FieldType.STRING);
        return colDefs;
    }

    @Override
    public Barcode clone() {
        // Built through the constructor, which takes neither flag, so the default flag and the
        // plus suffix stripped from the tango code are copied after it.
        Barcode copy = new Barcode(productId, code, multiplier, productName, priceLevel, price, codeTango);
        copy.isDefault = isDefault;
        copy.plusSuffix = plusSuffix;
        return copy;
    }

    public String getCode() {
        return code;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public Decimal getMultiplier() {
        return multiplier;
    }

    public Decimal getPrice() {
        return price;
    }

    public int getPriceLevel() {
        // Repeats the 1..4 rule at read time, because values from the value constructor or
        // setPriceLevel are not checked, e.g. a stored 5 reads as 1.
        return priceLevel < 1 || priceLevel > 4 ? 1 : priceLevel;
    }

    public int getProductId() {
        return productId;
    }

    /** Czy kod tango ma na końcu znak plus */
    public boolean hasPlusSuffix() {
        return plusSuffix;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMultiplier(Decimal multiplier) {
        this.multiplier = multiplier;
    }

    public void setPrice(Decimal price) {
        this.price = price;
    }

    public void setPriceLevel(int priceLevel) {
        this.priceLevel = priceLevel;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }


    /**
     * With SQLite's INSERT OR REPLACE, a row that clashes on a unique key is replaced instead of
     * the insert failing. The placeholders match the names produced by toParams.
     */
    public String buildInsertSql() {
        return "INSERT OR REPLACE INTO Barcode (ProductId, Code, IsDefault, Multiplier, ProductName, PriceLevel, Price, CodeTango) "
             + "VALUES (:ProductId, :Code, :IsDefault, :Multiplier, :ProductName, :PriceLevel, :Price, :CodeTango)";
    }

    public ArrayList<NamedValue> toParams() {
        ArrayList<NamedValue> list = new ArrayList<>();
        list.add(ValueFactory.createIntValue("ProductId", productId));
        list.add(ValueFactory.createString("Code", code));
        // The boolean is stored as 1 or 0.
        list.add(ValueFactory.createIntValue("IsDefault", isDefault ? 1 : 0));
        list.add(ValueFactory.createNumber("Multiplier", multiplier));
        list.add(ValueFactory.createString("ProductName", productName));
        list.add(ValueFactory.createIntValue("PriceLevel", priceLevel));
        list.add(ValueFactory.createNumber("Price", price));
        // Puts back the plus taken off at construction, e.g. tango "12+3" with the flag set is
        // written as "12+3+".
        list.add(ValueFactory.createString("CodeTango", plusSuffix ? codeTango + "+" : codeTango));
        return list;
    }

    /** Rekord z danymi kodu kreskowego */
    public Struct toRecord(final PosDatabase db) {
        // Only five fields go in; the product id, price and tango code are not part of this
        // record.
        MapStruct rec = new MapStruct();
        rec.putBoolean("IsDefault", isDefault);
        rec.putInteger("PriceLevel", priceLevel);
        rec.putString("ProductName", productName);
        rec.putString("Code", code);
        rec.putDecimal("Multiplier", multiplier.toBigDecimal());
        return rec;
    }

}
