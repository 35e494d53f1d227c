/*
 * Lets the operator edit the gastronomy details of one order: a free-text description and the
 * table it is assigned to. onCreateDialog builds a table grid from the view of TablesPanelFragment
 * with a TableGridAdapter. It also wires the description field and its two buttons, then
 * loadOrderInfo copies the order's stored description and table into the view. Table clicks change
 * selectedTableNo, which holds the choice until applyWindowFlags writes it and the text back into
 * the order and reports to the callback. Phrase lookups and saves run on worker threads, and
 * adapter updates are posted back with runOnUiThread.
 */
package pl.com.galnolix.android.andropos.activities.gastro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.gastro.tables.TableEntry;
import pl.com.galnolix.android.andropos.activities.gastro.tables.TableGridAdapter;
import pl.com.galnolix.android.andropos.activities.gastro.tables.TablesPanelFragment;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.data.Customer;
import pl.com.galnolix.android.andropos.dialogs.DialogCallback;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.application.DialogManager;
import pl.com.galnolix.android.commonui.seldial.SelectionAdapter;
import pl.com.galnolix.android.commonui.seldial.SelectionItem;
import pl.com.galnolix.android.commonui.seldial.TDialogSelection;
import pl.com.galnolix.android.database.BarcodeFormatStore;
import app.db.DatabaseException;
import pl.com.galnolix.android.database.model.DialogPhrase;
import pl.com.galnolix.android.database.model.PhraseList;
import pl.com.galnolix.android.data.model.ValidationException;
import app.util.ResultCallback;
import pl.com.galnolix.android.ui.ViewUtils;

/**
 * Dialog wyświetlający informacje gastronomiczne o zamówieniu.
 */
public class TDialogGastroOrderInfo extends TDialogMem_Base {

    /**
     * Order description field; its text is what saveOrderInfo stores and what addDescription
     * offers to save as a phrase.
     */
    private TextView descriptionView;
    private ImageButton saveDescriptionButton;

    /**
     * Backs the table grid; it is created in onCreateDialog only when there is no saved state.
     */
    private TableGridAdapter tablesAdapter;

    /**
     * Number of the table holding this order, counted from 1; 0 means no table is selected.
     */
    private int selectedTableNo = 0;
    private Customer orderModel;
    /**
     * Receives onResult(null) after a successful save or onCancel(null) when the dialog is
     * cancelled.
     */
    private ResultCallback callback;

    /**
     * Konstruktor.
     *
     * @param orderModel  - model danych wyświetlanego zamówienia.
     * @param callback    - wywoływane przy zamykaniu dialogu.
     */
    public TDialogGastroOrderInfo(Customer orderModel, ResultCallback callback) {
        this.orderModel = orderModel;
        this.callback = callback;
        l(true);
    }

    /**
     * Allows one selected table at a time. With none selected, the clicked table gets the order
     * and becomes selected. Clicking the selected table again releases it and resets
     * selectedTableNo to 0. Clicking any other table while one is held changes nothing but still
     * refreshes the grid and title. For example, with table 3 held, a click on 5 is ignored and a
     * click on 3 frees it.
     */
    private void onTableClick(AdapterView<?> parent, View view, int position, long id) {
        TableEntry entry = (TableEntry) parent.getItemAtPosition(position);

        // Jeśli nie wybrano poprzednio stolika...
        if (selectedTableNo <= 0) {
            // Przypisz zamówienie do stolika
            entry.assignOrder(resolveTableId());
            // Zaznacz wiersz w tabeli
            entry.setSelected(true);
            // Zapamiętaj wybrany numer
            selectedTableNo = entry.getTableNo();
        } else if (selectedTableNo == entry.getTableNo()) {
            entry.releaseOrder(resolveTableId());
            entry.setSelected(false);
            selectedTableNo = 0;
        }
        // Odśwież adapter
        Activity activity = getActivity();
        if (activity != null) {
            // The adapter refresh is posted to the UI thread, and it is skipped when the fragment
            // is no longer attached to an activity.
            activity.runOnUiThread(tablesAdapter::notifyDataSetChanged);
        }
        updateTitle();
    }

