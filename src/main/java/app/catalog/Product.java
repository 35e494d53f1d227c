/*
 * Maps a product between database rows or input records, a mutable object, SQL for saving, and a
 * record for the store server. Every constructor starts from the defaults of a new product, then
 * overwrites only the fields the given Struct carries. Given a database, it also resolves the VAT
 * rate, the descriptions and the gastro set. columnValues is the single ordered list of saved
 * columns behind the named and positional insert and update statements and their bindings, which
 * keeps column lists, placeholders and values in step. Additional barcodes and packaging are
 * loaded lazily and then cached on the object.
 */
package app.catalog;

import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.TypedValue2;
import app.db.param.ValueFactory;
import app.db.result.ArrayTable;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.db.result.Table;
import app.db.result.UdrException;
import decimal.Amounts;
import decimal.Decimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Towar: a row of the Product table with its default barcode, its descriptions (ProductDescription)
 * and, for a gastro set, its components. Additional barcodes and packaging are read on first use.
 */
public class Product implements Cloneable {
    // current time in the form SqlHelper writes for GETDATE(); compiled statements are not rewritten
    private static final String NOW = "strftime('%Y-%m-%d %H:%M:%f', 'now')";

    /**
     * 0 marks a product not saved yet; the lazy loaders and the database constructor then skip
     * database reads.
     */
    private int productId;
    private String externalId;
    private boolean active;
    private String name;
    private String abbrevName;
    /**
     * The id is what gets saved when the VAT rate object is missing or has no id of its own.
     */
    private int vatRateId;
    /**
     * Resolved only by the database constructor or setVatRate; otherwise null.
     */
    private VatRate vatRate;
    private int unitNameId;
    private ProductType productType;
    private Decimal price1;
    private Decimal price2;
    private Decimal price3;
    private Decimal price4;
    private int groupId;
    private int packageId;
    private String defaultBarcode;
    private String tangoBarcode;
    /**
     * Order matters: the first number is also saved as the single KitchenPrinterNumber column.
     */
    private ArrayList<Integer> kitchenPrinterNumbers;
    private TerminalMode priceModifyLevel;
    /**
     * Boxed because it is saved with createIntegerValue, which takes an Integer.
     */
    private Integer favorite;
    private String imageLink;
    private int precision;
    private Decimal soldAmount;
    private Decimal soldValue;
    private Decimal stockAmount;
    private String pkwiu;
    private String indeks;
    /**
     * Null is a valid value, saved as a NULL FrakId.
     */
    private Integer drsFractionId;
    private boolean excisable;
    private boolean splitPayment;
    private boolean hideOnPos;
    /**
     * Null is saved and exported as a NULL GTU.
     */
    private PosDatabase.ModuleCode gtu;
    private String description1;
    private String description2;
    private String description3;
    private String description4;
    private String description5;
    /**
     * Never null after construction, so the export loop can run without a check.
     */
    private String[] gastroComments;
    private boolean dishByWeight;
    private String recipeFlag;
    private String tangoProductName;
    /**
     * Starts as an empty set so clone and toExportStruct can call it without a null check.
     */
    private MelviLix melviLix;
    /**
     * Null means not loaded yet. loadProductDetails fills it, and setBarcode may clear it.
     */
    private ItemCollection productDetails;
    /**
     * Null means not loaded yet, filled by loadPackaging.
     */
    private ProductList packaging;

    /**
     * These defaults are what readColumns keeps for any column a row lacks.
     */
    public Product() {
        this.productId = 0;
        // no external id until the store server assigns one (NULL in the table)
        this.externalId = null;
        this.active = true;
        this.name = "";
        this.abbrevName = "";
        this.vatRateId = 0;
        this.unitNameId = 0;
        this.productType = ProductType.v00_ARTICLE;
        this.price1 = Amounts.ZERO;
        this.price2 = Amounts.ZERO;
        this.price3 = Amounts.ZERO;
        this.price4 = Amounts.ZERO;
        this.groupId = 0;
        this.packageId = 0;
        // An empty barcode and name make validate fail until both are set.
        this.defaultBarcode = "";
        this.tangoBarcode = "";
        this.kitchenPrinterNumbers = new ArrayList<>();
        this.priceModifyLevel = TerminalMode.pml0_Closed;
        this.favorite = 0;
        this.imageLink = "";
        this.precision = 0;
        this.soldAmount = Amounts.ZERO;
        this.soldValue = Amounts.ZERO;
        this.stockAmount = Amounts.ZERO;
        this.pkwiu = "";
        this.indeks = "";
        this.drsFractionId = null;
        this.gtu = null;
        this.description1 = "";
        this.description2 = "";
        this.description3 = "";
        this.description4 = "";
        this.description5 = "";
        // Empty array rather than null, matching what readDescriptions sets when there are no
        // comments.
        this.gastroComments = new String[0];
        this.dishByWeight = false;
        this.recipeFlag = "";
        this.tangoProductName = "";
        this.melviLix = new MelviLix();
    }

    /**
     * A row read without a database: only the columns the row carries are taken, the others keep
     * the defaults of a new product; the VAT rate object stays unresolved.
     */
    /** A new product with the given VAT rate, unit and group; a null one is left unset. */
    public Product(VatRate vatRate, UnitName unit, ProductGroup group) {
        // Defaults come first so a null argument leaves that field at its new-product value.
        this();
        if (vatRate != null) {
            // setVatRate also copies the rate's id into vatRateId when it has one.
            setVatRate(vatRate);
        }
        if (unit != null) {
            this.unitNameId = unit.getId();
        }
        if (group != null) {
            this.groupId = group.getGroupId();
        }
    }

    /**
     * With no database, the VAT rate object stays null and descriptions and gastro set keep their
     * empty defaults.
     */
    public Product(Struct row) {
        this();
        readColumns(row);
    }

