package pl.com.galnolix.android.andropos.activities;

import app.dialogs2.IndexCallback;

/**
 * Passes index-based sale events to ActivitySale.SaleEvents for the bound sale.
 */
public final class SaleEventListener implements IndexCallback {
    public final ActivitySale sale;

    public SaleEventListener(ActivitySale activitySale) {
        this.sale = activitySale;
    }

    @Override
    public final void onSaleEvent(int i) {
        ActivitySale.SaleEvents.handle(this.sale, i);
    }
}
