/*
 * Shows a filterable list of receipt headers from the database and builds reports from the same
 * selection. Each filter control (checkbox pairs, operator spinner, customer picker, value bounds
 * and locks set by intent extras) calls buildFilters to turn the current screen state into
 * QueryFilter objects. reloadList then reads the matching headers on a worker thread, swaps them
 * into the adapter on the UI thread and recomputes the totals. The PDF, e-mail and print actions
 * rebuild the same filters and pass them, with the adapter, to a ReceiptReportDataSource. A row
 * tap either returns the receipt's ids to the caller (SelectAction 2) or opens a receipt dialog,
 * whose actions return through handleAction and patch the adapter without a new query.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import app.catalog.Customer;
import app.catalog.Operator;
import app.catalog.CustomerList;
import app.db.DatabaseException;
import app.db.PosDatabase.DocumentType;
import app.db.PosDatabase.PaymentType;
import app.db.QueryFilter;
import app.dialogs3.DialogResultListener;
import app.print.template.TemplateException;
import app.print.template.TemplatePrinter;
import app.print.template.TemplateSource;
import app.receipt.ReceiptHeader;
import app.receipt.ReceiptHeaderList;
import app.receipt.Receipt.FiscalStatus;
import app.receipt3.ParamEntry;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;
import app.util.ResourceProvider.ResourceType;
import decimal.Amounts;
import decimal.Decimal;
import device2.DeviceTypeDetector;
import fiscal.text.StringUtils;
import service.Executor;
import ui.progress.ProgressDialogReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityPdfPreview;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Serves as the list's item-click listener and as the dialog result listener whose
 * onResult/onCancel reset the tap counter that lets only one receipt dialog open at a time.
 */
public class ActivityReceiptList extends PrinterStatusActivity implements AdapterView.OnItemClickListener, DialogResultListener {
  private ListView receiptListView;
  /**
   * Resolved from the theme in onCreate before the adapter is built, because the adapter's
   * constructor hands it to ArrayAdapter and getView inflates rows from it.
   */
  private int rowLayoutRes = 0;
  /**
   * Read from the "SelectAction" extra; value 2 makes a row tap return the receipt instead of
   * opening the dialog, and the value is echoed back on both result paths.
   */
  private int selectAction = 1;
  private int selectSubAction = 1;
  private ReceiptListAdapter receiptAdapter = null;
  /**
   * Spinner position p greater than zero maps to item p-1 of this list, because position 0 is the
   * all-operators entry; stays null if loading operators fails, leaving only that entry.
   */
  private CustomerList operatorList = null;
  /**
   * Remembers the last spinner position so a selection callback for the same position, such as the
   * initial one for position 0, does not trigger a second reload.
   */
  private int lastOperatorPosition = 0;
  /**
   * Zero means no customer restriction; set from the customer picker result and cleared by the
   * clear button.
   */
  private int customerId = 0;
  private Spinner operatorSpinner = null;
  private CheckBox cashCheck = null;
  private CheckBox cardCheck = null;
  private CheckBox creditCheck = null;
  private CheckBox checkCheck = null;
  private CheckBox couponCheck = null;
  private CheckBox moneyTransferCheck = null;
  private CheckBox otherPaymentCheck = null;
  private CheckBox activeYesCheck = null;
  private CheckBox activeNoCheck = null;
  private CheckBox fiscalYesCheck = null;
  private CheckBox fiscalNoCheck = null;
  private CheckBox hasInvoiceCheck = null;
  private CheckBox hasNoInvoiceCheck = null;
  private CheckBox vatCommonCheck = null;
  private CheckBox vatMarkupCheck = null;
  private CheckBox stornoCheck = null;
  private CheckBox receiptTypeCheck = null;
  private CheckBox returnTypeCheck = null;
  private CheckBox advanceTypeCheck = null;
  private CheckBox nipWithCheck = null;
  private CheckBox nipWithoutCheck = null;
  private Button valueMinButton = null;
  private Button valueMaxButton = null;
  private Button valueMinResetButton = null;
  private Button valueMaxResetButton = null;
  private TextView receiptCountView = null;
  private TextView linesCountView = null;
  private TextView totalView = null;
  private TextView avgQttyView = null;
  private TextView avgTotalView = null;
  private Button generatePdfButton = null;
  private Button sendEmailButton = null;
  private Button clearClientButton = null;
  private Button chooseClientButton = null;
  
  private String avgQttyText = null;
  private String avgTotalText = null;
  private String linesCountText = null;
  private String totalText = null;
  private String receiptCountText = null;
  private TextView clientView = null;
  
  private SlidingDrawer filterDrawer = null;
  /**
   * Counts row taps since the last dialog result; tryEnterClick accepts only the first, so fast
   * double taps open one dialog.
   */
  private int clickCounter = 0;
  
  /**
   * Lower bound of the brutto value filter; null means no bound, and a confirmed zero from the
   * numpad is also stored as null.
   */
  private Decimal valueFromFilter = null;
  private Decimal valueToFilter = null;
  /**
   * Set only from the "ReceiptIdFilter" extra and only when non-empty; no control on this screen
   * changes it afterwards.
   */
  private int[] receiptIdFilter = null;