    /**
     * A row of a product query. The VAT rate is looked up by VatRateId; descriptions are read when
     * the row counts some (DescCount), the gastro set when it counts components (MelviLixCount).
     * A product not saved yet (id 0) reads nothing more from the database.
     */
    public Product(Struct row, PosDatabase db) throws UdrException {
        this();
        readColumns(row);
        // Without a database this is the same as the Struct-only constructor.
        if (db == null) {
            return;
        }
        try {
            // The lookup may find no rate, leaving vatRate null while vatRateId still holds the
            // row's value.
            if (row.hasField("VatRateId")) {
                this.vatRate = db.getVatRates(true, true, true).getByVatRateId(this.vatRateId);
            }
            // The counts come from the list query columns DescCount and MelviLixCount. A row
            // without them, such as a plain SELECT *, skips both reads.
            if (this.productId > 0 && countOf(row, "DescCount") > 0) {
                readDescriptions(db.getDescriptionMap(this.productId));
            }
            if (this.productId > 0 && countOf(row, "MelviLixCount") > 0) {
                this.melviLix = db.loadMelviLix(this.productId, this);
            }
        } catch (DatabaseException ex) {
            // The constructor declares only UdrException, so database errors are rewrapped with
            // the cause kept.
            throw new UdrException(ex.getMessage(), ex);
        }
    }

    /**
     * User-input form (field names in camel case, every field optional), as nested in a gastro set
     * element.
     */
    public Product(Struct st, boolean isUserInput) throws UdrException {
        this();
        // A non-input Struct is read by table column names, like the row constructor without a
        // database.
        if (!isUserInput) {
            readColumns(st);
            return;
        }
        // Each field is taken only when present and non-null, so an explicit null keeps the
        // default. The VAT rate object is never resolved here, only vatRateId.
        if (has(st, "productId"))
            this.productId = st.getInteger("productId");
        if (has(st, "externalId"))
            this.externalId = st.getString("externalId");
        if (has(st, "active"))
            this.active = st.getBoolean("active");
        if (has(st, "name"))
            this.name = st.getString("name");
        if (has(st, "abbrevName"))
            this.abbrevName = st.getString("abbrevName");
        if (has(st, "vatRateId"))
            this.vatRateId = st.getInteger("vatRateId");
        if (has(st, "unitNameId"))
            this.unitNameId = st.getInteger("unitNameId");
        if (has(st, "productType"))
            this.productType = ProductType.fromCode(st.getInteger("productType"));
        if (has(st, "price1"))
            this.price1 = Amounts.fromDecimal(st.getBigDecimal("price1"));
        if (has(st, "price2"))
            this.price2 = Amounts.fromDecimal(st.getBigDecimal("price2"));
        if (has(st, "price3"))
            this.price3 = Amounts.fromDecimal(st.getBigDecimal("price3"));
        if (has(st, "price4"))
            this.price4 = Amounts.fromDecimal(st.getBigDecimal("price4"));
        if (has(st, "groupId"))
            this.groupId = st.getInteger("groupId");
        if (has(st, "defaultBarcode"))
            this.defaultBarcode = st.getString("defaultBarcode");
        if (has(st, "dishByWeight"))
            this.dishByWeight = st.getBoolean("dishByWeight");
    }

    /**
     * Present and non-null; a field present with a null value counts as absent.
     */
    private static boolean has(Struct st, String field) throws UdrException {
        return st.hasField(field) && st.getValue2(field) != null;
    }

    /**
     * A missing column or a NULL value both count as 0, so no extra read happens.
     */
    private static int countOf(Struct row, String field) {
        if (!row.hasField(field)) {
            return 0;
        }
        Integer n = row.getInteger(field);
        return n == null ? 0 : n;
    }

    /**
     * A missing column or a NULL value both give def; an empty string is kept as it is.
     */
    private static String textOf(Struct row, String field, String def) {
        String s = row.hasField(field) ? row.getString(field) : null;
        return s == null ? def : s;
    }

    /**
     * Converts through Amounts.fromDecimal, so a NULL price in the row keeps the current value
     * instead of becoming null.
     */
    private static Decimal amountOf(Struct row, String field, Decimal def) {
        if (!row.hasField(field) || row.getBigDecimal(field) == null) {
            return def;
        }
        return Amounts.fromDecimal(row.getBigDecimal(field));
    }

    /**
     * Passing the current field as def makes a missing column leave the field unchanged.
     */
    private static int intOf(Struct row, String field, int def) {
        Integer n = row.hasField(field) ? row.getInteger(field) : null;
        return n == null ? def : n;
    }

    /**
     * Same rule as intOf for boolean columns.
     */
    private static boolean flagOf(Struct row, String field, boolean def) {
        Boolean b = row.hasField(field) ? row.getBoolean(field) : null;
        return b == null ? def : b;
    }

