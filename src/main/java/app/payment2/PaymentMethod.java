package app.payment2;

/**
 * Codes are assigned explicitly in PaymentMethodCodes, so reordering constants leaves them
 * unchanged.
 */
public enum PaymentMethod
{
    /**
     * The cash.
     */
    CASH,
    /**
     * The credit.
     */
    CREDIT,
    /**
     * The card.
     */
    CARD,
    /**
     * The check.
     */
    CHECK,
    /**
     * The coupon.
     */
    COUPON,
    /**
     * The money transfer.
     */
    MONEY_TRANSFER,
    /**
     * The other.
     */
    OTHER
}