  /**
   * Reads every filter control at call time, so callers on worker threads also get the state at
   * the moment they call it. Document types, date period and VAT mode are always added; the other
   * filters are added only when they actually narrow the result.
   */
  private QueryFilter[] buildFilters() {
    List<QueryFilter> filters = new ArrayList<QueryFilter>();
    
    List<DocumentType> docTypes = new ArrayList<DocumentType>();
    if (receiptTypeCheck.isChecked()) docTypes.add(DocumentType.dtReceipt);
    if (returnTypeCheck.isChecked()) docTypes.add(DocumentType.dtReturnToReceipt);
    if (advanceTypeCheck.isChecked()) docTypes.add(DocumentType.dtReceiptAdvance);
    // Added even when no type box is checked, since the type boxes share a listener that does not
    // keep one of them checked; the array then holds exactly the checked types, in receipt,
    // return, advance order.
    filters.add(QueryFilter.forDocTypes(docTypes.toArray(new DocumentType[docTypes.size()])));
    
    // The date period comes from buildDateRange, which this class inherits.
    filters.add(QueryFilter.forDatePeriod(buildDateRange()));
    
    int operPos = operatorSpinner.getSelectedItemPosition();
    // Example: with the spinner on position 3 the filter uses the operator id of operatorList item
    // 2; position 0 adds no operator filter.
    if (operPos != 0) {
      int operId = operatorList.get(operPos-1).getOperatorId();
      filters.add(QueryFilter.forOperatorId(operId));
    }
    
    if (customerId != 0) {
      filters.add(QueryFilter.forCustomerId(customerId));
    }
    
    List<PaymentType> paymentTypes = new ArrayList<PaymentType>();
    if (cashCheck.isChecked()) paymentTypes.add(PaymentType.pt00_Cash);
    if (creditCheck.isChecked()) paymentTypes.add(PaymentType.pt01_Credit);
    if (cardCheck.isChecked()) paymentTypes.add(PaymentType.pt02_Card);
    if (checkCheck.isChecked()) paymentTypes.add(PaymentType.pt03_Check);
    if (couponCheck.isChecked()) paymentTypes.add(PaymentType.pt04_Coupon);
    if (moneyTransferCheck.isChecked()) paymentTypes.add(PaymentType.pt05_Moneytransfer);
    if (otherPaymentCheck.isChecked()) paymentTypes.add(PaymentType.pt06_Other);
    // Skipped when the number of checked types equals the number of PaymentType constants, so all
    // boxes checked means no payment restriction; if that count is seven and cash alone is
    // unchecked, the six remaining types are passed.
    if (paymentTypes.size() != PaymentType.values().length) {
      filters.add(QueryFilter.forPaymentForms(paymentTypes));
    }
    
    boolean isActiveCh1 = activeYesCheck.isChecked();
    boolean isActiveCh2 = activeNoCheck.isChecked();
    // Both boxes checked means no restriction, and exactly one checked adds one filter; the
    // listeners re-check the partner when both are cleared, so under normal use at least one stays
    // on.
    if (!(isActiveCh1 && isActiveCh2)) {
      if (isActiveCh1) filters.add(QueryFilter.forIsActive(true));
      if (isActiveCh2) filters.add(QueryFilter.forIsActive(false));
    }

    boolean isFiscalCh1 = fiscalYesCheck.isChecked();
    boolean isFiscalCh2 = fiscalNoCheck.isChecked();
    if (!(isFiscalCh1 && isFiscalCh2)) {
      if (isFiscalCh1) filters.add(QueryFilter.forPrinterStatus(FiscalStatus.ps1_Fiscalized));
      if (isFiscalCh2) filters.add(QueryFilter.forPrinterStatus(FiscalStatus.ps0_NotFiscalized));
    }
    
    boolean hasInvoiceCh1 = hasInvoiceCheck.isChecked();
    boolean hasInvoiceCh2 = hasNoInvoiceCheck.isChecked();
    if (!(hasInvoiceCh1 && hasInvoiceCh2)) {
      if (hasInvoiceCh1) filters.add(QueryFilter.forHasInvoice(true));
      if (hasInvoiceCh2) filters.add(QueryFilter.forHasInvoice(false));
    }
    
    // Always added with both flags; VatCheckListener keeps at least one of them true.
    filters.add(QueryFilter.forVatMarkupIn(vatCommonCheck.isChecked(), vatMarkupCheck.isChecked()));
    if (stornoCheck.isChecked()) filters.add(QueryFilter.forOnlyStorno());
    
    boolean nipWithCheckCh = nipWithCheck.isChecked();
    boolean nipWithoutCheckCh = nipWithoutCheck.isChecked();
    // Unlike VAT, this pair adds no filter when both boxes are checked, and passes both flags when
    // only one is.
    if (!(nipWithCheckCh && nipWithoutCheckCh)) {
      filters.add(QueryFilter.forCustomerTypeNip(nipWithCheckCh, nipWithoutCheckCh));
    }
    
    if (valueFromFilter != null) {
      filters.add(QueryFilter.forValueMin(valueFromFilter));
    }
    if (valueToFilter != null) {
      filters.add(QueryFilter.forValueMax(valueToFilter));
    }
    // The id restriction is combined with all other filters, so the list shows only those ids that
    // also pass the other checks.
    if (receiptIdFilter != null && receiptIdFilter.length > 0) {
      filters.add(QueryFilter.forReceiptIds(receiptIdFilter));
    }
    
    return filters.toArray(new QueryFilter[filters.size()]);
  }
  
  /**
   * Called from worker threads. The data source gets fresh filters plus the adapter, so the report
   * reflects both the filter settings and the currently listed rows; the output is rendered from
   * the receipts_report template by the application's PDF exporter.
   */
  private void generateReport() throws TemplateException {
    TemplateSource templateSource = TAppAndroPos.getInstance().getTemplateSource();
    TemplatePrinter templatePrinter = TAppAndroPos.getInstance().getPdfExporter();
    
    ReceiptReportDataSource dataSource;
    dataSource = new ReceiptReportDataSource(TAppAndroPos.getInstance().getShopInfo(), operatorList, buildFilters(), receiptAdapter);
    templatePrinter.print(templateSource.getTemplate(R.raw.receipts_report),
        dataSource.bind(TAppAndroPos.getInstance().getShopInfo(), TAppAndroPos.getInstance().getCurrentOperator()),
        1, false, true);
  }