    /**
     * Runs on the worker thread started by onDescriptionsClick. The phrase texts go into
     * stringsList so that a pick at row i of the selection list maps to the same text, and the
     * adapter contents are swapped on the UI thread. Any failure is only logged, leaving the
     * loading placeholder row in the list.
     */
    private void loadDescriptions(ArrayList stringsList, SelectionAdapter selectionAdapter) {
        try {
            // Wczytaj opisy z bazy
            androidx.core.util.Pair<SelectionItem[], ArrayList<String>> pair = fetchDescriptions();
            SelectionItem[] entries = pair.first;
            if (pair.second != null) {
                ArrayList<String> strings = pair.second;
                stringsList.addAll(strings);
            }

            // Wypełnij okienko selekcji
            if (entries != null && entries.length > 0) {
                getActivity().runOnUiThread(() -> fillDescriptions(selectionAdapter, entries));
            } else {
                // Nie mam opisów
                AppServices.getDialogManager().showInfo(this.getActivity(), R.string.lt_dialog_mem_goi_nodescriptions);
            }
        } catch (Exception e) {
            TAppAndroPos.getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Replaces the placeholder rows with the loaded items; it must run on the UI thread because it
     * changes the adapter behind a visible list.
     */
    private static void fillDescriptions(SelectionAdapter selectionAdapter, SelectionItem[] entries) {
        selectionAdapter.clear();
        selectionAdapter.addAll(entries);
        selectionAdapter.notifyDataSetChanged();
    }

    /**
     * Grid column count for the device type: 4 on SunmiPortrait and K2Pay, 6 on every other type.
     */
    private int showBlurredBackground() {
        switch (TAppAndroPos.getInstance().getDeviceInfo().getDeviceType()) {
            case SunmiPortrait:
            case K2Pay:
                return 4;

            default:
                return 6;
        }
    }

    /**
     * Identifier passed to the table entries: the primary id unless it is 0, and then the
     * secondary id. For example, primary 0 with secondary 17 gives 17, and primary 42 gives 42.
     */
    private int resolveTableId() {
        if (orderModel.getPrimaryId() == 0) {
            return orderModel.getSecondaryId();
        } else {
            return orderModel.getPrimaryId();
        }
    }

    private void loadOrderInfo() {
        // Opisy
        String desc = orderModel.getOrderInfo().getDescription();
        // An empty description leaves the field empty and the save button disabled as set up in
        // onCreateDialog; setText also fires DescriptionWatcher.
        if (!"".equals(desc)) {
            descriptionView.setText(desc);
            saveDescriptionButton.setEnabled(true);
        }
        // Stolik
        selectedTableNo = orderModel.getOrderInfo().getTableNo();
        if (selectedTableNo > 0) {
            // Table numbers start at 1 while adapter positions start at 0, so table 3 is read from
            // position 2.
            TableEntry tableEntry = tablesAdapter.getItem(selectedTableNo - 1);
            if (tableEntry != null) {
                // Przypisz zamówienie do stolika
                tableEntry.assignOrder(resolveTableId());
                // Zaznacz wiersz w tabeli
                tableEntry.setSelected(true);
            }
        }
    }

    /**
     * Copies the edited text into the order. The table number is written only when a table is
     * selected, so a selection of 0 leaves the stored number as it was. Either setter may throw
     * ValidationException, which applyWindowFlags turns into an error message.
     */
    private void saveOrderInfo() throws ValidationException {
        orderModel.getOrderInfo().setDescription(descriptionView.getText().toString());
        if (selectedTableNo > 0) {
            orderModel.getOrderInfo().setTableNo(selectedTableNo);
        }
    }

    /**
     * Stores the current field text as a new gastronomy-comment phrase; it is called only after
     * addDescription has found no identical phrase and the user agreed.
     */
    private void saveDescription() throws DatabaseException {
        DialogPhrase phrase = new DialogPhrase();
        phrase.setType(DialogPhrase.PhraseType.pGastroComment);
        phrase.setText(descriptionView.getText().toString());
        TAppAndroPos.getInstance().getDataStore().savePhrase(phrase, false);
    }

    /**
     * Reads all gastronomy-comment phrases and returns two parallel views of them: selection items
     * for the list and plain strings, with item p holding the text at string index p. When there
     * are none, the items array holds a single disabled "no descriptions" row while the string
     * list stays empty, which onItemSelected uses to refuse picks.
     */
    private androidx.core.util.Pair<SelectionItem[], ArrayList<String>> fetchDescriptions() throws DatabaseException {
        PhraseList slist =
                TAppAndroPos.getInstance().getDataStore().getPhrases(false,
                        true, false, null,
                        new DialogPhrase.PhraseType[]{DialogPhrase.PhraseType.pGastroComment});
        ArrayList<String> asterisks = new ArrayList<>();
        SelectionItem[] entries = new SelectionItem[slist.size()];
        for (int p = 0; p < slist.size(); p++) {
            String phrase = slist.get(p).getText();
            // Skopiuj do listy opisów
            asterisks.add(phrase);
            // Utwórz element do okienka
            SelectionItem entry = new SelectionItem(null, phrase);
            entries[p] = entry;
        }

        // Nie znalazłem opisów
        if (asterisks.isEmpty()) {
            entries = new SelectionItem[]{new SelectionItem(0, getString(R.string.lt_dialog_mem_goi_nodescriptions)).setEnabled(false)};
        }

        return new androidx.core.util.Pair<>(entries, asterisks);
    }

    /**
     * Runs on a worker thread because askYesNo returns the user's answer directly and so waits for
     * it. A phrase already in the stored list is not saved again; the user is only told it exists.
     * Database or dialog errors are logged and shown to the user.
     */
    private void addDescription() {
        DialogManager dialogManager = TAppAndroPos.getDialogManager();
        BarcodeFormatStore registry = TAppAndroPos.getInstance().getDataStore();

        try {
            String phrase = descriptionView.getText().toString();
            PhraseList ptable =
                    registry.getPhrases(false, true, false, null,
                            new DialogPhrase.PhraseType[]{DialogPhrase.PhraseType.pGastroComment});
            if (ptable.find(phrase) == null) {
                // Zapytaj, czy zapisać opis
                DialogManager.DialogAnswer answer = dialogManager.askYesNo(
                        getActivity(),
                        R.string.lt_dialog_mem_goi_adddesc_title,
                        R.string.lt_dialog_mem_goi_adddesc_question,
                        true
                );
                if (answer == DialogManager.DialogAnswer.YES) {
                    saveDescription();
                }
            } else {
                // wyświetl informację o tym, że opis już istnieje
                dialogManager.showMessage(
                        getActivity(),
                        R.string.lt_dialog_mem_goi_adddesc_title,
                        R.string.lt_dialog_mem_goi_adddesc_exists
                );
            }
        } catch (Exception e) {
            TAppAndroPos.getLogger().log(Level.SEVERE, e.getMessage(), e);
            dialogManager.showException(
                    getActivity(),
                    R.string.lt_dialog_mem_goi_adddesc_error,
                    e
            );
        }
    }

    private void onSaveDescriptionClick(View view) {
        // 1. Wykonaj w osobnym wątku
        new Thread(this::addDescription).start();
    }

    /**
     * Opens a selection list that first shows a disabled loading row while a worker thread fills
     * it from the database. stringsList is shared between that thread and the selection callback.
     * The callback accepts a pick only once the list holds texts, so picks on placeholder rows are
     * refused.
     */
    private void onDescriptionsClick(View view) {
        Objects.requireNonNull(getActivity(), "TDialogGastroInfo.onBtnDescriptions(): metoda getActivity() zwróciła null!");
        Objects.requireNonNull(getFragmentManager(), "TDialogGastroInfo.onBtnDescriptions(): metoda getFragmentManager() zwróciła null!");
        int layoutId = ViewUtils.resolveAttribute(getActivity().getTheme(),
                R.attr.alt_rowlayout_dialogsel_stringlist_big);
        SelectionAdapter selectionAdapter =
                new SelectionAdapter(getContext(), layoutId,
                        new SelectionItem(0, getString(R.string.lt_dialog_mem_goi_loadingdescs)).setEnabled(false));
        final ArrayList stringsList = new ArrayList();
        new Thread(() -> loadDescriptions(stringsList, selectionAdapter)).start();

        TDialogSelection.SelectionCallback cb = new TDialogSelection.SelectionCallback() {
            @Override
            public void onCancel(String dialogTag) {
                resetClickGuard();
            }

            @Override
            public boolean onItemSelected(String dialogTag, AdapterView<?> adapter, View view, int which, long id) {
                if (stringsList.size() > 0) {
                    // The row index maps directly because loadDescriptions fills stringsList in
                    // the same order as the list rows.
                    descriptionView.setText((CharSequence) stringsList.get(which));
                    return true;
                } else {
                    // NIE WCZYTAŁEM OPISÓW!
                    return false;
                }
            }
        };

        TDialogSelection dialogSelect =
                new TDialogSelection(getString(R.string.lt_dialog_mem_goi_selectDesc),
                        false,
                        selectionAdapter,
                        cb, true, null);

        dialogSelect.show(getFragmentManager(), "TAG_DESCRIPTION_SELECTION");
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The table grid is built only when there is no saved state. The rest of the view wiring
        // and the loading of the order data happen every time.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        androidx.fragment.app.FragmentActivity activity = Objects.requireNonNull(getActivity(),
                "TDialogGastroOrderInfo.onCreateDialog(): metoda getActivity() zwróciła null!");
        Context context = Objects.requireNonNull(
                getContext(), "TDialogGastroOrderInfo.onCreateDialog(): metoda getContext() zwróciła null!"
        );

        if (savedInstanceState == null) {
            TablesPanelFragment tablesFragment = TablesPanelFragment.newInstance(activity, false);
            // The fragment only supplies its layout: its onCreateView is called directly, and the
            // resulting view gets a new adapter on its grid and is added into this dialog's own
            // frame.
            View tablesView = tablesFragment.onCreateView(activity.getLayoutInflater(), null, null);
            if (tablesView != null) {
                // Utwórz adapter
                tablesAdapter = new TableGridAdapter(context, ReceiptRepository.forActivity(activity));
                // Zainicjuj widok
                GridView grid = tablesView.findViewById(R.id.table_grid);
                grid.setAdapter(tablesAdapter);
                grid.setNumColumns(showBlurredBackground());
                grid.setOnItemClickListener(this::onTableClick);
                // Wstaw do widoku głównego
                FrameLayout layout = (FrameLayout)
                        contentView.findViewById(R.id.fl_dialog_mem_goi_tableGrid);
                layout.addView(tablesView);
            }
        }
        // Zainicjuj komponenty widoku
        descriptionView = contentView.findViewById(R.id.lt_dialog_mem_goi_etOrderDesc);
        descriptionView.addTextChangedListener(new DescriptionWatcher());
        ImageButton descriptLoadButton = contentView.findViewById(R.id.lt_dialog_mem_btnDescriptions);
        saveDescriptionButton = contentView.findViewById(R.id.lt_dialog_mem_btnSaveDescription);
        descriptLoadButton.setOnClickListener(this::onDescriptionsClick);
        saveDescriptionButton.setOnClickListener(this::onSaveDescriptionClick);
        // Disabled here before loadOrderInfo, which turns it back on when the order already has a
        // description.
        saveDescriptionButton.setEnabled(false);
        // Wczytaj dane zamówienia
        loadOrderInfo();
        // Ustaw tytuł okna
        updateTitle();
        return dialog;
    }

    @Override
    protected int isPaymentTerminal() {
        // Theme attribute specific to this dialog, handed to the base class.
        return R.attr.alt_dialog_gastroorderinfo;
    }

    @Override
    protected String registerKeyboardListener() {
        // Builds the title text from the bill number and the selected table, using the "not
        // selected" label while selectedTableNo is 0. For example, bill 12 with table 5 fills the
        // title format with "12" and "5".
        String tableStr = getString(R.string.lt_dialog_mem_goi_notselected);
        if (selectedTableNo > 0) {
            tableStr = Integer.toString(selectedTableNo);
        }
        String billStr = Integer.toString(orderModel.getOrderInfo().getNumber(false));
        return getString(R.string.lt_dialog_mem_goi_title, (Object) billStr, (Object) tableStr);
    }

    @Override
    protected void applyWindowFlags() {
        // Saves first and reports only on success: the callback gets a null result and the dialog
        // closes. A ValidationException keeps the dialog open and shows its message in an error
        // box.
        try {
            saveOrderInfo();
            callback.onResult(null);
            dismiss();
        } catch (ValidationException e) {
            // Wykryto błąd, wyświetl informację na ten temat
            AppServices.getDialogManager().showError(
                    getActivity(),
                    getString(R.string.lt_dialog_mem_ci_errTitleNotValid),
                    e.getMessage(),
                    new DialogCallback(this)
            );
        }
    }


    @Override
    protected void requestCancel() {
        // The base cancel handling runs before the caller is told the dialog was cancelled.
        super.requestCancel();
        callback.onCancel(null);
    }

    ////////////////////////////////////////////////////////////////////////////

    private class DescriptionWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // NOOP
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the save button enabled only while the field is not empty; this also fires
            // when loadOrderInfo fills the field from the order.
            saveDescriptionButton.setEnabled(s.length() > 0);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // NOOP
        }
    }
}
