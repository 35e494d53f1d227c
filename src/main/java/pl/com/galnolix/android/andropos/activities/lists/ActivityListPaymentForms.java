/*
 * Shows a filtered list of payment forms from the POS database and lets the user pick one or edit,
 * soft-delete or restore them. The two checkboxes feed readSelection, and applySelection asks the
 * database for matching payment forms and reloads PaymentFormAdapter, which strikes through
 * inactive entries. A tap either returns the chosen active form's id (SelectAction 1) or opens
 * PaymentFormDialog (SelectAction 2). A long tap builds a menu handled by PaymentFormMenuListener,
 * whose delete and restore callbacks run only after an EditPaymentForms access check, save the
 * form, and call applySelection again.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.CustomerCardList;
import app.catalog.PaymentForm;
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

/**
 * Pokazuje listę form płatności.
 */
public class ActivityListPaymentForms extends SelectionActivity {

    /**
     * Created in onCreate before the first applySelection, which uses it without a null check.
     */
    private PaymentFormAdapter adapter = null; // adapter do tabeli
    /**
     * Holds styled attributes only while onItemLongClick builds a menu, and is recycled there.
     */
    private TypedArray themeAttributes;

    // ..............................................................................
    // SelectionActivity override

    @Override
    public ResourceProvider.ResourceType getType() {
        return ResourceProvider.ResourceType.rt05_paymentForms;
    }

    @Override
    protected void applySelection(SelectionResult selection, int selectedProductId) {
        // Called after onCreate and after each delete or restore. The checkbox states choose which
        // forms the query returns.
        try {
            // Despite the variable's name, the list holds PaymentForm items, as reload iterates
            // it.
            CustomerCardList customers = TAppAndroPos.getInstance().getDatabase2().getPaymentForms(false, selection.firstChecked, selection.secondChecked);
            adapter.reload(customers);
        } catch (DatabaseException e) {
            // On a database error the adapter is not reloaded, so the previous rows stay visible.
            AppContext.getAlertService().showError(this, getString(R.string.app_err_DatabaseError), e.getMessage(), e);
        }
    }

    // Concrete Listeners ...............................

    // Obsługa okna menu (edycja, usunięcie) skojarzonego z wybraną formą płatności
    private class PaymentFormMenuListener implements SelectionDialogFragment.SelectionListener {

        /**
         * A clone made in onItemLongClick. It decides the menu branch and is the object saved by
         * the callbacks.
         */
        private final PaymentForm paymentForm;

        private PaymentFormMenuListener(PaymentForm paymentForm) {
            this.paymentForm = paymentForm;
        }

