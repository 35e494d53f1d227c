/*
 * Turns one receipt-editor row into display fields of the given width, laid out by its
 * ReceiptType. Sale, modify and storno rows give the item code left-aligned and the price
 * right-aligned, with a space, "!" or "-" in front. Cancelled and frozen rows give one centred
 * localized message, and an empty line gives one blank field.
 */
package app.receipt3;

import java.util.ArrayList;
import java.util.List;

import app.display.DisplayFactory;
import app.display.Field2;
import app.ui.AppContext;
import decimal.Amounts;
import decimal.Decimal;

import pl.com.galnolix.android.andropos.R;

public class ReceiptLineBuilder {

    enum ReceiptType {do00_CommonSale, do01_Modify, do02_Storno, do03_CancelledReceipt, do04_FrozenReceipt, do99_EmptyLine};

    private final String title;
    /**
     * Holds the price shown in the value field: the item's price when built from an item,
     * Amounts.ZERO otherwise.
     */
    private final Decimal zero;
    private final ReceiptType type;

    private final ReceiptEditorItem receipt;

    /**
     * Without an item the title is empty, the value is zero and getReceipt returns null. The
     * cancelled, frozen and empty-line cases read none of these.
     */
    ReceiptLineBuilder(ReceiptType type) {
        title = "";
        zero = Amounts.ZERO;
        this.type = type;
        receipt = null;
    }

    ReceiptLineBuilder(ReceiptEditorItem receipt, ReceiptType type) {
        title = receipt.getCode();
        zero = receipt.getItemPrice();
        this.type = type;
        this.receipt = receipt;
    }

    /**
     * Returns one field for the message and empty-line types, and two for the item types, with the
     * value field always last. For example, a storno row priced 12.5 shows its code on the left
     * and the price formatted with "0.00" after a "-" on the right.
     */
    List<Field2> buildLines(int width) {
        List<Field2> fields = new ArrayList<Field2>();

        final Field2 fValue;

        switch (type) {
            case do00_CommonSale: {
                fields.add(DisplayFactory.createField(title, Field2.Alignment.LEFT, width, true, false));
                fValue = DisplayFactory.createField(" " + zero.format("0.00"), Field2.Alignment.RIGHT, width, false, false);
                break;
            }
            case do01_Modify: {
                fields.add(DisplayFactory.createField(title, Field2.Alignment.LEFT, width, true, false));
                fValue = DisplayFactory.createField("!" + zero.format("0.00"), Field2.Alignment.RIGHT, width, false, false);
                break;
            }
            case do02_Storno: {
                fields.add(DisplayFactory.createField(title, Field2.Alignment.LEFT, width, true, false));
                fValue = DisplayFactory.createField("-" + zero.format("0.00"), Field2.Alignment.RIGHT, width, false, false);
                break;
            }
            case do03_CancelledReceipt: {
                fValue = DisplayFactory.createField(AppContext.getContext().getString(R.string.nouiReceiptEd_receiptCancelled), Field2.Alignment.CENTER, width, true, false);
                break;
            }
            case do04_FrozenReceipt: {
                fValue = DisplayFactory.createField(AppContext.getContext().getString(R.string.nouiReceiptEd_receiptFrozen), Field2.Alignment.CENTER, width, true, false);
                break;
            }
            case do99_EmptyLine: {
                fValue = DisplayFactory.createField("", Field2.Alignment.LEFT, width, true, false);
                break;
            }
            // Any type not handled above gives an empty list.
            default: {
                return fields;
            }
        }

        fields.add(fValue);

        return fields;
    }

    ReceiptType getType() {
        return type;
    }

    ReceiptEditorItem getReceipt() {
        return receipt;
    }

}
