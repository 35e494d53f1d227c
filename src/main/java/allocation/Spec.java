/*
 * Pairs a receipt line with an index and a Decimal amount.
 */
package allocation;

import app.session2.ReceiptLine;
import decimal.Decimal;

public class Spec {
    public ReceiptLine descriptor;
    public int index;
    public Decimal amount;

    public Spec(int index2, ReceiptLine option, Decimal value) {
        this.descriptor = option;
        this.index = index2;
        this.amount = value;
    }

}
