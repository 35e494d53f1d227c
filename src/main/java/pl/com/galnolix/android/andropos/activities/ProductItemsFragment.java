/*
 * Shows a browsable list of product groups and products for the sale screen, fed by a database
 * cursor that is loaded on a worker thread and shared by two adapters, one for a list view and one
 * for a large-icon grid. A stack of group ids records the drill-down path, with -1 marking the top
 * level, so that up, top and refresh can rebuild the current level. Each row is one of three view
 * types, chosen from its TableType and ProductType columns, and the adapter binds it through a
 * holder cached on the row view. Clicking a group loads its contents, and clicking a product
 * passes it to the sale activity.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Stack;
import java.util.logging.Level;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import app.ui.AppContext;
import image.cache.ResourceCache;
import app.catalog.ProductGroup;
import app.catalog.ProductGroupList2;
import app.catalog.ProductType;
import app.db.PosDatabase;
import decimal.Amounts;
import decimal.Decimal;
import device2.DeviceTypeDetector;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.commonui.controls.CustomGridView;

public class ProductItemsFragment extends ProductListBaseFragment implements AdapterView.OnItemClickListener {

    @Override
    protected String getPreferenceKey() {
        return "FragItmsNorm";
    }

    /**
     * Maps each cursor column this adapter reads to a slot in columnIndexes; each constant's index
     * equals its ordinal, so the array is sized by values().length.
     */
    private enum ProductColumn {
        TableType(0),
        RecordId(1),
        Name(2),
        ItemCount(3),
        Price(4),
        Barcode(5),
        Favorite(6),
        ImageLink(7),
        ProductType(8),
        Description1(9),
        Description2(10),
        Description3(11),
        Description4(12),
        Description5(13);

        private final int index;

        ProductColumn(int index) {
            this.index = index;
        }
    }

    private TextView emptyView = null;
    private ProductItemsAdapter normalAdapter = null;
    private ProductItemsAdapter largeIconAdapter = null;

    /**
     * Holds the group ids of the drill-down path, with the current level on top; every
     * refreshListView call pushes its id, and a request for -1 clears the stack first so the top
     * level is always a single entry.
     */
    private Stack<Integer> positionStack = new Stack<>();

    /**
     * Pushes groupId before the query runs, so the stack already shows the requested level even if
     * the query fails. The query runs on a new thread, and the adapters are updated on the UI
     * thread.
     */
    private void refreshListView(int groupId) {
        Activity activity = getActivity();
        if (activity == null || !isAdded())
            return;
        // Going to the top level drops the whole path; for example [-1, 5, 9] becomes [] and then
        // [-1] after the push.
        if (groupId == -1) positionStack.clear();
        positionStack.push(groupId);
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
                    // The query uses the price level current at the time of the call, so a refresh
                    // is needed after that level changes.
                    int pl = getPriceLevel().getId();
                    final Cursor cursor = db.queryColumnsPage(groupId, orderBy, false, pl);
                    // wymuś wykonanie zapytania jeszcze w wątku roboczym
                    cursor.getCount();
                    // Adapters and views may only be touched on the UI thread, so the ready cursor
                    // is handed over there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Both adapters get the same cursor. The old cursor returned by
                                // the normal adapter is the one both of them held before, so
                                // closing it once releases it for both, and it is skipped when it
                                // is the same object as the new one.
                                Cursor oldCursor = normalAdapter.swapCursor(cursor);
                                largeIconAdapter.swapCursor(cursor);
                                if (oldCursor != null && oldCursor != cursor)
                                    oldCursor.close();
                                // The fragment may have been detached while the query ran, and
                                // getString needs an attached fragment.
                                if (isAdded() && activity != null) {
                                    if (cursor.getCount() == 0)
                                        emptyView.setText(getString(R.string.fr_productlist_emptyList));
                                    else
                                        emptyView.setText("");
                                }
                            } catch (Throwable e) {
                                AppContext.getErrorReporter().showError(activity, R.string.activity_pl_errorDbRead, e);
                            }
                        }
                    });
                } catch (Throwable e) {
                    AppContext.getErrorReporter().showError(activity, R.string.activity_rep_errorDbRead, e);
                    AppContext.getLogger().log(Level.SEVERE, "Błąd w TProductItemsFragment.refreshListView(int)", e);
                }
            }
        });
        thread.start();
    }

    /**
     * Re-attaches each adapter to its own view after the base class switches modes, then refreshes
     * the adapter for the new mode so its rows rebind.
     */
    @Override
    protected void setViewMode(ViewMode viewMode) {
        super.setViewMode(viewMode);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (listView != null && listView instanceof ListView)
                ((ListView) listView).setAdapter(normalAdapter);
            if (gridView != null && gridView instanceof ListView)
                ((ListView) gridView).setAdapter(largeIconAdapter);
            adapter.notifyDataSetChanged();
        }
        if (viewMode == ViewMode.vm01_Normal && normalAdapter != null)
            normalAdapter.notifyDataSetChanged();
        else if (viewMode == ViewMode.vm02_LargeIcon && largeIconAdapter != null)
            largeIconAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing when already at the top level; otherwise refreshListView(-1) clears the path
     * and leaves [-1].
     */
    public void onTopClick(View v) {
        Integer groupId = positionStack.peek();
        if (groupId != -1)
            refreshListView(-1);
    }

    /**
     * Pops the current level and then its parent; refreshListView pushes the parent back. For
     * example, [-1, 5, 9] becomes [-1, 5] and shows group 5. At the top level (-1) nothing
     * happens.
     */
    public void onUpClick(View v) {
        Integer groupId = positionStack.peek();
        if (groupId != -1) {
            positionStack.pop();
            groupId = positionStack.pop();
            refreshListView(groupId);
        }
    }

    /**
     * Binds cursor rows of mixed kinds, groups (TableType 0) and products (TableType 1), into one
     * of three row layouts for a given view mode. The same adapter class serves both the list and
     * the grid.
     */
    private class ProductItemsAdapter extends ResourceCursorAdapter {

        /**
         * Column positions in the current cursor, indexed by ProductColumn.index. A column the
         * query lacks is stored as -1, following Cursor.getColumnIndex.
         */
        private int[] columnIndexes;

        private ProductGroupList2 itemSource = null;

        /**
         * Read once when the adapter is built, so a later change of the print line mode reaches
         * rows only through new adapters.
         */
        private TAppAndroPos.ItemDescriptionType descriptionField = TAppAndroPos.getInstance().getPrintLineMode();

        private final int placeholderResId;
        private final ResourceCache<String, Bitmap> imageCache;

        /**
         * The adapter's own mode, fixed at construction; it picks the row layouts in newView.
         */
        private ViewMode viewMode;

        public ProductItemsAdapter(Context context, Cursor cursor, ViewMode viewMode) {
            super(context, R.layout.rowlayout_productitems, cursor, 0);
            this.viewMode = viewMode;

            this.columnIndexes = new int[ProductColumn.values().length];

            // Both adapters are created with a null cursor, so columns are mapped later in
            // swapCursor.
            if (cursor != null) {
                mapColumns(cursor);
                resetState();
            }

            // Resolves the theme's photo icon once; rows without a cached image show it.
            TypedValue defaultPlaceholder = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.icon_photo, defaultPlaceholder, true);
            this.placeholderResId = defaultPlaceholder.resourceId;
            this.imageCache = TAppAndroPos.getInstance().getImageCache(TAppAndroPos.ImageCacheGroup.Panels);
        }

        /**
         * Returns a value from 0 to 2 to match getViewTypeCount. Groups give 0, a v06_MELVILIX
         * product gives 2 and other products give 1. Any other TableType value is returned
         * unchanged.
         */
        private int resolveViewType(Cursor cursor) {
            int tableType = cursor.getInt(cursor.getColumnIndex("TableType"));

            if (tableType == 1) {
                int productTypeCode = cursor.getInt(columnIndexes[ProductColumn.ProductType.index]);
                ProductType type = ProductType.fromCode(productTypeCode);
                if (type == ProductType.v06_MELVILIX) {
                    return 2;
                } else {
                    return 1;
                }
            } else {
                return tableType;
            }
        }

        private void mapColumns(Cursor cursor) {
            columnIndexes[ProductColumn.TableType.index] = cursor.getColumnIndex("TableType");
            columnIndexes[ProductColumn.RecordId.index] = cursor.getColumnIndex("RecordId");
            columnIndexes[ProductColumn.Name.index] = cursor.getColumnIndex("Name");
            columnIndexes[ProductColumn.ItemCount.index] = cursor.getColumnIndex("ItemCount");
            columnIndexes[ProductColumn.Price.index] = cursor.getColumnIndex("Price");
            columnIndexes[ProductColumn.Barcode.index] = cursor.getColumnIndex("Barcode_DefaultBarcode");
            columnIndexes[ProductColumn.Favorite.index] = cursor.getColumnIndex("Favorite");
            columnIndexes[ProductColumn.ImageLink.index] = cursor.getColumnIndex("ImageLink");
            columnIndexes[ProductColumn.ProductType.index] = cursor.getColumnIndex("ProductType");

            columnIndexes[ProductColumn.Description1.index] = cursor.getColumnIndex("Description1");
            columnIndexes[ProductColumn.Description2.index] = cursor.getColumnIndex("Description2");
            columnIndexes[ProductColumn.Description3.index] = cursor.getColumnIndex("Description3");
            columnIndexes[ProductColumn.Description4.index] = cursor.getColumnIndex("Description4");
            columnIndexes[ProductColumn.Description5.index] = cursor.getColumnIndex("Description5");
        }

        private void resetState() {

        }

        /**
         * Columns are re-mapped before the base class installs the cursor, so rows bound after the
         * swap read the new cursor's positions.
         */
        @Override
        public Cursor swapCursor(Cursor newCursor) {
            mapColumns(newCursor);
            resetState();
            return super.swapCursor(newCursor);
        }

        /**
         * Fills a row created by newView from the cursor's current row. A holder field that is
         * null, because its layout lacks that control, is skipped.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Pobierz ViewHolder
            // ViewHolder zawiera referencje do pozostałych kontrolek
            ProductViewHolder tag = (ProductViewHolder) view.getTag();

            // Wyświetl nazwę pozycji
            String itemName = cursor.getString(columnIndexes[ProductColumn.Name.index]);
            tag.nameView.setText(itemName);

            // W zależności od rodzaju pozycji (podgrupa czy towar) wyświetl w polu opisu liczbę
            // wszystkich wyświetlanych w podgrupie pozycji lub opisy towaru
            if (tag.descriptionView != null) {
                // Groups show an item count and products show one chosen description column.
                int tableType = cursor.getInt(columnIndexes[ProductColumn.TableType.index]);
                if (tableType == 0) {
                    // Pobierz rekord aktualnej podgrupy
                    int recId = cursor.getInt(cursor.getColumnIndex("RecordId"));
                    // itemSource is null unless it is set elsewhere. A missing source or group
                    // gives itemCount -1, and the description is then cleared.
                    ProductGroup productGroup = (itemSource != null) ? itemSource.findById(recId) : null;

                    // Wyświetl liczbę pozycji w podgrupie
                    int itemCount = (productGroup != null) ?
                            productGroup.getItemCount(true) : -1;
                    if (itemCount >= 0) {
                        String defPhrase = "poz.";
                        // The localized suffix needs an attached fragment; otherwise the built-in
                        // phrase is used, giving for example "12 poz.".
                        String phrase = (isAdded() && getActivity() != null)
                                ? getString(R.string.fr_productlist_itmsCnt)
                                : defPhrase
                                ;
                        tag.descriptionView.setText(
                                String.format("%d %s", itemCount, phrase)
                        );
                    } else {
                        tag.descriptionView.setText("");
                    }
                } else {
                    // Wyświetl wybrane pole opisowe towaru wystawionego
                    String description = "";
                    int columnIndex = -1;
                    // Desc1 to Desc5 pick the matching description column. Text picks the barcode
                    // only while the fragment, not this adapter, is in large-icon mode; otherwise
                    // columnIndex stays -1 and the description is hidden.
                    switch (descriptionField) {
                        case Desc1:
                            columnIndex = ProductColumn.Description1.index;
                            break;
                        case Desc2:
                            columnIndex = ProductColumn.Description2.index;
                            break;
                        case Desc3:
                            columnIndex = ProductColumn.Description3.index;
                            break;
                        case Desc4:
                            columnIndex = ProductColumn.Description4.index;
                            break;
                        case Desc5:
                            columnIndex = ProductColumn.Description5.index;
                            break;
                        case Text:
                            if (ProductItemsFragment.this.viewMode == ViewMode.vm02_LargeIcon) // w trybue dużych ikon opisem jest EAN
                                columnIndex = ProductColumn.Barcode.index;
                            break;
                    }
                    if (columnIndex >= 0) {
                        description = cursor.getString(columnIndexes[columnIndex]);
                    }
                    // An empty description hides the view with GONE, so the row takes no space for
                    // it.
                    if (description != null && !description.isEmpty()) {
                        tag.descriptionView.setText(description);
                        tag.descriptionView.setVisibility(View.VISIBLE);
                    } else {
                        tag.descriptionView.setText("");
                        tag.descriptionView.setVisibility(View.GONE);
                    }
                }

            }
            // The barcode is bound before the image lookup below, which builds its cache keys from
            // this view's text.
            if (tag.barcodeView != null)
                tag.barcodeView.setText(cursor.getString(columnIndexes[ProductColumn.Barcode.index]));

            if (tag.priceView != null) {
                String priceAsStr = cursor.getString(columnIndexes[ProductColumn.Price.index]);
                // A null or empty price shows as 0.00; other values are parsed and formatted with
                // two decimals.
                Decimal price = (priceAsStr == null || priceAsStr.isEmpty())
                        ? Amounts.ZERO
                        : Amounts.parse(priceAsStr);
                tag.priceView.setText(price.format("0.00"));
            }
            if (tag.favoriteView != null) {
                int isFavorite = cursor.getInt(columnIndexes[ProductColumn.Favorite.index]);
                // On compact devices a non-favorite hides its star with GONE to save room;
                // elsewhere INVISIBLE keeps the row's layout aligned.
                int visibility = (isFavorite != 0)
                        ? View.VISIBLE
                        : AppContext.getInstance().getDeviceInfo().isCompact() ? View.GONE : View.INVISIBLE;
                tag.favoriteView.setVisibility(visibility);
            }

            // Looks up the barcode with ".png" and then with ".jpg" in the panel image cache. For
            // example, barcode 590123 tries "590123.png" and then "590123.jpg", and falls back to
            // the theme placeholder.
            if (tag.itemImageView != null) {
                Bitmap img = null;
                if (tag.barcodeView != null)
                    img = imageCache.get(tag.barcodeView.getText() + ".png", true);
                if (img == null)
                    img = imageCache.get(tag.barcodeView.getText() + ".jpg", true);
                if (img == null)
                    tag.itemImageView.setImageResource(placeholderResId);
                else
                    tag.itemImageView.setImageBitmap(img);
            }
        }

        /**
         * getItem moves the shared cursor to the position, so resolveViewType reads that row.
         */
        @Override
        public int getItemViewType(int position) {
            Cursor cursor = (Cursor) getItem(position);
            return resolveViewType(cursor);
        }

        /**
         * Must cover every value resolveViewType can return (0, 1 and 2), so that recycled rows
         * are only reused for rows of the same layout.
         */
        @Override
        public int getViewTypeCount() {
            return 3;
        }

        /**
         * Chooses the layout from this adapter's view mode and, for products, their ProductType.
         * Only the controls that layout contains are looked up.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Wybierz layout kontrolki do narysowania pozycji
            TypedValue altlayout = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.alt_rowlayout_productgroups, altlayout, true);
            int layoutItemID;
            int tableType = cursor.getInt(columnIndexes[ProductColumn.TableType.index]);
            if (tableType != 0) {
                int productTypeCode = cursor.getInt(columnIndexes[ProductColumn.ProductType.index]);
                ProductType productType = ProductType.fromCode(productTypeCode);
                layoutItemID = getItemLayout(viewMode, productType, false);
            } else
                layoutItemID = getItemLayout(viewMode, null, true);
            // Spumpuj definicję kontrolki z layoutu
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(layoutItemID, parent, false);
            // Utwórz ViewHolder
            // ViewHolder utrzymuje referencje do kontrolek w taki sposób,
            // aby uniknąć wykonywania wielokrotnego wyszukiwania tej samei referencji
            ProductViewHolder viewHolder = new ProductViewHolder();
            // The gastro layout has no description, price or image, so those holder fields stay
            // null and bindView leaves them alone.
            if (layoutItemID == R.layout.rowlayout_productitems_gastro) {
                viewHolder.nameView = v.findViewById(R.id.row_productitems_gastro_tvName);
                viewHolder.barcodeView = v.findViewById(R.id.row_productitems_gastro_tvBarcode);
                viewHolder.favoriteView = v.findViewById(R.id.row_productitems_gastro_imgFavorite);
                viewHolder.descriptionView = null;
                viewHolder.priceView = null;
                viewHolder.itemImageView = null;
            } else {
                if (layoutItemID == R.layout.rowlayout_productgroups || layoutItemID == R.layout.rowlayout_productgroups_largeicon) {
                    viewHolder.nameView = v.findViewById(R.id.row_productgroups_tvName);
                    viewHolder.descriptionView = v.findViewById(R.id.row_productgroups_tvDescription);
                } else {
                    viewHolder.nameView = v.findViewById(R.id.row_productitems_tvName);
                    viewHolder.descriptionView = v.findViewById(R.id.row_productitems_tvDescription);
                }
                // For view type 2 on the listed device types the price stays in the layout but is
                // made invisible. priceView is left null, so bindView never sets a price on that
                // row.
                if (resolveViewType(cursor) == 2 && AppContext.getInstance().getDeviceInfo().isAnyOf(DeviceTypeDetector.DeviceType.Sunmi, DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.K2Pay, DeviceTypeDetector.DeviceType.Pax)) {
                    View priceView = v.findViewById(R.id.row_productitems_tvPrice);
                    priceView.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.priceView = v.findViewById(R.id.row_productitems_tvPrice);
                }
                viewHolder.barcodeView = v.findViewById(R.id.row_productitems_tvBarcode);
                viewHolder.favoriteView = v.findViewById(R.id.row_productitems_imgFavorite);
                viewHolder.itemImageView = v.findViewById(R.id.row_productitems_imgItem);
            }

            // Schowaj ViewHolder w kontrolce narysowanej
            v.setTag(viewHolder);
            // Przekaż rezultat
            return v;
        }
    }

    /**
     * Builds both views and both adapters up front, so switching modes only changes which view is
     * visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final TypedValue layoutRef = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.alt_sale_productitems, layoutRef, true);
        View v = inflater.inflate(layoutRef.resourceId, container, false);

        emptyView = v.findViewById(android.R.id.empty);

        // Utwórz adaptery dla ich zastosowania w zasadnym kontrolkach nezależnie od bieżącego trybu wyświetlania
        normalAdapter = new ProductItemsAdapter(getActivity(), null, ViewMode.vm01_Normal);
        largeIconAdapter = new ProductItemsAdapter(getActivity(), null, ViewMode.vm02_LargeIcon);

        // Ustaw adapter dla normalnego trybu wyświetlania
        listView = v.findViewById(R.id.listProductItems_lv1);
        listView.setAdapter(normalAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Ustaw adapter dla trybu dużych ikon
        gridView = v.findViewById(R.id.listProductItems_gv1);
        // The grid gets its own adapter instance because newView picks layouts by each adapter's
        // fixed mode.
        gridView.setAdapter(largeIconAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        // Ustaw obsługę zdarzenia przekazanego przez drzewo kontrolek
        if (gridView instanceof CustomGridView) {
            ((CustomGridView)gridView).setOnNoItemClickListener(
                    new CustomGridView.OnNoItemClickListener() {
                        @Override
                        public void onNoItemClick() {
                            ProductItemsFragment.this.onUpClick(null);
                        }
                    });
        }

        // Nested scrolling is turned on only for these device types.
        if (AppContext.getInstance().getDeviceInfo().isAnyOf(DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.K2Pay, DeviceTypeDetector.DeviceType.Pax)) {
            if (listView != null)
                listView.setNestedScrollingEnabled(true);
            if (gridView != null)
                gridView.setNestedScrollingEnabled(true);
        }

        // Ustaw widoczność poszczególnych trybów wyświetlania
        viewMode = loadViewMode();
        updateListVisibility(viewMode);

        // Ustaw obsługę przycisku <Do góry>
        Button btnUp = v.findViewById(R.id.listProductItems_btnUp);
        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProductItemsFragment.this.onUpClick(view);
            }
        });
        // Ustaw obsługę przycisku <Na początek>
        Button btnTop = v.findViewById(R.id.listProductItems_btnTop);
        btnTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProductItemsFragment.this.onTopClick(view);
            }
        });

        // Ustaw obsługę przycisku <Widok> (jeśli kontrolka istnieje)
        Button btnViewMode = v.findViewById(R.id.listProductItems_btnViewMode);
        if (btnViewMode != null) {
            updateViewModeButton(btnViewMode);
            btnViewMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleViewMode();
                    updateViewModeButton((Button) view);
                }
            });
        }

        // Pobierz listę pozycji z bazy danych PosDatabase
        positionStack.push(-1);
        refreshListView(-1);

        // Przekaż rezultat
        return v;
    }

    /**
     * Pops the current level and reloads it; refreshListView pushes it back, so the stack depth
     * does not change. Errors are only logged.
     */
    @Override
    public void refresh() {
        try {
            if (!positionStack.empty()) {
                int groupId = positionStack.pop();
                refreshListView(groupId);
            }
        } catch (Exception e) {
            AppContext.getLogger().log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * Both views use a ProductItemsAdapter, so the cast holds for either one. A group click loads
     * that group as a new level, and a product click adds the product to the receipt.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Pobierz zdarzenie kliknięcia na pozycję w liście
            FragmentActivity activity = getActivity();
            ActivitySale sale = activity instanceof ActivitySale ? (ActivitySale) activity : null;
            // Reads the adapter's shared cursor after moving it to the clicked row.
            Cursor cursor = ((ProductItemsAdapter) parent.getAdapter()).getCursor();
            cursor.moveToPosition(position);
            int tableType = cursor.getInt(cursor.getColumnIndex("TableType"));
            int recordId = cursor.getInt(cursor.getColumnIndex("RecordId"));
            if (tableType == 0)
                refreshListView(recordId);
            else if (tableType == 1) {
                // A product is added only when the host is an ActivitySale in single-key-press
                // mode. The counter is reset in finally, even if processing the receipt throws.
                if (sale != null && sale.isSingleKeyPress())
                    try {
                        sale.processReceipt(TAppAndroPos.getInstance().getDatabase().getProduct(recordId));
                    } finally {
                        sale.resetCounter();
                    }

            }
        } catch (Throwable e) {
            AppContext.getErrorReporter().showError(getActivity(), R.string.app_err_UnexpectedError, e);
        }
    }

    /**
     * Returns true only for products, after opening the selection dialog; group rows return false
     * and leave the event unhandled.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Pobierz zdarzenie kliknięcia na pozycję w liście
            Cursor cursor = ((ProductItemsAdapter) parent.getAdapter()).getCursor();
            cursor.moveToPosition(position);
            int tableType = cursor.getInt(cursor.getColumnIndex("TableType"));
            int recordId = cursor.getInt(cursor.getColumnIndex("RecordId"));
            if (tableType == 1) {
                showProductSelectionDialog(recordId);
                return true;
            }
            return false;
        } catch (Throwable e) {
            AppContext.getErrorReporter().showError(getActivity(), R.string.app_err_UnexpectedError, e);
        }
        return false;
    }
}