    /**
     * Each field takes the row's value only when the row has that column and it is non-null.
     * Otherwise the field keeps its current value. Apart from the exceptions noted below, a
     * partial row updates only what it carries.
     */
    private void readColumns(Struct row) {
        // Prefers ProductId, then the list query's _id, then the current id. For example, a row
        // with only _id = 7 gives 7.
        this.productId = intOf(row, "ProductId", intOf(row, "_id", this.productId));
        // Unlike textOf, a present but NULL ExternalId does set the field to null.
        if (row.hasField("ExternalId")) {
            this.externalId = row.getString("ExternalId");
        }
        this.active = flagOf(row, "IsActive", this.active);
        this.name = textOf(row, "Name", this.name);
        this.abbrevName = textOf(row, "AbbrevName", this.abbrevName);
        this.vatRateId = intOf(row, "VatRateId", this.vatRateId);
        this.unitNameId = intOf(row, "UnitNameId", this.unitNameId);
        // Only a non-null code is passed to fromCode; otherwise the type stays as it was.
        if (row.hasField("ProductType") && row.getInteger("ProductType") != null) {
            this.productType = ProductType.fromCode(row.getInteger("ProductType"));
        }
        this.price1 = amountOf(row, "Price1", this.price1);
        this.price2 = amountOf(row, "Price2", this.price2);
        this.price3 = amountOf(row, "Price3", this.price3);
        this.price4 = amountOf(row, "Price4", this.price4);
        this.groupId = intOf(row, "GroupId", this.groupId);
        this.packageId = intOf(row, "PackageId", this.packageId);
        // These barcode columns exist only in the joined list query (propertyTypes). A SELECT *
        // row keeps the empty default barcode.
        this.defaultBarcode = textOf(row, "Barcode_DefaultBarcode", this.defaultBarcode);
        this.tangoBarcode = textOf(row, "Barcode_TangoBarcode", this.tangoBarcode);
        // the list of kitchen printers ("1,3") wins over the single printer number; 0 means none
        String numbers = textOf(row, "KitchenPrinterNumbers", "");
        // "1, 3" gives [1, 3] and "1,,3" gives [1, 3], since blank parts are skipped. A
        // non-numeric part throws NumberFormatException.
        if (!numbers.trim().isEmpty()) {
            this.kitchenPrinterNumbers = new ArrayList<>();
            for (String s : numbers.split(",")) {
                if (!s.trim().isEmpty()) {
                    this.kitchenPrinterNumbers.add(Integer.valueOf(s.trim()));
                }
            }
        } else if (intOf(row, "KitchenPrinterNumber", 0) > 0) {
            this.kitchenPrinterNumbers = new ArrayList<>();
            this.kitchenPrinterNumbers.add(row.getInteger("KitchenPrinterNumber"));
        }
        // A NULL level keeps the current one; the default for a new product is pml0_Closed.
        if (row.hasField("PriceModifyLevel") && row.getInteger("PriceModifyLevel") != null) {
            this.priceModifyLevel = TerminalMode.fromCode(row.getInteger("PriceModifyLevel"));
        }
        this.favorite = intOf(row, "Favorite", this.favorite);
        this.imageLink = textOf(row, "ImageLink", this.imageLink);
        // Column name spelled as the table has it; the same spelling appears in fieldTypes and
        // columnValues.
        this.precision = intOf(row, "Precission", this.precision);
        this.soldAmount = amountOf(row, "SoldAmount", this.soldAmount);
        this.soldValue = amountOf(row, "SoldValue", this.soldValue);
        this.stockAmount = amountOf(row, "StockAmount", this.stockAmount);
        this.pkwiu = textOf(row, "Pkwiu", this.pkwiu);
        this.indeks = textOf(row, "Indeks", this.indeks);
        // Present but NULL sets the fraction back to null.
        if (row.hasField("FrakId")) {
            this.drsFractionId = row.getInteger("FrakId");
        }
        // Column name spelled as the table has it, also used when saving and exporting.
        this.excisable = flagOf(row, "IsExisable", this.excisable);
        this.splitPayment = flagOf(row, "IsSplitPayment", this.splitPayment);
        this.hideOnPos = flagOf(row, "HideOnPos", this.hideOnPos);
        // An empty or missing code leaves gtu unchanged rather than clearing it.
        String gtuCode = textOf(row, "GTU", "");
        if (!gtuCode.isEmpty()) {
            this.gtu = PosDatabase.ModuleCode.fromCode(gtuCode);
        }
        // This can be overwritten by readDescriptions, which runs after readColumns in the
        // database constructor.
        this.dishByWeight = flagOf(row, "IsDishByWeight", this.dishByWeight);
    }

    /**
     * Descriptions come from ProductDescription, keyed by the product column they stand for.
     */
    private void readDescriptions(HashMap<PosDatabase.ProductColumn, String> map) {
        // A null map leaves every description at its current value.
        if (map == null) {
            return;
        }
        // A description missing from the map becomes an empty string, never null.
        this.description1 = textOr(map.get(PosDatabase.ProductColumn.ifDescription1));
        this.description2 = textOr(map.get(PosDatabase.ProductColumn.ifDescription2));
        this.description3 = textOr(map.get(PosDatabase.ProductColumn.ifDescription3));
        this.description4 = textOr(map.get(PosDatabase.ProductColumn.ifDescription4));
        this.description5 = textOr(map.get(PosDatabase.ProductColumn.ifDescription5));
        this.recipeFlag = textOr(map.get(PosDatabase.ProductColumn.ifZestawJakoReceptura));
        this.tangoProductName = textOr(map.get(PosDatabase.ProductColumn.ifTangoProductName));
        // Overwrites any IsDishByWeight column value: only the text "1" gives true, and a missing
        // entry gives false.
        this.dishByWeight = "1".equals(map.get(PosDatabase.ProductColumn.ifDishByWeight));
        // gastro comments are stored joined with "|"
        String comments = map.get(PosDatabase.ProductColumn.ifGastroAttribs);
        // The pipe is escaped because split takes a regex. For example, "a|b" gives ["a", "b"],
        // and trailing empty parts are dropped.
        this.gastroComments = comments == null || comments.isEmpty() ? new String[0] : comments.split("\\|");
    }

    private static String textOr(String s) {
        return s == null ? "" : s;
    }

    /**
     * Column types of a full Product row (SELECT * FROM Product).
     */
    public static HashMap<String, Struct.FieldType> fieldTypes() {
        // A fresh map on each call, so propertyTypes can add to it without changing later results.
        HashMap<String, Struct.FieldType> types = new HashMap<>();
        types.put("ProductId", Struct.FieldType.INTEGER);
        types.put("ExternalId", Struct.FieldType.STRING);
        types.put("IsActive", Struct.FieldType.BOOLEAN);
        types.put("Name", Struct.FieldType.STRING);
        types.put("AbbrevName", Struct.FieldType.STRING);
        types.put("VatRateId", Struct.FieldType.INTEGER);
        types.put("UnitNameId", Struct.FieldType.INTEGER);
        types.put("ProductType", Struct.FieldType.INTEGER);
        types.put("Price1", Struct.FieldType.BIGDECIMAL);
        types.put("Price2", Struct.FieldType.BIGDECIMAL);
        types.put("Price3", Struct.FieldType.BIGDECIMAL);
        types.put("Price4", Struct.FieldType.BIGDECIMAL);
        types.put("GroupId", Struct.FieldType.INTEGER);
        types.put("PackageId", Struct.FieldType.INTEGER);
        types.put("KitchenPrinterNumber", Struct.FieldType.INTEGER);
        types.put("KitchenPrinterNumbers", Struct.FieldType.STRING);
        types.put("PriceModifyLevel", Struct.FieldType.INTEGER);
        types.put("Favorite", Struct.FieldType.INTEGER);
        types.put("ImageLink", Struct.FieldType.STRING);
        types.put("Precission", Struct.FieldType.INTEGER);
        types.put("SoldAmount", Struct.FieldType.BIGDECIMAL);
        types.put("SoldValue", Struct.FieldType.BIGDECIMAL);
        types.put("StockAmount", Struct.FieldType.BIGDECIMAL);
        types.put("Pkwiu", Struct.FieldType.STRING);
        types.put("Indeks", Struct.FieldType.STRING);
        types.put("FrakId", Struct.FieldType.INTEGER);
        types.put("IsExisable", Struct.FieldType.BOOLEAN);
        types.put("IsSplitPayment", Struct.FieldType.BOOLEAN);
        types.put("GTU", Struct.FieldType.STRING);
        return types;
    }

