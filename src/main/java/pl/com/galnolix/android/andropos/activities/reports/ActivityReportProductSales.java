/*
 * Builds a product sales report for a date range and shows it as a sortable list with a footer of
 * totals. getSelectedFilters turns the spinners, checkboxes, customer choice and date range into a
 * Filter array. showReportProgress then starts a thread that queries the database with the current
 * sortField and sortDescending, sums the rows in computeTotals, and posts updateFooterValues and
 * refreshListView to the UI thread. The PDF, print and email actions read the adapter's current
 * cursor into ReportRow objects and wrap them, with the footer texts cached by updateFooterValues,
 * in a SaleReportDocument. Each background task receives a ProgressDialogReporter, which is
 * released either in its failure branch or by the last step that runs.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import app.catalog.CustomerList;
import app.catalog.Customer;
import app.catalog.Operator;
import app.catalog.ProductGroup;
import app.catalog.ProductGroupList2;
import app.catalog.ProductType;
import app.db.DatabaseException;
import app.db.PosDatabase;
import app.filter.CommonFilter;
import app.filter.DocumentFilter;
import app.filter.Filter;
import app.filter.ProductFilter;
import app.print.template.TemplateException;
import app.print.template.TemplatePrinter;
import app.print.template.TemplateSource;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.ui.PrefsNamespace;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import androidx.cursoradapter.widget.ResourceCursorAdapter;
import datetime.DateUtils;
import datetime.Period;
import decimal.Amounts;
import decimal.Decimal;
import fiscal.printer2.FiscalListener;
import fiscal.text.StringUtils;
import service.Executor;
import ui.progress.ProgressDialogReporter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityPdfPreview;
import pl.com.galnolix.android.andropos.activities.lists.ActivityListCustomers;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

/**
 * Subclass of the date-range report base that supplies the layout, the filters and the reload.
 * Footer texts, the adapter and the sort state are shared between the UI thread and the worker
 * threads started here.
 */
public class ActivityReportProductSales extends AbstractDateRangeReportActivity implements AdapterView.OnItemClickListener
{

  /**
   * One report line as preformatted strings, filled field by field in buildReportRows and passed
   * on to SaleReportDocument; receiptCount is set there but has no getter.
   */
  class ReportRow
  {
    /**
     * One-based row number taken from the cursor position, so the first row is "1".
     */
    private String lp;
    private String name;
    private String code;
    private String quantity;
    private String avgPrice;
    private String value;
    private String stockAmount;
    private String receiptCount;

    public String getAvgPrice() {
      return avgPrice;
    }

    public String getCode() {
      return code;
    }

    public String getLp() {
      return lp;
    }

    public String getName() {
      return name;
    }

    public String getQuantity() {
      return quantity;
    }

    public String getStockAmount() {
      return stockAmount;
    }

    public String getValue() {
      return value;
    }
  }


  /**
   * Set to this activity in onCreate; refreshListView uses it as the context when it rebuilds the
   * adapter.
   */
  private ActivityReportProductSales self;
  private PrefsNamespace settings;
  private ListView listView;
  private CheckBox showStockAmountCheck;

  /**
   * Footer texts cached by updateFooterValues for the printed and exported document. They stay
   * null until the first load, and each keeps its old value if its footer view is missing.
   */
  private String countText;
  private String itemsTotalText;
  private String cashTotalText;
  /**
   * Only one of the two column headers is visible at a time. refreshListView chooses it from
   * showStockAmountCheck: the Ext header goes with the wider row layout.
   */
  private LinearLayout itemsHeaderLayout;
  private LinearLayout itemsHeaderExtLayout;

  /**
   * Row layout ids resolved from theme attributes in onCreate. They stay 0 until then, so the
   * adapter must not inflate rows before onCreate has set them.
   */
  private int rowLayout = 0;
  private int rowLayoutExt = 0;
  private ProductSalesAdapter adapter = null;

  /**
   * Operator and product group lists loaded in onCreate, or null if loading failed. Spinner
   * position n maps to list entry n-1, because position 0 is the "all" entry.
   */
  private CustomerList operators = null;
  private ProductGroupList2 assortments = null;

  /**
   * Last spinner positions seen by the selection listeners, so that a selection event for the
   * position already in use does not reload the report.
   */
  private int operatorPosition = 0;
  private int assortmentPosition = 0;
  /**
   * Zero means no customer filter; onActivityResult sets this field and the clear button resets
   * it.
   */
  private int customerId = 0;

  private Spinner operatorSpinner = null;
  private Spinner assortmentSpinner = null;
  protected CheckBox nonExistableCheck = null;
  protected CheckBox existableCheck = null;
  protected CheckBox packagesCheck = null;

  private TextView productCountView = null;
  private TextView itemsTotalView = null;
  private TextView cashTotalView = null;
  private TextView receiptsTotalView = null;

  private Button clearClientButton = null;
  private Button chooseClientButton = null;
  private TextView clientView = null;

  /**
   * These icons are looked up again in every updateSortIcons call, because the plain and extended
   * headers hold different views. In the plain header the code and stock icons are null.
   */
  private ImageView sortNameIcon;
  private ImageView sortCodeIcon;
  private ImageView sortQuantityIcon;
  private ImageView sortValueIcon;
  private ImageView sortStockAmountIcon;

  // The drawer component to pull out or close
  private SlidingDrawer slidingDrawer = null;

  /**
   * Current sort order passed to queryColumns. The onHeaderClick methods change it, and every
   * reload and updateSortIcons read it.
   */
  private PosDatabase.ProductColumn sortField = PosDatabase.ProductColumn.ifName;
  private boolean sortDescending = false;

