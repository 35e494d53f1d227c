package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;
import java.util.List;
import java.util.logging.Level;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.dialogs.ConfirmSaleDialog;
import pl.com.galnolix.android.andropos.activities.lists.ListDialog;
import pl.com.galnolix.android.andropos.activities.reports.ActivityInvoiceForReceiptList;
import pl.com.galnolix.android.andropos.commonui.ButtonActionListener;
import pl.com.galnolix.android.andropos.commonui.KeyInputListener;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.andropos.noui.ReceiptException;
import pl.com.galnolix.android.andropos.noui.ReceiptItem;
import pl.com.galnolix.android.application.AppRegistry;
import pl.com.galnolix.android.authorization.ConfirmationCallback;
import pl.com.galnolix.android.authorization.ConfirmationType;
import pl.com.galnolix.android.common.ResultCallback;
import pl.com.galnolix.android.common.SoundPlayer;
import pl.com.galnolix.android.data.DataAccessException;
import pl.com.galnolix.android.data.ItemFinder;
import pl.com.galnolix.android.data.document.Document;
import pl.com.galnolix.android.data.document.ItemSaleRequest;
import pl.com.galnolix.android.data.document.validation.SaleValidation;
import pl.com.galnolix.android.data.model.Operator;
import pl.com.galnolix.android.data.model.SaleItemOptions;
import pl.com.galnolix.android.data.model.VatRate;
import pl.com.galnolix.android.data.model.VatTable;
import pl.com.galnolix.android.data.types.DocumentType;
import pl.com.galnolix.android.data.types.SearchFlag;
import pl.com.galnolix.android.data.types.TransactionType;
import pl.com.galnolix.android.tasks.CompletionCallback;
import pl.com.galnolix.config.ConfigSection;
import pl.com.galnolix.devices.DeviceListener;
import pl.com.galnolix.numeric.money.Amount;
import pl.com.galnolix.numeric.money.AmountFactory;
import pl.com.galnolix.peripherals.display.customer.text.lines.DisplayItem;
import pl.com.galnolix.peripherals.display.customer.text.lines.ItemListProvider;
import pl.com.galnolix.progress.ProgressDialog;
import pl.com.galnolix.results.ResultListener;
import pl.com.galnolix.results.ResultSupplier;
import pl.com.galnolix.service.ServiceListener;
import pl.com.galnolix.util.text.NumberUtils;

public class ActivitySale extends BaseActivity implements DialogInterface.OnCancelListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SaleValidator.Listener, ListDialog.Listener, DetailsFragment.Listener, CodeDialog.Listener, ButtonActionListener, KeyInputListener, DeviceListener, ServiceListener, ResultListener {
    /**
     * Upper limit for an amount, 99999.
     */
    public static final Amount MAX_AMOUNT = AmountFactory.of(99999);
    private ReceiptItemAdapter itemAdapter;
    private SaleValidator actionPanel;
    private DetailsFragment buttonsPager;
    private ItemFinder docSession;
    private Receipt mReceipt;
    private String mCode = "";
    private ViewPager pager = null;
    private ViewPager bottomPager = null;
    private View bottomPanel = null;
    private BroadcastReceiver broadcastReceiver = null;
    private StatusPoller statusPoller = null;
    /**
     * Volatile because it is read and written from more than one thread.
     */
    private volatile boolean scaleBusy = false;

    // Loads a stored document and opens the matching invoice flow for it.
    private class ReceiptLoader implements Runnable {
        private final int itemId;
        private final int receiptId;
        private final CompletionCallback callback;
        private final DocumentType receiptType;

        public ReceiptLoader(int receiptId, int itemId, CompletionCallback callback, DocumentType receiptType) {
            this.receiptId = receiptId;
            this.itemId = itemId;
            this.callback = callback;
            this.receiptType = receiptType;
        }