  /**
   * Shows a toast for an empty list; otherwise generates the report on a worker thread behind a
   * progress dialog, then tries an external PDF viewer, then the built-in preview, then an info
   * message.
   */
  public void generatePdf() {
    if (receiptAdapter.getCount() == 0) {
      AppContext.getAlertService().showToast(this, R.string.receiptReport_toast_noreceipts);
    } else {
      final DelayedProgressDialog preportProgress = new DelayedProgressDialog(this);
      preportProgress.setTitle(R.string.app_progress_defaultMessage);
      preportProgress.setIndeterminate(true);
      preportProgress.setCancelable(false);
      preportProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      preportProgress.showDelayed(this);
      
      final ProgressDialogReporter reporter = new ProgressDialogReporter(preportProgress, this);
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            reporter.setStageDescription(getString(R.string.activity_rep_progressGeneratingDoc));
            generateReport();
            
            // The URI is built from the same report name passed through sanitizeFileName, with
            // ".pdf" appended under the files/pdf path of the content provider.
            Uri fileUri = Uri.parse("content://pl.com.galnolix.android.andropos/files/pdf/" + 
                pdfexport.PdfExporter.sanitizeFileName(getString(R.string.receiptReportDocName)) + ".pdf");
            
            PackageManager packageManager = getApplicationContext().getPackageManager();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/pdf").setAction(Intent.ACTION_VIEW);
            // MATCH_DEFAULT_ONLY restricts the query to activities that accept ACTION_VIEW for
            // application/pdf with the default category, so a non-empty list means an app can show
            // the file.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
 
            if (list.size() > 0) {
              Intent viewIntent = Intent.createChooser(intent, 
                  ActivityReceiptList.this.getString(R.string.activity_base_intentdialogtitle));
              startActivity(viewIntent);
            } else {
              // Reached only when no viewer was found; the internal preview is used only from
              // Lollipop upward, older systems get the info message instead.
              if (TAppAndroPos.getInstance().isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP) && list.size() == 0) {
                Uri fileUri2 = Uri.parse("/pdf/" +
                    pdfexport.PdfExporter.sanitizeFileName(getString(R.string.receiptReportDocName)) + ".pdf");
                Intent viewIntent = new Intent(ActivityReceiptList.this, ActivityPdfPreview.class);
                // The preview activity receives a path relative to the PDF folder, not the content
                // URI used for external viewers.
                viewIntent.putExtra("PDF", fileUri2);
                startActivity(viewIntent);
              } else {
                AppContext.getAlertService().showMessage(ActivityReceiptList.this, 
                    R.string.alertUi_info, R.string.previewPdf_noapps_info);
              }
            }
          } catch (Throwable ex) {
            AppContext.getAlertService().showError(ActivityReceiptList.this, 
                R.string.tpdfprinter_generation_error, ex);
          } finally {
            // Released in finally so the progress dialog closes whether generation, the viewer
            // launch or the error alert ran.
            reporter.release();
          }
        }
      }).start();
    }
  }

  /**
   * Generates the same report as generatePdf on a worker thread, then opens the e-mail dialog on
   * the UI thread with the report name as "docname".
   */
  public void sendAsEmail() {
    if (receiptAdapter.getCount() == 0) {
      AppContext.getAlertService().showToast(this, R.string.receiptReport_toast_noreceipts);
    } else {
      final DelayedProgressDialog preportProgress = new DelayedProgressDialog(this);
      preportProgress.setTitle(R.string.app_progress_defaultMessage);
      preportProgress.setIndeterminate(true);
      preportProgress.setCancelable(false);
      preportProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      preportProgress.showDelayed(this);
      
      final ProgressDialogReporter reporter = new ProgressDialogReporter(preportProgress, this);
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            reporter.setStageDescription(getString(R.string.activity_rep_progressGeneratingDoc));
            generateReport();
            // The progress reporter is released inside this UI runnable rather than in a finally
            // of the worker, so the spinner stays up until the dialog is shown; the worker's catch
            // releases it only when the UI step was never posted.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                try {
                  Bundle args = new Bundle();
                  args.putString("docname", getString(R.string.receiptReportDocName));
                  TDialogEmail fragment = new TDialogEmail();
                  fragment.setArguments(args);
                  // This tag lets onActivityResult forward request 5013 results to the e-mail
                  // dialog.
                  fragment.show(getSupportFragmentManager(), "TAG_DIALOGEMAIL");
                } catch (Throwable ex) {
                  AppContext.getAlertService().showError(ActivityReceiptList.this, 
                      R.string.activity_rep_errorDbRead, ex);
                  
                  AppContext.getLogger().log(Level.SEVERE, 
                      "Błąd w ActivityReceiptList.onBtnSendAsEmail()[1]", ex);
                } finally {
                  reporter.release();
                }
              }
            });
          } catch (Throwable ex) {
            AppContext.getAlertService().showError(ActivityReceiptList.this, 
                R.string.activity_rep_errorDbRead, ex);
            AppContext.getLogger().log(Level.SEVERE, 
                "Błąd w ActivityReceiptList.onBtnSendAsEmail()[2]", ex);
            reporter.release();
          }
        }
      }).start();
    }
  }

  /**
   * Updates both bound buttons: a null bound shows the label with a dash and disables its reset
   * button, a set bound shows it with two decimals and the currency and enables reset; example: a
   * lower bound of 12.5 displays as the from label followed by "12.50" and the currency string.
   */
  private void updateRangeButtons() {
    String dash = "-";
    String empty = "";
    
    if (valueFromFilter == null) {
      String txtFrom = getString(R.string.activity_invlist_valuesFrom);
      String text = String.format("%s: %s %s", txtFrom, dash, empty);
      valueMinButton.setText(text);
      valueMinResetButton.setEnabled(false);
    } else {
      String txtFrom = getString(R.string.activity_invlist_valuesFrom);
      String txtValue = valueFromFilter.formatWithDigits(2);
      String txtCurrency = getString(R.string.app_currency);
      String text = String.format("%s: %s %s", txtFrom, txtValue, txtCurrency);
      valueMinButton.setText(text);
      valueMinResetButton.setEnabled(true);
    }
    
    if (valueToFilter == null) {
      String txtTo = getString(R.string.activity_invlist_valuesTo);
      String text = String.format("%s: %s %s", txtTo, dash, empty);
      valueMaxButton.setText(text);
      valueMaxResetButton.setEnabled(false);
    } else {
      String txtTo = getString(R.string.activity_invlist_valuesTo);
      String txtValue = valueToFilter.formatWithDigits(2);
      String txtCurrency = getString(R.string.app_currency);
      String text = String.format("%s: %s %s", txtTo, txtValue, txtCurrency);
      valueMaxButton.setText(text);
      valueMaxResetButton.setEnabled(true);
    }
  }
  
  @Override
  public ResourceType getType() {
    return ResourceType.rt00_undefined;
  }
  
  /**
   * The layout is chosen through a theme attribute, so the active theme decides which layout
   * variant is inflated.
   */
  @Override
  protected int getLayoutId() {
    return AndroidUtils.resolveThemeAttr(this.getTheme(), R.attr.alt_activity_receiptlist);
  }

  /**
   * The order matters: rowLayoutRes before the adapter, view lookups before defaults, defaults and
   * intent locks before the change listeners, and listeners before the first reload.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    rowLayoutRes = AndroidUtils.resolveThemeAttr(this.getTheme(), R.attr.alt_rowlayout_receiptlist_item2_line);
    
    Intent inIntent = getIntent();
    // SelectSubAction defaults to -1 when absent; both values are only passed back to the caller,
    // never used for filtering here.
    selectAction = inIntent.getIntExtra("SelectAction", 1);
    selectSubAction = inIntent.getIntExtra("SelectSubAction", -1);
    receiptListView = (ListView)findViewById(R.id.acty_rl_lvItems);
    receiptAdapter = new ReceiptListAdapter(this);
    receiptListView.setAdapter(receiptAdapter);
    receiptListView.setOnItemClickListener(this);
    // The empty view is shown by ListView whenever the adapter has no rows.
    receiptListView.setEmptyView(findViewById(android.R.id.empty));
    clientView = (TextView)findViewById(R.id.acty_rl_tvClient);
    
    // A database failure is only printed; operatorList stays null and the spinner then lists only
    // the all-operators entry.
    try {
      operatorList = TAppAndroPos.getInstance().getDatabase2().getOperators(false, true, false);
    } catch (DatabaseException ex) {
      ex.printStackTrace();
    }
    List<String> odList = new ArrayList<String>();
    odList.add(getString(R.string.activity_rl_allOperators));
    if (operatorList != null) {
      for (Operator o : operatorList.getItems()) {
        String od = o.getFullName();
        odList.add(od);
      }
    }
    filterDrawer = (SlidingDrawer)findViewById(R.id.acty_pl_slider);
    ArrayAdapter<String> adapter = 
      new ArrayAdapter<String>(this, spinnerRedLayout, odList);
    adapter.setDropDownViewResource(spinnerDropdownLayout);
    operatorSpinner = (Spinner)findViewById(R.id.acty_rl_spOperator);
    operatorSpinner.setAdapter(adapter);
    
    cashCheck = (CheckBox)findViewById(R.id.acty_rl_cbCash);
    cardCheck = (CheckBox)findViewById(R.id.acty_rl_cbCard);
    creditCheck = (CheckBox)findViewById(R.id.acty_rl_cbCredit);
    checkCheck = (CheckBox)findViewById(R.id.acty_rl_cbCheck);
    couponCheck = (CheckBox)findViewById(R.id.acty_rl_cbCoupon);
    moneyTransferCheck = (CheckBox)findViewById(R.id.acty_rl_cbMoneyTransfer);
    otherPaymentCheck = (CheckBox)findViewById(R.id.acty_rl_cbOther);
    
    activeYesCheck = (CheckBox)findViewById(R.id.acty_rl_cbActiveYes);
    activeNoCheck = (CheckBox)findViewById(R.id.acty_rl_cbActiveNo);
    fiscalYesCheck = (CheckBox)findViewById(R.id.acty_rl_cbFiscalYes);
    fiscalNoCheck = (CheckBox)findViewById(R.id.acty_rl_cbFiscalNo);
    hasInvoiceCheck = (CheckBox)findViewById(R.id.acty_rl_cbHasInv);
    hasNoInvoiceCheck = (CheckBox)findViewById(R.id.acty_rl_cbHasntInv);
    vatCommonCheck = (CheckBox)findViewById(R.id.acty_rl_cbVatMCommon);
    vatMarkupCheck = (CheckBox)findViewById(R.id.acty_rl_cbVatMarkup);
    stornoCheck = (CheckBox)findViewById(R.id.acty_rl_cbStorno);
    
    receiptTypeCheck = (CheckBox)findViewById(R.id.acty_rl_cbTpReceipts);
    returnTypeCheck = (CheckBox)findViewById(R.id.acty_rl_cbTpReturns);
    advanceTypeCheck = (CheckBox)findViewById(R.id.acty_rl_cbTpAdvance);
    
    nipWithCheck = (CheckBox)findViewById(R.id.acty_rl_cbNipWith);
    nipWithoutCheck = (CheckBox)findViewById(R.id.acty_rl_cbNipWithout);
    
    valueMinButton = (Button)findViewById(R.id.acty_rl_btnValueMin);
    valueMaxButton = (Button)findViewById(R.id.acty_rl_btnValueMax);
    valueMinResetButton = (Button)findViewById(R.id.acty_rl_btnValueMinReset);
    valueMaxResetButton = (Button)findViewById(R.id.acty_rl_btnValueMaxReset);
    
    receiptCountView = (TextView)findViewById(R.id.acty_rl_tvTabRcptCount);
    linesCountView = (TextView)findViewById(R.id.acty_rl_tvTabLinesCount);
    totalView = (TextView)findViewById(R.id.acty_rl_tvTabTotal);
    avgQttyView = (TextView)findViewById(R.id.acty_rl_avgqtty);
    avgTotalView = (TextView)findViewById(R.id.acty_rl_avgtotal);
    
    // ustawienia domyślne
    cashCheck.setChecked(true);
    cardCheck.setChecked(true);
    creditCheck.setChecked(true);
    checkCheck.setChecked(true);
    couponCheck.setChecked(true);
    moneyTransferCheck.setChecked(true);
    otherPaymentCheck.setChecked(true);
    
    // Every two-box pair starts with both boxes checked, which buildFilters treats as no
    // restriction; storno starts off, so reversed receipts are not singled out.
    hasInvoiceCheck.setChecked(true);
    hasNoInvoiceCheck.setChecked(true);
    
    vatCommonCheck.setChecked(true);
    vatMarkupCheck.setChecked(true);
    stornoCheck.setChecked(false);
    operatorSpinner.setSelection(0);
    nipWithCheck.setChecked(true);
    nipWithoutCheck.setChecked(true);
    
    // With a non-empty "ActiveFilter" extra both active boxes are locked and checked only for the
    // values present: 1 checks the yes box, 0 the no box, other values are ignored; example [0]
    // shows only cancelled receipts. Without the extra only the yes box starts checked.
    boolean isActiveSet = false;
    int[] activeFilter = inIntent.getIntArrayExtra("ActiveFilter");
    if (activeFilter != null && activeFilter.length > 0) {
      isActiveSet = true;
    }
    boolean active1Ch = false, active2Ch = false, enabled1 = true, enabled2 = true;
    if (isActiveSet) {
      enabled1 = false;
      enabled2 = false;
      for (int s: activeFilter) {
        switch (s) {
          case 1: active1Ch = true; break;
          case 0: active2Ch = true; break;
        }
      }
    } else {
      active1Ch = true;
    }
    activeYesCheck.setChecked(active1Ch);
    activeNoCheck.setChecked(active2Ch);
    activeYesCheck.setEnabled(enabled1);
    activeNoCheck.setEnabled(enabled2);
    
    // Same scheme as the active filter, except that without the extra both fiscal boxes start
    // checked, so fiscalized and not fiscalized receipts both show.
    int[] fiscalFilter = inIntent.getIntArrayExtra("FiscalFilter");
    boolean isFiscalSet = false;
    if (fiscalFilter != null && fiscalFilter.length > 0) {
      isFiscalSet = true;
    }
    boolean fiscal1Ch = false, fiscal2Ch = false, enabled3 = true, enabled4 = true;
    if (isFiscalSet) {
      enabled3 = false;
      enabled4 = false;
      for (int s: fiscalFilter) {
        switch (s) {
          case 1: fiscal1Ch = true; break;
          case 0: fiscal2Ch = true; break;
        }
      }
    } else {
      fiscal1Ch = true;
      fiscal2Ch = true;
    }
    fiscalYesCheck.setChecked(fiscal1Ch);
    fiscalNoCheck.setChecked(fiscal2Ch);
    fiscalYesCheck.setEnabled(enabled3);
    fiscalNoCheck.setEnabled(enabled4);
    
    // Values are mapped through DocumentType.fromValue, and types other than the three shown ones
    // fall to default and are ignored; without the extra all three types are checked and editable.
    // The enabled flags from the previous blocks are reused here.
    int[] docFilter = inIntent.getIntArrayExtra("DocFilter");
    boolean isDocFilterSet = false;
    if (docFilter != null && docFilter.length > 0) {
      isDocFilterSet = true;
    }
    boolean receiptCh = false, returnCh = false, advanceCh = false;
    enabled1 = true;
    enabled2 = true;
    enabled3 = true;
    
    if (isDocFilterSet) {
      enabled1 = false;
      enabled2 = false;
      enabled3 = false;
      for (int s: docFilter) {
        switch (DocumentType.fromValue(s)) {
        case dtReceipt: receiptCh = true; break;
        case dtReturnToReceipt: returnCh = true; break;
        case dtReceiptAdvance: advanceCh = true; break;
        default: break;
        }
      }
    } else {
      receiptCh = true;
      returnCh = true;
      advanceCh = true;
    }
    receiptTypeCheck.setChecked(receiptCh);
    returnTypeCheck.setChecked(returnCh);
    advanceTypeCheck.setChecked(advanceCh);
    receiptTypeCheck.setEnabled(enabled1);
    returnTypeCheck.setEnabled(enabled2);
    advanceTypeCheck.setEnabled(enabled3);
    
    int[] receiptIds = inIntent.getIntArrayExtra("ReceiptIdFilter");
    if (receiptIds != null && receiptIds.length > 0) {
      receiptIdFilter = receiptIds;
    }
    
    // Simulates a press of the inherited all-dates button so the date range comes from that
    // button's handler before the first buildFilters call.
    boolean allDateFilter = inIntent.getBooleanExtra("AllDateFilter", false);
    if (allDateFilter) {
      allButton.performClick();
    }
    
    // Listeners are attached only after the initial checked states are set, so the setChecked
    // calls above do not each start a reload.
    ActiveCheckListener acl = new ActiveCheckListener();
    activeYesCheck.setOnCheckedChangeListener(acl);
    activeNoCheck.setOnCheckedChangeListener(acl);
    
    // Two separate instances of the same listener class serve the fiscal and the invoice pair;
    // each checks both pairs on any change.
    FiscalAndInvoiceCheckListener fcl = new FiscalAndInvoiceCheckListener();
    fiscalYesCheck.setOnCheckedChangeListener(fcl);
    fiscalNoCheck.setOnCheckedChangeListener(fcl);
    
    FiscalAndInvoiceCheckListener icl = new FiscalAndInvoiceCheckListener();
    hasInvoiceCheck.setOnCheckedChangeListener(icl);
    hasNoInvoiceCheck.setOnCheckedChangeListener(icl);
    
    VatCheckListener vcl = new VatCheckListener();
    vatCommonCheck.setOnCheckedChangeListener(vcl);
    vatMarkupCheck.setOnCheckedChangeListener(vcl);
    
    NipCheckListener ncl = new NipCheckListener();
    nipWithCheck.setOnCheckedChangeListener(ncl);
    nipWithoutCheck.setOnCheckedChangeListener(ncl);
    
    // Payment, storno and document type boxes share one listener that only reloads, with no rule
    // keeping a box checked.
    PaymentTypeCheckListener ptl = new PaymentTypeCheckListener();
    cashCheck.setOnCheckedChangeListener(ptl);
    cardCheck.setOnCheckedChangeListener(ptl);
    creditCheck.setOnCheckedChangeListener(ptl);
    checkCheck.setOnCheckedChangeListener(ptl);
    couponCheck.setOnCheckedChangeListener(ptl);
    moneyTransferCheck.setOnCheckedChangeListener(ptl);
    otherPaymentCheck.setOnCheckedChangeListener(ptl);
    stornoCheck.setOnCheckedChangeListener(ptl);
    receiptTypeCheck.setOnCheckedChangeListener(ptl);
    returnTypeCheck.setOnCheckedChangeListener(ptl);
    advanceTypeCheck.setOnCheckedChangeListener(ptl);

    ValueButtonClickListener vbcl = new ValueButtonClickListener();
    valueMinButton.setOnClickListener(vbcl);
    valueMaxButton.setOnClickListener(vbcl);
    valueMinResetButton.setOnClickListener(vbcl);
    valueMaxResetButton.setOnClickListener(vbcl);
    
    // A selection equal to lastOperatorPosition is skipped, so the spinner's initial callback at
    // position 0 does not repeat the reload started at the end of onCreate.
    operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
        if (position != lastOperatorPosition) {
          reloadList(buildFilters());
        }
        lastOperatorPosition = position;
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapter) {}
    });
    
    generatePdfButton = (Button)findViewById(R.id.acty_rl_btnGeneratePdf);
    generatePdfButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        generatePdf();
      }
    });
    
    sendEmailButton = (Button)findViewById(R.id.acty_rl_btnSendAsEmail);
    sendEmailButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendAsEmail();
      }
    });
    
    clearClientButton = (Button)findViewById(R.id.acty_rl_btnClearClientTv);
    clearClientButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        customerId = 0;
        clientView.setText(
            ActivityReceiptList.this.getString(R.string.activity_rl_allCustomers));
        reloadList(buildFilters());
      }
    });
    
    // Request code 5009 is handled in onActivityResult, which loads the chosen customer and
    // reloads the list.
    chooseClientButton = (Button)findViewById(R.id.acty_rl_btnChooseClient);
    chooseClientButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(ActivityReceiptList.this, ActivityListCustomers.class);
        intent.putExtra("SelectAction", 1);
        startActivityForResult(intent, 5009);
      }
    });
    
    // The receipt integrity check runs on its own worker thread with its own progress dialog and
    // is not awaited before the first reload below; any failure is only logged.
    final DelayedProgressDialog initProgress = new DelayedProgressDialog(this);
    initProgress.setTitle(R.string.app_progress_defaultMessage);
    initProgress.setIndeterminate(true);
    initProgress.setCancelable(false);
    initProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    initProgress.showDelayed(this);
    
    final ProgressDialogReporter reporter = new ProgressDialogReporter(initProgress, this);
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          reporter.setStageDescription(getString(R.string.app_initCheckReceiptsDbIntegrity));
          TAppAndroPos.getInstance().checkReceiptsIntegrity(ActivityReceiptList.this, true, reporter, null);
        } catch (Throwable ex) {
          AppContext.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
          reporter.release();
        }
      }
    }).start();

    // Labels the value buttons from the null bounds and starts the first load with the defaults
    // and intent locks set above.
    updateRangeButtons();
    reloadList(buildFilters());
  }

  /**
   * Reloads on any change; it has no rule keeping a box checked, so payment or document type boxes
   * may all end up unchecked.
   */
  private class PaymentTypeCheckListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      reloadList(buildFilters());
    }
  }
  
  /**
   * Carries the button that opened the numpad, so one class can set either the lower or the upper
   * bound.
   */
  private class ValueDialogResultListener implements NumpadDialog.NumpadListener {
    private final View anchorView;
    
    private ValueDialogResultListener(View anchorView) {
      this.anchorView = anchorView;
    }

    @Override
    public void onValueChanged(String newValue) {}

    @Override
    public void onConfirm(Decimal value, String textValue, String comment) {
      if (anchorView == valueMinButton) {
        // A confirmed zero clears the bound rather than filtering from zero; example: entering
        // 0.00 in the upper-bound dialog removes the maximum and re-enables the dash label.
        valueFromFilter = value.isZero() ? null : value;
      }
      if (anchorView == valueMaxButton) {
        valueToFilter = value.isZero() ? null : value;
      }
      updateRangeButtons();
      reloadList(buildFilters());
    }

    @Override
    public void onCancel2() {}
  }
  
  /**
   * Value buttons open a numpad prefilled with the current bound, formatted as "0.00", or "0.00"
   * when unset; the reset buttons clear one bound, refresh the labels and reload.
   */
  private class ValueButtonClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      if (v == valueMinButton) {
        ValueDialogResultListener vdrl = new ValueDialogResultListener(v);
        String checkMinV = "0.00";
        String valueFrom = valueFromFilter == null ? checkMinV : valueFromFilter.format(checkMinV);
        new NumpadDialog(
            getString(R.string.activity_invlist_valuesFromTitle), 
            "", 
            2, 
            false, 
            valueFrom, 
            true, 
            false,
            false, 
            true, 
            vdrl,
            false)
        .show(getSupportFragmentManager(), "");
      }
      if (v == valueMaxButton) {
        ValueDialogResultListener vdrl = new ValueDialogResultListener(v);
        String checkMinV = "0.00";
        String valueFrom = valueToFilter != null ? valueToFilter.format(checkMinV) : checkMinV;
        new NumpadDialog(
            getString(R.string.activity_invlist_valuesToTitle), 
            "", 
            2, 
            false, 
            valueFrom, 
            true, 
            false,
            false, 
            true, 
            vdrl,
            false)
        .show(getSupportFragmentManager(), "");
      }
      if (v == valueMinResetButton) {
        valueFromFilter = null;
        updateRangeButtons();
        reloadList(buildFilters());
      }
      if (v == valueMaxResetButton) {
        valueToFilter = null;
        updateRangeButtons();
        reloadList(buildFilters());
      }
    }
  }
  
  /**
   * Keeps at least one NIP box checked: if a change leaves both off, the other box is checked
   * again before the list reloads once.
   */
  private class NipCheckListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // jeśli obie dadzą false
      boolean c1 = nipWithCheck.isChecked();
      boolean c2 = nipWithoutCheck.isChecked();
      if (!c1 && !c2) {
        if (buttonView == nipWithCheck) {
          // The listener is detached around setChecked so the forced change does not re-enter this
          // method and start a second reload; it is reattached right after.
          nipWithoutCheck.setOnCheckedChangeListener(null);
          nipWithoutCheck.setChecked(true);
          nipWithoutCheck.setOnCheckedChangeListener(this);
        }
        if (buttonView == nipWithoutCheck) {
          nipWithCheck.setOnCheckedChangeListener(null);
          nipWithCheck.setChecked(true);
          nipWithCheck.setOnCheckedChangeListener(this);
        }
      }
      // Example: with both checked, unchecking "without" reloads with forCustomerTypeNip(true,
      // false); then unchecking "with" re-checks "without", both are on again and no NIP filter is
      // added.
      reloadList(buildFilters());
    }
  }
  
  /**
   * Same guard as for the NIP pair, so forVatMarkupIn never gets two false flags from the screen.
   */
  private class VatCheckListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // jeśli obie dadzą false
      boolean c1 = vatCommonCheck.isChecked();
      boolean c2 = vatMarkupCheck.isChecked();
      if (!c1 && !c2) {
        if (buttonView == vatCommonCheck) {
          vatMarkupCheck.setOnCheckedChangeListener(null);
          vatMarkupCheck.setChecked(true);
          vatMarkupCheck.setOnCheckedChangeListener(this);
        }
        if (buttonView == vatMarkupCheck) {
          vatCommonCheck.setOnCheckedChangeListener(null);
          vatCommonCheck.setChecked(true);
          vatCommonCheck.setOnCheckedChangeListener(this);
        }
      }
      reloadList(buildFilters());
    }
  }
  
  /**
   * One class guards both the fiscal and the invoice pair; the buttonView tests make sure only the
   * partner of the box that changed is re-checked, even though both pairs are inspected on every
   * call.
   */
  private class FiscalAndInvoiceCheckListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // jeśli obie dadzą false
      boolean c1 = fiscalYesCheck.isChecked();
      boolean c2 = fiscalNoCheck.isChecked();
      if (!c1 && !c2) {
        if (buttonView == fiscalYesCheck) {
          fiscalNoCheck.setOnCheckedChangeListener(null);
          fiscalNoCheck.setChecked(true);
          fiscalNoCheck.setOnCheckedChangeListener(this);
        }
        if (buttonView == fiscalNoCheck) {
          fiscalYesCheck.setOnCheckedChangeListener(null);
          fiscalYesCheck.setChecked(true);
          fiscalYesCheck.setOnCheckedChangeListener(this);
        }
      }
      
      // jeśli obie dadzą false
      c1 = hasInvoiceCheck.isChecked();
      c2 = hasNoInvoiceCheck.isChecked();
      if (!c1 && !c2) {
        if (buttonView == hasInvoiceCheck) {
          hasNoInvoiceCheck.setOnCheckedChangeListener(null);
          hasNoInvoiceCheck.setChecked(true);
          hasNoInvoiceCheck.setOnCheckedChangeListener(this);
        }
        if (buttonView == hasNoInvoiceCheck) {
          hasInvoiceCheck.setOnCheckedChangeListener(null);
          hasInvoiceCheck.setChecked(true);
          hasInvoiceCheck.setOnCheckedChangeListener(this);
        }
      }
      
      reloadList(buildFilters());
    }
  }
  
  /**
   * Same guard for the active and cancelled boxes; when these are locked by the "ActiveFilter"
   * extra the user cannot change them, so this runs only for unlocked boxes.
   */
  private class ActiveCheckListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // jeśli obie dadzą false
      boolean c1 = activeYesCheck.isChecked();
      boolean c2 = activeNoCheck.isChecked();
      if (!c1 && !c2) {
        if (buttonView == activeYesCheck) {
          activeNoCheck.setOnCheckedChangeListener(null);
          activeNoCheck.setChecked(true);
          activeNoCheck.setOnCheckedChangeListener(this);
        }
        if (buttonView == activeNoCheck) {
          activeYesCheck.setOnCheckedChangeListener(null);
          activeYesCheck.setChecked(true);
          activeYesCheck.setOnCheckedChangeListener(this);
        }
      }
      reloadList(buildFilters());
    }
  }
  
  /**
   * Applies a receipt dialog action to the loaded rows without querying the database, then
   * refreshes the totals; unknown actions return before the totals are recomputed.
   */
  @Override
  void handleAction(ReportAction action, int receiptId, int posId) {
    switch (action) {
      case CANCEL:
        receiptAdapter.cancelReceipt(receiptId, posId);
        break;
      case RESTORE:
        receiptAdapter.restoreReceipt(receiptId, posId);
        break;
      case PRINT:
        receiptAdapter.markFiscalized(receiptId, posId);
        break;
      default:
        return;
    }
    updateTotals();
  }
  
  /**
   * The query runs on a worker thread and the adapter is changed only on the UI thread. Both steps
   * run behind one delayed progress dialog that is released on every path.
   */
  private void reloadList(final QueryFilter... filters) {
    final DelayedProgressDialog initProgress = new DelayedProgressDialog(this);
    initProgress.setTitle(R.string.app_progress_defaultMessage);
    initProgress.setIndeterminate(true);
    initProgress.setCancelable(false);
    initProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    initProgress.showDelayed(this);
    
    final ProgressDialogReporter reporter = new ProgressDialogReporter(initProgress, this);
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          reporter.setStageDescription(getString(R.string.activity_rep_progressReadDb));
          final ReceiptHeaderList receiptHeaders = TAppAndroPos.getInstance().getDatabase2().getReceiptHeaders(filters);
          
          reporter.setStageDescription(getString(R.string.activity_rep_progressLoadingList));
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              try {
                receiptAdapter.clear();
                // The whole content is replaced on each reload, so rows patched earlier by
                // handleAction are overwritten by the current database state.
                receiptAdapter.addAll(receiptHeaders.getItems());
                
                receiptAdapter.notifyDataSetChanged();
                if (receiptAdapter.getCount() > 0) {
                  // Scrolls to the last row after each reload, so the end of the list is shown
                  // first.
                  receiptListView.setSelection(receiptAdapter.getCount() - 1);
                }
                
                updateTotals();
              } catch (Throwable ex) {
                AppContext.getAlertService().showError(ActivityReceiptList.this, 
                    R.string.activity_rep_errorDbRead, ex);
                
                AppContext.getLogger().log(Level.SEVERE, 
                    "Błąd w ActivityReceiptList.refreshListView(TBillerReceiptFilter...)[1]", ex);
              } finally {
                reporter.release();
              }
            }
          });
        } catch (Throwable ex) {
          AppContext.getAlertService().showError(ActivityReceiptList.this, 
              R.string.activity_rep_errorDbRead, ex);
          AppContext.getLogger().log(Level.SEVERE, 
              "Błąd w ActivityReceiptList.refreshListView(TBillerReceiptFilter...)[2]", ex);
          reporter.release();
        }
      }
    }).start();
  }
  
  /**
   * Re-runs the query with the current filter state, the same as any filter change.
   */
  @Override
  public void refresh() {
    reloadList(buildFilters());
  }
  
  /**
   * Sums line counts and brutto totals over the rows in the adapter, not over the database, and
   * stores the texts for the subtotals dialog as well as the footer views.
   */
  private void updateTotals() {
    avgQttyText = "";
    avgTotalText = "";
    int lineCount = 0;
    Decimal total = Amounts.ZERO;
    ReceiptHeader o;
    
    for (int pos = 0; pos < receiptAdapter.getCount(); pos++) {
      o = receiptAdapter.getItem(pos);
      lineCount += o.getPosCount();
      total = total.add2(o.getTotalBrutto());
    }
    
    Decimal linesCountD = Amounts.fromInt(lineCount);
    Decimal rcCountD = Amounts.fromInt(receiptAdapter.getCount());
    
    receiptCountText = String.valueOf(receiptAdapter.getCount());
    totalText = total.format("0.00");
    linesCountText = String.valueOf(lineCount);
    
    try {
      // Averages are cut to two decimals with Rounding.DOWN; example: 3 receipts, 10 lines and
      // 100.00 total give 3.33 lines and 33.33 per receipt. With no receipts the divisor is zero,
      // and any exception from the division leaves both averages as empty strings.
      Decimal avgQtty = linesCountD.divide(rcCountD, 2, Decimal.Rounding.DOWN);
      avgQtty = Amounts.copyOf(avgQtty);
      avgQttyText = avgQtty.format("0.00");
      Decimal avgTotal = total.divide(rcCountD, 2, Decimal.Rounding.DOWN);
      avgTotal = Amounts.copyOf(avgTotal);
      avgTotalText = avgTotal.format("0.00");
    } catch (Exception ex) {
      avgQttyText = "";
      avgTotalText = "";
    }
    
    // Each footer view is null-checked, so a theme layout without some of them still gets the
    // others filled.
    if (avgQttyView != null) avgQttyView.setText(avgQttyText);
    if (avgTotalView != null) avgTotalView.setText(avgTotalText);
    if (receiptCountView != null) receiptCountView.setText(receiptCountText);
    if (linesCountView != null) linesCountView.setText(linesCountText);
    if (totalView != null) totalView.setText(totalText);
  }
  
  /**
   * Request 5013 is handed on to whichever of the receipt or e-mail dialogs is present, found by
   * its tag; request 5009 carries the picked customer.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 5013) {
      if (getSupportFragmentManager().findFragmentByTag("TAG_DIALOGRECEIPT") != null) {
        getSupportFragmentManager().findFragmentByTag("TAG_DIALOGRECEIPT").onActivityResult(requestCode, resultCode, intent);
      }
      if (getSupportFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL") != null) {
        getSupportFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL").onActivityResult(requestCode, resultCode, intent);
      }
    } else if (requestCode == 5009) {
      String custId = intent.getStringExtra("CustomerId");
      // The id comes back as a string; an unparsable value becomes -1 before the lookup.
      int cId = StringUtils.parseIntOrDefault(custId, -1);
      Customer c = null;
      try {
        c = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader(cId, false);
      } catch (DatabaseException ex) {
        AppContext.getAlertService().showErrorMessage(this, getString(R.string.app_err_DatabaseError), ex.getMessage(), ex);
      }
      // If the lookup failed, c stays null and the previous customer filter is kept; a customer
      // without a name makes getName().toString() throw, which resets the filter to all customers.
      // The list reloads in every case.
      if (c != null) {
        try {
          clientView.setText(c.getName().toString());
          customerId = c.getId();
        } catch (NullPointerException ex) {
          customerId = 0;
          clientView.setText(getString(R.string.activity_rl_allCustomers));
        }
      }
      reloadList(buildFilters());
    }
  }
  
  /**
   * Returns RESULT_CANCELED while still echoing both select values, so the caller can match the
   * result to its request.
   */
  @Override
  public void onBackPressed() {
    Intent result = new Intent();
    result.putExtra("SelectAction", selectAction);
    result.putExtra("SelectSubAction", selectSubAction);
    setResult(RESULT_CANCELED, result);
    finish();
  }

  public void onBtnCancel(View v) {
    onBackPressed();
  }
  
  /**
   * Prints the report through the report printer on a worker thread; the progress dialog's neutral
   * button lets the user stop it.
   */
  public void onBtnPrint(View v) {
    if (receiptAdapter.getCount() == 0) {
      AppContext.getAlertService().showToast(this, R.string.receiptReport_toast_noreceipts);
    } else {
      final DelayedProgressDialog preportProgress = new DelayedProgressDialog(this);
      preportProgress.setTitle(R.string.app_progress_defaultMessage);
      preportProgress.setIndeterminate(true);
      preportProgress.setCancelable(false);
      preportProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      // The button is created without a listener; the worker installs its own click listener on
      // the button view, which only dismisses the dialog.
      preportProgress.setButton(
          DialogInterface.BUTTON_NEUTRAL,
          getString(R.string.activity_fmb_cancel), 
          (DialogInterface.OnClickListener)null);
      preportProgress.showDelayed(this);
      
      final ProgressDialogReporter reporter = new ProgressDialogReporter(preportProgress, this);
      new Thread(new Runnable() {
        private void dismissProgress(final ProgressDialogReporter reporter, final View v) {
          reporter.getDialog().dismiss();
        }
        @Override
        public void run() {
          try {
            reporter.setStageDescription(getString(R.string.activity_rep_progressGeneratingDoc));
            reporter.getDialog().getButton(DialogInterface.BUTTON_NEUTRAL).
              setOnClickListener(vv -> dismissProgress(reporter, vv));
           
            // Reports ready once the dialog is no longer showing, so a cancel press that dismisses
            // the dialog is what printDocument sees through this check.
            Executor.Checkable checkable = new Executor.Checkable() {
              @Override
              public boolean isReady() {
                // jak dialog zniknął oznacza to że statusem jest 'nie wykonuj'
                return !reporter.getDialog().isShowing();
              }
            };
            
            ReceiptReportDataSource dataSource;
            // Uses the same data source as the PDF report, with freshly built filters and the
            // current adapter rows.
            dataSource = new ReceiptReportDataSource(TAppAndroPos.getInstance().getShopInfo(), operatorList, buildFilters(), receiptAdapter);
            
            TAppAndroPos.getInstance().getReportPrinter().printDocument(dataSource, checkable);
          } catch (Throwable ex) {
            AppContext.getAlertService().showError(ActivityReceiptList.this, 
                R.string.tfiscalprinterdocument_print_error, ex);
          } finally {
            reporter.release();
          }
        }
      }).start();
    }
  }
  
  /**
   * Shows the texts cached by the last updateTotals, so it reflects the most recent reload or
   * adapter change.
   */
  public void onBtnSumClick(View v) {
    ArrayList<ParamEntry> values = new ArrayList<ParamEntry>();
    values.add(new ParamEntry(getString(R.string.activity_rl_tabfRcptCount), receiptCountText));
    values.add(new ParamEntry(getString(R.string.activity_rl_tabfRcptItemsCnt), linesCountText));
    values.add(new ParamEntry(getString(R.string.activity_rl_avgtotal), avgTotalText));
    values.add(new ParamEntry(getString(R.string.activity_rl_avgqtty), avgQttyText));
    values.add(new ParamEntry(getString(R.string.activity_rl_tabfTotal), totalText));
    new SubtotalsDialog(values, getString(R.string.dlgsubtotals_subtotalsTitle))
    .show(getSupportFragmentManager(), "");
    
  }
  
  /**
   * True only for the first tap after a reset; example: two quick taps raise the counter to 1
   * (accepted) and 2 (ignored) until onResult sets it back to 0.
   */
  public boolean tryEnterClick() {
    return ++clickCounter == 1;
  }

  @Override
  public void onResult() {
    clickCounter = 0;
  }

  /**
   * Closing a dialog without a result also resets the tap counter, so the next row tap is
   * accepted.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    onResult();
  }
  
  public void onCloseSlidingDrawer(View v) {
    if (filterDrawer != null) {
      filterDrawer.animateClose();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // In select mode the receipt and POS ids are returned as strings with RESULT_OK; otherwise the
    // full document is loaded and shown, and the counter is reset later by the dialog's result or
    // cancel.
    if (tryEnterClick()) {
      if (selectAction == 2) {
        ReceiptHeader receiptHeader = (ReceiptHeader)parent.getItemAtPosition(position);
        String receiptId = String.valueOf(receiptHeader.getReceiptId());
        String posId = String.valueOf(receiptHeader.getPosId());
        Intent intent = new Intent();
        intent.putExtra("SelectAction", selectAction);
        intent.putExtra("ReceiptId", receiptId);
        intent.putExtra("PosId", posId);
        intent.putExtra("SelectSubAction", selectSubAction);
        setResult(RESULT_OK, intent);
        onResult();
        finish();
      }  else {
        try {
          ReceiptDialog dialog = new ReceiptDialog(this, this);
          ReceiptHeader receiptHeader = (ReceiptHeader)parent.getItemAtPosition(position);
          dialog.setReceipt(TAppAndroPos.getInstance().getDatabase2().getDocumentAt(
              receiptHeader.getReceiptId(), 
              receiptHeader.getPosId()));
          dialog.show(getSupportFragmentManager(), "TAG_DIALOGRECEIPT");
        } catch (Exception ex) {
          // On a load failure the counter is reset here, since no dialog will report back, so the
          // user can tap again.
          onResult();
          AppContext.getAlertService().showErrorMessage(this, 
              getString(R.string.alertUi_error), ex.getMessage(), ex);
        }
      }
    }
  }

  /**
   * Caches the row's text views in the row's tag; any of them may be null when the row layout
   * lacks that view, and getView checks each before use.
   */
  private static class ReceiptRowHolder {
    private TextView idView;
    private TextView numberView;
    private TextView printerNumberView;
    private TextView dateView;
    private TextView valueView;
    private TextView posCountView;
    private TextView fiscalView;
    private TextView nipView;
    private TextView customerView;
  }
  
  /**
   * Rows are identified by the pair of receipt id and POS id; the three update methods below use
   * that pair and the current checkbox state to update a row in place or drop it.
   */
  public class ReceiptListAdapter extends ArrayAdapter<ReceiptHeader> {

    private final Context context;
    private final String dateFormat;
    private final DeviceTypeDetector.DeviceType dateSource;
    
    public ReceiptListAdapter(Context context) {
      super(context, rowLayoutRes);
      this.context = context;
      
      TAppAndroPos app = TAppAndroPos.getInstance();
      dateSource = app.getDeviceProfile().getDeviceType();
      TAppAndroPos.DateDisplayMode displayMode = TAppAndroPos.DateDisplayMode.DateTime;
      // The two listed device types get the short date-time format, all others the full one.
      if (dateSource.isOneOf(DeviceTypeDetector.DeviceType.K19_One, DeviceTypeDetector.DeviceType.K31_OnePro)) {
        displayMode = TAppAndroPos.DateDisplayMode.DateTimeShort;
      }
      dateFormat = app.getDateFormat(displayMode);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ReceiptHeader o = getItem(position);
      ReceiptRowHolder holder = null;
      
      // A recycled view reuses its cached holder only when its id matches rowLayoutRes; otherwise
      // a new row is inflated and its holder stored under the holder tag.
      if (convertView != null && convertView.getId() == rowLayoutRes) {
        holder = (ReceiptRowHolder)convertView.getTag(R.id.TAG_RECEIPTLISTITEM_HOLDER);
      } else {
        LayoutInflater inflater = (LayoutInflater)context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(rowLayoutRes, parent, false);
        holder = new ReceiptRowHolder();
        holder.idView = (TextView)convertView.findViewById(R.id.row_rl_tvRcptId);
        holder.numberView = (TextView)convertView.findViewById(R.id.row_rl_tvRcptNo);
        holder.printerNumberView = (TextView)convertView.findViewById(R.id.row_rl_tvRcptPrinterReceiptNumber);
        holder.dateView = (TextView)convertView.findViewById(R.id.row_rl_tvRcptDate1);
        holder.valueView = (TextView)convertView.findViewById(R.id.row_rl_tvRcptValue);
        holder.posCountView = (TextView)convertView.findViewById(R.id.row_rl_tvRcptPosCount);
        holder.fiscalView = (TextView)convertView.findViewById(R.id.row_rl_tvFiscal);
        holder.nipView = (TextView)convertView.findViewById(R.id.row_rl_tvRcptNip);
        holder.customerView = (TextView)convertView.findViewById(R.id.row_rl_tvRcptCust);
        convertView.setTag(R.id.TAG_RECEIPTLISTITEM_HOLDER, holder);
      }
      
      if (holder.idView != null) {
        holder.idView.setText(String.valueOf(o.getReceiptId()));
      }
      if (holder.numberView != null) {
        String docNr = o.getDocNr();
        holder.numberView.setText(docNr);
      }
      if (holder.printerNumberView != null) {
        // The prefix depends on whether the row is an advance receipt; the printer number is
        // left-padded with zeros to six digits, so 42 shows as the prefix followed by "000042",
        // and 0 shows as "-".
        String prefix = o.getType() == DocumentType.dtReceiptAdvance ? "ZF" : "F";
        String printerNumber = o.getPrinterNumber() != 0
          ? prefix + StringUtils.padLeft(String.valueOf(o.getPrinterNumber()), 6, '0') : "-";
        holder.printerNumberView.setText(printerNumber);
      }
      if (holder.dateView != null) {
        holder.dateView.setText(o.getOperationDate().format(dateFormat));
      }
      if (holder.valueView != null) {
        Decimal total = o.getTotalBrutto();
        holder.valueView.setText(total.format("0.00"));
      }
      if (holder.posCountView != null) {
        holder.posCountView.setText(String.valueOf(o.getPosCount()));
      }
      if (holder.fiscalView != null) {
        // "!" marks a receipt that is not fiscalized; fiscalized rows show nothing.
        String fiscal = o.getPrinterStatus() == FiscalStatus.ps1_Fiscalized ? "" : "!";
        holder.fiscalView.setText(fiscal);
      }
      if (holder.customerView != null) {
        // "T" appears when the header has a customer name, otherwise the cell is empty.
        String customerIcon = o.getCustomerName() != null ? "T" : "";
        holder.customerView.setText(customerIcon);
      }
      if (holder.nipView != null) {
        holder.nipView.setText(o.getCustomerNip());
      }
      
      // Cancelled receipts get the cancelled text style plus strike-through on every present cell.
      if (!o.isActive()) {
        applyCancelledStyle(holder.idView);
        applyCancelledStyle(holder.numberView);
        applyCancelledStyle(holder.printerNumberView);
        applyCancelledStyle(holder.dateView);
        applyCancelledStyle(holder.valueView);
        applyCancelledStyle(holder.posCountView);
        applyCancelledStyle(holder.fiscalView);
        applyCancelledStyle(holder.nipView);
        applyCancelledStyle(holder.customerView);
      }
      
      return convertView;
    }
    
    private void applyCancelledStyle(TextView view) {
      if (view != null) {
        // The strike-through flag is ORed into the existing paint flags, keeping the others set.
        view.setTextAppearance(ActivityReceiptList.this, R.style.tab1_txtapperance_cancelled_med);
        view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      }
    }
    
    @Override
    public int getViewTypeCount() {
      // All rows share one layout, so the list keeps a single recycling pool.
      return 1;
    }
    
    /**
     * Checks the filter state after printing: if fiscalized receipts are shown the row is updated
     * and redrawn, otherwise it is removed because it no longer matches. Only the first row with
     * the matching pair is handled.
     */
    void markFiscalized(int receiptId, int posId) {
      for (int i = 0; i < getCount(); i++) {
        ReceiptHeader rh = getItem(i);
        if (rh.getReceiptId() == receiptId && rh.getPosId() == posId) {
          if (fiscalYesCheck.isChecked()) {
            rh.setPrinterStatus(FiscalStatus.ps1_Fiscalized);
            notifyDataSetChanged();
          } else {
            super.remove(rh);
          }
          break;
        }
      }
    }
    
    /**
     * If cancelled receipts are shown the row is marked inactive, which getView draws struck
     * through; otherwise the row is removed.
     */
    void cancelReceipt(int receiptId, int posId) {
      for (int i = 0; i < getCount(); i++) {
        ReceiptHeader rh = getItem(i);
        if (rh.getReceiptId() == receiptId && rh.getPosId() == posId) {
          if (activeNoCheck.isChecked()) {
            rh.setActive(false);
            notifyDataSetChanged();
          } else {
            super.remove(rh);
          }
          break;
        }
      }
    }
    
    /**
     * If active receipts are shown the row is marked active again, otherwise removed; totals are
     * recomputed afterwards by handleAction.
     */
    void restoreReceipt(int receiptId, int posId) {
      for (int i = 0; i < getCount(); i++) {
        ReceiptHeader rh = getItem(i);
        if (rh.getReceiptId() == receiptId && rh.getPosId() == posId) {
          if (activeYesCheck.isChecked()) { 
            rh.setActive(true);
            notifyDataSetChanged();
          } else {
            super.remove(rh);
          }
          break;
        }
      }
    }
    
  }
}
