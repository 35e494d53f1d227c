package app.dialogs2;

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

import android.util.Pair;

import java.util.ArrayList;
import java.util.Objects;
import java.util.logging.Level;

import app.catalog.CodedException;
import app.catalog.EntityList;
import app.catalog.Phrase;
import app.catalog.ProductGroupList;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.fileselect.IconItem;
import app.fileselect.IconItemAdapter;
import app.fileselect.SelectionDialogFragment;
import app.receipt3.CancelHandler;
import app.receipt3.ReceiptEditor;
import app.tables.TableAdapter;
import app.tables.TableItem;
import app.tables.TablesPanelFragment;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResultCallback;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;

/**
 * Dialog informacji o zamówieniu gastro.
 * Obsługuje wybór i edycję jednego opisu zamównienia.
 * Pozwala zaznaczyć stolik zamówienia.
 */
public class GastroOrderInfoDialog extends MemDialogBase
{
    /** Kontekst zamówienia. */
    private ReceiptEditor orderContext;
    /** Adapter tabeli stolików. */
    private TableAdapter tableAdapter;
    /** Pole opisu zamówienia. */
    private TextView descriptionField;
    /** Przycisk zapisu opisu zamówienia. */
    private ImageButton saveButton;

    /** Wybrana pozycja stolika. 0 oznacza brak wybranego stolika. */
    private int selectedIndex = 0;

    /** Okno dialogowe powiadamia za pomocą tej klasy końcową decyzję operatora. */
    private ResultCallback callback;

    /**
     * Konstruktor klasy.
     *
     * @param orderContext Kontekst zamówienia.
     * @param callback Do powiadamiania o decyzji operatora.
     */
    public GastroOrderInfoDialog(ReceiptEditor orderContext,
            ResultCallback callback)
    {
        super();

        this.orderContext = orderContext;
        this.callback = callback;

        // The table panel and the description list share one dialog, so it is given the full
        // screen height.
        setFullHeight(true);
    }

    /**
     * dodawanie nowego opisu.
     */
    private void addDescription() throws DatabaseException
    {
        Phrase phrase = new Phrase();
        phrase.setType(Phrase.PhraseType.pGastroComment);
        phrase.setText(descriptionField.getText().toString());

        PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
        db.countByCategory(phrase, false);
    }

    /**
     * Zatwierdź opis.
     */
    private void applyDescription()
    {
        // The note is written even when empty, so clearing the field clears any note stored on the
        // receipt.
        orderContext.getReceipt().setTextInfo(descriptionField.getText().toString());

        // selectedIndex is 1-based, with 0 meaning no table; only a real selection is passed to
        // the receipt.
        if (selectedIndex > 0)
        {
            orderContext.getReceipt().setTableNumber(selectedIndex);
        }
    }

    /**
     * Wczytuje listę opisów zawierającą opisy do panelu wyboru opisu.
     *
     * @return Pair(IconItem[], ArrayList<String>) ze wczytanymi danymi.
     * @throws DatabaseException
     */
    private Pair<IconItem[], ArrayList<String>> loadDescriptions()
            throws DatabaseException
    {
        IconItem[] descArray;
        ArrayList<String> descrList = new ArrayList<String>();

        EntityList phrases = TAppAndroPos.getInstance().getDatabase2()
                .getPhrases(false, true, false, null, Phrase.PhraseType.pGastroComment);

        descArray = new IconItem[phrases.size()];

        for (int I = 0; I < phrases.size(); I++)
        {
            Phrase phrase = (Phrase) phrases.get(I);
            String s = phrase.getText();

            descrList.add(s);

            descArray[I] = new IconItem(null, s);
        }

        // With no stored phrases the picker still gets one hidden placeholder item, while
        // descrList stays empty; onItemChosen relies on that empty list to ignore clicks.
        if (descrList.isEmpty())
        {
            descArray = new IconItem[1];
            descArray[0] = new IconItem(0,
                    getString(R.string.lt_dialog_mem_goi_nodescriptions))
                            .setVisible(false);
        }

        return new Pair<IconItem[], ArrayList<String>>(descArray, descrList);
    }

    // calculate number of columns depending on device type

