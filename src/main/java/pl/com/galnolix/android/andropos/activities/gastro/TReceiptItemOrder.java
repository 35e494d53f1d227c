/*
 * Shows the order receipt for the kitchen. onCreate inflates a layout chosen by the theme and
 * wires a cancel button that closes the activity. It then places a KitchenOrderFragment, built
 * from the application's order receipt, into the fragment container. Any exception during setup is
 * printed and shown in an error dialog, and the activity stays open.
 */
package pl.com.galnolix.android.andropos.activities.gastro;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;

import app.dialogs2.KitchenOrderFragment;

import app.receipt.Receipt;

import app.ui.AppContext;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityBase2;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class TReceiptItemOrder extends ActivityBase2 {

   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        TypedValue ta = new TypedValue();
        getTheme().resolveAttribute(R.attr.alt_activity_receiptitemsorder, ta, true);
        setContentView(ta.resourceId);		

        Button btnCancel = (Button) findViewById(R.id.dlg_mem_btnCancel);
        // The cancel button carries one of two ids depending on the layout the theme supplies; the
        // dialog id is tried first.
        if (btnCancel == null)
            btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener((v) -> onCancelClicked(v));

        Receipt paymentHelper = TAppAndroPos.getInstance().getOrderReceipt();
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container before adding the new
        // KitchenOrderFragment.
        t.replace(R.id.fragment_receipt_items_order_for_kitchen, new KitchenOrderFragment(paymentHelper));
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        t.commit();
        } catch (Exception e) {
            e.printStackTrace();
            AppContext.getAlerts().showErrorDialog(this, this.getString(R.string.alertUi_error), "Szczegóły: " + e.getMessage());
        }
    }

    private void onCancelClicked(View v) {
        finish();
    }
    
}
