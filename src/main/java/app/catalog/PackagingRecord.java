/*
 * Represents one PosOpakDRS row: a deposit-bearing package with EAN, name, deposit amount and
 * external ids. It converts to and from the rpc Product type. A row struct fills every field, a
 * Product fills the catalog fields with the price shifted two decimal places, and toRecord builds
 * a Product in the other direction. toParams supplies the values bound by the insert and update
 * statements. equals compares the business fields rather than the database id.
 */
package app.catalog;

import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import app.db.result.UdrException;
import app.rpc.Product;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.text.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;

public class PackagingRecord implements SqlRecord {

    private String ean;
    private String name;
    private Decimal deposit;
    private String extOpakId;
    private String extFrakId;
    private String externalId;
    private boolean active;
    /**
     * Database key, -1 until it is read from a row or set.
     */
    private int recordId;

    /**
     * Fields are defaulted before parsing. Any failure, including a null integer column, is
     * rethrown as a single parse error.
     */
    public PackagingRecord(final Struct struct) throws Exception {
        this.recordId = -1;
        this.ean = "";
        this.name = "";
        this.active = true;
        this.deposit = Amounts.ZERO;
        this.extOpakId = "";
        this.extFrakId = "";
        this.externalId = "";
        try {
            this.recordId = struct.getInteger("PosOpakId");
            this.name = struct.getString("Nazwa");
            this.ean = struct.getString("EAN");
            // Active only when Aktywny is exactly 1; any other value, such as 2, gives an inactive
            // record.
            this.active = (struct.getInteger("Aktywny") == 1);
            this.deposit = Amounts.fromDecimal(struct.getBigDecimal("CenaKaucji"));
            this.extOpakId = struct.getString("ExtOpakId");
            this.extFrakId = struct.getString("ExtFrakId");
            this.externalId = struct.getString("ExternalId");
        } catch (Exception exception) {
            throw new Exception("B\u0142\u0105d parsowania rekordu PosOpakDRS");
        }
    }

    /**
     * The SKU fills both EAN and ExtOpakId. extFrakId is the minimum quantity as text, and
     * ExternalId stays empty.
     */
    public PackagingRecord(final Product product) {
        this.recordId = -1;
        this.ean = "";
        this.name = "";
        this.active = true;
        this.deposit = Amounts.ZERO;
        this.extOpakId = "";
        this.extFrakId = "";
        this.externalId = "";
        this.ean = product.getSku();
        this.name = product.getName();
        // the product price is kept two decimal places further
        this.deposit = ((product.getPrice() != null) ? product.getPrice().movePoint(-2) : Amounts.ZERO);
        this.extOpakId = product.getSku();
        this.extFrakId = String.valueOf(product.getMinQuantity());
        // Active only when the product has no pricing object.
        this.active = (product.getPricing() == null);
    }

    public static HashMap<String, Struct.FieldType> fieldTypes() {
        final HashMap<String, Struct.FieldType> map = new HashMap<>();
        map.put("PosOpakId", Struct.FieldType.INTEGER);
        map.put("Nazwa", Struct.FieldType.STRING);
        map.put("EAN", Struct.FieldType.STRING);
        map.put("Aktywny", Struct.FieldType.INTEGER);
        map.put("CenaKaucji", Struct.FieldType.BIGDECIMAL);
        map.put("ExtOpakId", Struct.FieldType.STRING);
        map.put("ExtFrakId", Struct.FieldType.STRING);
        map.put("ExternalId", Struct.FieldType.STRING);
        return map;
    }

    public String getEan() {
        return this.ean;
    }

    public String getExtFrakId() {
        return this.extFrakId;
    }

    public String getName() {
        return this.name;
    }

    public Decimal getDeposit() {
        return this.deposit;
    }

    /**
     * recordId, extOpakId and externalId are ignored. The deposit is compared with compareValue
     * rather than equals, and any other type gives false.
     */
    @Override
    public boolean equals(final Object o) {
        if (o instanceof PackagingRecord) {
            final PackagingRecord packagingRecord = (PackagingRecord) o;
            return packagingRecord.name.equals(this.name) && packagingRecord.ean.equals(this.ean) && packagingRecord.extFrakId.equals(this.extFrakId) && packagingRecord.deposit.compareValue(this.deposit) == 0 && packagingRecord.active == this.active;
        }
        return false;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    @Override
    public int getId() {
        return this.recordId;
    }

    public void setEan(final String ean) {
        this.ean = ean;
    }

    public void setExtFrakId(final String extFrakId) {
        this.extFrakId = extFrakId;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public void setId(final int recordId) {
        this.recordId = recordId;
    }

    public void setDeposit(final Decimal deposit) {
        this.deposit = deposit;
    }

    @Override
    public ArrayList<NamedValue> toParams() {
        final ArrayList<NamedValue> list = new ArrayList<>();
        // PosOpakId is bound even though only the update statement uses it.
        list.add(ValueFactory.createIntValue("PosOpakId", this.recordId));
        list.add(ValueFactory.createString("Nazwa", this.name));
        list.add(ValueFactory.createString("EAN", this.ean));
        list.add(ValueFactory.createIntValue("Aktywny", this.active ? 1 : 0));
        list.add(ValueFactory.createNumber("CenaKaucji", this.deposit));
        list.add(ValueFactory.createString("ExtOpakId", this.extOpakId));
        list.add(ValueFactory.createString("ExtFrakId", this.extFrakId));
        list.add(ValueFactory.createString("ExternalId", this.externalId));
        return list;
    }

    /**
     * Reverses the Product constructor: a deposit of 0.50 becomes a price of 50. extFrakId is
     * parsed back to the minimum quantity, with 0 when it is not a number. Max quantity is fixed
     * at 1, with an empty description and a zero old price, and the active flag is not carried
     * over.
     */
    public Product toRecord() {
        final Product product = new Product();
        product.setSku(this.ean);
        product.setName(this.name);
        product.setMinQuantity(StringUtils.parseInt(this.extFrakId, 0));
        product.setPrice(this.deposit.movePoint(2));
        product.setMaxQuantity(1);
        product.setDescription("");
        product.setOldPrice(Amounts.ZERO);
        return product;
    }

    @Override
    public String buildUpdateSql() {
        // Keyed on PosOpakId, so the record needs a real id from a row or from setId.
        return "UPDATE PosOpakDRS SET Nazwa = :Nazwa, EAN = :EAN, Aktywny = :Aktywny, CenaKaucji = :CenaKaucji, ExtOpakId = :ExtOpakId, ExtFrakId = :ExtFrakId, ExternalId = :ExternalId, LastUpdate = GETDATE() WHERE PosOpakId = :PosOpakId";
    }

    @Override
    public String buildInsertSql(final boolean b) {
        // PosOpakId is left out so that the database assigns it. The boolean argument is not used.
        return "INSERT INTO PosOpakDRS (Nazwa, EAN, Aktywny, CenaKaucji, ExtOpakId, ExtFrakId, ExternalId, Creation, LastUpdate) VALUES (:Nazwa, :EAN, :Aktywny, :CenaKaucji, :ExtOpakId, :ExtFrakId, :ExternalId, GETDATE(), GETDATE())";
    }
}
