/*
 * Calculates line discounts and rounding splits using Decimal values rounded to two places.
 * calculateDiscount picks a formula by DiscountType. When the rate would take the discounted value
 * below a given total price, it raises the value to that price and back-solves the rate actually
 * applied. calculateRounding splits a reference value into two parts whose per-unit rate has a
 * lower bound.
 */
package discount;

import decimal.Amounts;
import decimal.Decimal;

public class ReceiptTypes {
    public enum DiscountType {
        DISCOUNT_IN_PRICE(1),
        DISCOUNT_IN_VALUE_1(2),
        DISCOUNT_IN_VALUE_2(3);

        private final int code;

        DiscountType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Searches the three codes in turn; any other code, such as 0 or 4, falls back to
         * DISCOUNT_IN_VALUE_1 instead of failing.
         */
        public static DiscountType fromCode(int code) {
            for (DiscountType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return DISCOUNT_IN_VALUE_1;
        }
    }

    public enum RoundingStrategy {
        VDPR_ALWAYS_DOWN,
        VDPR_ALWAYS_UP,
        VDPR_STANDARD,
        VDPR_STANDARD_WITH_SPLIT_ITEMS
    }

    public static DiscountResult calculateDiscount(
        Decimal discountRate,
        Decimal discountReference,
        Decimal totalPrice,
        Decimal quantity,
        DiscountType type
    ) {
        Decimal discountAmount = Amounts.ZERO;
        // Line value before discount, with the reference rounded first: quantity 2 at 10.00 gives
        // 20.00.
        Decimal originalAmount = quantity.multiply(discountReference.roundHalfUp(2)).roundHalfUp(2);
        boolean isLimited = true;

        Decimal useDiscount = discountRate;

        switch (type) {
            case DISCOUNT_IN_PRICE:
                // Discounted unit price: rate 20 on reference 10.00 gives 0.80 x 10.00 = 8.00.
                discountAmount = Amounts.fromInt(1)
                        .subtract(discountRate.movePoint(-2))
                        .multiply(discountReference)
                        .roundHalfUp(2);
                if (discountAmount.compareTo2(totalPrice) < 0) {
                    // Below totalPrice, the rate is back-solved from totalPrice with the ratio
                    // rounded up to 4 places: totalPrice 9.00 gives (1 - 0.9000) x 100 = 10, and
                    // the unit price becomes 9.00. A zero reference keeps the rate and avoids
                    // dividing by zero.
                    useDiscount = discountReference.isZero()
                            ? discountRate
                            : Amounts.ONE.subtract(totalPrice.divide(discountReference, 4, Decimal.Rounding.UP)).movePoint(2);
                    discountAmount = Amounts.fromInt(1)
                            .subtract(useDiscount.movePoint(-2))
                            .multiply(discountReference)
                            .roundHalfUp(2);
                } else {
                    isLimited = false;
                }
                // With quantity 2 the line becomes 18.00, so net is 20.00 - 18.00 = 2.00.
                discountAmount = discountAmount.multiply(quantity).roundHalfUp(2);
                break;
            case DISCOUNT_IN_VALUE_1:
                discountAmount = Amounts.fromInt(1).subtract(discountRate.movePoint(-2));
                // The factor applies to the rounded line value: rate 20, reference 10.00 and
                // quantity 1 give 8.00, against a cap of totalPrice x quantity.
                discountAmount = discountReference.multiply(quantity).roundHalfUp(2)
                        .multiply(discountAmount)
                        .roundHalfUp(2);
                Decimal maxDiscount = totalPrice.multiply(quantity).roundHalfUp(2);
                Decimal useRate = discountRate;
                // A negative amount (rate above 100) is compared by magnitude. Where the amount
                // already reaches the cap, break leaves the switch with the original rate and
                // isLimited false.
                if (discountAmount.isNegative()) {
                    if (discountAmount.multiply(Amounts.fromInt(-1)).compareTo2(maxDiscount) >= 0) {
                        isLimited = false;
                        break;
                    }
                    if (!discountReference.multiply(quantity).isZero()) {
                        // The rate is back-solved from the cap: cap 9.00 on a 10.00 line gives 10
                        // and a recomputed amount of 9.00. A zero line value keeps the original
                        // rate.
                        useRate = Amounts.ONE.subtract(maxDiscount.divide(discountReference.multiply(quantity).roundHalfUp(2), 4, Decimal.Rounding.UP)).movePoint(2);
                    }
                } else {
                    if (discountAmount.compareTo2(maxDiscount) >= 0) {
                        isLimited = false;
                        break;
                    }
                    if (!discountReference.multiply(quantity).isZero()) {
                        useRate = Amounts.ONE.subtract(maxDiscount.divide(discountReference.multiply(quantity).roundHalfUp(2), 4, Decimal.Rounding.UP)).movePoint(2);
                    }
                }
                discountAmount = Amounts.fromInt(1).subtract(useRate.movePoint(-2));
                discountAmount = discountReference.multiply(quantity).roundHalfUp(2)
                        .multiply(discountAmount)
                        .roundHalfUp(2);
                useDiscount = useRate;
                isLimited = true;
                break;
            case DISCOUNT_IN_VALUE_2:
                Decimal divisor = discountRate.movePoint(-2);
                Decimal referenceAmount = quantity.multiply(discountReference.roundHalfUp(2)).roundHalfUp(2);
                Decimal limitedAmount = referenceAmount.subtract(referenceAmount.multiply(divisor).roundHalfUp(2));
                // Here the whole line value, not the unit price, is compared with totalPrice, and
                // only when quantity is positive.
                if (limitedAmount.compareTo2(totalPrice) < 0 && quantity.compareTo2(Amounts.ZERO) > 0) {
                    Decimal baseAmount = discountReference.multiply(quantity).roundHalfUp(2);
                    if (!baseAmount.isZero()) {
                        // The shortfall ratio is rounded down to 4 places and made positive:
                        // (10.00 - 9.00) / 10.00 = 0.1000, which gives rate 10 and an amount of
                        // 10.00 - 1.00 = 9.00.
                        useDiscount = baseAmount.subtract(totalPrice)
                                .divide(baseAmount, 4, Decimal.Rounding.DOWN)
                                .abs()
                                .movePoint(2);
                    }
                    divisor = useDiscount.movePoint(-2);
                    discountAmount = baseAmount.subtract(baseAmount.multiply(divisor).roundHalfUp(2));
                    isLimited = true;
                } else {
                    discountAmount = limitedAmount;
                    isLimited = false;
                }
                break;
            default:
                isLimited = false;
                break;
        }

        // The rate applied, not a money value, is passed in the gross position.
        return new DiscountResult(
                originalAmount,
                originalAmount.subtract(discountAmount),
                discountAmount,
                useDiscount,
                isLimited
        );
    }