        @Override
        public boolean onItemChosen(String tag, AdapterView<?> parent, View view, int position, long id) {
            // Assigned only in the delete and restore branches. Every other path returns early, so
            // it is always set when requestAccess is reached.
            AuthCallback callback;

            // Positions follow the menu built in onItemLongClick: active forms have edit at 0 and
            // delete at 1, inactive forms have restore at 0.
            if (paymentForm.isActive()) {
                if (position == 0) {
                    // edytuj
                    PaymentFormDialog dlg = new PaymentFormDialog(ActivityListPaymentForms.this);
                    PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
                    dlg.setData(paymentForm, db, ActivityListPaymentForms.this);
                    dlg.show(getSupportFragmentManager(), "");
                    // Editing needs no access check here and returns before the shared
                    // requestAccess call at the end.
                    return true;
                } else if (position == 1) {
                    // usuń
                    TAppAndroPos application = TAppAndroPos.getInstance();
                    // Deleting is refused while an external exchange is needed and the main screen
                    // is not shown. The same condition disables the add button in onCreate.
                    if (!application.isMainShown() && application.isExchangeNeeded()) {
                        AppContext.getAlertService().showInfo(ActivityListPaymentForms.this, R.string.app_cannotDeleteElementDueToExternalExchange);
                        return true;
                    }

                    // Unlike operators, payment forms have no extra state check before deletion;
                    // only the exchange condition and the access check apply.
                    callback = new AuthCallback() {
                        @Override
                        public void onResult(boolean allowed) {
                            if (allowed) {
                                try {
                                    // Deletion is soft: the form is saved with the active flag
                                    // cleared and is later shown struck through.
                                    paymentForm.setActive(false);
                                    // Payment forms are saved with saveDocument, not persist as in
                                    // the operator list. The meaning of the two boolean flags is
                                    // not shown here.
                                    TAppAndroPos.getInstance().getDatabase2().saveDocument(paymentForm, false, true);
                                    // The refresh re-reads the current checkbox states, so with
                                    // only active entries shown the deleted form disappears.
                                    applySelection(readSelection(), -1);
                                } catch (DatabaseException e) {
                                    AppContext.getAlertService().showExceptionRes(ActivityListPaymentForms.this, R.string.app_err_DatabaseError, e);
                                }
                            } else {
                                // When access is refused nothing is saved; only the denial is
                                // shown.
                                TAppAndroPos.getInstance().getPrinterConfig().showDenied(Permission.EditPaymentForms,
                                        ActivityListPaymentForms.this, null, null);
                            }
                        }
                    };
                } else {
                    // Positions with no action are consumed without asking for access.
                    return true;
                }
            } else {
                if (position == 0) {
                    // przywróć
                    // jeżeli nie transmisja danych nie jest dozwolona, to nie pozwalamy na takie operacje
                    TAppAndroPos application = TAppAndroPos.getInstance();
                    // Restore uses the same exchange guard and message as delete.
                    if (!application.isMainShown() && application.isExchangeNeeded()) {
                        AppContext.getAlertService().showInfo(ActivityListPaymentForms.this, R.string.app_cannotDeleteElementDueToExternalExchange);
                        return true;
                    }

                    callback = new AuthCallback() {
                        @Override
                        public void onResult(boolean allowed) {
                            if (allowed) {
                                try {
                                    // Restoring is the reverse of deletion: the active flag is set
                                    // and the form is saved through the same call.
                                    paymentForm.setActive(true);
                                    TAppAndroPos.getInstance().getDatabase2().saveDocument(paymentForm, false, true);
                                    applySelection(readSelection(), -1);
                                } catch (DatabaseException e) {
                                    AppContext.getAlertService().showExceptionRes(ActivityListPaymentForms.this, R.string.app_err_DatabaseError, e);
                                }
                            } else {
                                TAppAndroPos.getInstance().getPrinterConfig().showDenied(Permission.EditPaymentForms,
                                        ActivityListPaymentForms.this, null, null);
                            }
                        }
                    };
                } else {
                    return true;
                }
            }

            // One access check serves both delete and restore. The form is only changed inside the
            // callback, after access is granted.
            TAppAndroPos.getInstance().getPrinterConfig().requestAccess(Permission.EditPaymentForms, ActivityListPaymentForms.this, callback);

            return true;
        }

        @Override
        public void onCancelled(String tag) {
        }

    }

    // Listenery obsługi naciśnięć przycisków ...........................

    public void onBtnAddForm(View v) {
        // enterOnce guards against repeated taps. If building the dialog fails, onResult is called
        // before the error alert.
        if (enterOnce()) {
            try {
                PaymentFormDialog dlg = new PaymentFormDialog(this);
                PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
                // A new PaymentForm goes into the same dialog used for editing existing forms.
                PaymentForm paymentForm = new PaymentForm();
                dlg.setData(paymentForm, db, this);
                dlg.show(getSupportFragmentManager(), "");
            } catch (Exception e) {
                onResult();
                AppContext.getAlertService().showError(this, getString(R.string.alertUi_error), e.getMessage(), e);
            }
        }
    }

    // ..............................................................
    // Klasa adaptera listy/tabeli