  /**
   * Runs on a worker thread. It takes a snapshot of the rows, builds the document from the current
   * filters and footer texts, and renders the sale_report template through the app's PDF exporter.
   */
  private void generateReportDocument() throws TemplateException {
    TemplateSource templateSource = TAppAndroPos.getInstance().getTemplateSource();
    TemplatePrinter templatePrinter = TAppAndroPos.getInstance().getPdfExporter();

    // True only when the existable box is checked and the non-existable box is not;
    // ProductFilterListener keeps at least one of the two checked.
    boolean existableOnly = (!nonExistableCheck.isChecked() && existableCheck.isChecked());
    List<ReportRow> reportRows = readReportRows();
    SaleReportDocument saleReportDocument = new SaleReportDocument(
        getSelectedFilters(),
        reportRows,
        countText,
        itemsTotalText,
        cashTotalText,
        existableOnly,
        showStockAmountCheck.isChecked()
    );

    templatePrinter.print(templateSource.getTemplate(R.raw.sale_report), saleReportDocument.asReportSource(), 1, false, true);
  }

  /**
   * Reads the adapter's cursor through callOnUiThread and returns the built rows. The cursor the
   * list adapter binds from is therefore moved on the UI thread rather than on the worker thread.
   */
  private List<ReportRow> readReportRows() {
    return callOnUiThread(() -> buildReportRows(adapter.getCursor()));
  }

