/*
 * Models one choice group inside a set product: a named component with quantity, price and
 * selection rules, holding an ordered list of element products. The rules are the isObligatory and
 * isMultiSelected flags, stored as one Type code through ComponentType. The database constructor
 * requires the nested product table, while the user-input constructor reads only the fields
 * present; both reject two elements with the same list ordinal. addElement and removeElement
 * renumber elements, and setMultiSelected works with MelviLixElement.setDefault to trim defaults
 * when only one may be chosen.
 */
package app.catalog;

import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import app.db.result.Table;
import app.db.result.UdrException;
import decimal.Amounts;
import decimal.Decimal;
import java.util.HashMap;

public class MelviLixComponent implements Cloneable {
    private int ordinal;
    private String name;
    private Decimal quantity;
    private Decimal price;
    private boolean isObligatory;
    private boolean isMultiSelected;
    private boolean isDifferentPrice;
    private final Product product;
    private EntityList<MelviLixElement> elements;

    private int gastroElementOrdinal;

    /**
     * Stored Type codes: v0 is many and obligatory, v1 one and optional, v2 one and obligatory, v3
     * many and optional, as fromFlags and the two type tests map them.
     */
    public enum ComponentType {
        v0_MANY_OBLIG(0),
        v1_ONE(1),
        v2_ONE_OBLIG(2),
        v3_MANY(3);

        ComponentType(int value) {
	        this.value = value;
	    }

        private final int value;

	    /**
	     * Unknown codes fall back to v0_MANY_OBLIG, so a bad Type loads as multi-select and
	     * obligatory instead of failing.
	     */
	    private static ComponentType fromValue(int value)  {
            for (ComponentType t : values())
                if (t.value == value)
                    return t;
            return v0_MANY_OBLIG;
	    }

        /**
         * Inverse of isObligatoryType and isMultiSelectedType; for example, not multi-select but
         * obligatory gives v2_ONE_OBLIG.
         */
        public static ComponentType fromFlags(boolean isMultiSelected, boolean isObligatory) {
            if (!isMultiSelected && !isObligatory)
                return v1_ONE;
            else if (!isMultiSelected && isObligatory)
                return v2_ONE_OBLIG;
            else if (isMultiSelected && !isObligatory)
                return v3_MANY;
            else if (isMultiSelected && isObligatory)
                return v0_MANY_OBLIG;

            return v0_MANY_OBLIG;
	    }

        public boolean isObligatoryType() {
            switch (this) {
                case v1_ONE:
                case v3_MANY:
                    return false;
                default:
                    return true;
            }
        }

        public boolean isMultiSelectedType() {
            switch (this) {
                case v1_ONE:
                case v2_ONE_OBLIG:
                    return false;
                default:
                    return true;
            }
        }

        public int getValue() {
	        return this.value;
	    }
	}

    /**
     * Ordinal -1 marks a component not yet placed until MelviLix.addComponent renumbers.
     * isDifferentPrice starts true here, while both row constructors default it to false.
     */
    public MelviLixComponent(Product product) {
        ordinal = -1;
        name = "";
        quantity = Amounts.ONE;
        price = Amounts.ZERO;
        isObligatory = false;
        isMultiSelected = false;
        isDifferentPrice = true;

        this.product = product;
        this.elements = new EntityList<>();
    }

    /**
     * Example: Type 2 gives v2_ONE_OBLIG, so isObligatory is true and isMultiSelected false.
     * MelviLixProducts must be present, and a repeated ListOrdinal among its rows throws
     * UdrException naming the component, product id and ordinal.
     */
    public MelviLixComponent(Struct st, Product product) throws UdrException {
        this.ordinal = st.getInteger("Ordinal");
        this.name = st.getString("Name"); 
        this.quantity = Amounts.fromDecimal(st.getBigDecimal("Quantity"));
        this.price = Amounts.fromDecimal(st.getBigDecimal("Price"));
        this.product = product;
        ComponentType type = ComponentType.fromValue(st.getInteger("Type"));
        this.isObligatory = type.isObligatoryType();
        this.isMultiSelected = type.isMultiSelectedType();
        this.elements = new EntityList();

        Table t = st.getTable("MelviLixProducts");
        for (int i = 0; i < t.getCount(); i++) {
            Struct row = (Struct) t.getRow(i);
            MelviLixElement element = new MelviLixElement(row, this);       
            if (containsOrdinal(elements, element.getListOrdinal())) { 
                String msg = String.format("(3) Błąd w strukturze UDR zestawu. Składnik: %s, Produkt: %s - brak unikalnej kolejności produktu (kolejnosc=%d)", 
                        getName(), element.getProductId(), element.getListOrdinal());
                throw new UdrException(msg);
            }
            elements.add(element);
        }

        // isDifferentPrice is true only when the column exists and equals 1; without a
        // GastroElementOrdinal column the value is 0.
        Integer isDifferentPrice2 = st.hasField("isDifferentPrice") ? st.getInteger("isDifferentPrice") : null;
        this.isDifferentPrice = isDifferentPrice2 != null && (isDifferentPrice2 == 1);
        Integer gastroElementOrdinal2 = st.hasField("GastroElementOrdinal") ? st.getInteger("GastroElementOrdinal") : null;
        this.gastroElementOrdinal = gastroElementOrdinal2 != null ? gastroElementOrdinal2 : 0;
    }

