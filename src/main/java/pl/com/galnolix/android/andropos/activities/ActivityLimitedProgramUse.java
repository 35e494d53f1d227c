/*
 * Shown when program use is limited. It lists which licence periods have expired and offers to
 * extend use in a browser, refresh serialization parameters, open settings or exit. The refresh
 * runs on a worker thread that shows a spinner, starts the KS listener and fetches the parameters
 * through the session handler. On success it stores them and asks for a restart; on failure it
 * shows an error and stops the listener. Exiting shuts down the app's modules and ends the
 * process.
 */
package pl.com.galnolix.android.andropos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.logging.Level;

import app.ui.AppContext;
import app.ui.DelayedProgressDialog;
import app.util.ResultCallback;
import raltedex.RalteDex;
import raltedex.KsmResult;
import ui.progress.ProgressDialogReporter;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.LicenseDates;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

public class ActivityLimitedProgramUse extends ActivityBase2 {

    /**
     * Keeps onBtnRefreshSerialization from starting a second run; it is set on the UI thread and
     * cleared by the worker.
     */
    private boolean refreshInProgress=false;

    /**
     * Shuts down the modules, finishes every activity in the task, then ends the process with exit
     * code 0.
     */
    private void exitApplication(){
        TAppAndroPos.getInstance().shutdownModules();
        AppContext.getLogger().log(Level.INFO, "Koniec pracy programu (kill procesu)");
        finishAffinity();
        System.exit(0);
    }

    /**
     * Joins the basic-subscription and online-subscription messages for whichever periods have
     * expired; if neither has expired, the text is empty.
     */
    private String buildReasonText() {
        LicenseDates dates = TAppAndroPos.getInstance().getCurrentDocument();
        StringBuilder reason = new StringBuilder("");
        if (dates.isBasicExpired()) {
            reason.append(getString(R.string.activity_limitedprogramuse_abonamentexceed));
        }
        if (dates.isOnlineExpired()) {
            reason.append(getString(R.string.activity_limitedprogramuse_subskrypcjaexceed));
        }
        return reason.toString();
    }

    @Override
    public void onCreate(Bundle instanceBundle) {
        super.onCreate(instanceBundle);
        setContentView(R.layout.activity_limitedprogramuse);
        TextView reason = findViewById(R.id.activity_limitedprogramuse_reason);
        reason.setText(buildReasonText());
    }

    public void onBtnExtendUse(View view){
        ActivityMenuMaintenance.openBrowser(ActivityLimitedProgramUse.this);
    }

    public void onBtnRefreshSerialization(View view) {
        // A tap while a refresh is running is ignored.
        if(refreshInProgress)
            return;

        refreshInProgress = true;

        DelayedProgressDialog dlg = new DelayedProgressDialog(this);
        dlg.setTitle(getString(R.string.activity_limitedprogramuse_refreshserialization_title));
        dlg.setIndeterminate(true);
        dlg.setCancelable(false);
        dlg.setProgressStyle(DelayedProgressDialog.STYLE_SPINNER);

        final ProgressDialogReporter reporter1 = new ProgressDialogReporter(dlg, this);
        final DelayedProgressDialog progressDialog = dlg;
        final ActivityLimitedProgramUse activity = this;

        reporter1.setStageDescription(getString(R.string.acty_menu_updatingSerialParams));

        Thread backGroundThread = new Thread(() -> {
            try {

                // The worker posts this to the UI thread, because the dialog must be shown from
                // there.
                runOnUiThread(() -> showProgressDialog(progressDialog));

                final RalteDex ralteDex = TAppAndroPos.getInstance().getSessionHandler();
                ralteDex.getKsListener().start();
                ralteDex.fetchSerialParams(reporter1, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // Stores the fetched parameters, closes the spinner and tells the user a
                        // restart is needed.
                        ralteDex.storeSerialParams((KsmResult) result);
                        runOnUiThread(progressDialog::dismiss);
                        AppContext.getAlertService().showMessage(activity, R.string.activity_limitedprogramuse_restart_title, R.string.activity_limitedprogramuse_restart);
                    }

                    @Override
                    public void onFailure(Object result) {
                        AppContext.getAlertService().showError(activity, R.string.acty_menu_updatingSerialParamsError);
                        // The KS listener started above is stopped again.
                        ralteDex.getKsListener().stop();
                        runOnUiThread(progressDialog::dismiss);
                    }
                }, true);

            } catch (final Throwable e) {
                // Any throwable is logged, and the finally clears the flag even if logging throws.
                try {
                    AppContext.getLogger().logWithCause(Level.SEVERE, e.getMessage(), e);
                }
                finally {
                    refreshInProgress = false;
                }
            }

            // Cleared once fetchSerialParams returns, so the button can start another refresh.
            refreshInProgress = false;
        });

        backGroundThread.start();
    }

    private void showProgressDialog(DelayedProgressDialog progressDialog){
        progressDialog.showDelayed(this);
    }


    public void onBtnSettings(View view) {
        startActivity(new Intent(this, ActivityPreferences.class));
    }

    public void onBtnExit(View view){
        exitApplication();
    }
}