    /**
     * Oblicz liczbę kolumn w tabeli zależnie od typu urządzenia.
     *
     * @return Liczba kolumn.
     */
    private int getColumnCount()
    {
        switch (TAppAndroPos.getInstance().getDeviceProfile().getDeviceType())
        {
            case SunmiPortrait :
            case K2Pay :
                return 4;
            default :
                return 6;
        }
    }

    /**
     * Zwraca liczbę pozycji do zaznaczenia stolika.
     *
     * @return Liczba pozycji zamówienia do zaznaczenia stolika.
     */
    private int getQuantity()
    {
        // While the receipt is unsaved (id 0) its kitchen order number is used instead, so the table mark is
        // always given a quantity.
        if (orderContext.getReceiptId() == 0)
            return orderContext.getReceipt().nextKitchenOrderNo(false);
        else
            return orderContext.getReceiptId();
    }

    /**
     * Funkcja wykonywana po kliknięciu "dodaj opis".
     */
    private void saveNewDescription()
    {
        AlertService ams = AppContext.getAlertService();
        PosDatabase pdb = TAppAndroPos.getInstance().getDatabase2();
        try
        {
            // Runs on a worker thread, so this read of the field and the question dialog below
            // happen off the UI thread.
            String newDesc = descriptionField.getText().toString();

            ProductGroupList list = pdb.getPhrases(false, true, false, null,
                    Phrase.PhraseType.pGastroComment);

            // The phrase list is reloaded on every save, so a phrase stored elsewhere since the
            // dialog opened also counts as a duplicate. Matching is done by findByCode on the
            // whole text.
            if (list.findByCode(newDesc) == null)
            {
                if (ams.askQuestion(getActivity(),
                        R.string.lt_dialog_mem_goi_adddesc_title,
                        R.string.lt_dialog_mem_goi_adddesc_question,
                        true) == AlertService.DialogResult.YES)
                {
                    addDescription();
                }
            }
            else
            {
                ams.showMessage(getActivity(),
                        R.string.lt_dialog_mem_goi_adddesc_title,
                        R.string.lt_dialog_mem_goi_adddesc_exists);
            }
        }
        catch (Exception ex)
        {
            AppContext.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
            ams.showExceptionRes(getActivity(),
                    R.string.lt_dialog_mem_goi_adddesc_error, ex);
        }

    }

