/*
 * Represents one product offered inside a component, with its list position, price, quantity and
 * default flag, and a back reference to the parent component. The product itself may come with the
 * row or be attached later by MelviLix.resolvePrices through setProductItem. getEffectivePrice
 * prefers that product's price over the stored productPrice. setDefault reads the parent's
 * multi-select flag and element list to keep a single default when only one may be chosen.
 */
package app.catalog;

import app.db.result.Struct;
import app.db.result.Struct.FieldType;
import app.db.result.UdrException;
import decimal.Amounts;
import decimal.Decimal;
import java.math.BigDecimal;
import java.util.HashMap;

public class MelviLixElement implements Cloneable {
    private Product productItem;
    private int listOrdinal;
    private Decimal price;
    private Decimal productPrice;
    private Decimal quantity;
    private boolean isDefault;
    private boolean isPriceFromProduct;
    private int productId;
    private MelviLixComponent parent;

    /**
     * Takes the price and id from the given product and keeps the product itself. listOrdinal
     * stays -1 until the parent renumbers, which addElement does right after.
     */
    MelviLixElement(MelviLixComponent parent, Product product) {
        this.productItem = null;
        this.listOrdinal = -1;
        this.price = product.getPrice1();
        this.productPrice = null;
        this.quantity = Amounts.ONE;
        this.isDefault = false;
        this.parent = parent;
        this.productId = product.getProductId();
        this.isPriceFromProduct = true;
        this.productItem = product;
    }

    /**
     * IsDefault and ispricefromproduct are true only when present and equal to 1, and ProductPrice
     * stays null when absent. A nested productItem struct, when present, becomes a Product, so
     * resolvePrices skips this element.
     */
    MelviLixElement(Struct st, MelviLixComponent parent) throws UdrException {
        this.productItem = null;
        this.listOrdinal = st.getInteger("ListOrdinal");
        this.price = Amounts.fromDecimal(st.getBigDecimal("Price"));
        this.quantity = Amounts.fromDecimal(st.getBigDecimal("Quantity"));
        this.productId = st.getInteger("ElementProductId");
        Integer isDefault2 = st.hasField("IsDefault") ? st.getInteger("IsDefault") : null;
        this.isDefault = isDefault2 != null && isDefault2 == 1;
        this.parent = parent;
        Integer isPriceFromProduct2 = st.hasField("ispricefromproduct") ? st.getInteger("ispricefromproduct") : null;
        this.isPriceFromProduct = isPriceFromProduct2 != null && isPriceFromProduct2 == 1;
        BigDecimal price2 = st.hasField("ProductPrice") ? st.getBigDecimal("ProductPrice") : null;
        this.productPrice = price2 != null ? Amounts.fromDecimal(price2) : null;

        if (st.hasField("productItem") && st.getValue2("productItem") != null) {
            this.productItem = new Product(st.getStruct("productItem"), true);
        }
    }

    /**
     * With isUserInput false, only productItem is set, so parent stays null and every other field
     * keeps its Java default. With true, each field is read only when it is present and non-null.
     */
    MelviLixElement(Struct st, MelviLixComponent parent, boolean isUserInput) throws UdrException {
        this.productItem = null;
        if (isUserInput) {
            if (st.hasField("listOrdinal") && st.getValue2("listOrdinal") != null)
                this.listOrdinal = st.getInteger("listOrdinal");
            if (st.hasField("price") && st.getValue2("price") != null)
                this.price = Amounts.fromDecimal(st.getBigDecimal("price"));
            if (st.hasField("productPrice") && st.getValue2("productPrice") != null)
                this.productPrice = Amounts.fromDecimal(st.getBigDecimal("productPrice"));
            if (st.hasField("isPriceFromProduct") && st.getValue2("isPriceFromProduct") != null)
                this.isPriceFromProduct = st.getBoolean("isPriceFromProduct");
            if (st.hasField("quantity") && st.getValue2("quantity") != null)
                this.quantity = Amounts.fromDecimal(st.getBigDecimal("quantity"));
            if (st.hasField("isDefault") && st.getValue2("isDefault") != null)
                this.isDefault = st.getBoolean("isDefault");
            if (st.hasField("productId") && st.getValue2("productId") != null)
                this.productId = st.getInteger("productId");

            if (st.hasField("productItem") && st.getValue2("productItem") != null)
                this.productItem = new Product(st.getStruct("productItem"), true);
            this.parent = parent;
        }
    }

    public static HashMap<String, FieldType> fieldTypes() {
        HashMap<String, FieldType> fields = new HashMap<>();
        fields.put("ListOrdinal", FieldType.INTEGER);
        fields.put("Price", FieldType.BIGDECIMAL);
        fields.put("Quantity", FieldType.BIGDECIMAL);
        fields.put("ElementProductId", FieldType.INTEGER);
        fields.put("IsDefault", FieldType.INTEGER);
        fields.put("IsPriceFromProduct", FieldType.INTEGER);
        fields.put("ProductPrice", FieldType.BIGDECIMAL);
        return fields;
    }

    /**
     * Shallow copy that shares the product and Decimal values with this element; only the parent
     * is replaced, so the copy belongs to the new component.
     */
    public MelviLixElement copyFor(MelviLixComponent parent) {
        MelviLixElement r = null;
        try {
            r = (MelviLixElement)super.clone();
        }
        catch (CloneNotSupportedException e) { }

        r.parent = parent;
        return r;
    }

    public int getListOrdinal() {
        return this.listOrdinal;
    }

    public MelviLixComponent getParent() {
        return this.parent;
    }

    public Decimal getPrice() {
        return this.price;
    }

    public int getProductId() {
        return this.productId;
    }

    public Product getProductItem() {
        if (this.productItem != null)
            return this.productItem;
        else
            return null;
    }

    /**
     * Returns null when no product is attached and productPrice was not loaded.
     */
    public Decimal getEffectivePrice() {
        Product synthProduct = this.productItem;
        return synthProduct != null ? synthProduct.getPrice1() : this.productPrice;
    }

    public Decimal getQuantity() {
        return this.quantity;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public boolean isPriceFromProduct() {
        return this.isPriceFromProduct;
    }

    /**
     * The parent is read only when setting true. In single-select mode every other default element
     * is cleared, and the result is true if any was cleared. Clearing calls setDefault(false),
     * which does not touch the parent again.
     */
    public boolean setDefault(boolean isDefault) {
        this.isDefault = isDefault;
        boolean Result = false;
        if (isDefault && !this.parent.isMultiSelected())
            for (MelviLixElement x : this.parent.getElements().getItems())
                if (x.isDefault() && x != this) {
                    x.setDefault(false);
                    Result = true;
                }
        return Result;
    }

    public void setListOrdinal(int listOrdinal) {
        this.listOrdinal = listOrdinal;
    }

    public void setPrice(Decimal price) {
        this.price = price;
    }

    public void setPriceFromProduct(boolean isPriceFromProduct) {
        this.isPriceFromProduct = isPriceFromProduct;
    }

    /**
     * Package-private; MelviLix.resolvePrices calls it to attach a product loaded by id.
     */
    void setProductItem(Product product) {
        this.productItem = product;
    }

    public void setQuantity(Decimal quantity) {
        this.quantity = quantity;
    }
}
