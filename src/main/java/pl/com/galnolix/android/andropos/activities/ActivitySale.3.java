package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;
import java.util.List;
import java.util.logging.Level;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.actions.ActionType;
import pl.com.galnolix.android.andropos.actions.ButtonDef;
import pl.com.galnolix.android.andropos.actions.ButtonsSource;
import pl.com.galnolix.android.andropos.actions.ShortcutAction;
import pl.com.galnolix.android.andropos.activities.lists.ItemsList;
import pl.com.galnolix.android.andropos.activities.reports.CashierShiftTask;
import pl.com.galnolix.android.andropos.activities.reports.ShiftReports;
import pl.com.galnolix.android.andropos.commonui.EchoCallback;
import pl.com.galnolix.android.andropos.commonui.ExternalAppRegistry;
import pl.com.galnolix.android.andropos.commonui.PaymentListener;
import pl.com.galnolix.android.andropos.commonui.PaymentRegistry;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.ItemAddition;
import pl.com.galnolix.android.andropos.noui.ItemDiscount;
import pl.com.galnolix.android.andropos.noui.ReadOnlyReceipt;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.application.AppRegistry;
import pl.com.galnolix.android.application.WaitDialog;
import pl.com.galnolix.android.callbacks.ResultCallback;
import pl.com.galnolix.android.commonui.dialogs.SelectionDialog;
import pl.com.galnolix.android.data.DataAccessException;
import pl.com.galnolix.android.data.model.Document;
import pl.com.galnolix.android.data.records.CustomerRecord;
import pl.com.galnolix.android.data.types.DocumentType;
import pl.com.galnolix.android.permissions.ConfirmationCallback;
import pl.com.galnolix.android.permissions.ConfirmationService;
import pl.com.galnolix.android.permissions.ConfirmationType;
import pl.com.galnolix.android.receipts.ReceiptSaveManager;
import pl.com.galnolix.android.tasks.CompletionCallback;
import pl.com.galnolix.async.ResultListener;
import pl.com.galnolix.async.ResultSupplier;
import pl.com.galnolix.documents.DocumentListener;
import pl.com.galnolix.loyalty.cards.CustomerCard;
import pl.com.galnolix.loyalty.cards.CustomerCardException;
import pl.com.galnolix.loyalty.cards.LoyaltySessionException;
import pl.com.galnolix.loyalty.display.receipt.items.list.DisplayItem;
import pl.com.galnolix.loyalty.display.receipt.items.list.ItemListProvider;
import pl.com.galnolix.loyalty.session.LoyaltySession;
import pl.com.galnolix.loyalty.session.LoyaltySessions;
import pl.com.galnolix.loyalty.session.config.LoyaltyConfig;
import pl.com.galnolix.money.amount.Amount;
import pl.com.galnolix.money.amount.AmountFactory;
import pl.com.galnolix.money.totals.Subtotal;
import pl.com.galnolix.rad.RadStatus;
import pl.com.galnolix.tools.common.NumberUtils;
import pl.com.galnolix.ui.ProgressDialog;

