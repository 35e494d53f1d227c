package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;

import androidx.viewpager.widget.ViewPager;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import lombok.SneakyThrows;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.dialogs.ConfirmSaleDialog;
import pl.com.galnolix.android.andropos.activities.lists.ProductList;
import pl.com.galnolix.android.andropos.commonui.KeyListener;
import pl.com.galnolix.android.andropos.commonui.PaymentForms;
import pl.com.galnolix.android.andropos.commonui.ScreenListener;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.noui.ItemAddition;
import pl.com.galnolix.android.andropos.noui.ItemDiscount;
import pl.com.galnolix.android.andropos.noui.Receipt;
import pl.com.galnolix.android.andropos.noui.ReceiptException;
import pl.com.galnolix.android.andropos.noui.ReceiptItem;
import pl.com.galnolix.android.andropos.noui.ReceiptSettings;
import pl.com.galnolix.android.andropos.noui.ReceiptWarning;
import pl.com.galnolix.android.application.AppRegistry;
import pl.com.galnolix.android.application.DialogHelper;
import pl.com.galnolix.android.callbacks.ResultCallback;
import pl.com.galnolix.android.commonui.dialogs.OptionDialog;
import pl.com.galnolix.android.commonui.dialogs.PriceLevelAdapter;
import pl.com.galnolix.android.commonui.dialogs.PriceLevelItem;
import pl.com.galnolix.android.confirmation.ConfirmationCallback;
import pl.com.galnolix.android.confirmation.ConfirmationType;
import pl.com.galnolix.android.data.DataAccessException;
import pl.com.galnolix.android.data.document.Document;
import pl.com.galnolix.android.data.filter.ProductFilter;
import pl.com.galnolix.android.data.filter.SearchFilter;
import pl.com.galnolix.android.data.model.Payment;
import pl.com.galnolix.android.data.model.ProductType;
import pl.com.galnolix.android.data.model.VatRate;
import pl.com.galnolix.android.data.model.VatTable;
import pl.com.galnolix.android.data.types.DocumentType;
import pl.com.galnolix.android.data.types.PaymentKind;
import pl.com.galnolix.android.data.types.SearchFlag;
import pl.com.galnolix.android.tasks.CompletionCallback;
import pl.com.galnolix.barcode.BarcodeListener;
import pl.com.galnolix.common.amount.Amount;
import pl.com.galnolix.common.amount.AmountFactory;
import pl.com.galnolix.common.date.DateUtils;
import pl.com.galnolix.core.model.loyalty.LoyaltyInfo;
import pl.com.galnolix.core.ui.lists.items.ItemList;
import pl.com.galnolix.progress.ProgressDialog;
import pl.com.galnolix.service.ServiceStateListener;
import pl.com.galnolix.tasks.ResultListener;
import pl.com.galnolix.tasks.ResultSupplier;
import pl.com.galnolix.utils.threads.ThreadUtils;

