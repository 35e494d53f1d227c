/*
 * Read-only view of a receipt that the dispatchers query for totals, items, customer and
 * identifiers, plus a small value class describing one payment.
 */
package app.journal;

import app.customer.CustomerAccount;
import decimal.Decimal;

/**
* Opis paragonu
*/
public interface Receipt {

    /**
     * Uzyskanie otwartej wartosci paragonu
     */
    public Decimal getTotal();

    public ReceiptPayment[] getPayments();

    /**
     * Uzyskanie listy pozycji paragonu
     */
    public ReceiptLine[] getItems(boolean ignoreQuantity);

    public Decimal getDiscountTotal();

    /**
     * Checked by onItemChanged; a locked receipt sends no change line.
     */
    public boolean isLocked();

    /**
     * Numer karty dodany do paragonu
     */
    public String getCardNumber();

    public String getOperatorId();

    /**
     * Numer transakcji
     */
    public String getTransactionId();

    /**
     * Uzyskanie zalogowanego klienta
     */
    public CustomerAccount getClient();

    public static class ReceiptPayment {

        private final String name;
        private final Decimal unitPrice;
        private final Decimal totalValue;
        private final String label;
        private final String description;

        public ReceiptPayment(String name, Decimal unitPrice, Decimal totalValue, String label, String description) {
            this.name = name;
            this.unitPrice = unitPrice;
            this.totalValue = totalValue;
            this.label = label;
            this.description = description;
        }

        /**
         * Appends "(unit price label)" only when description is non-null and differs from label.
         * For example, name N, total 12.5, description D, label L and unit price 3 give "N 12.50 D
         * (3.00 L)". A null description prints as "null".
         */
        @Override
        public String toString() {
            String additional = "";
            if(description != null && !description.equals(this.label)) {
                additional = String.format("(%s %s)", unitPrice.format("0.00"), this.label);
            }
            return String.format("%s %s %s %s", name, totalValue.format("0.00"),
                    description, additional);
        }

    }
}
