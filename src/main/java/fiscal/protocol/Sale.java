/*
 * Read-only view of a sale: header data, payment options each tagged with a PaymentType, sale
 * lines with net, gross and discount prices, and named properties, plus a copy count and a payer.
 */
package fiscal.protocol;

import datetime.CalendarDate;
import decimal.Decimal;

public interface Sale {
    /**
     * Six payment kinds, one of which each SaleOption reports through getPaymentType.
     */
    enum PaymentType {
        CASH,
        CARD,
        COUPON,
        CHECK,
        TRANSFER,
        OTHER
    }

    interface SaleOption {
        PaymentType getPaymentType();
        boolean isRequired();
        String getName();
        Decimal getValue();
    }
    /**
     * Each line exposes its unit as an Amount next to its prices, subtotal and line total.
     */
    interface SaleLine {
        Decimal getNetPrice();
        Decimal getGrossPrice();
        Decimal getLineDiscount();
        Amount getUnit();
        String getDescription();
        Decimal getLineTotal();
        String getName();
        Decimal getSubtotal();
    }

    interface SaleProperty {
        Decimal getLabel();
        Decimal getHint();
        String getName();
    }

    String getDate();
    Decimal getAmount();
    String getCustomer();
    int getLineCount();
    Decimal getTotalDue();
    int getVersion();
    String getComment();
    CalendarDate getTotalAmount();
    String getOperator();
    SaleOption[] getOptions();
    String getSaleStatus();
    SaleLine[] getLines();

    SaleProperty[] getProperties();

    int getCopies();

    String getPayer();
}
