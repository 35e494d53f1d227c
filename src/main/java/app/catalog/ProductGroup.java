/*
 * Models one product group row. It is built from a database record and tolerates absent optional
 * columns, and it can be written back as named parameters for the INSERT and UPDATE statements it
 * builds, or as a shorter export record. Groups form a tree through a parent reference and a
 * children list, which addChild and setParent keep in step, and item counts can be summed over a
 * whole subtree. Optional flags default to false, and a customer age of -1 means no age limit.
 */
package app.catalog;

import app.db.PosDatabase;
import app.db.param.NamedValue;
import app.db.param.ValueFactory;
import app.db.result.Identifier;
import app.db.result.MapStruct;
import app.db.result.Struct;
import app.model.NamedEntity;
import java.util.ArrayList;
import java.util.HashMap;

public class ProductGroup implements Cloneable, NamedEntity {
    private ProductGroup parent = null;
    private int groupId;
    private boolean active;
    private String externalId;
    private String name;
    private int itemCount;
    private boolean hiddenOnPanels;
    private boolean hiddenOnBiller;
    private boolean quantityRequired;
    private boolean weightRequired;
    private int customerAge;
    private boolean isExisable;
    /**
     * Only the record constructor creates this list; the no-argument constructor leaves it null,
     * so tree methods need a group built from a record.
     */
    private ArrayList<ProductGroup> children;
    private boolean serialNumberRequired;

    public ProductGroup() {
        this.groupId = -1;
        this.active = true;
        this.externalId = "";
        this.name = "";
        this.itemCount = 0;
        this.hiddenOnPanels = false;
        this.hiddenOnBiller = false;
        this.quantityRequired = false;
        this.weightRequired = false;
        this.customerAge = -1;
        this.isExisable = false;
    }

    /**
     * Name, GroupId, ItemCount, IsActive and ExternalId are read unconditionally. Every other
     * column is optional, and a missing column or a null value gives false, except for
     * HiddenOnBiller and CustomerAge, which are handled below.
     */
    public ProductGroup(Struct record) {
        this.name = record.getString("Name");
        this.groupId = record.getInteger("GroupId");
        this.itemCount = record.getInteger("ItemCount");
        this.active = record.getBoolean("IsActive");
        this.externalId = record.getString("ExternalId");
        this.children = new ArrayList();
        if (record.hasField("HiddenOnPanels")) {
            Boolean b = record.getBoolean("HiddenOnPanels");
            this.hiddenOnPanels = b == null ? false : b.booleanValue();
        } else {
            this.hiddenOnPanels = false;
        }

        // without its own column, the biller follows the panels setting
        if (record.hasField("HiddenOnBiller")) {
            Boolean b = record.getBoolean("HiddenOnBiller");
            this.hiddenOnBiller = b == null ? false : b.booleanValue();
        } else {
            this.hiddenOnBiller = this.hiddenOnPanels;
        }

        if (record.hasField("QuantityRequired")) {
            Boolean b = record.getBoolean("QuantityRequired");
            this.quantityRequired = b == null ? false : b.booleanValue();
        } else {
            this.quantityRequired = false;
        }

        if (record.hasField("WeightRequired")) {
            Boolean b = record.getBoolean("WeightRequired");
            this.weightRequired = b == null ? false : b.booleanValue();
        } else {
            this.weightRequired = false;
        }

        // A missing column or a null value keeps -1, the no-limit marker that toParameters later
        // writes as NULL.
        int age = -1;
        if (record.hasField("CustomerAge")) {
            Integer value = record.getInteger("CustomerAge");
            if (value != null) {
                age = value;
            }
        }
        this.customerAge = age;
        if (record.hasField("SerialNumberRequired")) {
            Boolean b = record.getBoolean("SerialNumberRequired");
            this.serialNumberRequired = b == null ? false : b.booleanValue();
        } else {
            this.serialNumberRequired = false;
        }

        if (record.hasField("IsExisable")) {
            Boolean b = record.getBoolean("IsExisable");
            this.isExisable = b == null ? false : b.booleanValue();
        } else {
            this.isExisable = false;
        }
    }