    private class PaymentFormAdapter extends ArrayAdapter<PaymentForm> {

        private final int rowLayout;
        private final Context context;

        private PaymentFormAdapter(Context context, int resourceId) {
            super(context, resourceId);
            rowLayout = resourceId;
            this.context = context;
        }

        /**
         * Only adds the cancelled look. Rows are inflated fresh in getView, so none need it
         * cleared.
         */
        private void applyStrike(TextView view, boolean cancelled) {
            if (view != null && cancelled) {
                view.setTextAppearance(ActivityListPaymentForms.this, R.style.tab1_txtapperance_cancelled_med);
                view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        /**
         * Replaces all rows with the query result and redraws once at the end.
         */
        void reload(CustomerCardList items) {
            clear();
            for (PaymentForm item : items.getItems()) {
                add(item);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 1. Create inflater
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, from the layout resolved through the theme in
            // onCreate.
            View rowView = inflater.inflate(rowLayout, parent, false);

            // 2. Get views
            TextView tvName = (TextView) rowView.findViewById(R.id.row_fl_tvName);
            // Unlike the operator rows, these views are not null-checked, so the themed row layout
            // must contain all three ids.
            TextView tvType = (TextView) rowView.findViewById(R.id.row_fl_tvType);
            ImageView imgIsChangeAllowed = (ImageView) rowView.findViewById(R.id.row_fl_imgIsChangeAllowed);

            // 3. Set the text for textView
            PaymentForm item = getItem(position);
            tvName.setText(item.getName());
            // The type column shows the type's database code rather than a translated label.
            tvType.setText(item.getType().getDbCode());
            // GONE removes the icon's space when change is not allowed, rather than just hiding
            // it.
            imgIsChangeAllowed.setVisibility(item.isChangeAllowed() ? View.VISIBLE : View.GONE);

            // wartość pola (active) oznacza, że element oznaczony jest jako usunięty
            applyStrike(tvName, !item.isActive());
            // Only the name and type are struck through for an inactive form; the icon is left as
            // it is.
            applyStrike(tvType, !item.isActive());

            // 4. return rowView
            return rowView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen layout comes from a theme attribute, and the ids looked up below must exist
        // in it.
        int id = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_listpaymentforms);
        setContentView(id);

        Intent intent = this.getIntent(); // intent uruchamiający

        // 1 means pick and return a form, 2 means edit on tap. Other values make taps do nothing.
        selectAction = intent.getIntExtra("SelectAction", 1); // do wyboru lub do edycji ?

        firstCheckBox = (CheckBox) findViewById(R.id.acty_cl_cbActiveYes);
        secondCheckBox = (CheckBox) findViewById(R.id.acty_cl_cbActiveNo);

        // jeżeli nie transmisja danych nie jest dozwolona, to ukryj operacje edycji danych
        TAppAndroPos app = TAppAndroPos.getInstance();
        // Adding is disabled under the same exchange condition that blocks delete and restore.
        if (!app.isMainShown() && app.isExchangeNeeded()) {
            AndroidUtils.setViewTreeEnabled(findViewById(R.id.btnAdd), false);
        }

        // ustaw pola persystentne okna
        firstCheckBox.setChecked(true); // domyślnie pokazuj tylko aktywne wpisy
        secondCheckBox.setChecked(false);
        // Attached after the initial states are set, so those setChecked calls do not reach the
        // listener.
        MutualCheckListener listener = new MutualCheckListener();
        firstCheckBox.setOnCheckedChangeListener(listener);
        secondCheckBox.setOnCheckedChangeListener(listener);

        ListView listView = (ListView) findViewById(R.id.acty_cl_lvItems);
        int rowid = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_listpaymentform_line);
        // The adapter must exist before the applySelection call at the end of onCreate.
        adapter = new PaymentFormAdapter(this, rowid);
        listView.setAdapter(adapter);

        // ustawiamy obrabiacza kliknięcia na liście
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // ustaw widok empty
        listView.setEmptyView(findViewById(android.R.id.empty));

        // The first load uses the defaults, so only active forms appear.
        applySelection(readSelection(), -1); // zastosuj wybór
    }

    // ...................................................................
    // Obsługa kliknięcia pojedynczego elementu listy (wybór lub przejście do edycji)

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (enterOnce()) {
            Intent intent = new Intent();
            intent.putExtra("SelectAction", selectAction);

            // Picking returns the id as a string in the "PmtFormId" extra with RESULT_OK and
            // finishes the activity. Inactive forms are refused with a message.
            if (selectAction == 1) { // wybór elementu
                PaymentForm selected = (PaymentForm) parent.getItemAtPosition(position);
                if (selected.isActive()) {
                    intent.putExtra("PmtFormId", String.valueOf(selected.getId()));
                    setResult(RESULT_OK, intent);
                    onResult();
                    finish();
                } else {
                    onResult();
                    AppContext.getAlertService().showInfo(this, R.string.activity_fl_cannotSelectInactivePmtForm);
                }
            } else if (selectAction == 2) { // edycja elementu
                // In edit mode an active form opens the dialog on a clone. An inactive one is sent
                // to the long-click menu, which offers only restore.
                PaymentForm selected = ((PaymentForm) parent.getItemAtPosition(position)).clone();
                if (selected.isActive()) {
                    try {
                        PaymentFormDialog dlg = new PaymentFormDialog(this);
                        dlg.setData(selected, TAppAndroPos.getInstance().getDatabase2(), this);
                        dlg.show(getSupportFragmentManager(), "");
                    } catch (Exception e) {
                        AppContext.getAlertService().showError(this, getString(R.string.alertUi_error), e.getMessage(), e);
                    }
                } else {
                    // kliknięcie długie otworzy menu skojarzone
                    onItemLongClick(parent, view, position, id);
                }
            }
        }
    }

