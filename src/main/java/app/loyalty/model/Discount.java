/*
 * Describes one discount applied to a sale item, tagged with a source, and writes it as a discount
 * element for SaleItem.toXml.
 */
package app.loyalty.model;

import decimal.Decimal;
import json.JsonObject;

public class Discount implements Comparable<Discount> {

    /**
     * Each constant carries the text written to the src field of discount and discountCorrection
     * elements.
     */
    public enum DiscountSource {
        DISCOUNT("discount"),
        DISCOUNTSALE("discountSale"),
        DISCOUNTSALEACCOUNT("discountSaleAccount"),
        COUPONEM("couponEm"),
        COUPONRE("couponRe"),
        VOUCHEREM("voucherEm"),
        VOUCHERRE("voucherRe");

        private String value = null;

        DiscountSource(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private boolean online;
    private DiscountSource source;
    private String code;
    private Decimal nominal;
    private Decimal points;

    public Discount(DiscountSource source, boolean online, String code, Decimal nominal, Decimal points) {

        this.online = online;
        this.code = code;
        this.nominal = nominal;
        this.source = source;
        this.points = points;
    }

    /**
     * Checks the fields in order online, source, code, nominal, points and returns -1 at the first
     * difference; 0 means all five match, so the result only tells equal from unequal and gives no
     * ordering.
     */
    public int compareTo(Discount discount) {

        if (this.online != discount.online) { return -1; }
        if (this.source != discount.source) { return -1; }
        if (!this.code.equals(discount.code)) { return -1; }
        if (this.nominal.compareTo2(discount.nominal) != 0) { return -1; }
        if (this.points.compareTo2(discount.points) != 0) { return -1; }
        return 0;
    }

    JsonObject toXml() {

        JsonObject discountElement = new JsonObject("discount","");

        // The online flag goes out as 1 or 0; nominal and points below are both written with two
        // decimals.
        discountElement.putValue("online", this.online ? "1" : "0");

        discountElement.putValue("src", this.source.getValue());

        discountElement.putValue("code", code);

        discountElement.putValue("nom", nominal.format("0.00"));

        discountElement.putValue("points", points.format("0.00"));

        return discountElement;
    }
}
