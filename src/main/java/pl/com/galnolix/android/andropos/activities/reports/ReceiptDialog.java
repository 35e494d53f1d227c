/*
 * Shows one stored sales document in a dialog and runs the actions offered for its document type.
 * The owner calls setReceipt, and optionally attachActivity, before the fragment builds its
 * dialog. onCreateDialog then fills the header, the item list and the payment rows from the
 * receipt and the database, and shows or hides each button according to the document type and
 * fiscal status. Printing, cancelling, PDF export and kitchen jobs run on worker threads through
 * PrintTask, CancelTask and small lambdas, which report through the alert service and usually
 * dismiss the dialog. The receipt, operator and clickCount fields are shared by the UI thread,
 * these workers and the child dialogs' callbacks.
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
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.auth.AuthCallback;
import app.auth.Permission;
import app.catalog.Customer;
import app.catalog.EntityList;
import app.catalog.Operator;
import app.catalog.Phrase;
import app.catalog.ProductType;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.dialogs3.KbdDialogFragment;
import app.dialogs3.PhraseDialog;
import app.zenlelin.PrintJob;
import app.zenlelin.PrintService;
import app.print.template.PrintTemplate;
import app.print.template.TemplateException;
import app.print.template.TemplatePrinter;
import app.print.template.TemplateSource;
import app.receipt.Receipt;
import app.receipt.ReceiptCurrency;
import app.receipt.ReceiptItem;
import app.receipt.ReceiptPayment;
import app.receipt3.ReceiptEditor;
import app.receipt3.ReceiptFiscalizer;
import app.util.AbstractResultCallback;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import app.util.ResultCallback;

import decimal.Amounts;
import decimal.Decimal;

import fiscal.settings.FiscalSettings;
import fiscal.text.StringUtils;

import pdfexport.PdfExporter;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.PrefsNamespace;

import ui.progress.ProgressDialogReporter;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityPdfPreview;
import pl.com.galnolix.android.andropos.activities.NameDialog;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.activities.ReceiptSplitDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import static app.db.PosDatabase.DocumentType.dtFrozenReceipt;
import static app.db.PosDatabase.DocumentType.dtReceipt;
import static app.db.PosDatabase.DocumentType.dtReturnToReceipt;
import static app.db.PosDatabase.PaymentType.pt00_Cash;
import static app.receipt.Receipt.FiscalStatus.ps0_NotFiscalized;
import static app.receipt.Receipt.FiscalStatus.ps1_Fiscalized;

/**
 * Fragment-based dialog for a single Receipt. Nearly every method reads the receipt field without
 * a null check, so setReceipt must run before the fragment is shown. hostActivity decides whether
 * the frozen-list features work: renaming, saving after a kitchen print, and refreshing after a
 * split.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
@SuppressLint("InflateParams")
public class ReceiptDialog extends KbdDialogFragment {

    /**
     * Root view inflated in onCreateDialog. setTitleVisible and editReceiptName look views up in
     * it, so they only work after the dialog has been created.
     */
    private View contentView = null;
    /**
     * The document on display, set by setReceipt. The dialog, PrintTask and CancelTask change it
     * in place: the note, the name, the kitchen order number and the enabled state.
     */
    private Receipt receipt = null;
    /**
     * Filled by a database lookup in onCreateDialog. It stays null when the lookup fails, and
     * printFiscalReceipt passes it to createPrintJob as it is.
     */
    private Operator operator = null;
    /**
     * Customer header loaded in onCreateDialog. Only its name is displayed.
     */
    private Customer client = null;
    /**
     * Note text view. saveNote updates it after editing, so it must be bound before the note
     * button can be used.
     */
    private TextView noteView = null;
    /**
     * Shows getPrintCopies. The status dialog's success callback rewrites it.
     */
    private TextView receiptNoView = null;
    private TextView titleView = null;
    /**
     * Shows the kitchen order number. printToKitchen rewrites it after a job is queued.
     */
    private TextView orderNoView = null;
    private Window window;
    /**
     * Tap guard shared by the note and name buttons. A dialog opens only when the value reaches
     * exactly 1, and the child dialogs' handlers set it back to 0.
     */
    private int clickCount = 0;
    private ReceiptItemAdapter itemsAdapter = null;
    private ListView listView;
    /**
     * Composed in onCreateDialog from a type prefix, the receipt label and an optional cancelled
     * suffix. It is used as the layout title or as the system dialog title.
     */
    private String title="";
    /**
     * Set through attachActivity. Only an ActivityFrozenList host enables the rename action, the
     * save after a kitchen print and the list refresh after a split.
     */
    private Activity hostActivity;
    /**
     * When true, splitReceipt shows a warning instead of opening the split dialog.
     */
    private final boolean fromSale;
    /**
     * Notified after a successful status edit so the caller can reload its own data. It may be
     * null.
     */
    private final ResourceProvider refreshListener;
    /**
     * Holds the theme attributes obtained for the status icons. It is recycled once, at the end of
     * onCreateDialog.
     */
    private TypedArray styledAttributes;

    /**
     * Convenience constructor for callers outside the sale screen. fromSale is false, so splitting
     * is allowed.
     */
    public ReceiptDialog(DialogInterface.OnCancelListener cancelListener,ResourceProvider listener) {
        this(cancelListener, false,listener);
    }

    public ReceiptDialog(DialogInterface.OnCancelListener cancelListener, boolean fromSale,ResourceProvider refresh) {
        // cancelListener is a field inherited from KbdDialogFragment. onCancel passes control to
        // the superclass, which can use it.
        this.cancelListener = cancelListener;
        this.fromSale = fromSale;
        this.refreshListener=refresh;
    }

    /**
     * Opens a numpad that asks for a kitchen order number. A confirmed value inside the allowed
     * range is stored on the receipt and then resumes the caller through the callback. A value
     * outside the range shows an error, and the callback never runs.
     */
    private void askForOrderNo(final Object callback) {
        AppContext.getLogger().log(Level.INFO, "-> askForOrderNo()");

        NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {

            @Override
            public void onValueChanged(String value) {
                // NOP
            }

            @Override
            public void onConfirm(Decimal value, String clientName, String address) {
                // The lower bound is inclusive and the upper bound exclusive. A value equal to
                // ORDER_NO_MIN is accepted, and a value equal to ORDER_NO_MAX is rejected with the
                // error message.
                if ((value.compareTo(Amounts.ORDER_NO_MIN) >= 0) && (value.compareTo(Amounts.ORDER_NO_MAX) < 0)) {
                    receipt.setKitchenOrderNo(value.intValue());

                    // The callback is untyped, so it is dispatched by type. An AuthCallback
                    // receives onResult(true), an AbstractResultCallback receives handle(null),
                    // and any other object is silently ignored.
                    if (callback != null) {
                        if (callback instanceof AuthCallback) {
                            AuthCallback authCallback = (AuthCallback) callback;
                            authCallback.onResult(true);
                        } else if (callback instanceof AbstractResultCallback) {
                            AbstractResultCallback resultCallback = (AbstractResultCallback) callback;
                            resultCallback.handle(null);
                        }
                    }
                } else {
                    // wyświetlenie komunikatu o błędzie
                    AlertService alert = AppContext.getAlertService();
                    alert.showErrorMessage(getActivity(),
                            R.string.activity_sale_gastro_manual_order_no_error,
                            R.string.activity_sale_gastro_manual_order_no_error_desc);
                }
            }

            @Override
            public void onCancel2() {
                // NOP
            }
        };
        String informationMessage = "";
        String title = getString(R.string.activity_sale_gastro_manual_order_no_title);
        KbdDialogFragment dlg = new NumpadDialog(
                title, informationMessage,
                0, true,"",true,false,false,true,listener,false);
        // When the fragment is detached, the numpad is never shown and the callback never fires.
        if (getActivity() != null) {
            dlg.show(getActivity().getSupportFragmentManager(), "");
        }

        AppContext.getLogger().log(Level.INFO, "<- askForOrderNo()");
    }

    /**
     * The on...Clicked handlers are bound to buttons in onCreateDialog. They only forward to the
     * action methods below. Close and Exit both just dismiss the dialog.
     */
    private void onSplitClicked(View view) {
        splitReceipt();
    }

    private void onKitchenClicked(View view) {
        printToKitchen();
    }

    private void onPrintClicked(View view) {
        printReceipt();
    }

    private void onCancelClicked(View view) {
        cancelReceipt();
    }

    private void onPdfClicked(View view) {
        generatePdf();
    }

    private void onEmailClicked(View view) {
        sendEmail();
    }

    private void onCloseClicked(View view) {
        dismiss();
    }
    private void onExitClicked(View view){
        dismiss();
    }



    private void onEditStatusClicked(View view){
        editReceiptStatus();
    }

    /**
     * Entry point for the worker thread that sendToKitchen starts. On that thread, sendToKitchen
     * sees a non-main thread and does the database work directly.
     */
    private void sendToKitchenInBackground(boolean newOrder) {
        sendToKitchen(newOrder);
    }


    /**
     * Builds the adapter rows. Items whose product type is v06_MELVILIX are left out. Each
     * remaining row is flagged when its buildRelatedInfo key appears among the keys collected from
     * linked refund or invoice documents.
     */
    private ArrayList<ReceiptRow> buildItemList(){
        ArrayList<ReceiptItem> items = receipt.getAllItems();
        ArrayList<ReceiptRow> list=new ArrayList<>();

        for (ReceiptItem it : items) {
            if (it.getProductInfo().getProductType()!= ProductType.v06_MELVILIX) {
                list.add(new ReceiptRow(it));
            }
        }

        try{
            // The two lookups read refund relations and invoice relations for this receipt. Both
            // pass getDecimals and getNumber as the document identifier pair.
            Set<String> Relations = collectRelatedDocNumbers(PosDatabase.DocumentRelationType.rtr02_refundToReciept, receipt.getDecimals(), receipt.getNumber());//czy dany dokument powiązany jest zwrotem
            Set<String> RelationsFv = collectRelatedDocNumbers(PosDatabase.DocumentRelationType.rtr01_invoiceToReceipt, receipt.getDecimals(), receipt.getNumber());//czy dany dokument powiązany jest fakturą;

            // When no related document exists, the per-row matching is skipped and every row keeps
            // both flags false.
            if (!Relations.isEmpty() || !RelationsFv.isEmpty()) {
                for (ReceiptRow it : list) {
                    String relation = it.item.buildRelatedInfo();
                    if (Relations.contains(relation)) {
                        it.relatedToReturn = true;
                    } else if (RelationsFv.contains(relation)) {
                        it.relatedToInvoice = true;
                    }
                }
            }
        }catch (Exception dx){
            AppContext.getLogger().log(Level.WARNING, "Błąśd odczytu powiązania dokument-dokument", dx);
        }


        return list;
    }


    /**
     * Sets the comment on the in-memory receipt and then writes the whole document. When the
     * update throws, the alert shows the exception, but the receipt object and the note view still
     * carry the new text.
     */
    private void saveNote(String noteText) {
        receipt.setDocumentComment(noteText);
        try {
            TAppAndroPos applicationInstance = TAppAndroPos.getInstance();
            PosDatabase db = applicationInstance.getDatabase2();
            db.updateDocument(receipt);
        } catch (Exception ex) {
            AlertService alertService = AppContext.getAlertService();
            alertService.showException(getActivity(),
                    getString(R.string.alertUi_error),
                    ex.getMessage(), ex);
        }
        noteView.setText(noteText);
    }


    /**
     * Checks the ReceiptCancel permission through the printer config. When it is granted,
     * CancelTask runs on its own thread. When it is refused, requestAuthorization is called with
     * no callbacks, so nothing follows in this dialog.
     */
    private void cancelReceipt(){
        AuthCallback callback = new AuthCallback() {
            @Override
            public void onResult(final boolean granted) {

                if (granted) {
                    // The task's direction comes from the current state: an active receipt is
                    // cancelled and an inactive one is restored. This matches the Cancel/Restore
                    // label set in onCreateDialog.
                    CancelTask cancelTask = new CancelTask(receipt.isActive());
                    Thread cancelThread = new Thread(cancelTask, "TDialogReceipt#TCancelRunnable");
                    cancelThread.start();
                } else {

                    TAppAndroPos.getInstance().getPrinterConfig().requestAuthorization(Permission.ReceiptCancel,
                            getActivity(),
                            null, null);
                }
            }
        };
        TAppAndroPos.getInstance().getPrinterConfig().request(Permission.ReceiptCancel, getActivity(), callback);
    }

    /**
     * Opens ReceiptStatusDialog for the same receipt object. On success the print-copies field is
     * shown again, because the status dialog can change it, and the optional refresh listener is
     * called. Failure changes nothing.
     */
    private void editReceiptStatus(){

        ResultCallback callback=new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                receiptNoView.setText(String.valueOf(receipt.getPrintCopies()));
                if( refreshListener!=null)
                    refreshListener.refresh();
            }

            @Override
            public void onFailure(Object result) {

            }
        };
        ReceiptStatusDialog rstatus=new ReceiptStatusDialog(receipt, callback);
        rstatus.show(getActivity().getSupportFragmentManager(),"");
    }

    /**
     * Sends the receipt to the order printers unless the PrintMethod preference in the
     * OrderPrinters namespace equals the disabled mode. The default "disabled" means an unset
     * preference also shows the disabled message.
     */
    private void printToKitchen(){
        String method = TAppAndroPos.getInstance().getPrefs("OrderPrinters").readStringOr("PrintMethod", "disabled");
        if (!PrintService.ReceiptMode.disabled.toString().equals(method)) {
            AbstractResultCallback cb=new AbstractResultCallback() {
                @Override
                public void handle(Object result) {

                    // Runs on the UI thread, so sendToKitchen starts a worker and returns before
                    // the job is saved. The frozen-receipt save and the label update therefore do
                    // not wait for the job.
                    sendToKitchen(true);
                    if(hostActivity!=null && hostActivity instanceof ActivityFrozenList) {
                        saveAsFrozenReceipt((ActivityFrozenList) hostActivity);
                    }
                    // Shows the order number again, which may have been set just before by
                    // askForOrderNo.
                    orderNoView.setText(Integer.toString(receipt.nextKitchenOrderNo(false)));
                }
            };

            boolean manualOrder=TAppAndroPos.getInstance().getSettings()
                    .readBoolean("Gastro", "ManualOrderNo", false);
            // A numpad prompt appears only when the ManualOrderNo setting in Gastro is on and the
            // receipt has no positive order number yet. In every other case the callback runs at
            // once.
            if (manualOrder && receipt.nextKitchenOrderNo(false)<=0){
                askForOrderNo(cb);
            } else {
                cb.handle(null);
            }
        } else {
            AppContext.getAlertService().showMessage(
                    getActivity(),
                    R.string.kitchen_printMethodDisabled_title,
                    R.string.kitchen_printMethodDisabled);
        }

    }

    /**
     * Shows a delayed spinner and hands its reporter to PrintTask, which releases it in a finally
     * block. The title depends on whether the document is a plain receipt or another type.
     */
    private void printReceipt() {
        DelayedProgressDialog progressDialog = new DelayedProgressDialog(getActivity());
        progressDialog.setTitle(receipt.getDocumentType() == dtReceipt ?
                R.string.dlg_receipt_receiptPrintingTitle :
                R.string.dlg_receipt_otherPrintingTitle);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.showDelayed(getActivity());
        ProgressDialogReporter reporter = new ProgressDialogReporter(progressDialog,
                getActivity());
        PrintTask printTask = new PrintTask(reporter);
        Thread printThread = new Thread(printTask, "TDialogReceipt#TPrintRunnable");
        printThread.start();
    }

    /**
     * On a worker thread, renders the receipt to PDF through printFiscalReceipt and then tries to
     * open the file. An external viewer is used if one exists. Otherwise, on Lollipop or later,
     * the internal preview activity is used. Otherwise an info message is shown.
     */
    private void generatePdf() {
        final DelayedProgressDialog progressDialog = new DelayedProgressDialog(getActivity());
        progressDialog.setTitle(R.string.app_progress_defaultMessage);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.showDelayed(getActivity());
        final ProgressDialogReporter reporter = new ProgressDialogReporter(progressDialog,
                getActivity());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        reporter.setStageDescription(getString(R.string.activity_rep_progressGeneratingDoc));

                        printFiscalReceipt();

                        // The content URI addresses a file named from the sanitized receipt label.
                        // sendEmail passes the same sanitized label to the e-mail dialog as
                        // docname.
                        Uri uri = Uri.parse("content://pl.com.galnolix.android.andropos" + "/files/" + "pdf" + "/" + PdfExporter.sanitizeFileName(receipt.getLabel()) + ".pdf");

                        PackageManager pm = getActivity().getApplicationContext().getPackageManager();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/pdf").setAction(Intent.ACTION_VIEW);

                        // MATCH_DEFAULT_ONLY limits the query to activities that can handle the
                        // implicit view intent.
                        List<ResolveInfo> appList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                        if (appList.size() > 0) {
                            Intent intentChooser = Intent.createChooser(intent, getString(R.string.activity_base_intentdialogtitle));
                            startActivity(intentChooser);
                        } else if (appList.size() == 0 && TAppAndroPos.getInstance().isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                            // The preview activity receives only the path part, under the "PDF"
                            // extra, not the full content URI.
                            Uri pdfURI = Uri.parse("/" + "pdf" + "/" + PdfExporter.sanitizeFileName(receipt.getLabel()) + ".pdf");
                            Intent pdfIntent = new Intent(getActivity(), ActivityPdfPreview.class);
                            pdfIntent.putExtra("PDF", pdfURI);
                            startActivity(pdfIntent);
                        } else {
                            AppContext.getAlertService().showMessage(getActivity(),
                                    R.string.alertUi_info,
                                    R.string.previewPdf_noapps_info);
                        }
                    } catch (Throwable ex) {
                        AppContext.getAlertService().showExceptionRes(getActivity(), R.string.tpdfprinter_generation_error, ex);
                    }
                } finally {
                    reporter.release();
                }
            }
        }).start();
    }

    /**
     * Nothing happens when the kitchen printer is disabled. When the dialog was opened from the
     * sale screen, a warning is shown instead. Otherwise the split dialog opens, and its
     * completion callback refreshes the frozen list and closes this dialog.
     */
    private void splitReceipt(){
        if (TAppAndroPos.getInstance().isKitchenPrinterEnabled()){
                if (fromSale){
                    AppContext.getAlertService().showWarningDialog(hostActivity, "Ostrzeżenie",
                            "Nie można wykonać operacji dzielenia rachunku jeśli jest on uruchomiony na głównym ekranie sprzedaży.");
                }else{
                    try {
                        ReceiptSplitDialog.createFromReceipt(receipt,hostActivity,
                                () -> refreshFrozenList()).show(getChildFragmentManager(),"DialogReceiptSplit");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    /**
     * Renders the PDF on the calling thread, which is the UI thread for a button tap. It then
     * opens the e-mail dialog as a child fragment under the tag that onActivityResult looks up.
     */
    private void sendEmail() {
        try {

            printFiscalReceipt();

            Bundle args = new Bundle();
            args.putString("docname", PdfExporter.sanitizeFileName(receipt.getLabel()));

            TDialogEmail emailDialog =  new TDialogEmail();
            emailDialog.setArguments(args);
            emailDialog.show(getChildFragmentManager(),"TAG_DIALOGEMAIL");
        } catch (Throwable ex) {
            AppContext.getAlertService().showExceptionRes(getActivity(), R.string.tpdfprinter_generation_error, ex);
        }
    }

    /**
     * Work is moved off the main thread by starting a thread that re-enters this method. That
     * thread loads the receipt's operator, builds a PrintJob with the newOrder flag, saves it to
     * the database and hands it to the order print service.
     */
    private void sendToKitchen(boolean newOrder) {
        if (AndroidUtils.isMainThread()) {
            Thread t = new Thread(() -> sendToKitchenInBackground(newOrder));
            t.start();
        } else {
            try {
                PosDatabase db = AppContext.getSession().getDatabase();
                PrintJob job = new PrintJob(db.findOperatorById(receipt.getOperatorId()), receipt, newOrder);
                job.save(db);
                TAppAndroPos.getInstance().getOrderPrintService().setPrinterConfig(job);
            } catch (Throwable t) {
                AppContext.getLogger().log(Level.SEVERE, "Błąd wysyłania zlecenia wydruku zamówienia w TDialogReceipt.sendToKitchen()");
            }
        }
    }

    /**
     * The advance template is chosen when any active item has an advance discount source;
     * otherwise the plain fiscal receipt template is used. The print job combines shop info, the
     * FiscalPrinter preferences and the loaded operator, and is passed to the PDF exporter.
     */
    private void printFiscalReceipt() throws TemplateException {
        TemplateSource templateSource = TAppAndroPos.getInstance().getTemplateSource();
        TemplatePrinter tempPrinter = TAppAndroPos.getInstance().getPdfExporter();
        PrintTemplate template = templateSource.getTemplate((hasAdvancePayment(receipt)
                ? R.raw.fiscal_receipt_advance
                : R.raw.fiscal_receipt));

        FiscalSettings shopInfo = TAppAndroPos.getInstance().getShopInfo();
        PrefsNamespace fiscalConfig = AppContext.getSession().getPrefs("FiscalPrinter");

        tempPrinter.print(template, receipt.createPrintJob(shopInfo, fiscalConfig, operator), 1, false, false);
    }

    /**
     * Fills one payment row for a foreign-currency total. The name column shows the amount in that
     * currency, the currency code and the exchange rate. For example, 50 in EUR at rate 4.3 gives
     * "50.00 EUR x 4.3000", and a getTotal of 215 is shown as "215.00".
     */
    private void fillPaymentTotalRow(View target, ReceiptCurrency paymentInfo) {
        TextView tvPaymentName = target.findViewById(R.id.lt_dialogreceipt_tvRowPmtName);
        TextView tvPaymentValue = target.findViewById(R.id.lt_dialogreceipt_tvRowPmtValue);

        String name = String.format("%s %s x %s", paymentInfo.getTotalInCurrency().formatWithDigits(2),
                paymentInfo.getCurrency().getCode(),
                paymentInfo.getCurrencyRate().format("0.0000"));
        String value = paymentInfo.getTotal().format("0.00");

        tvPaymentName.setText(name);
        tvPaymentValue.setText(value);
    }

    /**
     * Fills one payment row with the payment form's name and its value in the default currency,
     * formatted with two decimals.
     */
    private void fillPaymentLineRow(View target, ReceiptPayment paymentInfo) {

        TextView tvPaymentName = target.findViewById(R.id.lt_dialogreceipt_tvRowPmtName);
        TextView tvPaymentValue = target.findViewById(R.id.lt_dialogreceipt_tvRowPmtValue);

        String name = paymentInfo.getPaymentForm().getName();
        String value = paymentInfo.getValue().format("0.00");

        tvPaymentName.setText(name);
        tvPaymentValue.setText(value);
    }

    /**
     * Reloads the host's frozen list if the host is an ActivityFrozenList, and then always
     * dismisses the dialog. The split dialog calls this when it finishes.
     */
    private void refreshFrozenList(){

        if (hostActivity != null && hostActivity instanceof ActivityFrozenList) {
            ActivityFrozenList afl=(ActivityFrozenList)hostActivity;
            afl.refresh();
        }
        dismiss();
    }

    /**
     * Scans the active items of the dialog's receipt and stops at the first one whose discount
     * source is dsAdvance. A receipt with no active items gives false, which selects the plain
     * template.
     */
    private boolean hasAdvancePayment(Receipt r) {
        boolean result = false;
        for (ReceiptItem ri : receipt.getActiveItems()) {
            if (ri.getDiscountSource() == ReceiptItem.DiscountSource.dsAdvance) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Loads the documents linked to the given pair by the given relation. From each active item
     * with a non-empty related-info string, it splits that string with StringUtils.split using
     * "[,]" and collects every piece. The Set collapses duplicate keys across items and documents.
     */
    private Set<String> collectRelatedDocNumbers(PosDatabase.DocumentRelationType relation, int documentNr, int documentYear) throws DatabaseException {
        Set<String> result = new HashSet<>();
        List<Receipt> relatedDocs = TAppAndroPos.getInstance().getDatabase2().listRelated(documentNr, documentYear, relation);
        for (int di=0;di<relatedDocs.size();di++) {
            Receipt rdoc = relatedDocs.get(di);
            for (int ri=0;ri<rdoc.getActiveItems().size();ri++) {
                ReceiptItem ritem = rdoc.getActiveItems().get(ri);
                if (ritem.getItemRelatedInfo().length() > 0) {
                    String[] relInfo = StringUtils.split(ritem.getItemRelatedInfo(), "[,]");
                    for (String elem:relInfo) {
                        result.add(elem);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs on the caller's thread. It accepts the receipt through ReceiptEditor with a delayed
     * spinner on the frozen-list activity and then refreshes that list. The reporter is released
     * on both the success and the error path, so the spinner always closes.
     */
    private void saveAsFrozenReceipt(ActivityFrozenList afl) {
        DelayedProgressDialog progressDialog = new DelayedProgressDialog(afl);
        progressDialog.setTitle(getString(R.string.activity_sale_saveAsReceiptFreeze));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.showDelayed(afl);
        ProgressDialogReporter reporter = new ProgressDialogReporter(progressDialog, afl);

        try {
            ReceiptEditor receiptEditor = new ReceiptEditor(afl,TAppAndroPos.getInstance().getDatabase(),receipt);
            receiptEditor.acceptReceipt(reporter);
            afl.refresh();
            reporter.release();
        } catch (Exception e) {
            AppContext.getAlertService().showExceptionRes(afl, R.string.receiptFreezeError, e);
            reporter.release();
        }
    }


    /** Shows or hides the title line of the layout (lt_dlgrp_title). */
    private void setTitleVisible(boolean visible) {
        View title = contentView.findViewById(R.id.lt_dlgrp_title);
        // A layout chosen through the theme may have no title view, so a missing one is skipped.
        if (title != null) {
            title.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        // The theme must be set before resolving alt_dialogreceipt, because that attribute selects
        // which receipt layout variant is inflated.
        getActivity().setTheme(TAppAndroPos.getInstance().getThemeResId(true));
        int resId = AndroidUtils.resolveThemeAttr(
                getActivity().getTheme(),
                R.attr.alt_dialogreceipt);
        // Inflated without a parent; the Dialog receives it later through setContentView.
        contentView = getActivity().getLayoutInflater().inflate(resId,null);


        setTitleVisible(true);

        StringBuilder titleDoc=new StringBuilder();

        // Picks a title prefix by document type. Types without an entry get no prefix. For
        // example, a cancelled plain receipt gives "<title text> <label> (<cancelled text>)", and
        // an unlisted type gives just the label.
        int textRes = 0;
        switch (receipt.getDocumentType())
        {
            case dtReceipt:
                textRes=R.string.dlg_receipt_title;
                break;
            case dtFrozenReceipt:
                textRes=R.string.dlg_receipt_titleFrozen;
                break;
            case dtReturnToReceipt:
                textRes=R.string.dlg_receipt_titleReturnToReceipt;
                break;
            case dtFrozenInventory:
                textRes=R.string.dlg_receipt_titleFrozenInventory;
                break;
            default:
                textRes=0;
                break;
        }

        String prefix=(textRes!=0?
                getString(textRes)+" ":
                "");

        titleDoc.append(prefix);
        titleDoc.append(receipt.getLabel());

        if (!(receipt.isActive())) {
            titleDoc.append(" ");
            titleDoc.append("(");
            titleDoc.append(getString(R.string.dlg_receipt_titleCancelled));
            titleDoc.append(")");
        }

        title=titleDoc.toString();

        TextView tvAdvNum;
        TextView tvDate;
        TextView tvOperator;
        TextView tvName;
        TextView tvTableNo;
        TextView tvValue;
        TextView tvRelativeTo;
        TextView tvRelativeTo2;
        TextView tvClient;
        TextView tvReceiptNum;
        ImageView icnFiscal;
        ImageView icnCancelled;
        Button btnPrint;
        Button btnCancel;
        Button btnPDF;
        Button btnEmail;
        Button btnClose;
        Button btnExit;
        Button btnEditNote;
        Button btnRcptname;
        Button btnSplitReceipt;
        Button btnZenleLin;
        Button btnEditStatus;

        View ltFiscalNo;
        View ltClient;
        View ltRcptName;
        View ltRelativeTo;
        View ltPaymentsSection;
        View ltOrderName;
        View ltTableNo;
        View ltAdvNumber;

        // All the finds below assume the views exist in the inflated layout, except btnExit,
        // tvAdvNum and the title. Those three are null-checked before use because some layout
        // variants lack them.
        tvReceiptNum=(TextView) contentView.findViewById(R.id.lt_dialogreceipt_tvRcptId);
        receiptNoView = (TextView) contentView.findViewById(R.id.lt_dialogreceipt_tvRcptNo);
        tvDate = (TextView) contentView.findViewById(R.id.lt_dialogreceipt_tvRcptDate1);
        tvOperator = (TextView) contentView.findViewById(R.id.lt_dialogreceipt_tvRcptOperator);
        tvName = (TextView) contentView.findViewById(R.id.lt_dialogreceipt_tvRcptName);
        tvValue = (TextView) contentView.findViewById(R.id.lt_dialogreceipt_tvRcptValue);
        orderNoView = (TextView) contentView.findViewById(R.id.lt_dialogreceipt_tvRcptOrderNo);
        tvTableNo = (TextView) contentView.findViewById(R.id.lt_dialogreceipt_tvRcptTableNo);
        tvClient = (TextView) contentView.findViewById(R.id.lt_dialogreceipt_tvRcptClient);
        tvRelativeTo = (TextView) contentView.findViewById(R.id.lt_dialogreceipt_tvRcptRelativeTo);
        tvRelativeTo2 = (TextView) contentView.findViewById(R.id.lt_dialogreceipt_tvRcptRelativeTo2);
        tvAdvNum=(TextView)contentView.findViewById(R.id.lt_dialogreceipt_tvAdvNum);
        noteView = (TextView) contentView.findViewById(R.id.lt_dialogreceipt_note);
        icnFiscal = (ImageView) contentView.findViewById(R.id.lt_dialogreceipt_icnFiscal);
        icnCancelled = (ImageView) contentView.findViewById(R.id.lt_dialogreceipt_icnCancelled);
        btnPrint = (Button) contentView.findViewById(R.id.dlg_receipt_btnPrintReceipt);
        btnCancel = (Button) contentView.findViewById(R.id.dlg_receipt_btnCancelReceipt);
        btnPDF = (Button) contentView.findViewById(R.id.dlg_receipt_btnPrintToPdf);
        btnEmail = (Button) contentView.findViewById(R.id.dlg_receipt_btnSend);
        btnClose = (Button) contentView.findViewById(R.id.dlg_receipt_close);
        btnExit = (Button) contentView.findViewById(R.id.lt_dlgrp_btnExit);
        btnEditStatus = (Button) contentView.findViewById(R.id.dlg_receipt_btnRcptEditStatus);
        btnRcptname=(Button) contentView.findViewById(R.id.dlg_receipt_btnRcptName);
        btnEditNote=(Button) contentView.findViewById(R.id.dlg_receipt_btnEditNote);
        btnSplitReceipt=(Button) contentView.findViewById(R.id.dlg_receipt_btnRcptSplit);
        btnZenleLin=(Button) contentView.findViewById(R.id.dlg_receipt_btnRcptKtnPrint);
        ltFiscalNo = contentView.findViewById(R.id.lt_dialogreceipt_ltRcptFiscalNo);
        ltClient=  contentView.findViewById(R.id.lt_dialogreceipt_ltRcptClient);
        ltRcptName= contentView.findViewById(R.id.lt_dialogreceipt_ltRcptName);
        ltRelativeTo= contentView.findViewById(R.id.lt_dialogreceipt_ltRcptRelativeTo);
        ltPaymentsSection=contentView.findViewById(R.id.lt_dialogreceipt_ltPaymentsSection);
        ltOrderName=contentView.findViewById(R.id.lt_dialogreceipt_ltOrderName);
        ltTableNo=contentView.findViewById(R.id.lt_dialogreceipt_ltTableNo);
        ltAdvNumber=contentView.findViewById(R.id.lt_dialogreceipt_ltRcptAdvNumber);



        listView=(ListView) contentView.findViewById(R.id.lt_dialogreceipt_lvItems);

        // buildItemList queries related documents from the database, so opening the dialog does
        // that lookup on the UI thread.
        itemsAdapter= new ReceiptItemAdapter(getActivity(),buildItemList());
        listView.setAdapter(itemsAdapter);

        listView.setEmptyView( contentView.findViewById(android.R.id.empty) );

        // When the list's content does not fully fit, the touch listener asks the parent not to
        // intercept touches, so the list scrolls inside the dialog. Returning false leaves normal
        // list handling in place.
        listView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // The check covers three cases: the last child is cut off at the bottom, the first
                // child is cut off at the top, or not all adapter rows have views. With no
                // children, getChildAt returns null, and the exception path makes the same
                // request.
                try {
                    // wszystkie widoczne komórki:
                    if (listView.getChildAt(listView.getChildCount() - 1).getBottom() > listView.getHeight() ||
                            listView.getChildAt(0).getTop() < 0 || listView.getChildCount() != listView.getCount()) {
                        // dajemy priority dla dotykanych komórek
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                } catch (Exception e) {
                    // rzuca wyjątek gdy nie wszystkie widoczne:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });

        // Posted so it runs after the first layout pass. When every row is laid out and the last
        // one ends within the list, the list height is shrunk to that row's bottom edge. For
        // example, a height of 600 with the last row ending at 420 becomes 420, and the dialog
        // wraps the items.
        Runnable fitListToContent = new Runnable() {
            @Override
            public void run() {
                // jeżeli wszystkie zmieszczą się na ekranie:

                int lastVisiblePos = listView.getLastVisiblePosition();
                if (listView.getCount() > 0 && lastVisiblePos == (listView.getCount() - 1) &&
                        listView.getChildAt(lastVisiblePos).getBottom() <= listView.getHeight()) {

                    getActivity().runOnUiThread(new Runnable() {      //must run on ui thread!!
                        @Override
                        public void run() {
                            // podmień layout na oparty o layout_wrap_content
                            ViewGroup.LayoutParams lp = listView.getLayoutParams();
                            lp.height = listView.getChildAt(lastVisiblePos).getBottom();
                            listView.setLayoutParams(lp);
                            listView.requestLayout();
                        }
                    });
                }
            }
        };

        listView.post(fitListToContent);

        btnSplitReceipt.setOnClickListener(btn -> onSplitClicked(btn));
        btnZenleLin.setOnClickListener(btn -> onKitchenClicked(btn));
        btnPrint.setOnClickListener(btn -> onPrintClicked(btn));
        btnCancel.setOnClickListener(btn -> onCancelClicked(btn));
        btnPDF.setOnClickListener(btn -> onPdfClicked(btn));
        btnEmail.setOnClickListener(btn -> onEmailClicked(btn));
        btnClose.setOnClickListener(btn -> onCloseClicked(btn));

        // Only some layout variants have the Exit button.
        if(btnExit!=null){
            btnExit.setOnClickListener(btn -> onExitClicked(btn));
        }

        btnEditStatus.setOnClickListener(btn -> onEditStatusClicked(btn));


        // The label matches the direction CancelTask will take: Cancel for an active receipt and
        // Restore for a cancelled one.
        btnCancel.setText(receipt.isActive() ? R.string.dlg_receipt_btnCancelReceipt : R
                .string.dlg_receipt_btnRestoreReceipt);

        // Sets per-type visibility. Buttons and sections that a case does not touch keep the
        // visibility the layout gives them. Document types without a case change none of them.
        switch (receipt.getDocumentType()) {
            case dtReceipt: // paragon
                // A plain receipt can be printed only while it is not fiscalized and still active.
                // The cancel/restore button is shown only while it is not fiscalized.
                btnPrint.setEnabled(receipt.getFiscalStatus() == ps0_NotFiscalized && receipt.isActive());
                btnCancel.setVisibility(receipt.getFiscalStatus() == ps0_NotFiscalized ? View.VISIBLE : View.GONE);
                btnPDF.setVisibility(View.VISIBLE);
                btnEmail.setVisibility(View.VISIBLE);
                btnZenleLin.setVisibility(View.GONE);
                btnSplitReceipt.setVisibility(View.GONE);
                ltFiscalNo.setVisibility(View.VISIBLE);
                ltClient.setVisibility(View.VISIBLE);
                ltRcptName.setVisibility(View.GONE);
                ltRelativeTo.setVisibility(View.GONE);
                ltPaymentsSection.setVisibility(View.VISIBLE);
                // Editing the status is offered before fiscalization, or at any time when the
                // application is in test mode.
                btnEditStatus.setVisibility((TAppAndroPos.getInstance().isTestMode() || receipt.getFiscalStatus() == ps0_NotFiscalized) ? View.VISIBLE : View.GONE);
                break;
            case dtFrozenReceipt: // wstrzymany rachunek
                btnPrint.setVisibility(View.GONE);
                btnCancel.setVisibility(View.VISIBLE);
                btnPDF.setVisibility(View.GONE);
                btnEmail.setVisibility(View.GONE);
                btnZenleLin.setVisibility(View.VISIBLE);
                // Uses the same kitchen-printer check as splitReceipt, so the button is only shown
                // when splitting can actually proceed.
                btnSplitReceipt.setVisibility(TAppAndroPos.getInstance().isKitchenPrinterEnabled() ? View.VISIBLE : View.GONE);
                btnEditStatus.setVisibility(View.GONE);
                ltFiscalNo.setVisibility(View.GONE);
                ltClient.setVisibility(View.VISIBLE);
                ltRcptName.setVisibility(View.VISIBLE);
                ltRelativeTo.setVisibility(View.GONE);
                ltPaymentsSection.setVisibility(View.GONE);
                break;
            // A return shows the related-document section, filled below with the source document's
            // label and code, and keeps only Print.
            case dtReturnToReceipt: // zwrot
                btnPrint.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.GONE);
                btnPDF.setVisibility(View.GONE);
                btnEmail.setVisibility(View.GONE);
                btnZenleLin.setVisibility(View.GONE);
                btnSplitReceipt.setVisibility(View.GONE);
                btnEditStatus.setVisibility(View.GONE);
                ltFiscalNo.setVisibility(View.GONE);
                ltClient.setVisibility(View.GONE);
                ltRcptName.setVisibility(View.GONE);
                ltRelativeTo.setVisibility(View.VISIBLE);
                ltPaymentsSection.setVisibility(View.GONE);
                break;

            // This is the only case that hides the rename button and the order-name section.
            case dtFrozenInventory: // pobranie towarów

                btnPrint.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                btnPDF.setVisibility(View.GONE);
                btnEmail.setVisibility(View.GONE);
                btnZenleLin.setVisibility(View.GONE);
                btnSplitReceipt.setVisibility(View.GONE);
                btnEditStatus.setVisibility(View.GONE);
                btnZenleLin.setVisibility(View.GONE);
                btnRcptname.setVisibility(View.GONE);
                ltFiscalNo.setVisibility(View.GONE);
                ltClient.setVisibility(View.GONE);
                ltRcptName.setVisibility(View.GONE);
                ltRelativeTo.setVisibility(View.GONE);
                ltPaymentsSection.setVisibility(View.GONE);
                ltOrderName.setVisibility(View.GONE);
                break;
            // This is the only case that shows the advance-number section, which tvAdvNum fills
            // when present.
            case dtReceiptAdvance: // zaliczka
                btnPrint.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                btnPDF.setVisibility(View.GONE);
                btnEmail.setVisibility(View.GONE);
                btnZenleLin.setVisibility(View.GONE);
                btnSplitReceipt.setVisibility(View.GONE);
                btnPrint.setVisibility(View.GONE);
                ltFiscalNo.setVisibility(View.VISIBLE);
                ltClient.setVisibility(View.VISIBLE);
                ltRcptName.setVisibility(View.GONE);
                ltRelativeTo.setVisibility(View.GONE);
                ltPaymentsSection.setVisibility(View.VISIBLE);
                ltAdvNumber.setVisibility(View.VISIBLE);
                btnEditStatus.setVisibility((TAppAndroPos.getInstance().isTestMode() || receipt.getFiscalStatus() == ps0_NotFiscalized) ? View.VISIBLE : View.GONE);
                break;
        }


        btnEditNote.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // clickCount blocks a second note or name dialog from opening on fast repeated
                // taps. It is reset by the note dialog's success, failure or dismiss handlers,
                // and by the name dialog's accept and cancel handlers.
                clickCount++;
                if (clickCount == 1) {
                    try {
                        // Notes cannot be edited on a document in a closed period. If the period
                        // check itself throws, the error is logged and the note dialog still
                        // opens.
                        if ( StringUtils.isPeriodClosed(TAppAndroPos.getInstance().getDatabase2(),receipt) ) {
                            AlertService alertService = AppContext.getAlertService();
                            alertService.showErrorMessage(getActivity(),
                                    R.string.dlg_receipt_closedPeriodTitle,
                                    R.string.dlg_receipt_closedPeriodNote);
                            return;
                        }
                    } catch (Throwable ex) {
                        AppContext.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                    }

                    String title = getString(R.string.lt_dialog_mem_rn_title);
                    String message = getString(R.string.lt_dialog_mem_rn_text1);

                    // The phrase dialog starts from the current document text. On success,
                    // saveNote stores the edited text and updates the note view.
                    String sTemp = receipt.getDocumentText();
                    ResultCallback resultCallback = new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            saveNote((String) result);
                            clickCount = 0;
                        }

                        @Override
                        public void onFailure(Object result) {
                            clickCount = 0;
                        }
                    };

                    // The lambda is the dismiss handler. Together with the result callbacks, it
                    // returns clickCount to 0 however the dialog is closed.
                    KbdDialogFragment dlg = new PhraseDialog(Phrase.PhraseType.pWZPhrase, title, sTemp,
                            message, dialog -> clickCount = 0,resultCallback,true);

                    if (getActivity() != null) {
                        dlg.show(getActivity().getSupportFragmentManager(), "");
                    }

                }
            }
        });


        btnRcptname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickCount++;
                // This shares clickCount with the note button. It is reset when the name dialog
                // is accepted or cancelled, or at once when no name dialog is opened.
                if(clickCount==1) {
                    if(hostActivity!=null && hostActivity instanceof ActivityFrozenList)
                        editReceiptName((ActivityFrozenList)hostActivity);
                    else
                        clickCount = 0;
                }
            }
        });

        // zbindowanie danych rachunku z interfejsem:
        
        tvReceiptNum.setText(String.valueOf(receipt.getDecimals()));
        // The same value is shown again by the status dialog's success callback.
        receiptNoView.setText(String.valueOf(receipt.getPrintCopies()));
        tvDate.setText(receipt.getStartTime().format(TAppAndroPos.getInstance()
                .getDateFormat(TAppAndroPos.DateDisplayMode.DateTime)));
        tvValue.setText(receipt.getNormalSum().format("0.00"));
        tvName.setText(receipt.getTextInfo());
        orderNoView.setText(String.format("%d", receipt.nextKitchenOrderNo(false)));
        tvTableNo.setText(String.valueOf(receipt.getTableNumber()));
        // The random code is shown only when the receipt holds a single kind of item. Otherwise
        // the field is blank.
        if(tvAdvNum!=null)
            tvAdvNum.setText( (receipt.hasOnlyOneKindOfItems()?receipt.getRandomCode():"") );
        String dokumentFrom="";
        String fKodKreskowy="";
        // For a return, loads the linked source document through the relation of its own document
        // type. It shows that document's label and an "F" code built from its print copies padded
        // to six digits; for example, 42 gives "F000042". A failed or empty lookup leaves both
        // fields blank.
        if(receipt.getDocumentType()==dtReturnToReceipt)
        {
            EntityList dokumentPowiazany=null;
            try{

                dokumentPowiazany=TAppAndroPos.getInstance().getDatabase2().getRelatedDocs(receipt.getDecimals(), receipt.getNumber(), receipt.getDocumentType().getRelation());
            }catch (Exception dx){

            }

            if((dokumentPowiazany!=null) &&(dokumentPowiazany.size()>0)){

                dokumentFrom=((Receipt)dokumentPowiazany.get(0)).getLabel();
                fKodKreskowy="F"+StringUtils.padLeft(String.valueOf(((Receipt)dokumentPowiazany.get(0)).getPrintCopies()), 6, '0');
            }
        }
        tvRelativeTo.setText(dokumentFrom);
        tvRelativeTo2.setText(fKodKreskowy);

        // A null document text leaves the layout's own note text in place.
        if (receipt.getDocumentText() != null) {
            noteView.setText(receipt.getDocumentText());
        }

        // Any exception, including a failed header lookup or a null result, blanks the client
        // field instead of failing the dialog.
        try {
            client = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader(receipt.getCustomerId(), false);
            tvClient.setText(client.getName());
        } catch (Exception ex) {
            tvClient.setText("");
        }

        // A database error leaves operator null. The label then shows "?", and printFiscalReceipt
        // receives the null operator.
        try {
            operator = TAppAndroPos.getInstance().getDatabase2().getOperators(false, true, false).findById(receipt.getOperatorId());
        } catch (DatabaseException ex) {
            // NOP
        }
        tvOperator.setText((operator != null ? operator.getFullName() : "?"));


        // icon_null stands for the normal state. The cancelled icon appears only for an inactive
        // receipt, and the fiscal icon only for one that is not ps1_Fiscalized. Both icons are
        // resolved from AppTheme attributes, with 0 when the attribute is unset.
        if (receipt.isActive()) {
            icnCancelled.setImageResource(R.drawable.icon_null);
        } else {
            styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                    R.style.AppTheme,
                    new int[] { R.attr.icon_rl_cancelled_48_dlg }
            );
            int value=styledAttributes.getResourceId(0,0);
            icnCancelled.setImageResource(value);
        }

        if (receipt.getFiscalStatus() == ps1_Fiscalized) {
            icnFiscal.setImageResource(R.drawable.icon_null);
        } else {
            styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                    R.style.AppTheme,
                    new int[] { R.attr.icon_rl_fiscal_48_dlg }
            );
            int value=styledAttributes.getResourceId(0,0);
            icnFiscal.setImageResource(value);
        }

        // wyświetlenie płatności:
        if (receipt.getDocumentType() == dtReceipt) {
            // Only plain receipts list payments, in three passes. First come default-currency
            // payments with a non-zero value, then one row per foreign currency total, then one
            // change row per default-currency cash payment with non-zero change. All rows use the
            // same row layout.
            LinearLayout container = (LinearLayout) contentView.findViewById(R.id.lt_dialogreceipt_ltPayments);

            // płatności w walucie domyślnej (bez przeliczenia):

            List<ReceiptPayment> paymentList = receipt.getPayments();
            for (int pa = 0; pa < paymentList.size(); pa++) {
                ReceiptPayment rp = paymentList.get(pa);
                if (rp.getCurrency().isDefault() && !rp.getValue().isZero()) {
                    resId = AndroidUtils.resolveThemeAttr(
                            getActivity().getTheme(),
                            R.attr.alt_rowlayout_dialogreceipt_pmtline);
                    View item = getActivity().getLayoutInflater().inflate(resId,null);
                    fillPaymentLineRow(item, rp);
                    container.addView(item);
                }
            }

            // płatności w innych walutach (z przeliczeniem)

            List<ReceiptCurrency> currencyList = receipt.getCurrencies();
            for (int cu = 0; cu < currencyList.size(); cu++) {
                ReceiptCurrency rc = currencyList.get(cu);
                // Foreign currencies are read from getCurrencies, not from the payment list, so
                // each currency gets a single combined row.
                if (!rc.getCurrency().isDefault()) {
                    resId = AndroidUtils.resolveThemeAttr(
                            getActivity().getTheme(),
                            R.attr.alt_rowlayout_dialogreceipt_pmtline);
                    View item = getActivity().getLayoutInflater().inflate(resId,null);
                    fillPaymentTotalRow(item, rc);
                    container.addView(item);
                }
            }

            // reszta w walucie domyślnej

            for (int pa = 0; pa < paymentList.size(); pa++) {
                ReceiptPayment rp = paymentList.get(pa);
                // For example, a cash payment in the default currency with change 5 adds a final
                // row labelled with the change text and the value 5.00. A card payment never adds
                // a change row.
                if (rp.getCurrency().isDefault() &&
                        (rp.getPaymentForm().getType() == pt00_Cash) &&
                        (!rp.getChangeInCurrency().isZero()))
                {
                    resId = AndroidUtils.resolveThemeAttr(
                            getActivity().getTheme(),
                            R.attr.alt_rowlayout_dialogreceipt_pmtline);

                    View item = getActivity().getLayoutInflater().inflate(resId,null);

                    TextView tvPaymentName = item.findViewById(R.id.lt_dialogreceipt_tvRowPmtName);
                    TextView tvPaymentValue = item.findViewById(R.id.lt_dialogreceipt_tvRowPmtValue);

                    String name = getString(R.string.app_pform_Change);
                    String value = rp.getChangeInCurrency().format("0.00");

                    tvPaymentName.setText(name);
                    tvPaymentValue.setText(value);
                    container.addView(item);
                }
            }
        }

        // data płatności:
        if (receipt.getDocumentStatus() != null) {
            // The payment-date row is shown only when the document has a status record. Its date
            // is formatted in the date-only display mode.
            LinearLayout ltPaymentDate = (LinearLayout) contentView.findViewById(R.id.lt_dialogreceipt_ltPaymentDate);
            TextView tvPaymentDate = (TextView) contentView.findViewById(R.id.lt_dialogreceipt_tvPaymentDate);
            ltPaymentDate.setVisibility(View.VISIBLE);
            tvPaymentDate.setText(receipt.getDocumentStatus().getPaymentDate().format(TAppAndroPos
                    .getInstance().getDateFormat(TAppAndroPos.DateDisplayMode.Date)));
        }
        // Only the last obtained TypedArray is held in the field, and this recycles it once the
        // icons are set.
        if(styledAttributes!=null)
            styledAttributes.recycle();

        // Hides the soft keyboard on every touch while a view inside the dialog holds focus, then
        // dispatches the touch normally.
        Dialog dlg = new Dialog(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (getCurrentFocus() != null) {
                    hideSoftInput(this);
                }
                return super.dispatchTouchEvent(ev);
            }
        };

        dlg.setCancelable(true);
        // Cancel events reach onCancel in this fragment, which passes them to KbdDialogFragment.
        dlg.setOnCancelListener(this);


        int color;
        // On terminals that are not keyboard models, the dialog has a transparent window, no
        // system title, the title in the layout's own title view, the soft keyboard kept hidden
        // and a non-focusable window. Keyboard models get the system title and a dark divider.
        // Only keyboard models close the dialog on a touch outside it.
        if (!isTerminalModelKeyboard()) {
            Window win = dlg.getWindow();
            Objects.requireNonNull(win);
            win.setBackgroundDrawable(new ColorDrawable(0));
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            TextView tvTitle = contentView.findViewById(R.id.lt_dlgrp_title);

            titleView=tvTitle;
            if(titleView!=null) {
                titleView.setText(title);
            }

            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams
                    .FLAG_NOT_FOCUSABLE);
            color = R.color.trans;
        } else {
            dlg.setTitle(title);
            color = R.color.k17_col_darkgray;
        }
        setDividerColor(dlg, color);
        dlg.setContentView(contentView);
        dlg.show();
        dlg.setCanceledOnTouchOutside(isTerminalModelKeyboard());

        return dlg;
    }

    /**
     * Opens a name editor with the receipt's current text info. Accepting stores the new name on
     * the receipt and in the name view, then saves the receipt as frozen through the given
     * activity. Both accepting and cancelling reset clickCount.
     */
    void editReceiptName(ActivityFrozenList activity) {
        NameDialog.NameListener nameListener=new NameDialog.NameListener() {
            @Override
            public void onCancelled() { clickCount = 0; }

            @Override
            public void onAccepted(NameDialog nd) {
                clickCount = 0;
                receipt.setTextInfo(nd.getName());
                TextView rcptName=contentView.findViewById(R.id.lt_dialogreceipt_tvRcptName);
                rcptName.setText(nd.getName());
                saveAsFrozenReceipt(activity);
            }
        };
        NameDialog nameDialog=new NameDialog(nameListener,receipt.getTextInfo());
        nameDialog.show(getParentFragmentManager(),"");
    }

    /**
     * Forwards each activity result to the child fragment under the tag that sendEmail registers
     * the e-mail dialog with.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Fragment f = getChildFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL");
        f.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both the back key and the enter key close the dialog without any further action.
     */
    @Override
    protected void onBackPressed() {
        dismiss();
    }

    @Override
    protected void onEnterPressed() {
        dismiss();
    }

    /**
     * With the dismiss message cleared before the view is destroyed, dismissing the dialog no
     * longer sends the Message the fragment framework registered on it.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && isShown()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
    /**
     * Must be called before any action that depends on an ActivityFrozenList host.
     */
    void attachActivity(Activity activity){
        this.hostActivity=activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Must be called before the dialog is created, because onCreateDialog reads the receipt
     * straight away.
     */
    public void setReceipt(Receipt r) {
        receipt = r;
    }

    @Override
    public void onResume() {
        // On the device profile where isNextFamily is true, running API level 19 or later, the
        // dialog window is switched to sticky immersive full screen. This happens on every resume,
        // before the superclass's onResume.
        if (AppContext.getSession().getDeviceProfile().isNextFamily()) {
            if (TAppAndroPos.getInstance().isApiAtLeast(Build.VERSION_CODES.KITKAT)) {
                window = getDialog().getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
        super.onResume();
    }

    /**
     * Print action run on a worker thread. askQuestion hands the user's answer back to this
     * thread. The reporter is released in the finally block on every path, which closes the
     * progress dialog.
     */
    private class PrintTask implements Runnable {

        private final ProgressDialogReporter progress;

        private PrintTask(ProgressDialogReporter progress) {
            this.progress = progress;
        }

        @Override
        public void run() {
            AlertService alertService = AppContext.getAlertService();
            try {
                if (receipt.isActive()) {
                    try {
                        // Returns get a non-fiscal copy with no questions. Plain receipts are
                        // fiscalized after confirmation. Other document types do nothing apart
                        // from releasing the progress dialog.
                        if (receipt.getDocumentType() == dtReturnToReceipt) {
                            ReceiptFiscalizer.printNonFiscalInvoiceCopy(getActivity(), progress, receipt,
                                    false, null,  receipt.getDecimals());
                        } else if (receipt.getDocumentType() == dtReceipt) {
                            AlertService.DialogResult dr = alertService.askQuestion(getActivity(),
                                    R.string.alertUi_question,
                                    R.string.dlg_receipt_questionPrint,
                                    false);
                            if (dr == AlertService.DialogResult.YES) {
                                // An already fiscalized receipt needs a second YES. For example,
                                // YES then NO stops before fiscalizing, while a receipt that is
                                // not fiscalized needs only the first YES.
                                if (receipt.getFiscalStatus() == ps1_Fiscalized) {
                                    dr = alertService.askQuestion(getActivity(),
                                            R.string.alertUi_question,
                                            R.string.dlg_receipt_questionPrint2,
                                            false);
                                }
                                if (dr == AlertService.DialogResult.YES) {
                                    ReceiptFiscalizer.fiscalizeReceiptWithCounters(getActivity(), progress, receipt,
                                            null, null, receipt.getDecimals());
                                    // Informowanie Activity o wykonanej operacji.
                                    dismiss();
                                    // Read after dismiss. A null host fails the instanceof test,
                                    // so a detached fragment skips the notification. The host
                                    // update is posted to its UI thread.
                                    final Activity host = getActivity();
                                    if (host instanceof PrinterStatusActivity) {
                                        host.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((PrinterStatusActivity) host).handleAction(PrinterStatusActivity.ReportAction.PRINT, receipt.getDecimals(), receipt.getNumber());
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any print failure shows the print error and closes the dialog.
                        alertService.showExceptionRes(getActivity(), R.string.dlg_receipt_receiptPrintError, ex);
                        dismiss();
                    }
                } else {
                    // A cancelled receipt is never printed; the user is only told why.
                    alertService.showInfo(getActivity(), R.string.dlg_receipt_infoPrintCancelled);
                }
            } finally {
                progress.release();
            }
        }

    }

    private class CancelTask implements Runnable {

        /**
         * True cancels the receipt, and false restores it. cancelReceipt derives the value from
         * isActive.
         */
        private final boolean cancel;

        private CancelTask(boolean cancel) {
            this.cancel = cancel;
        }

        @Override
        public void run() {
            AlertService alertService = AppContext.getAlertService();
            PosDatabase database = TAppAndroPos.getInstance().getDatabase2();
            // Picks the confirmation text by document type and direction. Types without a text get
            // app_dummy, yet the same steps still follow a YES.
            int question = 0;
            if (receipt.getDocumentType() == dtReceipt) {
                question = (cancel ? R.string.dlg_receipt_questionCancel : R.string.dlg_receipt_questionRestore);
            } else if (receipt.getDocumentType() == dtFrozenReceipt) {
                question = (cancel ? R.string.dlg_receipt_questionCancelFrozen : R.string.dlg_receipt_questionRestoreFrozen);
            } else if (receipt.getDocumentType() == dtReturnToReceipt) {
                question = (cancel ? R.string.dlg_receipt_questionCancelReturnToReceipt : R.string.dlg_receipt_questionRestoreReturnToReceipt);
            } else {
                question = R.string.app_dummy;
            }
            AlertService.DialogResult dr = alertService.askQuestion(getActivity(),
                    R.string.alertUi_question,
                    question,
                    false);
            // Only cancelling an already fiscalized plain receipt asks a second question.
            // Restoring, and other document types, need one YES.
            if (receipt.getDocumentType() == dtReceipt && cancel && dr == AlertService.DialogResult.YES && receipt.getFiscalStatus() == ps1_Fiscalized) {
                dr = alertService.askQuestion(getActivity(),
                        R.string.alertUi_question,
                        R.string.dlg_receipt_questionCancel2,
                        false);
            }
            if (dr == AlertService.DialogResult.YES) {
                try {
                    // The stored payment state is the opposite of cancel. For example, cancelling
                    // stores false and restoring stores true.
                    database.setPaymentState(receipt.getDecimals(), receipt.getNumber(), !cancel);
                    // The in-memory receipt follows the same state: disabled after a cancel and
                    // enabled after a restore. The kitchen job below is sent with newOrder false.
                    receipt.setEnabled(!cancel);
                    // Called on this worker thread, so the kitchen job is saved directly rather
                    // than on another thread.
                    sendToKitchen(false);

                    if (receipt.getDocumentType() == dtReceipt) {
                        // Totalizers are updated only for plain receipts. The cancel flag tells
                        // updateTotalizers which way to adjust.
                        receipt.updateTotalizers(cancel, database, AppContext.getLogger());
                    }

                    dismiss();
                    
                    // Informowanie Activity o wykonanej operacji.
                    final Activity host = getActivity();
                    if (host instanceof PrinterStatusActivity) {
                        host.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PrinterStatusActivity.ReportAction action = (cancel ? PrinterStatusActivity.ReportAction.CANCEL : PrinterStatusActivity.ReportAction.RESTORE);
                                ((PrinterStatusActivity) host).handleAction(action, receipt.getDecimals(), receipt.getNumber());
                            }
                        });
                    }

                } catch (Exception ex) {
                    // Shows the error for the attempted direction and closes the dialog. The
                    // in-memory receipt may already carry the new enabled state.
                    int errorMessage = (cancel ? R.string.dlg_receipt_receiptCancelError : R.string.dlg_receipt_receiptRestoreError);
                    alertService.showExceptionRes(getActivity(), errorMessage, ex);
                    dismiss();
                }
            }
        }
    }

    /**
     * Read-only adapter over ReceiptRow. The resource id passed to super is 0 because getView
     * inflates the themed row layout itself. isEnabled returns false, so rows cannot be selected
     * or clicked.
     */
    private class ReceiptItemAdapter extends ArrayAdapter<ReceiptRow> {

        ReceiptItemAdapter(Context ctx,ArrayList<ReceiptRow> list) {
            super(ctx, 0,list);
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // Each call inflates a new row from the theme's row layout and fills a fresh
            // RowHolder, which is stored as the row's tag.
            LayoutInflater li=LayoutInflater.from(getContext());
            int resId = AndroidUtils.resolveThemeAttr(
                    ReceiptDialog.this.getActivity().getTheme(),
                    R.attr.alt_rowlayout_dialogreceipt_line);
            View listItemView =li.inflate(resId, parent, false);



            RowHolder row=new RowHolder();

            row.nameView=(TextView)listItemView.findViewById(R.id.lt_dialogreceipt_tvRowItemName);

            row.quantityView=(TextView)listItemView.findViewById(R.id.lt_dialogreceipt_tvRowItemQuantity);

            row.priceView=(TextView)listItemView.findViewById(R.id.lt_dialogreceipt_tvRowItemPrice);

            row.discountView=(TextView)listItemView.findViewById(R.id.lt_dialogreceipt_tvRowItemDiscount);

            row.valueView=(TextView)listItemView.findViewById(R.id.lt_dialogreceipt_tvRowItemValue);

            row.relationView=(TextView)listItemView.findViewById(R.id.lt_dialogreceipt_tvRowItemRelation);
            row.attributesView = (TextView)listItemView.findViewById(R.id.lt_dialogreceipt_tvRowItemAttributes);

            listItemView.setTag(row);

            ReceiptRow rowItem=getItem(position);
            ReceiptItem item = rowItem.item;

            row.nameView.setText(item.getProductInfo().getName());

            row.priceView.setText(item.getPrice().format("0.00"));

            String sQuantity;
            String sDiscount;
            String sValue;

            // Top-level items show their own quantity, discount and gross value. A child item
            // shows "parent quantity x own quantity" and scales its discount and value by the
            // parent quantity. For example, with a parent quantity of 2 and a child total of 3.00,
            // the value column shows 6.00.
            if (item.getParentItem() == null) {
                sQuantity =item.getQuantity().formatWithDigits(3);
                sDiscount = item.getTotalDiscount().format("0.00");
                sValue = item.getTotalBrutto().format("0.00");
            } else {
                ReceiptItem parentItem = item.getParentItem();
                sQuantity = parentItem.getQuantity().formatWithDigits(3)+"x"+item.getQuantity().formatWithDigits(3);
                sDiscount = item.getTotalDiscount().multiply(parentItem.getQuantity()).format("0.00");
                sValue = item.getTotalBrutto().multiply(parentItem.getQuantity()).format("0.00");
            }

            row.quantityView.setText(sQuantity);

            row.discountView.setText(sDiscount);

            row.valueView.setText(sValue);

            String relationInfo = "";
            // The invoice text is checked first. buildItemList sets at most one of the two flags
            // on a row.
            if(rowItem.relatedToInvoice)
                relationInfo=ReceiptDialog.this.getString(R.string.dlg_receipt_relToInvoice);
            else if(rowItem.relatedToReturn)
                relationInfo=ReceiptDialog.this.getString(R.string.dlg_receipt_relToReturn);

            row.relationView.setText(relationInfo);

            // The attribute lines are shown only when the kitchen printer is enabled and the item
            // has gastro comments. Otherwise the view keeps the layout's visibility.
            if ( TAppAndroPos.getInstance().isKitchenPrinterEnabled() && (item.getGastroComments().length > 0)) {
                row.attributesView.setVisibility(View.VISIBLE);
                row.attributesView.setText(buildAttributesText(item));
            }

            // Storno items get the cancelled text style and strike-through on their text views,
            // with the style applied before the paint flags.
            if(item.isStorno()){
                row.nameView.setTextAppearance(ReceiptDialog.this.getActivity(),R.style.tab1_txtapperance_cancelled_med);
                row.quantityView.setTextAppearance(ReceiptDialog.this.getActivity(),R.style.tab1_txtapperance_cancelled_med);
                row.priceView.setTextAppearance(ReceiptDialog.this.getActivity(),R.style.tab1_txtapperance_cancelled_med);
                row.discountView.setTextAppearance(ReceiptDialog.this.getActivity(),R.style.tab1_txtapperance_cancelled_med);
                row.valueView.setTextAppearance(ReceiptDialog.this.getActivity(),R.style.tab1_txtapperance_cancelled_med);
                row.relationView.setTextAppearance(ReceiptDialog.this.getActivity(),R.style.tab1_txtapperance_cancelled_med);

                int flags1=row.nameView.getPaintFlags();
                flags1|=Paint.STRIKE_THRU_TEXT_FLAG;
                row.nameView.setPaintFlags(flags1);

                int flags2=row.quantityView.getPaintFlags();
                flags2|=Paint.STRIKE_THRU_TEXT_FLAG;
                row.quantityView.setPaintFlags(flags2);

                int flags3=row.priceView.getPaintFlags();
                flags3|=Paint.STRIKE_THRU_TEXT_FLAG;
                row.priceView.setPaintFlags(flags3);

                int flags4=row.discountView.getPaintFlags();
                flags4|=Paint.STRIKE_THRU_TEXT_FLAG;
                row.discountView.setPaintFlags(flags4);

                int flags5=row.valueView.getPaintFlags();
                flags5|=Paint.STRIKE_THRU_TEXT_FLAG;
                row.valueView.setPaintFlags(flags5);

                int flags6=row.valueView.getPaintFlags();
                flags6|=Paint.STRIKE_THRU_TEXT_FLAG;
                row.relationView.setPaintFlags(flags6);
            }

            return listItemView;
        }

        /**
         * Builds an HTML fragment with one "- " line per comment under a heading, with no trailing
         * break. For example, two comments give the heading, then "- a", then "- b". Html.fromHtml
         * turns the breaks into line breaks.
         */
        private Spanned buildAttributesText(ReceiptItem item) {
            String[] sa = item.getGastroComments();
            StringBuilder sb = new StringBuilder();
            if (sa.length > 0) {
                sb.append("Atrybuty:<br/>");
            }
            for (int ia = 0; ia < sa.length; ia++) {
                sb.append("- ");
                sb.append(sa[ia]);
                if (ia < (sa.length - 1)) {
                    sb.append("<br/>");
                }
            }
            return Html.fromHtml(sb.toString());
        }
    }

    /**
     * Holds the row's views. getView stores it as the row's tag.
     */
    private class RowHolder{
        private TextView nameView;
        private TextView quantityView;
        private TextView priceView;
        private TextView discountView;
        private TextView valueView;
        private TextView relationView;
        private TextView attributesView;
    }
    /**
     * One displayed item plus the relation flags that buildItemList sets. Both flags start false,
     * so rows without related documents show no relation text.
     */
    private class ReceiptRow{
        final ReceiptItem item;
        boolean relatedToReturn;
        boolean relatedToInvoice;

        ReceiptRow(ReceiptItem item){
            this.item=item;
            relatedToReturn=false;
            relatedToInvoice=false;
        }

    }
}
