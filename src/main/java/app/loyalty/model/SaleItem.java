/*
 * Describes one sold line on a receipt, with its discounts. Receipt adds items, attaches discounts
 * through addDiscount by UUID, and writes each item with toXml. parse builds a reduced item from a
 * reply.
 */
package app.loyalty.model;

import decimal.Amounts;
import decimal.Decimal;
import json.JsonNode;
import json.JsonObject;
import java.util.ArrayList;
import java.util.UUID;

public class SaleItem implements Comparable<SaleItem> {
    private UUID uuid = null;
    private String barcode = null;
    private String name = null;
    private String groupName = null;
    private Decimal vat = null;
    private Decimal quantity = null;
    private Decimal amount = null;
    /**
     * Stays null when the item is built by parse or when null is passed in; addDiscount needs it
     * non-null, while toXml and compareTo handle null.
     */
    private ArrayList<Discount> discounts = null;

    private SaleItem() { }

    public SaleItem(UUID uuid, String barcode, String name, String groupName, Decimal vat, Decimal quantity, Decimal amount, ArrayList<Discount> discounts) {

        this.uuid = uuid;
        this.barcode = barcode;
        this.name = name;
        this.groupName = groupName;
        this.vat = vat;
        this.quantity = quantity;
        this.amount = amount;
        this.discounts = discounts;
    }

    /**
     * Fills only amount, quantity and barcode; uuid, name, group name, vat and discounts stay
     * null, and toXml needs vat to be set.
     */
    static SaleItem parse(JsonNode element) {
        String quantityValue = element.getString("quantity");
        String amountValue = element.getString("amount");
        SaleItem item = new SaleItem();
        item.amount = Amounts.parse(amountValue);
        item.quantity = Amounts.parse(quantityValue);
        item.barcode = element.getString("barcode");

        return item;
    }


    public UUID getUuid() {
        return uuid;
    }

    JsonObject toXml() {

        JsonObject itemElement = new JsonObject("item","");

        itemElement.put("barcode", this.barcode);

        itemElement.put("name", this.name);

        itemElement.put("groupName", this.groupName);

        // VAT is written as its intValue, a whole number; quantity keeps four decimals and amount
        // keeps two.
        itemElement.put("vat", String.valueOf(this.vat.intValue()));

        itemElement.put("quantity", this.quantity.format("0.0000"));

        itemElement.put("amount", this.amount.format("0.00"));

        // The discountItems element is written only when the list exists and is non-empty.
        if (discounts != null && discounts.size() > 0) {
            JsonObject discountsElement = new JsonObject("discountItems","");
            for (Discount discount : discounts) {
                discountsElement.addChild(discount.toXml());
            }
            itemElement.addChild(discountsElement);
        }

        return itemElement;
    }

    public void addDiscount(Discount discount) {
        this.discounts.add(discount);
    }

    /**
     * Compares barcode, name and group name ignoring case, then VAT and quantity, returning -1 at
     * the first difference; amount and uuid are not compared.
     */
    @Override
    public int compareTo(SaleItem item) {
        if (!this.barcode.equalsIgnoreCase(item.barcode)) { return -1; }
        if (!this.name.equalsIgnoreCase(item.name)) { return -1; }
        if (!this.groupName.equalsIgnoreCase(item.groupName)) { return -1; }
        if (this.vat.compareTo2(item.vat) != 0) { return -1; }
        if (this.quantity.compareTo2(item.quantity) != 0) { return -1; }

        // Exactly one null list gives -1 and two null lists give 0; otherwise sizes and then each
        // discount are compared by position, returning the first non-zero result.
        if (this.discounts == null && item.discounts != null) { return -1; }
        if (this.discounts != null && item.discounts == null) { return -1; }

        if (this.discounts == null || item.discounts == null) { return 0; }

        if (this.discounts.size() != item.discounts.size()) { return -1; }

        for (int i=0; i<discounts.size(); i++) {
            int retVal = discounts.get(i).compareTo(item.discounts.get(i));
            if (retVal != 0) { return retVal; }
        }

        return 0;
    }

    public Decimal getAmount() {
        return amount;
    }

    public Decimal getQuantity() {
        return quantity;
    }
}
