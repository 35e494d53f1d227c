package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SlidingDrawer;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ListBrowser;
import pl.com.galnolix.android.andropos.buttons.ActionType;
import pl.com.galnolix.android.andropos.buttons.ButtonDef;
import pl.com.galnolix.android.andropos.buttons.ButtonPos;
import pl.com.galnolix.android.andropos.buttons.ButtonRegistry;
import pl.com.galnolix.android.andropos.commonui.DialogFactory;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.ReadOnlyReceipt;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.andropos.noui.ReceiptException;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppRegistry;
import pl.com.galnolix.android.authorization.ConfirmationCallback;
import pl.com.galnolix.android.authorization.ConfirmationManager;
import pl.com.galnolix.android.authorization.ConfirmationType;
import pl.com.galnolix.android.data.DataException;
import pl.com.galnolix.android.data.receipts.AbstractReceiptRecord;
import pl.com.galnolix.android.data.records.CustomerRecord;
import pl.com.galnolix.android.data.records.PaymentInfo;
import pl.com.galnolix.android.data.types.DocumentType;
import pl.com.galnolix.android.data.types.TaxIdType;
import pl.com.galnolix.android.progress.CompletionCallback;
import pl.com.galnolix.android.ui.ToastHelper;
import pl.com.galnolix.events.ScanCallback;
import pl.com.galnolix.numeric.money.Amount;
import pl.com.galnolix.numeric.money.AmountFactory;
import pl.com.galnolix.progress.ProgressMonitor;
import pl.com.galnolix.results.AmountProvider;
import pl.com.galnolix.results.ResultListener;
import pl.com.galnolix.util.lang.Utils;

