/*
 * Builds the favorites-group dialog items and turns a click into an id and name for a callback.
 * buildItems puts a fixed favorites entry at position 0 and the product groups after it, so the
 * click listener subtracts one to reach a group. This assumes getNames and get list the groups in
 * the same order.
 */
package app.dialogs3;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import app.catalog.ProductGroup;
import app.catalog.ProductGroupList2;

import app.ui.AppContext;

import pl.com.galnolix.android.andropos.R;

import app.fileselect.IconItem;
import app.fileselect.SelectionDialogFragment;

/**
 * Provides and handles click logic for the favorites group selection dialog.
 */
public class FavoritesItemsProvider {

    private final ProductGroupList2 source;
    private final FavoritesSelectListener listener;

    public interface FavoritesSelectListener {
        void onFavoriteSelected(String groupId, String groupName);
    }

    public FavoritesItemsProvider(ProductGroupList2 source, FavoritesSelectListener listener) {
        this.source = source;
        this.listener = listener;
    }

    public IconItem[] buildItems() {
        ArrayList<String> names = source.getNames();

        // One extra slot holds the fixed entry, so three groups give an array of four.
        IconItem[] items = new IconItem[names.size() + 1];

        items[0] = new IconItem(
                AppContext.getApp().getDeviceProfile().isNextFamily() ? R.drawable.k17_icon_tab_favorite : R.drawable.icon_favorite_48_dark,
                R.string.activity_pl_favoritesGroup
        );

        for (int i = 0; i < names.size(); i++) {
            // Every group uses the icon_null drawable and is shifted by one so index 0 stays the
            // fixed entry.
            items[i + 1] = new IconItem(R.drawable.icon_null, names.get(i));
        }

        return items;
    }

    public SelectionDialogFragment.SelectionListener createClickListener() {
        return new FavoritesClickListener();
    }

    private class FavoritesClickListener implements SelectionDialogFragment.SelectionListener {
        @Override
        public boolean onItemChosen(String tag, AdapterView<?> adapterView, View view, int position, long id) {
            String favoriteId;
            String favoriteName;

            // Position 0 reports the fixed id #FAVOURITES with the localized group title. Any
            // other position, e.g. 3, reads source.get(2) and reports that group's name as both id
            // and name.
            if (position == 0) {
                favoriteName = AppContext.getContext().getString(R.string.activity_pl_favoritesGroup);
                favoriteId = "#FAVOURITES";
            } else {
                ProductGroup pg = source.get(position - 1);
                favoriteName = pg.getName();
                favoriteId = favoriteName;
            }

            if (listener != null) {
                listener.onFavoriteSelected(favoriteId, favoriteName);
            }
            return true;
        }

        @Override
        public void onCancelled(String tag) {
        }
    }
}
