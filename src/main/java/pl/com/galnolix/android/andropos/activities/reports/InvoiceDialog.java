/*
 * Shows one stored invoice, invoice correction or invoice-from-receipt in a dialog fragment and
 * runs the actions a user can take on it: print or fiscalize, cancel or restore, export to PDF,
 * email, and send to KSeF. A constructor loads the document and a payment editor from the
 * database. onCreateDialog then fills the inflated layout from that document, its related
 * documents, its stored description entries and its payments, and wires each button. Printing,
 * cancelling, PDF generation, email preparation and KSeF sending run on new threads that report
 * through progress dialogs or the alert service. The loaded document, the inflated view and the
 * packaging views are fields shared between the setup code and those threads, so onCreateDialog
 * must run before loadPackagingInfo or any button handler.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.Customer;
import app.catalog.Operator;
import datetime.DateUtils;
import app.db.DatabaseException;
import app.db.PosDatabase;
import decimal.Amounts;
import decimal.Decimal;
import app.dialogs3.KbdDialogFragment;
import app.solsatra.SendInvoiceTask;
import io.printer.connection.AppLogger;
import io.printer.connection.Loggers;
import pdfexport.PdfExporter;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityPdfPreview;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;
import ui.progress.ProgressDialogReporter;
import app.receipt.DescriptionType;
import app.receipt.Receipt;
import app.receipt.ReceiptHeader;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptList;
import app.receipt.ReceiptPayment;
import app.db.result.Struct;
import app.receipt3.ReceiptEditor;
import app.receipt3.ReceiptFiscalizer;
import app.print.template.PrintTemplate;
import app.print.template.TemplateContext;
import app.print.template.TemplateException;
import app.print.template.TemplatePrinter;
import app.print.template.TemplateSource;
import fiscal.text.StringUtils;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Fields are filled in two stages: a constructor loads the document and payment editor, then
 * onCreateDialog inflates the layout and looks up the views that later handlers and
 * loadPackagingInfo read.
 */
@SuppressLint("InflateParams")
@TargetApi(19)
public class InvoiceDialog extends KbdDialogFragment {

    /**
     * Set in onCreateDialog. loadPackagingInfo and the dialog's setTitle override look views up in
     * it, so both depend on that method having run.
     */
    private View dialogView = null;

    /**
     * Documents linked to the invoice through the relation of its document type. Only the first
     * entry is shown, in the related-document row.
     */
    private ReceiptList relatedDocuments = null;
    private ReceiptHeader invoiceHeader = null;
    /**
     * The displayed document. It stays null when the constructor's database load fails.
     */
    private Receipt invoice = null;
    /**
     * Built over the same document. onCreateDialog reads the payment list through it.
     */
    private ReceiptEditor paymentsCalc = null;
    private Operator operator = null;
    /**
     * Loaded in onCreateDialog from the invoice's customer id.
     */
    private Customer client = null;
    /**
     * Loaded from the tax payer id. A non-null result makes the tax payer row visible.
     */
    private Customer taxPayer = null;

    private ListView itemsList;
    private InvoiceItemAdapter itemsAdapter = null;
    /**
     * Log lines from this dialog carry the "KSF" prefix on top of the application logger.
     */
    private AppLogger logger = Loggers.createPrefixed("KSF", AppContext.getLogger());

    /**
     * True while sendEmail's worker is busy, so a second tap is ignored until the worker clears it
     * on success or failure.
     */
    private boolean sendingEmail = false;
    /**
     * Set in onStart only when the fullscreen flags are applied.
     */
    private Window fullscreenWindow;
    private Button sendToKsefButton;
    /**
     * Packaging and total views, assigned in onCreateDialog before loadPackagingInfo reads them.
     */
    private TextView returnPackagingText, returnPackagingValue, drsPackagingText, drsPackagingValue, valueWithoutPackagesText, totalValueText;
    private LinearLayout totalLayout;

    /**
     * Loads the document by its id and point-of-sale id and builds a payment editor over it. A
     * failure is reported through the alert service and leaves invoice and paymentsCalc null.
     */
    public InvoiceDialog(int invoiceId, int posId) {
        try {
            invoice = TAppAndroPos.getInstance().getDatabase2().getDocumentAt(invoiceId, posId);
            paymentsCalc = new ReceiptEditor(getActivity(), TAppAndroPos.getInstance().getDatabase(), invoice);
        } catch (Exception e) {
            AppContext.getAlertService().showErrorDialog(getActivity(), getString(R.string.alertUi_error), e.getMessage());
        }
    }

    /**
     * Loads the document the same way, keyed by the header's receipt and pos ids. It also keeps
     * the header and the cancel listener, which PrintInvoiceRunnable uses to refresh an
     * ActivityInvoiceList after printing.
     */
    public InvoiceDialog(ReceiptHeader invoiceHeader, DialogInterface.OnCancelListener cancelListener) {
        this.invoiceHeader = invoiceHeader;
        this.cancelListener = cancelListener;
        try {
            invoice = TAppAndroPos.getInstance().getDatabase2().getDocumentAt(invoiceHeader.getReceiptId(), invoiceHeader.getPosId());
            paymentsCalc = new ReceiptEditor(getActivity(), TAppAndroPos.getInstance().getDatabase(), invoice);
        } catch (Exception e) {
            AppContext.getAlertService().showErrorDialog(getActivity(), getString(R.string.alertUi_error), e.getMessage());
        }
    }