    // ..................................................................
    // Obsługa kliknięcia przytrzymanego pojedynczego elementu listy (wybór edytcji lub usunięcia)

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        PaymentForm paymentForm = ((PaymentForm) parent.getItemAtPosition(position)).clone();

        // przygotuj elementy menu wyboru
        IconItem selAtCode[];
        // The order of the items must match PaymentFormMenuListener: edit then delete for active
        // forms, restore alone for inactive ones.
        if (paymentForm.isActive()) {
            themeAttributes = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{R.attr.icon_item_48_dlg, R.attr.icon_deletetrash_48_dlg});
            selAtCode = new IconItem[]{
                    new IconItem(themeAttributes.getResourceId(0, 0), R.string.item_selEdit),
                    new IconItem(themeAttributes.getResourceId(1, 1), R.string.item_selDelete)
            };
        } else {
            themeAttributes = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{R.attr.icon_recycle_48_dlg});
            selAtCode = new IconItem[]{
                    new IconItem(themeAttributes.getResourceId(0, 0), R.string.item_selRestore)
            };
        }

        // przygotuj okno wyboru
        int rowLayoutId = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_dialogsel_stringlist_big);
        // The form's name is the dialog title, and the listener gets the same clone used to build
        // the menu.
        KbdDialogFragment selDlg = new SelectionDialogFragment(paymentForm.getName(), false,
                new IconItemAdapter(this, rowLayoutId, selAtCode), new PaymentFormMenuListener(paymentForm), true, this);
        // The resource ids are already copied into the IconItems, so the attributes can be
        // released before the dialog is shown.
        if (themeAttributes != null) {
            themeAttributes.recycle();
        }

        // pokaż okno wyboru, nazwa: TAG_PRODUCTITEM_SELECTION
        selDlg.show(getSupportFragmentManager(), "TAG_PRODUCTITEM_SELECTION");

        // Returning true consumes the long click so no ordinary item click follows it.
        return true;
    }
}
