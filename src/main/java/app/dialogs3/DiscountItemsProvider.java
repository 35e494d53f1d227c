/*
 * Turns a list of defined discounts into dialog items and reports the clicked one to a callback.
 * buildItems makes one icon item per discount, in list order. The click listener from
 * createClickListener maps the clicked position straight back to source.get(position). Both
 * therefore rely on the list not changing between building and clicking.
 */
package app.dialogs3;

import android.view.View;
import android.widget.AdapterView;

import app.catalog.DiscountDefined;
import app.catalog.DiscountDefinedList;

import app.ui.AppContext;

import pl.com.galnolix.android.andropos.R;

import app.fileselect.IconItem;
import app.fileselect.SelectionDialogFragment;

/**
 * Provides item data and click handling for the discount selection dialog.
 */
public class DiscountItemsProvider {

    private DiscountDefinedList source;
    private DiscountSelectListener listener;

    /**
     * Callback for discount selection result.
     */
    public interface DiscountSelectListener {
        /**
         * Receives the discount id as a decimal string, e.g. id 12 arrives as "12", together with
         * its display name.
         */
        void onDiscountSelected(String discountId, String discountName);
    }

    public DiscountItemsProvider(DiscountDefinedList source, DiscountSelectListener listener) {
        this.source = source;
        this.listener = listener;
    }

    /**
     * Builds the IconItem array from the discount list with device-appropriate icon.
     */
    public IconItem[] buildItems() {
        // An empty source yields an empty array and the dialog shows no entries.
        IconItem[] items = new IconItem[source.size()];

        // The icon is chosen once per build: one drawable when the device profile is of the next
        // family, another otherwise, and every item shares it.
        int iconResId = AppContext.getApp().getDeviceProfile().isNextFamily() ? R.drawable.k17_icon_discountpercitem_defined : R.drawable.icon_discountselection_48;
        for (int i = 0; i < source.size(); i++) {
            items[i] = new IconItem(iconResId, source.get(i).getName());
        }

        return items;
    }

    /**
     * Creates a SelectionListener that handles discount item click.
     */
    public SelectionDialogFragment.SelectionListener createClickListener() {
        return new DiscountClickListener();
    }

    private class DiscountClickListener implements SelectionDialogFragment.SelectionListener {
        @Override
        public boolean onItemChosen(String tag, AdapterView<?> adapterView, View view, int position, long id) {
            DiscountDefined selectedDiscount = source.get(position);
            String discountId = Integer.toString(selectedDiscount.getId());
            String discountName = selectedDiscount.getName();
            // A null listener is accepted; the click is still reported as handled by returning
            // true.
            if (listener != null) {
                listener.onDiscountSelected(discountId, discountName);
            }
            return true;
        }

        @Override
        public void onCancelled(String tag) {
        }
    }
}
