/*
 * Builds the dialog in which an operator issues one of four document types from a source receipt
 * held in a ReceiptEditor: a plain invoice, an invoice from a receipt, a return to a receipt, or
 * an invoice correction. onCreateDialog attaches an AmountState selection marker to every receipt
 * item and freezes items already covered by related documents. It then fills the views for the
 * document type and wires the buttons. The customer, tax payer, comment and item pickers only
 * update fields of this dialog, and onOk later writes those into the editor, trims unselected
 * items and rebuilds payments. After that it either accepts the receipt on background threads
 * (ReceiptPrintTask) or opens the payment dialog for plain invoices. A shared busyCounter blocks
 * repeated taps: onOk, the customer and comment pickers and the VAT check go on only when their
 * increment makes it 1, and resetBusy returns it to 0, sometimes after a delay.
 */
package pl.com.galnolix.android.andropos.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import decimal.Amounts;
import decimal.Decimal;

import app.dialogs.CheckVatPayerDialog;
import app.dialogs.InvoicePositionsDialog;

import app.dialogs3.KbdDialogFragment;
import app.dialogs3.PhraseDialog;

import app.util.AndroidUtils;
import app.util.ResultCallback;

import app.receipt.AmountState;
import app.receipt.Receipt;
import app.receipt.ReceiptCurrency;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptPayment;

import app.db.DatabaseException;
import app.db.PosDatabase;

import app.catalog.Customer;
import app.catalog.GastroTransitionList;
import app.catalog.Operator;
import app.catalog.Phrase;
import app.catalog.ProductType;

import app.order.OrderLine;

import app.client.lookup.ClientSearch;
import app.client.lookup.PayerDetails;

import app.receipt3.DocumentException;
import app.receipt3.ReceiptEditor;
import app.receipt3.ReceiptEditorItem;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.PrefsStore;

import ui.progress.ProgressDialogReporter;

import app.vat.KasResponse;

import datetime.DateUtils;

import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;
import fiscal3.ReceiptKind;

import receiptpayment.PaymentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import pl.com.galnolix.android.application.AlertService.DialogResult;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.ksef.KsefService;

import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.activities.lists.CustomerDialog;
import pl.com.galnolix.android.andropos.activities.lists.MemDialogBase;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Depends on the base class for contentView, cancelListener3 and closeListener. The constructor
 * sets the two listeners, and onCreateDialog and the setters read contentView after the base
 * dialog has been created.
 */
public class InvoiceIssueDialog extends  MemDialogBase {

    private CheckBox normCheck;
    private CheckBox gastroCheck;
    private CheckBox cateringCheck;
    private TextView dateView, operatorView, valueView, valueWithoutPackagesView,
            clientView, receiptView,receipt2View, taxPayerView, receiptNoView, packagesTotalView, packagesDrsView, packagesReturnView;
    private EditText commentField;
    private CheckBox commentCheck1, commentCheck2, commentCheck3, commentCheck4;
    private ListView itemsList;
    private InvoiceItemAdapter itemAdapter = null;
    private Button choosePositionsButton, okButton, validateKsefButton;
    /**
     * Re-entry guard shared by several entry points and background callbacks. A caller increments
     * it and proceeds only when the result is exactly 1, so a second tap arriving while the first
     * is still being handled is ignored. Any path that finishes or gives up must call resetBusy,
     * either directly or through the delayed resets in startCustomerSelection and onOk. Otherwise
     * every later tap is dropped.
     */
    private volatile int busyCounter = 0;
    /**
     * Height of the item list as first laid out, captured by the task posted in onCreateDialog.
     * resizeItemList uses it as the ceiling when it grows the list after a selection change. It
     * stays 0 when the list had no rows at that moment.
     */
    private int listMaxHeight = 0;
    /**
     * Only computed for invoice-from-receipt. It is true when the source receipt has more than one
     * payment that is not a pure change entry, and in that case the choose-positions button shows
     * an info message instead of opening the chooser.
     */
    private boolean multiplePayments = false;
    private Operator operator;
    private Customer customer, taxPayer;
    /**
     * Customer most recently loaded by setCustomerById. It is copied into customer only by
     * applyCustomer, after the address and NIP checks pass, so it can differ from customer when a
     * pick was refused.
     */
    private Customer selectedCustomer;
    private final Receipt sourceSale;
    private final PosDatabase.DocumentType documentType;
    private final ActivitySale activitySale;
    private ReceiptEditor sale;
    private GastroTransitionList gastroTypes;
    private boolean commentChanged = false;
    /**
     * Set when the operator answers YES to issuing a named invoice for a customer without NIP
     * against a receipt that carries a NIP. onOk then sets the tax id type to none with an empty
     * value.
     */
    private boolean namedInvoiceRequested = false;
    private boolean commentSelected = false;
    /**
     * Counts how many times the no-validation warning has been shown. onOk shows the warning only
     * while this is below 1, so after one warning the next OK press goes ahead without the KSeF
     * step. setSkipKsefCount lets other code change the count.
     */
    int skipKsefCount = 0;
    /**
     * Sum of the selected v01_PACKAGE and v10_PACKAGE_DRS items, recomputed by updateTotals.
     * prepareCorrectionPositions adds it on top of the receipt's normal sum when it rebuilds the
     * main payment.
     */
    Decimal invoiceTotal = Amounts.ZERO;
    /**
     * Set once the operator confirms issuing an invoice at or below the value limit. From then on
     * canIssue skips checkReceiptBlock for the rest of this dialog's life.
     */
    private boolean valueBlockOverridden = false;
    private SaleRefreshCallback host;

    /**
     * @param source object from which the invoice was created
     * @param type document type
     * @param sale object representing the sale
     * @param activitySale parent activity in which the dialog is created
     */
    public InvoiceIssueDialog(Receipt source, PosDatabase.DocumentType type, ReceiptEditor sale, ActivitySale activitySale, ResultCallback onClose) {
        sourceSale = source;
        documentType = type ;
        this.sale = sale;
        this.activitySale = activitySale;
        cancelListener3 = activitySale;
        closeListener = onClose;

        if (TAppAndroPos.getInstance().getDeviceInfo().isCompact()){
            setFullHeight(true);
        }
    }

    /**
     * Customer and tax payer selection differ only in the request code passed on to
     * startActivityForResult: 5012 here and 5015 in chooseTaxPayer.
     */
    private void chooseCustomer() {
        startCustomerSelection(5012);
    }

    /**
     * Opens a numeric pad for a NIP, then starts the customer list with SelectAction 1. The guard
     * stops a second pad from opening on a double tap. Because the guard is also cleared one
     * second later whatever happens, a tap made more than a second later can open a new pad.
     */
    private void startCustomerSelection(int requestCode) {
        final Activity activity = getActivity();

        if (activity == null)
            return;

        if (++busyCounter != 1) {
            return;
        }

        final InvoiceIssueDialog self = this;
        // The delayed release makes sure the guard is freed even when the pad closes by a path
        // that does not reach onCancel2, for example after onConfirm hands control to the list
        // activity.
        new Handler(Looper.getMainLooper())
                .postDelayed(() ->
                        self.clearBusy()
                        ,1000);

        String message = getString(R.string.activity_cr_SrchEnterNip);
        NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {
            @Override
            public void onValueChanged(String stringValue) {

            }

            // When the typed text is not blank, the value is passed as CustomerNip formatted with
            // no decimal places; for example, a pad value of 1234567890 is sent as "1234567890".
            // When the text is blank, no CustomerNip extra is added to the intent.
            @Override
            public void onConfirm(Decimal value, String formatted, String remarks) {
                Intent intent = new Intent(getActivity(), ActivityListCustomers.class);
                intent.putExtra("SelectAction", 1);
                if (!StringUtils.isBlank(formatted))
                    intent.putExtra("CustomerNip", value.formatWithDigits(0));
                getActivity().startActivityForResult(intent, requestCode);
            }

            @Override
            public void onCancel2() {
                resetBusy();
            }
        };


        NumpadDialog dialog = new NumpadDialog(message,
                "",
                0,
                false,
                "",
                true,
                false,
                false,
                true,
                listener,

                false);

        // The letter keyboard on the pad is offered only on devices that are not compact.
        dialog.setAbcEnabled(!TAppAndroPos.getInstance().getDeviceInfo().isCompact());

        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Refreshes the editor's payment port first so that the payment dialog sees current amounts.
     * An empty type array is passed in general; for an exported plain invoice, the only type
     * passed is money transfer. Completion and cancellation go to InvoicePaymentListener. The
     * dialog's click listener only releases the guard. Any failure releases the guard, calls
     * onResult and shows the exception.
     */
    private void startInvoicePayment(ReceiptEditor sale){
        sale.getRcEditorPort().refresh();
        try {
            PosDatabase.PaymentType[] types = new PosDatabase.PaymentType[]{
            };
            Receipt receipt = sale.getReceipt();
            if (receipt.getDocumentType() ==PosDatabase.DocumentType.dtInvoice && receipt.isExported()) {
                types = new PosDatabase.PaymentType[]{PosDatabase.PaymentType.pt05_Moneytransfer};
            }
            TDialogReceiptPayment.createPaymentWithTypes(sale, types,
                    new InvoicePaymentListener(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetBusy();
                        }
                    }).show(((ActivitySale)getActivity()).getSupportFragmentManager(), "TAG_INVOICEPAYMENT");
        } catch (Throwable e) {
            resetBusy();
            onResult();
            AppContext.getAlerts().showException(getActivity(), getString(R.string.alertUi_error), e.getMessage(), e);
        }
    }

    private void chooseTaxPayer() {
        startCustomerSelection(5015);
    }

