package app.loyalty.model;

import decimal.Decimal;
import json.JsonObject;

public class DiscountCorrection implements Comparable<DiscountCorrection> {
    private Discount.DiscountSource source;
    private String code;
    private Decimal nominal;
    private Decimal points;

    public DiscountCorrection(Discount.DiscountSource source, String code, Decimal nominal, Decimal points) {
        this.source = source;
        this.code = code;
        this.nominal = nominal;
        this.points = points;
    }

    /**
     * Returns -1 at the first differing field, checking source, code, nominal and then points, and
     * returns 0 only when all four match; it signals equality, not order.
     */
    public int compareTo(DiscountCorrection discountCorrection) {

        if (!this.source.equals(discountCorrection.source)) { return -1; }
        if (!this.code.equals(discountCorrection.code)) { return -1; }
        if (this.nominal.compareTo2(discountCorrection.nominal) != 0) { return -1; }
        if (this.points.compareTo2(discountCorrection.points) != 0) { return -1; }
        return 0;
    }

    JsonObject toXml() {

        JsonObject discountCorrectionElement = new JsonObject("discountCorrection","");

        discountCorrectionElement.putValue("src", this.source.getValue());

        discountCorrectionElement.putValue("code", this.code);

        discountCorrectionElement.putValue("nom", this.nominal.format("0.00"));

        // Points are written with four decimals here, where Discount writes them with two; nominal
        // keeps two.
        discountCorrectionElement.putValue("points", this.points.format("0.0000"));

        return discountCorrectionElement;
    }
}
