/*
 * Forwards each index chosen through IndexCallback to ActivitySale.IndexHandler.select, together
 * with the ActivitySale given at construction, which this listener holds unchanged.
 */
package app.dialogs;

import app.dialogs2.IndexCallback;

import pl.com.galnolix.android.andropos.activities.ActivitySale;

public final class ActivitySaleListener implements IndexCallback
{
    public final ActivitySale activity;

    public ActivitySaleListener(final ActivitySale activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onIndexSelected(final int index)
    {
        ActivitySale.IndexHandler.select(this.activity, index);
    }
}