public class ActivitySale extends BaseActivity implements DialogInterface.OnCancelListener, View.OnLongClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SaleValidator.Callback,
        ItemsList.ItemsListListener, DetailsFragment.Listener, SaleEvents.ActivityListener, EchoCallback,
        PaymentListener, DocumentListener, RadStatus, ResultListener {

    /**
     * Panel typ enumerator.
     */
    public enum PanelType {
        tp_Keyboard, tp_Items, tp_ItemsFavourites, tp_SysButtons;
    }


    // stale -----------------------------------------------------------------

    public static final Amount MAX_AMOUNT = AmountFactory.of(99999);

    // tryb klawiatury -------------------------------------------------------

    private enum KeyboardType {
        ds_VirtualKeyboard, ds_K17Keyboard, ds_ExternalKeyboard;
    }

    // fragment widoku z przyciskami

    public static class ButtonsFragment extends androidx.e.a.d {

        private View view = null;

        @SuppressWarnings("ConstantConditions")
        @Override
        public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view is created once and reused across calls, so state kept in its child views
            // survives the fragment being recreated.
            if (view == null)
                view = inflater.inflate(R.layout.k17_lt_buttons_d, container, false);

            // widok jest wielokrotnie uzywany - odpinam go od poprzedniego rodzica

            if ((view.getParent() != null) && (view.getParent() instanceof ViewGroup))
                ((ViewGroup) view.getParent()).removeView(view);

            return view;
        }
    }

    // zadanie cyklicznie sprawdzajace stan i odswiezajace go na wyswietlaczu

    private class StatusPoller implements Runnable {

        private boolean lastState = false; // ostatnio wyznaczony status
        /**
         * Volatile because it is set from another thread and read in the loop of run(); without it
         * the loop might never see the stop request.
         */
        private volatile boolean stopRequested = false;

        @Override
        public void run() {
            do {

                long i = System.currentTimeMillis();
                // Waits up to 2000 ms, polling every 100 ms, for isIdle() before reading the
                // state, so the check is not made in the middle of work; after 2 s it checks
                // anyway.
                while (!isIdle() && (System.currentTimeMillis() - i < 2000))
                    NumberUtils.sleep(100);

                // sprawdzenie stanu

                boolean isOnline = isOnline();

                // zmiana stanu - aktualizacja etykiety na wyswietlaczu

                if (isOnline != lastState) {
                    // Only reached when isOnline differs from lastState, so flipping it is the
                    // same as assigning isOnline; the UI runnable reads this field later, when it
                    // may already have changed again.
                    lastState = !lastState;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            display.setOnline(lastState);
                        }
                    });
                }

                // Sleeps about 30 s (300 x 100 ms) between checks but tests stopRequested every
                // 100 ms, so a stop request ends the thread within about 100 ms instead of after
                // the whole pause.
                for (int i1 = 0; i1 < 300; i1++) {
                    NumberUtils.sleep(100);
                    if (stopRequested) {
                        break;
                    }
                }

            } while (!stopRequested);
        }
    }

    // zadanie do ładowania dokumentu

    private class ReceiptLoader implements Runnable {

        private final int receiptId;
        private final int itemNo;
        private final CompletionCallback callback;
        private final DocumentType receiptType;

        /**
         * Konstruktor inicjalizujący.
         *
         * @param callback  nadzorca zadania
         * @param type      typ dokumentu
         */
        public ReceiptLoader(int receiptId, int itemNo, CompletionCallback callback, DocumentType type) {
            this.receiptId = receiptId;
            this.itemNo = itemNo;
            this.callback = callback;
            this.receiptType = type;
        }

        @Override
        public void run() {
            try {

                Document document = TAppAndroPos.getInstance().getDatabase().getDocument(receiptId, itemNo);
                // Runs on the loader's thread, not the UI thread.
                openInvoice(document, receiptType, null);

            } catch (DataAccessException e) {
                AppRegistry.getLogger().log(Level.SEVERE, e.getMessage(), e);
            } finally {
                // Runs in finally so the waiting side is released whether the document loaded or
                // the database threw.
                callback.finish();
            }
        }
    }

    private class ItemArrayHolder implements ItemListProvider {

        /**
         * Never null: starts empty and the constructor replaces it with an array of the list's
         * size.
         */
        private DisplayItem[] items = new DisplayItem[0];

        ItemArrayHolder(List<DisplayItem> items) {
            // Copies the list into an array once; later changes to the source list are not seen by
            // getItems().
            this.items = items.toArray(new DisplayItem[items.size()]);
        }

        @Override
        public DisplayItem[] getItems() {
            return items;
        }
    }

    // paragon sprzedazy -----------------------------------------------------

    // stan dialogu wprowadzania

    private String input = ""; // aktualnie wprowadzona wartość
    private Receipt receipt; // obecnie edytowany paragon

    private ReceiptItemAdapter itemAdapter;

    private SaleDisplay display = null; // urzadzenie wyswietlajace cene
    private View leftPanel = null; // lewy panel dotykowy
    private View bottomPanel = null; // dolny panel dotykowy
    private ViewPager pager = null;
    private int currentPage = 0;

    // monitor stanu

    private StatusPoller statusPoller = null;

    // pomocnicza klasa do wykonywania zadan w tle

    class BackgroundTask implements Runnable {

        /**
         * Fields are volatile and read through synchronized getters so the thread polling
         * isFinished() sees values written by run() on another thread.
         */
        private volatile boolean finished = false;
        private volatile boolean succeeded = false;
        private volatile Exception error = null;
        private volatile Amount result = null;
        private volatile ResultSupplier task;

        /**
         * Konstruktor inicjalizujący.
         *
         * @param task zadanie do wykonania
         */
        BackgroundTask(ResultSupplier task) {
            this.task = task;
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

        public synchronized Amount getResult() {
            return result;
        }

        @Override
        public void run() {
            try {
                // Any exception from the task is caught and stored in error, so run() never throws
                // and finished is always set.
                result = task.call();
                succeeded = true;
            } catch (Exception e) {
                error = e;
                succeeded = false;
            }
            // Set last, after result or error, so a caller that sees finished == true also sees
            // the outcome.
            finished = true;
        }
    }

    private void completeReceipt(final Activity activity, final Receipt receipt, final ProgressDialog progress,
                                 final boolean clearRec) throws Exception {
        // zamrozenie paragonu

        receipt.setDocumentType(DocumentType.dtFrozenReceipt);
        receipt.setProgress(progress);
        final ReceiptSaveManager saveManager = TAppAndroPos.getInstance().getReceiptSaveManager();
        // Only these two save modes write the receipt to storage; in any other mode it is only
        // closed.
        if (saveManager.getMode() == ReceiptSaveManager.ReceiptSaveMode.ReceiptFreeze ||
                saveManager.getMode() == ReceiptSaveManager.ReceiptSaveMode.ReceiptSaveAndFreeze) {
            // zapisanie paragonu

            saveManager.save(receipt.getDocument());
        }

        // Closed on the calling thread; the list reload and display refresh that depend on it are
        // posted to the UI thread.
        receipt.close(true);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                itemAdapter.reload();
                itemAdapter.notifyDataSetChanged();
                showReceipt(receipt);

                // oznaczam zakończenie

                progress.setMessage(getString(R.string.activity_sale_receiprProgressDone));
                // The progress dialog is closed here only when clearRec is true; otherwise it
                // stays open showing the done message.
                if (clearRec) {
                    progress.finish();
                }

                // zamkniecie okna sprzedazy

                if (TAppAndroPos.getInstance().isCloseAfterReceipt())
                    closeSale();
            }
        });
    }

    /**
     * Przypisuje kartę do paragonu.
     */

    private void applyLoyaltyCard(String customerCardCode, CustomerCard customerCard) {
        try { // try (1)

            // sprawdzenie czy karta określa fiskalne wydanie prezentu

            if (customerCard.isFiscalGift()) { // fiskalne wydanie prezentu

                // przypisanie karty

                receipt.setCustomerCard(customerCard);

                // dodaję dodatkową pozycję

                ItemAddition itemAddition = new ItemAddition(receipt);
                // The extra item is added before the provider is replaced, so the new
                // ItemArrayHolder snapshot already includes it.
                receipt.getItemList().add(itemAddition);

                // odświeżam listę pozycji paragonu

                receipt.getItemList().setProvider(new ItemArrayHolder(receipt.getDisplayItems()));

                receipt.getItemList().refresh(itemAddition);
                // First assigns the customer by card code; the block below may then replace that
                // with the customer found through the loyalty session.
                receipt.assignCustomer(customerCardCode);

                // przypisanie klienta do paragonu
                // na podstawie numeru karty

                try { // try (2)

                    // wyznaczam sesję lojalnościową
                    // na podstawie numeru karty

                    LoyaltyConfig loyaltyConfig = TAppAndroPos.getLoyaltyConfig();
                    LoyaltySession session =
                            LoyaltySessions.open(customerCardCode, TAppAndroPos.getLoyaltyServer(), loyaltyConfig);

                    // wyszukuje klienta na podstawie
                    // sesji lojalnościowej

                    CustomerRecord customer = TAppAndroPos.getDataService()
                            .getDatabase().getCustomer(session.getCustomerId());

                    // przypisuję do paragonu klienta

                    receipt.assignCustomer(customer.getId());

                } catch (Exception e2) {
                    AppRegistry.getLogger()
                            .log(Level.WARNING, "Nie przypisano klienta do paragonu na podstawie numeru karty", e2);
                } // try (2)

                // ponawiam wyswietlenie stanu paragonu

                showReceipt(receipt);
                itemAdapter.notifyDataSetChanged();

            } else { // wydanie prezentu nie jest fiskalne

                String accountId = customerCard.getStatusMessage();
                // A non-empty status message from the card is shown as is; an empty one is
                // reported as card not found.
                if (accountId.length() > 0) {
                    TAppAndroPos.getDialogs().showInfo(this, accountId, accountId, this);
                } else {
                    TAppAndroPos.getDialogs().showInfo(this, "Podana karta nie została znaleziona",
                            "Podana karta nie została znaleziona", this);
                }
            }

        } catch (LoyaltySessionException e1) {
            AppRegistry.getLogger()
                    .log(Level.WARNING, "Nie przypisano sesji lojalnościowej dla fiskalnego wydania prezentu", e1);
        } catch (CustomerCardException e) {
            AppRegistry.getLogger()
                    .log(Level.WARNING, "Inny błąd przypisywania sesji lojalnościowej w oparciu o numer karty", e);
        } // try (1)
    }

    /**
     * Po sprawdzeniu uprawnień nalicza rabat wskazany przez przycisk; bez wprowadzonej wartości
     * wyświetla okno jej wprowadzania.
     *
     * @param action typ akcji odnoszącej się do parametrów rabatu.
     */

    private void showDiscountDialog(final ActionType action) {
    	ConfirmationCallback callback = new ConfirmationCallback() {
            @Override
            public void onResult(boolean confirmed) {
                // Ignored unless isSingleKeyPress() holds, so a repeated key press does not add
                // the discount again.
                if (isSingleKeyPress()) {
                    if (confirmed) {
                        // wyznaczam typ rabatu

                        String s = new String(input);
                        final ItemDiscount.DiscountType discountType;
                        int title;

                        switch (action) {
                            case actn_DiscountPercItem:
                                discountType = ItemDiscount.DiscountType.dtItemPercent;
                                title = R.string.btn_DiscountPercItem_sdesc;
                                break;
                            case actn_DiscountPercItemPermanent:
                                discountType = ItemDiscount.DiscountType.dtItemPercentPermanent;
                                title = R.string.btn_DiscountPercItemPermanent_sdesc;
                                break;
                            case actn_DiscountValueItem:
                                discountType = ItemDiscount.DiscountType.dtItemValue;
                                title = R.string.btn_DiscountValueItem_sdesc;
                                break;
                            case actn_DiscountValueItemPermanent:
                                discountType = ItemDiscount.DiscountType.dtItemValuePermanent;
                                title = R.string.btn_DiscountValueItemPermanent_sdesc;
                                break;
                            case actn_DiscountPercReceipt:
                                discountType = ItemDiscount.DiscountType.dtReceiptPercent;
                                title = R.string.btn_DiscountPercReceipt_sdesc;
                                break;
                            case actn_DiscountValueReceipt:
                                discountType = ItemDiscount.DiscountType.dtReceiptValue;
                                title = R.string.btn_DiscountValueReceipt_sdesc;
                                break;
                            // Any other action maps to dtNone with a placeholder title.
                            default:
                                discountType = ItemDiscount.DiscountType.dtNone;
                                title = R.string.app_dummy;
                                break;
                        }

                        // A value already typed is applied straight away; with no value a
                        // PriceDialog asks for it, prefilled with the receipt total.
                        if (!s.isEmpty()) {
                            // wyznaczenie wartości rabatu

                            try {
                                Amount amount = AmountFactory.parse(s);
                                ItemDiscount itemDiscount = new ItemDiscount(discountType, amount, ItemDiscount.DiscountSource.dsManual, "");
                                receipt.addDiscount(itemDiscount);

                                itemAdapter.notifyDataSetChanged();
                                display.showTotals(receipt.getTotals());
                            } catch (Exception e) {
                                // A parse or discount error is shown, but input is still cleared
                                // and the counter reset afterwards.
                                showError(e);
                            }
                            input = "";
                            updateSummary(receipt, input, true);
                            resetCounter();
                        } else  {


                            PriceDialog.PriceDialogListener listener = new PriceDialog.PriceDialogListener() {
                                @Override
                                public void onDismissed() {
                                }

                                @Override
                                public void onAccepted(Amount amount, String s, String details) {

                                    try {

                                        ItemDiscount itemDiscount =
                                                new ItemDiscount(discountType, amount, ItemDiscount.DiscountSource.dsManual, "");
                                        receipt.addDiscount(itemDiscount);

                                        display.showTotals(receipt.getTotals());
                                        input = "";
                                        itemAdapter.notifyDataSetChanged();
                                        updateSummary(receipt, input, true);
                                    } catch (Exception e) {
                                        showError(e);
                                        // Unlike the typed path, the counter is reset here only on
                                        // failure, and input is left as it was.
                                        resetCounter();
                                    }
                                }

                                @Override
                                public void onMessage(String message) {
                                }
                            };
                            Amount originalPrice = receipt.getTotals().total;
                            // The PriceDialog is prefilled with the receipt total formatted to two
                            // decimals, e.g. 12.5 becomes "12.50".
                            PriceDialog dmn = new PriceDialog(getString(title), "", 2, false, originalPrice.format("0.00"), true, false, listener, ActivitySale.this);
                            dmn.a(ActivitySale.this.e(), "");
                        }
                    } else {
                        // Not permitted: asks for authorization of this operation; the discount is
                        // not applied here and a new button press is needed.
                        ConfirmationService confirmationService = TAppAndroPos.getInstance().getConfirmationService();
                        confirmationService.requestAuthorization(ConfirmationType.DiscountAndPriceModify, ActivitySale.this,
                                null, ActivitySale.this);
                    }
                }
            }
        };
        // The discount logic runs only in the callback, after the DiscountAndPriceModify check
        // finishes.
        TAppAndroPos.getInstance().getConfirmationService().verify(ConfirmationType.DiscountAndPriceModify, this, callback);
    }

    /**
     * Wyświetla dialog konfiguracji przycisków.
     *
     * @param button definicja przycisku
     */

    private void showButtonsConfig(final ButtonDef button) {
    	ConfirmationCallback callback
                = new ConfirmationCallback() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {

                    // budowa listy dostepnych typów przycisków

                    SelectionDialog selectionDialog =
                            new SelectionDialog(getString(R.string.dlg_SelectButton_title), false, new ButtonsSource(ActivitySale.this),
                                    new ShortcutListener(button), true);
                    selectionDialog.a(ActivitySale.this.e(), "TAG_BTN_SELECTION");

                } else {
                    ConfirmationService confirmationService = TAppAndroPos.getInstance().getConfirmationService();
                    // Not permitted: only asks for authorization, with no callback, so the config
                    // dialog is not opened by this call.
                    confirmationService.requestAuthorization(ConfirmationType.ButtonsOnScreenConfig, ActivitySale.this, null,
                            null);
                }
            }
        };
        TAppAndroPos.getInstance().getConfirmationService().verify(ConfirmationType.ButtonsOnScreenConfig, this, callback);
    }

    /**
     * Przypisuje kartę do paragonu.
     */

    private void confirmEntry(ButtonDef button, String s) {
        try {

            // Empty input is ignored; the finally block still clears input and refreshes the
            // display in every case.
            if (!s.isEmpty()) {
                if (isSingleKeyPress()) {
                    if (applyCustomerCard(s, false)) {
                        // The counter is reset only when the card was applied.
                        resetCounter();
                    }
                }
            }

        } finally {

            // reset edycji
            input = "";
            updateSummary(receipt, input, true);
        }
    }

    // wyznaczanie stylu przycisku

    private void styleButton(final ShortcutAction action, Button pb) {
        // wyznaczenie ikony wyrozniku

        Drawable drawable = null;
        int icon = 0;

        // wyznaczenie ikony

        switch (action.getActionType()) {
            case actn_ShortcutDiscountDefined:
            case actn_ShortcutGroup:
            case actn_ShortcutPanel:
                break;
            case actn_ShortcutProduct:
                if (!TAppAndroPos.getInstance().isCompactMode()) {
                    // Product icons are scaled to 72x72 and skipped in compact mode.
                    Bitmap bitmap = Bitmap.createScaledBitmap((Bitmap) TAppAndroPos.getInstance()
                            .getContentStore(TAppAndroPos.ImageCategory.Panels)
                            .get(String.format("%s.png", action.getParameter()), false), 72, 72, false);
                    drawable = new BitmapDrawable(getResources(), bitmap);
                }
                break;

            case actn_ShortcutRunExternalApp:
                try {
                    drawable = ExternalAppRegistry.getInstance(this, null)
                            .getIcon(action.getParameter());
                } catch (Throwable e) {
                    // brak ikony - przycisk bez obrazka
                }
                break;
            case actn_ShortcutPayment:
                try {
                    PaymentRegistry paymentRegistry = PaymentRegistry
                            .getInstance(this, null);
                    PaymentRegistry.PaymentType paymentType = paymentRegistry
                            .find(action.getParameter());
                    // An unknown payment type leaves icon 0, meaning no image.
                    icon = (paymentType != null) ? paymentType.getIconResId() : 0;
                    break;
                } catch (Throwable th) {
                    // brak ikony - przycisk bez obrazka
                }
                break;
            default: {
                TypedValue typedValue = new TypedValue();
                // Other actions take their icon from the theme attribute the action names.
                getTheme().resolveAttribute(action.getIconAttr(), typedValue, true);
                icon = typedValue.resourceId;
                break;
            }
        }

        // Uses the drawable when one was built and the resource id otherwise; id 0 shows no icon.
        if (drawable == null) {
            pb.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        } else {
            pb.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }

        // A non-empty template replaces the plain caption with text built from the template.
        if (action.getTemplate().isEmpty()) {
            pb.setText(action.getCaption());
        } else {
        	pb.setText(expandTotalTemplate(action));
        }
    }

    /**
     * Uruchamia w tle zmianę kasjera.
     *
     * @param reportDesc definicja raportu zmiany kasjera
     * @param clearReceipt  true - przed zmianą anulowany jest bieżący paragon
     * @param callback      nadzorca wykonania
     */

    private void startCashierShift(
            final ShiftReports.ReportDescriptor reportDesc,
            boolean clearReceipt, final ResultCallback callback,
            boolean showReport) {
        try {

            // anulowanie bieżącego paragonu

            if (clearReceipt) {

                // anulowanie paragonu w bazie danych

                try {
                    // A failure to cancel in the database is only logged; the sale is still reset
                    // and the shift goes ahead.
                    receipt.cancel();
                } catch (DataAccessException e) {
                    AppRegistry.getLogger().log(Level.SEVERE, "Błąd podczas anulowania paragonu w bazie",
                            e);
                }

                resetSale();
            }

            // utworzenie oczekiwania i uruchomienie zadania w tle

            WaitDialog waitDialog = new WaitDialog(this);
            waitDialog.setTitle(getString(R.string.activity_sale_makingCashierShift));
            waitDialog.setIndeterminate(true);
            waitDialog.setCancelable(false);
            waitDialog.setProgressStyle(0);
            waitDialog.setOwner(this);

            CompletionCallback completionCallback =
                    new CompletionCallback(waitDialog, this);

            TAppAndroPos app = TAppAndroPos.getInstance();
            // The shift is run for the salesman id of the logged-in user.
            int salesmanId = app.getSalesmen().getId(app.getLogin().getUser());

            ResultCallback resultCallback
                    = new ResultCallback() {

                @Override
                public void onSuccess(Object result) {
                    // Both outcomes call onCancel(null) first to leave the wait state, then
                    // forward to the optional callback with a null result.
                    ActivitySale.this.onCancel(null);
                    if (callback != null) callback.onSuccess(null);
                }

                @Override
                public void onFailure(Object result) {
                    ActivitySale.this.onCancel(null);
                    if (callback != null) callback.onFailure(null);
                }
            };

            Runnable startCashierTask = new CashierShiftTask(this, completionCallback, reportDesc,
                    salesmanId, null, resultCallback, showReport);
            // The shift runs on its own thread; completion comes back through the callbacks above.
            new Thread(startCashierTask, "TCashierShiftRunnable").start();

        } catch (Throwable e) {
            // If setup fails the input is cleared, the error shown, and the caller told of
            // failure, so the callback is called in every path.
            input = "";
            showReceipt(receipt);
            showError(e);

            onCancel(null);
            if (callback != null) callback.onFailure(null);
        }
    }

    /**
     * Wywołuje addSaleItem; przy aktywnym RAD najpierw uruchamia w tle podsumowanie.
     *
     * @param paymentType typ płatności
     * @param subtotal    podsumowanie
     * @throws Exception błąd dodania pozycji
     */
    
    private void runSubtotal(final PaymentRegistry.PaymentType paymentType, final Subtotal subtotal) throws Exception {
        // With RAD active the item is added only after the background subtotal succeeds, on its
        // thread; on failure nothing is added.
        if (TAppAndroPos.getInstance().getRadStatus() == RadStatus.State.rs_Active) {
        	ResultCallback resultCallback = new ResultCallback() {
        		@Override
        		public void onSuccess(Object result) {
        			 try {
    					addSaleItem(paymentType,
    					subtotal);
    					} catch (Exception e) {
    					// Errors here cannot go to runSubtotal's caller, so they are shown in a
    					// dialog.
    					AppRegistry.getDialogs().showErrorDialog(ActivitySale.this, "", e.getMessage());
    					}
        		}
        		@Override
        		public void onFailure(Object result) {
        		}
        	};
            new Thread(new SubtotalRunnable(false, true, resultCallback), "TRadSubtotalRunnable").start();
        } else {
            addSaleItem(paymentType, subtotal);
        }
    }
    
    /**
     * Wyświetla podsumowanie paragonu oraz aktualnie wprowadzane dane.
     */

    private void updateSummary(ReadOnlyReceipt receipt, String counter, boolean showElapsedTime) {
        // In entry mode the typed text and the receipt total are shown separately; otherwise typed
        // text replaces the amount while present.
        if (display.isEntryMode()) {
            display.setEntry(counter);
            // A null receipt shows "0.00".
            display.setAmount((receipt != null) ? receipt
                    .getTotal().format("0.00") : "0.00");
        } else if (!counter.isEmpty()) {
            display.setAmount(counter);
        } else {
            display.setAmount((receipt != null) ? receipt
                    .getTotal().format("0.00") : "0.00");
        }

        // The extra amount is only refreshed in compact mode, and zero with no receipt.
        if (showElapsedTime && TAppAndroPos.getInstance().isCompactMode()) {
            if (receipt == null) {
                display.setExtraAmount(AmountFactory.ZERO);
            } else {
                display.setExtraAmount(receipt.getExtraAmount());
            }
        }

        if (showElapsedTime) {
            bindPaymentShortcuts();
        }

        // The status line is cleared only when nothing is being typed.
        if (counter.length() == 0) {
        	display.setStatus("");
        }
    }
}
