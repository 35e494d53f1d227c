/*
 * Lets the operator turn a loaded sale or an existing document into an invoice, an invoice from a
 * receipt, a return to a receipt or an invoice correction, depending on the DocumentType passed
 * in. onCreateDialog loads the sale editor held in saleData and wraps each record in a RecordTax
 * that carries its selected and locked state. It then locks positions already used by related
 * documents and fills the views for the chosen type. Buyer, tax payer, comment, VAT group and
 * quantities are picked through listeners and child dialogs that write into shared fields.
 * applyWindowFlags checks that state and then either prints through setSaleData and PrintRunnable
 * or opens the payment dialog. The buttons, the comment editor and the confirm step share the
 * clickGuard counter, so one action runs at a time.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.activities.lists.TDialogMem_Base;
import pl.com.galnolix.android.andropos.commonui.TDialogMem_PhraseSelect;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.sale.Customer;
import pl.com.galnolix.android.andropos.sale.MemberSale;
import pl.com.galnolix.android.andropos.sale.SaleException;
import pl.com.galnolix.android.andropos.sale.SaleStateException;
import pl.com.galnolix.android.andropos.sale.payment.PaymentSummary;
import pl.com.galnolix.android.application.AlertUi;
import pl.com.galnolix.android.application.AppConfig;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppServices;
import app.db.DatabaseException;
import pl.com.galnolix.android.data.dictionary.Contractor;
import pl.com.galnolix.android.data.dictionary.DialogPhrase;
import pl.com.galnolix.android.data.dictionary.GastroSets;
import app.catalog.Operator;
import app.catalog.ProductType;
import pl.com.galnolix.android.data.document.Document;
import pl.com.galnolix.android.data.document.Document.GastroType;
import pl.com.galnolix.android.data.document.RecordTax;
import pl.com.galnolix.android.data.document.SaleEntry;
import pl.com.galnolix.android.data.document.SaleLine;
import pl.com.galnolix.android.data.document.SaleRecord;
import pl.com.galnolix.android.data.document.gastro.MelviLixProductItem;
import pl.com.galnolix.android.data.types.CustomerIdType;
import pl.com.galnolix.android.data.types.DocumentType;
import pl.com.galnolix.android.data.types.PaymentType;
import pl.com.galnolix.android.data.types.RelatedType;
import pl.com.galnolix.android.progress.ProgressCallback;
import app.util.ResultCallback;
import pl.com.galnolix.android.ui.ThemeUtils;
import pl.com.galnolix.common.util.NumberUtils;
import pl.com.galnolix.core.amount.Amount;
import decimal.Amounts;
import pl.com.galnolix.core.date.DateCalculatorFactory;
import pl.com.galnolix.vatpayer.ServiceResponse;
import pl.com.galnolix.vatpayer.VatPayerGateway;
import pl.com.galnolix.vatpayer.response.VatPayerLookup;

public class TDialogIssueInvoice extends TDialogMem_Base {

    /**
     * Re-entry counter for taps: a guarded action runs only when its increment brings the value to
     * 1, so a second tap before resetClickGuard2 or a direct zeroing is ignored. Example: a double
     * tap on the buyer button gives 1 then 2, so only one customer list is started.
     */
    private int clickGuard = 0;
    /**
     * Sale screen passed in; it is also registered as cancelListener2, and PrintRunnable calls its
     * returnToSale when auto return is enabled.
     */
    private final ActivitySale sale;
    /**
     * Created in onCreateDialog; L(), refresh and the positions callback call into it, so they
     * rely on the dialog having been built first.
     */
    private InvoiceItemsAdapter adapter = null;
    private final DocumentType invoiceType;

    /**
     * Set in onAttach from u() and cleared in j(); PrintRunnable calls onInvoiceIssued on it after
     * printing, and setSaleData casts it to Activity for the progress dialog.
     */
    private TDialogIssueInvoice.IssueInvoiceCallback callback;
    /**
     * Sale editor that receives every choice made here; it comes from the constructor or is built
     * from document in onCreateDialog, and applyWindowFlags replaces it when all records were
     * removed.
     */
    private Customer saleData;
    private GastroSets gastroSets;
    /**
     * Buyer chosen through setCustomer; read by the NIP checks and the VAT payer checks, and on
     * confirm its id is copied into saleData.
     */
    private Contractor customer;
    /**
     * Optional tax payer; only a contractor that passed checkCustomerAddress is kept, and on
     * confirm its id goes to saleData.
     */
    private Contractor taxPayer;
    /**
     * Document the dialog was opened for. Its number, date, customer NIP, payment lines, operator
     * id and reference ids are read here, and its total is compared with the edited total in
     * rebuildPositions.
     */
    private final Document document;
    /**
     * Operator found by document.getOperatorId() in loadRelatedInvoice; only its name is shown.
     */
    private Operator relatedInvoice;
    private TextView operatorView;
    private TextView valueView;
    private TextView taxPayerView;
    private TextView receiptView;
    private TextView receiptNoView;
    private CheckBox normalVatCheck;
    private CheckBox gastroVatCheck;
    private CheckBox catherVatCheck;
    private CheckBox comment1Check;
    private CheckBox comment2Check;
    private CheckBox comment3Check;
    private CheckBox comment4Check;

    private EditText commentEdit;
    private Button choosePositionsButton;
    private Button okButton;

    private ListView itemsList;
    /**
     * Height the list had after its first layout, recorded by the sizeList runnable in
     * onCreateDialog. resizeItemsList caps the list at it, so while it is still 0 a list with any
     * measured height is set to height 0.
     */
    private int maxListHeight = 0;
    /**
     * True for an invoice from a receipt whose receipt has more than one payment line that is not
     * a change-only line; it makes the choose-positions button show a message instead of the
     * positions dialog.
     */
    private boolean manyPayments = false;
    /**
     * Set once the comment text comes from the document, the phrase editor or a fixed-comment box;
     * only then does applyWindowFlags pass the text to saveComment.
     */
    private boolean commentSet = false;
    /**
     * Set after the operator agreed, in mode 1 of checkReceiptToValueBlock, to issue the invoice
     * despite the value limit; it stays true for this dialog, so later confirmations skip that
     * check.
     */
    private boolean blockConfirmed = false;

    /**
     * Only stores the arguments; saleData may be null here, in which case onCreateDialog builds it
     * from document. The sale screen doubles as the cancel listener, and in compact mode true is
     * passed to the base class's l.
     */
    public TDialogIssueInvoice(Document document, DocumentType invoiceType, Customer saleData, ActivitySale sale, ResultCallback resultListener) {
        this.document = document;
        this.invoiceType = invoiceType;
        this.saleData = saleData;
        this.sale = sale;
        cancelListener2 = sale;
        TDialogIssueInvoice.this.resultListener = resultListener;

        if (TAppAndroPos.getInstance().getUiOptions().isCompactMode()) {
            super.l(true);
        }

    }
    
    // Zbiera tagi pozycji z dokumentów powiązanych oraz opisy tych dokumentów.

    private void collectReceiptItems(Set<String> validItems, List<String> itemsList, RelatedType relatedType, int reference, int referenceTo)
            throws DatabaseException {
        // Reads the documents related to reference and referenceTo by relatedType. For each one a
        // "date - number" line goes to itemsList, used later as a hint when nothing can be
        // selected, and every comma-separated tag of every record goes into validItems. Example: a
        // record tagged "a1,b2" adds a1 and b2. Database errors propagate to the caller.
        List<Document> relatedDocuments;
        
        // Pobiera dokumenty powiązane.

        relatedDocuments = TAppAndroPos.getInstance().getDatabase().getRelatedDocs(reference, referenceTo, relatedType);
        
        // Przetwarza pobrane dokumenty.

        for (int i = 0; i < relatedDocuments.size(); i++) {
            Document relatedDocument = relatedDocuments.get(i);

            // Dodaje opis dokumentu.

            itemsList.add(relatedDocument.getDate().format("yyyy-MM-dd HH:mm") + " - " + relatedDocument.getNumber());

            // Przegląda pozycje dokumentu.

            for (int j = 0; j < relatedDocument.getRecords().size(); j++) {
                SaleRecord jItem = relatedDocument.getRecords().get(j);

                // Dodaje tagi pozycji do zbioru.

                if (jItem.getTags().length() > 0) {
                    // Records with an empty tag string are skipped; being a set, validItems keeps
                    // one copy of a tag seen in several documents.
                    String[] aTags = NumberUtils.split(jItem.getTags(), "[,]");
                    for (String tag : aTags)
                        validItems.add(tag);
                }
            }
        }

    }

    /**
     * Passes when the street requirement is off or the contractor is null. Otherwise a contractor
     * with a null or empty street shows a message and fails, which makes setCustomer and
     * setTaxPayer drop it.
     */
    public static boolean checkCustomerAddress(Contractor customer, Activity activity) {
        if (TAppAndroPos.getInstance().getUiOptions().isStreetRequired()) {
            if (customer != null && (customer.getStreet() == null || customer.getStreet().isEmpty())) {
                TAppAndroPos.getAlertUi().showMessage(activity, R.string.dlg_invoice_customerNoStreet_title, R.string.dlg_invoice_customerNoStreet_msg);
                return false;
            }
        }
        return true;
    }

    /**
     * Resets the click guard and redraws the item rows, then hands over to the base
     * implementation.
     */
    @Override
    public void L() {
        TDialogIssueInvoice.this.resetClickGuard2();
        adapter.notifyDataSetChanged();
        super.L();
    }

    // Otwiera listę kontrahentów do wyboru nabywcy.

    private void showBlurredBackground() {
        // Starts ActivityListCustomers with SelectAction 1 and request code 5012. The guard stays
        // raised after launching; setCustomer and setTaxPayer reset it when they are given an id
        // above 0.
        if (++clickGuard == 1) {
            Intent i = new Intent(TDialogIssueInvoice.this.u(), ActivityListCustomers.class);
            i.putExtra("SelectAction", 1);
            TDialogIssueInvoice.this.u().startActivityForResult(i, 5012);
        }
    }

    /**
     * Same customer list as for the buyer, told apart only by request code 5015.
     */
    private void chooseTaxPayer() {
        if (++clickGuard == 1) {
            Intent i = new Intent(TDialogIssueInvoice.this.u(), ActivityListCustomers.class);
            i.putExtra("SelectAction", 1);
            TDialogIssueInvoice.this.u().startActivityForResult(i, 5015);
        }
    }

    /**
     * The guard only blocks re-entry during the call itself, because it is reset right after,
     * whatever the call did.
     */
    private void checkVatPayer() {
        if (++clickGuard == 1) {
            TDialogIssueInvoice.this.checkVatPayerStatus(true);
        }
        TDialogIssueInvoice.this.resetClickGuard2();
    }

    /**
     * Only an invoice from a receipt can be stopped here, and only until blockConfirmed has been
     * set.
     */
    private boolean canIssueFromReceipt() {
        
        // Dokumenty inne niż faktura do paragonu są akceptowane od razu.

        if (invoiceType != DocumentType.dtInvoiceFromReceipt)
            return true;
        
        // Jeżeli blokada faktury do paragonu nie została zdjęta,
        // sprawdza kwotę.

        if (!blockConfirmed)
            return checkReceiptToValueBlock();
        
        return true;
    }

    /**
     * Returns false when issuing must stop or wait. The sum of selected positions, with negative
     * records subtracted, is compared with the limit in minString, and enabled is true when the
     * sum does not exceed it. The mode comes from key BlockInvoiceToReceiptToValue in section
     * Basic, default "1", and is 0 when it fails to parse. Example with the limit at 450: a sum of
     * 450.00 gives enabled, 450.01 does not. Any exception is logged and lets the invoice through.
     */
    private boolean checkReceiptToValueBlock() {
        boolean enabled;

        try {

            // Dolna granica kwoty paragonu.

            String minString = "450";
            Amount aMinValue = Amounts.parse(minString);
        
            // Pobiera konfigurowany tryb blokowania.

            int mode = NumberUtils.parseInt(
                    TAppAndroPos.getInstance().getConfig().getString("Basic", "BlockInvoiceToReceiptToValue", "1"), 
                    0);
        
            // Sprawdza, czy kwota zaznaczonych pozycji nie przekracza granicy.

            enabled = !(sumSelectedValue().compareTo(aMinValue) > 0);
        
            // Przetwarza blokowanie w zależności od ustawionego trybu.

            switch (mode) {
                // Mode values other than 0, 1 and 2 never block.
                default:
                    return true;
                case 1:
                
                    // Pyta o zgodę na wystawienie faktury, jeżeli kwota jest za niska.

                    if (enabled) {
                        // Asks on a new thread and returns false at once, so the current
                        // confirmation ends; a YES answer then reruns applyWindowFlags on the UI
                        // thread with blockConfirmed set, which makes canIssueFromReceipt pass.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (AppServices.getAlertUi().ask(TDialogIssueInvoice.this.u(),
                                        R.string.dlg_issueInvoice_blockInvoiceToReceiptToValueTitle,
                                        R.string.dlg_issueInvoice_blockInvoiceToReceiptToValueQuestion, false) == AlertUi.Answer.YES) {
                                    TDialogIssueInvoice.this.u().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The guard is zeroed first; otherwise the rerun of
                                            // applyWindowFlags would see a count above 1 and do
                                            // nothing.
                                            TDialogIssueInvoice.this.blockConfirmed = true;
                                            TDialogIssueInvoice.this.resetClickGuard2();
                                            TDialogIssueInvoice.this.applyWindowFlags();
                                        }
                                    });
                                }
                            }
                        }).start();
                        return false;
                    }
                    return true;
                case 0:
                
                    // Nie blokuje wystawiania faktur do paragonów.

                    return true;
                case 2:
                
                    // Blokuje wystawienie faktury, wyświetlając komunikat.

                    if (enabled) {
                        // Mode 2 only warns and stops, with no way to confirm the invoice at this
                        // sum.
                        AppServices.getAlertUi().showWarning(
                                TDialogIssueInvoice.this.u(),
                                R.string.dlg_issueInvoice_blockInvoiceToReceiptToValueTitle,
                                R.string.dlg_issueInvoice_blockInvoiceToReceiptToValueDescription);
                        return false;
                    }
                    return true;
            }
        } catch (Throwable t) {            
            // A failure while parsing or summing ends here, and the method then returns true.
            AppServices.getLogger().logException(Level.SEVERE, t.getMessage(), t);
        }
        return true;
    }

    /**
     * Used for one ordinal of the document type on confirm. Does nothing when the edited total
     * equals the document's total. Otherwise all payments are replaced by one line and entry in
     * the form of the last non-change payment line, for the edited total converted by that form's
     * rate, plus a change line when rounding leaves a difference and the receipt had a change-only
     * line. Errors are shown and false is returned, which ends the confirmation.
     */
    private boolean rebuildPositions() {
        try {
            if (!saleData.getDocument().getTotal().equals(document.getTotal())) {
                List<SaleLine> lines = saleData.getDocument().getPaymentLines();
                List<SaleEntry> entries = saleData.getDocument().getPaymentEntries();
                SaleLine cashLine = null;
                SaleEntry cashEntry = null;
                SaleLine removeLine = null;
                Iterator<SaleLine> i = lines.iterator();
                // Change-only lines (non-zero change, zero amount) go to removeLine; every other
                // line overwrites cashLine, so the last one wins.
                while (i.hasNext()) {
                    SaleLine any = i.next();
                    if (!any.getChange().isZero() && any.getAmount().isZero()) {
                        removeLine = any;
                    } else {
                        cashLine = any;
                    }
                }
                // Matches the entry by payment form id; with several matches the last one is kept.
                for (SaleEntry entry : entries) {
                    if (entry.getPaymentForm().getId() == cashLine.getPaymentForm().getId()) {
                        cashEntry = entry;
                    }
                }
                // A null line or entry becomes the no-positions message through the catch below.
                if (cashLine == null || cashEntry == null) {
                    Exception ex = new Exception(getString(R.string.dlg_issueInvoice_noPositions));
                    throw ex;
                }
                List<SaleLine> newLines = new ArrayList<SaleLine>();
                List<SaleEntry> newEntries = new ArrayList<SaleEntry>();
                Amount aReceipt = saleData.getDocument().getTotal();
                // The amount in the form's units is rounded up to two decimals and converted back.
                // Example: total 10.01 at rate 4 gives 2.5025, rounded to 2.51, and 2.51 × 4 =
                // 10.04; at rate 1 both equal the total.
                Amount aCash1 = aReceipt.divide(cashEntry.getPaymentForm().getRate(), 2, Amount.Rounding.CEILING);
                Amount aCash2 = aCash1.multiply(cashEntry.getPaymentForm().getRate());

                newEntries.add(new SaleEntry(saleData.getDocument(), cashEntry.getPaymentForm(), aCash2, aCash1));
                newLines.add(new SaleLine(saleData.getDocument(), cashEntry.getPaymentForm(), cashLine.getKind(), aCash2, aCash1, Amounts.ZERO, Amounts.ZERO, ""));

                // Continuing the example, 10.04 − 10.01 = 0.03 goes into a new change line in the
                // form of the old change-only line, with zero in the fields the cash line fills.
                // Without a change-only line on the receipt the difference is not written
                // anywhere.
                if (aReceipt.compareTo(aCash2) != 0 && removeLine != null) {
                    Amount aRemove = aCash2.subtract(aReceipt);
                    newEntries.add(new SaleEntry(saleData.getDocument(), removeLine.getPaymentForm(), Amounts.ZERO, Amounts.ZERO));
                    newLines.add(new SaleLine(saleData.getDocument(), removeLine.getPaymentForm(), removeLine.getKind(), Amounts.ZERO, Amounts.ZERO, aRemove, aRemove, ""));
                }

                // Replaces the edited document's payments with the one or two rebuilt items.
                saleData.getDocument().setPayments(newLines, newEntries);
            }
        } catch (Exception ex) {
            TAppAndroPos.getAlertUi().showError(TDialogIssueInvoice.this.u(), getString(R.string.alertUi_error), ex.getMessage(), ex);
            return false;
        }
        return true;
    }

    // Ustawia płatność gotówkową na pełną kwotę.

    private void addCashPayment() throws Exception {
        // Used for two ordinals of the document type on confirm. Sets the cash item of the payment
        // summary to the whole summary total; other items are not changed here.
        PaymentSummary summary = saleData.getPaymentSummary();
        summary.getItems().get(PaymentType.pt00_Cash).setAmount(summary.getTotal());
    }

    /**
     * Named reset of the guard; several places also write clickGuard = 0 directly.
     */
    private void resetClickGuard2() {
        clickGuard = 0;
    }

    /**
     * Walks saleData's records and adds the value of each selected one, subtracting negative
     * records. Example: selected records of 12.00 and a negative 2.00 give 10.00; unselected ones
     * add nothing.
     */
    private Amount sumSelectedValue() {
        Amount sum = Amounts.ZERO;

        for (int i = 0; i < saleData.getDocument().getRecords().size(); i++) {
            SaleRecord iRecord = saleData.getDocument().getRecords().get(i);
            if (((RecordTax) iRecord.getTax()).isSelected()) {
                Amount amount = iRecord.getValue();
                if (iRecord.isNegative()) {
                    amount = amount.negate();
                }
                sum = sum.add(amount);
            }
        }
        return sum;
    }

    /**
     * Stops at the first selected record; a document without records gives false.
     */
    private boolean hasSelectedItems() {
        for (int i = 0; i < saleData.getDocument().getRecords().size(); i++) {
            SaleRecord iRecord = saleData.getDocument().getRecords().get(i);
            if (((RecordTax) iRecord.getTax()).isSelected()) {
                return true;
            }
        }
        return false;
    }

    // Ustawia wysokość listy pozycji stosownie do ich liczby.

    private void resizeItemsList() {
        // Posts the measurement to the list, so it runs on the UI thread after pending layout.
        // Each adapter row is inflated fresh and measured unconstrained, and each row with a
        // positive height adds 7 more. Example: three rows of 40 give 141. A total up to
        // maxListHeight becomes the list height; a taller one is capped at maxListHeight.
        final Runnable sizeListRunnable = new Runnable() {

            @Override
            public void run() {
                int itemsHeight;
                int nextCount;
                View listItem;
                int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                ListAdapter listAdapter = itemsList.getAdapter();
                itemsHeight = 0;
                for (nextCount = 0; nextCount < listAdapter.getCount(); nextCount++) {
                    listItem = listAdapter.getView(nextCount, null, itemsList);
                    listItem.measure(measureSpec, measureSpec);
                    if (listItem.getMeasuredHeight() > 0) {
                        itemsHeight = itemsHeight + 7;
                    }
                    itemsHeight = itemsHeight + listItem.getMeasuredHeight();
                }
                // The runnable already runs on the UI thread, so runOnUiThread runs these blocks
                // at once rather than queueing them.
                if (itemsHeight <= maxListHeight) {
                    TDialogIssueInvoice.this.u().runOnUiThread(new Runnable() {

                        int height;

                        // init copies the height into the anonymous Runnable, because the local
                        // itemsHeight is not final.
                        Runnable init(int height) {
                            this.height = height;
                            return this;
                        }

                        @Override
                        public void run() {
                            ViewGroup.LayoutParams params = itemsList.getLayoutParams();
                            params.height = height;
                            itemsList.setLayoutParams(params);
                            itemsList.requestLayout();
                        }
                    }.init(itemsHeight));
                } else {
                    TDialogIssueInvoice.this.u().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ViewGroup.LayoutParams params = itemsList.getLayoutParams();
                            params.height = maxListHeight;
                            itemsList.setLayoutParams(params);
                            itemsList.requestLayout();
                        }
                    });
                }
            }

        };
        itemsList.post(sizeListRunnable);
    }

    /**
     * Logs the text, then looks it up among phrases of type pWZPhrase. A match is stored as the
     * phrase and the free comment is cleared; otherwise the phrase is cleared and the text becomes
     * the free comment, so one of the two holds the text. A database error counts as no match.
     */
    private void saveComment(String comment) {
        
        AppServices.getLogger().log(Level.INFO, "Wykryto modyfikację komentarza do faktury. " +
                "Zapisuję w edytorze faktury: " + comment);
        
        // Przeszukuje listę komentarzy stałych.

        DialogPhrase phrase;
        try {
            phrase = TAppAndroPos.getInstance().getDatabase().getPhrases(false, true, 
                    false, null, new DialogPhrase.PhraseType[]{DialogPhrase.PhraseType.pWZPhrase})
                    .findByText(comment);
        } catch (DatabaseException ex) {
            ex.printStackTrace();
            phrase = null;
        }
        
        // Jeżeli wskazany komentarz pasuje do komentarza stałego,
        // wykorzystuje go.

        if (phrase != null) {
            saleData.setPhrase(phrase, false);
            saleData.getDocument().setComment("");
        }
        
        // W przeciwnym razie wykorzystuje go jako komentarz zmienny.

        else {
            saleData.setPhrase((DialogPhrase) null, false);
            saleData.getDocument().setComment(comment);
        }
        
    }

    /**
     * Resets the payment summary before showing TDialogReceiptPayment under the tag
     * TAG_INVOICEPAYMENT. Completion and cancellation go to PaymentCallback, the dialog's click
     * listener resets the guard, and a failure to open it resets the guard and shows the error.
     */
    private void showPaymentDialog(Customer saleData) {
        saleData.getPaymentSummary().reset();

        try {
            PaymentType[] paymentTypes = {};
            
            // Jeżeli faktura musi być płatna wyłącznie przelewem, wyłącza wszystkie
            // inne płatności.
            
            Document doc = saleData.getDocument();
            // A split-payment invoice gets money transfer as its one type; other documents pass an
            // empty array.
            if (doc.getType() == DocumentType.dtInvoice && doc.isSplitPayment())
                paymentTypes = new PaymentType[] { PaymentType.pt05_Moneytransfer };

            TDialogReceiptPayment.createPaymentWithTypes(
                    saleData, paymentTypes,
                    new PaymentCallback(),
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TDialogIssueInvoice.this.resetClickGuard2();
                }
            }).a(((ActivitySale) TDialogIssueInvoice.this.u()).m(), "TAG_INVOICEPAYMENT");
        } catch (Exception ex) {
            TDialogIssueInvoice.this.resetClickGuard2();
            TAppAndroPos.getAlertUi().showError(TDialogIssueInvoice.this.u(), getString(R.string.alertUi_error), ex.getMessage(), ex);
        }
    }

    /**
     * A database error is shown and the field keeps its earlier value; when no operator is found
     * the label is emptied.
     */
    private void loadRelatedInvoice(int relatedOperator) {
        try {
            relatedInvoice = TAppAndroPos.getInstance().getDatabase().getOperators(false, true, false).findById(relatedOperator);
        } catch (DatabaseException ex) {
            TAppAndroPos.getAlertUi().showError(TDialogIssueInvoice.this.u(), getString(R.string.alertUi_error), ex.getMessage(), ex);
        }
        if (relatedInvoice != null) {
            operatorView.setText(relatedInvoice.getName());
        } else {
            operatorView.setText("");
        }
    }

    /**
     * Ids of 0 or below leave everything unchanged. A contractor failing checkCustomerAddress is
     * dropped and the earlier buyer kept; a passing one becomes the buyer and gets a VAT payer
     * check that may ask questions. The finally block resets the guard on every path, including
     * the early return. The label then shows the current buyer's name, or is cleared when there is
     * none.
     */
    public void setCustomer(int customerId) {
        if (customerId > 0) {
            try {
                Contractor aCustomer = TAppAndroPos.getInstance().getDatabase().getContractor(customerId, TAppAndroPos.getInstance().isExtendedContractor());
                if (checkCustomerAddress(aCustomer, TDialogIssueInvoice.this.u())) {
                    customer = aCustomer;
                    checkVatPayerStatus(false);
                } else {
                    return;
                }

            } catch (DatabaseException ex) {
                TAppAndroPos.getAlertUi().showError(TDialogIssueInvoice.this.u(), getString(R.string.alertUi_error), ex.getMessage(), ex);

            } finally {
                TDialogIssueInvoice.this.resetClickGuard2();
            }
            try {
                clientView.setText(customer.getName());
            } catch (Exception ex) {
                clientView.setText("");
            }
        }
    }

    /**
     * Ids of 0 or below are ignored. The finally block resets the guard even on the early return.
     * After a database error the earlier tax payer stays. The tax-payer row is shown with its
     * name, or hidden and cleared through the caught exception when there is none.
     */
    public void setTaxPayer(int taxPayerId) {
        if (taxPayerId > 0) {
            try {
                Contractor aCustomer = TAppAndroPos.getInstance().getDatabase().getContractor(taxPayerId, false);
                // The tax payer is stored only after the address check passes.
                if (!checkCustomerAddress(aCustomer, TDialogIssueInvoice.this.u())) {
                    return;
                }
                taxPayer = aCustomer;
            } catch (DatabaseException ex) {
                TAppAndroPos.getAlertUi().showError(TDialogIssueInvoice.this.u(), getString(R.string.alertUi_error), ex.getMessage(), ex);
            } finally {
                TDialogIssueInvoice.this.resetClickGuard2();
            }
            LinearLayout llTaxPayer = (LinearLayout) contentView.findViewById(R.id.dlg_issueInvoice_llTaxPayer);
            try {
                llTaxPayer.setVisibility(View.VISIBLE);
                taxPayerView.setText(taxPayer.getName());
            } catch (Exception ex) {
                llTaxPayer.setVisibility(View.GONE);
                taxPayerView.setText("");
            }
        }
    }
    
    // Aktualizacja statusu płatnika VAT wybranego kontrahenta.

    private void checkVatPayerStatus(boolean updateAll) {
        
        // Jeżeli kontrahent nie jest wybrany, kończy.

        if (customer == null)
            return;
        
        // Na żądanie otwiera okno sprawdzania płatnika VAT.

        if (updateAll) {
            // With updateAll the full check dialog is created with the NIP and contractor id in a
            // bundle under nip and cstId, and nothing else happens here.
            Bundle extras = new Bundle();
            extras.putString("nip", customer.getNip());
            extras.putInt("cstId", customer.getId());
            TDialogCheckVatPayer dialogCheckVatPayer = new TDialogCheckVatPayer();
            dialogCheckVatPayer.g(extras);
            dialogCheckVatPayer.a(y(), "");
            return;
        }

        // Jeżeli kontrahent nie jest czynnym płatnikiem VAT, pyta o aktualizację
        // statusu. Jeżeli jest, ale nie ma rachunku bankowego, pyta
        // o aktualizację rachunku.
        
        Runnable checkRunnable;

        // Without updateAll one of two questions is asked: update the status when it is not
        // Czynny, or update the bank account when the payer is Czynny but has none. A YES starts
        // VatPayerCheckTask with the buyer's NIP; a Czynny payer with an account ends here
        // silently.
        if (customer.getVatStatus() != VatPayerLookup.VatPayerStatus.Czynny) {
            
            // Pyta o zgodę na pobranie danych płatnika VAT,
            // a po jej uzyskaniu uruchamia zadanie pobierające dane.

            checkRunnable = new Runnable() {

                @Override
                public void run() {
                    if (AppServices.getAlertUi().ask(u(),
                            R.string.dlg_invoice_vatPayerData,
                            R.string.dlg_invoice_doYouWantToUpdateVatPayerStatus, false)
                            == AlertUi.Answer.YES) {
                        new VatPayerCheckTask(TDialogIssueInvoice.this).execute(new String[]{customer.getNip()});
                    }
                }
            };
        } else {
            
            // Sprawdza, czy kontrahent ma zdefiniowany numer rachunku bankowego.

            if (customer.getBankAccount() == null || customer.getBankAccount().isEmpty()) {

                checkRunnable = new Runnable() {

                    @Override
                    public void run() {
                        if (AppServices.getAlertUi().ask(u(),
                                R.string.dlg_invoice_vatPayerData,
                                R.string.dlg_invoice_doYouWantToUpdateVatPayerAccount, false)
                                == AlertUi.Answer.YES) {
                            new VatPayerCheckTask(TDialogIssueInvoice.this).execute(new String[]{customer.getNip()});
                        }
                    }
                };
            } else
                
                // W przeciwnym razie kończy.

                return;
        }
        // The question runs off the UI thread, and the task is executed from that thread.
        final Thread checkThread = new Thread(checkRunnable);
        checkThread.start();

    }

    private TextView clientView;

    @Override
    protected int isPaymentTerminal() {
        return R.attr.alt_dialog_issueinvoice;
    }

    /**
     * Builds the rows shown in the list. Removed records are skipped. A MELVILIX product is
     * replaced by one new record per sub-item, whose quantity is multiplied by the parent's and
     * whose new RecordTax is selected. Other records are added as the same objects, so their
     * selection state is shared with the document.
     */
    public ArrayList<SaleRecord> buildItemList(Document document) {
        ArrayList<SaleRecord> source = document.getRecords();
        ArrayList<SaleRecord> result = new ArrayList<SaleRecord>();
        for (SaleRecord sourceRecord : source) {
            if (!sourceRecord.isRemoved()) {
                if (sourceRecord.getProduct().getType() == ProductType.v06_MELVILIX) {
                    for (MelviLixProductItem subproduct : sourceRecord.getMelviLix().getItems()) {
                        SaleRecord record = new SaleRecord(document, sourceRecord, subproduct);

                        // Example: a set sold twice with an item of quantity 3 shows 6; aPrice
                        // holds that quantity.
                        Amount aPrice = record.getQuantity().multiply(record.getParent().getQuantity());
                        record.setQuantity(aPrice);

                        record.setTax(new RecordTax(aPrice, true));
                        result.add(record);
                    }
                } else {
                    result.add(sourceRecord);
                }
            }
        }
        return result;
    }

    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Views come from the base class's contentView. RecordTax objects are attached to the
        // records first, because locking, single-item selection, the list and the sums that follow
        // all cast getTax() to RecordTax.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Builds the sale editor from document when none was passed; an error is only shown.
        if (saleData == null) {
            try {
                saleData = new Customer(u(), TAppAndroPos.getInstance().getSaleConfig(), invoiceType, TAppAndroPos.getDeviceManager());
                saleData.load(document, invoiceType);
            } catch (Exception ex) {
                TAppAndroPos.getAlertUi().showError(TDialogIssueInvoice.this.u(), getString(R.string.alertUi_error), ex.getMessage(), ex);
            }
        }

        Document saleDocument = saleData.getDocument();

        // Returns and corrections start with nothing selected; all other types start with every
        // record selected.
        boolean defValue = invoiceType != DocumentType.dtReturnToReceipt && invoiceType != DocumentType.dtInvoiceCorrection;

        for (SaleRecord iRecord : saleDocument.getRecords()) {
            RecordTax iTax = new RecordTax(iRecord.getQuantity(), defValue);
            // In a return or correction, a non-negative package record is locked.
            if ((invoiceType == DocumentType.dtReturnToReceipt || invoiceType == DocumentType.dtInvoiceCorrection)
                    && iRecord.getProduct().getType() == ProductType.v01_PACKAGE && !iRecord.isNegative()) {
                iTax.setLocked(true);
            }
            iRecord.setTax(iTax);
        }
        
        // Zbiera tagi pozycji z dokumentów powiązanych.

        Set<String> validItems = new HashSet<String>();
        // Descriptions of related documents, shown when nothing can be selected.
        List<String> itemsHintsList = new ArrayList<String>();

        // Dla faktury do paragonu, zwrotu i korekty blokuje pozycje
        // występujące już w dokumentach powiązanych.

        if (invoiceType == DocumentType.dtInvoiceFromReceipt
                || invoiceType == DocumentType.dtReturnToReceipt
                || invoiceType == DocumentType.dtInvoiceCorrection) {
            try {
                
                // Dokumenty powiązane właściwe dla typu dokumentu.

                RelatedType type = invoiceType.getRelatedType();
                if (type != null)
                    collectReceiptItems(validItems, itemsHintsList, type,
                            document.getReference(), document.getReferenceTo());
                
                // Dokumenty powiązane drugiego rodzaju.

                RelatedType type2 = null;
                // A second kind of related document is read as well: refunds for an invoice from a
                // receipt, invoices to the receipt for a return; a correction reads only its own
                // type.
                switch (invoiceType) {
                    case dtInvoiceFromReceipt:
                        type2 = RelatedType.rtr02_refundToReciept;
                        break;
                    case dtReturnToReceipt:
                        type2 = RelatedType.rtr01_invoiceToReceipt;
                        break;
                    default:
                        type2 = null;
                        break;
                }

                if (type2 != null)
                    collectReceiptItems(validItems, itemsHintsList, type2,
                            document.getReference(), document.getReferenceTo());

                // Example: related documents gave tags {a1, b2}; a record tagged "b2,c3" is
                // locked, one tagged "c3" is not.
                if (!validItems.isEmpty()) {
                    for (SaleRecord item : saleData.getDocument().getRecords()) {
                        // Each comma-separated tag of a record is compared with the individual
                        // tags gathered from related documents. Any match locks the record.
                        if (item.getTags() != null && item.getTags().length() > 0) {
                            for (String tag : NumberUtils.split(item.getTags(), "[,]")) {
                                if (validItems.contains(tag))
                                    ((RecordTax) item.getTax()).setLocked(true);
                            }
                        }
                    }
                }
            } catch (DatabaseException ex) {
                TAppAndroPos.getAlertUi().showError(TDialogIssueInvoice.this.u(), getString(R.string.alertUi_error), ex.getMessage(), ex);
            }
        }

        // Stays true for other types; for the three receipt-bound types it ends false only when
        // every record is locked.
        boolean allSelected = true;

        // Jeżeli do wyboru jest tylko jedna pozycja, zaznacza ją.

        if (invoiceType == DocumentType.dtInvoiceFromReceipt
                || invoiceType == DocumentType.dtReturnToReceipt
                || invoiceType == DocumentType.dtInvoiceCorrection) {
            RecordTax firstItem = null;
            allSelected = false;
            // Trace: with no unlocked record allSelected stays false; with exactly one, firstItem
            // is kept and selected below; a second unlocked record clears firstItem and breaks, so
            // no record is forced on.
            for (SaleRecord any : saleDocument.getRecords()) {
                RecordTax anyTax = (RecordTax) any.getTax();
                if (anyTax.isLocked()) {
                    continue;
                }
                if (firstItem != null) {
                    firstItem = null;
                    allSelected = true;
                    break;
                }
                firstItem = anyTax;
                allSelected = true;
            }
            if (firstItem != null) {
                firstItem.setSelected(true);
            }
        }
        
        // Ukrywa opcje gastro, jeżeli nie ma zestawów.

        int gastroItemsCount = 0;
        int cateringItemsCount;
        // A database error leaves gastroSets null and both counts 0, which hides the gastro
        // options.
        try {
            gastroSets = TAppAndroPos.getInstance().getDatabase().getGastroSets();
            gastroItemsCount = gastroSets.getGastroItems().size();
            cateringItemsCount = gastroSets.getCateringItems().size();
        } catch (DatabaseException ex) {
            gastroSets = null;
            cateringItemsCount = 0;
        }
        View gastroCheckBoxes = contentView.findViewById(R.id.dlg_issueInvoice_lvGastroCheckboxes);
        // The group is shown only for an invoice from a receipt with at least one gastro or
        // catering item; each box is also disabled when its own count is 0.
        if (invoiceType != DocumentType.dtInvoiceFromReceipt
                || (gastroItemsCount + cateringItemsCount) == 0) {
            gastroCheckBoxes.setVisibility(View.GONE);
        }
        
        // Inicjalizuje checkboxy.

        normalVatCheck = (CheckBox) contentView.findViewById(R.id.dlg_issueInvoice_cbFvNorm);
        gastroVatCheck = (CheckBox) contentView.findViewById(R.id.dlg_issueInvoice_cbFvGastro);
        catherVatCheck = (CheckBox) contentView.findViewById(R.id.dlg_issueInvoice_cbFvCather);
        if (gastroItemsCount == 0) {
            gastroVatCheck.setEnabled(false);
        }
        if (cateringItemsCount == 0) {
            catherVatCheck.setEnabled(false);
        }

        // Normal is checked before the listener is attached, so this setup applies no gastro type.
        normalVatCheck.setChecked(true);
        gastroVatCheck.setChecked(false);
        catherVatCheck.setChecked(false);

        TDialogIssueInvoice.VatTypeCheckListener checkListener = new TDialogIssueInvoice.VatTypeCheckListener();
        normalVatCheck.setOnCheckedChangeListener(checkListener);
        gastroVatCheck.setOnCheckedChangeListener(checkListener);
        catherVatCheck.setOnCheckedChangeListener(checkListener);


        // Pokazuje komentarze stałe tylko wtedy, gdy są potrzebne.

        final View lvComments = contentView.findViewById(R.id.dlg_issueInvoice_lvComments);

        // Fixed-comment boxes appear only for invoices with VAT markup, for which applyWindowFlags
        // demands a comment.
        if ((invoiceType == DocumentType.dtInvoiceFromReceipt
                || invoiceType == DocumentType.dtInvoice) && saleData.getDocument().hasVatMarkup()) {

            lvComments.setVisibility(View.VISIBLE);

            comment1Check = (CheckBox) contentView.findViewById(R.id.dlg_issueInvoice_cbCom1);
            comment2Check = (CheckBox) contentView.findViewById(R.id.dlg_issueInvoice_cbCom2);
            comment3Check = (CheckBox) contentView.findViewById(R.id.dlg_issueInvoice_cbCom3);
            comment4Check = (CheckBox) contentView.findViewById(R.id.dlg_issueInvoice_cbCom4);

            TDialogIssueInvoice.CommentCheckListener commentListener = new TDialogIssueInvoice.CommentCheckListener();
            comment1Check.setOnCheckedChangeListener(commentListener);
            comment2Check.setOnCheckedChangeListener(commentListener);
            comment3Check.setOnCheckedChangeListener(commentListener);
            comment4Check.setOnCheckedChangeListener(commentListener);

        } else {
            lvComments.setVisibility(View.GONE);
        }


        itemsList = (ListView) contentView.findViewById(R.id.lt_issueInvoice_lvItems);
        // Rows come from buildItemList, so sets appear as their sub-items.
        adapter = new TDialogIssueInvoice.InvoiceItemsAdapter(TDialogIssueInvoice.this.u(), buildItemList(saleData.getDocument()));
        itemsList.setAdapter(adapter);
        itemsList.setEmptyView(contentView.findViewById(android.R.id.empty));
        // Lets the list scroll inside a scrolling parent: when the rows do not fit (last child
        // below the bottom, first above the top, or fewer child views than items) the parent is
        // asked not to intercept the gesture. With no children getChildAt returns null, and the
        // catch makes the same request. Returning false keeps the list's own touch handling.
        itemsList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    int last = itemsList.getChildCount() - 1;
                    if (itemsList.getChildAt(last).getBottom() > itemsList.getHeight()
                            || itemsList.getChildAt(0).getTop() < 0
                            || itemsList.getChildCount() != itemsList.getCount()) {
                        ViewParent vp = view.getParent();
                        vp.requestDisallowInterceptTouchEvent(true);
                    }
                } catch (Exception ex) {
                    ViewParent vp = view.getParent();
                    vp.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
        // In compact mode an invoice from a receipt gets a fixed list height of 340 pixels.
        if (TAppAndroPos.getInstance().getUiOptions().isCompactMode() && invoiceType == DocumentType.dtInvoiceFromReceipt) {
            itemsList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 340));
        }

        // Funkcja dostosowująca wysokość listy do jej zawartości. Sprawdza,
        // czy lista jest niedopełniona i dostosowuje jej wysokość. W przeciwnym
        // razie uruchamia normalny silnik przewijania.

        Runnable sizeList = new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the first layout. It records the list height as
                // maxListHeight, shrinks the list to the bottom of its last row when all rows fit,
                // and sets height 0 for an empty list.
                if (itemsList.getCount() > 0) {
                    int lastVisible = itemsList.getLastVisiblePosition();

                    maxListHeight = itemsList.getHeight();

                    // Only when the last item is visible and ends inside the list; otherwise the
                    // list keeps its height and scrolls.
                    if (lastVisible == itemsList.getCount() - 1
                            && itemsList.getChildAt(lastVisible).getBottom() <= itemsList.getHeight()) {
                        TDialogIssueInvoice.this.u().runOnUiThread(new Runnable() {

                            int lastVisible;

                            Runnable init(int lastVisible) {
                                this.lastVisible = lastVisible;
                                return this;
                            }

                            @Override
                            public void run() {
                                ViewGroup.LayoutParams params = itemsList.getLayoutParams();
                                params.height = itemsList.getChildAt(lastVisible).getBottom();
                                itemsList.setLayoutParams(params);
                                itemsList.requestLayout();
                            }
                        }.init(lastVisible));
                    }
                } else {
                    TDialogIssueInvoice.this.u().runOnUiThread(new Runnable() {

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
        itemsList.post(sizeList);


        // Ustawia pozostałe widoki w oknie.

        TextView invDate = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvDate1);
        operatorView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvOperator);
        valueView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvValue);
        clientView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvClient);
        taxPayerView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvTaxPayer);
        receiptView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvRcpt);
        receiptNoView = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvRcpt2);
        commentEdit = (EditText) contentView.findViewById(R.id.et_issueInvoice_comment);
        Button chooseClient = (Button) contentView.findViewById(R.id.dlg_issueInvoice_btnChooseClient);
        Button chooseTaxPayer = (Button) contentView.findViewById(R.id.dlg_issueInvoice_btnChooseTaxPayer);
        Button btnCheckVatPayer = (Button) contentView.findViewById(R.id.dlg_issueInvoice_btnCheckVatPayer);
        choosePositionsButton = (Button) contentView.findViewById(R.id.dlg_issueInvoice_btnChoosePositions);
        TextView tvItemsCaption = (TextView) contentView.findViewById(R.id.dlg_issueInvoice_tvItemsCaption);

        okButton = (Button) contentView.findViewById(R.id.dlg_mem_btnOk);

        TextView tvRcptNo = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvRcptTitle);
        TextView tvReceiptNo = (TextView) contentView.findViewById(R.id.lt_issueInvoice_tvInvRcptNo);
        TextView tvComment = (TextView) contentView.findViewById(R.id.et_issueInvoice_commentTitle);

        switch (invoiceType) {
            case dtReturnToReceipt:
                tvItemsCaption.setText(R.string.dlg_invoice_items_zw);
                break;
            default:
                tvItemsCaption.setText(R.string.dlg_invoice_items);
                break;
        }

        // The caption comes from the document type's comment title, followed by a colon.
        tvComment.setText(getString(invoiceType.getCommentTitle()) + ":");

        // Absolute total of the edited document; for the three receipt-bound types it is replaced
        // below by the sum of the selected records.
        valueView.setText(saleData.getDocument().getTotal().abs().format("0.00"));
        // May show the no-street message at once when the document's customer has no street.
        setCustomer(saleData.getDocument().getCustomerId());

        // Invoice number with an F prefix, padded with '0' by NumberUtils.padLeft to six places.
        String invoiceNo = "F" + NumberUtils.padLeft(String.valueOf(document.getInvoiceNumber()), 6, '0');

        // Ustawia widoki zależnie od typu dokumentu.

        switch (invoiceType) {
            // For an invoice from a receipt both buyer buttons stay available and the related
            // operator is loaded.
            case dtInvoiceFromReceipt:
                tvItemsCaption.setText(R.string.dlg_invoice_items);
                receiptView.setText(String.valueOf(document.getNumber()));
                receiptNoView.setText(invoiceNo);
                invDate.setText(document.getDate().format("yyyy-MM-dd HH:mm"));
                tvRcptNo.setText(R.string.dlg_invoice_relatedRcpt);
                loadRelatedInvoice(document.getOperatorId());
                chooseClient.setVisibility(View.VISIBLE);
                chooseTaxPayer.setVisibility(View.VISIBLE);
                if (tvReceiptNo != null) {
                    tvReceiptNo.setVisibility(View.VISIBLE);
                }
                break;
            // A plain invoice hides the receipt number, date and operator rows and the positions
            // button, and shows the VAT payer check.
            case dtInvoice: {
                tvItemsCaption.setText(R.string.dlg_invoice_items);

                View rowRcpt = contentView.findViewById(R.id.ll_rcptno);
                View rowDateTime = contentView.findViewById(R.id.ll_datetime);
                View rowOperator = contentView.findViewById(R.id.ll_operator);
                rowDateTime.setVisibility(View.GONE);
                rowRcpt.setVisibility(View.GONE);
                rowOperator.setVisibility(View.GONE);

                chooseClient.setVisibility(View.VISIBLE);
                chooseTaxPayer.setVisibility(View.VISIBLE);
                btnCheckVatPayer.setVisibility(View.VISIBLE);
                choosePositionsButton.setVisibility(View.GONE);
                break;
            }
            // A return hides the customer row and every buyer button.
            case dtReturnToReceipt:
                tvItemsCaption.setText(R.string.dlg_invoice_items_zw);
                receiptView.setText(String.valueOf(document.getNumber()));
                receiptNoView.setText(invoiceNo);
                invDate.setText(document.getDate().format("yyyy-MM-dd HH:mm"));
                tvRcptNo.setText(R.string.dlg_invoice_relatedRcpt);
                loadRelatedInvoice(document.getOperatorId());
                contentView.findViewById(R.id.ll_customer).setVisibility(View.GONE);
                chooseClient.setVisibility(View.GONE);
                chooseTaxPayer.setVisibility(View.GONE);
                btnCheckVatPayer.setVisibility(View.GONE);
                if (tvReceiptNo != null) {
                    tvReceiptNo.setVisibility(View.VISIBLE);
                }
                break;
            // A correction shows the related invoice label and hides the buyer buttons.
            case dtInvoiceCorrection:
                tvItemsCaption.setText(R.string.dlg_invoice_items_fk);
                receiptView.setText(String.valueOf(document.getNumber()));
                receiptNoView.setText(invoiceNo);
                invDate.setText(document.getDate().format("yyyy-MM-dd HH:mm"));
                tvRcptNo.setText(R.string.dlg_invoice_relatedInvoice);
                loadRelatedInvoice(document.getOperatorId());
                chooseClient.setVisibility(View.GONE);
                chooseTaxPayer.setVisibility(View.GONE);
                btnCheckVatPayer.setVisibility(View.GONE);
                if (tvReceiptNo != null) {
                    tvReceiptNo.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }

        // Blokuje zmianę nabywcy, jeżeli jego NIP zgadza się z NIP-em z dokumentu.

        if (TAppAndroPos.getInstance().isNipCheckEnabled()) {
            String documentNip;
            // Only a customer id of type NIP counts; any other type leaves documentNip empty and
            // the button enabled.
            if (document.getCustomerIdType() == CustomerIdType.id01_Nip) {
                documentNip = document.getCustomerIdNumber();
            } else {
                documentNip = "";
            }
            if (customer != null) {
                if (!documentNip.isEmpty()) {
                    String nip1 = NumberUtils.normalizeNip(customer.getNip());
                    String nip2 = NumberUtils.normalizeNip(documentNip);
                    // Both sides are normalized before comparing. A buyer whose NIP matches the
                    // document's cannot be swapped, and applyWindowFlags later demands the same
                    // match for an invoice from a receipt.
                    if (nip1.equals(nip2)) {
                        chooseClient.setEnabled(false);
                    }
                }
            }
        }

        // Ustala zachowania przycisków okna.

        chooseClient.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showBlurredBackground();
            }
        });

        chooseTaxPayer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chooseTaxPayer();
            }
        });

        btnCheckVatPayer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkVatPayer();
            }
        });

        choosePositionsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With several payments the operator only gets an info message.
                if (manyPayments) {
                    TAppAndroPos.getAlertUi().showInfo(u(), R.string.dlg_issueInvoice_manyPayments);
                } else {
                    choosePositions();
                }
            }
        });
        
        // Ustawia komentarz faktury na poprzednio opisany, jezeli istnieje.
        // Będzie to albo komentarz opisowy, albo komentarz stały.

        String reference = document.getFixedComment();
        String comment = document.getComment();

        // The free comment is checked after the fixed one, so when both exist the free text is
        // shown.
        if (!reference.isEmpty()) {
            commentEdit.setText(reference);
            commentSet = true;
        }
        if (!comment.isEmpty()) {
            commentEdit.setText(comment);
            commentSet = true;
        }

        // Ustala aktywację okna zmiany komentarza.

        commentEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                
                // Opens the phrase selector with the current text. The guard is zeroed on accept,
                // on cancel, through the cancel listener, or straight away when u() is null.
                if (++clickGuard == 1) {

                    String title = getString(R.string.dlg_invoice_comment_title);
                    String hint = getString(R.string.dlg_invoice_comment_hint);
                    String comment = commentEdit.getText().toString();

                    // An accepted text replaces the field and sets commentSet, so it is saved on
                    // confirm.
                    ResultCallback resultCallback = new ResultCallback() {

                        @Override
                        public void onResult(Object result) {
                            commentEdit.setText((String) result);
                            commentSet = true;
                            TDialogIssueInvoice.this.clickGuard = 0;
                            AppServices.getLogger().log(Level.INFO,
                                    "Zaakceptowano komentarz w edytorze faktury: " + (String) result);
                        }

                        @Override
                        public void onCancelled(Object o) {
                            TDialogIssueInvoice.this.clickGuard = 0;
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            clickGuard = 0;
                        }
                    };
                            
                    // Wywołuje dialog wyboru komentarza.

                    TDialogMem_PhraseSelect phraseSelect = new TDialogMem_PhraseSelect(DialogPhrase.PhraseType.pWZPhrase, title, comment, hint, cancelListener, resultCallback, true);
                    if (TDialogIssueInvoice.this.u() != null) {
                        phraseSelect.a(TDialogIssueInvoice.this.u().m(), "");
                    } else {
                        TDialogIssueInvoice.this.clickGuard = 0;
                    }
                }
            }
        });

        // Sprawdza, czy paragon zawiera więcej niż jedną płatność.

        if (invoiceType == DocumentType.dtInvoiceFromReceipt) {
            // Example: a cash payment with change gives two lines, a paid line and a change-only
            // line; only one is counted, so manyPayments ends false. Two paid forms count 2 and
            // keep it true.
            manyPayments = document.getPaymentLines().size() != 1;
            if (manyPayments) {
                int aLines = 0;
                Iterator<SaleLine> i = document.getPaymentLines().iterator();
                while (i.hasNext()) {
                    SaleLine aLine = i.next();
                    if (aLine.getChange().isZero() || !aLine.getAmount().isZero()) {
                        aLines++;
                    }
                }
                if (aLines == 1) {
                    manyPayments = false;
                }
            }
        }

        // Modyfikuje kwotę faktury na podstawie wybranych pozycji.

        if (invoiceType == DocumentType.dtInvoiceFromReceipt
                || invoiceType == DocumentType.dtReturnToReceipt
                || invoiceType == DocumentType.dtInvoiceCorrection) {
            // The shown value is the plain sum of selected values; OK is enabled only when at
            // least one record is selected.
            Amount aValue = Amounts.ZERO;
            boolean enableOk = false;
            for (SaleRecord aRec : saleData.getDocument().getRecords()) {
                if (((RecordTax) aRec.getTax()).isSelected()) {
                    aValue = aValue.add(aRec.getValue());
                    enableOk = true;
                }
            }
            valueView.setText(aValue.abs().format("0.00"));
            okButton.setEnabled(enableOk);
        }

        // Informuje o braku pozycji do wyboru, wymieniając dokumenty powiązane.

        if (!allSelected) {
            // Lists the related document descriptions, one per line.
            final String[] items = itemsHintsList.toArray(new String[itemsHintsList.size()]);
            String title = getString(R.string.alertUi_info);
            String message = getString(R.string.dlg_invoice_noItemsToSelect, NumberUtils.join("\n", items));
            TAppAndroPos.getAlertUi().showText(TDialogIssueInvoice.this.u(), title, message);
        }
        return dialog;
    }

    // Wywoływany po umieszczeniu dialogu na aktywności macierzystej.

    @Override
    public void onAttach(Activity activity) {
        // The result of u() is cast to IssueInvoiceCallback before the base runs, so whatever it
        // returns must implement that interface or the cast throws.
        callback = (TDialogIssueInvoice.IssueInvoiceCallback) u();
        super.onAttach(activity);
    }

    /**
     * Forwards payment results to ActivitySale.
     */
    private class PaymentCallback implements TDialogReceiptPayment.PaymentListener {

        @Override
        public void onPaymentCompleted(Customer customer) {
            ((ActivitySale) TDialogIssueInvoice.this.u()).handlePaymentCompleted(customer);
        }

        @Override
        public void onPaymentCancelled(Customer customer) {
            ((ActivitySale) TDialogIssueInvoice.this.u()).handlePaymentCancelled(customer);
            AppConfig cf = TAppAndroPos.getInstance().getConfig();
            // After a cancelled plain invoice, with Mplatform present and its SendInvoices option
            // on, the whole dialog is cancelled too, and requestCancel turns saleData back into a
            // receipt.
            if (TAppAndroPos.getInstance().getMplatform() != null && cf.getBoolean("Mplatform", "SendInvoices", false)
                    && customer.getDocumentType() == DocumentType.dtInvoice) {
                TDialogIssueInvoice.this.requestCancel();
            }            
        }

    }

    /**
     * Keeps the normal, gastro and catering boxes mutually exclusive and applies the chosen gastro
     * type to the edited document.
     */
    private class VatTypeCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            
            // Listeners are detached while boxes change here, so setChecked does not re-enter this
            // method; finally reattaches them even after an error.
            normalVatCheck.setOnCheckedChangeListener(null);
            gastroVatCheck.setOnCheckedChangeListener(null);
            catherVatCheck.setOnCheckedChangeListener(null);

            try {

                // Pozwala zaznaczyć tylko jedną grupę: zwykłą, gastro lub catering.

                if (isChecked) {
                    if (buttonView.getId() != R.id.dlg_issueInvoice_cbFvNorm) {
                        normalVatCheck.setChecked(false);
                    }
                    if (buttonView.getId() != R.id.dlg_issueInvoice_cbFvGastro) {
                        gastroVatCheck.setChecked(false);
                    }
                    if (buttonView.getId() != R.id.dlg_issueInvoice_cbFvCather) {
                        catherVatCheck.setChecked(false);
                    }
                }

                // Odznaczenie gastro lub cateringu przywraca zwykłą fakturę.

                if (!isChecked && buttonView.getId() != R.id.dlg_issueInvoice_cbFvNorm) {
                    // Unchecking gastro or catering falls back to normal. Unchecking normal itself
                    // leaves all three unchecked and applies nothing.
                    normalVatCheck.setChecked(true);
                    saleData.getDocument().applyGastroType(GastroType.gt_Normal, gastroSets, TAppAndroPos.getInstance().getDatabase());
                    adapter.refresh();
                }

                // Wybór pozycji jest dostępny tylko dla zwykłej faktury.

                if (normalVatCheck.isChecked()) {
                    // Positions can be chosen only for the normal group.
                    choosePositionsButton.setEnabled(true);
                } else {
                    choosePositionsButton.setEnabled(false);
                }

                // Wykonuje stosowne operacje przeliczenia.

                if (isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.dlg_issueInvoice_cbFvCather:
                            saleData.getDocument().applyGastroType(GastroType.gt_Cather, gastroSets, TAppAndroPos.getInstance().getDatabase());
                            adapter.refresh();
                            break;
                        case R.id.dlg_issueInvoice_cbFvGastro:
                            saleData.getDocument().applyGastroType(GastroType.gt_Gastro, gastroSets, TAppAndroPos.getInstance().getDatabase());
                            adapter.refresh();
                            break;
                        case R.id.dlg_issueInvoice_cbFvNorm:
                            saleData.getDocument().applyGastroType(GastroType.gt_Normal, gastroSets, TAppAndroPos.getInstance().getDatabase());
                            adapter.refresh();
                            break;
                        default:
                            break;
                    }
                    // Gives records without a tax object a selected one, so later casts to
                    // RecordTax in the adapter and the sums find an object.
                    for (SaleRecord item : saleData.getDocument().getRecords()) {
                        if (item.getTax() == null) {
                            item.setTax(new RecordTax(item.getQuantity(), true));
                        }
                    }
                }

            } catch (DatabaseException ex) {
                AppServices.getAlertUi().showError(TDialogIssueInvoice.this.u(), getString(R.string.alertUi_error), ex.getMessage(), ex);
            } finally {
                normalVatCheck.setOnCheckedChangeListener(this);
                gastroVatCheck.setOnCheckedChangeListener(this);
                catherVatCheck.setOnCheckedChangeListener(this);
            }

        }
    }

    /**
     * Makes the four fixed-comment boxes behave like radio buttons and copies the chosen box's
     * text into the comment field.
     */
    private class CommentCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            comment1Check.setOnCheckedChangeListener(null);
            comment2Check.setOnCheckedChangeListener(null);
            comment3Check.setOnCheckedChangeListener(null);
            comment4Check.setOnCheckedChangeListener(null);
            try {
                // All four are cleared and the tapped one checked, so tapping a checked box leaves
                // it checked.
                comment1Check.setChecked(false);
                comment2Check.setChecked(false);
                comment3Check.setChecked(false);
                comment4Check.setChecked(false);

                buttonView.setChecked(true);
                commentEdit.setText(buttonView.getText());
                commentSet = true;
                AppServices.getLogger().log(Level.INFO,
                        "Wybrano tekst stały komentarza do faktury: " + buttonView.getText());
            } finally {
                comment1Check.setOnCheckedChangeListener(this);
                comment2Check.setOnCheckedChangeListener(this);
                comment3Check.setOnCheckedChangeListener(this);
                comment4Check.setOnCheckedChangeListener(this);
            }
        }
    }

    @Override
    protected String registerKeyboardListener() {
        // Title is the titleRes of getDocumentInfo for the dialog's document type, with 0 as the
        // second argument.
        return getString(TAppAndroPos.getInstance().getDocumentInfo(this.invoiceType, 0).titleRes);
    }

    @Override
    protected void applyWindowFlags() {
        // Confirm step. Guarded, with buttons locked. Each failed check unlocks the buttons,
        // resets the guard, shows a reason and returns; passing every check ends in printing or in
        // the payment dialog.
        if (++clickGuard == 1) {
            TDialogIssueInvoice.this.lockButtons();
            try {

                // Sprawdza, czy można wystawić fakturę.

                if (!canIssueFromReceipt()) {
                    return;
                }

                if (invoiceType == DocumentType.dtInvoiceFromReceipt
                        || invoiceType == DocumentType.dtReturnToReceipt
                        || invoiceType == DocumentType.dtInvoiceCorrection) {

                    // Usuwa pozycje niezaznaczone.

                    for (SaleRecord anyRecord : saleData.getDocument().getRecords()) {
                        RecordTax aRecord = (RecordTax) anyRecord.getTax();
                        try {
                            // Unselected records are removed from the sale editor; a SaleException
                            // is only logged and the record stays.
                            if (!aRecord.isSelected()) {
                                saleData.removeRecord(anyRecord.getId(), false);
                            }
                        } catch (SaleException ex) {
                            AppServices.getLogger().logException(Level.SEVERE, ex.getMessage(), ex);
                        }
                    }
                    // With nothing left the editor is rebuilt from document so the dialog can be
                    // used again, and an error is shown.
                    if (saleData.getDocument().getRecords().size() == 0) {
                        unlockButtons();
                        TDialogIssueInvoice.this.resetClickGuard2();

                        // Tworzy edytor dokumentu od nowa.
                        try {
                            saleData = new Customer(u(), TAppAndroPos.getInstance().getSaleConfig(), invoiceType, TAppAndroPos.getDeviceManager());
                            saleData.load(document, invoiceType);
                        } catch (Exception ex) {
                            TAppAndroPos.getAlertUi().showError(TDialogIssueInvoice.this.u(), getString(R.string.alertUi_error), ex.getMessage(), ex);
                        }
                        TAppAndroPos.getAlertUi().showErrorText(TDialogIssueInvoice.this.u(), getString(R.string.alertUi_error),
                                getString(R.string.dlg_issueInvoice_noPositions));
                        return;
                    }

                    // Rozróżnia typy dokumentu po numerach porządkowych: dla dwóch
                    // ustawia płatność gotówkową, dla jednego przelicza płatności.

                    switch (invoiceType.ordinal()) {
                        // The cases go by DocumentType ordinal: 5 and 10 set cash to the full
                        // total, 6 rebuilds the payments, others skip both. Reordering the enum
                        // changes which branch runs.
                        case 5:
                        case 10:
                            addCashPayment();
                            break;
                        case 6:
                            if (!rebuildPositions()) {
                                unlockButtons();
                                TDialogIssueInvoice.this.resetClickGuard2();
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Ustawia typ dokumentu sprzedażowego.

                saleData.setDocumentType(invoiceType);

                // Zapisuje zmieniony komentarz.

                if (commentSet) {
                    // Only a text marked by commentSet is saved; otherwise saleData's comment is
                    // not touched here.
                    saveComment(commentEdit.getText().toString());
                }
                
                // Ustawia kontrahenta.

                if (customer != null) {
                    // Buyer and tax payer ids are written only when one was chosen; otherwise
                    // saleData keeps the ids it already had.
                    saleData.setCustomerId(customer.getId());
                }

                // Ustawia płatnika.

                if (taxPayer != null)
                    saleData.setTaxPayerId(taxPayer.getId());

                // Sprawdza, czy wybrano nabywcę.

                if (saleData.getDocumentType() == DocumentType.dtInvoiceFromReceipt
                        || saleData.getDocumentType() == DocumentType.dtInvoice
                        || saleData.getDocumentType() == DocumentType.dtInvoiceCorrection) {
                    // An invoice, an invoice from a receipt and a correction need a customer id of
                    // at least 1; a return does not.
                    if (saleData.getCustomerId() < 1) {
                        unlockButtons();
                        TDialogIssueInvoice.this.resetClickGuard2();
                        AppServices.getAlertUi().showInfo(TDialogIssueInvoice.this.u(), R.string.dlg_issueInvoice_chooseCustomer);
                        return;
                    }
                }

                // Jeżeli dokument zawiera narzut VAT, wymaga komentarza.

                if (saleData.getDocumentType() == DocumentType.dtInvoiceFromReceipt
                        || saleData.getDocumentType() == DocumentType.dtInvoice) {
                    if (saleData.getDocument().hasVatMarkup()) {

                        // Pobiera komentarz, jeżeli występuje.

                        String phrase = saleData.getComment();

                        // With VAT markup, an empty saleData.getComment() after saveComment stops
                        // the confirmation.
                        if (phrase.isEmpty()) {
                            unlockButtons();
                            TDialogIssueInvoice.this.resetClickGuard2();
                            AppServices.getAlertUi().showInfo(TDialogIssueInvoice.this.u(), R.string.dlg_issueInvoice_noCommentForVatMarkup);
                            return;
                        }
                    }
                }

                // Podzielona płatność wymaga rachunku bankowego.

                if (saleData.getDocumentType() == DocumentType.dtInvoice) {
                    if (saleData.getDocument().isSplitPayment()) {
                        // A split payment needs the company's own bank account to be set.
                        if (TAppAndroPos.getInstance().getCompany().getBankAccount().isEmpty()) {
                            unlockButtons();
                            TDialogIssueInvoice.this.resetClickGuard2();
                            AppServices.getAlertUi().warn(TDialogIssueInvoice.this.u(), R.string.dlg_issueInvoice_noBankAccountForSplitPayment);
                            return;
                        }
                    }
                }

                // NIP nabywcy musi być zgodny z NIP-em z paragonu.

                if (saleData.getDocumentType() == DocumentType.dtInvoiceFromReceipt
                        && TAppAndroPos.getInstance().isNipCheckEnabled()) {
                    // The receipt's NIP, or an empty string when its customer id is not a NIP,
                    // must equal the buyer's after normalizing; the message shows both values.
                    String cnip = document.getCustomerIdType() == CustomerIdType.id01_Nip
                            ? document.getCustomerIdNumber() : "";

                    String nip1 = NumberUtils.normalizeNip(customer.getNip());
                    String nip2 = NumberUtils.normalizeNip(cnip);
                    if (!nip1.equals(nip2)) {
                        unlockButtons();
                        TDialogIssueInvoice.this.resetClickGuard2();
                        String info = AppServices.getAppContext().getString(R.string.dlg_issueInvoice_incompatibleNIP, nip1, nip2);
                        AppServices.getAlertUi().showText(TDialogIssueInvoice.this.u(),
                                AppServices.getAppContext().getString(R.string.alertUi_info), info);
                        return;
                    }
                }

                // Drukuje dokument albo otwiera okno płatności faktury.

                if (saleData.getDocumentType() == DocumentType.dtInvoiceFromReceipt
                        || saleData.getDocumentType() == DocumentType.dtReturnToReceipt
                        || saleData.getDocumentType() == DocumentType.dtInvoiceCorrection) {

                    // Receipt-bound types go straight to printing; a plain invoice opens the
                    // payment dialog instead.
                    TDialogIssueInvoice.this.setSaleData(saleData);

                } else if (saleData.getDocumentType() == DocumentType.dtInvoice) {
                    showPaymentDialog(saleData);
                }
            } catch (Exception ex) {
                AppServices.getAlertUi().showError(TDialogIssueInvoice.this.u(), getString(R.string.alertUi_error), ex.getMessage(), ex);
            } finally {
                (new Handler()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Runs two seconds after every pass through the confirm step, so after a
                        // successful pass the guard stays raised for up to that long unless the
                        // print thread clears it first.
                        TDialogIssueInvoice.this.resetClickGuard2();
                    }
                }, 2000);
            }

        }
    }

    /**
     * Stores the editor, shows an indeterminate, non-cancelable spinner in the callback's
     * activity, and prints on a new thread; callback must already be set, as onAttach does.
     */
    void setSaleData(Customer saleData) {

        // Ustawia dane dokumentu i uruchamia w osobnym wątku jego wydruk
        // oraz zamknięcie dialogu.

        this.saleData = saleData;

        final AppProgressDialog progress = new AppProgressDialog((Activity) callback);
        progress.setTitle(R.string.dlg_invoice_invoicePrintingTitle);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.showIn((Activity) callback);

        ProgressCallback progressCallback = new ProgressCallback(progress, u());

        Runnable runnable = new TDialogIssueInvoice.PrintRunnable(progressCallback);
        // PrintRunnable starts yet another thread, so this one ends right after.
        Thread printingThread = new Thread(runnable, "TDialogReceipt#TPrintRunnable");
        printingThread.start();
    }

    @Override
    protected void requestCancel() {
        // Cancelling a plain invoice turns the editor back into a receipt before the base cancel.
        if (invoiceType == DocumentType.dtInvoice) {
            try {
                saleData.setDocumentType(DocumentType.dtReceipt);
            } catch (Exception ex) {
                AppServices.getAlertUi().showError(TDialogIssueInvoice.this.u(), getString(R.string.alertUi_error), ex.getMessage(), ex);
            }
        }
        super.requestCancel();
    }

    public void choosePositions() {
        // Hands the edited document to TDialogInvoicePositions; chosen quantities come back
        // through PositionsCallback.
        TDialogInvoicePositions dlg = new TDialogInvoicePositions(saleData.getDocument(), new PositionsCallback());
        dlg.a(u().m(), "");
    }

    @Override
    public void j() {
        // Drops the callback reference before the base runs.
        callback = null;
        super.j();
    }

    @Override
    public void m() {
        // Refreshes the sale screen when the cancel listener is the ActivitySale set in the
        // constructor.
        if (cancelListener2 != null && cancelListener2 instanceof ActivitySale) {
            ((ActivitySale) cancelListener2).refreshSale();
        }
        
        super.m();
    }

    /**
     * Holds the five text views of a selected row.
     */
    private class ItemViewHolder {

        private TextView nameView;
        private TextView quantityView;
        private TextView priceView;
        private TextView discountView;
        private TextView valueView;
    }

    private class InvoiceItemsAdapter extends ArrayAdapter<SaleRecord> {

        public InvoiceItemsAdapter(Context context, ArrayList<SaleRecord> arrayList) {
            // Resource 0 is passed because getView inflates its own rows.
            super(context, 0, arrayList);
        }

        /**
         * Rebuilds the rows from the current document after a gastro type change and resizes the
         * list.
         */
        void refresh() {
            clear();
            addAll(buildItemList(saleData.getDocument()));
            notifyDataSetChanged();
            resizeItemsList();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Pobiera opis wybranej pozycji.

            SaleRecord record = getItem(position);

            View rowView;

            final RecordTax recordTax = (RecordTax) record.getTax();

            // Unselected records get the empty row layout; selected ones get the themed line
            // layout with the name, quantity to three decimals, and price, discount and value to
            // two.
            if (!recordTax.isSelected()) {
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.rowlayout_dialoginvoice_line_empty, parent, false);
            } else {
                rowView = LayoutInflater.from(getContext()).inflate(
                        ThemeUtils.resolveResource(
                                u().getTheme(), R.attr.alt_rowlayout_dialoginvoice_line),
                        parent, false);

                TDialogIssueInvoice.ItemViewHolder holder = new TDialogIssueInvoice.ItemViewHolder();

                holder.nameView = (TextView) rowView.findViewById(R.id.lt_dialoginvoice_tvRowItemName);
                holder.quantityView = (TextView) rowView.findViewById(R.id.lt_dialoginvoice_tvRowItemQuantity);
                holder.priceView = (TextView) rowView.findViewById(R.id.lt_dialoginvoice_tvRowItemPrice);
                holder.discountView = (TextView) rowView.findViewById(R.id.lt_dialoginvoice_tvRowItemDiscount);
                holder.valueView = (TextView) rowView.findViewById(R.id.lt_dialoginvoice_tvRowItemValue);
                rowView.setTag(holder);

                holder.nameView.setText(record.getProduct().getName());
                holder.quantityView.setText(record.getQuantity().formatDecimals(3));
                holder.priceView.setText(record.getPrice().format("0.00"));
                holder.discountView.setText(record.getDiscount().format("0.00"));
                holder.valueView.setText(record.getValue().format("0.00"));
            }
            // Zwraca przygotowany wiersz.

            return rowView;
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is enabled, so taps on rows do nothing in the list.
            return false;
        }
    }

    /**
     * The task is static but holds the dialog, and it writes to the customer that was current
     * when the task was created.
     */
    private static class VatPayerCheckTask extends AsyncTask {

        /**
         * Gateway taken when the task is created.
         */
        private VatPayerGateway gateway = TAppAndroPos.getInstance().getVatPayerGateway();
        private TDialogIssueInvoice dialog;
        private final Contractor customer;

        VatPayerCheckTask(TDialogIssueInvoice dialog) {
            this.dialog = dialog;
            // The buyer is captured here, so a buyer changed while the lookup runs does not
            // receive the result.
            this.customer = dialog.customer;
        }

        protected VatPayerLookup queryVatPayer(String... nip) {
            ServiceResponse response;

            try {
                // A null or empty NIP shows a warning on the UI thread and yields null.
                if (nip == null || nip.length == 0 || nip[0] == null || nip[0].isEmpty()) {
                    dialog.u().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            AppServices.getAlertUi().warn(dialog.u(), R.string.dlg_invoice_nonip);
                        }
                    });
                } else {
                    // The NIP is passed through NumberUtils.filter with DIGITS before the lookup;
                    // a response of another type counts as no result.
                    String strippedNip = NumberUtils.filter(nip[0], NumberUtils.DIGITS);
                    response = gateway.lookup(strippedNip, null);
                    if (response != null && response instanceof VatPayerLookup) {
                        return (VatPayerLookup) response;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute. An error response shows its message.
         * Otherwise the first account number if any, the VAT status and the current date are set
         * on the captured contractor, which is then passed to the database's countByCategory with
         * false; failures there are only printed. A null result shows the no-connection message,
         * including the null returned after the empty-NIP warning.
         */
        protected void onVatPayerLoaded(VatPayerLookup vatPayerLookup) {
            if (vatPayerLookup != null) {
                if (vatPayerLookup.isError()) {
                    AppServices.getAlertUi().showErrorText(this.dialog.u(),
                            "Błąd", vatPayerLookup.getErrorMessage());
                } else {

                    // Ustawia pierwszy numer rachunku kontrahenta.
                    if (vatPayerLookup.getAccountNumbers().size() > 0) {
                        customer.setBankAccount((String) vatPayerLookup.getAccountNumbers().get(0));
                    }

                    // Ustawia status płatnika VAT.
                    customer.setVatStatus(vatPayerLookup.getVatStatus());

                    // Ustawia nową datę aktualizacji.
                    customer.setVatCheckDate(DateCalculatorFactory.now());
                    try {
                        TAppAndroPos.getInstance().getDatabase().countByCategory(customer, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                AppServices.getAlertUi().showFailure(this.dialog.u(),
                        R.string.lt_dialog_mem_cs_noConnection,
                        R.string.lt_dialog_mem_cs_noConnection2);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Params arrive as the String array given to execute.
            return queryVatPayer((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onVatPayerLoaded((VatPayerLookup) result);
        }

    }

    /**
     * Prints the confirmed document on a worker thread and closes everything on the UI thread
     * afterwards.
     */
    private class PrintRunnable implements Runnable {

        private final ProgressCallback printProgress;

        private PrintRunnable(ProgressCallback printProgress) {
            this.printProgress = printProgress;
        }

        @Override
        public void run() {
            try {
                final Thread printThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Returns and corrections first show an info about the cash operation
                            // still to be done.
                            if (saleData.getDocumentType() == DocumentType.dtReturnToReceipt
                                || saleData.getDocumentType() == DocumentType.dtInvoiceCorrection)
                                
                                // Wyświetla komunikat informacyjny o konieczności wykonania
                                // operacji gotówkowej, jeżeli wystawiona korekta lub zwrot.
                                
                                AppServices.getAlertUi().showInfo(u(), 
                                        R.string.dlg_invoice_cashExecInfo);
                            
                            // Drukuje dokument.

                            saleData.print(printProgress);
                            // onInvoiceIssued runs on the print thread, not on the UI thread, and
                            // only after print returns without an exception.
                            callback.onInvoiceIssued();
                        } catch (Exception ex) {
                            TDialogIssueInvoice.this.resetClickGuard2();
                            AppServices.getAlertUi().showError(TDialogIssueInvoice.this.u(), getString(R.string.alertUi_error), ex.getMessage(), ex);
                        } finally {
                            // Runs after success or failure: resets the guard, closes the
                            // progress, dismisses the dialog, calls a(), and returns to the sale
                            // when auto return is on.
                            TDialogIssueInvoice.this.u().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TDialogIssueInvoice.this.resetClickGuard2();
                                    printProgress.close();
                                    dialog.dismiss();
                                    TDialogIssueInvoice.this.a();
                                    if (TAppAndroPos.getInstance().isAutoReturnToSale()) {
                                        sale.returnToSale();
                                    }
                                }
                            });
                        }
                    }
                });
                printThread.start();
            } catch (Throwable ex) {
                TDialogIssueInvoice.this.resetClickGuard2();
                AppServices.getAlertUi().showError(TDialogIssueInvoice.this.u(), getString(R.string.alertUi_error), ex.getMessage(), ex);
            }
        }

    }

    /**
     * Applies quantities chosen in TDialogInvoicePositions to the sale editor, then refreshes the
     * total, the OK button and the list.
     */
    private class PositionsCallback implements ResultCallback {

        @Override
        public void onResult(Object result) {
            int i;

            // Ustawia wybrane ilości pozycji.

            for (i = 0; i < saleData.getMemberCount(); i++) {
                MemberSale iSale = saleData.getMember(i);
                RecordTax iTax = (RecordTax) iSale.getRecord().getTax();
                // Members whose RecordTax has no quantity keep theirs; sale errors are only
                // printed.
                Object data = iTax.getQuantity();
                if (data == null) {
                    continue;
                }
                try {
                    saleData.setQuantity(iSale.getId(), iTax.getQuantity());
                } catch (SaleStateException ex) {
                    ex.printStackTrace();
                } catch (SaleException ex) {
                    ex.printStackTrace();
                }
            }

            // This total subtracts negative records before taking the absolute value.
            valueView.setText(sumSelectedValue().abs().format("0.00"));
            okButton.setEnabled(hasSelectedItems());
            adapter.notifyDataSetChanged();
            resizeItemsList();
        }

        @Override
        public void onCancelled(Object result) {
        }

    }

    /**
     * Implemented by whatever onAttach gets from u(); told once an invoice has been printed.
     */
    public static interface IssueInvoiceCallback {

        public void onInvoiceIssued();

    }
}