        @Override
        public void run() {
            try {
                Document invoice = TAppAndroPos.getInstance().getDatabase().loadDocument(receiptId, itemId);
                openInvoice(invoice, receiptType, null);
            } catch (DataAccessException e) {
                AppRegistry.getLogger().log(Level.SEVERE, e.getMessage(), e);
            } finally {
                // The callback always runs, even when loading fails, so whoever waits on it is
                // always released.
                callback.finish();
            }
        }
    }

    private class ReceiptPrintTask implements Runnable {
        private final Activity activity;
        private final ProgressDialog progress;
        private final Receipt receipt;

        private ReceiptPrintTask(Activity activity, ProgressDialog progress, Receipt receipt) {
            this.activity = activity;
            this.progress = progress;
            this.receipt = receipt;
        }

        @Override
        public void run() {
            try {
                // The counter is reset on both success and failure, so the next action is never
                // blocked by a print attempt.
                completeReceipt(activity, receipt, progress, true);
                resetCounter();
            } catch (Throwable t) {
                resetCounter();
                try {
                    // On failure the receipt goes back to a plain receipt type; an error from that
                    // reset is ignored so the original error is the one shown.
                    receipt.setDocumentType(DocumentType.dtReceipt);
                } catch (Exception ignore) {
                }
                showError(t);
                progress.setMessage(getString(R.string.activity_sale_receiprProgressError));
                // The progress dialog is closed here only on failure.
                progress.finish();
            }
        }
    }

    private class ItemArrayHolder implements ItemListProvider {
        private DisplayItem[] items = new DisplayItem[0];

        ItemArrayHolder(List<DisplayItem> list) {
            // The list is copied into an array once; later changes to the list do not reach the
            // display.
            items = list.toArray(new DisplayItem[list.size()]);
        }

        @Override
        public DisplayItem[] getItems() {
            return items;
        }
    }

    // Runs the supplier once and keeps its result or the error it threw.
    class BackgroundTask implements Runnable {
        /**
         * Each field is set before finished, so once isFinished is true the result or error is
         * already in place.
         */
        private volatile boolean finished = false;
        private volatile boolean succeeded = false;
        private volatile Exception error = null;
        private volatile Amount result = null;
        private volatile ResultSupplier task;

        BackgroundTask(ResultSupplier task) {
            this.task = task;
        }

        public synchronized boolean isFinished() {
            return this.finished;
        }

        public synchronized boolean isSucceeded() {
            return this.succeeded;
        }

        public synchronized Exception getError() {
            return this.error;
        }

        public synchronized Amount getResult() {
            return this.result;
        }

        @Override
        public void run() {
            try {
                // Only Exception is caught; an Error thrown by the supplier leaves finished false.
                this.result = this.task.get();
                this.succeeded = true;
            } catch (Exception err) {
                this.error = err;
                this.succeeded = false;
            }
            this.finished = true;
        }
    }

    private void confirmCancelReceipt(final ReceiptItem receiptItem) {
        // A single remaining item is confirmed as a whole receipt cancel rather than an item
        // storno, so the permission asked for depends on the item count at the moment of the call.
        final ConfirmationType confirmationType = mReceipt.getItemCount() == 1 ? ConfirmationType.ReceiptCancel : ConfirmationType.ReceiptItemStorno;
        ConfirmationCallback callback = new ConfirmationCallback() {
            @Override
            public void onResult(boolean confirm) {
                if (confirm) {
                    try {
                        // The parent's link is cleared first so the parent no longer points at an
                        // item that is about to leave the receipt.
                        if (receiptItem.getParentItem() != null) {
                            receiptItem.getParentItem().setLinkedItem((ReceiptItem) null);
                        }
                        mReceipt.removeItem(receiptItem.getId(), true);
                        itemAdapter.removeItem(receiptItem);
                        // The linked item is read after the main item is removed; it is removed
                        // from both the receipt and the adapter too, so the pair never stays half
                        // on the list.
                        ReceiptItem relation = receiptItem.getLinkedItem();
                        if (relation != null) {
                            mReceipt.removeItem(relation.getId(), true);
                            itemAdapter.removeItem(relation);
                        }
                        selectItem(receiptItem.getUid());
                    } catch (Throwable error) {
                        // NullPointerException is swallowed without a message; every other failure
                        // is shown to the user.
                        if (!(error instanceof NullPointerException)) {
                            showError(error);
                        }
                    }
                } else {
                    // On denial the adapter is refreshed so the list shows the item again in its
                    // unchanged state.
                    TAppAndroPos.getInstance().getAuthorization().reportDenied(confirmationType, ActivitySale.this, null, null);
                    itemAdapter.notifyDataSetChanged();
                }
            }
        };
        TAppAndroPos.getInstance().getAuthorization().check(confirmationType, this, callback);
    }

