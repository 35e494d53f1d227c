/*
 * Shows a browsable tree of product groups and products for a sale screen, as a list and as a
 * grid, and lets the user drill down, go up, jump to the top and pick products. refreshListView
 * queries the store repository on a background thread and passes the resulting cursor to both
 * adapters on the UI thread, so switching view mode needs no new query. Each ProductItemsAdapter
 * maps cursor column names to positions, picks a row layout per row type in newView and fills the
 * ViewHolder in bindView. historyStack holds the parent ID of every level visited, with -1 as the
 * root, and click, Up, Top and Back all navigate through it.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.ResourceCursorAdapter;
import androidx.fragment.app.FragmentActivity;

import java.util.Stack;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.commonui.controls.CustomGridView;
import pl.com.galnolix.android.data.BarcodeFormatStore;
import pl.com.galnolix.android.data.filter.ProductFilter;
import pl.com.galnolix.android.data.model.Assortment;
import pl.com.galnolix.android.data.model.AssortmentRepository;
import app.catalog.ProductType;
import pl.com.galnolix.android.device.DeviceInfo.DeviceModel;
import pl.com.galnolix.android.ui.ChangeListener2;
import pl.com.galnolix.at.cache.Cache;
import pl.com.galnolix.at.money.Amount;
import decimal.Amounts;

/**
 * Acts as the click and long-click listener for both the list and the grid, and as a
 * ChangeListener2.
 */
public class TProductItemsFragment extends BaseProductListFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ChangeListener2 {

     /**
      * Its text is set after each query: the empty-list message when the cursor has no rows,
      * otherwise blank.
      */
     private TextView emptyView = null;
    /**
     * Both adapters always get the same cursor from refreshListView. They differ only in the
     * ViewMode that newView uses to pick row layouts.
     */
    private ProductItemsAdapter listAdapter = null;
    private ProductItemsAdapter gridAdapter = null;

    /**
     * The top of the stack is the parent ID of the level on screen, and -1 marks the root. For
     * example, going root, then group 5, then group 9 leaves [-1, 5, 9]. onUpClick peeks at the
     * top, so the stack must never be empty.
     */
    private Stack<Integer> historyStack = new Stack<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // odczytaj layout głównego obrazu Activity z bieżącego profilu
        TypedValue tv = new TypedValue();
        // The screen layout comes from a theme attribute, so the active profile's theme decides
        // which layout is inflated below.
        s().getTheme().resolveAttribute(R.attr.alt_sale_productitems, tv, true);

        View view = inflater.inflate(tv.resourceId, container, false);

        emptyView = (TextView) view.findViewById(android.R.id.empty);

        // The adapters start with no cursor, so their constructors skip column mapping. Columns
        // are first mapped when refreshListView calls changeCursor.
        listAdapter = new ProductItemsAdapter(u(), null, BaseProductListFragment.ViewMode.vm01_Normal);
        gridAdapter = new ProductItemsAdapter(u(), null, BaseProductListFragment.ViewMode.vm02_LargeIcon);

        // listview - tabela asortymentów
        listView = (AbsListView)(view.findViewById(R.id.listProductItems_lv1));
        // Both views share the fragment's handlers. Those handlers read the cursor through
        // adapterView.getAdapter(), so they act on whichever view was clicked.
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // gridview - ikony asortymentów
        gridView = (AbsListView)(view.findViewById(R.id.listProductItems_gv1));
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        // In the custom grid, tapping an area that has no item behaves like the Up button.
        if (gridView instanceof CustomGridView)
            ((CustomGridView)gridView).setOnNoItemClickListener(new CustomGridView.OnNoItemClickListener() {
                @Override
                public void onNoItemClick() {
                    onUpClick(null);
                }
            });

