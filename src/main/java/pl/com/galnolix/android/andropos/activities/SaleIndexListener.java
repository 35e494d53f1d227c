/*
 * Adapts IndexCallback to the sale screen: each selected index is passed, together with the stored
 * ActivitySale, to ActivitySale.IndexHandler.select.
 */
package pl.com.galnolix.android.andropos.activities;

import app.dialogs2.IndexCallback;

public final class SaleIndexListener implements IndexCallback {
    public final ActivitySale sale;

    public SaleIndexListener(ActivitySale sale) {
        this.sale = sale;
    }

    @Override
    public final void onIndexSelected(int index) {
        // Delegacja do handlera
        ActivitySale.IndexHandler.select(sale, index);
    }
}
