/*
 * Lists pack-bag documents from the POS database that match the chosen period, the ticked
 * bag-state and printer-status checkboxes, and an active-flag filter. The user can close an open
 * bag by confirming, entering a seal code and reporting it, or can export the matching documents
 * as JSON lines. Loading follows refresh, then applyFilters: the query runs on a worker thread and
 * the cursor is swapped into BagCursorAdapter on the UI thread. Row clicks pass through a counter
 * gate that onResult resets. The report flow moves between worker threads, which ask blocking
 * questions, and the UI thread, which builds progress dialogs and reloads the list.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import datetime.Period;
import app.db.PosDatabase;
import decimal.Decimal;
import app.dialogs3.DialogResultListener;
import drs.PackBag;
import app.filter.CommonFilter;
import app.filter.DocumentFilter;
import app.filter.Filter;
import app.receipt3.PackBagReporter;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.NumpadDialog;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;
import app.progress.ProgressListener;
import app.receipt.Receipt;
import ui.progress.ProgressDialogReporter;
import fiscal.text.StringUtils;
import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.AndroidUtils;
import app.util.ResourceProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Handles its own row clicks, and gets onResult and onCancel callbacks that reopen the click gate
 * guarded by clickCount.
 */
public class ActivityReportDRSPackBags extends AbstractReportExport implements AdapterView.OnItemClickListener, DialogResultListener {
    private ListView listView;
    /**
     * Created in onCreate with no cursor; every later load supplies its data through swapCursor.
     */
    private BagCursorAdapter adapter = null;

    //	- checkbox 1 dokument otwarty,
    private CheckBox cbPbOpen = null;
    //	- checkbox 2 dokument zamknięty,
    private CheckBox cbPbClosed = null;
    //	- checkbox 3 dokument wysłany,
    private CheckBox cbPbReported = null;
    //	- chechbox 4 paragony do wysłania,
    private CheckBox cbCpToSend = null;
    //	- checkbox 5 paragony wysłane,
    private CheckBox cbCpSent = null;
    //	- checkbox 6 paragony błędne
    private CheckBox cbCpError = null;

    /**
     * Key under which this screen is identified to ResourceProvider.
     */
    @Override
    public ResourceProvider.ResourceType getType() {
        return ResourceProvider.ResourceType.rt19_drsPackBags;
    }

