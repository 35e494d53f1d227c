/*
 * Lets the user pick one card payment device from those the payment device manager lists, and
 * hands the opened device to a ResultCallback. show() tries to open each listed device and builds
 * one icon row for each device that opened. It then does one of three things: it returns with no
 * callback when none opened, it passes a single device straight to onSuccess, or it shows a
 * selection dialog whose listener reports the chosen row's device.
 */
package app.dialogs3;

import android.content.res.TypedArray;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;
import app.tlv.CardPaymentException;
import app.tlv.DeviceDescriptor;
import app.tlv.DeviceManager;
import app.tlv.PaymentDevice;
import app.util.AndroidUtils;
import app.util.ResultCallback;

import java.util.ArrayList;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Klasa obsługuje wybór usługi płatności kartą na liście dostępnych usług
 *
 */

public class CardServiceChooser {

    public void show(FragmentActivity activity, final ResultCallback callback) {
        // The icon resource is read from the app theme's styled attributes, with 0 as the fallback
        // when the attribute is missing.
        TypedArray ta = activity.getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{ R.attr.icon_cardpayment });
        int cardServiceIconId = ta.getResourceId(0, 0);

        DeviceManager dm = TAppAndroPos.getInstance().getPaymentServices();
        DeviceDescriptor[] devices = dm.getDevices();
        ArrayList<IconItem> items = new ArrayList<>();
        for(DeviceDescriptor dd : devices) {
            try {
                // Each row's tag is the opened device itself, so the callback receives a
                // PaymentDevice rather than a name. A device whose opening throws
                // CardPaymentException gets no row.
                PaymentDevice pd = dm.openDevice(dd.getName());
                items.add(new IconItem(cardServiceIconId, pd.getStatus(), pd));
            } catch (CardPaymentException e) {
                // urządzenie, którego nie da się otworzyć, jest pomijane
            }
        }
        IconItem[] iconItems = items.toArray(new IconItem[items.size()]);
        // When no device could be opened, the method ends without calling the callback, so the
        // caller sees neither success nor failure.
        if(iconItems.length == 0)
            return;
        // A single device is chosen without showing any dialog.
        if(iconItems.length == 1) {
            callback.onSuccess(iconItems[0].getTag());
            return;
        }

        SelectionDialogFragment.SelectionListener listener = new SelectionDialogFragment.SelectionListener() {
            @Override
            public boolean onItemChosen(String tag, AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // A row that is not an IconItem reports onFailure with a null argument instead of
                // a device.
                if(item instanceof IconItem) {
                    callback.onSuccess(((IconItem) item).getTag());
                }
                else
                    callback.onFailure(null);
                return true;
            }

            // Cancelling the dialog reports nothing to the callback.
            @Override
            public void onCancelled(String tag) {

            }
        };

        int rowLayout = AndroidUtils.resolveThemeAttr(activity.getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
        IconItemAdapter adapter = new IconItemAdapter(activity, rowLayout, iconItems);
        SelectionDialogFragment fragment = new SelectionDialogFragment(activity.getString(R.string.activity_sale_cardSelectService), false,
                adapter, listener, true);
        ta.recycle();
        fragment.show(activity.getSupportFragmentManager(), "TAG_CARDSERVICE_SELECTION");

    }
}