  /**
   * Worker-thread body started by onBtnGeneratePdf. It writes the PDF, then asks the package
   * manager which activities can view the content URI of the file under files/pdf. With at least
   * one match it shows a chooser. Otherwise, on Lollipop and later, it opens the in-app preview,
   * and on older releases it shows an info message. Any Throwable is shown as a generation error,
   * and the progress is released in finally on every path.
   */
  private void generatePdfAndOpen(
      final ProgressDialogReporter progress)
  {
    try {
      progress.setStageDescription(
          getString(R.string.activity_rep_progressGeneratingDoc));
      generateReportDocument();
      // The file name comes from the localized document name through sanitizeFileName, so it must
      // match the name generateReportDocument gives the exported file.
      Uri uri = Uri.parse(
          "content://pl.com.galnolix.android.andropos/files/pdf/"
              + pdfexport.PdfExporter.sanitizeFileName(getString(R.string.saleReportDocName)) + ".pdf");
      PackageManager pm = getApplicationContext().getPackageManager();
      final Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, "application/pdf").setAction(Intent.ACTION_VIEW);
      final List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      if (list.size() > 0) {
        startActivity(Intent.createChooser(intent, getString(R.string.activity_base_intentdialogtitle)));
      } else {

        // Reached only when no external viewer matched, so here the API level decides between the
        // in-app preview and the message.
        if (list.size() == 0 && TAppAndroPos.getInstance().isApiLevelAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
          // The preview receives a path-only Uri under /pdf/ in its "PDF" extra, not the content
          // URI that external viewers get.
          Uri uriInternalStorage = Uri.parse(
              "/pdf/"
                  + pdfexport.PdfExporter.sanitizeFileName(getString(R.string.saleReportDocName)) + ".pdf");

          final Intent previewIntent = new Intent(this, ActivityPdfPreview.class);
          previewIntent.putExtra("PDF", uriInternalStorage);
          startActivity(previewIntent);

        } else {
          AppContext.getAlertService().showMessage(
              this,
              R.string.alertUi_info,
              R.string.previewPdf_noapps_info
          );
        }
      }
    } catch (Throwable t) {
      AppContext.getAlertService().showError(
          this, R.string.tpdfprinter_generation_error, t
      );
    } finally {
      progress.release();
    }
  }

  /**
   * Listener body for the print dialog's neutral button; the view argument is not used.
   */
  private static void dismissProgress(
      ProgressDialogReporter progress, View view)
  {
    progress.getDialog().dismiss();
  }

  /**
   * Worker-thread body started by onBtnPrint. It builds the same SaleReportDocument as the PDF
   * path and hands it, with a readiness check, to the report printer. Errors are shown as print
   * errors, and the progress is released in finally.
   */
  private void printReport(final ProgressDialogReporter progress) {
    try {
      progress.setStageDescription(
          getString(R.string.activity_rep_progressGeneratingDoc));

      // Replaces the click behaviour of the neutral button that onBtnPrint added with a null
      // listener, so a tap dismisses the dialog.
      progress.getDialog().getButton(DialogInterface.BUTTON_NEUTRAL)
          .setOnClickListener(view -> dismissProgress(progress, view));
      // isReady turns true once the progress dialog is no longer showing, for example after the
      // neutral button dismissed it. The printer's print call receives this check.
      final Executor.Checkable checkable = new Executor.Checkable() {
        @Override public boolean isReady() { return !progress.getDialog().isShowing(); }
      };
      final FiscalListener printerB4 = TAppAndroPos.getInstance().getReportPrinter();

      boolean existableOnly = (!nonExistableCheck.isChecked() && existableCheck.isChecked());
      List<ReportRow> reportRows = readReportRows();
      SaleReportDocument saleReportDocument = new SaleReportDocument(
          getSelectedFilters(),
          reportRows,
          countText,
          itemsTotalText,
          cashTotalText,
          existableOnly,
          showStockAmountCheck.isChecked()
      );

      printerB4.print(saleReportDocument, checkable);
    } catch (Throwable t) {
      AppContext.getAlertService().showError(
          this, R.string.tfiscalprinterdocument_print_error, t
      );
    } finally {
      progress.release();
    }
  }

  /**
   * Runs on the UI thread after prepareEmailReport has written the PDF. It opens TDialogEmail with
   * the document name under the tag TAG_DIALOGEMAIL, which onActivityResult uses to forward
   * results for request 5013. The progress is released here on both success and failure.
   */
  private void sendReportByEmail(ProgressDialogReporter progress) {
    try {
      final Bundle bundle = new Bundle();

      bundle.putString("docname", getString(R.string.saleReportDocName));

      final TDialogEmail emailReceiptDialog = new TDialogEmail();

      emailReceiptDialog.setArguments(bundle);
      emailReceiptDialog.show(getSupportFragmentManager(), "TAG_DIALOGEMAIL");
    } catch (Throwable t) {
      AppContext.getAlertService().showError(
          this, R.string.activity_rep_errorDbRead, t
      );
      AppContext.logger().log(Level.SEVERE, "Błąd w ActivityReportProductSales.onBtnSendAsEmail(View)[1]", t);
    } finally {
      progress.release();
    }
  }

  /**
   * Worker-thread body for the email action. It writes the PDF first, then posts the email dialog.
   * On success the posted sendReportByEmail releases the progress, so this method releases it only
   * on failure, and the progress is released exactly once either way.
   */
  private void prepareEmailReport(ProgressDialogReporter progress) {
    try {
      progress.setStageDescription(
          getString(R.string.activity_rep_progressGeneratingDoc));
      generateReportDocument();
      runOnUiThread(() -> sendReportByEmail(progress));
    } catch (Throwable t) {
      AppContext.getAlertService().showError(
          this, R.string.activity_rep_errorDbRead, t
      );
      AppContext.logger().log(Level.SEVERE, "Błąd w ActivityReportProductSales.onBtnSendAsEmail(View)[2]", t);
      progress.release();
    }
  }

  /**
   * Runs on the UI thread with the cursor from loadReportData. rebuildList is true only when the
   * stock column was toggled. A new adapter then drops recycled rows that were inflated with the
   * other layout, because getViewTypeCount reports a single view type. The headers are switched,
   * the cursor is swapped in, and the sort icons are refreshed after the header change, since
   * their view ids depend on it.
   */
  private void refreshListView(
      boolean rebuildList,
      Cursor cursor,
      ProgressDialogReporter progress)
  {
    try {
      if (rebuildList) {
        int rowLayoutId = (showStockAmountCheck.isChecked())? rowLayoutExt: rowLayout;
        adapter = new ProductSalesAdapter(self, rowLayoutId, null, false);
        listView.setAdapter(adapter);
      }
      itemsHeaderExtLayout.setVisibility((showStockAmountCheck.isChecked())? View.VISIBLE: View.GONE);
      itemsHeaderLayout.setVisibility((showStockAmountCheck.isChecked())? View.GONE: View.VISIBLE);
      // changeCursor closes the previous cursor, so only the cursor from the latest load stays
      // open.
      adapter.changeCursor(cursor);
      if (adapter.getCount() > 0)
        listView.setAdapter(adapter);
      updateSortIcons();
    } catch (Throwable t) {
      AppContext.getAlertService().showError(
          this, R.string.activity_rep_errorDbRead, t
      );
      AppContext.logger().log(Level.SEVERE, "Błąd w ActivityReportProductSales.refreshListView(boolean, IFilter...)[1]", t);
    } finally {
      progress.release();
    }
  }

  /**
   * Worker-thread body from showReportProgress. The query runs with the current sort and the given
   * filters, then computeTotals posts the footer update and this method posts refreshListView.
   * Both go to the UI thread in that order. On success refreshListView releases the progress; here
   * it is released only on failure.
   */
  private void loadReportData(
      ProgressDialogReporter progress,
      Filter[] filters,
      boolean rebuildList)
  {
    try {
      Cursor cursor;
      progress.setStageDescription(
          getString(R.string.activity_rep_progressReadDb));
      cursor = TAppAndroPos.getInstance().getDatabase2().queryColumns(sortField, sortDescending, filters);
      progress.setStageDescription(
          getString(R.string.activity_rep_progressLoadingList));
      // computeTotals leaves the cursor after its last row; the adapter positions the cursor
      // itself for each row it binds.
      computeTotals(cursor);
      runOnUiThread(() -> refreshListView(rebuildList, cursor, progress));
    } catch (Throwable t) {
      AppContext.getAlertService().showError(
          this, R.string.activity_rep_errorDbRead, t
      );
      AppContext.logger().log(Level.SEVERE, "Błąd w ActivityReportProductSales.refreshListView(boolean, IFilter...)[2]", t);
      progress.release();
    }
  }

  /**
   * Runs on the UI thread. Each footer view is optional, and a cached text is updated only
   * together with its view. The receipts total is shown but not cached. Errors are shown and
   * logged, not rethrown.
   */
  private void updateFooterValues(Cursor cursor, final Decimal itemsTotal, final Decimal cashTotal, final int receiptsTotal) {
    try {
      if (productCountView != null) {
        productCountView.setText(String.valueOf(cursor.getCount()));
        countText = String.valueOf(cursor.getCount());
      }
      if (itemsTotalView != null) {
        itemsTotalView.setText(itemsTotal.formatWithDigits(3)
        );
        itemsTotalText = itemsTotal.formatWithDigits(3);
      }
      if (cashTotalView != null) {
        cashTotalView.setText(cashTotal.format("0.00"));
        cashTotalText = cashTotal.format("0.00");
      }
      if (receiptsTotalView != null)
        receiptsTotalView.setText(String.valueOf(receiptsTotal));
    } catch (Throwable t) {
      AppContext.getAlertService().showError(
          this, R.string.activity_rep_errorDbRead, t
      );
      AppContext.logger().log(Level.SEVERE, "Błąd w ActivityReportProductSales.updateFooterValues(Cursor)", t);
    }
  }

  /**
   * Shows a non-cancelable spinner dialog through showDelayed and runs loadReportData on a new
   * thread. applyFilters passes rebuildList=false; only ShowStockAmountListener passes true.
   */
  private void showReportProgress(final boolean rebuildList, final Filter... filters) {
    final DelayedProgressDialog progressDialog = new DelayedProgressDialog(this);
    progressDialog.setTitle(R.string.app_progress_defaultMessage);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.showDelayed(this);

    final ProgressDialogReporter progress = new ProgressDialogReporter(progressDialog, this);
    new Thread( () -> loadReportData(progress, filters, rebuildList) ).start();
  }

  /**
   * Uses the header that matches showStockAmountCheck. If the name or quantity icon is missing
   * from it, nothing changes. Otherwise only the icon of sortField is shown, with the down arrow
   * for descending order. For example, sorting by code with the plain header leaves no icon
   * visible, because that header has no code icon.
   */
  private void updateSortIcons() {
    if (showStockAmountCheck.isChecked()) {
      sortNameIcon = (ImageView) findViewById(R.id.acty_ps_sortNameExt);
      sortCodeIcon = (ImageView) findViewById(R.id.acty_ps_sortCodeExt);
      sortQuantityIcon = (ImageView) findViewById(R.id.acty_ps_sortQuantityExt);
      sortValueIcon = (ImageView) findViewById(R.id.acty_ps_sortValueExt);
      sortStockAmountIcon = (ImageView) findViewById(R.id.acty_ps_sortStockAmountExt);
    } else {
      sortNameIcon = (ImageView) findViewById(R.id.acty_ps_sortName);
      sortCodeIcon = null;
      sortQuantityIcon = (ImageView) findViewById(R.id.acty_ps_sortQuantity);
      sortValueIcon = (ImageView) findViewById(R.id.acty_ps_sortValue);
      sortStockAmountIcon = null;
    }

    if (sortNameIcon == null || sortQuantityIcon == null)
      return;

    int resid = (sortDescending) ? R.drawable.icon_sort_dn : R.drawable.icon_sort_up;

    switch (sortField) {
      case ifName:
        sortNameIcon.setImageResource(resid);
        sortNameIcon.setVisibility(View.VISIBLE);
        if (sortCodeIcon != null) {
          sortCodeIcon.setVisibility(View.INVISIBLE);
        }
        sortQuantityIcon.setVisibility(View.INVISIBLE);
        if (sortValueIcon != null)
          sortValueIcon.setVisibility(View.INVISIBLE);
        if (sortStockAmountIcon != null)
          sortStockAmountIcon.setVisibility(View.INVISIBLE);
        break;
      case ifDefaultBarcode:
        if (sortCodeIcon != null) {
          sortCodeIcon.setImageResource(resid);
          sortCodeIcon.setVisibility(View.VISIBLE);
        }
        sortNameIcon.setVisibility(View.INVISIBLE);
        sortQuantityIcon.setVisibility(View.INVISIBLE);
        if (sortValueIcon != null)
          sortValueIcon.setVisibility(View.INVISIBLE);
        if (sortStockAmountIcon != null)
          sortStockAmountIcon.setVisibility(View.INVISIBLE);
        break;
      case ifQuantity:
        sortQuantityIcon.setImageResource(resid);
        sortNameIcon.setVisibility(View.INVISIBLE);
        if (sortCodeIcon != null) {
          sortCodeIcon.setVisibility(View.INVISIBLE);
        }
        sortQuantityIcon.setVisibility(View.VISIBLE);
        if (sortValueIcon != null)
          sortValueIcon.setVisibility(View.INVISIBLE);
        if (sortStockAmountIcon != null)
          sortStockAmountIcon.setVisibility(View.INVISIBLE);
        break;
      case ifTotalBrutto:
        if (sortValueIcon != null)
          sortValueIcon.setImageResource(resid);
        sortNameIcon.setVisibility(View.INVISIBLE);
        if (sortCodeIcon != null) {
          sortCodeIcon.setVisibility(View.INVISIBLE);
        }
        sortQuantityIcon.setVisibility(View.INVISIBLE);
        if (sortValueIcon != null)
          sortValueIcon.setVisibility(View.VISIBLE);
        if (sortStockAmountIcon != null)
          sortStockAmountIcon.setVisibility(View.INVISIBLE);
        break;
      case isStockAmount:
        if (sortStockAmountIcon != null)
          sortStockAmountIcon.setImageResource(resid);
        sortNameIcon.setVisibility(View.INVISIBLE);
        if (sortCodeIcon != null) {
          sortCodeIcon.setVisibility(View.INVISIBLE);
        }
        sortQuantityIcon.setVisibility(View.INVISIBLE);
        if (sortValueIcon != null)
          sortValueIcon.setVisibility(View.INVISIBLE);
        if (sortStockAmountIcon != null)
          sortStockAmountIcon.setVisibility(View.VISIBLE);
        break;
      // Any other column is shown with the name icon, the same as sorting by name.
      default:
        sortNameIcon.setImageResource(resid);
        sortNameIcon.setVisibility(View.VISIBLE);
        if (sortCodeIcon != null) {
          sortCodeIcon.setVisibility(View.INVISIBLE);
        }
        sortQuantityIcon.setVisibility(View.INVISIBLE);
        if (sortValueIcon != null)
          sortValueIcon.setVisibility(View.INVISIBLE);
        if (sortStockAmountIcon != null)
          sortStockAmountIcon.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Runs on the worker thread. It sums quantity, gross value, stock and receipt count over all
   * rows. Each double is converted to Decimal before it is added, and rounding happens once at the
   * end: 3 places for quantity and 2 places for money. Only the item, cash and receipt totals
   * reach the footer.
   */
  private void computeTotals(Cursor cursor) {
    Decimal itemsTotal = Amounts.ZERO;
    Decimal cashTotal = Amounts.ZERO;
    Decimal stockAmountTotal = Amounts.ZERO;
    int receiptsTotal = 0;

    // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and all
    // totals stay zero.
    cursor.moveToFirst();

    while (!cursor.isAfterLast()) {
      double quantity = cursor.getDouble(cursor.getColumnIndex("Quantity"));
      double totalBrutto = cursor.getDouble(cursor.getColumnIndex("TotalBrutto"));
      double stockAmount = cursor.getDouble(cursor.getColumnIndex("StockAmount"));
      int rcptCount = cursor.getInt(cursor.getColumnIndex("RcptCount"));
      itemsTotal = itemsTotal.add2(Amounts.fromDouble(quantity));
      cashTotal = cashTotal.add2(Amounts.fromDouble(totalBrutto));
      stockAmountTotal = stockAmountTotal.add2(Amounts.fromDouble(stockAmount));
      receiptsTotal += rcptCount;
      cursor.moveToNext();
    }

    // The lambda below needs effectively final copies, because the running totals are reassigned
    // in the loop.
    final Decimal _itemsTotal = itemsTotal.roundHalfUp(3);
    final Decimal _cashTotal = cashTotal.roundHalfUp(2);
    final Decimal _stockAmountTotal = stockAmountTotal.roundHalfUp(2);
    final int _receiptsTotal = receiptsTotal;

    runOnUiThread(() -> updateFooterValues(cursor, _itemsTotal, _cashTotal, _receiptsTotal));
  }

  /**
   * Builds one ReportRow per cursor row with the same column names and formats as bindView.
   * Quantity is shown with 3 digits, and value and stock with "0.00". An empty cursor gives an
   * empty list.
   */
  private List<ReportRow> buildReportRows(Cursor cursor) {
    final List<ReportRow> reportRowList = new ArrayList<ReportRow>();

    cursor.moveToFirst();

    while (!cursor.isAfterLast()) {
      ReportRow r = new ReportRow();
      r.lp = String.valueOf(cursor.getPosition()+1);
      r.name = cursor.getString(cursor.getColumnIndex("Name"));
      r.code = cursor.getString(cursor.getColumnIndex("Barcode_DefaultBarcode"));
      double quantityValue = cursor.getDouble(cursor.getColumnIndex("Quantity"));
      Decimal quantity = Amounts.fromDouble(quantityValue).roundHalfUp(3);
      Decimal totalBrutto = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("TotalBrutto")));
      r.quantity = quantity.formatWithDigits(3);
      r.value = totalBrutto.format("0.00");
      // The zero check uses the rounded Decimal that is also the divisor, so a quantity below
      // 0.0005 rounds to zero and gives an average of 0.00.
      if (!quantity.isZero()) {
        // The printed average divides by the quantity rounded to 3 places with HALF_DOWN, while
        // bindView divides by the unrounded quantity with HALF_UP. The two averages can therefore
        // differ in the last digit.
        Decimal avgPrice = totalBrutto.divide(quantity, 2, Decimal.Rounding.HALF_DOWN);
        r.avgPrice = avgPrice.format("0.00");
      } else
        r.avgPrice = "0.00";
      Decimal stockAmount = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("StockAmount")));
      r.stockAmount = stockAmount.format("0.00");
      r.receiptCount = String.valueOf(cursor.getInt(cursor.getColumnIndex("RcptCount")));
      reportRowList.add(r);
      cursor.moveToNext();
    }

    return reportRowList;
  }

  /**
   * Collects the filters in a fixed order: period, operator, customer, product group, document
   * types, existable flags and package exclusion. Optional filters are added only when they are
   * not at their "all" state, and the result is returned as an array.
   */
  @Override
  protected Filter[] getSelectedFilters() {
    ArrayList<Filter> filters = new ArrayList<Filter>();
    Period period = buildDateRange();
    // A BEGIN_AND_END period is widened from the start of its first day to the end of its last
    // day, so both boundary days are included in full. Other period types pass through unchanged.
    filters.add(CommonFilter.ofOperationPeriod(period.getType() == Period.PeriodType.BEGIN_AND_END
        ? DateUtils.createPeriodWithEnd(
        0,
        Period.PeriodType.BEGIN_AND_END,
            DateUtils.startOfDay(period.getStartDay()),
            DateUtils.endOfDay(period.getEnd()))
        : period));
    // Position 0 is "all operators", so position 3 selects operators.get(2) and position 0 adds no
    // filter.
    int selectedOperator = operatorSpinner.getSelectedItemPosition();
    if (selectedOperator != 0)
      filters.add(CommonFilter.ofOperatorId(operators.get(selectedOperator - 1).getOperatorId()));
    if (customerId != 0)
      filters.add(CommonFilter.ofCustomerId(customerId));
    int selectedAssortment = assortmentSpinner.getSelectedItemPosition();
    if (selectedAssortment != 0)
      filters.add(CommonFilter.ofProductGroupId(assortments.get(selectedAssortment - 1).getGroupId()));
    // Only receipts, invoices, returns to receipts and invoice corrections count as sales in this
    // report.
    filters.add(DocumentFilter.ofTypes(PosDatabase.DocumentType.dtReceipt,
        PosDatabase.DocumentType.dtInvoice,
        PosDatabase.DocumentType.dtReturnToReceipt,
        PosDatabase.DocumentType.dtInvoiceCorrection));
    boolean nonExistable = nonExistableCheck.isChecked();
    filters.add(ProductFilter.ofExisable(existableCheck.isChecked(), nonExistable));
    // Package product types are excluded unless the packages box is checked, and onCreate leaves
    // that box unchecked.
    if (!packagesCheck.isChecked()) {
      EnumSet<ProductType> types = EnumSet.noneOf(ProductType.class);
      types.add(ProductType.v01_PACKAGE);
      types.add(ProductType.v10_PACKAGE_DRS);
      filters.add(ProductFilter.ofTypeNotIn(types));
    }
    return filters.toArray(new Filter[filters.size()]);
  }

  @Override
  public ResourceProvider.ResourceType getType() {
    return ResourceProvider.ResourceType.rt00_undefined;
  }

  /**
   * The layout id is resolved from a theme attribute, so each theme can supply its own layout.
   */
  @Override
  protected int getLayoutId() {
    return AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_report_prodsales);
  }

  /**
   * Every filter change reloads without rebuilding the adapter; only the stock column toggle
   * rebuilds it.
   */
  @Override
  protected void applyFilters(final Filter... filters) {
    showReportProgress(false, filters);
  }

  @Override
  public void refresh() {
    applyFilters(getSelectedFilters());
  }

  /**
   * Request 5013 is forwarded to whichever of the receipt and email dialog fragments is present.
   * Request 5009 returns from the customer picker. If the customer loads, its name and id become
   * the filter. If getName or its result is null, the filter falls back to all customers. The
   * report reloads in both cases, even when loading failed and the customer stayed unchanged.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 5013) {

      if (getSupportFragmentManager().findFragmentByTag("TAG_DIALOGRECEIPT") != null)
        getSupportFragmentManager().findFragmentByTag("TAG_DIALOGRECEIPT").onActivityResult(requestCode, resultCode, data);

      if (getSupportFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL") != null)
        getSupportFragmentManager().findFragmentByTag("TAG_DIALOGEMAIL").onActivityResult(requestCode, resultCode, data);

    } else if (requestCode == 5009) {

      String customerIdStr = data.getStringExtra("CustomerId");
      // This local variable shadows the field; an unparsable id becomes -1. The field is written
      // only through this.customerId.
      int customerId = StringUtils.parseIntOr(customerIdStr,-1);
      Customer cust=null;
      try {
        cust = TAppAndroPos.getInstance().getDatabase2().loadDocumentHeader(customerId, false);
      }catch (DatabaseException t){
        AppContext.getAlertService().showError(this,getString(R.string.app_err_DatabaseError),t.getMessage(),t);
      }
      if (cust != null) {
        try {
          clientView.setText(cust.getName().toString());
          this.customerId = cust.getId();
        }catch (NullPointerException e){
          this.customerId =0;
          clientView.setText(getString(R.string.activity_rl_allCustomers));
        }
      }
      applyFilters(getSelectedFilters());
    }
  }

  public void onBtnCancel(View view) {
    onBackPressed();
  }

  /**
   * Refuses to run on an empty list, because adapter.getCount reflects the rows of the last load.
   * Otherwise it shows a spinner and writes and opens the PDF on a new thread.
   */
  public void onBtnGeneratePdf(View view) {

    if (adapter.getCount() == 0) {
      AppContext.getAlertService().showWarning(
          this, R.string.activity_salelist_noSale
      );
      return;
    }

    final DelayedProgressDialog progressDialog = new DelayedProgressDialog(this);
    progressDialog.setTitle(R.string.app_progress_defaultMessage);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.showDelayed(this);

    final ProgressDialogReporter progress =
        new ProgressDialogReporter(progressDialog, this);

    new Thread( () -> generatePdfAndOpen(progress)).start();
  }

  /**
   * Same guard as the PDF action. The dialog gets a neutral cancel button with no listener, and
   * printReport wires that button once it runs on its thread.
   */
  public void onBtnPrint(View view) {

    if (adapter.getCount() == 0) {
      AppContext.getAlertService().showWarning(
          this, R.string.activity_salelist_noSale
      );
      return;
    }

    final DelayedProgressDialog progressDialog = new DelayedProgressDialog(this);
    progressDialog.setTitle(R.string.app_progress_defaultMessage);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setButton(
        DialogInterface.BUTTON_NEUTRAL,
        getString(R.string.activity_fmb_cancel),
        (DialogInterface.OnClickListener) null
    );
    progressDialog.showDelayed(this);

    final ProgressDialogReporter progress =
        new ProgressDialogReporter(progressDialog, this);

    new Thread( () -> printReport(progress) ).start();

  }

  /**
   * Same guard and spinner as the PDF action. prepareEmailReport then writes the PDF and opens the
   * email dialog.
   */
  public void onBtnSendAsEmail(View view) {

    if (adapter.getCount() == 0) {
      AppContext.getAlertService().showWarning(
          this, R.string.activity_salelist_noSale
      );
      return;
    }

    final DelayedProgressDialog progressDialog = new DelayedProgressDialog(this);
    progressDialog.setTitle(R.string.app_progress_defaultMessage);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.showDelayed(this);

    final ProgressDialogReporter progress =
        new ProgressDialogReporter(progressDialog, this);

    new Thread( () -> prepareEmailReport(progress)).start();
  }

  /**
   * The drawer lookup in onCreate may return null, so this method checks before closing it.
   */
  public void onCloseSlidingDrawer(View view) {
    if (slidingDrawer != null)
      slidingDrawer.animateClose();
  }

  /**
   * Order matters here. Row layouts are resolved before the first adapter exists. The three filter
   * boxes get their defaults before their listener is attached, so those calls do not trigger
   * reloads. The stock listener is attached before the stored preference is applied, so a change
   * from the layout's state saves the value and starts a rebuilding load. The final applyFilters
   * always loads once more.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.self = this;
    this.rowLayout = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_report_prodsales_line);
    this.rowLayoutExt = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_report_prodsales_line_ext);

    settings = TAppAndroPos.getInstance().getPrefs("UI");

    listView = (ListView) findViewById(R.id.acty_rl_lvItems);
    adapter = new ProductSalesAdapter(this, rowLayout, null, false);

    listView.setAdapter(adapter);
    listView.setEmptyView(findViewById(android.R.id.empty));

    clientView = (TextView) findViewById(R.id.acty_rl_tvClient);

    slidingDrawer = (SlidingDrawer) findViewById(R.id.acty_pl_slider);

    // A database failure only prints the stack trace. The lists then stay null, and the spinners
    // offer only their "all" entries.
    try {
      operators = TAppAndroPos.getInstance().getDatabase2().getOperators(false, true, false);
      assortments = TAppAndroPos.getInstance().getDatabase2().getProductGroupTree(false, false, true, false, false);
    } catch (final DatabaseException t) {
      t.printStackTrace();
    }

    // The "all operators" entry at position 0 is why getSelectedFilters subtracts one from the
    // spinner position.
    List<String> operatorList = new ArrayList<String>();
    operatorList.add(getString(R.string.activity_rl_allOperators));
    if (operators != null) {
      for (final Operator cashier : operators.getItems())
        operatorList.add(cashier.getFullName());
    }

    try {
      assortments = TAppAndroPos.getInstance().getDatabase2().getProductGroupTree(false, false, true, false, false);
    } catch (DatabaseException e) {
      e.printStackTrace();
    }

    List<String> assortmentList = new ArrayList<String>();
    if (assortments != null) {
      for (ProductGroup assortment : assortments.getItems())
        assortmentList.add(assortment.getName());
    }

    List<String> assortmentListAll = new ArrayList<String>();
    assortmentListAll.add(getString(R.string.activity_ps_prodgroup_all));
    if (assortments != null) {
      for (ProductGroup assortment : assortments.getItems())
        assortmentListAll.add(assortment.getName());
    }

    // ------------------- Filtry produktu ------------------------
    nonExistableCheck = (CheckBox) findViewById(R.id.acty_rl_cbNonExisableYes);
    existableCheck = (CheckBox) findViewById(R.id.acty_rl_cbExisableYes);
    packagesCheck = (CheckBox) findViewById(R.id.acty_rl_cbPackages);
    showStockAmountCheck = (CheckBox) findViewById(R.id.acty_rl_cbShowStockAmount);
    nonExistableCheck.setChecked(true);
    existableCheck.setChecked(true);
    packagesCheck.setChecked(false);
    // One listener instance serves all three product filter boxes, so it can compare the sender
    // against each of them.
    ActivityReportProductSales.ProductFilterListener productFilterListener;
    nonExistableCheck.setOnCheckedChangeListener(productFilterListener = new ActivityReportProductSales.ProductFilterListener());
    existableCheck.setOnCheckedChangeListener(productFilterListener);
    packagesCheck.setOnCheckedChangeListener(productFilterListener);

    // ------------------- Stopka listy ------------------------
    productCountView = (TextView) findViewById(R.id.acty_psr_prdcount);
    itemsTotalView = (TextView) findViewById(R.id.acty_psr_itemstotal);
    cashTotalView = (TextView) findViewById(R.id.acty_psr_cashtotal);
    receiptsTotalView = (TextView) findViewById(R.id.acty_prs_rcptstotal);

    itemsHeaderLayout = (LinearLayout) findViewById(R.id.acty_rl_itemsHdr);
    itemsHeaderExtLayout = (LinearLayout) findViewById(R.id.acty_rl_itemsHdrExt);


    ArrayAdapter<String> operatorsDataAdapter = new ArrayAdapter<String>(this, spinnerRedLayout, operatorList);
    operatorsDataAdapter.setDropDownViewResource(spinnerDropdownLayout);
    operatorSpinner = (Spinner) findViewById(R.id.acty_ps_operator);
    operatorSpinner.setAdapter(operatorsDataAdapter);

    ArrayAdapter<String> assortmentsDataAdapter =
        new ArrayAdapter<String>(this, spinnerRedLayout, assortmentListAll);
    assortmentsDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    assortmentSpinner = (Spinner) findViewById(R.id.acty_ps_assortment);
    assortmentSpinner.setAdapter(assortmentsDataAdapter);

    // zerowa pozycja oznacza 'wszyscy'
    operatorSpinner.setSelection(0);
    assortmentSpinner.setSelection(0);

    // With operatorPosition starting at 0 and selection 0, an initial selection event at position
    // 0 causes no reload. Only a real change calls applyFilters before the position is recorded.
    operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (position != operatorPosition)
          applyFilters(getSelectedFilters());

        operatorPosition = position;
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    assortmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (position != assortmentPosition)
          applyFilters(getSelectedFilters());

        assortmentPosition = position;
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    clearClientButton = (Button) findViewById(R.id.acty_rl_btnClearClientTv);
    // Clearing resets the customer filter to all customers and reloads the report.
    clearClientButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        customerId = 0;
        clientView.setText(getString(R.string.activity_rl_allCustomers));
        applyFilters(getSelectedFilters());
      }
    });

    chooseClientButton = (Button) findViewById(R.id.acty_rl_btnChooseClient);
    chooseClientButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The customer list opens with SelectAction 1 under request code 5009, which
        // onActivityResult handles.
        final Intent intent = new Intent(ActivityReportProductSales.this, ActivityListCustomers.class);
        intent.putExtra("SelectAction", 1);
        startActivityForResult(intent, 5009);

      }
    });

    ActivityReportProductSales.ShowStockAmountListener showStockAmountListener = new ActivityReportProductSales.ShowStockAmountListener();
    showStockAmountCheck.setOnCheckedChangeListener(showStockAmountListener);
    showStockAmountCheck.setChecked(
        settings.readBooleanOr("ShowStockAmountReportProductSales", true));

    applyFilters(getSelectedFilters());
  }

  /**
   * Clicking the current sort column flips the direction; clicking another column switches to it
   * in ascending order. For example, name ascending, then a click on name gives name descending,
   * then a click on quantity gives quantity ascending. The same rule applies to the other four
   * header handlers.
   */
  public void onHeaderClickCode(View view) {
    sortDescending = (sortField != PosDatabase.ProductColumn.ifDefaultBarcode) ? false : !sortDescending;
    sortField = PosDatabase.ProductColumn.ifDefaultBarcode;
    applyFilters(getSelectedFilters());
  }

  public void onHeaderClickName(View view) {
    sortDescending = (sortField != PosDatabase.ProductColumn.ifName) ? false : !sortDescending;
    sortField = PosDatabase.ProductColumn.ifName;
    applyFilters(getSelectedFilters());
  }

  public void onHeaderClickQuantity(View view) {
    sortDescending = (sortField != PosDatabase.ProductColumn.ifQuantity) ? false : !sortDescending;
    sortField = PosDatabase.ProductColumn.ifQuantity;
    applyFilters(getSelectedFilters());
  }

  public void onHeaderClickStockAmount(View view) {
    sortDescending = (sortField != PosDatabase.ProductColumn.isStockAmount) ? false : !sortDescending;
    sortField = PosDatabase.ProductColumn.isStockAmount;
    applyFilters(getSelectedFilters());
  }

  public void onHeaderClickValue(View view) {
    sortDescending = (sortField != PosDatabase.ProductColumn.ifTotalBrutto) ? false : !sortDescending;
    sortField = PosDatabase.ProductColumn.ifTotalBrutto;
    applyFilters(getSelectedFilters());
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    // do nothing
  }

  /**
   * Saves the choice under ShowStockAmountReportProductSales and commits it before reloading with
   * rebuildList=true, so the rows are inflated with the matching layout.
   */
  private class ShowStockAmountListener implements CompoundButton.OnCheckedChangeListener
  {
    @Override
    public void onCheckedChanged(
        CompoundButton compoundButton,
        boolean isChecked)
    {
      settings.putBoolean("ShowStockAmountReportProductSales",
          isChecked);
      settings.commit();
      showReportProgress(true, getSelectedFilters());
    }
  }

  /**
   * Keeps at least one of the existable and non-existable boxes checked. When the user unchecks
   * the last one, the other box is rechecked with its listener detached, so only one reload runs.
   * For example, with only non-existable checked, unchecking it rechecks existable. Changes to the
   * packages box never trigger the recheck.
   */
  private class ProductFilterListener implements CompoundButton.OnCheckedChangeListener
  {
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
      boolean nonExisable = nonExistableCheck.isChecked();
      boolean exisable = existableCheck.isChecked();
      if (!nonExisable && !exisable) {
        if (compoundButton == nonExistableCheck) {
          existableCheck.setOnCheckedChangeListener(null);
          existableCheck.setChecked(true);
          existableCheck.setOnCheckedChangeListener(this);
        }
        if (compoundButton == existableCheck) {
          nonExistableCheck.setOnCheckedChangeListener(null);
          nonExistableCheck.setChecked(true);
          nonExistableCheck.setOnCheckedChangeListener(this);
        }
      }
      applyFilters(getSelectedFilters());
    }
  }

  /**
   * Cursor adapter for the report list. newView inflates the plain or extended row, depending on
   * the stock checkbox at inflation time, and stores a ViewHolder under a tag. bindView fills only
   * the views that the inflated layout contains.
   */
  public class ProductSalesAdapter extends ResourceCursorAdapter
  {
    private class ViewHolder
    {
      private TextView lpView;
      private TextView nameView;
      private TextView codeView;
      private TextView quantityView;
      private TextView valueView;
      private TextView stockAmountView;
      private TextView avgPriceView;
      private TextView receiptView;
    }

    private ProductSalesAdapter(
        Context mContext,
        int rowLayout,
        Cursor c,
        boolean autoRequery
    )
    {
      super(mContext, rowLayout, c, autoRequery);
    }

    @Override
    public void bindView(
        View view, Context context,
        Cursor cursor)
    {
      // Every row comes from newView, so this tag always holds a ViewHolder.
      ActivityReportProductSales.ProductSalesAdapter.ViewHolder holder = (ActivityReportProductSales.ProductSalesAdapter.ViewHolder) view.getTag(R.id.TAG_REP_SMSLIST_HOLDER);

      if (holder.lpView != null) {
        int lp = cursor.getPosition()+1;
        holder.lpView.setText(String.valueOf(lp));
      }

      if (holder.nameView != null) {
        String name = cursor.getString(cursor.getColumnIndex("Name"));
        holder.nameView.setText(name);
      }

      if (holder.codeView != null) {
        String barcode = cursor.getString(cursor.getColumnIndex("Barcode_DefaultBarcode"));
        holder.codeView.setText(barcode);
      }

      if (holder.quantityView != null) {
        Decimal quantity = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("Quantity"))).roundHalfUp(3);
        holder.quantityView.setText(quantity.formatWithDigits(3));
      }

      if (holder.valueView != null) {
        Decimal totalBrutto = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("TotalBrutto")));
        holder.valueView.setText(totalBrutto.format("0.00"));
      }

      if (holder.stockAmountView != null) {
        Decimal stockAmount = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("StockAmount")));
        holder.stockAmountView.setText(stockAmount.format("0.00"));
      }

      // Unlike the printed rows, this average divides by the unrounded quantity and rounds
      // HALF_UP; a zero quantity shows "0.00".
      if (holder.avgPriceView != null) {
        Decimal totalBrutto = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("TotalBrutto")));
        Decimal quantity = Amounts.fromDouble(cursor.getDouble(cursor.getColumnIndex("Quantity")));
        if (!quantity.isZero()) {
          Decimal avgPrice = totalBrutto.divide(quantity, 2, Decimal.Rounding.HALF_UP);
          holder.avgPriceView.setText(avgPrice.format("0.00"));
        } else
          holder.avgPriceView.setText("0.00");
      }

      if (holder.receiptView != null) {
        int rcptCount = cursor.getInt(cursor.getColumnIndex("RcptCount"));
        holder.receiptView.setText(String.valueOf(rcptCount));
      }

      // stockAmountView is used here without a null check, so both row layouts must contain
      // row_psr_tvStockAmount.
      if (showStockAmountCheck.isChecked()) {
        holder.stockAmountView.setVisibility(View.VISIBLE);
        holder.avgPriceView.setVisibility(View.VISIBLE);
      } else {
        holder.stockAmountView.setVisibility(View.GONE);
        if (holder.avgPriceView != null)
          holder.avgPriceView.setVisibility(View.GONE);
      }
    }

    /**
     * With one view type the list may reuse rows from either layout, which is why refreshListView
     * builds a new adapter when the stock column is toggled.
     */
    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public View newView(
        Context mContext,
        Cursor mCursor,
        ViewGroup parent)
    {
      // The layout is chosen from the checkbox at inflation time, not from the layout id passed to
      // the constructor.
      View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
          inflate((showStockAmountCheck.isChecked())? rowLayoutExt: rowLayout, parent, false);
      ActivityReportProductSales.ProductSalesAdapter.ViewHolder holder = new ActivityReportProductSales.ProductSalesAdapter.ViewHolder();
      holder.lpView = (TextView) view.findViewById(R.id.row_psr_tvLp);
      holder.nameView = (TextView) view.findViewById(R.id.row_psr_tvName);
      holder.codeView = (TextView) view.findViewById(R.id.row_psr_tvCode);
      holder.quantityView = (TextView) view.findViewById(R.id.row_psr_tvQtty);
      holder.valueView = (TextView) view.findViewById(R.id.row_psr_tvVal);
      holder.stockAmountView = (TextView) view.findViewById(R.id.row_psr_tvStockAmount);
      holder.avgPriceView = (TextView) view.findViewById(R.id.row_psr_tvAvgPrice);
      holder.receiptView = (TextView) view.findViewById(R.id.row_psr_tvRcpt);

      view.setTag(R.id.TAG_REP_SMSLIST_HOLDER, holder);
      return view;
    }
  }
}