    private void offerInvoiceFromReceipt(final Document document, final Receipt receipt) {
        List<Document> result_list;
        try {
            result_list = TAppAndroPos.getInstance().getDatabase().findRelatedDocuments(document.getId(), document.getPosId(), TransactionType.rtr01_invoiceToReceipt);
        } catch (DataAccessException ex) {
            TAppAndroPos.getDialogs().showError(this, getString(R.string.alertUi_error), ex.getMessage(), ex);
            return;
        }
        // With no related invoice yet, the invoice dialog opens directly; otherwise the user picks
        // between a new invoice and viewing the existing ones.
        if (result_list == null || result_list.size() == 0) {
            buttonsPager = new DetailsFragment(document, DocumentType.dtInvoiceFromReceipt, receipt, this);
            buttonsPager.a(e(), "");
        } else {
            // askOption is called on a separate thread, and each outcome is posted back to the UI
            // thread before views or activities are touched.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String[] buttons = {getString(R.string.activity_sale_invoiceExists_newInvoice), getString(R.string.activity_sale_invoiceExists_viewInvoice)};
                    int option = TAppAndroPos.getDialogs().askOption(ActivitySale.this, getString(R.string.alertUi_question), getString(R.string.activity_sale_invoiceExists), buttons, true);
                    // Any option other than 0 or 1, such as a dismissed dialog, does nothing.
                    if (option == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buttonsPager = new DetailsFragment(document, DocumentType.dtInvoiceFromReceipt, receipt, ActivitySale.this);
                                buttonsPager.a(e(), "");
                            }
                        });
                    }
                    if (option == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(ActivitySale.this, ActivityInvoiceForReceiptList.class);
                                intent.putExtra("ReceiptID", document.getId());
                                intent.putExtra("PosID", document.getPosId());
                                startActivity(intent);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private void openInvoice(final Document document, final DocumentType type, final Receipt receipt) {
        // Invoice from receipt skips the permission check here and goes through the
        // related-document lookup instead.
        if (type == DocumentType.dtInvoiceFromReceipt) {
            offerInvoiceFromReceipt(document, receipt);
        } else {
            ConfirmationType ctype;
            // Returns and invoice corrections need the sale-corrections permission; every other
            // type needs the invoice permission.
            switch(type) {
                case dtReturnToReceipt:
                case dtInvoiceCorrection:
                    ctype = ConfirmationType.SaleCorrections;
                    break;
                default:
                    ctype = ConfirmationType.IssueInvoice;
                    break;
            }
            final ConfirmationType confirmationType = ctype;
            ConfirmationCallback callback = new ConfirmationCallback() {
                @Override
                public void onResult(boolean confirm) {
                    if (confirm) {
                        buttonsPager = new DetailsFragment(document, type, receipt, ActivitySale.this);
                        buttonsPager.a(e(), "");
                    } else {
                        TAppAndroPos.getInstance().getAuthorization().reportDenied(confirmationType, ActivitySale.this, null, null);
                    }
                }
            };
            TAppAndroPos.getInstance().getAuthorization().check(ctype, this, callback);
        }
    }

    private void addSaleItem(ItemSaleRequest request) throws ReceiptException {
        request.getValidation().setContext(TAppAndroPos.getInstance().getValidationContext());
        ReceiptItem receiptItem = mReceipt.addItem(request);
        itemAdapter.addItem(receiptItem);
        selectItem(receiptItem.getUid());
    }

    private void addItem(Operator operator, int quantityMultiplier) {
        // With no operator given, the multiplier argument is used as the id to look one up.
        if (operator == null) {
            operator = docSession.findById(quantityMultiplier, new SearchFlag[0]);
        }
        Document doc = mReceipt.getDocument();
        final ItemSaleRequest isr = new ItemSaleRequest(doc, operator, operator.getSaleMode());
        SaleValidation validation = isr.getValidation();
        // Only a request that is both allowed and already confirmed is applied and added at once;
        // anything else goes through the confirmation dialog.
        if (validation.isAllowed() && validation.isConfirmed()) {
            validation.apply();
            try {
                addSaleItem(isr);
            } catch (ReceiptException ex) {
                // After a failed add the typed code is cleared and the receipt redrawn, so the
                // display matches the receipt's real state.
                mCode = "";
                displayReceipt(mReceipt);
                showError(ex);
            }
        } else {
            ConfirmSaleDialog csd = new ConfirmSaleDialog(null);
            csd.setRequest(isr, new ResultCallback() {
                @Override
                public void onResult(Object o) {
                    try {
                        addSaleItem((ItemSaleRequest) o);
                    } catch (Exception ex) {
                        mCode = "";
                        displayReceipt(mReceipt);
                        showError(ex);
                    }
                }

                @Override
                public void onCancel(Object o) {
                }
            });
            csd.a(e(), "");
        }
    }

    private void enterPrice(Operator operator, SaleItemOptions options, Amount price) {
        final PriceDialog.PriceDialogListener listener = new PriceDialog.PriceDialogListener() {
            @Override
            public void onTextChanged(String text) {
            }

            @Override
            public void onCancel() {
                mCode = "";
                updateSummary(mReceipt, mCode, false);
            }

            @Override
            public void onAccept(Amount price, String barCode, String text) {
                try {
                    // The pending price is set before addItem so the new item is created with the
                    // price just entered.
                    mReceipt.setPendingPrice(price);
                    ReceiptItem item = mReceipt.addItem(operator, options, false, true);
                    itemAdapter.addItem(item);
                    // A linked item created with the sale is added to the list as well, right
                    // after its parent.
                    if (item.getLinkedItem() != null) {
                        itemAdapter.addItem(item.getLinkedItem());
                    }
                } catch (Exception e) {
                    showError(e);
                } finally {
                    // The code is cleared and the receipt redrawn whether or not the add
                    // succeeded.
                    mCode = "";
                    displayReceipt(mReceipt);
                }
            }
        };

        final PriceDialog fd = new PriceDialog(
                getString(R.string.activity_sale_enterPrice), "", InputType.TYPE_CLASS_NUMBER, TAppAndroPos.getInstance().getPriceSettings(),
                price.format("0.00"), true, false, listener, this);

        // The dialog is shown through a main-looper post, so this method can be called off the UI
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                setPageIndicatorCount(operator.getSaleMode());
                fd.a(e(), "");
            }
        });

        // When the scan beep is off, the system notification sound is played instead; any failure
        // there is ignored.
        if (!TAppAndroPos.getInstance().useScanBeep()) {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(AppRegistry.getContext(), notification);
                r.play();
            } catch (Exception e) {
            }
        } else {
            SoundPlayer.play(R.raw.item_scan_beep);
        }
    }

    private void updateItemAmount(Amount amount, ReceiptItem receiptItem) {
        try {
            // The entered amount is always positive; for a negative item its sign is flipped
            // before it is stored.
            if (receiptItem.getDocumentItem().isNegative()) {
                amount = amount.negate();
            }
            mReceipt.setItemAmount(receiptItem.getId(), amount);
            itemAdapter.notifyDataSetChanged();
            mCode = "";
            updateSummary(mReceipt, mCode, true);
        } catch (Throwable error) {
            showError(error);
        }
    }

    private void createInvoice(boolean marza) throws ReceiptException {
        // Repeated key presses are ignored; only a single press goes on.
        if (isSingleKeyPress()) {
            if (mReceipt.getDocument().getItemCount() > 0) {
                // A false result from the action panel stops the invoice before the document type
                // is changed.
                if (!actionPanel.c()) {
                    return;
                }
                // The receipt becomes an invoice before the margin check, so a failure below
                // leaves it with the invoice type already set.
                mReceipt.setDocumentType(DocumentType.dtInvoice, AmountFactory.ZERO, false);
                try {
                    if (marza) {
                        VatTable vtable = AppRegistry.getApp().getDatabase().loadVatTable(true, true, false);
                        // Margin-scheme invoices need the rate with id -3 and its entry in the VAT
                        // table; without both the invoice is refused with an error.
                        VatRate vatMarza = vtable.findRate(-3);
                        if (vatMarza == null || vtable.getEntry(vatMarza) == null) {
                            throw new Exception(getString(R.string.activity_sale_noVatMarzaDefined));
                        }
                    }
                    mReceipt.getDocument().setMarginScheme(marza);
                } catch (Exception e) {
                    // Every failure here, including database errors, reaches the caller as a
                    // ReceiptException carrying only the message.
                    throw new ReceiptException(e.getMessage());
                }
                openInvoice(mReceipt.getDocument(), DocumentType.dtInvoice, mReceipt);
            } else {
                AppRegistry.getDialogs().showMessage(this, R.string.activity_sale_invoiceNoItems);
                // With no items the user is told so and the counter is reset.
                resetCounter();
            }
        }
    }

    private void layoutButtons(View[] lt_bottom) {
        if (AppRegistry.getApp().isButtonsDEnabled()) {
            ConfigSection basicSection = AppRegistry.getApp().getConfigSection("Basic");
            // Values that are missing or not numbers fall back to 3 rows and 6 columns.
            int buttonsDSize = NumberUtils.toInt(basicSection.getString("ButtonsDSize", "3"), 3);
            int buttonsDColumns = NumberUtils.toInt(basicSection.getString("ButtonsDColumns", "6"), 6);

            int[] columns6 = {R.id.btn_sale_D6, R.id.btn_sale_D12, R.id.btn_sale_D18, R.id.btn_sale_D24, R.id.btn_sale_D30};
            int[] columns5 = {R.id.btn_sale_D5, R.id.btn_sale_D11, R.id.btn_sale_D17, R.id.btn_sale_D23, R.id.btn_sale_D29};

            for (View lv_bottom : lt_bottom) {
                LinearLayout lt_buttons_D1 = (LinearLayout) lv_bottom.findViewById(R.id.lt_buttons_D1);
                LinearLayout lt_buttons_D2 = (LinearLayout) lv_bottom.findViewById(R.id.lt_buttons_D2);
                LinearLayout lt_buttons_D3 = (LinearLayout) lv_bottom.findViewById(R.id.lt_buttons_D3);
                LinearLayout lt_buttons_D4 = (LinearLayout) lv_bottom.findViewById(R.id.lt_buttons_D4);
                LinearLayout lt_buttons_D5 = (LinearLayout) lv_bottom.findViewById(R.id.lt_buttons_D5);

                // All rows are hidden first, so a size outside 1 to 5 leaves every row hidden.
                lt_buttons_D1.setVisibility(View.GONE);
                lt_buttons_D2.setVisibility(View.GONE);
                lt_buttons_D3.setVisibility(View.GONE);
                lt_buttons_D4.setVisibility(View.GONE);
                lt_buttons_D5.setVisibility(View.GONE);

                // Falls through so that every row up to the configured count is shown.
                switch (buttonsDSize) {
                    case 5:
                        lt_buttons_D5.setVisibility(View.VISIBLE);
                    case 4:
                        lt_buttons_D4.setVisibility(View.VISIBLE);
                    case 3:
                        lt_buttons_D3.setVisibility(View.VISIBLE);
                    case 2:
                        lt_buttons_D2.setVisibility(View.VISIBLE);
                    case 1:
                        lt_buttons_D1.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

                // Falls through so that with 4 columns both the 5th and 6th column are hidden.
                switch (buttonsDColumns) {
                    case 4:
                        for (int b : columns5) {
                            View v = lv_bottom.findViewById(b);
                            v.setVisibility(View.GONE);
                        }
                    case 5:
                        for (int b : columns6) {
                            View v = lv_bottom.findViewById(b);
                            v.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }

                // The weight sum is lowered to the column count so the remaining buttons fill the
                // row; for example 4 columns give each a quarter of the width.
                if (buttonsDColumns < 6) {
                    lt_buttons_D1.setWeightSum(buttonsDColumns);
                    lt_buttons_D2.setWeightSum(buttonsDColumns);
                    lt_buttons_D3.setWeightSum(buttonsDColumns);
                    lt_buttons_D4.setWeightSum(buttonsDColumns);
                    lt_buttons_D5.setWeightSum(buttonsDColumns);
                }
            }
        }
    }

    private boolean handleScan(String scan, boolean sound) {
        // Stays true for every mode except the product lookup below, so only a failed
        // addProductById reports the scan as unresolved.
        boolean sellableResolved = true;
        // Short codes lose their leading zeros, keeping at least one digit.
        if (TAppAndroPos.getInstance().isTrimZerosEnabled()) {
            if (scan.length() <= 5) {
                // Only codes of at most five characters are trimmed, and the lookahead keeps the
                // last digit, so "000" becomes "0" and "00120" becomes "120"; an all-zero code
                // never becomes empty.
                scan = scan.replaceFirst("^0+(?!$)", "");
            }
        }
        switch (mReceipt.getInputMode()) {
            // The check-product mode beeps whenever sound is requested, before the item is added,
            // without checking the lookup result.
            case nx_CheckProduct:
                checkEanChecksum(scan);
                Operator oCheck = docSession.findByCode(scan, false, new SearchFlag[0]);
                if (sound) {
                    SoundPlayer.play(R.raw.item_scan_beep);
                }
                addProductItem(oCheck);
                break;
            case nx_StornoByBarcode:
                checkEanChecksum(scan);
                removeItem(scan);
                break;
            case nx_PackageReturn:
            case nx_0Default:
                // In these two modes a code that isProductCode accepts is taken as a customer card
                // rather than a product; only the product path can set the return value to false.
                if (isProductCode(scan)) {
                    applyCustomerCard(scan, true);
                } else {
                    checkEanChecksum(scan);
                    sellableResolved = addProductById(scan);
                    if (sellableResolved && sound) {
                        SoundPlayer.play(R.raw.item_scan_beep);
                    }
                }
                break;
            case nx_CustomerCard:
                applyCustomerCard(scan, sound);
                break;
        }
        return sellableResolved;
    }

    public static class ButtonsFragment extends androidx.e.a.d {
        private View buttons = null;

        // The inflated view is kept and detached from its old parent before it is reused.
        @Override
        public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The view is inflated only once per fragment instance.
            if (buttons == null) {
                buttons = inflater.inflate(R.layout.k17_lt_buttons_d, container, false);
            }
            // A view that still has a parent cannot be added to a new container, so it is detached
            // before it is returned.
            if (buttons.getParent() != null) {
                if (buttons.getParent() instanceof ViewGroup) {
                    ((ViewGroup) buttons.getParent()).removeView(buttons);
                }
            }
            return buttons;
        }
    }

    public enum PanelType {
        tp_Keyboard,
        tp_Items,
        tp_ItemsFavourites,
        tp_SysButtons
    }

    private enum KeyboardType {
        ds_VirtualKeyboard,
        ds_K17Keyboard,
        ds_ExternalKeyboard
    }
}