    /**
     * Posted to the list's queue so that it runs after pending layout. It measures every adapter
     * row with an UNSPECIFIED spec, adds 7 px for each row of non-zero height, and sets the list
     * to that height capped at listMaxHeight. Example: three rows of 40 px give 3 × (40 + 7) =
     * 141, and with listMaxHeight 120 the list gets 120. Rows measuring 0 add nothing.
     */
    private void resizeItemList() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // measure items
                int ms = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int listViewHeight = 0;
                ListAdapter adapter = itemsList.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Passing a null convertView makes the adapter inflate a fresh row for
                    // measuring. The rows shown on screen are not touched.
                    View view = adapter.getView(i, null, itemsList);
                    view.measure(ms, ms);
                    if (view.getMeasuredHeight() > 0) {
                        listViewHeight += 7;
                    }
                    listViewHeight += view.getMeasuredHeight();
                }
                // zmiana rozmiaru listy w watku UI
                final int measuredHeight = listViewHeight;
                Runnable sizeTask;
                if (listViewHeight > listMaxHeight) {
                    sizeTask = new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams params = itemsList.getLayoutParams();
                            params.height = listMaxHeight;
                            itemsList.setLayoutParams(params);
                            itemsList.requestLayout();
                        }
                    };
                } else {
                    sizeTask = new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams params = itemsList.getLayoutParams();
                            params.height = measuredHeight;
                            itemsList.setLayoutParams(params);
                            itemsList.requestLayout();
                        }
                    };
                }

                // Layout parameters may only be changed on the UI thread, so the chosen size is
                // applied through runOnUiThread.
                getActivity().runOnUiThread(sizeTask);
            }
        };

        itemsList.post(task);
    }

    /**
     * Gives the background KSeF validation a reference to this dialog without capturing the
     * enclosing instance implicitly.
     */
    private InvoiceIssueDialog self() {
        return this;
    }

    /**
     * Sumuje wartość zaznaczonych pozycji
     */
    private Decimal sumSelectedItems() {
        Decimal value = Amounts.ZERO;
        if (documentType == PosDatabase.DocumentType.dtInvoiceFromReceipt) {
            //liczę tylko pozycje niebędące opakowaniami
            for (int i = 0; i < sale.getReceipt().getActiveItems().size(); i++) {
                ReceiptItem item = sale.getReceipt().getActiveItems().get(i);
                AmountState state = (AmountState) item.getAttached();
                if (state.isEnabled() &&
                        item.getProductInfo().getProductType() != ProductType.v01_PACKAGE &&
                        item.getProductInfo().getProductType() != ProductType.v10_PACKAGE_DRS){

                    Decimal itemValue = item.getTotalBrutto();

                    if(item.isReturned()){
                        itemValue = itemValue.negate();
                    }

                    value = value.add2(itemValue);
                }
            }
        } else {
            for (int i = 0; i < sale.getReceipt().getActiveItems().size(); i++) {
                ReceiptItem item = sale.getReceipt().getActiveItems().get(i);
                AmountState state = (AmountState) item.getAttached();
                if (state.isEnabled()) {

                    Decimal itemValue = item.getTotalBrutto();

                    if(item.isReturned()){
                        itemValue = itemValue.negate();
                    }

                    value = value.add2(itemValue);
                }
            }
        }
        return(value);
    }

    /**
     * Only invoice-from-receipt is subject to the value limit, and only until the operator has
     * overridden it once. Every other type may always be issued as far as this check goes.
     */
    private boolean canIssue(){
        if (valueBlockOverridden){
            return true;
        }

        return documentType == PosDatabase.DocumentType.dtInvoiceFromReceipt ? checkReceiptBlock() : true;
    }

    private void clearBusy(){
        resetBusy();
    }

    /**
     * Called on the UI thread when OK is pressed for an invoice eligible for KSeF whose validation
     * has not been marked by setCommentSelected. Incrementing skipKsefCount lets the next OK pass
     * this check, and releasing the guard allows that next press to enter onOk.
     */
    private void showNoValidationWarning(){
        AppContext.getAlerts().showInfoDialog(getActivity(),
                TAppAndroPos.getInstance().getString(R.string.alertUi_warning),
                TAppAndroPos.getInstance().getString(R.string.ksef_issueInvoice_no_validation_warining));

        skipKsefCount++;
        resetBusy();
    }

    /**
     * Runs on an executor thread. It sets the stage text, hands this dialog, the shop settings and
     * the activity to the KSeF service, and releases the reporter at the end. A failure is shown
     * as an error dialog. If showing that dialog throws, the reporter is released before
     * rethrowing so the spinner does not stay on screen.
     */
    private void runKsefValidation(ProgressDialogReporter reporter, KsefService ksef, FiscalSettings shopInfo){
        try {

            reporter.setStageDescription(TAppAndroPos.getInstance().getString(R.string.ksef_validation_stage_descr));
            ksef.validateInvoice(self(), shopInfo, getActivity());

        } catch (Throwable e) {
            try {
                AppContext.getAlerts().showErrorDialog(getActivity(),
                        TAppAndroPos.getInstance().getString(R.string.alertUi_error),
                        e.getLocalizedMessage());

            } catch (Throwable e2) {
                reporter.release();
                throw e2;
            }
        }
        reporter.release();
    }

    /**
     * Acts only when KSeF is configured and canValidateKsef holds, which means an invoice from a
     * receipt with a customer whose NIP is non-empty. The spinner is built on host cast to
     * Activity, so this must run while the dialog is attached. Errors while setting up the spinner
     * or reading the service are shown as an error dialog.
     */
    private void validateInKsef(View v) {
        if (TAppAndroPos.getInstance().checkKsefConfig()) {

            if (canValidateKsef()) {

                try {

                    // The progress dialog is owned by the attached host activity. host is set in
                    // onAttach and cleared in onDetach.
                    DelayedProgressDialog progress = new DelayedProgressDialog((Activity)host);
                    progress.setTitle(TAppAndroPos.getInstance().getString(R.string.ksef_validation_title));
                    progress.setIndeterminate(true);
                    progress.setCancelable(false);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.showDelayed((Activity)host);

                    ProgressDialogReporter reporter = new ProgressDialogReporter(progress, getActivity());
                    FiscalSettings shopInfo = TAppAndroPos.getInstance().getShopInfo();
                    KsefService ksef = TAppAndroPos.getInstance().getKsefService();


                    // Each click creates its own single-thread executor, so the validation runs
                    // off the UI thread while the spinner stays up.
                    Executors.newSingleThreadExecutor().execute(
                            ()->runKsefValidation(reporter, ksef, shopInfo)
                    );

                } catch (Exception ex) {
                    AppContext.getAlerts().showErrorDialog(getActivity(),
                            TAppAndroPos.getInstance().getString(R.string.alertUi_error),
                            ex.getMessage());
                }
            }
        }
    }

    /**
     * Opens the VAT payer check dialog for the current customer only when no other action holds
     * the guard. The guard is reset straight away because showing a DialogFragment returns without
     * waiting for it to close.
     */
    private void checkVatPayer() {
        if (++busyCounter == 1) {
            fetchVatPayer(true);
        }
        resetBusy();
    }

    /**
     * Resets the busy counter.
     */
    /** The sale screen finished the document (payment accepted): the dialog closes, as after printing. */
    public void reset() {
        resetBusy();
        activitySale.runOnUiThread(this::dismiss);
    }

    /** Records in the log that issuing the document has started (OK pressed). */
    private void startSubmit() {
        AppContext.getLogger().log(Level.INFO, "Wystawianie dokumentu " + documentType + ": start");
    }

    /** Records in the log that issuing the document was given up before printing. */
    private void cancelSubmit() {
        AppContext.getLogger().log(Level.INFO, "Wystawianie dokumentu " + documentType + ": przerwane");
    }

    private void resetBusy() {
        busyCounter = 0;
    }

    /**
     * Looks up the operator by id in the database operator list and shows the full name. When no
     * operator is found, the field is left blank; a database error is shown as an exception
     * dialog.
     */
    private void showReceipt(int operatorId) {
        try {
            operator = TAppAndroPos.getInstance().getDatabase2().getOperators(false,
                    true, false).findById(operatorId);
        } catch (DatabaseException e) {
            AppContext.getAlerts().showException(getActivity(), getString(R.string.alertUi_error),
                    e.getMessage(), e);
        }

        if (operator != null) {
            operatorView.setText(operator.getFullName());
        } else {
            operatorView.setText("");
        }
    }

    /**
     * Called for returns and corrections only after onOk has cancelled unselected items and
     * recalculated totals, so the signed base covers just the remaining items. commit stores the
     * change, and a failure propagates to onOk's handler.
     */
    private void setCashPayment() throws Exception {
        PaymentManager paymentMgr = sale.getRcEditorPort();
        // The default payment is turned into cash for the full signed base, which is negative for
        // returns; it replaces the payments copied from the source receipt.
        paymentMgr.findDefault().findByFormType(PosDatabase.PaymentType.pt00_Cash).setAmount(paymentMgr.getSignedBase());
        paymentMgr.commit();
    }

    /**
     * Acts only when the invoice's normal sum differs from the source receipt's, which happens
     * when items were deselected or quantities changed. Source payments are sorted into a
     * change-only payment (zero value, non-zero change) and a main payment. The currency of the
     * main payment is found among the receipt currencies, and all payments are replaced by one
     * main payment in that currency plus a change entry when needed. Returns false after showing
     * the error.
     */
    private boolean prepareCorrectionPositions(){
        // Gdy suma faktury rozni sie od sumy paragonu, platnosci sa budowane od nowa:
        // platnosc glowna w walucie platnosci oraz - jesli byla - platnosc reszty.
        try {
            if (!sale.getReceipt().getNormalSum().equals(sourceSale.getNormalSum())) {

                List<ReceiptPayment> payments = sale.getReceipt().getPayments();
                List<ReceiptCurrency> currencies = sale.getReceipt().getCurrencies();
                ReceiptCurrency matchedCurrency = null;
                ReceiptPayment payment = null,
                        changePayment = null;

                // When several payments are not change-only, the last one in the list becomes the
                // main payment.
                for (ReceiptPayment p : payments) {
                    if (!p.getChange().isZero() && p.getValue().isZero())
                        changePayment = p;
                    else {
                        payment = p;
                    }
                }

                for (ReceiptCurrency c : currencies) {
                    if (c.getCurrency().getCode() == payment.getCurrency().getCode())
                        matchedCurrency = c;
                }

                if (null != payment && null != matchedCurrency) {
                    List<ReceiptPayment> newPayments = new ArrayList<ReceiptPayment>();
                    List<ReceiptCurrency> newCurrencies = new ArrayList<ReceiptCurrency>();

                    // The local invoiceTotal shadows the field. It is the receipt's normal sum
                    // plus the package and DRS total that updateTotals stored in the field.
                    Decimal invoiceTotal = sale.getReceipt().getNormalSum().add2(this.invoiceTotal);
                    // The foreign amount is rounded up to 2 places and converted back, so value
                    // can be slightly above invoiceTotal. Example: 100.00 at rate 4.3 gives
                    // 23.2558… rounded up to 23.26, and 23.26 × 4.3 = 100.018. At rate 1 the round
                    // trip is exact.
                    Decimal foreignValue = invoiceTotal.divide(matchedCurrency.getCurrency().getRate(), 2, Decimal.Rounding.CEILING);
                    Decimal value = foreignValue.multiply(matchedCurrency.getCurrency().getRate());
                    Decimal zero = Amounts.ZERO;
                    newCurrencies.add(new ReceiptCurrency(sale.getReceipt(), matchedCurrency.getCurrency(), value, foreignValue));
                    newPayments.add(new ReceiptPayment(sale.getReceipt(), matchedCurrency.getCurrency(), payment.getPaymentForm(), value, foreignValue, zero, zero, ""));

                    // Jezeli kwota po zaokragleniu rozni sie od sumy faktury oraz wystepuje platnosc reszty
                    // to ustawiam kwote reszty
                    if (invoiceTotal.compareTo2(value) != 0 && null != changePayment) {
                        Decimal change = value.subtract(invoiceTotal);

                        // The change entry copies the shape of the source change payment: zero
                        // value and zero foreign value, with the difference placed in both change
                        // fields and a matching currency row at zero.
                        newCurrencies.add(new ReceiptCurrency(sale.getReceipt(), changePayment.getCurrency(), zero, zero));
                        newPayments.add(new ReceiptPayment(sale.getReceipt(), changePayment.getCurrency(), changePayment.getPaymentForm(), zero, zero, change, change, ""));
                    }

                    sale.getReceipt().setPaymentsAndCurrencies(newPayments, newCurrencies);
                } else {
                    // Without a main payment and its matching currency the payments cannot be
                    // rebuilt, so issuing stops with the no-positions message and the method
                    // returns false.
                    throw new Exception(getString(R.string.dlg_issueInvoice_noPositions));
                }
            }
        } catch (Exception e) {
            AppContext.getAlerts().showException(getActivity(), getString(R.string.alertUi_error), e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * @param comment comment to be added to invoice
     */
    private void saveComment(String comment) {
        /* jesli komentarz jest tekstem predefiniowanym, zapisz dla faktury jego PLU,
        jesli niestandardowa tresc komentarza, przypisz zwykly tekst
         */
        AppContext.getLogger().log(Level.INFO,
                "Wykryto modyfikację komentarza do faktury. Zapisuję w edytorze faktury: " + comment);

        Phrase commentText;
        try {
            commentText = TAppAndroPos.getInstance().getDatabase2()
                    .getPhrases(false, true, false, null, Phrase.PhraseType.pWZPhrase)
                    .findByCode(comment);
        } catch (DatabaseException e) {
            e.printStackTrace();
            commentText = null;
        }
        if (commentText != null) {
            //set invoice comment plu
            sale.setCommentPhrase(commentText, false);
            //reset any free-text comment
            sale.getReceipt().setDocumentComment("");
        } else {
            //reset saved comment plu
            sale.setCommentPhrase(null, false);
            //set free-text comment
            sale.getReceipt().setDocumentComment(comment);
        }
    }

    /**
     * Loads the documents linked to the source by the given relation. Each document adds a
     * "yyyy-MM-dd HH:mm - label" line to printedInfo for the no-items message. Each item's
     * related-info text is split by StringUtils.split with "[,]" into names, which onCreateDialog
     * matches against items to freeze them. Repeated names are kept once because names is a set.
     */
    private void collectReceiptComments(Set<String> names, List<String> printedInfo,
                                        PosDatabase.DocumentRelationType relationType,
                                        int receiptId, int receiptSeries) throws DatabaseException {
        List<Receipt> receipts = TAppAndroPos.getInstance().getDatabase2().listRelated(receiptId,
                receiptSeries,
                relationType);
        for (int i = 0; i < receipts.size(); i++) {
            Receipt rcpt = receipts.get(i);
            String name1 = rcpt.getStartTime().format("yyyy-MM-dd HH:mm") + " - " + rcpt.getLabel();
            printedInfo.add(name1);
            for (int j = 0; j < rcpt.getActiveItems().size(); j++) {
                ReceiptItem item = rcpt.getActiveItems().get(j);
                if (item.getItemRelatedInfo().length() > 0) {
                    String[] rcptNames = StringUtils.split(item.getItemRelatedInfo(), "[,]");
                    for (String rcptName : rcptNames) {
                        names.add(rcptName);
                    }
                }
            }
        }
    }

    /**
     * Used for both customer and tax payer. It passes when CustomerDialog.hasAnyAddressField
     * accepts the six address fields; otherwise it shows the no-address error and returns false. A
     * null customer throws here, because the fields are read before any check.
     */
    private boolean checkCustomerValid(Customer customer) {
        String street = customer.getStreet(),
            house = customer.getHouse(),
            aptNo = customer.getApartmentNo(),
            city = customer.getCityName(),
            code = customer.getPostalCode(),
            postal = customer.getPostalName();
        //walidacja adresu
        if (!CustomerDialog.hasAnyAddressField(street, house, aptNo, city, code, postal)) {
            AppContext.getAlerts().showErrorMessage(getActivity(), R.string.lt_dialog_mem_cs_notvalid,
                    R.string.lt_dialog_mem_cs_noAddress);
            return false;
        }
        return true;
    }

    /**
     * Returns at the first selected item and returns false for an empty receipt. It decides
     * whether OK is enabled after the position chooser closes.
     */
    private boolean hasSelectedItems() {
        for (int i = 0; i < sale.getReceipt().getActiveItems().size(); i++) {
            ReceiptItem item = sale.getReceipt().getActiveItems().get(i);
            AmountState state = (AmountState) item.getAttached();
            if (state.isEnabled())
                return true;
        }
        return false;
    }

    /**
     * Commits the picked customer and offers a VAT status or bank-account refresh when one is
     * needed. It then toggles the buttons: for an invoice from a receipt with a customer NIP the
     * KSeF button is enabled and the position chooser disabled, otherwise the reverse. If reading
     * the name throws, for example on a null customer, the client text is cleared.
     */
    private void applyCustomer() {
        customer = selectedCustomer;
        fetchVatPayer(false);
        if (canValidateKsef()){
            validateKsefButton.setEnabled(true);
            choosePositionsButton.setEnabled(false);
        } else {
            validateKsefButton.setEnabled(false);
            choosePositionsButton.setEnabled(true);
        }
        try {
            clientView.setText(customer.getName());
        } catch (Exception e) {
            clientView.setText("");
        }
    }

    /**
     * Walks the selected items once and splits their gross values into ordinary goods, v01
     * packages and DRS packages. invoiceTotal receives the two package sums. Example: selected
     * goods 100.00, a 0.50 package and a 1.00 DRS item give value 101.50, without packages 100.00,
     * and invoiceTotal 1.50. OK is enabled only if at least one item is selected.
     */
    private void updateTotals(){
        Decimal value = Amounts.ZERO;
        invoiceTotal = value;
        Decimal valueWithoutPackages = value,
                packagesTotal = value,
                packagesDrs = value;
        boolean hasItems = false;

        for (ReceiptItem item : sale.getReceipt().getActiveItems()) {
            AmountState selected = (AmountState) item.getAttached();
            if (selected.isEnabled()) {
                if (item.getProductInfo().getProductType() == ProductType.v01_PACKAGE) {
                    packagesTotal = packagesTotal.add2(item.getTotalBrutto());
                    invoiceTotal = invoiceTotal.add2(item.getTotalBrutto());
                }
                else
                if (item.getProductInfo().getProductType() != ProductType.v10_PACKAGE_DRS){
                    valueWithoutPackages = valueWithoutPackages.add2(item.getTotalBrutto());
                }
                else{
                    packagesDrs = packagesDrs.add2(item.getTotalBrutto());
                    invoiceTotal = invoiceTotal.add2(item.getTotalBrutto());
                }

                value = value.add2(item.getTotalBrutto());
                hasItems = true;
            }
        }

        // The overall value is shown without its sign; the other figures keep theirs.
        // packagesTotalView shows the combined package sum and packagesReturnView shows the v01
        // sum alone.
        valueView.setText(value.abs().format("0.00"));
        valueWithoutPackagesView.setText(valueWithoutPackages.format("0.00"));
        packagesTotalView.setText(invoiceTotal.format("0.00"));
        packagesReturnView.setText(packagesTotal.format("0.00"));
        packagesDrsView.setText(packagesDrs.format("0.00"));

        okButton.setEnabled(hasItems);
    }

    /**
     * True only for invoice-from-receipt with a current customer whose NIP is non-empty. A failure
     * while reading the NIP is logged and the result is false.
     */
    private boolean canValidateKsef(){
        if (!documentType.isOneOf(PosDatabase.DocumentType.dtInvoiceFromReceipt)){
            return false;
        } else {
            try {
                if (customer != null && !customer.getNip().isEmpty())
                    return true;
            } catch (Throwable e) {
                AppContext.getLogger().log(Level.SEVERE, e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * @return true if the receipt may be processed as per the invoice-issuing rules
     */
    private boolean checkReceiptBlock() {

        try {
            Decimal limit = Amounts.parse("450");
            String strSetting = TAppAndroPos.getInstance()
                    .getSettings()
                    .readStringOr("Basic",
                            "BlockInvoiceToReceiptToValue",
                            "1");

            int settingValue = StringUtils.parseIntOr(strSetting, 0);

            boolean selectedBelowLimit = sumSelectedItems().compareTo2(limit) <= 0;

            if (settingValue == 1) {
                if (selectedBelowLimit) {

                    // The question is asked on a separate thread. The method returns false at
                    // once, so this OK press ends there.
                    Thread t = new Thread(new Runnable() {
                        private void setValueBlockOverride(){
                            valueBlockOverridden = true;
                            resetBusy();
                            // resetBusy must come before onOk, because onOk proceeds only when its
                            // own increment makes the guard exactly 1.
                            onOk();
                        }

                        @Override
                        public void run(){
                            if (AppContext.getAlerts().askQuestion(getActivity(),
                                    R.string.dlg_issueInvoice_blockInvoiceToReceiptToValueTitle,
                                    R.string.dlg_issueInvoice_blockInvoiceToReceiptToValueQuestion,
                                    false) == DialogResult.YES){

                                // A YES answer is applied on the UI thread, which sets the
                                // override and enters onOk again. onOk then creates a Handler
                                // bound to the UI looper.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run(){
                                        setValueBlockOverride();
                                    }
                                });
                            }
                        }
                    });

                    t.start();

                    return false;
                }

                return true;
            } else if (settingValue == 2) {
                //pokaż tylko ostrzeżenie
                if (selectedBelowLimit) {
                    AppContext.getAlerts().showWarningWithTitle(getActivity(),
                            R.string.dlg_issueInvoice_blockInvoiceToReceiptToValueTitle,
                            R.string.dlg_issueInvoice_blockInvoiceToReceiptToValueDescription);
                    return false;
                }

                return true;
            }

        }
        catch (Throwable e){
            AppContext.getLogger().log(Level.SEVERE, e.getMessage(), e);
        }

        return(true);
    }

    /**
     * Shows the VAT payer check dialog or offers to update the payer data in a separate thread
     */
    private void fetchVatPayer(boolean showCheckDialog) {
        if (customer != null) {

            if (showCheckDialog){
                Bundle checkVatPayerDialogArgs = new Bundle();
                checkVatPayerDialogArgs.putString("nip", customer.getNip());
                checkVatPayerDialogArgs.putInt("cstId", customer.getId());
                CheckVatPayerDialog checkVatPayerDialog = new CheckVatPayerDialog();
                checkVatPayerDialog.setArguments(checkVatPayerDialogArgs);
                checkVatPayerDialog.show(getParentFragmentManager(), "");

            } else {
                Runnable task;
                if (customer.getVatStatus() != KasResponse.VatStatus.Czynny) {
                    task = new Runnable() {
                        @Override
                        public void run() {
                            DialogResult result = AppContext.getAlerts().askQuestion(getActivity(), R.string.dlg_invoice_vatPayerData,
                                    R.string.dlg_invoice_doYouWantToUpdateVatPayerStatus, false);
                            if (result == DialogResult.YES)
                                new VatPayerFetchTask(InvoiceIssueDialog.this).execute(customer.getNip());
                        }
                    };
                } else if (customer.getBankAccount() == null || customer.getBankAccount().isEmpty()) {
                    task = new Runnable() {
                        @Override
                        public void run() {
                            DialogResult result = AppContext.getAlerts().askQuestion(getActivity(), R.string.dlg_invoice_vatPayerData,
                                    R.string.dlg_invoice_doYouWantToUpdateVatPayerAccount, false);
                            if (result == DialogResult.YES) {
                                new VatPayerFetchTask(InvoiceIssueDialog.this).execute(customer.getNip());
                            }
                        }
                    };
                } else {
                    return;
                }
                Thread thread = new Thread(task);
                thread.start();
            }



        }
    }

    /**
     * Sums selected v01 package items into sold (positive gross) and returned (negative gross)
     * totals; items of zero value count in neither. The keys are written only when a selected
     * package exists, so otherwise the map is empty. Example: packages of 0.50, 0.50 and −1.00
     * give PackagesSold 1.00 and PackagesReturned −1.00.
     */
    public HashMap<String, Decimal> collectPackageCounts(){

        Decimal packagesSold = Amounts.ZERO;
        Decimal packagesReturn = Amounts.ZERO;

        HashMap<String, Decimal> result = new HashMap<>();

        for (ReceiptItem item : sale.getReceipt().getActiveItems()) {
            AmountState selected = (AmountState) item.getAttached();
            if (selected.isEnabled()) {
                if (item.getProductInfo().getProductType() == ProductType.v01_PACKAGE) {
                    if (item.getTotalBrutto().isPositive()) {
                        packagesSold = packagesSold.add2(item.getTotalBrutto());
                    } else if (item.getTotalBrutto().isNegative()) {
                        packagesReturn = packagesReturn.add2(item.getTotalBrutto());
                    }

                    result.put("PackagesSold", packagesSold);
                    result.put("PackagesReturned", packagesReturn);
                }
            }
        }

        return result;
    }

    /**
     * Same split as collectPackageCounts, applied to DRS package items and stored under the same
     * keys.
     */
    public HashMap<String, Decimal> collectDrsPackageCounts(){

        Decimal packagesSold = Amounts.ZERO;
        Decimal packagesReturn = Amounts.ZERO;

        HashMap<String, Decimal> result = new HashMap<>();

        for (int i = 0; i < sale.getReceipt().getActiveItems().size(); i++) {
            ReceiptItem item = sale.getReceipt().getActiveItems().get(i);
            AmountState selected = (AmountState) item.getAttached();
            if (selected.isEnabled()) {
                if (item.getProductInfo().getProductType() == ProductType.v10_PACKAGE_DRS) {
                    if (item.getTotalBrutto().isPositive()) {
                        packagesSold = packagesSold.add2(item.getTotalBrutto());
                    } else if (item.getTotalBrutto().isNegative()) {
                        packagesReturn = packagesReturn.add2(item.getTotalBrutto());
                    }

                    result.put("PackagesSold", packagesSold);
                    result.put("PackagesReturned", packagesReturn);
                }
            }
        }

        return result;
    }

    public String getComment() {
        return commentField.getText().toString();
    }

    /**
     * Pairs the receipt's active items with the editor's items by index, so it relies on both
     * lists having the same order and length.
     */
    public List<ReceiptEditorItem> getSelectedItems(){
        List<ReceiptEditorItem> selection = new ArrayList<>();
        for (int i = 0; i < sale.getReceipt().getActiveItems().size(); i++) {
            AmountState selected = (AmountState) sale.getReceipt().getActiveItems().get(i).getAttached();
            if (selected.isEnabled()) {
                selection.add(sale.getItem(i));
            }
        }
        return selection;
    }

    public Customer getSelectedCustomer() {
        return selectedCustomer;
    }

    public boolean isCommentSelected() {
        return commentSelected;
    }

    public ReceiptEditor getSale(){
        return sale;
    }


    /**
     * Returns the displayed text. For receipt-based types this is the source start time in
     * yyyy-MM-dd HH:mm; for plain invoices this class does not fill it.
     */
    public String getInvoiceDate(){
        return dateView.getText().toString();
    }

    /**
     * Reads the separate receipt number view when the layout has one, otherwise the receipt label
     * view that onCreateDialog falls back to.
     */
    public String getReceiptNo(){
        return receiptNoView.getText().toString();
    }

    /**
     * Cancelling a plain invoice turns the shared editor back into a receipt before the base class
     * closes the dialog, so the sale can continue as a receipt. The other types close without
     * changing the editor's type.
     */
    @Override
    protected void onCancelClick() {
        if (documentType == PosDatabase.DocumentType.dtInvoice){
            try {
                sale.setDocumentType(PosDatabase.DocumentType.dtReceipt);
            } catch (Exception e){
                AppContext.getAlerts().showException(getActivity(), getString(R.string.alertUi_error), e.getMessage(), e);
            }
        }

        super.onCancelClick();
    }

    public Customer getTaxPayer(){
        return taxPayer;
    }

    @Override
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds all dialog state in one pass. The order matters: selection markers must exist
        // before freezing and preselecting, views must be found before setCustomerById updates
        // them, and totals are computed last.
        Dialog result = super.onCreateDialog(savedInstanceState);

        if (sale == null) {
            try {
                sale = new ReceiptEditor(getActivity(), TAppAndroPos.getInstance().getDatabase(),
                        documentType, TAppAndroPos.getLoyaltySessions());
                sale.createInvoiceFromReceipt(sourceSale, documentType);
            } catch (Exception e) {
                AppContext.getAlerts().showException(getActivity(), getString(R.string.alertUi_error),
                        e.getMessage(), e);
            }
        }

        Receipt receipt = sale.getReceipt();
        boolean selectableItem;
        // Returns and corrections start with nothing selected, so the operator picks what to
        // return. Invoices start with every item selected.
        PosDatabase.DocumentType type = documentType;
        if (type == PosDatabase.DocumentType.dtReturnToReceipt ||
                type == PosDatabase.DocumentType.dtInvoiceCorrection) {
            selectableItem = false;
        } else {
            selectableItem = true;
        }

        for (ReceiptItem item : receipt.getActiveItems()) {
            // Every item gets a new marker with its full quantity, which overwrites any marker
            // left from an earlier dialog on the same receipt.
            AmountState attached = new AmountState(item.getQuantity(), selectableItem);

            //przy zwrocie i korekcie zablokuj opakowania, ktore nie byly zwrotami
            if (type == PosDatabase.DocumentType.dtReturnToReceipt || type == PosDatabase.DocumentType.dtInvoiceCorrection){
                // On returns and corrections, package items that are not themselves returns are
                // frozen.
                if (item.getProductInfo().getProductType().isPackage() && !item.isReturned()){
                    attached.setFrozen(true);
                }
            }
            item.setAttached(attached);
        }

        //pozycje ujete juz w powiazanych dokumentach zablokuj
        Set<String> commentNames = new HashSet<>();
        List<String> printedInfo = new ArrayList<>();
        if (type == PosDatabase.DocumentType.dtInvoiceFromReceipt ||
                type == PosDatabase.DocumentType.dtReturnToReceipt ||
                type == PosDatabase.DocumentType.dtInvoiceCorrection) {
            try {
                // Reads the relation of the document type itself. For invoice-from-receipt the
                // refund relation is read as well, and for return-to-receipt the invoice relation;
                // corrections read only their own. Database errors are shown and leave the items
                // unfrozen.
                PosDatabase.DocumentRelationType relType = type.getRelation();

                if (relType != null) {
                    collectReceiptComments(commentNames, printedInfo, relType, sourceSale.getDecimals(), sourceSale.getNumber());
                }

                PosDatabase.DocumentRelationType refundRelated = null;
                if (type ==PosDatabase.DocumentType.dtInvoiceFromReceipt) {
                    refundRelated = PosDatabase.DocumentRelationType.rtr02_refundToReciept;
                } else if(type == PosDatabase.DocumentType.dtReturnToReceipt){
                    refundRelated = PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt;
                }

                if (refundRelated != null) {
                    collectReceiptComments(commentNames, printedInfo, refundRelated, sourceSale.getDecimals(), sourceSale.getNumber());
                }

                // Items whose related-info text exactly equals one of the collected names are
                // frozen.
                if (!commentNames.isEmpty()) {
                    for (ReceiptItem item : sale.getReceipt().getActiveItems()) {
                        if (commentNames.contains(item.getItemRelatedInfo())) {
                            AmountState amount = (AmountState) item.getAttached();
                            amount.setFrozen(true);
                        }
                    }
                }
            } catch (DatabaseException e) {
                AppContext.getAlerts().showException(getActivity(), getString(R.string.alertUi_error),
                        e.getMessage(), e);
            }
        }

        //jesli do wyboru jest tylko jedna pozycja - zaznacz ja
        boolean isSomethingToPick;
        // isSomethingToPick is false only when there are no unfrozen items. When exactly one
        // unfrozen item exists it is selected. With two or more, the loop clears the candidate and
        // leaves the selection as set above.
        if (type == PosDatabase.DocumentType.dtInvoiceFromReceipt ||
                type == PosDatabase.DocumentType.dtReturnToReceipt ||
                type == PosDatabase.DocumentType.dtInvoiceCorrection) {
            AmountState enabledState = null;
            isSomethingToPick = false;
            for (ReceiptItem item : receipt.getActiveItems()) {
                AmountState amount = (AmountState) item.getAttached();
                if (amount.isFrozen()) {
                    continue;
                }
                isSomethingToPick = true;
                if (enabledState != null) {
                    //wiecej niz jedna pozycja - nie zaznaczaj zadnej
                    enabledState = null;
                    break;
                }
                enabledState = amount;
            }
            if (enabledState != null) {
                enabledState.setEnabled(true);
            }
        } else {
            isSomethingToPick = true;
        }

        //liczba dostepnych typow gastro i cateringu
        int countGastro = 0, countCatering;
        // On a database error gastroTypes is null and both counts stay 0, so both type checkboxes
        // are disabled and only the normal type remains.
        try {
            PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
            gastroTypes = db.getGastroTransitionList();
            countGastro = gastroTypes.getGastroTransitions().size();
            countCatering = gastroTypes.getCateringTransitions().size();
        } catch (DatabaseException e) {
            gastroTypes = null;
            countCatering = 0;
        }

        //disable unavailable options
        View gastroFiscalTypes = contentView.findViewById(R.id.dlg_issueInvoice_lvGastroCheckboxes);
        // The gastro/catering row is shown only for invoice-from-receipt with at least one
        // transition type available.
        if (documentType != PosDatabase.DocumentType.dtInvoiceFromReceipt || (countGastro + countCatering) == 0) {
            gastroFiscalTypes.setVisibility(View.GONE);
        }

        LinearLayout header = (LinearLayout) contentView.findViewById(R.id.title_template);

        if (header != null) {
            int height = (int) AndroidUtils.dpToPx(45.0F);
            header.setMinimumHeight(height);
        }

        normCheck = (CheckBox) contentView.findViewById(R.id.dlg_issueInvoice_cbFvNorm);
        gastroCheck = (CheckBox) contentView.findViewById(R.id.dlg_issueInvoice_cbFvGastro);
        cateringCheck = (CheckBox) contentView.findViewById(R.id.dlg_issueInvoice_cbFvCather);

        if (countGastro == 0) {
            gastroCheck.setEnabled(false);
        }

        if (countCatering == 0) {
            cateringCheck.setEnabled(false);
        }

        //normalna na poczatek
        normCheck.setChecked(true);
        gastroCheck.setChecked(false);
        cateringCheck.setChecked(false);

        // One listener serves all three type checkboxes and keeps them mutually exclusive. It is
        // attached after the initial checks so that those do not switch the order type.
        InvoiceTypeCheckListener normFiskalCheckListener = new InvoiceTypeCheckListener();
        normCheck.setOnCheckedChangeListener(normFiskalCheckListener);
        gastroCheck.setOnCheckedChangeListener(normFiskalCheckListener);
        cateringCheck.setOnCheckedChangeListener(normFiskalCheckListener);

        //pozwol wybrac komentarz z listy komentarzy stalych zeby przyspieszyc wybor
        View commentCheckboxes = contentView.findViewById(R.id.dlg_issueInvoice_lvComments);
        // The preset comment boxes appear only for plain invoices and invoices from receipts whose
        // receipt is flagged isVatMarkup. Their listener is attached only in that case, so
        // CommentPresetListener never runs with the fields unset.
        if (documentType != PosDatabase.DocumentType.dtInvoiceFromReceipt && documentType != PosDatabase.DocumentType.dtInvoice ||
                !sale.getReceipt().isVatMarkup()) {
            //tylko dla sprzedazy objetej VAT-MARZA
            commentCheckboxes.setVisibility(View.GONE);
        } else {
            commentCheckboxes.setVisibility(View.VISIBLE);

            commentCheck1 = (CheckBox) contentView.findViewById(R.id.dlg_issueInvoice_cbCom1);
            commentCheck2 = (CheckBox) contentView.findViewById(R.id.dlg_issueInvoice_cbCom2);
            commentCheck3 = (CheckBox) contentView.findViewById(R.id.dlg_issueInvoice_cbCom3);
            commentCheck4 = (CheckBox) contentView.findViewById(R.id.dlg_issueInvoice_cbCom4);

            CommentPresetListener commentPresetListener = new CommentPresetListener();
            commentCheck1.setOnCheckedChangeListener(commentPresetListener);
            commentCheck2.setOnCheckedChangeListener(commentPresetListener);
            commentCheck3.setOnCheckedChangeListener(commentPresetListener);
            commentCheck4.setOnCheckedChangeListener(commentPresetListener);
        }

        itemsList = (ListView) contentView.findViewById(R.id.lt_issueInvoice_lvItems);
        // The adapter shows buildItemList's rows, in which a v06_MELVILIX item is replaced by its
        // order lines. Those child rows carry their own AmountState, separate from the receipt
        // items.
        itemAdapter = new InvoiceItemAdapter(getActivity(), buildItemList(sale.getReceipt()));
        itemsList.setAdapter(itemAdapter);

        //brak towarów na paragonie
        itemsList.setEmptyView(contentView.findViewById(android.R.id.empty));
        // When the list can scroll, the parent is told not to intercept the touch, so the list
        // scrolls inside the dialog instead of the dialog scrolling. This is the case when the
        // last row reaches past the bottom, the first row starts above the top, or not all rows
        // are attached. An exception, as with an empty list that has no child views, also claims
        // the touch. Returning false keeps normal list handling.
        itemsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    int lastItem = itemsList.getChildCount();
                    View lastView = itemsList.getChildAt(lastItem - 1);
                    boolean scrollingAvailable = (lastView.getBottom() > itemsList.getHeight()) ||
                            (itemsList.getChildAt(0).getTop() < 0) || itemsList.getChildCount() != itemsList.getCount();
                    if (scrollingAvailable) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                } catch (Exception e) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        // 340 is taken as raw pixels, since LayoutParams sizes are pixel values.
        if (TAppAndroPos.getInstance().getDeviceInfo().isCompact() && this.documentType == PosDatabase.DocumentType.dtInvoiceFromReceipt) {
            //W profilu compact ekran jest za mały. Zmniejsz trochę listę towarów
            itemsList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 340));
        }

        // Runs after the first layout. It records the laid-out height as listMaxHeight. When the
        // last row is visible and ends inside the list, the list shrinks to that row's bottom
        // edge; an empty list is collapsed to height 0.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (itemsList.getCount() > 0) {
                    int lastVisiblePosition = itemsList.getLastVisiblePosition();
                    listMaxHeight = itemsList.getHeight();
                    //zmniejsz liste jesli sporo miejsca
                    if (lastVisiblePosition == itemsList.getCount() - 1) {
                        View lastView = itemsList.getChildAt(lastVisiblePosition);
                        if (lastView.getBottom() <= itemsList.getHeight()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ViewGroup.LayoutParams params = itemsList.getLayoutParams();
                                    params.height = itemsList.getChildAt(lastVisiblePosition).getBottom();
                                    itemsList.setLayoutParams(params);
                                    itemsList.requestLayout();
                                }
                            });
                        }
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams params = itemsList.getLayoutParams();
                            params.height = 0;
                            itemsList.setLayoutParams(params);
                            itemsList.requestLayout();
                        }
                    });
                }
            }
        };

        itemsList.post(task);

        dateView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvDate1);

        operatorView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvOperator);
        valueView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvValue);
        clientView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvClient);
        taxPayerView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvTaxPayer);
        receiptView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvRcpt);
        receipt2View = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvRcpt2);
        commentField = (EditText) contentView.findViewById(R.id.et_issueInvoice_comment);
        Button buttonChooseClient = (Button) contentView.findViewById(R.id.dlg_issueInvoice_btnChooseClient);
        Button buttonChooseTaxPayer = (Button) contentView.findViewById(R.id.dlg_issueInvoice_btnChooseTaxPayer);
        Button buttonCheckVatPayer = (Button) contentView.findViewById(R.id.dlg_issueInvoice_btnCheckVatPayer);
        choosePositionsButton = (Button) contentView.findViewById(R.id.dlg_issueInvoice_btnChoosePositions);
        TextView itemListLabel = (TextView) contentView.findViewById(R.id.dlg_issueInvoice_tvItemsCaption);
        okButton = (Button) contentView.findViewById(R.id.dlg_mem_btnOk);
        TextView dateViewLabel = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvRcptTitle);
        receiptNoView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvRcptNo);
        if (receiptNoView == null)
            receiptNoView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvRcpt);
        TextView commentLabel = (TextView) contentView.findViewById(R.id.et_issueInvoice_commentTitle);
        validateKsefButton = (Button) contentView.findViewById(R.id.dlg_issueInvoice_validateInKsef);
        packagesTotalView =  (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvTotalPackagesValue);
        packagesReturnView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvReturnPackagesValue);
        packagesDrsView =  (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvDrsPackagesValue);

        valueWithoutPackagesView =  (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvValueWithoutPackages);

        // For invoice-from-receipt the KSeF button is shown. When KSeF is configured and
        // canValidateKsef holds, the button is enabled and position choosing is disabled;
        // otherwise only the KSeF button is disabled.
        switch (type) {
            case dtInvoiceFromReceipt: {
                itemListLabel.setText(R.string.dlg_invoice_items);
                if (validateKsefButton != null){
                    validateKsefButton.setVisibility(View.VISIBLE);

                    if (TAppAndroPos.getInstance().checkKsefConfig() && canValidateKsef()){
                        choosePositionsButton.setEnabled(false);
                        validateKsefButton.setEnabled(true);
                    } else {
                        validateKsefButton.setEnabled(false);
                    }
                }

                contentView.findViewById(R.id.lt_products_and_packages).setVisibility(View.VISIBLE);
            }
            break;

            case dtReturnToReceipt:
                itemListLabel.setText(R.string.dlg_invoice_items_zw);
            break;

            default:
                itemListLabel.setText(R.string.dlg_invoice_items);
        }

        // getFlags supplies a string resource id, which is used as the comment label.
        commentLabel.setText(getString(documentType.getFlags()) + ":");
        valueView.setText(sale.getReceipt().getNormalSum().abs().format("0.00"));

        // Applies the customer stored on the receipt through the same checks as a manual pick. An
        // id of 0 or less leaves customer unset.
        setCustomerById(sale.getReceipt().getCustomerId());

        //numer dokumentu uzupelniony zerami do 6 cyfr
        String docNo = "F" + StringUtils.padLeft(String.valueOf(sourceSale.getPrintCopies()), 6, '0');

        // Receipt-based types show the source label, number, start time and operator. Returns also
        // hide all customer controls. Corrections hide the customer, tax payer and VAT buttons.
        // Plain invoices hide the receipt, date and operator rows and the position chooser.
        switch (type) {
            case dtInvoiceFromReceipt: {
                itemListLabel.setText(R.string.dlg_invoice_items);
                receiptView.setText(String.valueOf(sourceSale.getLabel()));
                receipt2View.setText(docNo);
                dateView.setText(sourceSale.getStartTime().format("yyyy-MM-dd HH:mm"));
                dateViewLabel.setText(R.string.dlg_invoice_relatedRcpt);
                showReceipt(sourceSale.getOperatorId());
                buttonChooseClient.setVisibility(View.VISIBLE);
                buttonChooseTaxPayer.setVisibility(View.VISIBLE);

                if (receiptNoView != null)
                    receiptNoView.setVisibility(View.VISIBLE);
            }
            break;

            case dtReturnToReceipt:

                itemListLabel.setText(R.string.dlg_invoice_items_zw);
                receiptView.setText(String.valueOf(sourceSale.getLabel()));
                receipt2View.setText(docNo);
                dateView.setText(sourceSale.getStartTime().format("yyyy-MM-dd HH:mm"));
                dateViewLabel.setText(R.string.dlg_invoice_relatedRcpt);
                showReceipt(sourceSale.getOperatorId());

                //Wystawiajac zwrot do paragonu nie ma mozliwosci podania klienta
                View customerView = contentView.findViewById(R.id.ll_customer);
                customerView.setVisibility(View.GONE);
                buttonChooseClient.setVisibility(View.GONE);
                buttonChooseTaxPayer.setVisibility(View.GONE);
                buttonCheckVatPayer.setVisibility(View.GONE);

                if (receiptNoView != null)
                    receiptNoView.setVisibility(View.VISIBLE);

                break;

            case dtInvoiceCorrection:

                itemListLabel.setText(R.string.dlg_invoice_items_fk);
                receiptView.setText(String.valueOf(sourceSale.getLabel()));
                receipt2View.setText(docNo);
                dateView.setText(sourceSale.getStartTime().format("yyyy-MM-dd HH:mm"));
                dateViewLabel.setText(R.string.dlg_invoice_relatedInvoice);
                showReceipt(sourceSale.getOperatorId());
                buttonChooseClient.setVisibility(View.GONE);
                buttonChooseTaxPayer.setVisibility(View.GONE);
                buttonCheckVatPayer.setVisibility(View.GONE);

                if (receiptNoView != null)
                    receiptNoView.setVisibility(View.VISIBLE);

                break;

            case dtInvoice: {
                itemListLabel.setText(R.string.dlg_invoice_items);
                View receiptRow = contentView.findViewById(R.id.ll_rcptno);
                View dateTimelRow = contentView.findViewById(R.id.ll_datetime);
                View operatorRow = contentView.findViewById(R.id.ll_operator);
                dateTimelRow.setVisibility(View.GONE);
                receiptRow.setVisibility(View.GONE);
                operatorRow.setVisibility(View.GONE);
                buttonChooseClient.setVisibility(View.VISIBLE);
                buttonChooseTaxPayer.setVisibility(View.VISIBLE);
                buttonCheckVatPayer.setVisibility(View.VISIBLE);
                choosePositionsButton.setVisibility(View.GONE);
            }
            break;
        }


        // With NIP verification on, a customer whose normalized NIP equals the receipt's cannot be
        // replaced. The receipt's NIP is taken from getTypeName, but only when its tax id type is
        // id01_Nip.
        if (TAppAndroPos.getInstance().isInvoiceNipVerifyRequired()){
            String sourceNip = "";
            if (sourceSale.getTaxIdType() == PosDatabase.TaxIdType.id01_Nip)
                    sourceNip = sourceSale.getTypeName();

            if (customer != null && !sourceNip.isEmpty()){
                //klient z NIP-em zgodnym z paragonem - zablokuj zmiane klienta
                if (StringUtils.normalizeNip(customer.getNip()).equals(StringUtils.normalizeNip(sourceNip))){
                    buttonChooseClient.setEnabled(false);
                }
            }
        }

        buttonChooseClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseCustomer();
            }
        });

        buttonChooseTaxPayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTaxPayer();
            }
        });

        buttonCheckVatPayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVatPayer();
            }
        });

        //choose positions

        choosePositionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receipts paid with more than one real payment cannot have positions chosen,
                // because prepareCorrectionPositions rebuilds a single main payment.
                if (multiplePayments){
                    AppContext.getAlerts().showInfo(getActivity(), R.string.dlg_issueInvoice_manyPayments);
                } else {
                    showManyPaymentsDialog();
                }
            }
        });

        if (validateKsefButton != null){
            validateKsefButton.setOnClickListener(view -> validateInKsef(view));
        }


        //set comment, for example for return to receipt
        String editorComment = sourceSale.getCustomerName();
        String editorNotes = sourceSale.getDocumentText();

        if (!editorComment.isEmpty()) {
            commentField.setText(editorComment);
            commentChanged = true;
        }

        if (!editorNotes.isEmpty()) {
            commentField.setText(editorNotes);
            commentChanged = true;
        }

        // Opens the phrase keyboard for pWZPhrase with the current text. Accepting writes the text
        // back and marks it changed. Dismissing, failing, or having no activity releases the
        // guard.
        commentField.setOnClickListener(new View.OnClickListener() {

            private void resetCounter(DialogInterface dialogInterface){
                busyCounter = 0;
            }

            @Override
            public void onClick(View v) {
                if (++busyCounter != 1)
                    return;

                final String message = getString(R.string.dlg_invoice_comment_title);            // prompt text
                final String helperText = getString(R.string.dlg_invoice_comment_hint);    // helper text

                final String curText = commentField.getText().toString();
                ResultCallback callback = new ResultCallback() {
                    @Override
                    public void onSuccess(Object value) {
                        commentField.setText((String)value);
                        commentChanged = true;
                        busyCounter = 0;
                        AppContext.getLogger().log(Level.INFO,
                                "Zaakceptowano komentarz w edytorze faktury: " + (String)value);
                    }

                    @Override
                    public void onFailure(Object value) {
                        busyCounter = 0;
                    }
                };

                KbdDialogFragment editDialog = new PhraseDialog(Phrase.PhraseType.pWZPhrase, message,
                        curText, helperText, dialogInterface -> resetCounter(dialogInterface), callback, true);
                if (getActivity() != null)
                    editDialog.show(getActivity().getSupportFragmentManager(), "");
                else
                    busyCounter = 0;
            }
        });

        // Example: a 100.00 card payment plus a change-only entry with value 0 and change 5.00
        // count as one real payment, so multiplePayments is false. A card payment and a cash
        // payment count as two.
        if (documentType == PosDatabase.DocumentType.dtInvoiceFromReceipt){
            multiplePayments = true;

            if (sourceSale.getPayments().size() == 1) {
                multiplePayments = false;
            } else {
                int excludeChangePayments = 0;
                for (ReceiptPayment paymentToCheck : sourceSale.getPayments()) {
                    if (!paymentToCheck.getChange().isZero() && paymentToCheck.getValue().isZero())
                        continue;
                    ++excludeChangePayments;
                }

                if (excludeChangePayments == 1) {
                    multiplePayments = false;
                } else {
                    multiplePayments = true;
                }
            }
        }

        //podsumowanie zaznaczonych pozycji
        if (documentType.isOneOf(PosDatabase.DocumentType.dtInvoiceFromReceipt)) {
            updateTotals();
        }
        else
        if(documentType == PosDatabase.DocumentType.dtReturnToReceipt ||
                documentType == PosDatabase.DocumentType.dtInvoiceCorrection){
            Decimal value = Amounts.ZERO;
            boolean hasItems = false;
            for (ReceiptItem item : sale.getReceipt().getActiveItems()) {
                AmountState selected = (AmountState) item.getAttached();
                if (selected.isEnabled()) {
                    value = value.add2(item.getTotalBrutto());
                    hasItems = true;
                }
            }
            valueView.setText(value.abs().format("0.00"));
            okButton.setEnabled(hasItems);
        }

        //brak pozycji do wyboru - pokaz informacje
        if (!isSomethingToPick){
            String[] receiptNames = new String[printedInfo.size()];
            receiptNames = printedInfo.toArray(receiptNames);
            String infoTitle = getString(R.string.alertUi_info);
            String infoText = getString(R.string.dlg_invoice_noItemsToSelect, StringUtils.join("\n", receiptNames));
            AppContext.getAlerts().showInfoDialog(getActivity(), infoTitle, infoText);
        }

        // The KSeF service is initialised only when it is missing and the configuration check
        // passes.
        if (TAppAndroPos.getInstance().getKsefService() == null){
            if (TAppAndroPos.getInstance().checkKsefConfig())
                TAppAndroPos.getInstance().ensureKsefInit();
        }

        return result;
    }

    @Override
    protected void onOk() {

        if(++busyCounter == 1) {

            startSubmit();

            try {
                //prog wartosci faktury do paragonu
                if (!canIssue()){
                    return;
                }

                // The first OK on an invoice eligible for KSeF shows the warning and stops. This
                // happens only while isCommentSelected is false and skipKsefCount is below 1.
                if (canValidateKsef() && TAppAndroPos.getInstance().checkKsefConfig() && !isCommentSelected() && (skipKsefCount < 1)){
                    getActivity().runOnUiThread(()->showNoValidationWarning());
                    return;
                }

                if (   documentType == PosDatabase.DocumentType.dtInvoiceFromReceipt
                        || documentType == PosDatabase.DocumentType.dtReturnToReceipt
                        || documentType == PosDatabase.DocumentType.dtInvoiceCorrection) {

                    // Unselected items are cancelled in the editor itself, one at a time. A
                    // DocumentException is logged, recorded as an interrupted submit and rethrown
                    // to the outer handler.
                    for (ReceiptItem item : sale.getReceipt().getActiveItems()) {
                        AmountState state = (AmountState) item.getAttached();
                        try {
                            if (!state.isEnabled()) {
                                sale.cancelItem(item.getUuid(), false);
                            }
                        } catch (DocumentException e) {
                            AppContext.getLogger().log(Level.SEVERE, e.getMessage(), e);
                            cancelSubmit();
                            throw e;
                        }
                    }
                    // the totals without the cancelled items (the payments below are built from them)
                    sale.getReceipt().recalculateTotals();

                    int itemsLeft = sale.getReceipt().getActiveItems().size();
                    // When no items remain, the editor is rebuilt from the source receipt so that
                    // the dialog can be used again, and an error explains that no positions were
                    // chosen.
                    if (itemsLeft == 0) {
                        cancelSubmit();
                        resetBusy();

                        try {
                            sale = new ReceiptEditor(getActivity(), TAppAndroPos.getInstance().getDatabase(),
                                    documentType, TAppAndroPos.getLoyaltySessions());
                            sale.createInvoiceFromReceipt(sourceSale, documentType);
                        } catch (Exception e) {
                            AppContext.getAlerts().showException(getActivity(), getString(R.string.alertUi_error),
                                    e.getMessage(), e);
                        }
                        String message = getString(R.string.dlg_issueInvoice_noPositions);
                        AppContext.getAlerts().showErrorDialog(getActivity(), getString(R.string.alertUi_error), message);
                        return;
                    }

                    switch (documentType) {
                        case dtInvoiceFromReceipt: {
                            if (!prepareCorrectionPositions()) {
                                cancelSubmit();
                                return;
                            }
                        }
                        break;

                        case dtReturnToReceipt:
                        case dtInvoiceCorrection:{
                            setCashPayment();
                        }
                        break;
                    }
                }

                sale.setDocumentType(documentType);

                //note comment text for receipt
                if (commentChanged) {
                    String comment = commentField.getText().toString();
                    saveComment(comment);
                }

                if (customer != null){
                    sale.setCustomerId(customer.getId());

                    if (!StringUtils.isBlank(customer.getNip())){
                        sale.setTaxId(PosDatabase.TaxIdType.id01_Nip, customer.getNip());
                    }
                }

                // namedInvoiceRequested is set only for a customer without NIP, so the branch
                // above did not set a NIP. This sets the tax id type to none with an empty value.
                if (namedInvoiceRequested){
                    sale.setTaxId(PosDatabase.TaxIdType.id00_None, "");
                }

                // For invoice-from-receipt, a customer id together with a non-empty tax id selects
                // the NIP kind of receipt type code; anything else selects the natural-person
                // kind.
                if (sale.getDocumentKind().isOneOf(PosDatabase.DocumentType.dtInvoiceFromReceipt)){
                    if (sale.getCustomerId() != 0 && !sale.getTaxId().isEmpty()){
                        sale.getReceipt().setReceiptTypeCode(ReceiptKind.rrkFakturaDoParagonuZNIP.getCode());
                    } else {
                        sale.getReceipt().setReceiptTypeCode(ReceiptKind.rrkDlaOsobyFizycznej.getCode());
                    }
                }

                if (taxPayer != null){
                    sale.setTaxPayerId(taxPayer.getId());
                }

                // The final checks run in this order. Invoices, invoices from receipts and
                // corrections need a customer. Plain invoices and invoices from receipts marked
                // VAT markup need an invoice comment. An exported plain invoice needs a shop
                // country. A failed check only shows a message.
                if ((sale.getDocumentKind() == PosDatabase.DocumentType.dtInvoiceFromReceipt ||
                        sale.getDocumentKind() == PosDatabase.DocumentType.dtInvoice ||
                        sale.getDocumentKind() == PosDatabase.DocumentType.dtInvoiceCorrection) && sale.getCustomerId() < 1) {
                    cancelSubmit();
                    resetBusy();
                    AppContext.getAlerts().showInfo(getActivity(), R.string.dlg_issueInvoice_chooseCustomer);
                    return;
                } else if ((sale.getDocumentKind() == PosDatabase.DocumentType.dtInvoiceFromReceipt
                        || sale.getDocumentKind() == PosDatabase.DocumentType.dtInvoice) && sale.getReceipt().isVatMarkup() &&
                            sale.getInvoiceComment().isEmpty()) {
                    //Fakturuj tylko gdy jest komentarz do faktury - wymog dla VAT MARZY
                    AppContext.getAlerts().showInfo(getActivity(),
                            R.string.dlg_issueInvoice_noCommentForVatMarkup);

                } else if (sale.getDocumentKind() == PosDatabase.DocumentType.dtInvoice && sale.getReceipt().isExported()
                        && TAppAndroPos.getInstance().getShopInfo().getCountry().isEmpty()) {
                    AppContext.getAlerts().showError(getActivity(), R.string.dlg_issueInvoice_noBankAccountForSplitPayment);
                } else
                {
                    // With NIP verification on, the customer's normalized NIP must equal the
                    // receipt's NIP, or an empty string when the receipt has none. A mismatch
                    // stops with an info message naming both.
                    if (sale.getDocumentKind() == PosDatabase.DocumentType.dtInvoiceFromReceipt &&
                            TAppAndroPos.getInstance().isInvoiceNipVerifyRequired()) {
                        String sourceNip = sourceSale.getTaxIdType() == PosDatabase.TaxIdType.id01_Nip ? sourceSale.getTypeName() : "";
                        String taxpayerNip = StringUtils.normalizeNip(this.customer.getNip());
                        String receiptNip = StringUtils.normalizeNip(sourceNip);
                        if (!taxpayerNip.equals(receiptNip)) {
                            String message = AppContext.getContext().getString(R.string.dlg_issueInvoice_incompatibleNIP,
                                    taxpayerNip, receiptNip);
                            String title = AppContext.getContext().getString(R.string.alertUi_info);
                            AppContext.getAlerts().showInfoDialog(getActivity(), title, message);
                            return;
                        }
                    }

                    if (sale.getDocumentKind() == PosDatabase.DocumentType.dtInvoiceFromReceipt ||
                            sale.getDocumentKind() == PosDatabase.DocumentType.dtReturnToReceipt ||
                            sale.getDocumentKind() == PosDatabase.DocumentType.dtInvoiceCorrection) {
                        printReceipt(sale);
                    } else if (sale.getDocumentKind() == PosDatabase.DocumentType.dtInvoice) {
                        startInvoicePayment(sale);
                    }
                }
            }catch (Exception e){
                AppContext.getAlerts().showException(getActivity(), getString(R.string.alertUi_error), e.getMessage(), e);
            } finally {
                // new Handler() binds to the calling thread's looper, so onOk has to run on a
                // thread with a looper, such as the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resetBusy();
                    }
                }, 2000);
            }
        }
    }

    /**
     * Releases the guard and redraws the rows every time the dialog becomes visible, for example
     * when coming back from the customer list activity.
     */
    @Override
    public void onStart() {
        resetBusy();
        itemAdapter.notifyDataSetChanged();
        super.onStart();
    }

    /**
     * Tells the sale activity, registered as cancelListener3 in the constructor, that the dialog
     * view is gone.
     */
    @Override
    public void onDestroyView() {
        if (cancelListener3 != null && cancelListener3 instanceof ActivitySale){
            ((ActivitySale)cancelListener3).onInvoiceDialogDismissed();
        }

        super.onDestroyView();
    }

    public void setSkipKsefCount(int skipKsefCount) {
        this.skipKsefCount = skipKsefCount;
    }

    /**
     * Opens InvoicePositionsDialog on the editor's receipt. The chooser edits the AmountState
     * markers, and ItemSelectionCallback applies them when it closes.
     */
    public void showManyPaymentsDialog(){
        ResultCallback resultCallback = new ItemSelectionCallback();
        InvoicePositionsDialog dialog = new InvoicePositionsDialog(sale.getReceipt(), resultCallback);
        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Walks the editor items by index. Where the chooser left a current quantity in an item's
     * AmountState, the editor quantity is changed to it; a rejected change is printed and skipped.
     * Then totals, the OK state, the rows and the list height are refreshed. A failure result
     * changes nothing.
     */
    private class ItemSelectionCallback implements ResultCallback{
        @Override
        public void onSuccess(Object value) {

            //ustaw ilosc sfakturowana dla kazdej z pozycji
            for (int i = 0; i < sale.getItemCount(); i++) {
                ReceiptEditorItem editorItem = sale.getItem(i);
                ReceiptItem item = editorItem.getItem();
                AmountState amount = (AmountState)item.getAttached();
                if (amount.getCurrent() != null) {
                    try {
                        sale.changeItemQuantity(editorItem.getUuid(), amount.getCurrent());
                    } catch (DocumentException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (documentType.isOneOf(PosDatabase.DocumentType.dtInvoiceFromReceipt)) {
                updateTotals();
            }else{
                valueView.setText(sumSelectedItems().abs().format("0.00"));
            }

            okButton.setEnabled(hasSelectedItems());
            itemAdapter.notifyDataSetChanged();
            resizeItemList();
        }

        @Override
        public void onFailure(Object value) {

        }
    }

    /**
     * Forwards completion and cancellation to the sale activity. On cancellation, a plain invoice
     * is also cancelled through onCancelClick, which turns the editor back into a receipt. This
     * happens only when the Rad3 service exists and Mplatform/SendInvoices is true.
     */
    private class InvoicePaymentListener implements TDialogReceiptPayment.PaymentListener{
        @Override
        public void onPaymentCompleted(ReceiptEditor sale) {
            ((ActivitySale)getActivity()).onPaymentCompleted(sale);
        }

        @Override
        public void onPaymentCancelled(ReceiptEditor sale) {
            ((ActivitySale)getActivity()).onPaymentCancelled(sale);

            PrefsStore prefsStore = TAppAndroPos.getInstance().getSettings();
            if(TAppAndroPos.getInstance().getRad3Service() != null
                    && prefsStore
                    .readBooleanOr(
                            "Mplatform",
                            "SendInvoices",
                            false) && sale.getDocumentKind() == PosDatabase.DocumentType.dtInvoice){
                onCancelClick();
            }
        }
    }

    /**
     * onAttach casts the activity to this interface, so attaching the dialog to an activity that
     * does not implement it throws ClassCastException.
     */
    public interface SaleRefreshCallback{
        void refreshSale();
    }

    /**
     * printReceipt starts this task on its own thread, and the task starts one more thread that
     * calls acceptReceipt. Before that, scaleRequired is set from canValidateKsef. In every
     * outcome, the finally block goes back to the UI thread to release the guard and the reporter
     * and to call dialog.dismiss() and dismiss(). It also closes the sale when isCloseAfterReceipt
     * is set.
     */
    private class ReceiptPrintTask implements Runnable{
        private final ProgressDialogReporter reporter;
        private ReceiptPrintTask(ProgressDialogReporter reporter){
            this.reporter = reporter;
        }

        @Override
        public void run(){

            try {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run(){
                        try {
                            if (sale.getDocumentKind() == PosDatabase.DocumentType.dtReturnToReceipt ||
                                    sale.getDocumentKind() == PosDatabase.DocumentType.dtInvoiceCorrection){

                                // Returns and corrections first show the dlg_invoice_cashExecInfo
                                // message.
                                AppContext.getAlerts().showInfo(getActivity(), R.string.dlg_invoice_cashExecInfo);
                            }

                            sale.setScaleRequired(canValidateKsef());
                            sale.acceptReceipt(reporter);

                            // host is cleared in onDetach, so this relies on the dialog still being
                            // attached when printing ends.
                            host.refreshSale();

                        }catch (Exception e){
                            resetBusy();
                            AppContext.getAlerts().showException(getActivity(),
                                                                 getString(R.string.alertUi_error),
                                                                 e.getMessage(),
                                                                 e);
                        } finally {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run(){
                                    resetBusy();
                                    reporter.release();
                                    dialog.dismiss();
                                    dismiss();

                                    if(TAppAndroPos.getInstance().isCloseAfterReceipt()){
                                        activitySale.closeSale();
                                    }
                                }
                            });
                        }
                    }
                });

                t.start();

            }catch (Throwable e){
                resetBusy();
                AppContext.getAlerts().showException(getActivity(), getString(R.string.alertUi_error),
                        e.getMessage(), e);
            }

        }
    }

    /**
     * Must run while the dialog is attached, because the progress dialog is built on host. The
     * reporter goes to acceptReceipt and is released by the print task's finally block.
     */
    void printReceipt(ReceiptEditor _sale) {

        sale = _sale;

        DelayedProgressDialog progress = new DelayedProgressDialog((Activity)host);
        progress.setTitle(R.string.dlg_invoice_invoicePrintingTitle);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.showDelayed((Activity)host);

        final ProgressDialogReporter reporter = new ProgressDialogReporter(progress, getActivity());

        ReceiptPrintTask printReceiptTask = new ReceiptPrintTask(reporter);

        (new Thread(printReceiptTask, "TDialogReceipt#TPrintRunnable")).start();
    }

    @Override
    public void onAttach(Activity activity) {
        // host is read from getActivity() before super.onAttach runs.
        this.host = (SaleRefreshCallback) getActivity();
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        this.host = null;
        super.onDetach();
    }

    @Override
    protected String getTitle() {
        return getString(TAppAndroPos.getInstance().describeDocument(documentType,
                0).nameResId);
    }

    /**
     * Loads the customer with loadDocumentHeader and rejects it when its address check fails. For
     * invoice-from-receipt without mandatory NIP verification, NIP rules follow. A NIP customer on
     * a receipt without NIP is refused. A customer without NIP on a NIP receipt needs a YES to a
     * named-invoice question. Differing normalized NIPs are refused. Otherwise applyCustomer
     * commits the pick. The guard is reset in every case.
     */
    public void setCustomerById(int customerId) {
        if (customerId <= 0) {
            return;
        }

        try {
            PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
            selectedCustomer = db.loadDocumentHeader(customerId,
                    TAppAndroPos.getInstance().isCloudClient());

            if (!checkCustomerValid(selectedCustomer)) {
                return;
            }

            if (documentType == PosDatabase.DocumentType.dtInvoiceFromReceipt && !TAppAndroPos.getInstance().isInvoiceNipVerifyRequired()){

                String sourceNip = "";
                if (sourceSale.getTaxIdType() == PosDatabase.TaxIdType.id01_Nip)
                    sourceNip = sourceSale.getTypeName();

                boolean sourcehasNip = !StringUtils.isBlank(sourceNip),
                        customerHasNip = !StringUtils.isBlank(selectedCustomer.getNip());


                namedInvoiceRequested = false;
                if (!sourcehasNip) {

                    if (customerHasNip){
                        AppContext.getAlerts().showInfo(getActivity(), R.string.dlg_issueInvoice_customerHasNipNoNipReceipt);
                        return;
                    }
                } else {

                    if (!customerHasNip){
                        Activity hostActivity = getActivity();

                        if (hostActivity == null){
                            return;
                        }

                        // The question blocks, so it is asked on a new thread. The answer is
                        // applied on the UI thread, because applyCustomer changes views. The
                        // method returns before the operator answers.
                        Runnable r = new Runnable() {
                            private void handleAnswer(DialogResult answer){
                                if(answer == DialogResult.YES){
                                    namedInvoiceRequested = true;
                                    applyCustomer();
                                }
                            }

                            @Override
                            public void run(){
                                DialogResult answer = AppContext.getAlerts()
                                        .askQuestion(hostActivity,
                                                R.string.alertUi_question,
                                                R.string.dlg_issueInvoice_namedInvoiceForNipReceipt,
                                                false);

                                hostActivity.runOnUiThread(()->handleAnswer(answer));
                            }
                        };

                        new Thread(r).start();

                        return;
                    }

                    String customerNip = StringUtils.normalizeNip(selectedCustomer.getNip());
                    String sourceNipNormalized = StringUtils.normalizeNip(sourceNip);

                    if (!customerNip.equals(sourceNipNormalized)){
                        String message = getString(R.string.dlg_issueInvoice_incompatibleNIP, customerNip, sourceNipNormalized);
                        String title = getString(R.string.alertUi_info);
                        AppContext.getAlerts().showInfoDialog(getActivity(), title, message);
                        return;
                    }
                }
            }

            applyCustomer();

        } catch (DatabaseException e) {
            AppContext.getAlerts().showException(getActivity(), getString(R.string.alertUi_error),
                    e.getMessage(), e);
        } finally {
            resetBusy();
        }
    }

    public void setCommentSelected(boolean commentSelected) {
        this.commentSelected = commentSelected;
    }

    /**
     * Ids of 0 or less are ignored. On success the tax payer row is made visible with the name; if
     * filling it fails the row is hidden again.
     */
    public void setTaxPayerById(int taxPayerId) {

        if (taxPayerId <= 0) {
            return;
        }

        Customer payer = taxPayer;
        try {
            PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
            payer = db.loadDocumentHeader(taxPayerId, false);
        } catch (DatabaseException e) {
            AppContext.getAlerts().showException(getActivity(), getString(R.string.alertUi_error),
                    e.getMessage(), e);
        } finally {
            resetBusy();
        }

        // When loading fails, the previous tax payer is checked again here. A payer that fails
        // the check is not kept.
        if (!checkCustomerValid(payer)) {
            return;
        }
        taxPayer = payer;

        LinearLayout ll = (LinearLayout) contentView.findViewById(R.id.dlg_issueInvoice_llTaxPayer);
        try {
            ll.setVisibility(View.VISIBLE);
            taxPayerView.setText(taxPayer.getName());
        } catch (Exception e) {
            ll.setVisibility(View.GONE);
            taxPayerView.setText("");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.attr.alt_dialog_issueinvoice;
    }

    /**
     * Queries ClientSearch in the background with the URL-encoded NIP and keeps only a KasResponse
     * result. onPostExecute updates the customer captured at construction. It stores the first
     * bank account when any exist, the VAT status and the current date, then passes the customer
     * to countByCategory.
     */
    private static class VatPayerFetchTask extends AsyncTask<String, Void, KasResponse> {

        private ClientSearch client = TAppAndroPos.getInstance().getClientSearch();
        private InvoiceIssueDialog owner;
        // the customer the lookup was started for: the dialog's customer may change meanwhile
        private final Customer customer;

        VatPayerFetchTask(InvoiceIssueDialog owner) {
            this.owner = owner;
            this.customer = owner.customer;
        }

        @Override
        protected KasResponse doInBackground(String... params) {
            try {
                if (!(params == null || params.length < 1 || params[0] == null || params[0].isEmpty())) {
                    KasResponse result;
                    String nip = params[0];
                    nip = StringUtils.urlEncode(nip, StringUtils.charset);
                    PayerDetails r = client.findDocument(nip, null);
                    if (r != null && r instanceof KasResponse) {
                        result = (KasResponse) r;
                        return result;
                    }
                }
                else{
                    //brak numeru NIP w karcie platnika
                    owner.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AppContext.getAlerts().showError(owner.getActivity(), R.string.dlg_invoice_nonip);
                            } catch (Throwable e1) {
                                AppContext.getLogger().log(Level.SEVERE,
                                        "Błąd podczas próby wyświetlenia komunikatu o braku numeru NIP w karcie płatnika");
                            }
                        }
                    });
                }
            } catch (Throwable e) {
                AppContext.getLogger().log(Level.SEVERE, "Błąd podczas sprawdzania aktywnego płatnika VAT", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(KasResponse response) {
            try {
                // null covers a failed lookup, a non-KasResponse result and a missing NIP, so all
                // three end with the no-connection message.
                if (response == null) {
                    AppContext.getAlerts().showErrorMessage(owner.getActivity(),
                            R.string.lt_dialog_mem_cs_noConnection, R.string.lt_dialog_mem_cs_noConnection2);
                    return;
                }
                if (response.hasError()) {
                    AppContext.getAlerts().showErrorDialog(owner.getActivity(), "Błąd", response.getErrorMessage());
                    return;
                }
                if (response.getAccountNumbers().size() > 0)
                    customer.setBankAccount(response.getAccountNumbers().get(0));
                customer.setVatStatus(response.getVatStatus());
                customer.setVatStatusDate(DateUtils.now());
                try {
                    TAppAndroPos.getInstance().getDatabase2().countByCategory(customer, false);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } catch (Throwable e) {
                AppContext.getLogger().log(Level.SEVERE, "Błąd podczas sprawdzania aktywnego podatnika VAT...", e);
            }
        }
    }

    /**
     * Storno items are left out. A v06_MELVILIX item is replaced by one selected child row per
     * order line, whose quantity is the line quantity times the parent's. Example: a parent with
     * quantity 2 and a line of 3 gives a child row of 6. Other items are added as they are,
     * keeping their existing marker.
     */
    public ArrayList<ReceiptItem> buildItemList(Receipt source) {
        ArrayList<ReceiptItem> result = new ArrayList<>();
        ArrayList<ReceiptItem> items = source.getActiveItems();
        for (ReceiptItem item : items) {
            if (!item.isStorno())
                if (item.getProductInfo().getProductType()== ProductType.v06_MELVILIX) {
                    for (OrderLine element : item.getMelviLix().getLines()) {
                        ReceiptItem child = new ReceiptItem(source, item, element);
                        Decimal quantity = child.getQuantity();
                        quantity = quantity.multiply(child.getParentItem().getQuantity());
                        child.setQuantity(quantity);
                        AmountState state = new AmountState(quantity, true);
                        child.setAttached(state);
                        result.add(child);
                    }
                } else {
                    result.add(item);
                }
        }
        return result;
    }

    /**
     * Listeners are removed while the boxes are changed from code, so those changes do not call
     * this method again; they are put back in finally. Checking a box clears the other two,
     * switches the receipt's order type and reloads the rows. Unchecking gastro or catering falls
     * back to the normal type.
     */
    private class InvoiceTypeCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            //disable onchecked listener to prevent multiple entry
            normCheck.setOnCheckedChangeListener(null);
            gastroCheck.setOnCheckedChangeListener(null);
            cateringCheck.setOnCheckedChangeListener(null);

            try {
                if (isChecked) {
                    //jesli zaznaczono jedno to pozostale automatycznie odznacz
                    if (buttonView.getId() != R.id.dlg_issueInvoice_cbFvNorm)
                        normCheck.setChecked(false);
                    if (buttonView.getId() != R.id.dlg_issueInvoice_cbFvGastro)
                        gastroCheck.setChecked(false);
                    if (buttonView.getId() != R.id.dlg_issueInvoice_cbFvCather)
                        cateringCheck.setChecked(false);
                }

                //jesli odznaczone wszystkie, wymusz normalna
                if (!isChecked && buttonView.getId() != R.id.dlg_issueInvoice_cbFvNorm) {
                    normCheck.setChecked(true);
                    sale.getReceipt().switchOrderType(Receipt.GastroType.gt_Normal, gastroTypes, TAppAndroPos.getInstance().getDatabase2());
                    itemAdapter.reload();
                }

                // Position choosing is allowed only for the normal type and, when KSeF is
                // configured, only when the customer has no NIP.
                if (normCheck.isChecked()) {
                    if (TAppAndroPos.getInstance().checkKsefConfig()){
                        if (customer != null && !customer.getNip().isEmpty())
                            choosePositionsButton.setEnabled(false);
                        else
                            choosePositionsButton.setEnabled(true);
                    } else {
                        choosePositionsButton.setEnabled(true);
                    }
                } else {
                    choosePositionsButton.setEnabled(false);
                }

                if (isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.dlg_issueInvoice_cbFvNorm:
                            sale.getReceipt().switchOrderType(Receipt.GastroType.gt_Normal, gastroTypes,
                                    TAppAndroPos.getInstance().getDatabase2());
                            itemAdapter.reload();
                            break;
                        case R.id.dlg_issueInvoice_cbFvGastro:
                            sale.getReceipt().switchOrderType(Receipt.GastroType.gt_Gastro, gastroTypes,
                                    TAppAndroPos.getInstance().getDatabase2());
                            itemAdapter.reload();
                            break;
                        case R.id.dlg_issueInvoice_cbFvCather:
                            sale.getReceipt().switchOrderType(Receipt.GastroType.gt_Cather, gastroTypes,
                                    TAppAndroPos.getInstance().getDatabase2());
                            itemAdapter.reload();
                            break;
                        default:
                            //nic nie rób
                            break;
                    }
                    //pozycje bez stanu zaznaczenia dostaja stan domyslny
                    for (ReceiptItem item : sale.getReceipt().getActiveItems()) {
                        if (item.getAttached() == null) {
                            AmountState state = new AmountState(item.getQuantity(), true);
                            item.setAttached(state);
                        }
                    }
                }
            } catch (DatabaseException e) {
                AppContext.getAlerts().showException(getActivity(), getString(R.string.alertUi_error),
                        e.getMessage(), e);
            } finally {
                //enable back
                normCheck.setOnCheckedChangeListener(this);
                gastroCheck.setOnCheckedChangeListener(this);
                cateringCheck.setOnCheckedChangeListener(this);
            }
        }
    }

    /**
     * Behaves like a radio group: any change, including unchecking, ends with only the touched box
     * checked. That box's label is copied into the comment, which is marked as changed.
     */
    private class CommentPresetListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            commentCheck1.setOnCheckedChangeListener(null);
            commentCheck2.setOnCheckedChangeListener(null);
            commentCheck3.setOnCheckedChangeListener(null);
            commentCheck4.setOnCheckedChangeListener(null);

            try {
                commentCheck1.setChecked(false);
                commentCheck2.setChecked(false);
                commentCheck3.setChecked(false);
                commentCheck4.setChecked(false);

                buttonView.setChecked(true);
                commentField.setText(buttonView.getText());
                commentChanged = true;
                AppContext.getLogger().log(Level.INFO, "Wybrano tekst stały komentarza do faktury: " +
                        buttonView.getText());
            } finally {
                commentCheck1.setOnCheckedChangeListener(this);
                commentCheck2.setOnCheckedChangeListener(this);
                commentCheck3.setOnCheckedChangeListener(this);
                commentCheck4.setOnCheckedChangeListener(this);
            }
        }
    }

    /**
     * Set as the row tag, but getView inflates a new row every time and does not read the tag
     * back.
     */
    private class ItemRowHolder {
        private TextView nameView, quantityView, priceView, discountView, valueView;
    }

    /**
     * reload rebuilds the rows from buildItemList and resizes the list. getView ignores the view
     * it is given and inflates each row. Unselected items, and package items on invoices from
     * receipts, get the empty row layout. isEnabled returns false for every row, so the list is
     * display-only and selection changes through the position chooser.
     */
    private class InvoiceItemAdapter extends ArrayAdapter<ReceiptItem> {

        public InvoiceItemAdapter(Context context, ArrayList<ReceiptItem> items) {
            super(context, 0, items);
        }

        void reload() {
            clear();
            ArrayList<ReceiptItem> items = buildItemList(sale.getReceipt());
            addAll(items);
            notifyDataSetChanged();
            resizeItemList();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            ReceiptItem item = getItem(position);
            AmountState state = (AmountState) item.getAttached();

            View row;

            if (state.isEnabled() && (sale.getDocumentKind() != PosDatabase.DocumentType.dtInvoiceFromReceipt ||
                    !item.getProductInfo().getProductType().isPackage())){

                row = LayoutInflater.from(getContext()).
                        inflate(AndroidUtils.resolveThemeAttr(getActivity().getTheme(),
                                R.attr.alt_rowlayout_dialoginvoice_line), parent, false);

                ItemRowHolder holderListItem = new ItemRowHolder();
                holderListItem.nameView = row.findViewById(R.id.lt_dialoginvoice_tvRowItemName);
                holderListItem.quantityView = row.findViewById(R.id.lt_dialoginvoice_tvRowItemQuantity);
                holderListItem.priceView = row.findViewById(R.id.lt_dialoginvoice_tvRowItemPrice);
                holderListItem.discountView = row.findViewById(R.id.lt_dialoginvoice_tvRowItemDiscount);
                holderListItem.valueView = row.findViewById(R.id.lt_dialoginvoice_tvRowItemValue);

                row.setTag(holderListItem);

                holderListItem.nameView.setText(item.getProductInfo().getName());

                // Quantity is shown with 3 decimal places; price, discount and gross value with 2.
                holderListItem.quantityView.setText(item.getQuantity().formatWithDigits(3));

                holderListItem.priceView.setText(item.getPrice().format("0.00"));
                holderListItem.discountView.setText(item.getTotalDiscount().format("0.00"));
                holderListItem.valueView.setText(item.getTotalBrutto().format("0.00"));
            } else {
                //Pozycja pusta kiedy nie jest zaznaczona
                // lub
                //jest opakowaniem na fakturze do paragonu
                row = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_dialoginvoice_line_empty,
                        parent, false);
            }

            return row;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