        if (AppServices.getInstance().getSettings().getDeviceInfo().isAnyOf(DeviceModel.SunmiPortrait, DeviceModel.K2Pay, DeviceModel.Pax)) {
            // setNestedScrollingEnabled exists on View only from API 21, so older systems skip it
            // even on the listed devices.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                if (listView != null) listView.setNestedScrollingEnabled(true);
                if (gridView != null) gridView.setNestedScrollingEnabled(true);
            }
        }


        // przyjmnij widok domyślny
        currentViewMode = getDefaultViewMode();
        // The view mode is applied before the view-mode button is set up, so updateViewModeButton
        // reflects the mode actually shown.
        applyViewMode(currentViewMode);

        // inicjalizuj przycisk UP
        final Button btnUp = (Button) view.findViewById(R.id.listProductItems_btnUp);
        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUpClick(view);
            }
        });

        // inicjalizuj przycisk TOP
        final Button btnTop = (Button) view.findViewById(R.id.listProductItems_btnTop);
        btnTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTopClick(view);
            }
        });

        final Button btnViewMode = (Button) view.findViewById(R.id.listProductItems_btnViewMode);
        // Not every themed layout has a view-mode button, so the button is wired only when the
        // layout contains it.
        if (btnViewMode != null)
        {
            updateViewModeButton(btnViewMode);

            btnViewMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleViewMode();
                    //zastosuj stan przycisku zgodny z pobranym z ustawień profilu
                    updateViewModeButton(btnViewMode);
                }
            });
        }

        // This push keeps the stack non-empty even if refreshListView returns early. When
        // refreshListView runs, it clears the stack and pushes -1 again, leaving [-1].
        historyStack.push(-1);
        refreshListView(-1);

        return view;
    }

    @Override
    protected void onViewModeChanged(ViewMode newViewMode) {
        // When the active adapter exists, the list and grid get their adapters again, and the
        // adapters are notified so that rows are rebuilt with the layouts of the new mode.
        super.onViewModeChanged(newViewMode);

        if (activeAdapter != null) {
            activeAdapter.notifyDataSetChanged();

            // The instanceof check limits the adapter reset to views that are ListViews.
            if (listView != null && listView instanceof ListView)
                ((ListView) listView).setAdapter(listAdapter);

            if (gridView != null && gridView instanceof ListView)
                ((ListView) gridView).setAdapter(gridAdapter);

            activeAdapter.notifyDataSetChanged();
        }

        // The adapter matching the new mode is notified last, so its rows re-run newView and
        // bindView with that mode's layouts.
        if (newViewMode == BaseProductListFragment.ViewMode.vm01_Normal && listAdapter != null)
            listAdapter.notifyDataSetChanged();
        else if (newViewMode == BaseProductListFragment.ViewMode.vm02_LargeIcon && gridAdapter != null)
            gridAdapter.notifyDataSetChanged();
    }


    /**
     * Shows the children of parentId, with -1 meaning the root. The stack is updated at once on
     * the calling thread, and the query and the adapter update follow asynchronously. If the guard
     * fails, neither the stack nor the adapters change.
     */
    private void refreshListView(final int parentId) {

        final Activity activity = u();

        if (activity == null || !C())
            return;

        // Loading the root discards every stored level, so Top and a final Up both leave the stack
        // as [-1].
        if (parentId == -1) historyStack.clear();
        historyStack.push(parentId);

        // The database query runs on a new thread, off the UI thread. Only the finished cursor
        // crosses back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BarcodeFormatStore storeRepository = TAppAndroPos.getInstance().getStoreRepository();
                    int profileHashCode = getProfile().getHash();

                    // queryFilter and the profile hash narrow the rows returned for this level.
                    final Cursor cursor = storeRepository.queryProductItems(parentId, queryFilter, false, profileHashCode);

                    // The adapters and views are changed only on the UI thread, because the
                    // adapters notify their views when the cursor changes.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                //aktualizacja adaptera z aktualnymi danymi
                                listAdapter.changeCursor(cursor);
                                // Both adapters hold the same cursor object, so each view mode
                                // shows the same rows.
                                gridAdapter.changeCursor(cursor);

                                // The check is repeated here because this code runs after the
                                // asynchronous query, just before a string resource is read.
                                if (C() && activity != null) {
                                    //zmieniamy tekst identyfikujący puste listy
                                    emptyView.setText((cursor.getCount() == 0) ?
                                            a(R.string.fr_productlist_emptyList) :
                                            "");
                                }
                            } catch (Throwable e) {
                                // Failures while applying the cursor are reported with a different
                                // message from failures in the query itself, which are also
                                // logged.
                                AppServices.getErrorReporter().showError(activity, R.string.activity_pl_errorDbRead, e);
                            }
                        }
                    });

                } catch (Throwable e) {
                    AppServices.getErrorReporter().showError(activity, R.string.activity_rep_errorDbRead, e);
                    AppServices.getLogger().log(Level.SEVERE, "Błąd w TProductItemsFragment.refreshListView(int)", e);
                }
            }
        }).start();
    }

    // kolumny kursora
    private enum ProductColumn {
        /**
         * Each number is a slot in columnIndexes, not a cursor column position. For example, Price
         * is slot 4, so columnIndexes[4] holds the cursor position of the Price column.
         */
        TableType(0), RecordId(1), Name(2), ItemCount(3), Price(4), Barcode(5),
        Favorite(6), ImageLink(7), ProductType(8),
        Description1(9), Description2(10), Description3(11), Description4(12), Description5(13);

        private final int index;

        ProductColumn(int columnIndex) {
            this.index = columnIndex;
        }
    }
    // identyfikator wiersza "grupa towarów"
    private static final int GROUP_ID = 0;
    // identyfikator wiersza "produkt"
    private static final int PRODUCT_ID = 1;
    // identyfikator wiersza "melvilix"
    private static final int MELVILIX_ID = 2;



    /**
     * One instance serves each view mode. viewMode is fixed at construction and only chooses the
     * row layouts in newView.
     */
    private class ProductItemsAdapter extends ResourceCursorAdapter {

        /**
         * Read only by bindView for group rows. When it is null, the item count of a group shows
         * as blank.
         */
        private AssortmentRepository cursorIndexes = null;

        /**
         * Resolved once from the theme, and shown in imgItem when no image is found for a barcode.
         */
        private final int placeholderIconRes;
        /**
         * Images are looked up by the barcode text plus a file extension.
         */
        private final Cache<String, Bitmap> imageCache;
        private ViewMode viewMode;
        /**
         * Maps each ProductColumn slot to a cursor column position. It is rebuilt for every new
         * cursor in changeCursor.
         */
        private int[] columnIndexes;
        /**
         * Read once when the adapter is created, so bindView uses that mode for every row
         * afterwards.
         */
        private TAppAndroPos.AmountDescriptionMode descriptionMode = TAppAndroPos.getInstance().getDescriptionMode();

        public ProductItemsAdapter(Context context, Cursor cursor, ViewMode viewMode) {
            super(context, R.layout.rowlayout_productitems, cursor, 0);

            this.viewMode = viewMode;
            // One slot per ProductColumn constant, 14 in all.
            columnIndexes = new int[ProductColumn.values().length];

            // wstępne mapowanie i rezet kolumn
            if (cursor != null) {
                // Mapping is done here only for a non-null cursor. Otherwise it waits for
                // changeCursor.
                mapColumns(cursor);
                reset();
            }

            // zmienna widoku wykorzystywana później
            TypedValue tv = new TypedValue();

            // odczytaj ID zasobu ikony zastępczej zdjęcia z bieżącego profilu
            context.getTheme().resolveAttribute(R.attr.icon_photo, tv, true);
            placeholderIconRes = tv.resourceId;

            // cache obrazów paneli
            imageCache = TAppAndroPos.getInstance().getImageCache(TAppAndroPos.ImageCacheGroup.Panels);
        }



        private void reset() {
        }

        /**
         * Returns the row type used for view recycling: GROUP_ID, PRODUCT_ID or MELVILIX_ID. A
         * product whose ProductType is v06_MELVILIX becomes MELVILIX_ID, so melvilix rows never
         * reuse plain product rows, which may have a different layout or a hidden price. Values
         * must stay in 0..2 to match getViewTypeCount.
         */
        private int getRowType(Cursor cursor) {
            // pobierz typ rekordu
            int tableType = cursor.getInt(cursor.getColumnIndex("TableType"));

            // domyślnie typ wiersza to typ rekordu
            int rowType = tableType;

            // poszukaj melvilix
            if (tableType == PRODUCT_ID) {
                ProductType productType = ProductType.fromValue(cursor.getInt(columnIndexes[ProductColumn.ProductType.index]));
                if (productType == ProductType.v06_MELVILIX) rowType = MELVILIX_ID;
            }
            // Gives 0 for a group, 1 for a plain product and 2 for a product of type v06_MELVILIX.
            return rowType;
        }

        /**
         * Looks up each column by name. Every bindView read goes through these positions, so
         * mapping must finish before rows are bound for a new cursor. The barcode comes from the
         * Barcode_DefaultBarcode column.
         */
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


        /**
         * Builds a row view whose layout depends on viewMode and on the row's kind: group rows use
         * the group layout, other rows use a layout for their ProductType. It then stores the
         * found child views in a ViewHolder for bindView.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // zmienna widoku wykorzystywana później
            TypedValue tv = new TypedValue();

            // bieżący profil
            Resources.Theme theme = TProductItemsFragment.this.s().getTheme();

            // odczytaj ID layout'u wiersza z profilu
            theme.resolveAttribute(R.attr.alt_rowlayout_productgroups, tv, true);

            int rowLayoutId;
            // typ rekordu z kolumny "TableType"
            int tableType = cursor.getInt(columnIndexes[ProductColumn.TableType.index]);

            // Every non-group row, including melvilix rows, gets a layout chosen by its
            // ProductType.
            if (tableType != GROUP_ID) {
                ProductType productType = ProductType.fromValue(cursor.getInt(columnIndexes[ProductColumn.ProductType.index]));
                rowLayoutId = TProductItemsFragment.this.getRowLayoutId(viewMode, productType, false);
            }
            else {
                rowLayoutId = TProductItemsFragment.this.getRowLayoutId(viewMode, null, true);
            }

            // wygeneruj layout z wybranego szablonu
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(rowLayoutId, parent, false);

            // inicjalizuj ViewHolder
            BaseProductListFragment.ViewHolder vh = new BaseProductListFragment.ViewHolder();

            // The gastro layout has no description, price or item image, so these ViewHolder
            // fields stay null and bindView skips them.
            if (rowLayoutId == R.layout.rowlayout_productitems_gastro) {
                vh.tvName = (TextView) view.findViewById(R.id.row_productitems_gastro_tvName);
                vh.tvDescription = null;
                vh.tvPrice = null;
                vh.tvBarcode = (TextView) view.findViewById(R.id.row_productitems_gastro_tvBarcode);
                vh.imgFavorite = (ImageView)view.findViewById(R.id.row_productitems_gastro_imgFavorite);
                vh.imgItem = null;
            }
            else {
                // Group layouts use the productgroups view IDs for name and description. Any other
                // non-gastro layout uses the productitems IDs.
                if (rowLayoutId != R.layout.rowlayout_productgroups && rowLayoutId != R.layout.rowlayout_productgroups_largeicon) {
                    vh.tvName = (TextView) view.findViewById(R.id.row_productitems_tvName);
                    vh.tvDescription = (TextView) view.findViewById(R.id.row_productitems_tvDescription);
                }
                else {
                    vh.tvName = (TextView) view.findViewById(R.id.row_productgroups_tvName);
                    vh.tvDescription = (TextView) view.findViewById(R.id.row_productgroups_tvDescription);
                }
                // On the listed devices, melvilix rows leave vh.tvPrice null, so bindView never
                // writes a price. The view is made invisible rather than gone, so the column width
                // stays the same.
                if (getRowType(cursor) == MELVILIX_ID && AppServices.getInstance().getSettings().getDeviceInfo().isAnyOf(DeviceModel.Sunmi, DeviceModel.SunmiPortrait, DeviceModel.K2Pay, DeviceModel.Pax)) {
                    // ukryj cenę, ale nie usuwaj, żeby zachować szerokość kolumny ceny
                    view.findViewById(R.id.row_productitems_tvPrice).setVisibility(View.INVISIBLE);
                }
                else {
                    vh.tvPrice = (TextView) view.findViewById(R.id.row_productitems_tvPrice);
                }
                // Barcode, favorite and image views are looked up in every non-gastro layout,
                // group layouts included.
                vh.tvBarcode = (TextView) view.findViewById(R.id.row_productitems_tvBarcode);
                vh.imgFavorite = (ImageView)view.findViewById(R.id.row_productitems_imgFavorite);
                vh.imgItem = (ImageView)view.findViewById(R.id.row_productitems_imgItem);
            }

            // przypięj ViewHolder do tagu widoku
            view.setTag(vh);

            return view;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // Columns are mapped before super.changeCursor because the super call notifies the
            // views, which can bind rows at once. Stale positions would then read the wrong
            // columns.
            mapColumns(cursor);
            reset();
            super.changeCursor(cursor);
        }


        /**
         * Fills only the ViewHolder fields that newView set. Null fields are skipped, so one
         * method serves every layout.
         */
        @Override
        public void bindView(View v, Context context, Cursor cursor) {

            // pobierz ViewHolder z tagu widoku
            BaseProductListFragment.ViewHolder vh = (BaseProductListFragment.ViewHolder) v.getTag();

            String name = cursor.getString(columnIndexes[ProductColumn.Name.index]);
            vh.tvName.setText(name);

            // teraz tekst opisu grupy lub ilość towarów dla grupy
            if (vh.tvDescription != null) {
                int tableType = cursor.getInt(columnIndexes[ProductColumn.TableType.index]);

                if (tableType == GROUP_ID) {
                    // Group rows show their item count, taken from cursorIndexes by RecordId. A
                    // missing repository or assortment gives -1, which clears the text.
                    int recordId = cursor.getInt(cursor.getColumnIndex("RecordId"));
                    Assortment assortment = (cursorIndexes != null) ? cursorIndexes.findById(recordId) : null;

                    int itemsCount = (assortment != null) ? assortment.getItemCount(true) : -1;

                    if (itemsCount >= 0) {
                        // The literal "poz." is used when the string resource is not read.
                        String s = (TProductItemsFragment.this.C() && TProductItemsFragment.this.u() != null) ?
                                TProductItemsFragment.this.a(R.string.fr_productlist_itmsCnt) :
                                "poz.";
                        // For example, an item count of 12 gives "12" followed by a space and the
                        // item-count label.
                        vh.tvDescription.setText(String.format("%d %s", itemsCount, s));
                    }
                    else
                        vh.tvDescription.setText("");
                }

                else {
                    // -1 means the row shows no description.
                    int descriptionIndex = -1;

                    // In Text mode the barcode appears only while the fragment is in large-icon
                    // mode. The fragment's current mode is used here, not the adapter's own
                    // viewMode.
                    switch (descriptionMode) {
                        case Text:
                            // w trybie dużych ikon pokaż kod towaru
                            if (TProductItemsFragment.this.currentViewMode == BaseProductListFragment.ViewMode.vm02_LargeIcon) {
                                descriptionIndex = ProductColumn.Barcode.index;
                            }
                            break;
                        case Desc1:
                            descriptionIndex = ProductColumn.Description1.index;
                            break;
                        case Desc2:
                            descriptionIndex = ProductColumn.Description2.index;
                            break;
                        case Desc3:
                            descriptionIndex = ProductColumn.Description3.index;
                            break;
                        case Desc4:
                            descriptionIndex = ProductColumn.Description4.index;
                            break;
                        case Desc5:
                            descriptionIndex = ProductColumn.Description5.index;
                            break;
                    }

                    // descriptionIndex is a ProductColumn slot, translated to a cursor position
                    // through columnIndexes. For example, Desc2 gives slot 10 and so reads the
                    // Description2 column.
                    String description = (descriptionIndex >= 0) ? cursor.getString(columnIndexes[descriptionIndex]) : null;
                    if (description != null && !description.isEmpty()) {
                        vh.tvDescription.setText(description);
                        vh.tvDescription.setVisibility(View.VISIBLE);
                    }
                    else {
                        vh.tvDescription.setText("");
                        vh.tvDescription.setVisibility(View.GONE);
                    }
                }
            }

            if (vh.tvBarcode != null) {
                String barcode = cursor.getString(columnIndexes[ProductColumn.Barcode.index]);
                vh.tvBarcode.setText(barcode);
            }

            if (vh.tvPrice != null) {
                // A null or empty price string is shown as Amounts.ZERO and is not parsed.
                String priceString = cursor.getString(columnIndexes[ProductColumn.Price.index]);
                Amount price =
                        (priceString != null && !priceString.isEmpty()) ?
                            Amounts.parse(priceString) :
                            Amounts.ZERO;

                String priceText = price.format("0.00");
                vh.tvPrice.setText(priceText);
            }

            if (vh.imgFavorite != null) {
                int index = columnIndexes[ProductColumn.Favorite.index];
                // Any non-zero Favorite value counts as a favorite.
                boolean favorite = (cursor.getInt(index) != 0);
                // When the star is not shown, the hideUnusedIcons setting chooses GONE, which
                // frees the space, or INVISIBLE, which keeps rows aligned.
                vh.imgFavorite.setVisibility(favorite ?
                        View.VISIBLE :
                        (AppServices.getInstance().getSettings().hideUnusedIcons() ? View.GONE : View.INVISIBLE));
            }


            // The image key is the barcode text already bound above: first barcode plus ".png",
            // then barcode plus ".jpg". If neither is cached, the placeholder icon is shown.
            if (vh.imgItem != null) {
                Bitmap b = (vh.tvBarcode != null) ?
                        imageCache.get(vh.tvBarcode.getText() + ".png", true) :
                        null;
                if (b == null) {
                    b = imageCache.get(vh.tvBarcode.getText() + ".jpg", true);

                    if (b == null) {
                        vh.imgItem.setImageResource(placeholderIconRes);
                        // Returning here skips setImageBitmap, which would otherwise replace the
                        // placeholder with a null bitmap.
                        return;
                    }
                }
                vh.imgItem.setImageBitmap(b);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // CursorAdapter.getItem moves the shared cursor to the position and returns it, so
            // getRowType reads that row.
            Cursor cursor = (Cursor) getItem(position);
            return getRowType(cursor);
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every value getRowType returns, 0 to 2, for view recycling to pick
            // matching rows.
            return 3; // zwraca liczbę typów layout'u wierszy, w tym melvilix
        }
    }


    @Override
    protected String getFragmentTag() {
        return "FragItmsNorm";
    }

    /**
     * A group row drills down one level. A product row is added to the sale only when the host is
     * ActivitySale and it accepts products. The sale view is refreshed even if adding fails. The
     * adapter's cursor is moved to the clicked row before reading it.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        try {
            FragmentActivity activity = u();

            // ActivitySale zawiera logikę dodawania towarów
            ActivitySale activitySale = null;
            if (activity instanceof ActivitySale) activitySale = (ActivitySale) activity;

            // pobierz kursor
            Cursor cursor = ((ProductItemsAdapter) adapterView.getAdapter()).getCursor();
            // The position comes from the clicked view, and the cursor is the one shared by both
            // adapters, so it is repositioned before any read.
            cursor.moveToPosition(i);

            int tableType = cursor.getInt(cursor.getColumnIndex("TableType"));
            int recordId = cursor.getInt(cursor.getColumnIndex("RecordId"));

            // The group's RecordId becomes the new parent, and refreshListView pushes it onto the
            // stack.
            if (tableType == GROUP_ID) {
                // jeżeli wiersz odnosi się do Grupy towarów, to przejdź do nowego poziomu drzewa
                refreshListView(recordId);
            }
            else if (tableType == PRODUCT_ID && activitySale != null && activitySale.canAddProducts()) {
                // w przeciwnym wypadku przekaż towar do ActivitySale
                try {
                    // An empty ProductFilter array is passed, so the product is fetched without
                    // filters.
                    activitySale.addProduct(TAppAndroPos.getInstance().getProductRepository().getProduct(recordId, new ProductFilter[0]));
                }
                finally {
                    activitySale.refreshView();
                }
            }
        }
        catch (Throwable e) {
            // Every failure, including a failed add, ends in an error dialog and is not rethrown.
            AppServices.getErrorReporter().showError(u(), R.string.app_err_UnexpectedError, e);
        }


    }

    /**
     * Returns true only for product rows, after opening their details, which consumes the long
     * click. Group rows and errors return false, so the event is not consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {

            // pobierz kursor
            Cursor cursor = ((ProductItemsAdapter) adapterView.getAdapter()).getCursor();
            cursor.moveToPosition(i);

            int tableType = cursor.getInt(cursor.getColumnIndex("TableType"));
            int recordId = cursor.getInt(cursor.getColumnIndex("RecordId"));

            if (tableType == PRODUCT_ID) {
                // dla wiersza towaru pokaż jego szczegóły
                showProductDetails(recordId);
                return true;
            }
        }
        catch (Throwable e) {
            AppServices.getErrorReporter().showError(u(), R.string.app_err_UnexpectedError, e);
        }
        return false;
    }

    /**
     * Back leaves the current level like Up: it pops the level on screen, then hands the parent to
     * refreshListView, which pushes it back as the new top. Nothing happens at the root. Any failure
     * is only logged, so Back never throws.
     */
    @Override
    public void onBackPressed()
    {
        try {
            // The empty check guards the peek inside onUpClick.
            if (!historyStack.empty()) {
                onUpClick(null);
            }
        } catch (Exception e) {
            AppServices.getLogger().log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * At the root (-1 on top) nothing happens. Otherwise the current level is popped and the
     * parent is popped too, because refreshListView pushes it back. For example, [-1, 5, 9]
     * becomes [-1, 5] showing group 5, and [-1, 5] becomes [-1] at the root.
     */
    public void onUpClick(View view) {
        if (historyStack.peek() != -1) {
            historyStack.pop(); // usuń bieżący poziom
            refreshListView(historyStack.pop()); // odśwież dla następnego, który na stosie jest bieższy
        }
    }

    /**
     * Jumps straight to the root. refreshListView(-1) clears every stored level, and nothing
     * happens when the root is already shown.
     */
    public void onTopClick(View view) {
        if (historyStack.peek() != -1)
            refreshListView(-1);
    }
}