    /**
     *  Jeśli dokument nie ma jeszcze numeru, nadaje mu numer i zapisuje go w bazie.
     */
    private boolean assignKsefSendData(Receipt docIn)
            throws DatabaseException {
        // A blank label or a single dash counts as not yet numbered. Any other label leaves the
        // document untouched and returns false.
        String number = docIn.getLabel();
        if(StringUtils.isBlank(number) || "-".equals(number)) {
            // describeDocument supplies the counter and printed number for this document type and
            // extension type. Both are written onto the document and then recorded through
            // insertAudit under the document's keys.
            TAppAndroPos.DocInfo docInfo = TAppAndroPos.getInstance()
                    .describeDocument(docIn.getDocumentType(), docIn.getExtType());
            docIn.setCodeAndLabel(docInfo.counter, docInfo.docNo);
            TAppAndroPos.getInstance().getDatabase2().insertAudit(
                    docIn.getDecimals(),
                    docIn.getNumber(),
                    docIn.getLabel(),
                    false);
            // Returning true tells the print runnable that the number was assigned during this
            // print. Only in that case is the numbering counter advanced.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when the send button must be disabled for lack of a usable customer: when
     * checkKsefConfig is false, when the invoice has no customer (id 0), or when the customer
     * exists with an empty NIP. A missing customer record returns false, and so does a database
     * error, which is only logged. E.g. with KSeF configured, customer 12 with NIP "" gives true
     * and the same customer with a NIP gives false.
     */
    private boolean isKsefClientBlank() {
        PosDatabase database = TAppAndroPos.getInstance().getDatabase2();
        int idCustomer = invoice.getCustomerId();
        try {
            if (TAppAndroPos.getInstance().checkKsefConfig() && idCustomer != 0) {
                // The null test on the first load guards the getNip call made on the second load.
                return database.loadDocumentHeader(idCustomer, false) != null
                        && database.loadDocumentHeader(idCustomer, false).getNip().isEmpty();
            }
            return true;
        } catch (DatabaseException ex) {
            logger.log(Level.SEVERE, "Błąd podczas odczytu kontrahenta z bazy na potrzeby kontekstu KSeF.");
            return false;
        }
    }

    /**
     * Writes the document's PDF through the application's PDF exporter. exportPdf and sendEmail
     * both call it before using the file named from the document label.
     */
    private void generateInvoicePdf() throws TemplateException {
        TAppAndroPos pos = TAppAndroPos.getInstance();
        TemplateSource pdev = pos.getTemplateSource();
        TemplatePrinter ptr = pos.getPdfExporter();
        PrintTemplate template;
        TemplateContext data;

        // Corrections use their own template and a report data object built from the document.
        // Every other type uses the standard invoice template with data from createSender, which
        // reads shared preferences and the database.
        if (invoice.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection) {
            template = pdev.getTemplate(R.raw.invoice_correction);
            data = new InvoiceReportData(invoice, 120, invoice.getDecimals());
        } else {
            template = pdev.getTemplate(R.raw.invoice);
            data = invoice.createSender(pos.getSharedPreferences(), pos.getDatabase2());
        }
        ptr.print(template, data, 1, false, true);
    }

    /**
     * Looks the customer up by id. When no record is found the email field starts empty rather
     * than null. Database errors propagate to sendEmail's catch.
     */
    private String getClientEmail(int invoiceClient) throws DatabaseException {
        Customer customer = TAppAndroPos.getInstance().getDatabase2()
                .loadDocumentHeader(invoiceClient, false);
        return (customer == null) ? "" : customer.getEmail();
    }

    /**
     * Maps the stored send-mode code "0", "1" or "2" to its string resource. Anything else,
     * including the "-" placeholder used when no entry was found, shows "-".
     */
    private String ksefSendModeText(String value) {
        String modeDesc = "-";
        switch (value) {
            case "0":
                modeDesc = getString(R.string.ksef_sendMode_0);
                break;

            case "1":
                modeDesc = getString(R.string.ksef_sendMode_1);
                break;

            case "2":
                modeDesc = getString(R.string.ksef_sendMode_2);
                break;

            default:
        }
        return modeDesc;
    }

    /**
     * Maps status codes 1 to 5 to their string resources. The caller's -1 placeholder and any
     * other code show "-".
     */
    private String ksefSendStatusText(int value) {
        String statusDesc = "-";
        switch (value){
            case 1:
                statusDesc = getString(R.string.ksef_sendStatus_1);
                break;

            case 2:
                statusDesc = getString(R.string.ksef_sendStatus_2);
                break;

            case 3:
                statusDesc = getString(R.string.ksef_sendStatus_3);
                break;

            case 4:
                statusDesc = getString(R.string.ksef_sendStatus_4);
                break;

            case 5:
                statusDesc = getString(R.string.ksef_sendStatus_5);
                break;

            default:
        }
        return statusDesc;
    }

    private void onExitClicked(View view) {
        this.dismiss();
    }

    /**
     * The task receives the document, activity, logger and send button. It runs on a new plain
     * thread, so this handler returns at once.
     */
    private void onSendToKsefClicked(View view) {
        SendInvoiceTask sender = new SendInvoiceTask ( invoice, getActivity(), logger, sendToKsefButton );
        new Thread(sender).start();
    }

    /**
     * Shows the value captured when the row's listener was set, titled with the KSeF number label.
     */
    private void showKsefNumberDialog(String value, View view) {
        AppContext.getAlertService().showInfoDialog(getActivity(),
                getString(R.string.dlg_invoice_tvKsefNumberText), value);
    }

    /**
     * Shows the reformatted acquisition timestamp captured when the row's listener was set.
     */
    private void showKsefDateDialog(String value, View view) {
        AppContext.getAlertService().showInfoDialog(getActivity(),
                getString(R.string.dlg_invoice_tvKsefDateText), value);
    }

    /**
     * The message lists the document number and the value with two decimals, e.g. number "R1" and
     * 5.5 give "Nr dok: R1" and "Wartość: 5.50" on two lines.
     */
    private void showReturnPackagingDialog(String value, Decimal amount, View view) {
        AppContext.getAlertService().showInfoDialog(getActivity(),
                getString(R.string.app_docNameReturnablePackaging), "Nr dok: " + value + "\nWartość: " + amount.format("0.00"));
    }

    private void showDrsPackagingDialog(String value, Decimal amount, View view) {
        AppContext.getAlertService().showInfoDialog(getActivity(),
                getString(R.string.app_docNameReturnablePackagingDrs), "Nr dok: " + value + "\nWartość: " + amount.format("0.00"));
    }

    /**
     * Reads packaging documents linked to the invoice by the packaging-rotation relation. For each
     * kind it fills a row or hides it, and it shows a grand total only when at least one packaging
     * sum is non-zero.
     */
    private void loadPackagingInfo() {
        Decimal returnPackagingSum = Amounts.ZERO;
        Decimal drsPackagingSum = Amounts.ZERO;
        String returnPackagingNumber = "";
        String drsPackagingNumber = "";
        LinearLayout returnPackagingLayout = dialogView.findViewById(R.id.lt_issueInvoice_tvInvReturnPackaging);
        LinearLayout drsPackagingLayout = dialogView.findViewById(R.id.lt_issueInvoice_tvInvDrsReturnPackaging);

        try {
            Iterator<Receipt> relatedDocsIterator = TAppAndroPos.getInstance().getDatabase2().getRelatedDocs(invoice.getDecimals(), invoice.getNumber(), PosDatabase.DocumentRelationType.rtr08_packagesRotationToReceipt).getItems().iterator();
            while(relatedDocsIterator.hasNext()) {
                Receipt receipt = relatedDocsIterator.next();
                // Extension type 1 feeds the return-packaging row and type 3 the DRS row. Each
                // document is tested against both, and a later match of the same kind overwrites
                // an earlier one, so only the last is shown.
                if(receipt.getDocumentType() == PosDatabase.DocumentType.dtReturnablePackaging && receipt.getExtType() == 1) {
                    returnPackagingNumber = receipt.getLabel();
                    returnPackagingSum = receipt.getNormalSum();
                }
                if(receipt.getDocumentType() == PosDatabase.DocumentType.dtReturnablePackaging && receipt.getExtType() == 3) {
                    drsPackagingNumber = receipt.getLabel();
                    drsPackagingSum = receipt.getNormalSum();
                }
            }

            // A zero sum hides that row's label and value and leaves its layout without a click
            // listener.
            if(returnPackagingSum.compareTo2(Amounts.ZERO) == 0) {
                returnPackagingText.setVisibility(View.GONE);
                returnPackagingValue.setVisibility(View.GONE);
            } else {
                returnPackagingText.setText(returnPackagingNumber);
                returnPackagingValue.setText(returnPackagingSum.format("0.00"));
                // Copies into effectively final locals so the lambda can capture them.
                String finalReturnPackagingNumber = returnPackagingNumber;
                Decimal finalReturnPackagingSum = returnPackagingSum;
                returnPackagingLayout.setOnClickListener(view -> showReturnPackagingDialog(finalReturnPackagingNumber, finalReturnPackagingSum, view));
            }

            if(drsPackagingSum.compareTo2(Amounts.ZERO) == 0) {
                drsPackagingText.setVisibility(View.GONE);
                drsPackagingValue.setVisibility(View.GONE);
            } else {
                drsPackagingText.setText(drsPackagingNumber);
                drsPackagingValue.setText(drsPackagingSum.format("0.00"));
                String finalDrsPackagingNumber = drsPackagingNumber;
                Decimal finalDrsPackagingSum = drsPackagingSum;
                drsPackagingLayout.setOnClickListener(view -> showDrsPackagingDialog(finalDrsPackagingNumber, finalDrsPackagingSum, view));
            }

            // The total row is hidden when both sums are zero. Otherwise it shows the invoice sum
            // plus both packaging sums, e.g. 100.00 + 5.00 + 0.50 shows 105.50.
            if(returnPackagingSum.compareTo2(Amounts.ZERO) == 0 && drsPackagingSum.compareTo2(Amounts.ZERO) == 0) {
                totalLayout.setVisibility(View.GONE);
            } else {
                valueWithoutPackagesText.setText(getString(R.string.dlg_invoice_tvInvValueWithoutPackages));
                totalValueText.setText(invoice.getNormalSum().add2(returnPackagingSum).add2(drsPackagingSum).format("0.00"));
            }

        } catch (Exception ex) {
            // Any failure, including the database lookup, is only logged, and the rows keep
            // whatever state they reached.
            logger.logWithCause(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * For a payment line the label is the payment form name, with the currency code appended only
     * for cash in a non-default currency. For the change line it is the change label, plus the
     * currency code when currencies is true. Label and value each have their own catch, so a
     * failed label becomes empty and a failed value becomes "--" independently.
     */
    private void fillPaymentLine(View rowView, ReceiptPayment p, boolean isChange, boolean currencies) {
        TextView n = (TextView) rowView.findViewById(R.id.lt_dialoginvoice_tvRowPmtName);
        TextView v = (TextView) rowView.findViewById(R.id.lt_dialoginvoice_tvRowPmtValue);
        try {
            final String label;
            if (!isChange) {
                if (p.getPaymentForm().getType() == PosDatabase.PaymentType.pt00_Cash &&
                        !p.getCurrency().isDefault()) {
                    label = p.getPaymentForm().getName() + " " + p.getCurrency().getCode();
                } else {
                    label = p.getPaymentForm().getName();
                }
            } else {
                label = getString(R.string.app_pform_Change) + (currencies ? " " + p.getCurrency().getCode() : "");
            }
            n.setText(label);
        } catch (Exception e) {
            n.setText("");
        }
        try {
            final Decimal value;
            if (!isChange) {
                // Payment lines show the amount in the payment's currency, and the change line
                // shows the change in that currency.
                value =  p.getValueInCurrency();
            } else {
                value = p.getChangeInCurrency();
            }
            v.setText(value.format("0.00"));
        } catch (Exception e) {
            v.setText("--");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme is applied to the activity before the layout attribute is resolved, because
        // resolveThemeAttr reads the layout id from that theme.
        getActivity().setTheme(TAppAndroPos.getInstance().getThemeResId(true));
        int layoutId = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_dialoginvoice);
        // Inflated without a parent, since the Dialog created below receives it through
        // setContentView.
        dialogView = getActivity().getLayoutInflater().inflate(layoutId, null);
        this.setCancelable(true);

        // The title is the dialog title, a space and the document label, with the cancelled suffix
        // in parentheses for an inactive document. It is passed to the dialog's setTitle override
        // further down.
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.dlg_invoice_title));
        sb.append(" ");
        sb.append(invoice.getLabel());
        if (!invoice.isActive()) {
            sb.append(" (");
            sb.append(getString(R.string.dlg_invoice_titleCancelled));
            sb.append(")");
        }

        TextView tvNo = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvInvId);
        TextView tvDate1 = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvInvDate1);
        TextView tvOperator = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvInvOperator);

        TextView tvBrutto = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvInvValue);
        TextView tvClient = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvInvClient);
        TextView tvTaxPayer = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvInvTaxPayer);

        TextView tvComment1 = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_commentTitle);
        TextView tvComment2 = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_comment);
        TextView tvIsPaid = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvInvIsPaid);

        TextView rtType1 = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvRelatedRcpt);
        TextView rtType2 = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvRelatedRcpt2);
        TextView tvRelRptNo = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvRelatedFiscalReportNo);
        TextView tvRelRptPref = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvRelatedRcptText);

        LinearLayout ksefLayout = (LinearLayout)  dialogView.findViewById(R.id.lt_dlginvoice_ksef);
        TextView ksefInvoiceSendMode = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvKsefSendMode);
        TextView ksefInvoiceSendStatus = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvKsefSendStatus);
        LinearLayout ksefNumberLayout = (LinearLayout)  dialogView.findViewById(R.id.lt_dialoginvoice_ksefNumber_lt);
        TextView ksefInvoiceNumber = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvKsefNumber);
        LinearLayout ksefDateLayout = (LinearLayout)  dialogView.findViewById(R.id.lt_dialoginvoice_ksefDate_lt);
        TextView ksefInvoiceNumberDate = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvKsefDate);
        sendToKsefButton = (Button) dialogView.findViewById(R.id.dlg_invoice_sendToKsef);

        LinearLayout productsAndPackagingLayout = (LinearLayout)  dialogView.findViewById(R.id.lt_products_and_packages);
        returnPackagingText = (TextView) dialogView.findViewById(R.id.lt_issueInvoice_tvInvReturnPackagingText);
        returnPackagingValue = (TextView) dialogView.findViewById(R.id.lt_issueInvoice_tvInvReturnPackagingValue);
        drsPackagingText = (TextView) dialogView.findViewById(R.id.lt_issueInvoice_tvInvDrsPackagingText);
        drsPackagingValue = (TextView) dialogView.findViewById(R.id.lt_issueInvoice_tvInvDrsPackagingValue);

        valueWithoutPackagesText = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvInvText);
        totalLayout = (LinearLayout) dialogView.findViewById(R.id.lt_invoice_Total);
        totalValueText = (TextView) dialogView.findViewById(R.id.lt_issueInvoice_tvInvTotalValue);

        tvIsPaid.setVisibility(View.GONE);

        TextView tvPaymentDate = (TextView) dialogView.findViewById(R.id.lt_dialoginvoice_tvPaymentDate);
        Button btPrntRcpt = (Button) dialogView.findViewById(R.id.dlg_invoice_btnPrintInv);
        Button btCancelRcpt = (Button) dialogView.findViewById(R.id.dlg_invoice_btnCancelInv);
        Button btPrntPDF = (Button) dialogView.findViewById(R.id.dlg_invoice_btnPrintToPdf);
        Button btEmailRcpt = (Button) dialogView.findViewById(R.id.dlg_invoice_btnEmail);
        Button btClose = (Button) dialogView.findViewById(R.id.dlg_invoice_btnClose);
        Button btExit = (Button) dialogView.findViewById(R.id.lt_dlgrp_btnExit);

        // The exit button may be absent from the resolved layout, so it is wired only when found.
        if (btExit != null) {
            btExit.setOnClickListener(view -> onExitClicked(view));
        }

        // The comment caption is a string resource taken from the document type, followed by a
        // colon.
        tvComment1.setText(getString(invoice.getDocumentType().getFlags()) + ":");

        itemsList = (ListView) dialogView.findViewById(R.id.lt_dialoginvoice_lvItems);
        // Only active items are listed. Rows are display-only because the adapter disables them.
        itemsAdapter = new InvoiceItemAdapter(getActivity(), invoice.getActiveItems());
        itemsList.setAdapter(itemsAdapter);
        itemsList.setEmptyView(dialogView.findViewById(android.R.id.empty));

        // When the list cannot show all rows at once, the parent is told not to intercept touches
        // so the list itself scrolls. That is the case when the last child extends below the list,
        // the first child starts above it, or there are fewer children than items. An exception,
        // such as an empty list giving no child, takes the same path. Returning false lets the
        // list handle the event as usual.
        itemsList.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    int count = itemsList.getChildCount();
                    if (itemsList.getChildAt(count - 1).getBottom() > itemsList.getHeight() ||
                            itemsList.getChildAt(0).getTop() < 0 ||
                            itemsList.getChildCount() != itemsList.getCount()) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                } catch (Exception e) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        // After layout, if the last item is visible and fits, the list's height is set to that
        // item's bottom edge so the list takes no more space than its rows. E.g. three rows ending
        // at 240 px in a 600 px list set the height to 240.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final int lastItem = itemsList.getLastVisiblePosition();

                try {
                    if (lastItem == itemsList.getCount() - 1 && itemsList.getChildAt(lastItem).getBottom() <= itemsList.getHeight()) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    ViewGroup.LayoutParams params = itemsList.getLayoutParams();
                                    params.height = itemsList.getChildAt(lastItem).getBottom();
                                    itemsList.setLayoutParams(params);
                                    itemsList.requestLayout();
                                } catch (Throwable e) {
                                    AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd skalowania pozycji faktury (1). Patrz LotusNotes #getBottom()", e);
                                }
                            }
                        });
                    }
                } catch (Throwable e) {
                    AppContext.getLogger().logWithCause(Level.SEVERE, "Błąd skalowania pozycji faktury (2). Patrz LotusNotes #getBottom()", e);
                }
            }
        };

        // Dopasowanie wysokości listy pozycji po jej rozmieszczeniu.
        itemsList.post(runnable);

        // A plain invoice can be printed and cancelled only while not fiscalized. Corrections and
        // invoices from receipts can never be cancelled here. Only invoices from receipts show the
        // KSeF section, the packaging summary and the send button.
        switch (invoice.getDocumentType()) {
            case dtInvoice:
                btPrntRcpt.setEnabled(invoice.getFiscalStatus() == Receipt.FiscalStatus.ps0_NotFiscalized);
                btCancelRcpt.setEnabled(invoice.getFiscalStatus() == Receipt.FiscalStatus.ps0_NotFiscalized);
                break;
            case dtInvoiceCorrection:
                btCancelRcpt.setEnabled(false);
                break;
            case dtInvoiceFromReceipt:
                btCancelRcpt.setEnabled(false);
                ksefLayout.setVisibility(View.VISIBLE);
                productsAndPackagingLayout.setVisibility(View.VISIBLE);
                loadPackagingInfo();
                if(sendToKsefButton != null) {
                    sendToKsefButton.setVisibility(View.VISIBLE);
                }
                break;
            default:
        }

        // For an inactive document the same button restores it. TCancelRunnable chooses cancel or
        // restore from isActive.
        if (!invoice.isActive()) {
            btCancelRcpt.setText(getString(R.string.dlg_invoice_btnRestoreInvoice));
        }

        btPrntRcpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                printInvoice();
            }
        });

        btCancelRcpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelInvoice();
            }
        });

        btPrntPDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportPdf();
            }
        });

        btEmailRcpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail();
            }
        });

        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        if(sendToKsefButton != null) {
            sendToKsefButton.setOnClickListener(view -> onSendToKsefClicked(view));
        }

        // The number field shows getDecimals, which this class also passes with getNumber as the
        // document key in database calls.
        tvNo.setText(String.valueOf(invoice.getDecimals()));
        tvDate1.setText(
                invoice.getStartTime().format(
                        TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.DateTime)));
        tvBrutto.setText(invoice.getNormalSum().format("0.00"));

        try {
            client = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader(invoice.getCustomerId(), false);
            tvClient.setText(client.getName());
        } catch (DatabaseException e) {
            tvClient.setText("");
        }

        try {
            // The tax payer row stays hidden unless a record exists for the tax payer id. Any
            // failure clears the name.
            taxPayer = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader(invoice.getTaxPayerId(), false);

            if(taxPayer != null) {
                LinearLayout llTaxPayer = (LinearLayout) dialogView.findViewById(R.id.dlg_dialoginvoice_llTaxPayer);
                llTaxPayer.setVisibility(View.VISIBLE);
                tvTaxPayer.setText(taxPayer.getName());
            }

        } catch (Exception e) {
            tvTaxPayer.setText("");
        }

        try {
            tvIsPaid.setText(invoice.getDocumentStatus().isCompleted() ? getString(R.string.activity_invlist_paid) : getString(R.string.activity_invlist_notPaid));
        } catch (Exception e) {
            tvIsPaid.setText(getString(R.string.activity_invlist_notPaid));
        }

        // "-" and -1 are the no-entry placeholders, which the mapping helpers turn into "-".
        String loadedSendMode = "-";
        String loadedInvoiceNumber = "-";
        String loadedAcquistionTimeStamp = "-";
        int loadedStatus = -1;
        // Each stored description entry is matched on its DescType code against four KSeF
        // description types, and the Description value of a match is kept. The timestamp entry is
        // parsed from its compact form and reformatted as yyyy-MM-dd HH:mm:ss.
        Struct[] buildInfos = invoice.buildInfos();
        for(Struct str : buildInfos ) {
            try {
                String descType = str.getValue2("DescType").toString();
                if(descType.equals(String.valueOf(DescriptionType.DescRodzajWysylkiDokumentuDoKsef.getCode()))) {
                    loadedSendMode = (str.getValue2("Description").toString());
                } else if(descType.equals(String.valueOf(DescriptionType.DescNrFakturyKSeF.getCode()))) {
                    loadedInvoiceNumber = (str.getValue2("Description").toString());
                } else if(descType.equals(String.valueOf(DescriptionType.DescAcquisitionTimestampKsef.getCode()))) {
                    loadedAcquistionTimeStamp = (str.getValue2("Description").toString());
                    loadedAcquistionTimeStamp = DateUtils.parseCompact(loadedAcquistionTimeStamp).format("yyyy-MM-dd HH:mm:ss");
                } else if(descType.equals(String.valueOf(DescriptionType.DescStatusWysylkiKsef.getCode()))) {
                    loadedStatus = Integer.parseInt((str.getValue2("Description").toString()));
                }
            } catch (Throwable ex) {
                // A bad entry, such as a missing key, an unparsable date or an unparsable status,
                // is logged and skipped. Values found earlier are kept.
                AppContext.getLogger().logWithCause(Level.SEVERE, getString(R.string.ksef_error_when_get_description), ex);
            }

            // These updates run inside the loop, so each pass repeats them with the values
            // gathered so far and the last pass leaves the final values. With no entries at all,
            // the KSeF fields keep their layout text and the send button is not touched.
            if(ksefInvoiceSendMode != null) {
                ksefInvoiceSendMode.setText(ksefSendModeText(loadedSendMode));
            }

            if(ksefInvoiceNumber != null) {
                String finalLoadedInvoiceNumber1 = loadedInvoiceNumber;
                ksefInvoiceNumber.setText(loadedInvoiceNumber);
                ksefNumberLayout.setOnClickListener(view -> showKsefNumberDialog(finalLoadedInvoiceNumber1, view));
            }

            if(ksefInvoiceNumberDate != null) {
                String finalLoadedAcquistionTimeStamp = loadedAcquistionTimeStamp;
                ksefInvoiceNumberDate.setText(loadedAcquistionTimeStamp);
                ksefDateLayout.setOnClickListener(view -> showKsefDateDialog(finalLoadedAcquistionTimeStamp, view));
            }

            if(ksefInvoiceSendStatus != null) {
                ksefInvoiceSendStatus.setText(ksefSendStatusText(loadedStatus));
            }


            if(sendToKsefButton != null) {
                // Sending is disabled once the stored status is 4 or higher, or when
                // isKsefClientBlank returns true. A status of 3 with a customer that has a NIP
                // leaves the button enabled.
                if(loadedStatus >= 4 || isKsefClientBlank()) {
                    sendToKsefButton.setEnabled(false);
                }
            }

        }

        // Joins the document text and customer name with a space. trim removes the space when
        // either part is empty.
        String comment = invoice.getDocumentText() + " " + invoice.getCustomerName();
        tvComment2.setText(comment.trim());

        try {
            // The operator is found in the operator list by id. A miss, or a database error (shown
            // as an alert), displays "?".
            operator = TAppAndroPos.getInstance().getDatabase2().getOperators(false, true, false).findById(invoice.getOperatorId());
        } catch (DatabaseException e) {
            AppContext.getAlertService().showException(getActivity(), getString(R.string.alertUi_error), e.getMessage(), e);
        }

        tvOperator.setText(operator != null ? operator.getFullName() : "?");

        try
        {
            // The relation kind is taken from the document type. A failure is shown as an alert
            // and leaves relatedDocuments null, which hides the row below.
            relatedDocuments = TAppAndroPos.getInstance().getDatabase2()
                    .getRelatedDocs(invoice.getDecimals(), invoice.getNumber(), invoice.getDocumentType().getRelation());
        } catch (Exception e) {
            AppContext.getAlertService().showException(getActivity(), getString(R.string.alertUi_error), e.getMessage(), e);
        }

        if (relatedDocuments != null && relatedDocuments.size()>0) {
            // Only the first related document is shown. Its print-copies value becomes a
            // seven-character id, e.g. 42 gives "F000042".
            final String slaveInvoiceId = "F" + StringUtils.padLeft(String.valueOf(relatedDocuments.get(0).getPrintCopies()), 6, '0');
            // The daily report number (PrinterReportNumber) is left-padded to four digits, so 7 becomes "0007".
            final String fiscalReportNumber = StringUtils.padLeft(String.valueOf(relatedDocuments.get(0).getCopies()), 4, '0');

            try {
                // A correction relabels the prefix as the related invoice. Both branches show the
                // first related document's label.
                if(invoice.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection) {
                    tvRelRptPref.setText(R.string.dlg_invoice_relatedInvoice);
                    rtType1.setText(String.valueOf(relatedDocuments.get(0).getLabel()));
                } else {
                    rtType1.setText(String.valueOf(relatedDocuments.get(0).getLabel()));
                }
                rtType2.setText(slaveInvoiceId);
                tvRelRptNo.setText(fiscalReportNumber);
            } catch (Exception e) {
                rtType1.setText("");
                tvRelRptNo.setText("");
            }
        } else {
            // With no related documents the whole related row is hidden.
            LinearLayout llRelatedRcpt = (LinearLayout)  dialogView.findViewById(R.id.lt_dialoginvoice_llRelatedRcpt);
            llRelatedRcpt.setVisibility(View.GONE);
        }

        // Payment rows are added only for the three invoice types and only when the document has
        // payments.
        if (((invoice.getDocumentType() == PosDatabase.DocumentType.dtInvoice) || (invoice.getDocumentType() == PosDatabase.DocumentType.dtInvoiceFromReceipt) || (invoice.getDocumentType() == PosDatabase.DocumentType.dtInvoiceCorrection)) && paymentsCalc.getReceipt().getPayments().size()>0) {
            LinearLayout ltPayments = (LinearLayout)  dialogView.findViewById(R.id.lt_dialoginvoice_ltPayments);

            ReceiptPayment change = null;
            boolean displayCurrency = false;

            for (ReceiptPayment p : paymentsCalc.getReceipt().getPayments()) {

                // Once any cash payment in a non-default currency is seen, the flag stays true.
                // fillPaymentLine uses it only for the change line, which then carries a currency
                // code.
                if (p.getPaymentForm().getType()==PosDatabase.PaymentType.pt00_Cash && !p.getCurrency().isDefault()) {
                    displayCurrency = true;
                }

                // Payments with a zero amount get no row.
                if (!p.getValueInCurrency().isZero()) {
                    View pmtView = getActivity().getLayoutInflater().inflate(
                            AndroidUtils.resolveThemeAttr(getActivity().getTheme(),
                                    R.attr.alt_rowlayout_dialoginvoice_pmtline), null);
                    fillPaymentLine(pmtView, p, false,  displayCurrency);
                    ltPayments.addView(pmtView);
                }

                if (!p.getChangeInCurrency().isZero()) {
                    // Only the last payment with non-zero change is kept. Its change row is added
                    // after all payment rows.
                    change = p;
                }
            }

            if (change!=null) {
                View pmtView = getActivity().getLayoutInflater().inflate(
                        AndroidUtils.resolveThemeAttr(getActivity().getTheme(),
                                R.attr.alt_rowlayout_dialoginvoice_pmtline), null);
                fillPaymentLine(pmtView, change, true,  displayCurrency);
                ltPayments.addView(pmtView);
            }
        }

        // The payment-date row is shown only when the document has a status object, and the date
        // is shown in date-only format.
        LinearLayout llDocStatus = (LinearLayout)  dialogView.findViewById(R.id.lt_dialoginvoice_ltPaymentDate);
        int llDocStatusVis = View.GONE;

        if (invoice.getDocumentStatus() != null) {
            llDocStatusVis = View.VISIBLE;

            tvPaymentDate.setText( invoice.getDocumentStatus().getPaymentDate().format(
                    TAppAndroPos.getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date)));
        }

        llDocStatus.setVisibility(llDocStatusVis);

        // On a finger lift while some view has focus, the dialog re-hides the system bars and the
        // soft keyboard before passing the event on.
        final Dialog d = new Dialog(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if(getCurrentFocus() != null
                        && event.getAction() == MotionEvent.ACTION_UP) {

                    if (getDialog() != null) {
                        hideSystemUiIfAllowed(getDialog().getWindow());
                    }
                    hideSoftInput(this);
                }
                return super.dispatchTouchEvent(event);
            }

            // Bez klawiatury terminala tytuł jest wyświetlany we własnym polu layoutu.
            @Override
            public void setTitle(CharSequence title) {

                // requestWindowFeature must be called before content is added, which is why
                // setTitle below runs before setContentView.
                if(!isTerminalModelKeyboard()) {
                    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                    TextView tvDialogTitle = (TextView) dialogView.findViewById(R.id.lt_dlgrp_title);
                    if(tvDialogTitle != null) {
                        tvDialogTitle.setText(title);
                    }
                } else {
                    super.setTitle(title);
                }
            }
        };

        // The fragment itself is the cancel listener, so cancelling the dialog reaches onCancel.
        d.setCancelable(true);
        d.setOnCancelListener(this);
        d.setTitle(sb.toString());
        d.setContentView(dialogView);

        // Without the terminal keyboard, the window is made non-focusable, the soft keyboard is
        // kept hidden and the divider is transparent. With the terminal keyboard, the divider is
        // dark gray.
        if(!isTerminalModelKeyboard()) {
            setDividerColor(d, android.graphics.Color.TRANSPARENT);
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            setDividerColor(d, R.color.k17_col_darkgray);
        }

        d.show();
        // Touching outside cancels the dialog only on terminal-keyboard models.
        d.setCanceledOnTouchOutside(isTerminalModelKeyboard());
        return d;
    }

    /**
     * Asks for the InvoiceCancel permission. When granted, the callback starts TCancelRunnable on
     * a new thread with isActive, so an active document is cancelled and an inactive one restored.
     * When refused, it requests authorization for the same permission with no further callback.
     */
    public void onCancelInvoice() {
        AuthCallback authCb = new AuthCallback() {

            @Override
            public void onResult(boolean granted) {
                if (granted) {
                    TCancelRunnable op = new TCancelRunnable(invoice.isActive());
                    Thread t = new Thread(op, "TDialogInvoicet#TCancelRunnable");
                    t.start();
                } else {
                    TAppAndroPos.getInstance().getPrinterConfig().requestAuthorization(Permission.InvoiceCancel,
                            getActivity(), null, null);
                }
            }
        };
        TAppAndroPos.getInstance().getPrinterConfig().requestPermission(Permission.InvoiceCancel,
                getActivity(), authCb);
    }

    /**
     * Does nothing for other document types. For the three invoice types it shows a
     * non-cancellable spinner after a delay and runs PrintInvoiceRunnable on a new thread, which
     * releases the reporter when done.
     */
    public void printInvoice() {
        if (invoice.getDocumentType().equals(PosDatabase.DocumentType.dtInvoice) ||
                invoice.getDocumentType().equals(PosDatabase.DocumentType.dtInvoiceFromReceipt) ||
                invoice.getDocumentType().equals(PosDatabase.DocumentType.dtInvoiceCorrection)
        ) {
            DelayedProgressDialog dialog = new DelayedProgressDialog(getActivity());
            dialog.setTitle(R.string.dlg_invoice_invoicePrintingTitle);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.showDelayed(getActivity());


            ProgressDialogReporter reporter = new ProgressDialogReporter(dialog, getActivity());
            PrintInvoiceRunnable op = new PrintInvoiceRunnable(reporter);
            Thread t = new Thread(op, "TDialogReceipt#TPrintRunnable");
            t.start();
        }
    }

    /**
     * Generates the PDF off the main thread, then opens it. The reporter is released exactly once
     * on each path: in the catch's finally on failure, or at the end on success.
     */
    public void exportPdf() {
        DelayedProgressDialog dialog = new DelayedProgressDialog(getActivity());
        dialog.setTitle(R.string.app_progress_defaultMessage);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.showDelayed(getActivity());

        final ProgressDialogReporter reporter = new ProgressDialogReporter(dialog, getActivity());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    reporter.setStageDescription(getString(R.string.activity_rep_progressGeneratingDoc));
                    generateInvoicePdf();

                    // The content URI ends with the sanitized document label plus ".pdf".
                    Uri pdfUri = Uri.parse(
                            "content://pl.com.galnolix.android.andropos/files/pdf/" +
                                    PdfExporter.sanitizeFileName(invoice.getLabel()) + ".pdf");

                    PackageManager pm = getActivity().getApplicationContext().getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(pdfUri, "application/pdf").setAction(Intent.ACTION_VIEW);

                    // If an installed app can view PDFs, a chooser is shown. Otherwise, on
                    // Lollipop or newer, the app's own preview activity gets a path under /pdf/,
                    // and on older systems the user is told no viewer app exists.
                    List<ResolveInfo> viewers = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (viewers.size() > 0) {
                        intent = Intent.createChooser(intent, getString(R.string.activity_base_intentdialogtitle));
                        startActivity(intent);
                    } else {
                        if (viewers.size() == 0 && TAppAndroPos.getInstance().supportsApiLevel(Build.VERSION_CODES.LOLLIPOP)) {
                            Uri uri = Uri.parse("/pdf/" + PdfExporter.sanitizeFileName(invoice.getLabel()) + ".pdf");
                            intent = new Intent(getActivity(), ActivityPdfPreview.class);
                            intent.putExtra("PDF", uri);
                            startActivity(intent);
                        } else {
                            AppContext.getAlertService().showMessage(getActivity(),
                                    R.string.alertUi_info, R.string.previewPdf_noapps_info);
                        }
                    }

                } catch (Throwable th) {
                    try {
                        AppContext.getAlertService().showExceptionRes(getActivity(),
                                R.string.tpdfprinter_generation_error, th);
                    } finally {
                        reporter.release();
                    }
                    return;
                }
                reporter.release();
            }
        });
        t.start();
    }

    /**
     * Generates the PDF and opens the email dialog with the sanitized document name and the
     * customer's email, which is empty when no customer record exists. The flag blocks overlapping
     * runs and is cleared on both the success and the failure path.
     */
    public void sendEmail() {
        if (sendingEmail) {
            return;
        }

        sendingEmail = true;
        Thread t = new Thread() {
            public void run() {
                try {
                    generateInvoicePdf();
                    Bundle bundle = new Bundle();
                    bundle.putString("docname", PdfExporter.sanitizeFileName(invoice.getLabel()));
                    bundle.putString("email", getClientEmail(invoice.getCustomerId()));

                    TDialogEmail d = new TDialogEmail();
                    d.setArguments(bundle);
                    d.show(getParentFragmentManager(), "TAG_DIALOGEMAIL");

                } catch (Throwable th) {
                    try {
                        AppContext.getAlertService().showExceptionRes(getActivity(),
                                R.string.tpdfprinter_generation_error, th);
                    } finally {
                        sendingEmail = false;
                    }
                    return;
                }
                sendingEmail = false;
            }
        };
        t.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results to the email dialog, found by the tag sendEmail used when
        // showing it.
        getParentFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL").onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onBackPressed() {
        // The Back key closes the dialog.
        dismiss();
    }

    @Override
    protected void onEnterPressed() {
        // The Enter key also just closes the dialog.
        dismiss();
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message keeps the dialog from being
        // dismissed when only the fragment's view is torn down.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only delegates. This fragment is registered as the dialog's cancel listener in
        // onCreateDialog.
        super.onCancel(dialog);
    }

    @Override
    public void onStart() {
        // Tryb pełnoekranowy z ukrytymi paskami systemowymi.
        if (TAppAndroPos.getInstance().getDeviceProfile().isNextFamily() && TAppAndroPos.getInstance().supportsApiLevel(Build.VERSION_CODES.KITKAT)) {
            (fullscreenWindow = getDialog().getWindow()).setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Applies only on Next-family devices on KitKat or newer. The window reference is kept
            // in fullscreenWindow.
            fullscreenWindow.getDecorView().setSystemUiVisibility(5894);
        }
        super.onStart();
    }

    /**
     * The super call passes resource id 0 because getView inflates its own themed row.
     */
    private class InvoiceItemAdapter extends ArrayAdapter<ReceiptItem> {
        public InvoiceItemAdapter(Context context, ArrayList<ReceiptItem> items) {
            super(context, 0, items);
        }

        /**
         * Returning false for every position keeps all rows from being selectable or clickable.
         */
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ItemViewHolder viewHolder;

            // A new row is inflated and its five views are cached in a holder stored as the tag.
            // Recycled rows reuse that holder instead of searching again.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialoginvoice_line), parent, false);

                viewHolder = new ItemViewHolder();
                viewHolder.itemName = (TextView) view.findViewById(R.id.lt_dialoginvoice_tvRowItemName);
                viewHolder.itemQuantity = (TextView) view.findViewById(R.id.lt_dialoginvoice_tvRowItemQuantity);
                viewHolder.itemPrice = (TextView) view.findViewById(R.id.lt_dialoginvoice_tvRowItemPrice);
                viewHolder.itemDiscount = (TextView) view.findViewById(R.id.lt_dialoginvoice_tvRowItemDiscount);
                viewHolder.itemValue = (TextView) view.findViewById(R.id.lt_dialoginvoice_tvRowItemValue);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) view.getTag();
            }

            ReceiptItem data = getItem(position);

            viewHolder.itemName.setText(data.getProductInfo().getName());
            // Quantity is shown with three digits and the money values with two decimals. The
            // value column shows the item's gross total.
            viewHolder.itemQuantity.setText(data.getQuantity().formatWithDigits(3));
            viewHolder.itemPrice.setText(data.getPrice().format("0.00"));
            viewHolder.itemDiscount.setText(data.getTotalDiscount().format("0.00"));
            viewHolder.itemValue.setText(data.getTotalBrutto().format("0.00"));

            return view;
        }
    }

    private class ItemViewHolder {
        private TextView itemName;
        private TextView itemQuantity;
        private TextView itemPrice;
        private TextView itemDiscount;
        private TextView itemValue;
    }

    /**
     * Runs on a worker thread after the permission is granted. cancel is true when the document
     * was active at that time.
     */
    private class TCancelRunnable implements Runnable {
        private final boolean cancel;

        private TCancelRunnable(boolean cancel) {
            this.cancel = cancel;
        }

        public void run() {
            AlertService alert = AppContext.getAlertService();
            PosDatabase database = TAppAndroPos.getInstance().getDatabase2();
            int resId;

            // Plain invoices use the extended question texts, and other types use the short ones.
            if (invoice.getDocumentType() == PosDatabase.DocumentType.dtInvoice) {
                resId = (cancel) ? R.string.dlg_invoice_questionCancelExt : R.string.dlg_invoice_questionRestoreExt;
            } else {
                resId = (cancel) ? R.string.dlg_invoice_questionCancel : R.string.dlg_invoice_questionRestore;
            }

            // askQuestion returns the user's answer on this worker thread. Any answer other than
            // YES does nothing.
            if (alert.askQuestion(getActivity(), R.string.alertUi_question, resId, false) == AlertService.DialogResult.YES) {
                try {
                    // Passing !cancel stores false for a cancel and true for a restore.
                    database.setPaymentState(invoice.getDecimals(), invoice.getNumber(), !cancel);
                    dismiss();
                    {
                        // When the host is the invoice list, it is told about CANCEL or RESTORE
                        // with the document keys, on its UI thread.
                        Activity ctx = getActivity();
                        if (ctx instanceof ActivityInvoiceList) {
                            ctx.runOnUiThread(new Runnable() {
                                public void run() {
                                    PrinterStatusActivity.ReportAction actionType = (cancel) ? PrinterStatusActivity.ReportAction.CANCEL : PrinterStatusActivity.ReportAction.RESTORE;
                                    ((ActivityInvoiceList) ctx).applyInvoiceAction(actionType, invoice.getDecimals(), invoice.getNumber());
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // On failure the matching error text is shown and the dialog still closes.
                    resId = (cancel) ? R.string.dlg_invoice_invoiceCancelError : R.string.dlg_invoice_invoiceRestoreError;
                    alert.showExceptionRes(getActivity(), resId, e);
                    dismiss();
                }
            }
        }
    }

    /**
     * Prints on a worker thread. printTask reports progress and is released in the finally block
     * on every path, including the early return for an inactive document.
     */
    private class PrintInvoiceRunnable implements Runnable {
        private final ProgressDialogReporter printTask;

        private PrintInvoiceRunnable(ProgressDialogReporter task) {
            this.printTask = task;
        }

        @Override
        public void run() {
            AlertService alert = AppContext.getAlertService();
            try {
                // Cancelled documents are not printed, and an info message is shown instead.
                if (!invoice.isActive()) {
                    alert.showInfo(getActivity(), R.string.dlg_invoice_infoPrintCancelled);
                    return;
                }
                try {
                    boolean shouldMarkPrinted= assignKsefSendData(invoice);
                    // The numbering is advanced only when this print assigned the number, right
                    // after it was stored. Reprints of an already numbered document skip this step.
                    if(shouldMarkPrinted) {
                        AppContext.getSession().getDatabase().updateNumbering(invoice.getDocumentType(), invoice.getExtType(), invoice.getCode());
                    }
                    // A plain invoice is fiscalized with false as the fourth argument, and a
                    // correction goes through non-fiscal printing. Any other type, which here is
                    // the invoice from a receipt, is fiscalized with true.
                    switch (invoice.getDocumentType()) {
                        case dtInvoice:
                            ReceiptFiscalizer.fiscalizeInvoice(getActivity(), printTask, invoice, false, null, invoice.getDecimals(), null );
                            break;
                        case dtInvoiceCorrection:
                            ReceiptFiscalizer.printNonFiscalInvoice(getActivity(), printTask, invoice, false, null, invoice.getDecimals());
                            break;
                        default:
                            ReceiptFiscalizer.fiscalizeInvoice(getActivity(), printTask, invoice, true, null, invoice.getDecimals(), null );
                    }

                    // The refresh is posted to the main looper because this worker thread cannot
                    // touch views. It happens only when the stored cancel listener is an
                    // ActivityInvoiceList.
                    if (cancelListener instanceof ActivityInvoiceList) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((ActivityInvoiceList) cancelListener).refresh();
                            }
                        });
                    }
                    dismiss();
                } catch (Exception ex) {
                    // Print errors are shown through the alert service and the dialog closes.
                    alert.showExceptionRes(getActivity(), R.string.dlg_invoice_invoicePrintError, ex);
                    dismiss();
                }
            } finally {
                printTask.release();
            }
        }
    }

}
