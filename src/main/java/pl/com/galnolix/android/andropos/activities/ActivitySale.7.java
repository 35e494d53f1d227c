package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;
import java.util.logging.Level;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ItemListDialog;
import pl.com.galnolix.android.andropos.activities.reports.ProductInfoDialog;
import pl.com.galnolix.android.andropos.buttons.ButtonDef;
import pl.com.galnolix.android.andropos.buttons.ButtonId;
import pl.com.galnolix.android.andropos.commonui.ButtonClickHandler;
import pl.com.galnolix.android.andropos.commonui.KeyEventHandler;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.ItemDiscount;
import pl.com.galnolix.android.andropos.noui.ReadOnlyReceipt;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.andropos.noui.ReceiptException;
import pl.com.galnolix.android.andropos.noui.ReceiptItem;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppRegistry;
import pl.com.galnolix.android.commonui.dialogs.IconListAdapter;
import pl.com.galnolix.android.commonui.dialogs.IconListItem;
import pl.com.galnolix.android.commonui.dialogs.ListDialog;
import pl.com.galnolix.android.data.DataAccessException;
import pl.com.galnolix.android.data.DataSource;
import pl.com.galnolix.android.data.DataSource.DocumentType;
import pl.com.galnolix.android.data.document.Document;
import pl.com.galnolix.android.data.model.ItemKind;
import pl.com.galnolix.android.data.model.ItemList;
import pl.com.galnolix.android.data.model.ListEntry;
import pl.com.galnolix.android.data.model.Operator;
import pl.com.galnolix.android.data.model.User;
import pl.com.galnolix.android.hardware.KeyboardConfig;
import pl.com.galnolix.android.permissions.ConfirmationCallback;
import pl.com.galnolix.android.permissions.ConfirmationType;
import pl.com.galnolix.android.tasks.CompletionCallback;
import pl.com.galnolix.devices.DeviceListener;
import pl.com.galnolix.math.amount.Amount;
import pl.com.galnolix.math.amount.AmountFactory;
import pl.com.galnolix.progress.ProgressDialog;
import pl.com.galnolix.scale.ResultSupplier;
import pl.com.galnolix.scale.ScaleListener;
import pl.com.galnolix.scanner.ScannerListener;
import pl.com.galnolix.tools.lang.NumberUtils;

