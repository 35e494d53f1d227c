/*
 * Lists barcode formats from the database in a filtered list, drawing inactive formats struck
 * through, and lets the user return one to the caller, edit it in BarcodeFormatDialog, or hide or
 * restore it. onCreate sets up the two checkboxes, the adapter and the row listeners, then calls
 * applySelection, which queries the database for the current checkbox state and refills the
 * adapter; each successful hide or restore calls it again. Short taps are gated by enterOnce, and
 * the paths that end without opening a dialog call onResult to release that gate. A long press
 * builds an Edit/Delete or Restore menu, BarcodeFormatSelectionListener maps the chosen position
 * back to an action, and hide or restore runs only after the auth handler grants
 * EditWeightcodeFormats.
 */
package pl.com.galnolix.android.andropos.activities.lists;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.BarcodeFormat;
import app.catalog.ProductCatalog;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.dialogs3.KbdDialogFragment;
import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityListBarcodeFormats extends SelectionActivity {

    /**
     * Icon attributes for the long-press menu. A new array is obtained on each long press and
     * recycled as soon as its icon ids are copied, so the field holds nothing usable between
     * presses.
     */
    private TypedArray themeAttributes;

    /**
     * Reloads the list for the checkbox state in sel. The first boolean sent to the database is
     * always false here, and firstChecked and secondChecked are passed through unchanged. The uid
     * argument is not read. If a DatabaseException occurs, the adapter keeps its previous rows and
     * an error alert shows the exception message.
     */
    @Override
    protected void applySelection(SelectionResult sel, int uid) {

        try {

            final PosDatabase database = TAppAndroPos.getInstance().getDatabase();
            final ProductCatalog catalog = database.getBarcodeFormats(
                    false,
                    sel.firstChecked,
                    sel.secondChecked
            );

            // replaceItems clears the adapter before adding, so the list shows only the latest
            // query result.
            adapter.replaceItems(catalog);

        } catch (DatabaseException ex) {
            AppContext.getAlertService().showError(this, getString(R.string.app_err_DatabaseError), ex.getMessage(), ex);
        }
    }

    /**
     * Identifies this screen's resource type to the shared ResourceProvider machinery.
     */
    @Override
    public ResourceProvider.ResourceType getType() {
        return ResourceProvider.ResourceType.rt08_barcodeFormats;
    }

    /**
     * Opens the format dialog on a new BarcodeFormat, so the dialog acts as an add form. enterOnce
     * stops a double tap from opening two dialogs. On success this method does not release the
     * guard itself, and the activity is passed to the dialog as its third argument.
     */
    public void onBtnAddFormat(View view) {

        if (enterOnce()) {

            try {

                final BarcodeFormatDialog dialog = new BarcodeFormatDialog(this);
                final PosDatabase database = TAppAndroPos.getInstance().getDatabase();
                dialog.setFormatData(new BarcodeFormat(), database, this);
                dialog.show(getSupportFragmentManager(), "");

            } catch (Exception ex) {
                // No dialog was shown, so the guard is released here; otherwise later taps would
                // be rejected by enterOnce.
                onResult();
                AppContext.getAlertService().showError(this, getString(R.string.alertUi_error), ex.getMessage(), ex);
            }
        }
    }

    /**
     * Assigned in onCreate. applySelection dereferences it, so applySelection must not run before
     * onCreate has set it.
     */
    private BarcodeFormatAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen layout comes from a theme attribute, so each theme can supply its own layout.
        setContentView(AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_listbarcodeformats));
        // SelectAction defaults to 1 when the extra is missing. In onItemClick, 1 returns the
        // tapped format to the caller and 2 opens it for editing. Other values match no case.
        selectAction = getIntent().getIntExtra("SelectAction", 1);
        firstCheckBox = findViewById(R.id.acty_cl_cbActiveYes);
        secondCheckBox = findViewById(R.id.acty_cl_cbActiveNo);

        TAppAndroPos app = TAppAndroPos.getInstance();
        // While the main screen is not shown and an exchange is pending, the add button and its
        // children are disabled. The selection listener checks the same condition before hiding or
        // restoring.
        if(!app.isMainShown() && app.isExchangeNeeded())
            AndroidUtils.setViewTreeEnabled(findViewById(R.id.btnAdd), false);

        // ustaw pocz¹tkowe zaznaczenie dla CheckBoxÓw
        firstCheckBox.setChecked(true);
        // With only the first box checked, the first query runs with firstChecked true and
        // secondChecked false.
        secondCheckBox.setChecked(false);

        // Listener pozwalaj¹cy zachowaæ, aby CheckBoxy by³y od siebie ca³kowicie ró¿ne.
        MutualCheckListener mcl = new MutualCheckListener();
        firstCheckBox.setOnCheckedChangeListener(mcl);
        secondCheckBox.setOnCheckedChangeListener(mcl);

        // pobierz referencjê do kontrolki ListView
        final ListView lvItems = findViewById(R.id.acty_cl_lvItems);

        // Ustaw adapter listy.
        final int layoutID = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_listbarcodeformat_line);
        // Assigning the field inside the call keeps the field and the ListView's adapter as the
        // same object, which applySelection depends on.
        lvItems.setAdapter(adapter = new BarcodeFormatAdapter(this, layoutID));
        // The activity handles both tap kinds itself, so onItemClick and onItemLongClick below are
        // the entry points for rows.
        lvItems.setOnItemClickListener(this);
        lvItems.setOnItemLongClickListener(this);
        // The ListView shows the android.R.id.empty view whenever the adapter has no rows, for
        // example when a query matches nothing.
        lvItems.setEmptyView(findViewById(android.R.id.empty));

        // Dokonaj poczatkowej selekcji formatow.
        applySelection(readSelection(), -1);
    }

    // Reakcja na krótkie naciœniêcie elementu.
    @Override
    public void onItemClick(AdapterView<?> aview, View view, int pos, long id) {
        // In mode 1, the enterOnce() guard is released through onResult() when a selection
        // succeeds. Tapping an inactive row releases it and shows a message. In mode 2, a
        // successful edit relies on the dialog to release the guard.
        if(enterOnce()) {
            // The result intent always carries SelectAction back, plus the format id when a
            // selection succeeds.
            final Intent ti = new Intent();
            ti.putExtra("SelectAction", selectAction);
            switch(selectAction) {

                //--- Zwroæ wybrany obiekt
                case 1:
                {
                    // Mode 1 only reads the row's object, so it uses it without cloning.
                    final BarcodeFormat bft = (BarcodeFormat)aview.getItemAtPosition(pos);
                    if (bft.isActive()) {
                        // The id is sent as a String, so the caller has to read BarcodeFormatId as
                        // a string extra and parse it.
                        ti.putExtra("BarcodeFormatId", String.valueOf(bft.getId()));
                        setResult(RESULT_OK, ti);
                        // The guard is released before finish, so it is not left held if the
                        // activity is reused.
                        onResult();
                        finish();
                    } else {
                        onResult();
                        AppContext.getAlertService().showInfo(this, R.string.activity_bf_cannotSelectInactiveFormat);
                    }
                    break;
                }
                //--- Edytuj wybrany obiekt.
                case 2: {
                    // Editing a clone leaves the adapter's item unchanged while the dialog is
                    // open.
                    final BarcodeFormat bft = ((BarcodeFormat)aview.getItemAtPosition(pos)).clone();

                    // Nie mozna edytowaæ formatów, które s¹ ukryte dla dalszego u¿ytkowania.
                    if (bft.isActive()) {
                        try {
                            final BarcodeFormatDialog dialog = new BarcodeFormatDialog(this);
                            dialog.setFormatData(bft, TAppAndroPos.getInstance().getDatabase(), this);
                            dialog.show(getSupportFragmentManager(), "");
                        } catch (Exception ex) {
                            onResult();
                            AppContext.getAlertService().showError(this, getString(R.string.alertUi_error), ex.getMessage(), ex);
                        }
                    } else {
                        // An inactive format cannot be edited, so the tap opens the long-press
                        // menu instead, which offers only Restore for inactive rows.
                        onItemLongClick(aview, view, pos, id);
                    }
                    break;
                }
                //--- Nie robimy nic.
            }
        }
    }

    // Reakcja na d³ugie naciœniêcie elementu.
    @Override
    public boolean onItemLongClick(AdapterView<?> aview, View view, int pos, long id) {

        // The menu works on a clone. The listener changes the active flag on this copy, not on the
        // adapter's item, and the list is then reloaded from the database.
        final BarcodeFormat bft = ((BarcodeFormat)aview.getItemAtPosition(pos)).clone();
        final IconItem[] icl;
        // Menu positions are fixed: for an active row 0 is Edit and 1 is Delete, and for an
        // inactive row 0 is Restore. BarcodeFormatSelectionListener decodes positions in the same
        // order, so changing the order here requires matching changes there.
        if(bft.isActive()) {
            themeAttributes = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{
                    R.attr.icon_item_48_dlg,
                    R.attr.icon_deletetrash_48_dlg,
            });
            // The icon resource ids are read here, before the recycle below; after recycling, the
            // TypedArray must not be read.
            icl = new IconItem[]{
                    new IconItem(themeAttributes.getResourceId(0, 0), R.string.item_selEdit),
                    new IconItem(themeAttributes.getResourceId(1, 1), R.string.item_selDelete)
            };
        }
        else {
            themeAttributes = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{
                    R.attr.icon_recycle_48_dlg,
            });
            icl = new IconItem[]{
                    new IconItem(themeAttributes.getResourceId(0, 0), R.string.item_selRestore),
            };
        }

        // The menu row layout is also resolved from the theme.
        final int layoutID = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
        // The dialog title is the format's pattern. The listener captures the same clone, so its
        // actions apply to the row that was pressed.
        final KbdDialogFragment dialog = new SelectionDialogFragment(
                bft.buildPattern(),
                false,
                new IconItemAdapter(
                        this,
                        layoutID,
                        icl),
                new BarcodeFormatSelectionListener(bft),
                true,
                this
        );
        // The recycle happens after the icon ids have been copied into the IconItems, so the menu
        // no longer needs the array.
        if (themeAttributes != null)
            themeAttributes.recycle();

        dialog.show(getSupportFragmentManager(), "TAG_PRODUCTITEM_SELECTION");
        // Returning true consumes the long press, so ListView does not also deliver a short click
        // for it.
        return true;
    }

    // Adaptuje dane o formatach kodow do kontrolki ListView.
    private class BarcodeFormatAdapter extends ArrayAdapter<BarcodeFormat> {

        // zapamiêtaj identyfikator pliku layoutu, kontekst
        private final int rowLayoutId;
        /**
         * Used only to obtain the LayoutInflater in getView.
         */
        private final Context context;

        // Konstruktor
        private BarcodeFormatAdapter(Context context, int layoutId) {
            // The layout id is also given to ArrayAdapter, but getView inflates and fills rows
            // itself, so the base class's default text binding is not used.
            super(context, layoutId);
            this.rowLayoutId = layoutId;
            this.context = context;
        }

        /**
         * Only adds styling. With on false or a null view it does nothing, which is enough because
         * getView inflates a new row every time, so there is never an earlier strike to remove.
         */
        private void applyStrikeStyle(TextView tv, boolean on) {
            if(tv != null && on) {
                tv.setTextAppearance(ActivityListBarcodeFormats.this, R.style.tab1_txtapperance_cancelled_med);
                tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        /**
         * An empty catalog leaves the adapter empty, and the ListView then shows its empty view.
         */
        void replaceItems(ProductCatalog cat) {

            clear();
            for (BarcodeFormat bft : cat.getItems())
                add(bft);
            notifyDataSetChanged();
        }

        /**
         * Ignores convertView and inflates a new row on every call, so no row carries state left
         * over from another format. Each TextView is filled only if the layout contains it, so a
         * theme's layout may leave columns out.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

        	// zwróæ layout wiersza uzyskany z pliku
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the ListView attaches the returned row itself.
            final View rowView = inflater.inflate(rowLayoutId, parent, false);

            // pobierz pola, które maj¹ byæ uzupe³nione
            final TextView tvPrecission = rowView.findViewById(R.id.row_bf_tvPrecission);
            final TextView tvName = rowView.findViewById(R.id.row_bf_tvName);
            final TextView tvFormat = rowView.findViewById(R.id.row_bf_tvFormat);
            final TextView tvWPI = rowView.findViewById(R.id.row_bf_tvWPI);

            // pobierz obiekt
            final BarcodeFormat bft = getItem(pos);

            // uzupe³nij pola wartoœciami bie¿¹cego obiektu
            if (tvName != null)
                tvName.setText(bft.getName());
            if (tvFormat != null)
                tvFormat.setText(bft.buildPattern());
            // Shows the interpretation's message key exactly as returned.
            if (tvWPI != null)
                tvWPI.setText(bft.getWeighedInterpretation().getMessageKey());
            if (tvPrecission != null) {

                final String text;
                // Turns the precision into the smallest weight step as text; for example HUNDREDTH
                // gives "0.01". Any value not listed gives "?".
                switch (bft.getWeighedPrecision()) {
                    case INTEGRAL:
                        text = "1";
                        break;
                    case TENTH:
                        text = "0.1";
                        break;
                    case HUNDREDTH:
                        text = "0.01";
                        break;
                    case THOUSANDTH:
                        text = "0.001";
                        break;
                    default:
                        text = "?";
                }
                tvPrecission.setText(text);
            }

            // Jeœli pole jest ukryte dla dalszego przetwarzania, to linia jest prze³¹czana.
            applyStrikeStyle(tvPrecission, !bft.isActive());
            applyStrikeStyle(tvName, !bft.isActive());
            applyStrikeStyle(tvFormat, !bft.isActive());
            applyStrikeStyle(tvWPI, !bft.isActive());

            // zwróæ wiersz.
            return rowView;
        }
    }

    /**
     * Turns the chosen menu position into an action on the captured clone, using the order built
     * in onItemLongClick. Every path returns true.
     */
    private class BarcodeFormatSelectionListener implements SelectionDialogFragment.SelectionListener {

        /**
         * The clone made in onItemLongClick; hide and restore change its active flag.
         */
        private final BarcodeFormat bft;

        private  BarcodeFormatSelectionListener(BarcodeFormat bft) {
            this.bft = bft;
        }

        /**
         * Edit opens the dialog at once. Delete and Restore first check the exchange lock, then
         * request EditWeightcodeFormats, and do their work only inside the AuthCallback.
         */
        @Override
        public boolean onItemChosen(String tag, AdapterView<?> aview, View view, int position, long id) {

            final AuthCallback ac;
            if(bft.isActive()) {

                // Opcja EDYCJA
                if (position == 0) {
                    // Edit from the menu requests no permission and opens the same dialog as a
                    // mode 2 tap, using the clone.
                    final BarcodeFormatDialog dialog = new BarcodeFormatDialog(ActivityListBarcodeFormats.this);
                    dialog.setFormatData(bft, TAppAndroPos.getInstance().getDatabase(), ActivityListBarcodeFormats.this);
                    dialog.show(getSupportFragmentManager(), "");
                    return true;
                }

                // Opcja USUÑ
                if (position != 1)
                    return true;

                // Blokada reszty systemu nie pozwala na edycjê!
                final TAppAndroPos app = TAppAndroPos.getInstance();
                // Checked before access is requested, so a blocked user is never asked for
                // permission.
                if(!app.isMainShown() && app.isExchangeNeeded()) {
                    // Ka¿¹ u¿ytkownikowi prze³¹czyæ system na wy³¹czny tryb pracy.
                    AppContext.getAlertService().showInfo(ActivityListBarcodeFormats.this, R.string.app_cannotDeleteElementDueToExternalExchange);
                    return true;
                }

                // Runs once the auth handler decides. If allowed, the format is hidden and the
                // list reloaded; if denied, the denial is shown for EditWeightcodeFormats.
                ac = new AuthCallback() {
                    @Override
                    public void onResult(boolean isAllowed) {
                        if(isAllowed) {
                            try {
                                // Ukryj format kodów dalszego ich wykorzystania.
                                bft.setActive(false);
                                // The clone with its flag changed is passed to countByCategory
                                // with false. If that throws, the change remains only on the
                                // clone, the list is not reloaded, and a database error is shown.
                                final PosDatabase database = TAppAndroPos.getInstance().getDatabase();
                                // czy wado siê nie tykaæ kodów z wagi ???
                                database.countByCategory(bft, false);
                                // Reloading with the current checkbox state makes the row restyle
                                // or drop out according to the filter.
                                applySelection(readSelection(), -1);
                            } catch (DatabaseException ex) {
                                AppContext.getAlertService().showExceptionRes(ActivityListBarcodeFormats.this, R.string.app_err_DatabaseError, ex);
                            }
                        }
                        else
                            TAppAndroPos.getInstance().getAuthHandler().showDenied(Permission.EditWeightcodeFormats, ActivityListBarcodeFormats.this, null, null);
                    }
                };
            }
            else {

                // Opcja PRZYWRÓÆ
                if (position != 0)
                    return true;

                // Blokada reszty systemu nie pozwala na edycjê!
                final TAppAndroPos app = TAppAndroPos.getInstance();
                // Restore is blocked by the same condition and shows the same message as delete.
                if(!app.isMainShown() && app.isExchangeNeeded()) {
                    // Ka¿¹ u¿ytkownikowi prze³¹czyæ system na wy³¹czny tryb pracy.
                    AppContext.getAlertService().showInfo(ActivityListBarcodeFormats.this, R.string.app_cannotDeleteElementDueToExternalExchange);
                    return true;
                }

                ac = new AuthCallback() {
                    @Override
                    public void onResult(boolean isAllowed) {
                        if(isAllowed) {

                            try {
                                // Przywróæ format kodów.
                                bft.setActive(true);
                                final PosDatabase database = TAppAndroPos.getInstance().getDatabase();
                                // czy wado siê nie tykaæ kodów z wagi ???
                                database.countByCategory(bft, false);
                                // Reloads the list so the restored format appears with normal
                                // text.
                                applySelection(readSelection(), -1);

                            } catch (DatabaseException ex) {
                                AppContext.getAlertService().showExceptionRes(ActivityListBarcodeFormats.this, R.string.app_err_DatabaseError, ex);
                            }
                        }
                        else
                            TAppAndroPos.getInstance().getAuthHandler().showDenied(Permission.EditWeightcodeFormats, ActivityListBarcodeFormats.this, null, null);
                    }
                };
            }

            // ac is always assigned here, because every other path returned earlier. The
            // permission check may finish later, through ac.
            TAppAndroPos.getInstance().getAuthHandler().requestAccess(Permission.EditWeightcodeFormats, ActivityListBarcodeFormats.this, ac);
            return true;
        }

        /**
         * Nothing needs undoing when the menu is dismissed; the clone is simply dropped.
         */
        @Override
        public void onCancelled(String tag) {
        }
    }
}
