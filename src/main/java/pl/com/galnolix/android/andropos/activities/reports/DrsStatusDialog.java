/*
 * Shows a full-screen status dialog for a coupon/EAN sync service and its local database figures,
 * with buttons that act on either. `onCreateDialog` builds eleven label/value rows, wires the
 * buttons and takes the first registered remote service as the `DrsCompService`, keeping null if
 * there is none. `onResume` starts a timer that posts `refreshStatus()` to the UI thread every 3
 * seconds, and `onStop` cancels it. `refreshStatus()` fills the rows from the payment summary, a
 * stored key value and the service's sync timestamps. With no service, it reports an error, stops
 * the timer and disables the five action buttons.
 */
package pl.com.galnolix.android.andropos.activities.reports;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.db.DatabaseException;
import app.db.result.Struct;
import app.dialogs3.KeyboardStateListener;
import app.rpc.ApiException;
import app.rpc.RemoteService;
import app.storage.DrsCompService;
import app.ui.AppContext;
import app.util.AndroidUtils;
import app.util.ResourceProvider;
import app.util.ResultCallback;

import datetime.CalendarDate;
import datetime.DateException;
import datetime.DateUtils;

import drs.DrsHandler;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.application.AlertService;

import service.registry.Service2;
import service.registry.ServiceRegistry;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class DrsStatusDialog extends DialogFragment {

    /**
     * Set once at the end of `onCreateDialog`; null means no usable service, which `refreshStatus`
     * turns into disabled buttons.
     */
    DrsCompService drsService = null;

    private ResourceProvider callback = null;
    private View dialogView = null;
    private ResultCallback pendingCallback = null;
    private boolean autoRefresh = true;

    /**
     * Value rows created in `onCreateDialog` and updated in place by `refreshStatus` through their
     * value column.
     */
    private View eanDateRow;
    private View blankRow;
    private View importTimerRow;
    private View exportTimerRow;
    private View eanCountRow;
    private View couponsFreeRow;
    private View couponsIssuedRow;
    private View couponsBurntRow;
    private View offlineActiveRow;
    private View couponsOfflineRow;
    private View packBagsOfflineRow;
    Button clearEanButton = null;
    Button clearCouponsButton = null;
    Button clearCouponsOfflineButton = null;
    Button resetSyncButton = null;
    Button activateOfflineButton = null;
    private Window dialogWindow;
    private Dialog dialog;
    /**
     * Non-null only between `onResume` and `onStop` while a service exists; `refreshStatus` treats
     * null as stopped.
     */
    private Timer refreshTimer = null;
    private boolean refreshPaused = false;

    private View addTotalsRow(ViewGroup values, int labelName, String labelValue, int helpId, boolean isTotalsRow) {
        // The row layout is resolved from a theme attribute, so the same code picks the current
        // theme's variant.
        View row = getActivity().getLayoutInflater().inflate(AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_rowlayout_dialogcashiershift_line_totals_left), null);
        TextView nameView = (TextView) row.findViewById(R.id.lt_dialogcashiershift_tvLineTotalsColumn1);
        TextView valueView = (TextView) row.findViewById(R.id.lt_dialogcashiershift_tvLineTotalsColumn2);

        // A zero label id leaves the name column empty, which the date/time pair uses for its
        // second, time-only row.
        if (labelName != 0) {
            nameView.setText(labelName);
        }
        valueView.setText(labelValue);

        // Other devices get grey text with asset fonts; the special terminal models keep their
        // theme look and only bold totals rows.
        if (!isSpecialDevice()) {
            valueView.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            nameView.setTextColor(getResources().getColor(R.color.su1_mediumgrey));
            setRowFont(nameView, "fonts/Montserrat-Bold.ttf");
            setRowFont(valueView, "fonts/Montserrat-Regular.ttf");
        } else {
            if (isTotalsRow) {
                nameView.setTypeface(null, Typeface.BOLD);
                valueView.setTypeface(null, Typeface.BOLD);
            }
        }

        values.addView(row);
        // The label id is passed on as the help line's second value, alongside the help text id.
        bindLineHelp(row, helpId, labelName);

        return row;
    }

    private void setRowValue(View row, String value) {
        // Only the value column changes; the label set in `addTotalsRow` stays.
        TextView valueView = (TextView) row.findViewById(R.id.lt_dialogcashiershift_tvLineTotalsColumn2);
        valueView.setText(value);
    }

    private DrsCompService createDrsService() {

        try {
            ServiceRegistry<RemoteService> reg = TAppAndroPos.getRemoteServices();

            // Only the first registered service is considered, even if several exist.
            Service2[] av = reg.getServices();
            if (av.length == 0) {
                throw new Exception(getActivity().getString(R.string.nouiReceiptEd_drsNoService));
            }
            RemoteService drs = reg.getService(av[0].getName());
            // A missing or wrong-typed service ends up in the same log-and-return-null path, so
            // callers only need to check for null.
            if (!(drs instanceof DrsCompService)) {
                throw new Exception(getActivity().getString(R.string.nouiReceiptEd_drsNoService));
            }
            return (DrsCompService) drs;
        } catch (Exception e) {
            AppContext.getLogger().log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    private CalendarDate getStoredDate() throws DateException {
        // The stored value is parsed in compact form. When the key is absent, 1800-01-01 is used,
        // so the row shows that date instead of failing.
        String dateFormat = TAppAndroPos.getInstance().getDatabase2().readKeyValue(DrsHandler.couponSection, DrsHandler.lastShiftChange);

        CalendarDate date;
        if (dateFormat != null) {
            date = DateUtils.parseCompact(dateFormat);
        } else {
            date = DateUtils.ofDate(1800, 1, 1);
        }

        return date;
    }

    private String getTitleText() {
        return getActivity().getString(R.string.dlg_drs_title);
    }

    private boolean isSpecialDevice() {
        // True for four terminal models; styling, window background, divider colour and fullscreen
        // handling all branch on it.
        TAppAndroPos.TerminalModel deviceModel = TAppAndroPos.getInstance().getUiLayout();
        switch (deviceModel) {
            case AldelinSDF64:
            case K17:
            case K2Pay:
            case NexGo:
                return true;
            default:
                return false;
        }
    }

    private void clearOfflineCoupons() {

        // `askQuestion` returns the answer directly, and anything other than YES leaves the
        // offline coupons untouched.
        AlertService.DialogResult res = AppContext.getAlertService()
                .askQuestion(getActivity(), R.string.alertUi_question, R.string.dlg_drs_ClearCouponsOfflineWarning, false);
        if (res != AlertService.DialogResult.YES) {
            return;
        }

        try {
            // A failure is only reported with an error message; nothing is retried.
            AppContext.getInstance().getDatabase2().deleteOfflineCoupons();
        } catch (Exception e) {
            AppContext.getAlertService().showError(getActivity(), R.string.dlg_drs_ClearCouponsOfflineError);
        }
    }

    private void onCancelClicked(View v) {
        dismissDialog();
    }

    private void onClearEanClicked(View v) {
        clearEan();
    }

    private void onClearCouponsClicked(View v) {
        clearCoupons();
    }

    private void onClearOfflineClicked(View v) {
        clearOfflineCouponsAsync();
    }

    private void onResetSyncClicked(View v) {
        resetSync();
    }

    private void onActivateOfflineClicked(View v) {
        activateOffline();
    }

    private void activateOffline() {
        // Without a service the button does nothing. An `ApiException` from `disconnect()` is
        // shown as an error dialog with an empty title.
        if (drsService != null) {
            try {
                drsService.disconnect();
            } catch (ApiException e) {
                AppContext.getAlertService().showErrorDialog(getActivity(), "", e.getMessage());
            }
        }
    }

    private void dismissDialog() {
        dismiss();
    }

    private void clearCoupons() {
        try {
            // Runs on the UI thread; any exception becomes a coupons error message.
            AppContext.getInstance().getDatabase2().clearSelection();
        } catch (Exception e) {
            AppContext.getAlertService().showError(getActivity(), R.string.dlg_drs_ClearCouponsError);
        }
    }

    private void clearOfflineCouponsAsync() {
        DrsStatusDialog self = this;
        // `clearOfflineCoupons` runs on a new thread, so the question and any error message are
        // requested from that thread, not from the UI thread.
        new Thread(() -> {
            self.clearOfflineCoupons();
        }).start();
    }

    private void clearEan() {
        try {
            // Calls `commit()` on the database; any exception shows the EAN error message.
            AppContext.getInstance().getDatabase2().commit();
        } catch (Exception e) {
            AppContext.getAlertService().showError(getActivity(), R.string.dlg_drs_ClearEan);
        }
    }

    private void resetSync() {
        if (drsService != null) {
            // Without a service this does nothing.
            drsService.resetSyncTimes();
        }
    }

    private void setRowFont(TextView view, String filename) {
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), filename);
        view.setTypeface(font);
    }

    private void bindLineHelp(View row, int helpID, int lineIndex) {
        // Rows without help text hide their help button; rows with it become clickable as a whole.
        if (helpID == 0) {
            TextView btnHelp = (TextView) row.findViewById(R.id.lt_dialogcashiershift_btnLineHelp);
            if (btnHelp != null) {
                btnHelp.setVisibility(View.INVISIBLE);
            }
        } else {
            row.setOnClickListener(new LineHelpClickListener(helpID, lineIndex));
        }
    }

    private class LineHelpClickListener implements View.OnClickListener {

        private final int helpTextId;
        private final int lineIndex;

        private LineHelpClickListener(int helpTextId, int lineIndex) {
            this.helpTextId = helpTextId;
            this.lineIndex = lineIndex;
        }

        @Override
        public void onClick(View view) {
            // Passes the stored line value and help text id to the alert service.
            AppContext.getAlertService().showInfoNoCancelRes(getActivity(), this.lineIndex, this.helpTextId);
        }
    }

    private void refreshStatus() {

        // Runs on every tick and also on the immediate first run. With no service it shows the
        // error, cancels the timer so the error is not repeated, and disables every action except
        // Cancel.
        if (drsService == null) {
            AppContext.getAlertService().showError(getActivity(), R.string.nouiReceiptEd_drsNoService);
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            clearEanButton.setEnabled(false);
            clearCouponsButton.setEnabled(false);
            resetSyncButton.setEnabled(false);
            clearCouponsOfflineButton.setEnabled(false);
            activateOfflineButton.setEnabled(false);
            return;
        }

        // Ticks already posted to the UI thread may run after `onStop`; a null timer makes them do
        // nothing.
        if (refreshTimer == null) {
            return;
        }

        try {
            // One summary `Struct` supplies all the count rows, read by column name.
            Struct dummy = TAppAndroPos.getInstance().getDatabase2().getPaymentSummary();
            long now = System.currentTimeMillis();
            long lastHourlySync = drsService.getLastHourlySync();
            long lastDiagnostics = drsService.getLastExportTime();
            String offlineModeStatus = !drsService.getLastError().enabled ? getString(R.string.dlg_drs_OfflineActive_No) : getString(R.string.dlg_drs_OfflineActive_Yes);
            // A zero timestamp shows "0s"; otherwise the time elapsed since it is shown. For
            // example, a sync 90,000 ms ago shows "1min 30s".
            String importDuration = lastHourlySync != 0 ? formatDuration(now - lastHourlySync) : "0s";
            String exportDuration = lastDiagnostics != 0 ? formatDuration(now - lastDiagnostics) : "0s";

            // The same stored date fills two rows, the date part in one and the time part in the
            // blank-labelled row below it.
            setRowValue(eanDateRow, getStoredDate().format2("yyyy-MM-dd"));
            setRowValue(blankRow, getStoredDate().format2("HH:mm:ss"));
            setRowValue(importTimerRow, importDuration);
            setRowValue(exportTimerRow, exportDuration);
            setRowValue(eanCountRow, String.valueOf(dummy.getInteger("EanCount")));
            setRowValue(couponsFreeRow, String.valueOf(dummy.getInteger("CouponsFree")));
            setRowValue(couponsIssuedRow, String.valueOf(dummy.getInteger("CouponsIssued")));
            setRowValue(couponsBurntRow, String.valueOf(dummy.getInteger("CouponsBurnt")));
            setRowValue(offlineActiveRow, offlineModeStatus);
            setRowValue(couponsOfflineRow, String.valueOf(dummy.getInteger("CouponsOffline")));
            setRowValue(packBagsOfflineRow, String.valueOf(dummy.getInteger("PackBagsOffline")));
        } catch (Exception ex) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd oczytu statusu DRS z bazy", ex);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The theme must be set before the layout attribute is resolved against it.
        getActivity().setTheme(TAppAndroPos.getInstance().getThemeResId(true));
        int layoutID = AndroidUtils.resolveThemeAttr(getActivity().getTheme(), R.attr.alt_dialogdrs);
        dialogView = getActivity().getLayoutInflater().inflate(layoutID, null);

        LinearLayout valuesBox = (LinearLayout) dialogView.findViewById(R.id.lt_dlgdrs_ltValues);
        // Rows are added in this order, and `refreshStatus` fills them through these fields.
        eanDateRow = addTotalsRow(valuesBox, R.string.dlg_drs_eanDate, "", R.string.dlg_drs_eanDate_hlp, false);
        blankRow = addTotalsRow(valuesBox, 0, "", 0, false);
        importTimerRow = addTotalsRow(valuesBox, R.string.dlg_drs_importTimer, "", R.string.dlg_drs_importTimer_hlp, false);
        exportTimerRow = addTotalsRow(valuesBox, R.string.dlg_drs_exportTimer, "", R.string.dlg_drs_exportTimer_hlp, false);
        eanCountRow = addTotalsRow(valuesBox, R.string.dlg_drs_eanCount, "", R.string.dlg_drs_eanCount_hlp, false);
        couponsFreeRow = addTotalsRow(valuesBox, R.string.dlg_drs_couponsFree, "", R.string.dlg_drs_couponsFree_hlp, false);
        couponsIssuedRow = addTotalsRow(valuesBox, R.string.dlg_drs_couponsIssued, "", R.string.dlg_drs_couponsIssued_hlp, false);
        couponsBurntRow = addTotalsRow(valuesBox, R.string.dlg_drs_couponsBurnt, "", R.string.dlg_drs_couponsBurnt_hlp, false);
        offlineActiveRow = addTotalsRow(valuesBox, R.string.dlg_drs_OfflineActive, "", R.string.dlg_drs_OfflineActive_hlp, false);
        couponsOfflineRow = addTotalsRow(valuesBox, R.string.dlg_drs_couponsOffline, "", R.string.dlg_drs_couponsOffline_hlp, false);
        packBagsOfflineRow = addTotalsRow(valuesBox, R.string.dlg_drs_packbagsOffline, "", R.string.dlg_drs_packbagsOffline_hlp, false);

        Button cancelButton = (Button) dialogView.findViewById(R.id.dlg_drs_bCancel);
        cancelButton.setOnClickListener((View v) -> {
            onCancelClicked(v);
        });

        clearEanButton = (Button) dialogView.findViewById(R.id.dlg_drs_bClearEan);
        clearEanButton.setOnClickListener((View v) -> {
            onClearEanClicked(v);
        });

        clearCouponsButton = (Button) dialogView.findViewById(R.id.dlg_drs_bClearCoupons);
        clearCouponsButton.setOnClickListener((View v) -> {
            onClearCouponsClicked(v);
        });

        clearCouponsOfflineButton = (Button) dialogView.findViewById(R.id.dlg_drs_bClearCouponsOffline);
        clearCouponsOfflineButton.setOnClickListener((View v) -> {
            onClearOfflineClicked(v);
        });

        resetSyncButton = (Button) dialogView.findViewById(R.id.dlg_drs_bResetSync);
        resetSyncButton.setOnClickListener((View v) -> {
            onResetSyncClicked(v);
        });

        activateOfflineButton = (Button) dialogView.findViewById(R.id.dlg_drs_bActivateOffline);
        activateOfflineButton.setOnClickListener((View v) -> {
            onActivateOfflineClicked(v);
        });

        // The dialog is built by hand instead of by the superclass; this fragment is its cancel
        // listener.
        dialog = new Dialog(getContext());
        dialog.setCancelable(true);
        dialog.setOnCancelListener(this);

        if (!isSpecialDevice()) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Window features have to be requested before content is set, so this precedes
        // `setContentView`.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        updateTitle();
        dialog.setContentView(dialogView);
        dialog.show();

        if (isSpecialDevice()) {
            // The title divider is looked up by the platform's own id name; if the dialog has no
            // such view, nothing is recoloured.
            int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = dialog.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(R.color.k17_col_darkgray));
            }
        }

        // Setting the layout after `show()` makes the dialog fill the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The service is looked up last; the first timer tick in `onResume` then reports a null
        // result.
        drsService = createDrsService();

        return dialog;
    }

    public String formatDuration(long milliseconds) {
        // Integer division drops leftover milliseconds. For example, 3,725,999 ms gives 3725 s,
        // which splits into 1 h, 2 min and 5 s.
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        totalSeconds -= hours * 3600;

        long minutes = totalSeconds / 60;
        totalSeconds -= minutes * 60;

        long seconds = totalSeconds;

        // Hours appear only when non-zero, so 3,725,000 ms prints "1h 2min 5s" and 65,000 ms
        // prints "1min 5s".
        if (hours != 0L)
            return String.format("%dh %dmin %ds", hours, minutes, seconds);
        return String.format("%dmin %ds", minutes, seconds);
    }

    @Override
    public void onDestroyView() {
        // Any pending caller is told the dialog went away before its view is torn down.
        if (pendingCallback != null) {
            pendingCallback.onFailure(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        FragmentActivity parent = getActivity();

        // Paired with the `onKeyboardShown` call in `onStart`, so a parent that tracks the
        // keyboard hears about both.
        if (parent instanceof KeyboardStateListener) {
            KeyboardStateListener ksl = (KeyboardStateListener) parent;
            ksl.onKeyboardChanged();
        }
        super.onPause();
    }

    public void updateTitle() {
        TextView titleView = (TextView) dialogView.findViewById(R.id.lt_dlgrp_title);
        if (titleView != null) {
            // An empty title hides the whole title bar. Without a title view in the layout, the
            // text goes to the dialog's own title.
            if ("".equals(getTitleText())) {
                View titleLayout = dialogView.findViewById(R.id.lt_dialog_mem_titleBar);
                if (titleLayout != null) {
                    titleLayout.setVisibility(View.GONE);
                }
            } else {
                titleView.setText(getTitleText());
            }
        } else {
            dialog.setTitle(getTitleText());
        }
    }

    @Override
    public void onStart() {
        // Special terminals on KitKat or newer get an immersive fullscreen window, hiding status
        // and navigation bars.
        if (isSpecialDevice() && TAppAndroPos.getInstance().isApiLevelAtLeast(Build.VERSION_CODES.KITKAT)) {
            dialogWindow = getDialog().getWindow();
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialogWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        FragmentActivity parent = getActivity();

        if (parent instanceof KeyboardStateListener) {
            KeyboardStateListener ksl = (KeyboardStateListener) parent;
            ksl.onKeyboardShown();
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        // Each resume starts a fresh timer whose first run is immediate (delay 0) and then every
        // 3000 ms. `onStop` cancels and clears it.
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(new TimerTask() {

            private void refreshStatusOnUi() {
                refreshStatus();
            }

            @Override
            public void run() {
                final TimerTask task = this;
                // `TimerTask.run` executes on the timer's own thread, so the view updates are
                // posted to the UI thread. `requireActivity()` throws if the fragment is no longer
                // attached.
                requireActivity().runOnUiThread(() -> {
                    refreshStatusOnUi();
                });
            }
        }, 0, 3000);
        super.onResume();
    }

    @Override
    public void onStop() {
        // Cancelling here stops future ticks, and clearing the field makes already-posted ticks
        // return early.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onStop();
    }
}
