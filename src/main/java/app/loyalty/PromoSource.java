package app.loyalty;

import decimal.Decimal;

/**
 * Źródło kwot promocji.
 */
public interface PromoSource {

    /**
     * Zwraca sumę bazową dla promocji.
     *@return suma bazowa dla promocji jako obiekt Decimal
     */
    Decimal getSubtotal();

    /**
     * Zwraca całkowitą wartość rabatu.
     *@return wartość rabatu jako obiekt Decimal
     */
    Decimal getDiscountTotal();

    /**
     * Zwraca brutto wartość promocji.
     *@return wartość brutto promocji jako obiekt Decimal
     */
    Decimal getGrossTotal();

    /**
     * Zwraca wartość netto promocji.
     *@return wartość netto promocji jako obiekt Decimal
     */
    Decimal getNetTotal();

    /**
     * Returns the handler through which the balance, remaining amount, discount and applied flag
     * of this promotion source are read and written.
     */
    PromoRules.PromoAmountHandler getAmountHandler();
}