    /**
     * Each field is set only when it is present and non-null, so missing ones keep Java defaults:
     * ordinal 0, name, quantity and price null, flags false. Keys are lower camel case, unlike the
     * database constructor.
     */
    public MelviLixComponent(Struct st, Product product, boolean isUserInput) throws UdrException {
        this.product = product;

        if (st.hasField("Ordinal") && st.getValue2("Ordinal") != null)
            this.ordinal = st.getInteger("Ordinal");

        if (st.hasField("name") && st.getValue2("name") != null)
            this.name = st.getString("name");

        if (st.hasField("quantity") && st.getValue2("quantity") != null)
            this.quantity = Amounts.fromDecimal(st.getBigDecimal("quantity"));

        if (st.hasField("price") && st.getValue2("price") != null)
            this.price = Amounts.fromDecimal(st.getBigDecimal("price"));

        if (st.hasField("isObligatory") && st.getValue2("isObligatory") != null)
            this.isObligatory = st.getBoolean("isObligatory");

        if (st.hasField("isMultiSelected") && st.getValue2("isMultiSelected") != null)
            this.isMultiSelected = st.getBoolean("isMultiSelected");

        if (st.hasField("isDifferentPrice") && st.getValue2("isDifferentPrice") != null)
            this.isDifferentPrice = st.getBoolean("isDifferentPrice");

        if (st.hasField("gastroElementOrdinal") && st.getValue2("gastroElementOrdinal") != null)
            this.gastroElementOrdinal = st.getInteger("gastroElementOrdinal");

        // Without MelviLixProducts, elements stays null, so getElements, addElement and clone
        // need it present.
        if (st.hasField("MelviLixProducts") && st.getValue2("MelviLixProducts") != null) {
            Table t = st.getTable("MelviLixProducts");
            elements = new EntityList();
            for (int i = 0; i < t.getCount(); i++) {
                Struct row = (Struct) t.getRow(i);
                MelviLixElement element = new MelviLixElement(row, this, true);       
                if (containsOrdinal(elements, element.getListOrdinal())) {
                    String msg = String.format("(2) Błąd w strukturze UDR zestawu. Składnik: %s, Produkt: %s - brak unikalnej kolejności produktu (kolejnosc=%d)", 
                        getName(), element.getProductId(), element.getListOrdinal());
                    throw new UdrException(msg);
                }
                elements.add(element);
            }
        }
    }

    /**
     * Linear scan, so loading n elements costs about n squared comparisons.
     */
    private boolean containsOrdinal(EntityList<MelviLixElement> elements, int listOrdinal) {
        for (MelviLixElement item : elements.getItems())
            if (item.getListOrdinal() == listOrdinal)
                return true;
        return false;
    }

    public static HashMap<String, FieldType> fieldTypes() {
        HashMap<String, FieldType> fields = new HashMap<String, FieldType>();
        fields.put("Ordinal", FieldType.INTEGER);
        fields.put("Name", FieldType.STRING);
        fields.put("Quantity", FieldType.BIGDECIMAL);
        fields.put("Price", FieldType.BIGDECIMAL);
        fields.put("Type", FieldType.INTEGER);
        fields.put("IsDifferentPrice", FieldType.INTEGER);
        fields.put("GastroElementOrdinal", FieldType.INTEGER);
        return fields;
    }

    /**
     * Rewrites listOrdinal to each element's position; after removing the first of three elements,
     * the others become 0 and 1.
     */
    private void renumber() {
        for (int i = 0; i < elements.size(); i++)
            elements.get(i).setListOrdinal(i);
    }

    /**
     * The element takes the product's price and id, and renumbering gives it ordinal size-1.
     */
    public void addElement(Product productItem) {
        MelviLixElement elem = new MelviLixElement(this, productItem);
        elements.add(elem);
        renumber();
    }

    @Override
    public MelviLixComponent clone() {
        MelviLixComponent r = null;
        try {
            r = (MelviLixComponent)super.clone();
        }
        catch (CloneNotSupportedException e) {}
        r.elements = new EntityList<>();
        for (MelviLixElement x : this.elements.getItems())
            r.elements.add(x.copyFor(r));
        return r;
    }

    public int getGastroElementOrdinal() {
        return this.gastroElementOrdinal;
    }

    public java.util.List<MelviLixElement> getItems() {
        return elements.getItems();
    }

    public int size() {
        return elements.size();
    }

    public EntityList<MelviLixElement> getElements() {
        return this.elements;
    }

    public String getName() {
        return this.name;
    }

    public int getOrdinal() {
        return this.ordinal;
    }

    public Product getProduct() {
        return this.product;
    }

    public Decimal getPrice() {
        return this.price;
    }

    public Decimal getQuantity() {
        return this.quantity;
    }

    public boolean isDifferentPrice() {
        return this.isDifferentPrice;
    }

    public boolean isMultiSelected() {
        return this.isMultiSelected;
    }

    public boolean isObligatory() {
        return this.isObligatory;
    }

    public void removeElement(MelviLixElement element) {
        elements.remove(element);
        renumber();
    }

    public void setDifferentPrice(boolean isDifferentPrice) {
        this.isDifferentPrice = isDifferentPrice;
    }

    /**
     * When switching to single selection, keeps the first default element in list order and clears
     * the rest. It returns true only if two or more defaults were found. Example: defaults at
     * positions 0, 2 and 3 give c = 3, so 0 stays default and 2 and 3 are cleared. Switching to
     * multi-select changes no element and returns false.
     */
    public boolean setMultiSelected(boolean isMultiSelected) {
        int c = 0;
        this.isMultiSelected = isMultiSelected;
        if (!isMultiSelected) {
            int i = 0;
            for (MelviLixElement x : elements.getItems())
                if (x.isDefault())
                    c++;
            if (c > 1) 
                for (MelviLixElement x : elements.getItems())
                    if (x.isDefault())
                        if (i == 0)
                            i++;
                        else
                            x.setDefault(false);
        }

        return (c > 1);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObligatory(boolean isObligatory) {
        this.isObligatory = isObligatory;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public void setPrice(Decimal price) {
        this.price = price;
    }
}