    /**
     * Column types of a product list query: the table's columns plus the joined barcodes and the
     * description and gastro-set counts.
     */
    public static HashMap<String, Struct.FieldType> propertyTypes() {
        // Extends the table's columns with the joined barcode columns, _id, KodSklepu and the two
        // counts that the database constructor uses.
        HashMap<String, Struct.FieldType> types = fieldTypes();
        types.put("_id", Struct.FieldType.INTEGER);
        types.put("Barcode_DefaultBarcode", Struct.FieldType.STRING);
        types.put("Barcode_TangoBarcode", Struct.FieldType.STRING);
        types.put("KodSklepu", Struct.FieldType.STRING);
        types.put("DescCount", Struct.FieldType.INTEGER);
        types.put("MelviLixCount", Struct.FieldType.INTEGER);
        return types;
    }

    /**
     * Same map as fieldTypes, without the list query's extra columns.
     */
    public static HashMap<String, Struct.FieldType> getColumnTypes() {
        return fieldTypes();
    }

    // -- saving ---------------------------------------------------------------------------------

    /**
     * Values of the saved columns in the order of the insert and update statements.
     */
    private ArrayList<NamedValue> columnValues() {
        // Holds 28 entries. ProductId is not among them; the callers add it in front for inserts
        // with id, or at the end for positional updates. Adding, removing or reordering an entry
        // changes every insert, update and binding at once.
        ArrayList<NamedValue> v = new ArrayList<>();
        v.add(ValueFactory.createString("ExternalId", externalId));
        v.add(ValueFactory.createIntValue("IsActive", active ? 1 : 0));
        v.add(ValueFactory.createString("Name", name));
        v.add(ValueFactory.createString("AbbrevName", abbrevName));
        // Prefers the resolved rate's id and falls back to vatRateId when there is no rate object
        // or it has no id.
        v.add(ValueFactory.createIntValue("VatRateId", vatRate != null && vatRate.getVatRateId() != null ? vatRate.getVatRateId() : vatRateId));
        v.add(ValueFactory.createIntValue("UnitNameId", unitNameId));
        // The same effective code goes into the export record.
        v.add(ValueFactory.createIntValue("ProductType", productType.getEffectiveCode()));
        v.add(ValueFactory.createNumber("Price1", price1));
        v.add(ValueFactory.createNumber("Price2", price2));
        v.add(ValueFactory.createNumber("Price3", price3));
        v.add(ValueFactory.createNumber("Price4", price4));
        v.add(ValueFactory.createIntValue("GroupId", groupId));
        v.add(ValueFactory.createIntValue("PackageId", packageId));
        // Both the first printer number and the joined list are saved. For example, [3, 5] stores
        // 3 and "3,5", and an empty list stores 0 and "".
        v.add(ValueFactory.createIntValue("KitchenPrinterNumber", kitchenPrinterNumbers.isEmpty() ? 0 : kitchenPrinterNumbers.get(0)));
        v.add(ValueFactory.createString("KitchenPrinterNumbers", joinNumbers(kitchenPrinterNumbers)));
        v.add(ValueFactory.createIntValue("PriceModifyLevel", priceModifyLevel.getCode()));
        // May be null, unlike the int columns.
        v.add(ValueFactory.createIntegerValue("Favorite", favorite));
        v.add(ValueFactory.createString("ImageLink", imageLink));
        v.add(ValueFactory.createIntValue("Precission", precision));
        v.add(ValueFactory.createNumber("SoldAmount", soldAmount));
        v.add(ValueFactory.createNumber("SoldValue", soldValue));
        v.add(ValueFactory.createNumber("StockAmount", stockAmount));
        v.add(ValueFactory.createString("Pkwiu", pkwiu));
        v.add(ValueFactory.createString("Indeks", indeks));
        // A null fraction becomes a NULL value in binding.
        v.add(ValueFactory.createIntegerValue("FrakId", drsFractionId));
        v.add(ValueFactory.createIntValue("IsExisable", excisable ? 1 : 0));
        v.add(ValueFactory.createIntValue("IsSplitPayment", splitPayment ? 1 : 0));
        // A null module code is saved as a NULL GTU.
        v.add(ValueFactory.createString("GTU", gtu == null ? null : gtu.getCode()));
        return v;
    }

