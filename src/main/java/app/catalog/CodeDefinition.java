/*
 * Describes a barcode layout made of ordered, fixed-width elements, and decodes a scanned code
 * into a product code and a price. Each element's slice starts where the previous one ends, so the
 * order of components sets every offset. Rows arrive through the Struct constructor, which uses
 * English column names, or through loadFields, which reads Polish-named columns and the nested
 * element table. fieldTypes, toParams and the two SQL builders all use the English names.
 */
package app.catalog;

import app.db.DatabaseException;
import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import app.db.result.Table;
import app.filter.Filter;
import datetime.CalendarDate;
import datetime.DateUtils;
import decimal.Amounts;
import decimal.Decimal;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CodeDefinition implements Cloneable, SqlRecord {
    private int codeDefId;
    private String name;
    private boolean isActive;
    private CodeDefinitionType type;
    private CalendarDate dateFrom;
    private CalendarDate dateTo;
    private String externalId;
    private String externalCentrId;
    private CalendarDate lastUpdate;
    private CodeElementList components;

    /**
     * Created once per instance; its where clause reads the id each time it is called, so it
     * follows later setId calls.
     */
    public final Filter filter = new CodeDefinitionFilter();

    public enum CodeDefinitionType {
        Product(0);
 
        private int value;

        private CodeDefinitionType(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants; any value other than 0 throws a checked Exception
         * whose message carries the value, and loadFields passes it on to its caller.
         */
        static CodeDefinitionType fromValue(int elem) throws Exception {
            for (CodeDefinitionType p: CodeDefinitionType.values())
                if (p.value == elem)
                    return p;
            throw new Exception(String.format("ECodeDefinitionType(%s)", elem));
        }

        public int getValue() {
            return value;
        }
    }

    public CodeDefinition()  {
        this.codeDefId = 0;
        this.name = "";
        this.isActive = true;
        this.type = CodeDefinitionType.Product;
        this.dateFrom = null;
        this.dateTo = null;
        this.externalId = "";
        this.externalCentrId = "";
        this.lastUpdate = null;
        this.components = new CodeElementList();
    }

    /**
     * codeDefId is 0 when the row has no CodeDefId column, and type is always Product whatever the
     * row holds. Null DateFrom or DateTo values leave those fields null, and components start
     * empty because the row's elements are not read.
     */
    public CodeDefinition(Struct st) {
        this.codeDefId = st.hasField("CodeDefId") ? (int) st.getInteger("CodeDefId") : 0;
        this.name = st.getString("Name");
        this.isActive = st.getBoolean("IsActive");
        this.type = CodeDefinitionType.Product;
        if (st.getDate("DateFrom") != null) {
            this.dateFrom = DateUtils.fromDate(st.getDate("DateFrom"));
        }
        if (st.getDate("DateTo") != null) {
            this.dateTo = DateUtils.fromDate(st.getDate("DateTo"));
        }
        this.externalId = st.getString("ExternalId");
        this.externalCentrId = st.getString("ExternalCentrId");
        this.lastUpdate = DateUtils.fromDate(st.getDate("LastUpdate"));
        this.components = new CodeElementList();
    }

    public static HashMap<String, FieldType> fieldTypes() {
        HashMap<String, FieldType> fields = new HashMap<>();
        fields.put("CodeDefId", FieldType.INTEGER);
        fields.put("Name", FieldType.STRING);
        fields.put("IsActive", FieldType.BOOLEAN);
        fields.put("Type", FieldType.INTEGER);
        fields.put("DateFrom", FieldType.DATE);
        fields.put("DateTo", FieldType.DATE);
        fields.put("ExternalId", FieldType.STRING);
        fields.put("ExternalCentrId", FieldType.STRING);
        fields.put("LastUpdate", FieldType.DATE);
        return fields;
    }

    /**
     * Returns null when the code length differs from the sum of the element lengths, or when any
     * CharsConstant slice differs from its text. Otherwise it returns the first ProductCode slice
     * (empty if there is none) and the first price slice (zero if there is none). Example:
     * CharsConstant "29" (2), ProductCode (5) and PriceGr (5) with code "291234500450" give
     * product code "12345" and price 00450 moved two places left, which is 4.50.
     */
    public CodeDefinitionList.BarcodeValue decodeBarcode(String Code) {
        String productCode = "";
        int totalLength = getTotalLength();
        // Checking the length first keeps every substring below in bounds, because no slice can
        // end past the total length.
        if (Code.length() != totalLength) {
            return null;
        }
        int start = 0;
        for (int i = 0; i < components.size(); i++) {
            CodeDefinitionElement el = components.get(i);
            if (el.getType() == CodeDefinitionElement.ElementType.CharsConstant) {
                String substring = Code.substring(start, start + el.getCodeLength());
                if (substring.compareTo(el.getTextValue()) != 0) {
                    return null;
                }
            }
        // The offset advances for every element, constant or not, so each constant is compared at
        // its own position in the code.
        start += el.getCodeLength();
        }
        start = 0;
        for (int i = 0; i < components.size(); i++) {
            CodeDefinitionElement el = components.get(i);
            if (el.getType() == CodeDefinitionElement.ElementType.ProductCode) {
                productCode = Code.substring(start, start + el.getCodeLength());
                break;
            }
            start += el.getCodeLength();
        }

        start = 0;
        Decimal price = Amounts.ZERO;
        for (int i = 0; i < components.size(); i++) {
            CodeDefinitionElement el = components.get(i);
            // PriceGr holds the amount in hundredths, so the decimal point moves two places left;
            // PriceZl is taken as the whole amount. Whichever of the two comes first in the list
            // is used.
            if (el.getType() == CodeDefinitionElement.ElementType.PriceGr) {
               String priceString = Code.substring(start, start + el.getCodeLength());
               price = Amounts.parse(priceString).movePoint(-2);
               break;
            } else if (el.getType() == CodeDefinitionElement.ElementType.PriceZl) {
                String priceString = Code.substring(start, start + el.getCodeLength());
                price = Amounts.parse(priceString);
                break;
            }
            start += el.getCodeLength();
        }
        return (new CodeDefinitionList.BarcodeValue(price, productCode));
    }

    /**
     * codeDefId is left unchanged. aktywny must equal 1 for the definition to be active, and typ
     * goes through fromValue, which may throw. dkid and centrdkid are truncated to int and stored
     * as text, and a null centrdkid or date keeps the current value. Elements are appended to
     * components rather than replacing them, and each is loaded with this definition as its owner.
     */
    public void loadFields(Struct st) throws Exception {
        this.name = st.getString("nazwa");
        this.isActive = (st.getInteger("aktywny") == 1);
        this.type = CodeDefinitionType.fromValue((int)st.getInteger("typ"));
        Date d = st.getDate("dataod");
        Date d2 = st.getDate("datado");
        if (d != null)
            this.dateFrom = DateUtils.fromDate(d);
        if (d2 != null)
            this.dateTo = DateUtils.fromDate(d2);
        this.externalId = Integer.toString(st.getBigDecimal("dkid").intValue());
        BigDecimal dd = st.getBigDecimal("centrdkid");
        if (dd != null)
            this.externalCentrId = Integer.toString(dd.intValue());
        this.lastUpdate = DateUtils.fromDate(st.getDate("zmiana"));
        if (st.hasField("skladnikdefinicjikodu")) {
            Table t = st.getTable("skladnikdefinicjikodu");
            for (int i = 0; i < t.getCount(); i++) {
                Struct row = (Struct) t.getRow(i);
                CodeDefinitionElement x = new CodeDefinitionElement();
                x.load(row, this);
                this.components.add(x);
            }
        }
    }

    public int getCodeDefId() {
        return this.codeDefId;
    }

    public CalendarDate getDateFrom() {
        return this.dateFrom;
    }

    public CalendarDate getDateTo() {
        return this.dateTo;
    }

    public CodeElementList getComponents() {
        return this.components;
    }

    @Override
    public int getId() {
        return this.codeDefId;
    }

    public String getExternalCentrId() {
        return this.externalCentrId;
    }

    public String getExternalId() {
        return this.externalId;
    }

    @Override
    public void setId(int id) {
        this.codeDefId = id;
    }

    @Override
    public String buildUpdateSql() {
        return "UPDATE CodeDefinition SET Name = :Name, IsActive = :IsActive, Type = :Type, DateFrom = :DateFrom, DateTo = :DateTo, ExternalId = :ExternalId, ExternalCentrId = :ExternalCentrId, LastUpdate = GETDATE() WHERE CodeDefId = :CodeDefId";
    }

    public CalendarDate getLastUpdate() {
        return this.lastUpdate;
    }

    @Override
    public ArrayList<NamedValue> toParams() {
        ArrayList<NamedValue> r = new ArrayList<>();
        r.add(ValueFactory.createIntValue("CodeDefId", codeDefId));
        r.add(ValueFactory.createString("Name", name));
        r.add(ValueFactory.createIntValue("IsActive", isActive ? 1 : 0));
        r.add(ValueFactory.createIntValue("Type", type.getValue()));
        r.add(ValueFactory.createTimestamp("DateFrom", dateFrom));
        r.add(ValueFactory.createTimestamp("DateTo", dateTo));
        r.add(ValueFactory.createString("ExternalId", externalId));
        r.add(ValueFactory.createString("ExternalCentrId", externalCentrId));
        return r;
    }

    /**
     * Sum of every element's code length. A definition with no elements gives 0, and decodeBarcode
     * then accepts only an empty code, returning zero and an empty product code.
     */
    public int getTotalLength() {
        int t = 0;
        for (CodeDefinitionElement x : components.getItems())
            t += x.getCodeLength();
        return t;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String buildInsertSql(boolean insertId) {
        return "INSERT INTO CodeDefinition (" + (insertId ? "CodeDefId, " : "") + "Name, IsActive, Type, DateFrom, DateTo, ExternalId, ExternalCentrId, LastUpdate) VALUES (" + (insertId ? ":CodeDefId, " : "") + ":Name, :IsActive, :Type, :DateFrom, :DateTo, :ExternalId, :ExternalCentrId, GETDATE())";
    }

    public CodeDefinitionType getType() {
        return this.type;
    }

    public boolean isActive() {
        return this.isActive;
    }

    public void writeElements(PosDatabase posDatabase) throws DatabaseException {
        for (CodeDefinitionElement x : components.getItems())
            posDatabase.countByCategory(x, false);
    }

    /**
     * Copies every field except codeDefId. The element objects are shared with the source, not
     * copied, and each is re-pointed at this definition. Clearing first keeps earlier elements
     * from remaining alongside them.
     */
    public void copyFrom(CodeDefinition source) {
        this.name = source.getName();
        this.isActive = source.isActive();
        this.type = source.getType();
        this.dateFrom = source.getDateFrom();
        this.dateTo = source.getDateTo();
        this.externalId = source.getExternalId();
        this.externalCentrId = source.getExternalCentrId();
        this.lastUpdate = source.getLastUpdate();
        this.components.clear();
        this.components.getItems().addAll(source.getComponents().getItems());
        for (CodeDefinitionElement x : this.components.getItems())
            x.setCodeDef(this);
    }

    /**
     * The clause starts with AND so it can extend an existing WHERE condition. The id is written
     * into the text, so getParameters returns none.
     */
    private class CodeDefinitionFilter implements Filter {
        @Override
        public NamedValue[] getParameters() {
            return new NamedValue[] {};
        }

        @Override
        public FilterField getField() {
            return null;
        }

        @Override
        public String getWhereClause() {
            return " AND CodeDefId=" + CodeDefinition.this.getId();
        }

        @Override
        public Object getValue() {
            return null;
        }
    }

}