    /**
     * Adds the given group's own count to the recursive total of every descendant. For example, a
     * group with 3 items whose two children hold 2 and 5, with no grandchildren, gives 10. Callers
     * pass the group itself, so parent and this are the same object.
     */
    private int countItems(ProductGroup parent) {
        int sum = parent.itemCount;
        for (ProductGroup child : this.children) {
            sum += child.countItems(child);
        }

        return sum;
    }

    /**
     * Gives the column names and types that the record constructor reads; a new map is built on
     * each call.
     */
    public static HashMap<String, Struct.FieldType> getFieldTypes() {
        HashMap<String, Struct.FieldType> types = new HashMap();
        types.put("GroupId", Struct.FieldType.INTEGER);
        types.put("Name", Struct.FieldType.STRING);
        types.put("IsActive", Struct.FieldType.BOOLEAN);
        types.put("ExternalId", Struct.FieldType.STRING);
        types.put("ItemCount", Struct.FieldType.INTEGER);
        types.put("HiddenOnPanels", Struct.FieldType.BOOLEAN);
        types.put("HiddenOnBiller", Struct.FieldType.BOOLEAN);
        types.put("QuantityRequired", Struct.FieldType.BOOLEAN);
        types.put("WeightRequired", Struct.FieldType.BOOLEAN);
        types.put("SerialNumberRequired", Struct.FieldType.BOOLEAN);
        types.put("CustomerAge", Struct.FieldType.INTEGER);
        types.put("IsExisable", Struct.FieldType.BOOLEAN);
        return types;
    }

    /**
     * Links both directions but, unlike setParent, does not remove the child from a previous
     * parent's list.
     */
    void addChild(ProductGroup child) {
        this.children.add(child);
        child.parent = this;
    }

    @Override
    public String getDescription() {
        // A null external id is replaced by "-1" in the field itself, so this getter also changes
        // state and later getExternalId calls return "-1".
        if (this.externalId == null) {
            this.externalId = "-1";
        }

        return this.externalId;
    }

    @Override
    public ProductGroup clone() {
        ProductGroup copy;
        try {
            // Object.clone makes a shallow copy: the copy shares this group's children list and
            // parent rather than getting its own.
            copy = (ProductGroup)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            copy = null;
        }

        return copy;
    }

    public ArrayList<ProductGroup> getChildren() {
        return this.children;
    }

    public String getExternalId() {
        return this.externalId;
    }