    /**
     * Splits priceReference x rate into a net reference part and the target value, which always
     * add back up to it. The per-unit rate of the net part is raised to at least increment and
     * then to at least targetGross.
     */
    public static ValuePair calculateRounding(
        Decimal value,
        Decimal rate,
        Decimal targetGross,
        Decimal priceReference,
        boolean isLimited
    ) {
        Decimal increment = isLimited
                ? Amounts.ZERO
                : Amounts.parse("0.01");
        Decimal referenceGrossValue = priceReference.multiply(rate).roundHalfUp(2);
        Decimal netReferenceValue;
        Decimal netRate;
        // With priceReference 2, rate 5.00, value 9.00 and one-cent increment: gross is 10.00, the
        // difference is 1.00 and netRate is 0.50.
        if (referenceGrossValue.subtract(value).compareTo2(increment) < 0) {
            netReferenceValue = increment.multiply(priceReference).roundHalfUp(2);
            netRate = increment;
        } else {
            netReferenceValue = referenceGrossValue.subtract(value);
            netRate = netReferenceValue.divideHalfUp(priceReference, 2);
        }
        Decimal targetNetReferenceValue;
        // With targetGross 0.80 the rate is raised: the net part becomes 1.60 and the target value
        // 8.40. With 0.30 they stay at 1.00 and 9.00.
        if (netRate.compareTo2(targetGross) < 0) {
            targetNetReferenceValue = targetGross.multiply(priceReference).roundHalfUp(2);
            netRate = targetGross;
        } else {
            targetNetReferenceValue = netReferenceValue;
        }
        Decimal targetValue = referenceGrossValue.subtract(targetNetReferenceValue);
        return new ValuePair(targetNetReferenceValue, targetValue, netRate);
    }
}
