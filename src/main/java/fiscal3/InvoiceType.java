/*
 * Enumerates invoice kinds, each carrying a fixed integer code, 0 to 2, returned by getValue.
 */
package fiscal3;

public enum InvoiceType {
    tdFakturaVatZwykla(0),
    tdFakturaVatSplitPayment(1),
    tdFakturaFiskalna(2);

    private int value;

    InvoiceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