    @Override
    public Identifier getId() {
        return null;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public int getGroupId() {
        return this.groupId;
    }

    /**
     * true sums over the whole subtree through countItems; false returns only this group's own
     * count.
     */
    public int getItemCount(boolean inclSubgroups) {
        return inclSubgroups ? this.countItems(this) : this.itemCount;
    }

    public ProductGroup getParent() {
        return this.parent;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isExisable() {
        return this.isExisable;
    }

    public boolean isHiddenOnBiller() {
        return this.hiddenOnBiller;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setExisable(boolean exisable) {
        this.isExisable = exisable;
    }

    public void setExternalId(String value) {
        this.externalId = value;
    }

    public void setGroupId(int value) {
        this.groupId = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    /**
     * Detaches from the old parent's list before attaching, so parent and children stay
     * consistent, and passing null only detaches. Setting the same parent again removes and
     * re-adds the group, moving it to the end of that list.
     */
    public void setParent(ProductGroup newParent) {
        if (this.parent != null) {
            this.parent.children.remove(this);
        }

        this.parent = newParent;
        if (newParent != null) {
            newParent.children.add(this);
        }

    }

    /**
     * When the flag is true the GroupId column and its parameter are included, so the caller's
     * groupId is stored; when false both are left out. The server's GETDATE() fills Creation and
     * LastUpdate. The placeholder names match those produced by toParameters.
     */
    public String buildInsertSql(boolean groupIdAutogenerated) {
        return "INSERT INTO ProductGroup (" + (groupIdAutogenerated ? "GroupId, " : "") + "IsActive, Name, ExternalId, HiddenOnPanels, HiddenOnBiller, QuantityRequired, WeightRequired, SerialNumberRequired, IsExisable, CustomerAge, Creation, LastUpdate) VALUES (" + (groupIdAutogenerated ? ":GroupId, " : "") + ":IsActive, :Name, :ExternalId, :HiddenOnPanels, :HiddenOnBiller, :QuantityRequired, :WeightRequired, :SerialNumberRequired, :IsExisable, :CustomerAge, GETDATE(), GETDATE())";
    }

    @Override
    public String toString() {
        return this.name + "[" + this.groupId + "]";
    }

    /**
     * Booleans become 1 or 0. GroupId is always included, since the UPDATE statement needs it for
     * its WHERE clause.
     */
    public ArrayList<NamedValue> toParameters() {
        ArrayList<NamedValue> fields = new ArrayList();
        fields.add(ValueFactory.createIntValue("GroupId", this.groupId));
        fields.add(ValueFactory.createString("Name", this.name));
        fields.add(ValueFactory.createIntValue("IsActive", this.active ? 1 : 0));
        fields.add(ValueFactory.createString("ExternalId", this.externalId));
        fields.add(ValueFactory.createIntValue("HiddenOnPanels", this.hiddenOnPanels ? 1 : 0));
        fields.add(ValueFactory.createIntValue("HiddenOnBiller", this.hiddenOnBiller ? 1 : 0));
        fields.add(ValueFactory.createIntValue("QuantityRequired", this.quantityRequired ? 1 : 0));
        fields.add(ValueFactory.createIntValue("WeightRequired", this.weightRequired ? 1 : 0));
        fields.add(ValueFactory.createIntValue("SerialNumberRequired", this.serialNumberRequired ? 1 : 0));
        fields.add(ValueFactory.createIntValue("IsExisable", this.isExisable ? 1 : 0));
        // -1 means no age limit and is stored as NULL
        fields.add(ValueFactory.createIntegerValue("CustomerAge", this.customerAge == -1 ? null : this.customerAge));
        
        return fields;
    }

    /**
     * Rewrites every stored column except Creation and finds the row by :GroupId; bind it with the
     * values from toParameters.
     */
    public String buildUpdateSql() {
        return "UPDATE ProductGroup SET IsActive = :IsActive, Name = :Name, ExternalId = :ExternalId, HiddenOnPanels = :HiddenOnPanels, HiddenOnBiller = :HiddenOnBiller, QuantityRequired = :QuantityRequired, WeightRequired = :WeightRequired, SerialNumberRequired = :SerialNumberRequired, IsExisable = :IsExisable, CustomerAge = :CustomerAge, LastUpdate = GETDATE() WHERE GroupId = :GroupId";
    }

    /**
     * The export carries only the id, external id, active flag, name, both hidden flags and
     * IsExisable. The name is cut to its first 40 characters, so a 45-character name keeps
     * characters 0 to 39. IsExisable is put as a Boolean, while the other flags are 0/1 integers.
     */
    public Struct toExportStruct(PosDatabase db) {
        MapStruct record = new MapStruct();
        record.putInteger("GroupId", Integer.valueOf(this.groupId));
        record.putString("ExternalId", this.externalId);
        record.putInteger("IsActive", Integer.valueOf(this.active ? 1 : 0));
        record.putString("Name", this.name.length() > 40 ? this.name.substring(0, 40) : this.name);
        record.putInteger("HiddenOnPanels", Integer.valueOf(this.hiddenOnPanels ? 1 : 0));
        record.putInteger("HiddenOnBiller", Integer.valueOf(this.hiddenOnBiller ? 1 : 0));
        record.putBoolean("IsExisable", Boolean.valueOf(this.isExisable));
        return record;
    }
}