public class ActivitySale extends BaseActivity implements
        DialogInterface.OnCancelListener, View.OnLongClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, SaleValidator.Listener,
        ListBrowser.Listener,
        DetailsFragment.Listener,
        ReceiptPaymentDialog.Listener
        , pl.com.galnolix.android.andropos.commonui.ActionListener
        , pl.com.galnolix.android.andropos.commonui.KeyListener
        , pl.com.galnolix.scanner.ScanListener,
        ScanCallback
        , ResultListener {

    public final static Amount MAX_AMOUNT = AmountFactory.valueOf(99999);

    ///Tryb wprowadzania danych
    private enum KeyboardType {
        ds_VirtualKeyboard,//wirtualna klawiatura Androida
        ds_K17Keyboard,//klawiatura K17
        ds_ExternalKeyboard//zewnętrzna klawiatura
    }

    ///Rodzaje paneli
    public enum PanelType {
        tp_Keyboard,//klawiatura na ekranie
        tp_Items,//lista towarów
        tp_ItemsFavourites,//ulubione towary
        tp_SysButtons //przyciski systemowe
    }



    private DetailsFragment buttonsPager;
    ///Adapter do listy pozycji paragonu
    private ReceiptItemAdapter itemAdapter;
    ///Bieżący paragon
    private Receipt receipt;

    private String input = ""; // bieżący stan wprowadzania ręcznych danych
    private SaleDisplay display = null;
    private View leftPanel = null; // Panel lewej strony
    private View bottomPanel = null; // Panel przycisków w dolnej partii ekranu
    private View[] bottomPanels = null; // Panele przycisków poszczególnych stron

    private ViewPager pager = null;
    private SalePagerAdapter pagerAdapter = null; // Dostawca stron

    private boolean isDirty = false; // Czy następny klawisz cyfry wywołuje przycisk K17
    private boolean autoConfirm = true;

    private long lastActionTime2 = 0L; // Czas ostatniej synchronizacji z centralą

    private StatusPoller statusPoller = null; // Wątek okresowego odpytywania o stan
    /**
     * Volatile because it may be read and written from background threads as well as the UI
     * thread.
     */
    private volatile boolean acceptingReceipt = false;
    private boolean cancelingReceipt = false;
    private boolean cancelAllowed = true;



    // ---------------------------------------------------------------------------------------------------------------------------
    public static class ButtonsFragment extends Fragment {

        private View view = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            // The inflated view is kept and reused when the fragment's view is created again.
            if (view == null)
                view = inflater.inflate(R.layout.k17_lt_buttons_d, container, false);

            // A reused view may still be attached to its previous container, and a view can have
            // only one parent, so it is detached before being returned.
            if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

            return view;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    private class StatusPoller implements Runnable {

        private boolean lastState = false;
        /**
         * Volatile because it is set from another thread while this loop runs on its own thread.
         */
        private volatile boolean stopRequested = false;

        @Override
        public void run() {

            do {
                // Czekaj na stan nie dłużej niż 2 sekundy, sprawdzając co 100ms
                long start = System.currentTimeMillis();
                // Waits at most 2000 ms for the status to become available, checking every 100 ms,
                // so about 20 checks before the flag is read anyway.
                while (!isStatusAvailable() && (System.currentTimeMillis() - start) < 2000L) {
                    Utils.sleep(100);
                }

                // lastState only flips when the flag differs, so the UI is posted to only on a
                // change and not on every 30-second cycle.
                if (getStatusFlag() != lastState) {
                    lastState = !lastState;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This runs later on the UI thread and reads lastState then, so it
                            // shows the value current at that moment.
                            display.showStatusIndicator(lastState);
                        }
                    });
                }

                // Kolejny odczyt za 30 sekund, chyba że wcześniej zażądano zatrzymania
                for (int i = 0; i < 300; i++) {
                    Utils.sleep(100);
                    if (stopRequested) {
                        break;
                    }
                }

            } while (!stopRequested);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Wczytaj dokument z archiwum paragonów i otwórz go jako dokument zadanego typu
    private class ReceiptLoader implements Runnable {
        private final int receiptId;
        private final int itemId;
        private final CompletionCallback callback;
        private final DocumentType receiptType;

        public ReceiptLoader(int receiptId, int itemId, CompletionCallback callback,
            DocumentType receiptType) {
            this.receiptId = receiptId;
            this.itemId = itemId;
            this.callback = callback;
            this.receiptType = receiptType;
        }

        @Override
        public void run() {
            try {
                AbstractReceiptRecord rcptRec = TAppAndroPos.getInstance().getDatabase()
                        .loadReceipt(this.receiptId, this.itemId);
                ActivitySale.this.openInvoice(rcptRec, this.receiptType,
                        null);
            } catch (DataException e) {
                // A failed load is only logged, and no document is opened.
                AppRegistry.getLogger().log(Level.SEVERE, e.getMessage(), e);
            } finally {
                // Runs in finally so the progress callback always finishes, whether loading
                // succeeded or threw DataException.
                this.callback.finish();
            }
        }
    }



    // ---------------------------------------------------------------------------------------------------------------------------
    // Zamrożenie paragonu wykonywane w osobnym wątku
    private class ReceiptPrintTask implements Runnable {
        private final Activity activity;
        private final ProgressMonitor progress;
        private final Receipt receipt;

        private ReceiptPrintTask(Activity activity, ProgressMonitor progress,
            Receipt receipt) {
            this.activity = activity;
            this.progress = progress;
            this.receipt = receipt;
        }

        @Override
        public void run() {
            // The receipt is completed on this worker thread, and the counter is reset on both the
            // success and failure paths.
            try {
                completeReceipt(this.activity, this.receipt, this.progress, true);
                ActivitySale.this.resetCounter();
            } catch (Throwable e) {
                ActivitySale.this.resetCounter();
                try {
                    // On failure the receipt goes back to the plain receipt type. Any error from
                    // that is swallowed so the original error still reaches handleError.
                    this.receipt.setDocumentType(DocumentType.dtReceipt);
                } catch (Exception ignored) {
                }
                ActivitySale.this.handleError(e);
                this.progress.setMessage(ActivitySale.this
                        .getString(R.string.activity_sale_receiprProgressError));
                // Finishing the progress monitor on failure closes the progress shown for this
                // task.
                this.progress.finish();
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Pobiera kwotę w tle i zapamiętuje wynik albo błąd
    class AmountRequest implements Runnable {
        /**
         * The fields are volatile so another thread can see run's results. finished is written
         * last, so once it reads true, amount or error is already set.
         */
        private volatile boolean finished = false;
        private volatile boolean succeeded = false;
        private volatile Exception error = null;
        private volatile Amount amount = null;
        private volatile AmountProvider provider;

        AmountRequest(AmountProvider provider) {
            this.provider = provider;
        }

        public synchronized boolean isFinished() {
            return finished;
        }

        public synchronized boolean isSucceeded() {
            return succeeded;
        }

        public synchronized Exception getError() {
            return error;
        }

        public synchronized Amount getAmount() {
            return amount;
        }

        @Override
        public void run() {
            try {
                amount = provider.getAmount();
                succeeded = true;
            } catch (Exception e) {
                error = e;
                succeeded = false;
            }
            // Set after the outcome fields, so a caller that polls isFinished sees a complete
            // result.
            finished = true;
        }
    }

    private void openProgramConfig() {
        // The confirmation check runs off the UI thread. The request is then posted back with
        // runOnUiThread because it shows UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ConfirmationManager manager = TAppAndroPos.getInstance().getConfirmationManager();
                if (canRequestConfirmation(manager)) {
                    ConfirmationCallback confirmCallback = new ConfirmationCallback() {
                        @Override
                        public void onConfirmed(boolean wasConfirmed) {
                            if (wasConfirmed) {
                                Intent intent = new Intent(ActivitySale.this,
                                    ActivityMenuMaintenance.class);
                                intent.putExtra("tab",
                                    "TabService");
                                // The request code 5014 ties this launch to the branch in
                                // handleActivityResult that reloads receipt settings.
                                startActivityForResult(intent,
                                    5014);
                            } else {
                                TAppAndroPos
                                        .getInstance()
                                        .getConfirmationManager()
                                        .reportDenied(
                                            ConfirmationType.ProgramConfig,
                                            ActivitySale.this, null, null);
                            }
                        }
                    };
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            manager.request(ConfirmationType.ProgramConfig,
                                    ActivitySale.this, confirmCallback);
                        }
                    });
                }
            }
        }).start();
    }

    private void toggleCheckProduct() {

        if (receipt.getMode() == ReadOnlyReceipt.NxMode.nx_CheckProduct)
            receipt.setMode(ReadOnlyReceipt.NxMode.nx_0Default);
        else
            receipt.setMode(ReadOnlyReceipt.NxMode.nx_CheckProduct);
        updateReceiptView(receipt);
    }

    private void toggleDrawer() {
        SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.lt_slidingDrawer1);
        if (drawer != null) {
            drawer.animateToggle();
        }
    }

    ///Wyślij oczekujące dane
    private void flushPending() {

        TAppAndroPos.getInstance().getSynchronizer().sendPending();

    }


    ///Synchronizacja z centralą, nie częściej niż co sekundę
    private void syncIfDue() {
        // Together with isSingleKeyPress, this limits synchronization to at most once per 1000 ms.
        // A press at 1500 ms after a sync at 1000 ms is ignored.
        long now=new Date().getTime();
        if (now>lastActionTime2+1000 && isSingleKeyPress()){
            try{
                TAppAndroPos.getInstance().getSynchronizer().synchronize();
            } finally{
                // The timestamp and counter are updated in finally, so a failed synchronize still
                // starts a new one-second window.
                lastActionTime2 = now;
                resetCounter();
            }
        }
    }

    private void showReceiptPayment() {
        ReceiptPaymentDialog receiptPayment = ReceiptPaymentDialog
                .newInstance(receipt, this);
        receiptPayment.show(getSupportFragmentManager(), "TAG_RECEIPTPAYMENT");
    }

    //Zamrożenie bieżącego paragonu
    private void freezeReceipt() throws ReceiptException {

        // Only a single key press starts freezing, so repeated presses do not request confirmation
        // again.
        if (isSingleKeyPress()) {
            //Pusty paragon nie może zostać zamrożony
            if (receipt.getItemCount() == 0)
                throw new ReceiptException(getString(R.string.activity_sale_receiptForFreezeIsEmpty));

            ConfirmationCallback confirmCallback = new ConfirmationCallback() {
                @Override
                public void onConfirmed(boolean wasConfirmed) {
                    if (wasConfirmed) {
                        boolean saveReceiptName = TAppAndroPos.getInstance().getSettings()
                                .getBoolean("Basic",
                                        "AskForFrozenRcptName",
                                        false);
                        SaveReceiptDialog.Listener listener = new SaveReceiptDialog.Listener() {
                            @Override
                            public void onCancel() {
                                resetCounter();
                            }

                            @Override
                            public void onSave(SaveReceiptDialog dialog) {
                                AppProgressDialog progressDialog = new AppProgressDialog(ActivitySale.this);
                                progressDialog
                                        .setTitle(getString(R.string.activity_sale_saveAsReceiptFreeze));
                                progressDialog.setIndeterminate(true);
                                progressDialog.setCancelable(false);
                                progressDialog
                                        .setProgressStyle(ProgressDialog.STYLE_SPINNER);

                                progressDialog.attach(ActivitySale.this);

                                CompletionCallback completionCallback = new CompletionCallback(
                                        progressDialog, ActivitySale.this);
                                // A null dialog means saving was started without the name dialog,
                                // and the header name is left as it is.
                                if (dialog != null)
                                    receipt.getHeader().setName(dialog.getReceiptName());

                                ReceiptPrintTask receiptPrintTask = new ReceiptPrintTask(
                                        ActivitySale.this, completionCallback,
                                        receipt);

                                // The freeze runs on its own thread while the non-cancelable
                                // spinner stays up until the callback finishes.
                                Thread receiptPrintThread = new Thread(receiptPrintTask, "TFreezeRunnable");

                                receiptPrintThread.start();
                            }
                        };
                        // The name dialog is shown only when the setting asks for it and the
                        // receipt has not been frozen before (frozen id 0). Otherwise saving goes
                        // ahead with no dialog.
                        if (saveReceiptName && (receipt.getFrozenId() == 0)) {
                            new SaveReceiptDialog(listener, "").show(getSupportFragmentManager(),
                                    "");
                        } else {
                            listener.onSave(null);
                        }
                    } else {
                        TAppAndroPos.getInstance().getConfirmationManager()
                                .reportDenied(ConfirmationType.ReceiptFreeze, ActivitySale.this,
                                        null, ActivitySale.this);
                    }
                }
            };

            TAppAndroPos.getInstance().getConfirmationManager().request(
                    ConfirmationType.ReceiptFreeze, this, confirmCallback);
        }
    }

    private void closeReceipt() {
        closeReceipt(false);
    }


    // ---------------------------------------------------------------------------------------------------------------------------
    // Zwraca identyfikator ostatniego dokumentu zadanego typu albo -1, gdy nie ma żadnego

    private int findLastMatch(DocumentType docType, int... attributes) {
        ArrayList<Integer> idArr = TAppAndroPos.getInstance().getDatabase().findDocumentIds(
                null, true, new DocumentType[]{docType}, attributes);

        if (idArr.size() != 0) {
            // The last id in the returned list is taken as the latest match. An empty list gives
            // -1.
            return idArr.get(idArr.size() - 1);
        } else
            return -1;
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Przypnij definicję do zadanego przycisku; zwróć przycisk albo
    // <code>null</code> jeśli przycisk nie istnieje w bieżącym układzie ekranu.
    // ---------------------------------------------------------------------------------------------------------------------------
    private Button bindButton(ButtonPos pos, ButtonDef def) {

        int prefPageIndex = pos.getPageIndex();

        Button button = null;

        // The button is looked up first on its preferred page, then in the activity, the left
        // panel and the bottom panel. The first match wins.
        if (prefPageIndex >= 0 && prefPageIndex < bottomPanels.length) {

            button = (Button) bottomPanels[prefPageIndex].findViewById(pos.getViewId());
        }

        if (button == null) {
            button = (Button) findViewById(pos.getViewId());
        }

        if (button == null) {
            button = (Button) leftPanel.findViewById(pos.getViewId());
        }

        if (button == null) {
            button = (Button) bottomPanel.findViewById(pos.getViewId());
        }

        // This is computed separately from the lookup above, so a button found on a page but also
        // present in the left panel still counts as a left-panel button.
        boolean leftPaneButton = leftPanel.findViewById(pos.getViewId()) != null;

        if (button != null) {
            // With a fixed left panel, its buttons keep their own look and get no long-click
            // handler. Only A2 has its definition replaced with the default.
            if (!leftPaneButton || !TAppAndroPos.getInstance().usesFixedLeftPanel()) {

                styleButton(def, button);

                button.setOnLongClickListener(this);
            } else
                // Przycisk A2 lewego panelu dostaje definicję domyślną
                switch (pos) {
                    case btn_sale_A2:
                        def = TAppAndroPos.getInstance().getButtonRegistry().getDefaultDefinition();
                        break;

                    default:
                        break;
                }

            // The tags hold the position and the definition in effect, which may be the default
            // definition chosen above for A2.
            button.setTag(R.id.TAG_BTNPOS, pos);
            button.setTag(R.id.TAG_BTNDEF, def);

            int resId = TAppAndroPos.getInstance().getBackgroundResource(def.getColor());
            // A resource id of 0 means there is no background for the color, and the current
            // background is kept.
            if (resId != 0)
                button.setBackgroundResource(resId);
        }

        return button;
    }


    // ---------------------------------------------------------------------------------------------------------------------------
    // Uzupełnij szablon sumy bieżącego paragonu przeliczonej na walutę formy płatności przycisku
    // ---------------------------------------------------------------------------------------------------------------------------
    private String expandTotalTemplate(ButtonDef def) {
        String text = def.getText();

        try {

            // The placeholder is only expanded for shortcut payment buttons whose text contains
            // it. Other buttons return their text unchanged.
            if (def.getAction() == ActionType.actn_ShortcutPayment
                    && text.contains("#TotalInCurrency#")) {

                DialogFactory.DialogHandle handle = DialogFactory.getInstance(this, null).find(
                        def.getParameter());

                Amount amount = null;

                if (handle != null) {
                    Object value = handle.getValue();
                    if (value instanceof PaymentInfo) {
                        amount = ((PaymentInfo) value).getRate();
                    }
                }

                if (amount != null && receipt != null) {
                    // The total is divided by the payment form's rate and rounded up to 2 places.
                    // For example, a total of 100.00 at a rate of 3.00 shows 33.34.
                    text = text.replace(
                            "#TotalInCurrency#",
                            receipt.getTotal()
                                    .divide(amount, 2, Amount.RoundingMode.CEILING)
                                    .format("0.00"));
                } else
                    text = text.replace("#TotalInCurrency#", "0.00");
            }

        } catch (Exception e) {
            // Any failure is logged and the text is returned as expanded so far, possibly still
            // holding the placeholder.
            AppRegistry.getLogger().log(Level.SEVERE, e.getMessage(), e);
        }

        return text;
    }



    private void handleActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // Przetwórz powrót ze skanowania kodów kreskowych
            if (requestCode == 49374) {

                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

                if (scanResult != null && scanResult.getContents() != null
                        && !scanResult.getContents().isEmpty()) {
                    handleScan(scanResult.getContents(), true);
                } else {
                    ToastHelper
                            .show(
                                    this,
                                    R.string.activity_sale_nothingScanned,
                                    0);
                }

            } else if (requestCode == 5001) {

                if (resultCode == RESULT_OK) {
                    int actionSelect = data.getIntExtra("SelectAction",
                            1);

                    // A sub-action of 1 hands the result to the current pager fragment instead of
                    // handling the selected action here.
                    if (data.getIntExtra("SelectSubAction",
                            -1) == 1) {
                        if (pagerAdapter.getCurrentFragment() != null) {
                            pagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
                        }
                    } else {
                        switch (actionSelect) {

                            case 1:
                                handleScan(data.getStringExtra("Barcode_DefaultBarcode"), false);
                                break;

                            case 3:
                                ButtonPos pos = ButtonPos.valueOf(data.getStringExtra("BtnPosName"));
                                String code = data.getStringExtra("Barcode_DefaultBarcode");
                                String title = data.getStringExtra("BtnAlterTitle");
                                int color = data.getIntExtra("BtnColor", -1);

                                ButtonDef def = TAppAndroPos.getInstance().getButtonRegistry().getTemplate(ActionType.actn_ShortcutProduct).copy();
                                def.setBarcode(code);
                                def.setTitle(title);

                                ButtonRegistry reg = TAppAndroPos.getInstance().getButtonRegistry();
                                if (color != -1)
                                    def.setColor(color);
                                else
                                    def.setColor(reg.getDefinition(pos).getColor());
                                reg.setDefinition(pos, def);

                                // The button is rebound at once so the new definition and color
                                // show without rebuilding the layout.
                                bindButton(pos, def);

                                setAutoConfirm(autoConfirm);
                                break;

                            default:
                                break;
                        }
                    }
                }

                // Checked outside the RESULT_OK branch, so product lists reload even when the
                // result was not OK.
                if (data != null && data.getBooleanExtra("RefreshExternalProductLists", false))
                    pagerAdapter.reloadProductLists();

            } else if (requestCode == 5010) {

                if (resultCode == RESULT_OK) {

                    int receiptId = Utils.parseInt(data.getStringExtra("ReceiptId"), -1);
                    openReceiptById(receiptId);
                }

            } else if (requestCode == 5009
                    || requestCode == 5012
                    || requestCode == 5015) {

                // A missing or unparsable id gives -1, and the customer is then looked up with -1.
                int defaultCustomerId = Utils.parseInt(data.getStringExtra("CustomerId"), -1);

                CustomerRecord customer = null;
                try {
                    customer = TAppAndroPos.getInstance().getDatabase().loadCustomer(defaultCustomerId, false);
                } catch (DataException e) {
                    AppRegistry.getAlertUi()
                            .showError(
                                    this,
                                    getString(R.string.alertUi_error),
                                    e.getMessage(), e);
                }

                if ((requestCode == 5012)
                        && (buttonsPager != null)) {
                    buttonsPager.selectCustomer(defaultCustomerId);

                } else if ((requestCode == 5015)
                        && (buttonsPager != null)) {
                    buttonsPager.selectRecipient(defaultCustomerId);

                } else if ((requestCode == 5009)
                        && (customer != null)) {

                    try {
                        display.setCustomerText(customer.getName().toString());
                        receipt.setCustomerId(defaultCustomerId);
                        receipt.setTaxId(TaxIdType.id01_Nip,
                                customer.getTaxId());

                    } catch (Exception e) {
                        // If applying the customer fails, the customer text and id are cleared so
                        // the receipt does not keep a partial customer.
                        display.setCustomerText("");
                        receipt.setCustomerId(0);

                    }
                }

            } else if (requestCode == 5011
                    || requestCode == 5016) {

                int originalReceiptId;
                int originalColumnIndex;
                DocumentType reason;

                if (requestCode == 5011) {

                    originalReceiptId = Utils.parseInt(data.getStringExtra("ReceiptId"), -1);
                    originalColumnIndex = Utils.parseInt(data.getStringExtra("PosId"), -1);
                    // A sub-action of 1, or none given, opens an invoice from the receipt. Any
                    // other value opens a return to the receipt.
                    reason = data.getIntExtra("SelectSubAction", 1) == 1 ? DocumentType.dtInvoiceFromReceipt
                            : DocumentType.dtReturnToReceipt;

                } else {
                    if (requestCode != 5016)
                        throw new Exception(
                                "Błąd programisty: nieznany cel powrotu z listy paragonów/faktur");

                    originalReceiptId = Utils.parseInt(data.getStringExtra("ReceiptId"), -1);
                    originalColumnIndex = Utils.parseInt(data.getStringExtra("PosId"), -1);
                    reason = DocumentType.dtInvoiceCorrection;
                }

                // Both the document id and the position id must parse. A -1 in either means
                // nothing is loaded.
                if (originalReceiptId != -1 && originalColumnIndex != -1) {

                    AppProgressDialog progressDialog = new AppProgressDialog(
                            currentActivity());
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                    progressDialog.attach(currentActivity());

                    CompletionCallback viewCallback = new CompletionCallback(
                            progressDialog, currentActivity());
                    viewCallback
                            .setMessage(getString(R.string.app_progress_defaultMessage));

                    // The loader is posted to the UI thread because it opens the document there.
                    runOnUiThread(new ReceiptLoader(originalReceiptId, originalColumnIndex, viewCallback, reason));
                }
            } else if (requestCode == 5014) {
                receipt.reloadSettings();
            }
        } catch (Throwable e) {
            handleError(e);
        } finally {
            // Whatever the request code or outcome, manual input is cleared and the summary
            // refreshed.
            input = "";
            updateSummary(receipt, input, true);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------------
    // Obsługa klawiszy z klawiatury K17 lub klawiatury zewnętrznej.
    // ---------------------------------------------------------------------------------------------------------------------------
    private void handleKeyPress(int keyCode, KeyboardType keyboardType) {

        // After a function key, the next digit or decimal key triggers the K17 button assigned to
        // it instead of typing. Any other key just clears the mode.
        if (isDirty) {
            ButtonPos pos = null;
            // Klawisze cyfr wywołują przyciski K17 przypisane cyfrom
            switch (keyCode) {
                case 7:
                    pos = ButtonPos.btn_k17_Di0;
                    break;
                case 8:
                    pos = ButtonPos.btn_k17_Di1;
                    break;
                case 9:
                    pos = ButtonPos.btn_k17_Di2;
                    break;
                case 10:
                    pos = ButtonPos.btn_k17_Di3;
                    break;
                case 11:
                    pos = ButtonPos.btn_k17_Di4;
                    break;
                case 12:
                    pos = ButtonPos.btn_k17_Di5;
                    break;
                case 13:
                    pos = ButtonPos.btn_k17_Di6;
                    break;
                case 14:
                    pos = ButtonPos.btn_k17_Di7;
                    break;
                case 15:
                    pos = ButtonPos.btn_k17_Di8;
                    break;
                case 16:
                    pos = ButtonPos.btn_k17_Di9;
                    break;

                case 55:
                    pos = ButtonPos.btn_k17_DiD;
                    break;

                default:
                    break;
            }

            if (pos != null) {
                ButtonDef def = TAppAndroPos.getInstance().getButtonRegistry().getDefinition(pos);

                handleKeyAction(pos, def.getAction(), def.getParameter());
            }

            // The function mode lasts for one key only, whether or not a button was triggered.
            isDirty = false;
            setAutoConfirm(autoConfirm);
            display.setFunctionIndicator(false);
        } else {
            // Znak wprowadzany dla klawisza; 'C' (KEYCODE_DEL) czyści wejście
            int keyChar;
            switch (keyCode) {
                // The KEYCODE_DEL value is used as a marker. It cannot equal the digit, '.' or '?'
                // characters used below.
                case 111: keyChar = KeyEvent.KEYCODE_DEL; break;
                case 7: keyChar = '0'; break;
                case 8: keyChar = '1'; break;
                case 9: keyChar = '2'; break;
                case 10: keyChar = '3'; break;
                case 11: keyChar = '4'; break;
                case 12: keyChar = '5'; break;
                case 13: keyChar = '6'; break;
                case 14: keyChar = '7'; break;
                case 15: keyChar = '8'; break;
                case 16: keyChar = '9'; break;

                case 55:
                    keyChar = '.';
                    break;

                default:
                    keyChar = '?';
                    break;
            }

            String inputString = new String(input);
            if (keyChar == KeyEvent.KEYCODE_DEL) {
                // Clearing when there is no input removes the last receipt item. When there is
                // input, only the input is cleared.
                if (inputString.isEmpty()) {
                    receipt.removeLastItem();
                    updateReceiptView(receipt);
                } else {
                    inputString = "";
                }

            } else if (keyChar == '.') {
                // At most one decimal point is kept. A point pressed first becomes "0.".
                if (!inputString.contains(".")) {
                    if (inputString.isEmpty()) {
                        inputString = "0.";
                    } else {
                        inputString = inputString + ".";
                    }
                }

            } else {
                // Unmapped keys add '?' to the input.
                inputString = inputString+(char)keyChar;

                // The product name is looked up after each character, except for the external
                // keyboard.
                if (keyboardType != KeyboardType.ds_ExternalKeyboard)
                    showProductNameByBarcode(inputString);
            }

            input = inputString;

            updateSummary(receipt, input, false);
        }
    }
}
