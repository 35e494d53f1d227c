/*
 * Lists currencies from the database in a filtered list, drawing inactive ones struck through and
 * marking the active default currency with an icon. The user can return a currency id to the
 * caller, edit one in CurrencyDialog, or hide or restore it. onCreate sets up the two checkboxes,
 * the adapter and the row listeners, then calls applySelection, which queries the database for the
 * checkbox state and refills the adapter; each successful hide or restore calls it again. Short
 * taps are gated by enterOnce. Long taps open an Edit/Delete or Restore menu handled by
 * CurrencySelectionListener, and hide or restore runs only after the auth handler grants
 * EditCurrencies.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.Currency2;
import app.catalog.CurrencyList;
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

public class ActivityListCurrencies extends SelectionActivity {

	/**
	 * Icon attributes for the long-press menu. A new array is obtained on each long press and
	 * recycled once its ids are copied.
	 */
	private TypedArray themeAttributes;

    /**
     * Reloads currencies for the checkbox state in sel, passing false as the first argument. The
     * uid argument is not read. If a DatabaseException occurs, the previous rows stay and an error
     * alert is shown.
     */
    @Override
    protected void applySelection(SelectionResult sel, int uid) {

        try {

            final PosDatabase database = TAppAndroPos.getInstance().getDatabase();
            final CurrencyList catalog = database.getCurrencies(
                    false,
                    sel.firstChecked,
                    sel.secondChecked
            );

            adapter.replaceItems(catalog);

        } catch (DatabaseException ex) {
            AppContext.getAlertService().showError(this, getString(R.string.app_err_DatabaseError), ex.getMessage(), ex);
        }
    }

    @Override
    public ResourceProvider.ResourceType getType() {
        // Identifies this screen's resource type to the shared ResourceProvider machinery.
        return ResourceProvider.ResourceType.rt06_currencies;
    }

    /**
     * Opens the currency dialog on a new Currency2, so it acts as an add form. On success the
     * enterOnce guard is not released by this method.
     */
    public void onBtnAddCurrency(final View view) {

        if (enterOnce()) {

            try {

                final CurrencyDialog dialog = new CurrencyDialog(this);
                final PosDatabase database = TAppAndroPos.getInstance().getDatabase();
                dialog.init(new Currency2(), database, this);
                dialog.show(getSupportFragmentManager(), "");

            } catch (Exception ex) {
                // No dialog was shown, so the guard is released here so that later taps are not
                // rejected.
                onResult();
                AppContext.getAlertService().showError(this, getString(R.string.alertUi_error), ex.getMessage(), ex);
            }
        }
    }

    /**
     * Set in onCreate; applySelection dereferences it, so it must be assigned before
     * applySelection runs.
     */
    private CurrencyAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen layout is taken from a theme attribute.
		setContentView(AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_listcurrencies));
		// SelectAction defaults to 1. In onItemClick, 1 returns the tapped currency and 2 opens it
		// for editing.
		selectAction = getIntent().getIntExtra("SelectAction", 1);
		firstCheckBox = findViewById(R.id.acty_cl_cbActiveYes);
		secondCheckBox = findViewById(R.id.acty_cl_cbActiveNo);

		TAppAndroPos app = TAppAndroPos.getInstance();
		// While the main screen is not shown and an exchange is pending, the add button is
		// disabled. The same test blocks hide and restore in the listener.
		if(!app.isMainShown() && app.isExchangeNeeded())
			AndroidUtils.setViewTreeEnabled(findViewById(R.id.btnAdd), false);

		
		// ustaw pocz¹tkowe zaznaczenie dla CheckBoxÓw
		firstCheckBox.setChecked(true);
		// The first query therefore runs with firstChecked true and secondChecked false.
		secondCheckBox.setChecked(false);
		
		// Listener pozwalaj¹cy zachowaæ, aby CheckBoxy by³y od siebie ca³kowicie ró¿ne.  
		MutualCheckListener mcl = new MutualCheckListener();  
		// The same listener instance is attached to both boxes.
		firstCheckBox.setOnCheckedChangeListener(mcl);
		secondCheckBox.setOnCheckedChangeListener(mcl);
		
		// pobierz referencjê do kontrolki ListView 
		final ListView lvItems = findViewById(R.id.acty_cl_lvItems);
		// The row layout comes from the theme and is passed to CurrencyAdapter, which inflates it
		// in getView.
		final int layoutID = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_listcurrency_line);
		// The field and the ListView's adapter are the same object, so applySelection's refills
		// show up in the list.
		lvItems.setAdapter(adapter = new CurrencyAdapter(this, layoutID));
		lvItems.setOnItemClickListener(this);
		lvItems.setOnItemLongClickListener(this);
		// Shown by the ListView when a query returns no currencies.
		lvItems.setEmptyView(findViewById(android.R.id.empty));
		applySelection(readSelection(), -1);
	}

	// Reakcja na krótkie naciœniêcie elementu. 
	@Override
	public void onItemClick(final AdapterView<?> aview, View view, int pos, long id) {
        // The enterOnce guard blocks a second tap while the first one is still being handled.
        if(enterOnce()) {
            // SelectAction is echoed in every result intent.
            final Intent ti = new Intent();
            ti.putExtra("SelectAction", selectAction);
            switch(selectAction) {

                case 1:
                {
                    // Mode 1 only reads the row, so no clone is made.
                    final Currency2 item = (Currency2)aview.getItemAtPosition(pos);
                    if (item.isActive()) {
                        // The id is sent as a String under CurrencyId.
                        ti.putExtra("CurrencyId", String.valueOf(item.getCurrencyId()));
                        setResult(RESULT_OK, ti);
                        // The guard is released before the activity finishes.
                        onResult();
                        finish();
                    } else {
                        onResult();
                        AppContext.getAlertService().showInfo(this, R.string.activity_cl_cannotSelectInactiveCurrency);
                    }
                    break;
                }

                case 2:
                {
                    // A clone is edited so that the adapter's item stays unchanged while the
                    // dialog is open.
                    final Currency2 currency = ((Currency2) aview.getItemAtPosition(pos)).clone();
                    // Inactive currencies are not edited; the tap opens the long-press menu, which
                    // offers only Restore.
                    if (currency.isActive()) {
                        try {
                            final CurrencyDialog dialog = new CurrencyDialog(this);
                            final PosDatabase database = TAppAndroPos.getInstance().getDatabase();
                            dialog.init(currency, database, this);
                            dialog.show(getSupportFragmentManager(), "");

                        } catch (Exception ex) {
                            AppContext.getAlertService().showError(this, getString(R.string.alertUi_error), ex.getMessage(), ex);
                        }
                    } else
                        onItemLongClick(aview, view, pos, id);
                }
            }
        }
    }

	// Reakcja na d³ugie naciœniêcie elementu. 
    @Override
    public boolean onItemLongClick(AdapterView<?> aview, View view, int pos, long id) {

        // Works on a clone, which the listener later changes and passes to the database before the
        // list is reloaded.
        final Currency2 currency = ((Currency2)aview.getItemAtPosition(pos)).clone();

        final IconItem[] icl;
        // Menu order is fixed: for an active currency 0 is Edit and 1 is Delete, and for an
        // inactive one 0 is Restore. CurrencySelectionListener relies on this order.
        if(currency.isActive()) {
            themeAttributes = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {
                R.attr.icon_item_48_dlg,
                R.attr.icon_deletetrash_48_dlg,
            });
            // Icon ids are read before the array is recycled below.
            icl = new IconItem[] {
                new IconItem(themeAttributes.getResourceId(0, 0), R.string.item_selEdit),
                new IconItem(themeAttributes.getResourceId(1, 1), R.string.item_selDelete)
            };
        }
        else {
            themeAttributes = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] {
                R.attr.icon_recycle_48_dlg,
            });
            icl = new IconItem[] {
                new IconItem(themeAttributes.getResourceId(0, 0), R.string.item_selRestore),
            };
        }

        // The menu row layout is resolved from the theme.
        final int layoutID = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
        // The menu title is the currency name, and the listener captures the same clone.
        final KbdDialogFragment dialog = new SelectionDialogFragment(
                currency.getName(),
                false,
                new IconItemAdapter(
                        this,
                        layoutID,
                        icl),
                new CurrencySelectionListener(currency),
                true,
                this
        );

        // Recycled after the icon ids have been copied, so the menu no longer needs the array.
        if(themeAttributes != null)
            themeAttributes.recycle();

        dialog.show(getSupportFragmentManager(), "TAG_PRODUCTITEM_SELECTION");

        // Returning true consumes the long press.
        return true;
    }

    // Adaptuje dane o walutach do kontrolki ListView.
    private class CurrencyAdapter extends ArrayAdapter<Currency2> {

        // zapamiêtaj identyfikator pliku layoutu, kontekst
        private final int rowLayoutId;
        /**
         * Used only to obtain the LayoutInflater in getView.
         */
        private final Context context;

        // Konstruktor
        private CurrencyAdapter(Context context, int layoutId) {
            // The base adapter also receives the layout id, but getView does all the row binding
            // itself.
            super(context, layoutId);
            this.rowLayoutId = layoutId;
            this.context = context;
        }

        /**
         * Only adds the cancelled text style and strike-through. A null view or on false leaves
         * the row unchanged, which is enough because rows are never reused.
         */
        private void applyStrikeStyle(TextView tv, boolean on) {
            if(tv != null && on) {
                tv.setTextAppearance(ActivityListCurrencies.this, R.style.tab1_txtapperance_cancelled_med);
                tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        /**
         * Clears before adding, so the list holds only the latest query result; an empty list
         * shows the empty view.
         */
        void replaceItems(final CurrencyList cat) {

            clear();
            for (Currency2 c : cat.getItems())
                add(c);
            notifyDataSetChanged();
        }

        /**
         * Inflates a new row on every call, ignoring convertView, and fills only the views that
         * the row layout contains.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            // zwróæ layout wiersza uzyskany z pliku
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false; the ListView attaches the row itself.
            final View rowView = inflater.inflate(rowLayoutId, parent, false);

            // pobierz pola, które maj¹ byæ uzupe³nione
            final TextView tvName = rowView.findViewById(R.id.row_cl_tvName);
            final TextView tvCode = rowView.findViewById(R.id.row_cl_tvCode);
            final TextView tvRate = rowView.findViewById(R.id.row_cl_tvRate);
            // The default-currency marker is an image, not text, so it gets no strike styling
            // below.
            final ImageView imgIsDefault = rowView.findViewById(R.id.row_cl_imgIsDefault);

            // pobierz obiekt
            final Currency2 currency = getItem(pos);

            // uzupe³nij pola wartociami biacego obiektu
            if (tvName != null)
                tvName.setText(currency.getName());
            if (tvCode != null)
                tvCode.setText(currency.getCode());
            // The default currency shows "-" instead of a rate; the others show getRate()
            // formatted with the pattern "0.0000".
            if (tvRate != null)
                tvRate.setText(currency.isDefault()? "-": currency.getRate().format("0.0000"));
            // The marker is visible only when the currency is both default and active, so a hidden
            // default currency shows no marker, only struck-through text.
            if (imgIsDefault != null)
                imgIsDefault.setVisibility(currency.isDefault() && currency.isActive()? View.VISIBLE: View.GONE);

            // Jeli pole jest ukryte dla dalszego przetwarzania, to linia jest prze³¹czana.
            applyStrikeStyle(tvName, !currency.isActive());
            // The marker image is left out of the strike styling, since only TextViews are passed
            // here.
            applyStrikeStyle(tvCode, !currency.isActive());
            applyStrikeStyle(tvRate, !currency.isActive());

            // zwróæ wiersz.
            return rowView;
        }
    }

    /**
     * Turns the chosen menu position into Edit, Delete or Restore on the captured clone, in the
     * order built by onItemLongClick. Every path returns true.
     */
    private class CurrencySelectionListener implements SelectionDialogFragment.SelectionListener {

        private final Currency2 currency;

        private CurrencySelectionListener(Currency2 currency) {
            this.currency = currency;
        }

        /**
         * Edit opens the dialog directly. Delete and Restore check the exchange lock, then request
         * EditCurrencies, and act only in the callback.
         */
        @Override
        public boolean onItemChosen(String tag, AdapterView<?> aview, View view, int position, long id) {

            final AuthCallback ac;
            if(currency.isActive()) {

                // Opcja EDYCJA
                if (position == 0) {
                    // Edit from the menu requests no permission and opens the same dialog as a
                    // mode 2 tap.
                    final CurrencyDialog dialog = new CurrencyDialog(ActivityListCurrencies.this);
                    dialog.init(currency, TAppAndroPos.getInstance().getDatabase(), ActivityListCurrencies.this);
                    dialog.show(getSupportFragmentManager(), "");
                    return true;
                }

                // Opcja USUÑ
                if (position != 1)
                    return true;

                // Blokada reszty systemu nie pozwala na edycjê!
                final TAppAndroPos app = TAppAndroPos.getInstance();
                // Checked before access is requested, so a blocked user is not asked for
                // permission.
                if(!app.isMainShown() && app.isExchangeNeeded()) {
                    // Ka¿¹ u¿ytkownikowi prze³¹czyæ system na wy³¹czny tryb pracy.
                    AppContext.getAlertService().showInfo(ActivityListCurrencies.this, R.string.app_cannotDeleteElementDueToExternalExchange);
                    return true;
                }

                // On allow, the clone is marked inactive, passed to saveReceipt with false, and
                // the list reloaded; on deny, the EditCurrencies denial is shown.
                ac = new AuthCallback() {
                    @Override
                    public void onResult(boolean isAllowed) {
                        if(isAllowed) {
                            try {
                                // Ukryj walutê dalszego ich wykorzystania.
                                currency.setActive(false);
                                // If the database call throws, only the clone keeps the flag
                                // change, and the list is not reloaded.
                                final PosDatabase database = TAppAndroPos.getInstance().getDatabase();
                                // czy wado siê nie tykaæ walut z wagi ???
                                database.saveReceipt(currency, false);
                                // Reloads with the current checkbox state so the row's style or
                                // presence matches the filter.
                                applySelection(readSelection(), -1);
                            } catch (DatabaseException ex) {
                                AppContext.getAlertService().showExceptionRes(ActivityListCurrencies.this, R.string.app_err_DatabaseError, ex);
                            }
                        }
                        else
                            TAppAndroPos.getInstance().getAuthHandler().showDenied(Permission.EditCurrencies, ActivityListCurrencies.this, null, null);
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
                    AppContext.getAlertService().showInfo(ActivityListCurrencies.this, R.string.app_cannotDeleteElementDueToExternalExchange);
                    return true;
                }

                // On allow, the clone is marked active, passed to saveReceipt with false, and the
                // list reloaded; on deny, the denial is shown.
                ac = new AuthCallback() {
                    @Override
                    public void onResult(boolean isAllowed) {
                        if(isAllowed) {
                            try {
                                // Przywroc walute.
                                currency.setActive(true);
                                // A DatabaseException here shows a database error and leaves the
                                // list unchanged.
                                final PosDatabase database = TAppAndroPos.getInstance().getDatabase();
                                // czy wado siê nie tykaæ kodów z wagi ???
                                database.saveReceipt(currency, false);
                                applySelection(readSelection(), -1);
                            } catch (DatabaseException ex) {
                                AppContext.getAlertService().showExceptionRes(ActivityListCurrencies.this, R.string.app_err_DatabaseError, ex);
                            }
                        }
                        else
                            TAppAndroPos.getInstance().getAuthHandler().showDenied(Permission.EditCurrencies, ActivityListCurrencies.this, null, null);
                    }
                };
            }

            // ac is always assigned here, because every other path returned earlier.
            TAppAndroPos.getInstance().getAuthHandler().requestAccess(Permission.EditCurrencies, ActivityListCurrencies.this, ac);
            return true;
        }

        /**
         * Dismissing the menu needs no cleanup; the clone is dropped.
         */
        @Override
        public void onCancelled(String tag) {
        }
    }
}