public class ActivitySale extends ActivityBase implements DialogInterface.OnCancelListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SaleValidator.Listener, ItemListDialog.Listener, DetailsFragment.Listener, InputDialog.Listener,
                                                ButtonClickHandler, KeyEventHandler, DeviceListener, ScannerListener, ScaleListener {

    public static final Amount MAX_AMOUNT = AmountFactory.fromInt(99999);

    private ReceiptAdapter            itemAdapter;              // Adapter obiektów (ReceiptItem) do wyświetlania
    private Receipt                   receipt;                  // Klasa dokumentu
    private String                    input                = "";
    private DataSource                dataSource;               // Interfejs do komunikacji z bazą danych.

    private ReceiptDisplay            display               = null;   // Komponent który wyświetla zawartość dokumentu.
    private View                      leftPanel             = null;
    private View                      bottomPanel           = null;
    private ViewPager                 pager                 = null;
    private ViewPager                 bottomPager           = null;
    private ButtonsPagerAdapter       bottomAdapter         = null;
    private boolean                   isDirty               = false;

    private volatile boolean scaleBusy    = false;
    private StatusPoller     statusPoller = null;

    public static class ButtonsFragment extends androidx.e.a.d {

        private View view = null;

        @Override
        public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (view == null) {
                view = inflater.inflate(R.layout.k17_lt_buttons_d, container, false);
            }
            // The view is built once and reused; it is removed from its old parent before being
            // returned, because a view that still has a parent cannot be attached to a new
            // container.
            if (view.getParent() != null) if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            return view;
        }
    }

    // Cyklicznie sprawdza stan połączenia i odświeża wskaźnik na ekranie.
    private class StatusPoller implements Runnable {

        private boolean         lastState   = false;
        private volatile boolean stopRequest = false;

        @Override
        public void run() {

            // The loop body runs at least once, so the indicator is checked once even if a stop
            // was requested before the thread started.
            do {

                // Wait until ready, at most 2 seconds.
                long time = System.currentTimeMillis();
                // Waits at most 2000 ms for readiness; when the time runs out, the online check
                // below still runs, so the indicator gets updated even if the connection never
                // becomes ready.
                while (!isReady() && (System.currentTimeMillis() - time < 2000)) {

                    NumberUtils.sleep(100);

                }

                // Check status.
                if (isOnline() != lastState) {

                    // Flips the stored state rather than assigning isOnline() again, so the value
                    // posted to the UI is exactly the one compared here, even if the connection
                    // changes meanwhile.
                    lastState = !lastState;

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // Runs on the UI thread because the display may only be touched there;
                            // it reads lastState when it runs, which can be later than the moment
                            // the state was flipped.
                            display.setOnline(lastState);

                        }
                    });

                }

                for (int i = 0; i < 300; i++) {

                    NumberUtils.sleep(100);
                    if (stopRequest) break;

                }

            } while (!stopRequest);

        }
    }

    // Wczytuje dokument w tle.
    private class ReceiptLoader implements Runnable {

        private final int                  receiptId;
        private final int                  itemId;
        private final DocumentType         receiptType;
        private final CompletionCallback   callback;

        public ReceiptLoader(int receiptId, int itemId, CompletionCallback callback, DocumentType receiptType) {

            this.receiptId = receiptId;
            this.itemId = itemId;
            this.callback = callback;
            this.receiptType = receiptType;

        }

        @Override
        public void run() {

            try {

                if (false) {
                    throw (DataAccessException) null;
                }
                Document document = TAppAndroPos.getInstance().getDatabase().loadDocument(receiptId, itemId);
                openInvoice(document, receiptType, null);

            }
            catch (DataAccessException ex) {

                AppRegistry.getLogger().log(Level.SEVERE, ex.getMessage(), ex);

            }
            finally {

                // In finally so the callback completes on success and on a load error alike;
                // otherwise the progress dialog tied to the callback would stay open.
                callback.complete();

            }
        }
    }

    // Finishes the receipt in the background.
    private class ReceiptPrintTask implements Runnable {

        final private Activity       activity;
        final private ProgressDialog progress;
        final private Receipt        receipt;

        private ReceiptPrintTask(Activity activity, ProgressDialog progress, Receipt receipt) {

            this.activity = activity;
            this.progress = progress;
            this.receipt = receipt;

        }

        @Override
        public void run() {

            try {

                completeReceipt(activity, receipt, progress, true);
                resetCounter();

            }
            catch (Throwable ex) {

                // The counter is reset on the failure path too, so it is reset whichever way
                // completeReceipt ends.
                resetCounter();
                try {

                    // Sets the receipt type back to a plain receipt after a failed finish; any
                    // error from this is swallowed so that the original error is still shown
                    // below.
                    receipt.setDocumentType(DocumentType.dtReceipt);

                }
                catch (Exception ignored) {
                    // No action.
                }

                showError(ex);
                // The message is set before dismissing so that the error text is in place when the
                // dialog closes.
                progress.setMessage(getString(R.string.activity_sale_receiprProgressError));
                progress.dismiss();

            }
        }
    }

    // Odczytuje wartość w osobnym wątku i przechowuje wynik lub błąd.
    class ResultReader implements Runnable {

        private volatile boolean        finished  = false;
        private volatile boolean        succeeded = false;
        private volatile Exception      error     = null;
        private volatile Amount         result    = null;
        private volatile ResultSupplier supplier;

        ResultReader(ResultSupplier supplier) {

            this.supplier = supplier;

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

                result = supplier.read();
                succeeded = true;

            }
            catch (Exception ex) {

                error = ex;
                succeeded = false;

            }
            // Set last, after the result or the error, so a reader that sees finished as true also
            // sees the outcome fields; all four are volatile for this cross-thread handoff.
            finished = true;

        }
    }

    private enum KeyboardType {

        ds_VirtualKeyboard,
        ds_K17Keyboard,
        ds_ExternalKeyboard

    }

    public static enum PanelType {

        tp_Keyboard,
        tp_Items,
        tp_ItemsFavourites,
        tp_SysButtons

    }

    // Pokaż informację o produkcie.
    private void showProductInfo(Operator oper) {

        ProductInfoDialog dlg = new ProductInfoDialog(dataSource, oper, TAppAndroPos.getSettings(), getString(R.string.dlgsubtotals_productInfoTitle));
        dlg.a(e(), "");

        receipt.setNextStep(ReadOnlyReceipt.NextStep.nx_0Default);
        showReceipt(receipt);

    }

    // Przywraca funkcjonalność klawiszy.
    private void updateK17Buttons(boolean functional) {

        KeyboardConfig.Model ks = AppRegistry.getHardwareConfig().getKeyboardConfig().getModel();
        // Only the K17_Next and K17_NextOnline keyboard models have these buttons; on every other
        // model this does nothing.
        if (ks != KeyboardConfig.Model.K17_NextOnline && ks != KeyboardConfig.Model.K17_Next) return;

        // The button and icon arrays are matched by index, so both must keep the same length and
        // order: the digits 0 to 9, then D, then A8.
        ButtonId[] btns = new ButtonId[]{ButtonId.btn_k17_Di0, ButtonId.btn_k17_Di1, ButtonId.btn_k17_Di2, ButtonId.btn_k17_Di3, ButtonId.btn_k17_Di4, ButtonId.btn_k17_Di5, ButtonId.btn_k17_Di6, ButtonId.btn_k17_Di7, ButtonId.btn_k17_Di8, ButtonId.btn_k17_Di9, ButtonId.btn_k17_DiD,
                ButtonId.btn_sale_A8};

        int[] icons = new int[]{R.drawable.k17_btn_di0_s, R.drawable.k17_btn_di1_s, R.drawable.k17_btn_di2_s, R.drawable.k17_btn_di3_s, R.drawable.k17_btn_di4_s, R.drawable.k17_btn_di5_s,
                R.drawable.k17_btn_di6_s, R.drawable.k17_btn_di7_s, R.drawable.k17_btn_di8_s, R.drawable.k17_btn_di9_s, R.drawable.k17_btn_did_s, R.drawable.k17_btn_k5c_s};

        for (int i = 0; i < btns.length; i++) {

            Button btn = (Button) leftPanel.findViewById(btns[i].getViewId());
            if (btn != null) {

                if (functional) {

                    ButtonDef def = (ButtonDef) btn.getTag(R.id.TAG_BTNDEF);
                    // Restores text and icon from the ButtonDef stored in the view tag; a button
                    // with no tag keeps its cleared look.
                    if (def != null) styleButton(def, btn);

                }
                else {

                    // Blanks the label and all four compound drawables, so the key looks inactive
                    // while its view stays in place.
                    btn.setText("");
                    btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                }
            }
        }
    }

    // Retrieve specified name.
    private String getRecordName(int personaId) {

        User user;
        try {
            user = TAppAndroPos.getInstance().getDatabase().getUser(personaId, false);
        }
        catch (DataAccessException dae) {

            AppRegistry.getDialogs().showError(this, getString(R.string.alertUi_error), dae.getMessage(), dae);
            user = null;

        }
        // An unknown user or a database error gives an empty name, so showReceipt always has a
        // string to display; on a database error the user also sees the error dialog.
        return user == null ? "" : user.getName();

    }

    // Apply discount to current receipt.
    private void applyDiscount(final String code) {

        ConfirmationCallback callback = new ConfirmationCallback() {
            @Override
            public void onConfirmed(boolean ok) {

                // Zabezpieczenie
                if (!isActive()) return;

                if (ok) {

                    try {

                        // Pobierz listę rabatów z bazy
                        ItemList dl = dataSource.getDiscountLists(true, true, false);
                        // A null code means the operator picks from a list; a non-null code is
                        // parsed as a discount id, and a non-numeric code becomes 0.
                        if (code == null) {

                            // Wyświetlenie listy do wyboru przez operatora.
                            if (dl.size() != 0) {

                                IconListItem[] listItems = new IconListItem[dl.size()];
                                for (int i = 0; i < dl.size(); i++)
                                    listItems[i] = new IconListItem(R.drawable.icon_discountselection_48, dl.get(i).getName());
                                ListDialog alert = new ListDialog(getString(R.string.activity_sale_selectDiscount), false, new IconListAdapter(ActivitySale.this, listItems), new DiscountClickListener(dl), true,
                                                                  ActivitySale.this);

                                alert.a(ActivitySale.this.e(), "TAG_DISCOUNTLIST");

                            } else
                                AppRegistry.getDialogs().showMessage(ActivitySale.this, R.string.activity_sale_discountListEmpty);

                        } else {

                            if (dl.size() == 0) {

                                AppRegistry.getDialogs().showMessage(ActivitySale.this, R.string.activity_sale_discountDeleted);

                            } else {

                                // Wyszukanie rabatu na liście
                                ListEntry dli = dl.findById(NumberUtils.parseInt(code, 0));
                                if (dli != null) {

                                    // Wartość dodajemy do paragonu.
                                    Amount discAmount = dli.getValue();

                                    try {

                                        switch (dli.getScope()) {
                                            // A scope other than Item or Receipt adds nothing, but
                                            // the display and summary below are still refreshed.
                                            case Item:

                                                // Rabat do produktu
                                                receipt.addDiscount(new ItemDiscount(ItemDiscount.DiscountType.dtItemPercent, discAmount, ItemDiscount.DiscountSource.dsFromList, ""));
                                                break;
                                            case Receipt:

                                                // Rabat do paragonu / produktu
                                                receipt.addDiscount(new ItemDiscount(ItemDiscount.DiscountType.dtReceiptPercent, discAmount, ItemDiscount.DiscountSource.dsFromList, ""));
                                                receipt.addDiscount(new ItemDiscount(ItemDiscount.DiscountType.dtItemPercentPermanent, discAmount, ItemDiscount.DiscountSource.dsFromList, ""));
                                                break;
                                        }

                                        display.show(receipt.getItems());
                                        itemAdapter.notifyDataSetChanged();
                                        updateSummary(receipt, input, true);

                                    }
                                    catch (Exception ex) {

                                        showError(ex);

                                    }
                                } else {

                                    AppRegistry.getDialogs().showMessage(ActivitySale.this, R.string.activity_sale_discountDeleted);

                                }
                            }
                        }

                    }
                    catch (Exception dae) {

                        AppRegistry.getDialogs().showError(ActivitySale.this, getString(R.string.alertUi_error), dae.getMessage(), dae);

                    }
                    finally {

                        // The counter is reset after any confirmed attempt, whether it succeeded
                        // or failed, but not when permission is denied.
                        resetCounter();

                    }
                }
                else {
                    TAppAndroPos.getInstance().getPermissionManager().notifyDenied(ConfirmationType.DiscountFromList, ActivitySale.this, null, ActivitySale.this);
                }
            }
        };

        // Zabezpieczenie operatora
        TAppAndroPos.getInstance().getPermissionManager().authorize(ConfirmationType.DiscountFromList, this, callback);

    }

    /**
     * Metoda pokazuje stronę dolnego panelu o podanym indeksie.
     */
    private void selectBottomPage(ButtonId clickedButton, String index) {

        final int i = NumberUtils.parseInt(index, -1);
        // An index that is not a number becomes -1, and any index outside the adapter's page count
        // is ignored, so a bad button argument never moves the pager.
        if (i >= 0 && i < bottomAdapter.b()) bottomPager.setCurrentItem(i, true);

    }

    // Update summaries.
    private void showReceipt(ReadOnlyReceipt r) {

        // The workstation mode is set first and then replaced by the receipt kind code below; the
        // final mode is the receipt's.
        display.setMode(TAppAndroPos.getInstance().getWorkstation().getMode());

        display.show(r.getTotal());
        display.showDiscount(r.getDiscount());
        display.setMode(r.getKind().getCode());
        display.show(r.getItems());
        display.show(r.getPayments());
        display.showNumber(r.getNumber());
        display.showUserName(getRecordName(r.getUserId()));
        display.showModified(isDirty);
        // The info line is cleared before the item count is written to it.
        display.showInfo("");
        display.showInfo(r.getItemCount());

        // Customer card details are shown only for receipts whose kind code is 0 or 1.
        if (r.getKind().getCode() == 0 || r.getKind().getCode() == 1) showCustomerInfo(r);

        updateSummary(r, input, true);

    }

    /**
     * Zmienia ilość pozycji na paragonie.
     */
    private void changeQuantity(final ReceiptItem item) {

        final PriceDialog.PriceDialogListener dtl = new PriceDialog.PriceDialogListener() {

            @Override
            public void onAmountEntered(Amount qty, String reason, String barcode) {

                // Zmniejszenie ilości wymaga zgody.
                if (item.getProduct().getKind() != ItemKind.v01_PACKAGE && qty.compareTo(item.getQuantity()) < 0) {

                    ConfirmationCallback callback = new ConfirmationCallback() {
                        @Override
                        public void onConfirmed(boolean ok) {

                            if (ok) updateItemAmount(qty, item);
                            else TAppAndroPos.getInstance().getPermissionManager().notifyDenied(ConfirmationType.QuantityModifyDecrease, ActivitySale.this, null, null);

                        }
                    };

                    // Zabezpieczenie ekspedienta
                    TAppAndroPos.getInstance().getPermissionManager().authorize(ConfirmationType.QuantityModifyDecrease, ActivitySale.this, callback);

                }
                else {

                    updateItemAmount(qty, item);

                }
            }

            @Override
            public void onTextEntered(String code) {

            }

            @Override
            public void onCancelled() {

            }
        };

        // The quantity dialog uses 3 decimal places and is filled with the current quantity,
        // formatted like 2.500.
        PriceDialog pd = new PriceDialog(getString(R.string.activity_sale_changeQuantity), getString(R.string.activity_sale_changeQuantityDesc), 3, false,
                                                              item.getQuantity().getValue().format("0.000"), true, false, dtl);
        pd.a(e(), "");

    }

    // Open dialog to enter value of cash-in/out.
    private void openCashInOut(final boolean in) {

        ConfirmationType flag = in ? ConfirmationType.CashIn : ConfirmationType.CashOut;

        // Zabezpieczenie operatora
        ConfirmationCallback ds = new ConfirmationCallback() {
            @Override
            public void onConfirmed(boolean ok) {

                // Zabezpieczenie
                if (!isActive()) return;

                // Komunikat modalny
                if (ok) {

                    final CashInOutListener dtl = new CashInOutListener(in);

                    PriceDialog pd;
                    // Cash amounts use 2 decimal places and start from 0.00; whether cash input is
                    // allowed comes from the application settings.
                    pd = new PriceDialog(getString(in ? R.string.activity_sale_cashIn : R.string.activity_sale_cashOut), "", 2, TAppAndroPos.getInstance().isCashInputEnabled(), "0.00", true, true, dtl, ActivitySale.this);
                    pd.a(ActivitySale.this.e(), "");

                }
                else {

                    TAppAndroPos.getInstance().getPermissionManager().notifyDenied(flag, ActivitySale.this, null, ActivitySale.this);

                }
            }
        };
        TAppAndroPos.getInstance().getPermissionManager().authorize(flag, this, ds);

    }

    // Restore receipt after freeze/break.
    private void restoreFrozenReceipt(final int operatorId) {

        final AppProgressDialog progress = new AppProgressDialog(this);
        progress.setTitle(getString(R.string.activity_sale_restoreFrozenReceipt));
        progress.setIndeterminate(true);
        // Cannot be cancelled by the user; it closes through the completion callback once the
        // background restore ends.
        progress.setCancelable(false);
        progress.setProgressStyle(0);
        progress.setCancelListener(this);

        CompletionCallback callback = new CompletionCallback(progress, this);
        ReceiptDefroster runnable = new ReceiptDefroster(this, dataSource, callback, operatorId);

        // The frozen receipt is restored on a named background thread so that database work never
        // runs on the UI thread.
        Thread thread = new Thread(runnable, "TRestoreFrozenRunnable");
        thread.start();

    }

    private void openApp(final String appName) {

        ConfirmationCallback ds = new ConfirmationCallback() {
            @Override
            public void onConfirmed(boolean ok) {

                // Zabezpieczenie
                if (!isActive()) {

                    // Unlike the other handlers, this one also resets the counter when the
                    // activity is no longer active.
                    resetCounter();
                    return;

                }

                if (ok) {

                    try {

                        if (!TAppAndroPos.getInstance().launchApp(ActivitySale.this, appName)) AppRegistry.getDialogs().showWarning(ActivitySale.this, R.string.activity_sale_appNotFound);
                    }
                    catch (Exception ex) {

                        AppRegistry.getDialogs().showError(ActivitySale.this, getString(R.string.alertUi_error), ex.getMessage(), ex);

                    }
                }
                else {

                    TAppAndroPos.getInstance().getPermissionManager().notifyDenied(ConfirmationType.AppExit, ActivitySale.this, null, ActivitySale.this);

                }
            }
        };

        // Zabezpieczenie
        TAppAndroPos.getInstance().getPermissionManager().authorize(ConfirmationType.AppExit, this, ds);

    }

    // Czy operator ma uprawnienia?
    private void confirmPaymentShortcut(final ButtonId sender, final String arguments) throws ReceiptException {

        // Nothing happens for an empty receipt; otherwise the receipt is reset to a plain receipt
        // with a zero amount before permission is asked, so the reset takes place even if
        // permission is later denied.
        if (receipt.getItemCount() != 0) {

            receipt.reset(DocumentType.dtReceipt, AmountFactory.ZERO, false);

            ConfirmationCallback ds = new ConfirmationCallback() {
                @Override
                public void onConfirmed(boolean ok) {

                    // Zabezpieczenie
                    if (!isActive()) return;

                    if (ok) {

                        try {

                            openPaymentShortcut(arguments);

                        }
                        catch (Exception ex) {

                            showError(ex);

                        }
                    }
                    else {

                        TAppAndroPos.getInstance().getPermissionManager().notifyDenied(ConfirmationType.Sale, ActivitySale.this, null, ActivitySale.this);

                    }
                }
            };

            // Zabezpieczenie
            TAppAndroPos.getInstance().getPermissionManager().authorize(ConfirmationType.Sale, this, ds);

        }

    }

    private void showCustomerInfo(ReadOnlyReceipt r) {

        String cardno = "";
        boolean bonus = false;
        // The card details are read only when a card with a non-empty number is present;
        // otherwise, or if reading fails, an empty number without bonus is shown.
        if (r.getCustomerCard() != null && r.getCustomerCard().getCard() != null && r.getCustomerCard().getCard().getNumber().length() > 0) {

            try {

                bonus = r.getCustomerCard().isBonus();
                cardno = r.getCustomerCard().getCard().getNumber();

            }
            catch (Exception ex) {

                ex.printStackTrace();

            }
        }
        display.showCustomerCard(bonus, cardno);

    }
}