    /**
     * Wypełnienie adaptera tabeli opisów z obsługą wątka GUI.
     *
     * @param itemAdapter Adapter panelu wyboru pozycji
     * @param vals Wartości uzyskane z bazy
     */
    private static void fillAdapter(IconItemAdapter itemAdapter,
            IconItem[] vals)
    {
        // Clearing first drops the "loading" placeholder the adapter was built with, so it is not
        // left above the real entries.
        itemAdapter.clear();
        itemAdapter.addAll(vals);
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Wczytaj opisy na wątku w tle.
     *
     * @param descriptions Lista, do której trafiają wczytane opisy.
     * @param ia Adapter panelu wyboru opisu.
     */
    private void loadDescriptionsInBackground(ArrayList descriptions,
            IconItemAdapter ia)
    {
        try
        {
            Pair<IconItem[], ArrayList<String>> res = loadDescriptions();
            IconItem[] vals = res.first;
            // descriptions is the same list that onItemChosen reads. It fills on this worker
            // thread while the picker may already be open.
            if (res.second != null)
                descriptions.addAll(res.second);

            // loadDescriptions never returns an empty array, since with no phrases it gives one
            // placeholder, so this branch only runs if that changes.
            if (vals == null || vals.length <= 0)
            {
                AppContext.getAlertService().showInfo(getActivity(),
                        R.string.lt_dialog_mem_goi_nodescriptions);
            }
            else
            {
                // Adapter changes must happen on the UI thread, because this method runs on a
                // worker thread.
                getActivity().runOnUiThread(() -> {
                    fillAdapter(ia, vals);
                });
            }
        }
        catch (Exception e)
        {
            AppContext.getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Przywróć poprzedni stan dialogu z uwzględnieniem opisu zamówienia oraz
     * pozycji zaznaczonego stolika.
     */
    private void restoreSelection()
    {
        String desc = orderContext.getReceipt().getTextInfo();
        // A null note also passes this check, so setText may receive null.
        if (!"".equals(desc))
        {
            descriptionField.setText(desc);
            // The button is enabled here directly because the stored note is already present. It
            // does not depend on the text watcher firing.
            saveButton.setEnabled(true);
        }

        selectedIndex = orderContext.getReceipt().getTableNumber();
        if (selectedIndex > 0)
        {
            // The receipt's index is 1-based, while adapter positions start at 0.
            TableItem item = tableAdapter.getItem(selectedIndex - 1);
            if (item != null)
            {
                item.select(getQuantity());
                item.setSelected(true);
            }
        }
    }

    /**
     * Funkcja obsługi kliknięcia w ImageButton zatwierdzenia nowego opisu.
     *
     * @param view ImageButton zatwierdzenia nowego opisu.
     */
    private void onSaveDescriptionClick(View view)
    {
        // saveNewDescription shows a blocking question and queries the database, so it runs off
        // the UI thread.
        new Thread(() -> {
            saveNewDescription();
        }).start();
    }

    /**
     * Funkcja obsługi kliknięcia w ImageButton wyświetlenia listy opisów.
     *
     * @param view ImageButton wyświetlenia listy opisów.
     */
    private void showDescriptionPicker(View view)
    {
        Objects.requireNonNull(getActivity(),
                "TDialogGastroInfo.onBtnDescriptions(): metoda getActivity() zwróciła null!");
        Objects.requireNonNull(getFragmentManager(),
                "TDialogGastroInfo.onBtnDescriptions(): metoda getFragmentManager() zwróciła null!");

        int layout = AndroidUtils.resolveThemeAttr(getActivity().getTheme(),
                R.attr.alt_rowlayout_dialogsel_stringlist_big);

        IconItemAdapter ia = new IconItemAdapter(getContext(), layout,
                new IconItem(0, getString(R.string.lt_dialog_mem_goi_loadingdescs))
                        .setVisible(false));

        ArrayList descriptions = new ArrayList();

        // Do wczytywania w osobnym wątku
        new Thread(() -> {
            loadDescriptionsInBackground(descriptions, ia);
        }).start();

        SelectionDialogFragment.SelectionListener listener = new SelectionDialogFragment.SelectionListener()
        {
            @Override
            public boolean onItemChosen(String key, AdapterView<?> av, View item,
                    int position, long id)
            {
                // Until the background load finishes, or when there are no phrases, the visible
                // rows are placeholders with no matching text. Returning false then keeps the
                // picker open.
                if (descriptions.size() > 0)
                {
                    // position matches an index in descriptions because both lists are built in
                    // the same order by loadDescriptions.
                    descriptionField.setText((CharSequence) descriptions.get(position));
                    return true;
                }

                return false;
            }

            @Override
            public void onCancelled(String key)
            {
                // Closing the picker without a choice runs onResult().
                onResult();
            }
        };

        SelectionDialogFragment newFragment = new SelectionDialogFragment(
                getString(R.string.lt_dialog_mem_goi_selectDesc), false, ia,
                listener, true, null);

        newFragment.show(getFragmentManager(), "TAG_DESCRIPTION_SELECTION");
    }

    /**
     * Obsługuje kliknięcie w tabelę stolików. Zaznacza lub odznacza aktywny stolik. 
     *
     * @param av
     * @param item
     * @param position
     * @param id
     */
    private void onTableItemClick(AdapterView<?> av, View item, int position,
            long id)
    {
        TableItem table = (TableItem) av.getItemAtPosition(position);

        /*
         * Jeżeli jeszcze nie zaznaczono żadnego stolika to zaznacz wybrany i jego indeks przenieś
         * na selectedIndex. Jeżeli zaznaczono stolik o innym niż selectedIndex indeksie to nie
         * rób nic.
         */
        if (selectedIndex <= 0)
        {
            table.select(getQuantity());
            table.setSelected(true);
            selectedIndex = table.getIndex();
        }
        else if (selectedIndex == table.getIndex())
        {
            table.deselect(getQuantity());
            table.setSelected(false);
            selectedIndex = 0;
        }

        // odśwież tabelę
        Activity activity = getActivity();
        // getActivity() is null once the fragment is detached, so the grid refresh is skipped in
        // that case.
        if (activity != null) activity.runOnUiThread(tableAdapter::notifyDataSetChanged);

        // The title shows the selected table number, so it is rebuilt after every change.
        applyTitle();
    }

    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog rv = super.onCreateDialog(savedInstanceState);

        Activity activity = getActivity();
        Objects.requireNonNull(activity,
                "TDialogGastroOrderInfo.onCreateDialog(): metoda getActivity() zwróciła null!");
        Context context = getContext();
        Objects.requireNonNull(context,
                "TDialogGastroOrderInfo.onCreateDialog(): metoda getContext() zwróciła null!");

        // The table panel is built on every creation, so tableAdapter is set before
        // restoreSelection reads it.
        {
            // Uzyskaj referencję do obiektu fragmentu panelu stolików
            TablesPanelFragment tpf = TablesPanelFragment.newInstance(activity,
                    false);

            // Stwórz widok tego fragmentu
            View view = tpf.onCreateView(activity.getLayoutInflater(), null,
                    null);

            if (view != null)
            {

                // Stwórz adapter tabeli i ustaw go w tabeli
                tableAdapter = new TableAdapter(context,
                        ReceiptDialogs.readTables());
                GridView tableGrid = view.findViewById(R.id.table_grid);
                tableGrid.setAdapter(tableAdapter);

                // Compact devices get 4 columns and all others get 6, as decided in
                // getColumnCount().
                tableGrid.setNumColumns(getColumnCount());

                // Podepnij listener do tabeli
                tableGrid.setOnItemClickListener(
                        (av, i, position, l) -> onTableItemClick(av,
                                i, position, l));

                // Dodaj panel stolików na wyznaczone miejsce w formatce
                FrameLayout tableContainer = contentView
                        .findViewById(R.id.fl_dialog_mem_goi_tableGrid);

                tableContainer.addView(view);
            }
        }

        // Znajdź pola tekstowego edycji opisu zamówienia
        descriptionField = contentView
                .findViewById(R.id.lt_dialog_mem_goi_etOrderDesc);
        descriptionField.addTextChangedListener(new DescriptionWatcher());

        // Znajdź i ustaw listener dla przycisku z listą opisów
        ImageButton btn = contentView
                .findViewById(R.id.lt_dialog_mem_btnDescriptions);
        saveButton = contentView
                .findViewById(R.id.lt_dialog_mem_btnSaveDescription);

        btn.setOnClickListener(this::showDescriptionPicker);

        // Znajdź i ustaw listener dla przycisku zatwierdzenia nowego opisu
        saveButton.setOnClickListener(this::onSaveDescriptionClick);

        // The button starts disabled. restoreSelection or the text watcher enables it once the
        // field has text.
        saveButton.setEnabled(false);

        // This must run after descriptionField, saveButton and tableAdapter are assigned, because
        // it reads all three.
        restoreSelection();
        // The title must be built after restoreSelection, so it shows the restored table number.
        applyTitle();

        return rv;
    }
    
    @Override
    protected int getLayoutId()
    {
        return R.attr.alt_dialog_gastroorderinfo;
    }

    @Override
    protected String getTitle()
    {
        String notsel = getString(R.string.lt_dialog_mem_goi_notselected);
        String selText = (selectedIndex > 0)
                ? Integer.toString(selectedIndex)
                : notsel;
        
        return getString(R.string.lt_dialog_mem_goi_title,
                Integer.toString(orderContext.getReceipt().nextKitchenOrderNo(false)),
                selText);
    }

    @Override
    protected void onOk()
    {
        try
        {
            // The unreachable throw only makes the CodedException catch below legal.
            // applyDescription itself does not declare it.
            if (false)
            {
                throw (CodedException) null;
            }
            applyDescription();
            callback.onSuccess(null);
            dismiss();
        }
        catch (CodedException e)
        {
            AppContext.getAlertService().showErrorCancellable(getActivity(),
                    getString(R.string.lt_dialog_mem_ci_errTitleNotValid),
                    e.getMessage(), new CancelHandler(this));
        }
    }

    @Override
    protected void onCancelClick()
    {
        super.onCancelClick();
        // The base class handles the cancel first, and only then is the caller told about the
        // failure.
        callback.onFailure(null);
    }
    
    /**
     * Watches description field and switches add button accordingly.
     */
    private class DescriptionWatcher implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count)
        {
            // The save button stays enabled only while the field has text, so an empty phrase
            // cannot be offered for saving.
            boolean enabled = s.length() > 0;
            saveButton.setEnabled(enabled);
        }

    }

}
