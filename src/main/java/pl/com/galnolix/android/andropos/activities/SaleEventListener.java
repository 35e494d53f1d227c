package pl.com.galnolix.android.andropos.activities;

import app.dialogs2.IndexCallback;

/**
 * Passes the chosen receipt id on to ActivitySale.IndexHandler for the bound sale.
 */
public final class SaleEventListener implements IndexCallback {
    public final ActivitySale sale;

    public SaleEventListener(ActivitySale activitySale) {
        this.sale = activitySale;
    }

    @Override
    public final void onIndexSelected(int i) {
        ActivitySale.IndexHandler.select(this.sale, i);
    }
}
