/*
 * Turns the receipt's lines into one text row each and shows them in a plain list with only an OK
 * button. On close, resetCounter is called on the sale screen: either the one passed in or, when
 * none was passed, the hosting activity if it is a sale screen.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import app.receipt.ReceiptItem;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivitySale;

/**
 * The list of the receipt's articles (sale screen key): name, quantity x price = value of each
 * line, cancelled lines marked. Closing it lets the sale screen take keys again.
 */
public class ItemListDialog extends DialogFragment {

    private final ReceiptItem[] items;
    private final ActivitySale sale;

    /**
     * The no-argument form, which the fragment framework can use to rebuild the dialog, leaves an
     * empty list and no sale screen.
     */
    public ItemListDialog() {
        this(null, null);
    }

    public ItemListDialog(ReceiptItem[] items, ActivitySale sale) {
        this.items = items == null ? new ReceiptItem[0] : items;
        this.sale = sale;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<String> rows = new ArrayList<>();
        for (ReceiptItem item : items) {
            String row = item.getProductInfo().getName() + "\n" + item.getQuantity().formatWithDigits(3)
                    + " x " + item.getPrice().format("0.00") + " = " + item.getTotalBrutto().format("0.00");
            // A cancelled line's text is passed as the argument of the "cancelled" string, so its
            // marking wraps the same row.
            rows.add(item.isStorno() ? getString(R.string.dlg_itemlist_cancelled, row) : row);
        }
        // The list has no click listener, so tapping a row does nothing.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_itemlist_title)
                .setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows), null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (sale != null) {
            sale.resetCounter();
        } else if (getActivity() instanceof ActivitySale) {
            ((ActivitySale) getActivity()).resetCounter();
        }
    }
}