public class ActivitySale extends BaseActivity implements
        DialogInterface.OnCancelListener,
        View.OnLongClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        SaleValidator.Callback,
        ProductList.Callback,
        DetailsFragment.Callback,
        ChoiceDialog.Callback,
        ScreenListener, KeyListener, BarcodeListener,
        ServiceStateListener, ResultListener {

    /**
     * Upper amount limit; AmountFactory.of(99999) gives 99999.
     */
    public final static Amount MAX_AMOUNT = AmountFactory.of(99999);

    private enum KeyboardType {
        ds_VirtualKeyboard,
        ds_K17Keyboard,
        ds_ExternalKeyboard,
    }

    private class ReceiptLoader implements Runnable {

        private final int receiptId;
        private final int itemId;
        private final CompletionCallback callback;
        private final DocumentType receiptType;

        public ReceiptLoader(int receiptId, int itemId, CompletionCallback callback, DocumentType type) {
            super();
            this.receiptId = receiptId;
            this.itemId = itemId;
            this.callback = callback;
            this.receiptType = type;
        }

        @Override
        public void run() {
            try {
                // Runs on the thread that executes this Runnable; the loaded document is opened
                // with the requested type.
                Document receipt = TAppAndroPos.getInstance().getDataAccess().loadDocument(receiptId, itemId);
                openInvoice(receipt, receiptType, null);
            } catch (DataAccessException e) {
                AppRegistry.getLogger().log(Level.SEVERE, e.getMessage(), e);
            } finally {
                // Runs whether or not loading succeeded, so the caller is always released; a load
                // failure is only logged.
                callback.complete();
            }
        }
    }

    private class ReceiptPrintTask implements Runnable {

        private final Activity activity;
        private final ProgressDialog progress;
        private final Receipt receiptToPrint;

        private ReceiptPrintTask(Activity activity, ProgressDialog progress, Receipt receiptToPrint) {
            super();
            this.activity = activity;
            this.progress = progress;
            this.receiptToPrint = receiptToPrint;
        }

        @Override
        public void run() {
            try {
                completeReceipt(activity, receiptToPrint, progress, true);
                resetCounter();
            } catch (Throwable t) {
                // The counter is reset on both paths; after a failure the receipt is reopened as a
                // plain receipt so the sale can continue, and any error from reopening is ignored
                // so that the original error is the one shown.
                resetCounter();
                try {
                    receiptToPrint.open(DocumentType.dtReceipt);
                } catch (Exception e) {
                    // ignorujemy
                }
                showError(t);
                progress.setMessage(getString(R.string.activity_sale_receiprProgressError));
                progress.dismiss();
            }
        }
    }

    private Receipt receipt;
    private ReceiptAdapter itemAdapter;
    private String input = "";
    private View leftPanel = null;
    private View bottomPanel = null;
    private ViewPager pager = null;
    private ViewPager bottomPager = null;
    private DetailsFragment buttonsPager;
    private StatusPoller statusPoller = null;

    public static class ButtonsFragment extends androidx.e.a.d {

        private View view = null;

        @Override
        public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The inflated view is cached and reused; before it is returned it is detached from
            // any previous parent, since a view can have only one parent.
            if (view == null) {
                view = inflater.inflate(R.layout.k17_lt_buttons_d, container, false);
            }
            if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view.getParent();
                viewGroup.removeView(view);
            }
            return view;
        }

    }

    private class ItemArrayHolder implements ItemList.ItemListProvider {

        private ItemList.DisplayItem[] items = new ItemList.DisplayItem[0];

        ItemArrayHolder(List<ItemList.DisplayItem> items) {
            super();
            // Copies the list into an array once, so later changes to the list do not reach
            // getItems().
            this.items = items.toArray(new ItemList.DisplayItem[items.size()]);
        }

        @Override
        public ItemList.DisplayItem[] getItems() {
            return items;
        }
    }

    private class StatusPoller implements Runnable {

        /**
         * Starts as offline, so the first poll that finds the service online pushes an update to
         * the display.
         */
        private boolean lastState = false;
        private volatile boolean stopRequested = false;

        @Override
        public void run() {
            while (true) {
                long tm = System.currentTimeMillis();
                // Waits up to about 2000 ms, in 100 ms steps, for the activity to become ready,
                // then polls the state either way.
                while (!ActivitySale.this.isReady()) {
                    ThreadUtils.pause(100);
                    if (System.currentTimeMillis() - tm >= 2000) {
                        break;
                    }
                }
                final boolean newState = getState();
                if (newState != lastState) {
                    // Flipping the field is equivalent to assigning newState here, because this
                    // branch runs only when the two differ; the UI runnable reads the field, not
                    // the local.
                    lastState = !lastState;
                    Runnable code = new Runnable() {
                        @Override
                        public void run() {
                            display.setOnline(lastState);
                        }
                    };
                    runOnUiThread(code);
                }
                int counter = 0;
                // Sleeps about 30 s (300 x 100 ms) between polls, checking the stop flag every 100
                // ms so a stop request ends the loop within about 100 ms.
                while (counter < 300) {
                    ThreadUtils.pause(100);
                    if (stopRequested) {
                        break;
                    }
                    counter += 1;
                }
                if (stopRequested) {
                    break;
                }
            }
        }
    }

    class BackgroundTask implements Runnable {

        private volatile boolean finished = false;
        private volatile boolean succeeded = false;
        private volatile Exception error = null;
        private volatile Amount result = null;
        private volatile ResultSupplier task;

        BackgroundTask(ResultSupplier task) {
            super();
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
                // Any Exception from the supplier is captured rather than thrown; finished is set
                // last, so a caller that sees finished true can read succeeded, result and error.
                result = task.get();
                succeeded = true;
            } catch (Exception ex) {
                error = ex;
                succeeded = false;
            }
            finished = true;
        }
    }

    private void changeItemDiscount(final ReceiptItem item) {
        final ConfirmationCallback confirmationCallback = new ConfirmationCallback() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    // Items discounted by a rule only get an information dialog; the manual
                    // discount dialog is not offered.
                    if (item.isDiscountedByRule()) {
                        DialogHelper dialogHelper = TAppAndroPos.getDialogHelper();
                        dialogHelper.showDialog(ActivitySale.this,
                                ActivitySale.this.getString(R.string.alertUi_info),
                                ActivitySale.this.getString(R.string.activity_sale_itemDiscountedByRule),
                                ActivitySale.this);
                    } else {
                        PriceDialog.PriceDialogListener callback = new PriceDialog.PriceDialogListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onDismiss(String tag) {
                            }

                            @Override
                            public void onConfirm(Amount value, String description, String tag) {
                                try {
                                    // Only a percent value gives an item discount; any other value
                                    // clears the item's discount (ItemDiscount.NONE).
                                    ItemDiscount discount = value.isPercent() ?
                                            new ItemDiscount(ItemDiscount.DiscountType.dtItemPercent, value,
                                                    ItemDiscount.DiscountSource.dsManual, "")
                                            : ItemDiscount.NONE;
                                    // Re-adds the existing item with the new discount, then clears
                                    // the typed input and redraws the receipt.
                                    receipt.addItem(item.getItem(), discount, true, false);
                                    itemAdapter.notifyDataSetChanged();
                                    input = "";
                                    refreshReceiptView(receipt, input, true);
                                } catch (Throwable t) {
                                    showError(t);
                                }
                            }
                        };
                        // zapytaj i ustaw
                        PriceDialog dlg = new PriceDialog(
                                ActivitySale.this.getString(R.string.activity_sale_changeDiscount),
                                ActivitySale.this.getString(R.string.activity_sale_changeDiscountDesc),
                                2,
                                false,
                                item.getPricing().price.parse("0.00"),
                                true,
                                false,
                                callback);
                        dlg.show(getFragmentMgr(), "");
                    }
                } else {
                    // brak potwierdzenia
                    TAppAndroPos.getInstance().getConfirmations().confirm(ConfirmationType.DiscountAndPriceModify, ActivitySale.this, null, null);
                }
            }
        };
        TAppAndroPos.getInstance().getConfirmations().confirm(ConfirmationType.DiscountAndPriceModify, ActivitySale.this, confirmationCallback);
    }

    private void sendSale(final boolean manualSale) throws Exception {
        // Does nothing when the receipt is empty or the action panel is closed.
        if (receipt.getItemCount() == 0) {
            return;
        }

        if (!actionPanel.isOpen()) {
            return;
        }

        // Opens the receipt as a plain receipt with a zero amount before the manual-sale check, so
        // a missing VAT rate throws after the receipt is already open.
        receipt.open(DocumentType.dtReceipt, AmountFactory.ZERO_AMOUNT, false);

        if (manualSale) {
            // wymagana stawka VAT marza (id -3)
            VatTable vatTable = AppRegistry.getSession().getDataAccess().load(true, true, false);

            // A manual sale needs the margin VAT rate with id -3 to exist and be found in the VAT
            // table.
            VatRate vatRate = vatTable.getVatRate(-3);
            if (vatRate == null || vatTable.lookupVat(vatRate) == null) {
                throw new Exception(getString(R.string.activity_sale_noVatMarzaDefined));
            }
        }

        receipt.getHeader().setManual(manualSale);

        final ConfirmationCallback confirmationCallback = new ConfirmationCallback() {
            @Override
            public void onResult(boolean confirmed) {
                // Each branch acts only on a single key press, so a repeated key cannot run the
                // step twice.
                if (isSingleKeyPress()) {
                    if (confirmed) {
                        // With the service active and a receipt or invoice document, the subtotal
                        // runs on a separate thread; otherwise payment opens here.
                        if ((TAppAndroPos.getInstance().getServiceState() == ServiceStateListener.State.rs_Active)
                                && ((receipt.getType() == DocumentType.dtReceipt) || (receipt.getType() == DocumentType.dtInvoice))) {
                            Thread t = new Thread(new SubtotalTask(true, true, null), "TRadSubtotalRunnable");
                            t.start();
                        } else {
                            boolean hasCard = true;
                            if (receipt.getAdditionQueue() != null) {
                                receipt.getAdditionQueue().enqueue(new ItemAddition(receipt));
                                receipt.setSettings((ReceiptSettings) null);
                                // karta lojalnosciowa klienta
                                final LoyaltyInfo loyaltyInfo = receipt.getCustomerInfo().getLoyaltyCard();
                                if (loyaltyInfo != null && loyaltyInfo.getCard() != null) {
                                    final LoyaltyNotifyDialog notifyDialog = new LoyaltyNotifyDialog();
                                    notifyDialog.setData(loyaltyInfo.getCard(), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            receipt.getCustomerCardList().add(loyaltyInfo.getCard().getCard());
                                            showReceiptPayment();
                                        }
                                    });
                                    notifyDialog.show(ActivitySale.this.getFragmentMgr(), "TAG_PCLoyaltyNotifyCashier");
                                    // When a loyalty card is present, payment opens only from the
                                    // dialog's click handler, after the card is added to the
                                    // receipt.
                                    hasCard = false;
                                }
                            }
                            if (hasCard) {
                                showReceiptPayment();
                            }
                        }
                    } else {
                        // brak potwierdzenia
                        TAppAndroPos.getInstance().getConfirmations().confirm(ConfirmationType.Sale, ActivitySale.this, null, ActivitySale.this);
                    }
                }
            }
        };

        TAppAndroPos.getInstance().getConfirmations().confirm(ConfirmationType.Sale, this, confirmationCallback);
    }

    private void setPageIndicatorCount(int pageCount) {
        for (int page = 0; page < pdImages.length; page++) {
            // Indicator dots appear only when there are at least two pages; dots past pageCount
            // are hidden.
            if ((page < pageCount) && (pageCount > 1)) {
                pdImages[page].setVisibility(View.VISIBLE);
            } else {
                pdImages[page].setVisibility(View.GONE);
            }
        }
    }

    private void showProductNameByBarcode(String barcode) {
        if (!TAppAndroPos.getInstance().isProductSearchEnabled()) {
            return;
        }
        try {
            // An empty barcode clears the display instead of searching.
            if (barcode.length() > 0) {
                String prodInfo;
                int matchCount;
                matchCount = auditLog.countMatches(barcode);
                // Zero matches shows the plural "0" text; a single match shows the name; several
                // matches show the first name plus the count of the rest, e.g. 3 matches give the
                // name and 2.
                if (matchCount == 0) {
                    prodInfo = getResources().getQuantityString(R.plurals.activity_sale_prodInfoSuffix1, 0,
                            0);
                    display.setText(prodInfo);
                } else if (matchCount == 1) {
                    prodInfo = auditLog.lookupProductName(barcode, false);
                    display.setText(prodInfo);
                } else {
                    prodInfo = auditLog.lookupProductName(barcode, true);
                    if (prodInfo != null) {
                        display.setText(getString(R.string.activity_sale_prodInfoSuffix2, prodInfo, matchCount - 1));
                    } else {
                        prodInfo = getResources().getQuantityString(R.plurals.activity_sale_prodInfoSuffix1, matchCount,
                                matchCount);
                        display.setText(prodInfo);
                    }
                }
            } else {
                // wyczysc
                display.setText("");
            }
        } catch (DataAccessException e) {
            AppRegistry.getLogger().log(java.util.logging.Level.SEVERE, "Błąd w findProductNameByBarcode()", e);
        }
    }

    private void showItemEditor(ReceiptItem item) {
        ConfirmSaleDialog dlg = new ConfirmSaleDialog(null);
        dlg.confirm(item, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    itemAdapter.notifyDataSetChanged();
                    input = "";
                    refreshSummary(receipt);
                } catch (Exception e) {
                    input = "";
                    refreshSummary(receipt);
                    showError(e);
                }
            }

            @Override
            public void onError(Object data) {
            }
        });
        dlg.show(getFragmentMgr(), "");
    }

    private void selectPageDot(int page) {
        if (pdImages != null) {
            for (int i = 0; i < pdImages.length; i++) {
                pdImages[i].setImageResource((i == page) ? R.drawable.icon_pagedot_1 : R.drawable.icon_pagedot_0);
            }
        }
    }

    private void openPaymentShortcut(String shortCut) throws Exception {
        final PaymentForms.PaymentForm paymentForm = PaymentForms.of(this, null).find(shortCut);
        if (paymentForm == null) {
            throw new Exception(ActivitySale.this.getString(R.string.activity_sale_noPmtFormForShortcutBtn));
        } else if (paymentForm.getPayment() instanceof Payment && ((Payment) paymentForm.getPayment()).getKind() == PaymentKind.pt05_Moneytransfer) {
            DatePaymentDialog dlg = new DatePaymentDialog(getString(R.string.dlg_issueInvoice_choosePaymentDate), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    try {
                        // Errors raised while applying the payment are shown in a dialog instead
                        // of being thrown from the date listener.
                        applyPayment(paymentForm, DateUtils.of(year, month, day));
                    } catch (Exception e) {
                        AppRegistry.getDialogHelper().showError(ActivitySale.this.getActivity(),
                                R.string.dlg_rp_ErrorOnAccept, e);
                    }
                }
            });
            // The counter is reset one second after the date dialog is requested, on the main
            // thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetCounter();
                }
            }, 1000);
            dlg.show(getFragmentMgr(), "");
        } else {
            applyPayment(paymentForm, null);
        }
    }

    private void selectPriceLevel(final boolean permanent) {
        final ConfirmationCallback callback = new ConfirmationCallback() {
            @Override
            public void onResult(boolean confirmed) {
                if (isSingleKeyPress()) {
                    if (confirmed) {

                        TypedArray iconArray = getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{
                                R.attr.icon_pricelevel_1_48_dlg,
                                R.attr.icon_pricelevel_2_48_dlg,
                                R.attr.icon_pricelevel_3_48_dlg,
                                R.attr.icon_pricelevel_4_48_dlg
                        });
                        PriceLevelItem[] items = new PriceLevelItem[4];
                        items[0] = new PriceLevelItem(iconArray.getResourceId(0, 0), R.string.app_priceLevel1);
                        // The second getResourceId argument is the fallback used when the
                        // attribute is missing, so each entry has its own fallback value.
                        items[1] = new PriceLevelItem(iconArray.getResourceId(1, 1), R.string.app_priceLevel2);
                        items[2] = new PriceLevelItem(iconArray.getResourceId(2, 2), R.string.app_priceLevel3);
                        items[3] = new PriceLevelItem(iconArray.getResourceId(3, 3), R.string.app_priceLevel4);

                        PriceLevelAdapter customAdapter =
                                new PriceLevelAdapter(ActivitySale.this, items);

                        PriceLevelListener priceLevelListener = new PriceLevelListener();

                        String caption = permanent ? getString(R.string.activity_sale_selecPriceLevelPerm)
                                : getString(R.string.activity_sale_selectPriceLevel);
                        OptionDialog dlg = new OptionDialog(caption, false, customAdapter, priceLevelListener, true, ActivitySale.this);
                        // The dialog tag tells a permanent price level change apart from a single
                        // one.
                        dlg.show(getFragmentMgr(), permanent ? "TAG_PRICELEVEL_PERM" : "TAG_PRICELEVEL");
                    } else {
                        // brak potwierdzenia
                        TAppAndroPos.getInstance().getConfirmations().confirm(ConfirmationType.PriceLevelChange, ActivitySale.this, null, ActivitySale.this);
                    }
                }
            }
        };
        TAppAndroPos.getInstance().getConfirmations().confirm(ConfirmationType.PriceLevelChange, this, callback);
    }

    private void removeItem(String code) {
        ReceiptItem receiptItem = receipt.findItem(code);
        itemAdapter.removeItem(receiptItem);
        // The component is removed from the adapter too, mirroring how addProductById added it.
        ReceiptItem sub = receiptItem.getComponent();
        if (sub != null) {
            itemAdapter.removeItem(sub);
        }
        selectItem(receiptItem.getCode());
    }

    @SneakyThrows
    private boolean addProductById(final String id) {
        // With an empty receipt and a closed action panel nothing is added, yet the call reports
        // success.
        if (receipt.getItemCount() == 0 && !actionPanel.isOpen()) {
            return true;
        }
        // 1. najpierw potwierdz potencjalnie sprzedaz, jesli nie potwierdzi to nie idz dalej
        class SaleConfirmation implements ConfirmationCallback {

            private ReceiptException receiptError;
            private Exception error;
            private boolean confirmed;

            @Override
            public void onResult(boolean accepted) {
                if (accepted) {
                    try {
                        // czy produkt jest zestawem gastronomicznym
                        final SearchFilter productIdFilter = ProductFilter.byCode(id);
                        final ProductFilter productTypeFilter = ProductFilter.byType(
                                EnumSet.of(ProductType.v06_MELVILIX));
                        final ProductFilter productFlagFilter = ProductFilter.byFlags(true, false);

                        int[] searchResult = auditLog.search(SearchFlag.ifProductId,
                                new SearchFilter[]{productIdFilter, productTypeFilter, productFlagFilter});
                        // A match means the code names a product of type v06_MELVILIX that passes
                        // the flag filter; only the first match is added, through addItem, rather
                        // than by code on the receipt.
                        if (searchResult.length > 0) {
                            // zestaw gastronomiczny
                            addItem(null, searchResult[0]);
                        } else {
                            // normalna logika paragonu
                            ReceiptItem receiptItem = receipt.addItemByCode(id);
                            // A component item is added to the adapter right after its parent so
                            // the list shows both; removeItem takes both out again.
                            itemAdapter.addItem(receiptItem);
                            if (receiptItem.getComponent() != null) {
                                itemAdapter.addItem(receiptItem.getComponent());
                            }
                            // Restarting the timer after each added item pushes its expiry back
                            // from the latest scan.
                            if (timer != null) {
                                timer.cancel();
                                timer.start();
                            }
                            selectItem(receiptItem.getCode());
                        }
                        confirmed = true;
                    } catch (ReceiptException ex) {
                        receiptError = ex;
                        confirmed = false;
                    } catch (ReceiptWarning ex) {
                        showWarning(ex.getTitle(), ex.getText(), ex.getDetails());
                        confirmed = false;
                    } catch (Exception ex) {
                        error = ex;
                        confirmed = false;
                    }
                } else {
                    // brak potwierdzenia
                    TAppAndroPos.getInstance().getConfirmations().confirm(ConfirmationType.Sale, ActivitySale.this, null, null);
                    confirmed = false;
                }
            }

            public boolean isConfirmed() {
                return confirmed;
            }
        }

        SaleConfirmation confirmation = new SaleConfirmation();
        TAppAndroPos.getInstance().getConfirmations().confirm(ConfirmationType.Sale, this, confirmation);
        // The confirmation callback stores its outcome in fields, so these checks see a result
        // only if confirm() ran the callback before returning; a ReceiptException is rethrown as
        // is, ahead of any other error.
        if (confirmation.receiptError != null) {
            throw confirmation.receiptError;
        }
        if (confirmation.error != null) {
            throw confirmation.error;
        }
        // False when the sale was declined, a ReceiptWarning was shown or any error was raised;
        // true when the item or set was added.
        return confirmation.isConfirmed();
    }
}