    @Override
    protected int getLayoutId() {
        // The layout comes from a theme attribute, so the active theme decides which layout
        // resource is inflated.
        return AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_activity_report_packbags);
    }

    /**
     * Builds the filter set from the current UI state in a fixed order: creation period, bag
     * states, printer statuses, active flag. Both refresh and exportData call it, so the list and
     * the export use the same selection.
     */
    @Override
    protected Filter[] getSelectedFilters() {
        ArrayList<Filter> list = new ArrayList<>();

        list.add(CommonFilter.ofCreationPeriod(buildDateRange()));

        // bag status
        ArrayList pbStatusIds = new ArrayList();
        if (cbPbOpen.isChecked()) pbStatusIds.add(Receipt.PackageState.bp1_Open.getCode());
        if (cbPbClosed.isChecked()) pbStatusIds.add(Receipt.PackageState.bp2_Closed.getCode());
        if (cbPbReported.isChecked()) pbStatusIds.add(Receipt.PackageState.bp3_Reported.getCode());
        // With the default ticks (Open and Closed on, Reported off) this holds the codes of
        // bp1_Open and bp2_Closed.
        list.add(DocumentFilter.ofExtTypes((Integer[]) pbStatusIds.toArray(new Integer[0])));

        // printer status
        ArrayList fStatusIds = new ArrayList();
        // This list holds FiscalStatus enum values themselves, not codes, and is cast to
        // FiscalStatus[] in the same way.
        if (cbCpToSend.isChecked()) fStatusIds.add(Receipt.FiscalStatus.ps0_NotFiscalized);
        if (cbCpSent.isChecked()) fStatusIds.add(Receipt.FiscalStatus.ps1_Fiscalized);
        if (cbCpError.isChecked()) fStatusIds.add(Receipt.FiscalStatus.ps2_drsError);
        list.add(DocumentFilter.ofPrinterStatuses((Receipt.FiscalStatus[]) fStatusIds.toArray(new Receipt.FiscalStatus[0])));

        list.add(CommonFilter.ofActive(true, false));

        return list.toArray(new Filter[list.size()]);
    }

    /**
     * Reloads the list from the database without blocking the UI thread and shows a spinner while
     * it works. Exceptions on either thread are shown to the user and logged at SEVERE.
     */
    @Override
    protected void applyFilters(Filter... filters) {
        // utworzenie i pokazanie na ekranie dialogu postępu
        DelayedProgressDialog progress = new DelayedProgressDialog(this);
        progress.setTitle(R.string.app_progress_defaultMessage);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.showDelayed(this);

        // adapter do przekazywania kolejnych etapów operacji in progress
        final ProgressDialogReporter reporter = new ProgressDialogReporter(progress, this);

        // metoda pobierająca dane w osobnym wątku
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    reporter.setStageDescription(getString(R.string.activity_rep_progressReadDb));
                    final PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
                    // The query runs off the UI thread. The filters array is captured from the
                    // method parameter.
                    final Cursor cursor = db.queryByDate(filters);

                    reporter.setStageDescription(getString(R.string.activity_rep_progressLoadingList));
                    // The adapter backs the ListView, so swapping its cursor and moving the
                    // selection happen on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // przepisanie danych używając kursora
                                adapter.swapCursor(cursor);
                                // przewinięcie listy na koniec
                                if (adapter.getCount() > 0)
                                    listView.setSelection(adapter.getCount() - 1);

                                // Runs on the UI thread after each successful swap. Its body is
                                // empty, so nothing more happens here.
                                onCursorLoaded(cursor);
                            } catch (Throwable e1) {
                                AppContext.getAlertService().showExceptionRes(ActivityReportDRSPackBags.this, R.string.activity_rep_errorDbRead, e1);
                                AppContext.getLogger().log(Level.SEVERE, "Błąd w ActivityReportDRSPackBags.refreshListView(IFilter...)[1]", e1);
                            } finally {
                                reporter.release();
                            }
                        }
                    });
                } catch (Throwable e2) {
                    AppContext.getAlertService().showExceptionRes(ActivityReportDRSPackBags.this, R.string.activity_rep_errorDbRead, e2);
                    AppContext.getLogger().log(Level.SEVERE, "Błąd w ActivityReportDRSPackBags.refreshListView(IFilter...)[2]", e2);
                    reporter.release();
                }
            }
        }).start();
    }

    /**
     * Hook that receives the newly swapped cursor. It does nothing.
     */
    private void onCursorLoaded(Cursor cursor) {
    }

    /**
     * Caches a row's TextViews so bindView avoids repeated findViewById calls. Any field is null
     * when the row layout has no view with that id, and bindView skips null fields.
     */
    private static class RowHolder {
        private TextView idView;
        private TextView fractionView;
        private TextView statusView;
        private TextView codeView;
        private TextView quantityView;
        private TextView printerStatusView;
    }

    /**
     * Cursor adapter for the bag list. The cursor must provide the columns _id, FractionCode,
     * Status, PackBagCode, Quantity and PrinterStatus for every view the row layout contains.
     */
    private class BagCursorAdapter extends androidx.cursoradapter.widget.ResourceCursorAdapter {
        /**
         * Kept here because newView inflates the layout itself instead of relying on the
         * superclass.
         */
        private final int layoutResId;

        private BagCursorAdapter(Context context, int layoutResId, Cursor cursor, boolean autoRequery) {
            super(context, layoutResId, cursor, autoRequery);
            this.layoutResId = layoutResId;
        }

        @Override
        public void bindView(View rowView, Context context, Cursor cursor) {
            // The holder is the one newView attached under this tag key. Every recycled row went
            // through newView first.
            RowHolder holder = (RowHolder) rowView.getTag(R.id.TAG_REP_PACKBAGS_HOLDER);

            if (holder.idView != null) {
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                holder.idView.setText(id);
            }
            if (holder.fractionView != null) {
                String fraction = cursor.getString(cursor.getColumnIndex("FractionCode"));
                holder.fractionView.setText(fraction);
            }
            if (holder.statusView != null) {
                int statusCode = cursor.getInt(cursor.getColumnIndex("Status"));
                Receipt.PackageState status = Receipt.PackageState.fromCode(statusCode);

                // Bag states are shown with a colour: open is green, closed is blue, reported is
                // red. Created, spent, destroyed, correcting and any other state are black.
                switch (status) {
                    case bp1_Open:
                        holder.statusView.setText(R.string.activity_reppb_status_1);
                        holder.statusView.setTextColor(getResources().getColor(R.color.col_green));
                        break;
                    case bp2_Closed:
                        holder.statusView.setText(R.string.activity_reppb_status_2);
                        holder.statusView.setTextColor(getResources().getColor(R.color.col_blue));
                        break;
                    case bp3_Reported:
                        holder.statusView.setText(R.string.activity_reppb_status_3);
                        holder.statusView.setTextColor(getResources().getColor(R.color.col_red));
                        break;
                    case bp0_Created:
                        holder.statusView.setText(R.string.activity_reppb_status_0);
                        holder.statusView.setTextColor(getResources().getColor(R.color.black));
                        break;
                    case bp4_Spent:
                        holder.statusView.setText(R.string.activity_reppb_status_4);
                        holder.statusView.setTextColor(getResources().getColor(R.color.black));
                        break;
                    case bp5_Destroyed:
                        holder.statusView.setText(R.string.activity_reppb_status_5);
                        holder.statusView.setTextColor(getResources().getColor(R.color.black));
                        break;
                    case bp6_Correcting:
                        holder.statusView.setText(R.string.activity_reppb_status_6);
                        holder.statusView.setTextColor(getResources().getColor(R.color.black));
                        break;
                    // Any state not listed above gets the "unknown" text.
                    default:
                        holder.statusView.setText(R.string.activity_reppb_status_unknown);
                        holder.statusView.setTextColor(getResources().getColor(R.color.black));
                }
            }
            if (holder.codeView != null) {
                String code = cursor.getString(cursor.getColumnIndex("PackBagCode"));
                holder.codeView.setText(code);
            }
            if (holder.quantityView != null) {
                int quantity = cursor.getInt(cursor.getColumnIndex("Quantity"));
                holder.quantityView.setText(String.valueOf(quantity));
            }
            if (holder.printerStatusView != null) {
                int statusCode = cursor.getInt(cursor.getColumnIndex("PrinterStatus"));
                Receipt.FiscalStatus status = Receipt.FiscalStatus.fromCode(statusCode);

                // Printer status colours: not fiscalized is green, fiscalized is black, DRS error
                // is red, and any other value is black with the "unknown" text.
                switch (status) {
                    case ps0_NotFiscalized:
                        holder.printerStatusView.setText(R.string.activity_repcp_status_0);
                        holder.printerStatusView.setTextColor(getResources().getColor(R.color.col_green));
                        break;
                    case ps1_Fiscalized:
                        holder.printerStatusView.setText(R.string.activity_repcp_status_1);
                        holder.printerStatusView.setTextColor(getResources().getColor(R.color.black));
                        break;
                    case ps2_drsError:
                        holder.printerStatusView.setText(R.string.activity_repcp_status_2);
                        holder.printerStatusView.setTextColor(getResources().getColor(R.color.col_red));
                        break;
                    default:
                        holder.printerStatusView.setText(R.string.activity_repcp_status_unknown);
                        holder.printerStatusView.setTextColor(getResources().getColor(R.color.black));
                }
            }
        }

        /**
         * Every row uses the one layout, so there is a single view type.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Inflates the row from the theme-resolved layout and attaches a RowHolder to it.
         * attachToRoot is false because the ListView attaches rows itself; the parent is only used
         * for layout params.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(layoutResId, parent, false);

            RowHolder holder = new RowHolder();

            holder.idView = (TextView) view.findViewById(R.id.row_pb_tvId);
            holder.fractionView = (TextView) view.findViewById(R.id.row_pb_tvFraction);
            holder.statusView = (TextView) view.findViewById(R.id.row_pb_tvStatus);
            holder.codeView = (TextView) view.findViewById(R.id.row_pb_tvCode);
            holder.quantityView = (TextView) view.findViewById(R.id.row_pb_tvQuantity);
            holder.printerStatusView = (TextView) view.findViewById(R.id.row_pb_tvPrinterStatus);

            // Stored under a keyed tag, which is the same key bindView reads.
            view.setTag(R.id.TAG_REP_PACKBAGS_HOLDER, holder);

            return view;
        }
    }

    /**
     * Writes one JSON line per document that matches the current filters. The progress text shows
     * the running count out of the total. Any Throwable is logged and shown, so a failed export
     * never propagates to the caller.
     */
    @Override
    protected void exportData(ProgressListener progress, File targetPath) {
        try {
            // status początkowy
            progress.setStageDescription(getString(R.string.activity_repcp_bExport1, 0, 0));

            // wykonanie kwerendy
            final PosDatabase db = TAppAndroPos.getInstance().getDatabase2();
            // The filters are rebuilt from the checkboxes at this moment, so the export matches
            // the current ticks.
            Cursor cursor = db.queryByDate(getSelectedFilters());
            int rowCount = cursor.getCount();
            // With no matching rows the user is told so, and no export file is created.
            if (rowCount == 0) {
                AppContext.getAlertService().showInfo(this, R.string.activity_repcp_bExportEmpty);
                return;
            }

            // otwarcie pliku eksportu
            int exportedCount = 0;
            Period p = buildDateRange();
            // The fifth argument is true only when both the "sent" and "error" boxes are ticked.
            // With either box off it is false.
            BufferedWriter writer = createExportWriter(targetPath, db, p.getBegin(), p.getEndOrToday(), cbCpError.isChecked() && cbCpSent.isChecked(), false);

            // wykonanie eksportu
            try {
                // With 3 rows the progress texts read 1/3, 2/3 and 3/3, in the format of
                // activity_repcp_bExport1.
                while (cursor.moveToNext()) {
                    // pokazanie w trakcie postępu operacji
                    exportedCount++;
                    progress.setStageDescription(getString(R.string.activity_repcp_bExport1, exportedCount, rowCount));
                    // działania faktyczne
                    final Receipt receipt = db.getDocumentAt(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), TAppAndroPos.getInstance().getPos().getId());
                    final PackBag packBag = new PackBag(receipt, 0);
                    // Each bag is serialized as one JSON object followed by a line break, giving a
                    // line-delimited file.
                    writer.write(packBag.toJson().toString());
                    writer.newLine();
                }
            } finally {
                writer.flush();
                writer.close();
                cursor.close();
            }

            // status końcowy
            progress.setStageDescription("");
            AppContext.getAlertService().showInfoDialog(this,
                    getString(R.string.activity_repcp_bExportInfo1C),
                    getString(R.string.activity_repcp_bExportInfo2) + " " + targetPath.getPath());
        } catch (Throwable e) {
            AppContext.getLogger().log(Level.SEVERE, e.getMessage(), e);
            AppContext.getAlertService().showException(this, getString(R.string.alertUi_error), e.getMessage(), e);
        }
    }

    /**
     * Click gate: 0 means a row click may proceed.
     */
    private int clickCount = 0;

    /**
     * Only the first call after a reset returns true. For example, 0 becomes 1 and returns true; a
     * second click makes it 2 and returns false until onResult sets it back to 0.
     */
    public boolean claimClick() {
        return ++clickCount == 1;
    }

    /**
     * Rebuilds the filters from the current UI state and starts a new background load.
     */
    @Override
    public void refresh() {
        applyFilters(getSelectedFilters());
    }

    /**
     * Each checkbox handler ignores its arguments. Every toggle runs a full reload with the new
     * selection.
     */
    private void onOpenCheckedChanged(CompoundButton compoundButton, boolean b) {
        refresh();
    }

    private void onClosedCheckedChanged(CompoundButton compoundButton, boolean b) {
        refresh();
    }

    private void onReportedCheckedChanged(CompoundButton compoundButton, boolean b) {
        refresh();
    }

    private void onToSendCheckedChanged(CompoundButton compoundButton, boolean b) {
        refresh();
    }

    private void onSentCheckedChanged(CompoundButton compoundButton, boolean b) {
        refresh();
    }

    private void onErrorCheckedChanged(CompoundButton compoundButton, boolean b) {
        refresh();
    }

    /**
     * The Cancel button behaves like the back key.
     */
    public void onBtnCancel(View sender) {
        onBackPressed();
    }

    /**
     * Closing a dialog by cancel reopens the click gate through onResult.
     */
    @Override
    public void onCancel(DialogInterface iDialog) {
        onResult();
    }

    /**
     * The order matters here. The checkboxes must be found before getSelectedFilters reads them,
     * and the adapter must exist before applyFilters swaps a cursor into it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets selectedPeriod to ALL and passes that same value to updateButtonStates.
        updateButtonStates(selectedPeriod = AbstractDateRangeReportActivity.DatePeriod.ALL);

        // obsluga check boxow
        cbPbOpen = findViewById(R.id.acty_pb_cb1Open);
        cbPbClosed = findViewById(R.id.acty_pb_cb2Closed);
        cbPbReported = findViewById(R.id.acty_pb_cb3Reported);
        cbCpToSend = findViewById(R.id.acty_cp_cb1ToSend);
        cbCpSent = findViewById(R.id.acty_cp_cb2Sent);
        cbCpError = findViewById(R.id.acty_cp_cb3Error);

        // Starting ticks are set before the listeners are attached, so these setChecked calls do
        // not each trigger a reload.
        cbPbOpen.setChecked(true);
        cbPbClosed.setChecked(true);
        cbPbReported.setChecked(false);
        cbCpToSend.setChecked(true);
        cbCpSent.setChecked(true);
        cbCpError.setChecked(true);

        cbPbOpen.setOnCheckedChangeListener((b, checked) -> onOpenCheckedChanged(b, checked));
        cbPbClosed.setOnCheckedChangeListener((b, checked) -> onClosedCheckedChanged(b, checked));
        cbPbReported.setOnCheckedChangeListener((b, checked) -> onReportedCheckedChanged(b, checked));
        cbCpToSend.setOnCheckedChangeListener((b, checked) -> onToSendCheckedChanged(b, checked));
        cbCpSent.setOnCheckedChangeListener((b, checked) -> onSentCheckedChanged(b, checked));
        cbCpError.setOnCheckedChangeListener((b, checked) -> onErrorCheckedChanged(b, checked));

        listView = (ListView) findViewById(R.id.acty_pb_lvItems);

        int rowLayoutId = AndroidUtils.resolveThemeAttr(getTheme(), R.attr.alt_rowlayout_report_packbags_line);
        // Starts with no cursor and no auto-requery; data arrives only through swapCursor.
        adapter = new BagCursorAdapter(this, rowLayoutId, null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The view with id android.R.id.empty is shown while the adapter has no rows.
        listView.setEmptyView(findViewById(android.R.id.empty));

        Button b = (Button) findViewById(R.id.btnCancel);
        // Both buttons are optional in the layout. A missing button is skipped rather than
        // dereferenced.
        if (b != null) b.setOnClickListener((v) -> onBtnCancel(v));

        b = (Button) findViewById(R.id.acty_cp_bExport);
        if (b != null) b.setOnClickListener((v) -> onExportClick(v));

        // Initial load with the default period and ticks.
        applyFilters(getSelectedFilters());
    }

    /**
     * Acts on the clicked row according to its bag state. The click gate blocks repeat clicks
     * until onResult runs, either 1000 ms later on the main looper or earlier on a dialog cancel.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (claimClick() == true) {
            // The gate reset is scheduled before any handling, so it is reopened even when the row
            // needs no action.
            final Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onResult();
                }
            }, 1000);

            // Moves the adapter's shared cursor to the clicked row before reading that row's
            // columns.
            Cursor cursor = ((BagCursorAdapter) parent.getAdapter()).getCursor();
            cursor.moveToPosition(position);

            int pbStatusId = cursor.getInt(cursor.getColumnIndex("Status"));
            int docId = cursor.getInt(cursor.getColumnIndex("_id"));
            int drsStatusId = cursor.getInt(cursor.getColumnIndex("PrinterStatus"));
            String packBagCode = cursor.getString(cursor.getColumnIndex("PackBagCode"));
            String packBagFraction = cursor.getString(cursor.getColumnIndex("FractionCode"));
            // Only used for the DRS-error message. A null value is shown as "?".
            String drsError = cursor.getString(cursor.getColumnIndex("Description230"));
            Receipt.PackageState packageState = Receipt.PackageState.fromCode(pbStatusId);
            Receipt.FiscalStatus drsStatus = Receipt.FiscalStatus.fromCode(drsStatusId);

            // Only open and reported bags react. Closed and other states do nothing beyond taking
            // the gate.
            switch (packageState) {
                case bp1_Open: // zamknij otwartą paczkę
                    startConfirmReport(docId, packBagCode, packBagFraction);
                    break;
                case bp3_Reported: // wyświetl informację
                    // A reported bag only shows information for the three known printer statuses;
                    // any other status shows nothing.
                    switch (drsStatus) {
                        case ps0_NotFiscalized:
                            AppContext.getAlertService().showMessage(this, R.string.alertUi_info, R.string.activity_reppb_info0);
                            break;
                        case ps1_Fiscalized:
                            AppContext.getAlertService().showMessage(this, R.string.alertUi_info, R.string.activity_reppb_info1);
                            break;
                        case ps2_drsError:
                            // Substitutes the stored error text into activity_reppb_info2.
                            AppContext.getAlertService().showInfoDialog(this, getString(R.string.alertUi_info),
                                    String.format(getString(R.string.activity_reppb_info2), drsError == null ? "?" : drsError));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * askYesNoCancel returns the user's answer directly, so the question is asked on a new thread
     * rather than the UI thread.
     */
    private void startConfirmReport(int docId, String packBagCode, String packBagFraction) {
        new Thread(() -> confirmAndReportBag(packBagCode, docId, packBagFraction)).start();
    }

    /**
     * Asks whether to report the bag. On YES it opens a NumpadDialog for the seal code, whose
     * onConfirm starts the report.
     */
    private void confirmAndReportBag(String packBagCode, int docId, String packBagFraction) {
        String title = getString(R.string.activity_reppb_reportBagTitle);
        // The prompt names the bag by its code, or by its document id when the code is empty. For
        // example, an empty code with docId 42 shows "42".
        String message = getString(R.string.activity_reppb_reportBagQuestion,
                StringUtils.isEmpty(packBagCode) ? String.valueOf(docId) : packBagCode, packBagFraction);

        AlertService.DialogResult dr = AppContext.getAlertService().askYesNoCancel(this, title, message, false);
        if (dr == AlertService.DialogResult.YES) {
            // Only onConfirm acts. Cancel and typing in the dialog have no effect here.
            NumpadDialog.NumpadListener listener = new NumpadDialog.NumpadListener() {
                @Override
                public void onCancel2() {
                }

                @Override
                public void onValueChanged(String aString) {
                }

                // Local wrapper so the lambda in confirmInvalidSeal can start the report.
                private void reportWithProgress(int bagId, String sealCode, String bagCode) {
                    reportBagWithProgress(bagId, sealCode, bagCode);
                }

                // Runs on its own thread so it can wait for the yes/no answer. It hops to the UI
                // thread before reportBagWithProgress builds its dialog.
                private void confirmInvalidSeal(int bagId, String sealCode, String bagCode) {
                    String message = getString(R.string.activity_reppb_invalidSealWarning);
                    AlertService.DialogResult dr = AppContext.getAlertService().askYesNoCancel(ActivityReportDRSPackBags.this, getString(R.string.activity_reppb_invalidSealTitle), message, false);
                    if (dr == AlertService.DialogResult.YES) {
                        runOnUiThread(() -> reportWithProgress(bagId, sealCode, bagCode));
                    }
                }

                @Override
                public void onConfirm(Decimal number, String sealCode, String aString) {
                    // An empty seal is rejected with an error, and nothing is reported.
                    if (StringUtils.isEmpty(sealCode)) {
                        AppContext.getAlertService().showError(ActivityReportDRSPackBags.this, R.string.activity_reppb_reportBagExportNoSeal);
                        return;
                    }
                    // A seal that PackBagReporter does not accept as a bag code is still allowed,
                    // but only after the user confirms it.
                    if (!PackBagReporter.isPackBagCode(sealCode)) {
                        // kod plomby o nieprawidłowym formacie wymaga potwierdzenia
                        new Thread(() -> confirmInvalidSeal(docId, sealCode, packBagCode)).start();
                    } else {
                        reportBagWithProgress(docId, sealCode, packBagCode);
                    }
                }
            };

            final NumpadDialog d = new NumpadDialog(
                    getString(R.string.activity_reppb_closeBagCodeTitle),
                    getString(R.string.activity_reppb_closeBagCodeDesc),
                    0,
                    false,
                    packBagCode,
                    true,
                    false,
                    true,
                    true,
                    listener,
                    false);
            d.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Shows a spinner on the calling thread, then runs reportPackBag on a worker so the report
     * does not block the UI.
     */
    private void reportBagWithProgress(int bagId, String sealCode, String packBagCode) {
        DelayedProgressDialog progress = new DelayedProgressDialog(ActivityReportDRSPackBags.this);
        progress.setTitle(R.string.app_progress_defaultMessage);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.showDelayed(ActivityReportDRSPackBags.this);

        // adapter do przekazywania kolejnych etapów operacji in progress
        final ProgressDialogReporter reporter = new ProgressDialogReporter(progress, ActivityReportDRSPackBags.this);

        new Thread(() -> {
            reportPackBag(reporter, sealCode, packBagCode, bagId);
        }).start();
    }

    /**
     * Runs on a worker thread. It optionally stores the seal, reports the bag, reloads the list
     * and tells the user the outcome. The reporter is released in finally on success and failure
     * alike.
     */
    private void reportPackBag(ProgressDialogReporter reporter, String sealCode, String packBagCode, int packBagId) {
        try {
            PackBagReporter packBagReporter = new PackBagReporter();

            reporter.setStageDescription(getString(R.string.activity_reppb_reportBagExport));

            // kod plomby różny od kodu worka zapisywany jest przed zgłoszeniem
            if (!sealCode.isEmpty() && !sealCode.equals(packBagCode)) {
                packBagReporter.setBagCode(packBagId, sealCode);
            }
            // Reporting uses the document id, so it runs after any new seal has been saved.
            packBagReporter.reportBag(packBagId);

            ActivityReportDRSPackBags act = ActivityReportDRSPackBags.this;

            // The reload goes to the UI thread because refresh builds a progress dialog and reads
            // the checkboxes.
            act.runOnUiThread(() -> reloadList());

            AppContext.getAlertService().showInfo(this, R.string.activity_reppb_reportBagExportOk);
        } catch (Throwable th) {
            AppContext.getAlertService().showException(this, getString(R.string.activity_reppb_reportBagError), th.getMessage(), th);
            AppContext.getLogger().log(Level.SEVERE, "Błąd w ActivityReportDRSPackBags.reportPackBag()", th);
        } finally {
            reporter.release();
        }
    }

    /**
     * Reload after a report; the same path as a checkbox change.
     */
    private void reloadList() {
        refresh();
    }

    /**
     * Reopens the row-click gate. It is called by the delayed handler in onItemClick and by
     * onCancel.
     */
    @Override
    public void onResult() {
        clickCount = 0;
    }

    /**
     * Export starts by letting the user choose a storage location.
     */
    private void onExportClick(View sender) {
        showSdCardSelection();
    }
}
