/*
 * Read-only view of an invoice for printing: number, dates, status, currency, cashier, title and
 * footer, an error attribute, and an array of line items.
 */
package fiscal.protocol;

import datetime.CalendarDate;
import decimal.Decimal;

public interface Invoice {
    String getNumber();
    String getIssueDate();
    int getStatus();
    int getCount();
    String getCurrency();

    CalendarDate getTotal();

    String getCashier();

    InvoiceAttribute getError();

    String getTitle();

    InvoiceItem[] getItems();

    String getFooter();


    /**
     * Each item gives price, tax, discount, quantity, line and net totals, and its unit as an
     * Amount.
     */
    interface InvoiceItem {
        Decimal getPrice();
        Decimal getTax();
        Decimal getDiscount();
        Amount getUnit();
        String getCode();
        Decimal getQuantity();
        String getName();
        Decimal getLineTotal();
        Decimal getNetTotal();
    }

    interface InvoiceAttribute {
        String getValue();
        String getDescription();
        String getName();
    }
}