    /**
     * [1, 3] gives "1,3" and an empty list gives "", matching what readColumns splits back.
     */
    private static String joinNumbers(List<Integer> numbers) {
        StringBuilder sb = new StringBuilder();
        for (Integer n : numbers) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(n);
        }
        return sb.toString();
    }

    /**
     * Ends with ", " on purpose, because Creation and LastUpdate are appended after it.
     */
    private String columnList() {
        StringBuilder sb = new StringBuilder();
        for (NamedValue v : columnValues()) {
            sb.append(v.getName()).append(", ");
        }
        return sb.toString();
    }

    /**
     * With withId the ProductId column is written too (the caller keeps the product's own id).
     */
    public String getInsertSql(boolean withId) {
        // Named placeholders match the names in columnValues, so the values from toContentValues
        // bind by name whatever their order. Creation and LastUpdate use GETDATE() here, while the
        // compiled-statement forms below use NOW.
        StringBuilder values = new StringBuilder();
        for (NamedValue v : columnValues()) {
            values.append(":").append(v.getName()).append(", ");
        }
        return "INSERT INTO Product (" + (withId ? "ProductId, " : "") + columnList() + "Creation, LastUpdate) VALUES ("
                + (withId ? ":ProductId, " : "") + values + "GETDATE(), GETDATE())";
    }

    /**
     * The same values with ProductId placed first, for the insert with id and for the update's
     * WHERE clause.
     */
    public ArrayList<NamedValue> toContentValues() {
        ArrayList<NamedValue> v = columnValues();
        v.add(0, ValueFactory.createIntValue("ProductId", productId));
        return v;
    }

    /**
     * Creation is not touched on update; only LastUpdate is refreshed.
     */
    public String getUpdateSql() {
        StringBuilder sb = new StringBuilder("UPDATE Product SET ");
        for (NamedValue v : columnValues()) {
            sb.append(v.getName()).append(" = :").append(v.getName()).append(", ");
        }
        return sb.append("LastUpdate = GETDATE() WHERE ProductId = :ProductId").toString();
    }

    /**
     * Same list as for the insert, since the update binds ProductId by name.
     */
    public ArrayList<NamedValue> getUpdateParams() {
        return toContentValues();
    }

    /**
     * The same insert for a compiled statement (positional parameters).
     */
    public String getInsertStatementSql(boolean withId) {
        // Writes one "?" per column value: 28 placeholders, or 29 with the id.
        StringBuilder values = new StringBuilder();
        for (int i = columnValues().size(); i > 0; i--) {
            values.append("?, ");
        }
        return "INSERT INTO Product (" + (withId ? "ProductId, " : "") + columnList() + "Creation, LastUpdate) VALUES ("
                + (withId ? "?, " : "") + values + NOW + ", " + NOW + ")";
    }

    /**
     * ProductId is the last placeholder, so bindInsertStatement appends it at the end for updates.
     */
    public String getUpdateStatementSql() {
        StringBuilder sb = new StringBuilder("UPDATE Product SET ");
        for (NamedValue v : columnValues()) {
            sb.append(v.getName()).append(" = ?, ");
        }
        return sb.append("LastUpdate = ").append(NOW).append(" WHERE ProductId = ?").toString();
    }

    /**
     * Binds this product to a statement from getInsertStatementSql (withId = setIdentity) or, with
     * isUpdate, from getUpdateStatementSql. Returns the number of values bound, which the caller
     * compares with the statement's placeholders.
     */
    public int bindInsertStatement(SQLiteStatement statement, boolean isUpdate, boolean setIdentity) {
        // Clears the bindings so a statement reused across products keeps no values from the
        // previous one.
        statement.clearBindings();
        ArrayList<NamedValue> values = columnValues();
        // isUpdate wins over setIdentity and puts the id last for the WHERE clause. setIdentity
        // puts it first, to match "ProductId, " at the head of the insert's column list.
        if (isUpdate) {
            values.add(ValueFactory.createIntValue("ProductId", productId));
        } else if (setIdentity) {
            values.add(0, ValueFactory.createIntValue("ProductId", productId));
        }
        // Returns 28 for a plain insert and 29 for an insert with id or an update.
        return bind(statement, values);
    }

    /**
     * Binds by position starting at 1, in list order, choosing the SQLite bind call from each
     * value's type.
     */
    private static int bind(SQLiteStatement statement, List<NamedValue> values) {
        int index = 1;
        for (NamedValue v : values) {
            // Nulls are checked before the type, so a null of any type binds as NULL.
            if (v.isNull() || v.getValue() == null) {
                statement.bindNull(index);
            } else if (v.getType() == TypedValue2.ValueType.NUMBER) {
                // Decimals are bound as plain text, so no exponent form reaches the column; for
                // example, 1E+2 is bound as "100".
                statement.bindString(index, ((Decimal) v.getValue()).toBigDecimal().toPlainString());
            } else if (v.getType() == TypedValue2.ValueType.INTEGER) {
                statement.bindLong(index, ((Number) v.getValue()).longValue());
            } else if (v.getType() == TypedValue2.ValueType.BOOLEAN) {
                // Booleans are stored as 1 or 0, like the flags columnValues already writes as
                // ints.
                statement.bindLong(index, ((Boolean) v.getValue()) ? 1 : 0);
            } else {
                statement.bindString(index, v.getValue().toString());
            }
            index++;
        }
        // index has moved one past the last position, so this is the count bound.
        return index - 1;
    }

    /**
     * The default barcode is a Barcode row with IsDefault = 1, multiplier 1, first price level.
     */
    public String getInsertBarcodeSql() {
        // INSERT OR REPLACE swaps out any Barcode row that clashes on a unique key instead of
        // failing.
        return "INSERT OR REPLACE INTO Barcode (ProductId, Code, IsDefault, Multiplier, ProductName, PriceLevel, CodeTango) "
                + "VALUES (:ProductId, :Code, 1, 1, :ProductName, 1, :CodeTango)";
    }

    /**
     * Order matches the four positional placeholders: ProductId, Code, ProductName, CodeTango. The
     * barcode's product name is the abbreviated name.
     */
    public ArrayList<NamedValue> getBarcodeContentValues() {
        ArrayList<NamedValue> v = new ArrayList<>();
        v.add(ValueFactory.createIntValue("ProductId", productId));
        v.add(ValueFactory.createString("Code", defaultBarcode));
        v.add(ValueFactory.createString("ProductName", abbrevName));
        v.add(ValueFactory.createString("CodeTango", tangoBarcode));
        return v;
    }

    public String getInsertBarcodeStatementSql() {
        return "INSERT OR REPLACE INTO Barcode (ProductId, Code, IsDefault, Multiplier, ProductName, PriceLevel, CodeTango) "
                + "VALUES (?, ?, 1, 1, ?, 1, ?)";
    }

    /**
     * Always binds four values.
     */
    public int bindBarcodeStatement(SQLiteStatement statement) {
        statement.clearBindings();
        return bind(statement, getBarcodeContentValues());
    }

    /**
     * Record sent to the store server. Group, VAT rate, unit and package go by their local ids
     * and, where the database knows them, by external id; a gastro set adds its components as
     * "SkladnikiWzorca".
     */
    public Struct toExportStruct(PosDatabase db) throws DatabaseException {
        MapStruct st = new MapStruct();
        st.putInteger("ProductId", productId);
        st.putString("ExternalId", externalId);
        st.putInteger("IsActive", active ? 1 : 0);
        st.putString("Name", name);
        st.putString("AbbrevName", abbrevName);
        st.putInteger("ProductType", productType.getEffectiveCode());
        // Local ids go out as numbers. The external ids of the VAT rate and package are added
        // below only when a database is given.
        st.putInteger("VatRateId", vatRateId);
        st.putInteger("UnitNameId", unitNameId);
        st.putInteger("GroupId", groupId);
        st.putInteger("PackageId", packageId);
        st.putDecimal("Price1", price1.toBigDecimal());
        st.putDecimal("Price2", price2.toBigDecimal());
        st.putDecimal("Price3", price3.toBigDecimal());
        st.putDecimal("Price4", price4.toBigDecimal());
        st.putInteger("PriceModifyLevel", priceModifyLevel.getCode());
        // Only the joined list form is sent, not the single KitchenPrinterNumber.
        st.putString("KitchenPrinterNumbers", joinNumbers(kitchenPrinterNumbers));
        st.putString("Barcode_DefaultBarcode", defaultBarcode);
        st.putString("Pkwiu", pkwiu);
        st.putInteger("FrakId", drsFractionId);
        st.putBoolean("IsExisable", excisable);
        st.putBoolean("IsSplitPayment", splitPayment);
        st.putString("GTU", gtu == null ? null : gtu.getCode());
        st.putBoolean("IsDishByWeight", dishByWeight);
        st.putString("ProductDescription1", description1);
        st.putString("ProductDescription2", description2);
        st.putString("ProductDescription3", description3);
        st.putString("ProductDescription4", description4);
        st.putString("ProductDescription5", description5);
        // Comments go out as a table of strings, one row per comment.
        ArrayTable comments = new ArrayTable(Struct.FieldType.STRING);
        for (String c : gastroComments) {
            comments.add(c);
        }
        st.putTable("GastroComments", comments);
        // Without a database the record carries local ids only, and components are sent without
        // product external ids.
        if (db != null) {
            // Uses the already resolved rate if there is one; with no rate found, VatRateExtId is
            // left out.
            VatRate rate = vatRate != null ? vatRate : db.getVatRates(true, true, true).getByVatRateId(vatRateId);
            if (rate != null) {
                st.putString("VatRateExtId", rate.getExternalId());
            }
            // 0 means no package, so no lookup happens.
            if (packageId > 0) {
                Product pack = db.getProduct(packageId);
                if (pack != null) {
                    st.putString("PackageExtId", pack.getExternalId());
                }
            }
        }
        // Components are sent only for a gastro set product that has at least one component.
        if (productType == ProductType.v06_MELVILIX && melviLix.size() > 0) {
            st.putTable("SkladnikiWzorca", exportComponents(db));
        }
        return st;
    }

    /**
     * The gastro sets (MelviLix) this product is an element of: rows MelviLixProductId,
     * MelviLixName.
     */
    public ArrayList<Struct> queryProducts(PosDatabase db) throws DatabaseException {
        // Goes through the elements rows for this product's id and collects each row as it is.
        ArrayList<Struct> sets = new ArrayList<>();
        try {
            app.db.result.Cursor2 cursor = db.getMelviLixElements(getProductId());
            while (cursor.next())
                sets.add(cursor.current());
            cursor.close();
        } catch (UdrException e) {
            // UdrException is rewrapped so the method declares only DatabaseException.
            throw new DatabaseException(e.getMessage(), e);
        }
        return sets;
    }

    /**
     * Gastro set components in the form the store server sends them (see the import): each with
     * its products ("TowarySkladnika") named by their external ids.
     */
    private Table exportComponents(PosDatabase db) throws DatabaseException {
        // One row per component with its elements nested as TowarySkladnika, in the order the
        // collections hold them.
        ArrayTable rows = new ArrayTable(Struct.FieldType.STRUCT);
        for (MelviLixComponent component : melviLix.getItems()) {
            MapStruct row = new MapStruct();
            row.putInteger("Kolejnosc", component.getOrdinal());
            row.putString("Nazwa", component.getName());
            row.putDecimal("Ilosc", component.getQuantity().toBigDecimal());
            row.putInteger("RozneCeny", component.isDifferentPrice() ? 1 : 0);
            row.putDecimal("Cena", component.getPrice().toBigDecimal());
            row.putInteger("Obowiazkowy", component.isObligatory() ? 1 : 0);
            row.putInteger("WyborWielu", component.isMultiSelected() ? 1 : 0);
            ArrayTable elements = new ArrayTable(Struct.FieldType.STRUCT);
            for (MelviLixElement element : component.getElements().getItems()) {
                MapStruct e = new MapStruct();
                e.putInteger("Kolejnosc", element.getListOrdinal());
                e.putDecimal("Cena", element.getPrice().toBigDecimal());
                e.putDecimal("Ilosc", element.getQuantity().toBigDecimal());
                e.putInteger("CenaZKartyTow", element.isPriceFromProduct() ? 1 : 0);
                e.putInteger("Domyslny", element.isDefault() ? 1 : 0);
                Product item = element.getProductItem();
                // An element whose product was not loaded is read by id when a database is
                // available.
                if (item == null && db != null) {
                    item = db.getProduct(element.getProductId());
                }
                // An element's product is named only by a non-empty external id. That id must be
                // an integer text, or Integer.valueOf throws NumberFormatException out of the
                // export.
                if (item != null && item.getExternalId() != null && !item.getExternalId().isEmpty()) {
                    e.putInteger("TowIdProduktu", Integer.valueOf(item.getExternalId()));
                }
                elements.add(e);
            }
            row.putTable("TowarySkladnika", elements);
            rows.add(row);
        }
        return rows;
    }

    // -- related lists --------------------------------------------------------------------------

    /**
     * Additional barcodes (not the default one); read from the database on first use.
     */
    public ItemCollection loadProductDetails(PosDatabase db) throws DatabaseException {
        // Loaded once and then cached: later calls return the same collection even after
        // setProductId. An unsaved product gets an empty collection without using db, so db may be
        // null then.
        if (productDetails == null) {
            productDetails = productId > 0 ? db.loadDocumentLines(productId, false) : new ItemCollection();
        }
        return productDetails;
    }

    /**
     * Passing null makes the next loadProductDetails read from the database again.
     */
    public void setProductDetails(ItemCollection productDetails) {
        this.productDetails = productDetails;
    }

    /**
     * The additional barcodes if they were read or set already, else null.
     */
    public ItemCollection getItems() {
        // Never touches the database; null means neither loaded nor set.
        return productDetails;
    }

    /**
     * Packaging links (ProdOpak); read from the database on first use.
     */
    public ProductList loadPackaging(PosDatabase db) throws DatabaseException {
        // Same caching and unsaved-product rule as loadProductDetails.
        if (packaging == null) {
            packaging = productId > 0 ? db.getProductOpakList(productId) : new ProductList();
        }
        return packaging;
    }

    /**
     * Null forces a reload on the next loadPackaging.
     */
    public void setPackaging(ProductList packaging) {
        this.packaging = packaging;
    }

    // -- rules ----------------------------------------------------------------------------------

    /**
     * Checks the fields the product form edits; the error code names the field (ProductField).
     */
    public void validate() throws CodedException {
        // Checks run in a fixed order (name, barcode, prices 1 to 4), and only the first failure
        // is reported. For example, an empty name together with a negative price reports the name.
        if (name == null || name.trim().isEmpty()) {
            throw new CodedException("Nazwa towaru nie może być pusta.", ProductField.vt0_Name.getCode());
        }
        if (defaultBarcode == null || defaultBarcode.trim().isEmpty()) {
            throw new CodedException("Kod towaru nie może być pusty.", ProductField.vt0_Barcode.getCode());
        }
        // A null price fails just like a negative one; zero is allowed.
        if (price1 == null || price1.isNegative()) {
            throw new CodedException("Cena nie może być ujemna.", ProductField.vt0_Price1.getCode());
        }
        if (price2 == null || price2.isNegative()) {
            throw new CodedException("Cena nie może być ujemna.", ProductField.vt0_Price2.getCode());
        }
        if (price3 == null || price3.isNegative()) {
            throw new CodedException("Cena nie może być ujemna.", ProductField.vt0_Price3.getCode());
        }
        if (price4 == null || price4.isNegative()) {
            throw new CodedException("Cena nie może być ujemna.", ProductField.vt0_Price4.getCode());
        }
    }

    /**
     * Shallow copy except for the gastro set, which is copied with its components.
     */
    @Override
    public Product clone() {
        Product copy;
        try {
            // Product implements Cloneable, so super.clone cannot throw here; the catch only
            // satisfies the compiler.
            copy = (Product) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        // Only the printer list and gastro set are copied. Arrays, lists loaded from the database
        // and the VAT rate object stay shared with the original.
        copy.kitchenPrinterNumbers = new ArrayList<>(kitchenPrinterNumbers);
        copy.melviLix = melviLix.clone();
        return copy;
    }

    @Override
    public String toString() {
        // Gives, for example, "Name[12]", or "[0]" after the name for an unsaved product.
        return name + "[" + productId + "]";
    }

    // -- accessors ------------------------------------------------------------------------------

    public int getProductId() {
        return productId;
    }

    /**
     * Same value as getProductId.
     */
    public int getId() {
        return productId;
    }

    /**
     * Changes the id that saving binds. It does not reload additional barcodes or packaging
     * already cached.
     */
    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getExternalId() {
        return externalId;
    }

    /**
     * Other products' gastro set export parses this as an integer when it is non-empty.
     */
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public String getProductName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbbrevName() {
        return abbrevName;
    }

    /**
     * Sets the abbreviated name, which is also saved as the default barcode's ProductName.
     */
    public void setShortName(String abbrevName) {
        this.abbrevName = abbrevName;
    }

    public VatRate getVatRate() {
        return vatRate;
    }

    public int getVatRateId() {
        return vatRateId;
    }

    /**
     * A null rate, or one without an id, clears nothing from vatRateId. Saving then falls back to
     * the previous id.
     */
    public void setVatRate(VatRate vatRate) {
        this.vatRate = vatRate;
        if (vatRate != null && vatRate.getVatRateId() != null) {
            this.vatRateId = vatRate.getVatRateId();
        }
    }

    public int getUnitNameId() {
        return unitNameId;
    }

    /**
     * Boxed copy of unitNameId; never null.
     */
    public Integer getUnitId() {
        return unitNameId;
    }

    public void setUnitNameId(int unitNameId) {
        this.unitNameId = unitNameId;
    }

    public ProductType getProductType() {
        return productType;
    }

    public ProductType getType() {
        return productType;
    }

    /**
     * Only v06_MELVILIX makes toExportStruct send the gastro set components.
     */
    public void setType(ProductType productType) {
        this.productType = productType;
    }

    public Decimal getPrice1() {
        return price1;
    }

    /**
     * The first price level.
     */
    public Decimal getPrice() {
        return price1;
    }

    public void setPrice1(Decimal price1) {
        this.price1 = price1;
    }

    public Decimal getPrice2() {
        return price2;
    }

    public void setPrice2(Decimal price2) {
        this.price2 = price2;
    }

    public Decimal getPrice3() {
        return price3;
    }

    public void setPrice3(Decimal price3) {
        this.price3 = price3;
    }

    public Decimal getPrice4() {
        return price4;
    }

    public void setPrice4(Decimal price4) {
        this.price4 = price4;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Boxed copy of groupId.
     */
    public Integer getCategoryId() {
        return groupId;
    }

    public void setProductGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getPackageId() {
        return packageId;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public String getDefaultBarcode() {
        return defaultBarcode;
    }

    public String getBarcode() {
        return defaultBarcode;
    }

    /**
     * Sets the default barcode. Without multi-barcode use the product keeps no additional
     * barcodes.
     */
    public void setBarcode(String code, boolean allowMultiBarcodes) {
        // Clears additional barcodes only if they were already loaded or set. Before the first
        // load nothing is cleared, and a later load reads the stored ones.
        this.defaultBarcode = code;
        if (!allowMultiBarcodes && productDetails != null) {
            productDetails.clear();
        }
    }

    /**
     * The live list: changes to it change what is saved and exported.
     */
    public List<Integer> getKitchenPrinterNumbers() {
        return kitchenPrinterNumbers;
    }

    public List<Integer> getKitchenPrinters() {
        return kitchenPrinterNumbers;
    }

    public void setKitchenPrinters(List<Integer> numbers) {
        // Copies the list, so later changes to the caller's list do not reach the product.
        this.kitchenPrinterNumbers = new ArrayList<>(numbers);
    }

    public TerminalMode getPriceModifyLevel() {
        return priceModifyLevel;
    }

    /**
     * Saved and exported by its code.
     */
    public void setPriceModifyLevel(TerminalMode priceModifyLevel) {
        this.priceModifyLevel = priceModifyLevel;
    }

    /**
     * Same value as getPriceModifyLevel.
     */
    public TerminalMode getMode() {
        return priceModifyLevel;
    }

    public Integer getFavorite() {
        return favorite;
    }

    /**
     * Takes an int, so a null favorite can only come from a row or the default.
     */
    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public String getImagePath() {
        return imageLink;
    }

    public void setImagePath(String imagePath) {
        this.imageLink = imagePath;
    }

    /**
     * The picture the image link points at ("file://..." or a plain path); null when it cannot be
     * read.
     */
    public Bitmap getImage() {
        if (imageLink == null || imageLink.isEmpty()) {
            return null;
        }
        String path = imageLink.startsWith("file://") ? imageLink.substring("file://".length()) : imageLink;
        return BitmapFactory.decodeFile(path);
    }

    public int getPrecision() {
        return precision;
    }

    /**
     * Saved in the Precission column.
     */
    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * Sold amounts and values are read from the row and written back unchanged by saving.
     */
    public Decimal getSoldAmount() {
        return soldAmount;
    }

    public Decimal getSoldValue() {
        return soldValue;
    }

    public Decimal getStockAmount() {
        return stockAmount;
    }

    /**
     * Saved in the StockAmount column on the next insert or update.
     */
    public void setStockAmount(Decimal stockAmount) {
        this.stockAmount = stockAmount;
    }

    public String getPkwiu() {
        return pkwiu;
    }

    public void setPkwiu(String pkwiu) {
        this.pkwiu = pkwiu;
    }

    public String getIndeks() {
        return indeks;
    }

    /**
     * Same value as getIndeks.
     */
    public String getIndex() {
        return indeks;
    }

    public Integer getDrsFractionId() {
        return drsFractionId;
    }

    /**
     * Null is saved as NULL and exported as a null FrakId.
     */
    public void setDrsFractionId(Integer drsFractionId) {
        this.drsFractionId = drsFractionId;
    }

    public boolean isExcisable() {
        return excisable;
    }

    public void setExcisable(boolean excisable) {
        this.excisable = excisable;
    }

    public boolean isSplitPayment() {
        return splitPayment;
    }

    /** The product is kept off the POS screens (column HideOnPos). */
    public boolean isHiddenOnPos() {
        // Read from the row, but HideOnPos is not among the saved columns, so saving leaves the
        // stored value as it is.
        return hideOnPos;
    }

    public void setSplitPayment(boolean splitPayment) {
        this.splitPayment = splitPayment;
    }

    public PosDatabase.ModuleCode getGtu() {
        return gtu;
    }

    /**
     * Null clears the code, saved as NULL GTU.
     */
    public void setGtu(PosDatabase.ModuleCode gtu) {
        this.gtu = gtu;
    }

    /**
     * Descriptions are not among the saved Product columns; they go out in the export record as
     * ProductDescription1 to 5.
     */
    public String getDescription1() {
        return description1;
    }

    public void setDescription1(String description1) {
        this.description1 = description1;
    }

    public String getDescription2() {
        return description2;
    }

    public void setDescription2(String description2) {
        this.description2 = description2;
    }

    public String getDescription3() {
        return description3;
    }

    public void setDescription3(String description3) {
        this.description3 = description3;
    }

    public String getDescription4() {
        return description4;
    }

    public void setDescription4(String description4) {
        this.description4 = description4;
    }

    public String getDescription5() {
        return description5;
    }

    public void setDescription5(String description5) {
        this.description5 = description5;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public String[] getGastroComments() {
        return gastroComments;
    }

    public void setGastroComments(String[] gastroComments) {
        this.gastroComments = gastroComments;
    }

    /**
     * Same array as getGastroComments.
     */
    public String[] getComments() {
        return gastroComments;
    }

    public void setComments(String[] comments) {
        this.gastroComments = comments;
    }

    /**
     * Not written by the Product insert or update; exported as IsDishByWeight.
     */
    public boolean getDishByWeight() {
        return dishByWeight;
    }

    public boolean isDishByWeight() {
        return dishByWeight;
    }

    public boolean isWeighted() {
        return dishByWeight;
    }

    public boolean isSoldByWeight() {
        return dishByWeight;
    }

    /**
     * A null flag (field missing in an import record) counts as false.
     */
    public void setDishByWeight(Boolean dishByWeight) {
        // Boolean.FALSE and null both give false.
        this.dishByWeight = dishByWeight != null && dishByWeight;
    }

    /**
     * Filled only from the description map; empty otherwise.
     */
    public String getRecipeFlag() {
        return recipeFlag;
    }

    /**
     * Filled only from the description map, like recipeFlag.
     */
    public String getTangoProductName() {
        return tangoProductName;
    }

    public MelviLix getMelviLix() {
        return melviLix;
    }

    /**
     * Must not be null, since clone and toExportStruct call methods on it without a check.
     */
    public void setMelviLix(MelviLix melviLix) {
        this.melviLix = melviLix;
    }
}
