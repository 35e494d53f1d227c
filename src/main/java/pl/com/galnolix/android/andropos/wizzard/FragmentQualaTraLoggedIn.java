/*
 * Provides the maintenance screen shown once the till is logged in to the cloud. It shows the
 * account and POS number, lets the user turn cloud synchronization on or off, lets them opt in to
 * archiving after the daily report, and lets them log out. The view-creation method loads three
 * settings sections and wires the listeners. Checkbox changes and logout hand long work to
 * background threads (StartSyncTask, StopSyncTask, the CloudLogout thread), which drive a progress
 * dialog and report back through updateControls on the UI thread. The DataExchange flags IsEnabled
 * and IsInitiated are the shared state: the first enable runs a one-time initialization, and
 * logout clears both before returning to the login screen.
 */
package pl.com.galnolix.android.andropos.wizzard;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.activities.ActivityLoginPwd;
import pl.com.galnolix.android.andropos.activities.ActivityLoginSel;
import pl.com.galnolix.android.andropos.commonui.ConsentDialog;
import pl.com.galnolix.android.andropos.commonui.ViewDecorator;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.andropos.sync.cloud.CloudConnector;
import pl.com.galnolix.android.andropos.sync.cloud.CloudDataLoader;
import pl.com.galnolix.android.andropos.sync.cloud.CloudSync;
import pl.com.galnolix.android.application.AppProgressDialog;
import pl.com.galnolix.android.application.AppServices;
import pl.com.galnolix.android.application.DialogManager;
import pl.com.galnolix.android.application.SettingsSection;
import app.util.ResultCallback;
import pl.com.galnolix.android.progress.ProgressCallback;

@SuppressLint("NewApi")
public class FragmentQualaTraLoggedIn extends androidx.fragment.app.c_2 {

    /**
     * These three sections are fetched only in the view-creation method and every other method
     * reads them, so nothing here may run before the view is built.
     */
    private SettingsSection qualaTraSettings = null;
    private SettingsSection dataExchangeSettings = null;
    private SettingsSection tangoSettings = null;

    private TextView cloudLabel;
    private CheckBox cloudCheckBox;
    private CheckBox archiveCheckBox;
    private Button connectionStatusButton = null;
    private Button syncNowButton = null;
    private Button importAgainButton = null;
    private Button syncReceiptsButton = null;

    /**
     * Kept in a field so updateControls can reattach the same listener after it sets the checkbox
     * in code.
     */
    private CompoundButton.OnCheckedChangeListener cloudCheckedListener = null;

    /**
     * Wipes login, sync and registration values so the next start needs a fresh login and a new
     * initialization, then opens the login screen; it is posted to the UI thread by the logout
     * handler.
     */
    private void restartToLogin() {
        // ustaw flagę logowania
        qualaTraSettings.setBoolean("LoggedIn", false);
        qualaTraSettings.save();
        // skasuj informacje warunkujące synchronizację
        dataExchangeSettings.setBoolean("IsEnabled", false);
        // Clearing IsInitiated makes the next enable run initializeSynchronization again.
        dataExchangeSettings.setBoolean("IsInitiated", false);
        dataExchangeSettings.setString("HostAdmin", "");
        dataExchangeSettings.setString("Host", "");
        dataExchangeSettings.setString("Password", "");
        dataExchangeSettings.save();
        // skasuj numer seryjny i tryb rejestracji
        SettingsSection basicSettings = AppServices.config().getSection("Basic");
        basicSettings.setString("RegisteredMode", "");
        basicSettings.setString("SerialNo", "");
        basicSettings.save();

        Class targetCls;
        // List login mode leads to the selection screen; every other mode leads to the password
        // screen.
        if (TAppAndroPos.getInstance().getLoginMode() == TAppAndroPos.LoginMode.List)
            targetCls = ActivityLoginSel.class;
        else
            targetCls = ActivityLoginPwd.class;

        // przejdź do ekranu logowania
        Intent intent = new Intent(u(), targetCls);
        intent.putExtra("RestartAll", true);
        // navigateUpTo goes back to the login screen and finishes the current one, instead of
        // stacking a new screen on top.
        u().navigateUpTo(intent);
    }

    /**
     * One-time setup before sync is first enabled. It returns normally in only two cases: the user
     * accepts loading model data into an empty database, or declines and then confirms clearing
     * the database twice. Every other path throws, which StartSyncTask reports, and IsInitiated
     * then stays unset.
     */
    private void initializeSynchronization(ProgressCallback progress) throws Exception {

        // Only the empty flag of the database check is used here.
        final boolean emptyDb = createSyncHelper(progress).empty;
        if (confirmDatabaseOverwrite(progress, emptyDb)) {
            startDataLoad(progress);
        } else {
            // Declining the model-data load leads to a two-step confirmation before local data is
            // destroyed.
            if (AppServices.dialogs().ask(u(), R.string.lt_qualaTraLogin_titleDbClear,
                    R.string.lt_qualaTraLogin_dbListsClearQuestion1, false) == DialogManager.DialogAnswer.YES) {
                if (AppServices.dialogs().ask(u(), R.string.lt_qualaTraLogin_titleDbClear,
                        (R.string.lt_qualaTraLogin_dbListsClearQuestion2), false) == DialogManager.DialogAnswer.YES) {
                    TAppAndroPos.getInstance().clearDatabase(progress, true);
                    TAppAndroPos.getInstance().clearLocalData(progress, false);

                    // The stored last receipt id, printout number and fiscal-report marker are
                    // reset so they match the emptied database.
                    TAppAndroPos.getInstance().getSettings().setValue("Tango", "lastReceiptIdLoc", "");
                    TAppAndroPos.getInstance().getSettings().setValue("Tango", "lastPrintoutNoLoc", "0");
                    TAppAndroPos.getInstance().getSettings().setValue("Tango", "SyncLastFiscalReportSent", "0");

                    AppServices.logger().log(Level.FINER, "logoutOperator() by FragmentQualaTraLoggedIn.initializeSynchronization()");
                    // After the wipe the operator is logged out and the method returns normally,
                    // so StartSyncTask goes on to mark sync as initiated.
                    TAppAndroPos.getInstance().logoutOperator();
                } else if (DialogManager.DialogAnswer.NO != DialogManager.DialogAnswer.YES) {
                    throw new Exception(a(R.string.lt_qualaTraLogin_operationAborted));
                }
            } else if (DialogManager.DialogAnswer.NO != DialogManager.DialogAnswer.YES) {
                throw new Exception(a(R.string.lt_qualaTraLogin_operationAborted));
            }
        }
    }


    /**
     * Returns true when the user agrees to load model data and the database is empty, and false
     * when the user declines. Agreeing while the database holds data throws, so
     * initializeSynchronization loads only into an empty database.
     */
    private boolean confirmDatabaseOverwrite(ProgressCallback progress, boolean emptyDb) throws Exception {
        // The first message is replaced at once by the second, so the asking text is what stays
        // visible while the question is open.
        progress.setMessage(a(R.string.app_progress_checkingForExtDb1));
        progress.setMessage(a(R.string.app_progress_asking));
        if (AppServices.dialogs().ask(u(), R.string.alertUi_question,
                R.string.cloud_register_modelDataQuestion, false) == DialogManager.DialogAnswer.YES) {
            if (!emptyDb)
                throw new Exception(a(R.string.cloud_register_databaseIsNotEmpty));
            else
                return true;
        } else
            return false;
    }

    /**
     * Returns the result of a database check run through a new connector; callers read its empty
     * flag.
     */
    private CloudSync.DbStatus createSyncHelper(ProgressCallback progress) {
        return CloudSync.checkDatabase(new CloudConnector(), progress, u());
    }

    /**
     * Any exception from load propagates through initializeSynchronization to StartSyncTask, which
     * shows it.
     */
    private void startDataLoad(ProgressCallback progress) throws Exception {
        new CloudDataLoader(u(), TAppAndroPos.getInstance().getSettings(), AppServices.logger())
                .load(progress, null, null);
    }

    /**
     * Saves IsEnabled before reloading settings and restarting services, so the restarted services
     * see sync as on.
     */
    private void enableCloudSync(ProgressCallback progress) throws Exception {
        dataExchangeSettings.setBoolean("IsEnabled", true);
        dataExchangeSettings.save();

        tangoSettings.setString("CommunicationMethod", "disabled");
        tangoSettings.save();
        TAppAndroPos.getInstance().reloadSettings();
        TAppAndroPos.getInstance().restartServices(progress, u(), true, true);

    }

    /**
     * Only IsEnabled is reset here; the Tango communication method set by enableCloudSync is left
     * as it is.
     */
    private void disableCloudSync(ProgressCallback progress) throws Exception {
        dataExchangeSettings.setBoolean("IsEnabled", false);
        dataExchangeSettings.save();
        TAppAndroPos.getInstance().reloadSettings();
        TAppAndroPos.getInstance().restartServices(progress, u(), true, true);
    }

    /**
     * Can be called from the background tasks because the work is posted with runOnUiThread. It
     * brings the checkbox and the four sync buttons in line with enabled.
     */
    private void updateControls(final boolean enabled) {
        u().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The listener is detached while the box is set; otherwise the change in code
                // would fire SyncToggleListener and start another start or stop thread.
                if (cloudCheckBox.isChecked() != enabled) {
                    cloudCheckBox.setOnCheckedChangeListener(null);
                    cloudCheckBox.setChecked(enabled);
                    cloudCheckBox.setOnCheckedChangeListener(cloudCheckedListener);
                }
                syncNowButton.setEnabled(enabled);
                connectionStatusButton.setEnabled(enabled);
                importAgainButton.setEnabled(enabled);
                syncReceiptsButton.setEnabled(enabled);
            }
        });

    }

    @Override
    public void L() {
        super.L();
        int cloudCheckTextId = R.string.lt_menumaintenance_qualaTra_cloud_checkbox;
        int cloidLabelTextId = R.string.lt_menumaintenance_qualaTra_cloud;

        switch (TAppAndroPos.getInstance().getBackOfficeType()) {
            case PCMarket:
                cloidLabelTextId = R.string.lt_menumaintenance_qualaTra_cloudpcm;
                cloudCheckTextId = R.string.lt_menumaintenance_qualaTra_cloud_checkboxpcm;
                break;
        }

        cloudLabel.setText(cloidLabelTextId);
        cloudCheckBox.setText(cloudCheckTextId);
    }



    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // The sections are loaded before any listener is attached, because every handler below
        // reads them.
        qualaTraSettings = AppServices.config().getSection("QualaTra");
        dataExchangeSettings = AppServices.config().getSection("DataExchange");
        tangoSettings = AppServices.config().getSection("Tango");

        TypedValue tv = new TypedValue();
        // The layout resource is resolved from a theme attribute, so each theme can supply its own
        // layout.
        container.getContext().getTheme().resolveAttribute(R.attr.alt_menumaintenance_qualatra, tv, true);
        View v = inflater.inflate(tv.resourceId, container, false);

        new ViewDecorator(v);

        connectionStatusButton = (Button) v.findViewById(R.id.btn_connection_status);
        syncNowButton = (Button) v.findViewById(R.id.btnSyncNow);
        importAgainButton = (Button) v.findViewById(R.id.btnScserverImportAgain);
        syncReceiptsButton = (Button) v.findViewById(R.id.btnSyncReceipts);
        Button logoutButton = (Button) v.findViewById(R.id.btn_qualatra_logout);
        TextView loggedAsLabel = (TextView) v.findViewById(R.id.tv_loggedin_name);
        TextView posLabel = (TextView) v.findViewById(R.id.tv_loggedin_posno);

        // Errors here are swallowed, so missing account or POS info leaves the labels unset but
        // still lets the screen open.
        try {
            loggedAsLabel.setText(a(R.string.lt_menumaintenance_accountName) + " " + TAppAndroPos.getInstance().getAccountName());
            posLabel.setText(a(R.string.lt_menumaintenance_posNo) + " " + TAppAndroPos.getInstance().getPosInfo().getPosNo());
        } catch (Exception ignored) {
        }

        cloudLabel = (TextView) v.findViewById(R.id.tv_qualatra_cloud);
        cloudCheckBox = (CheckBox) v.findViewById(R.id.chck_qualatra_cloud);
        archiveCheckBox = (CheckBox) v.findViewById(R.id.chck_archiveDb_cloud);

        // When the license reports isK17, the archive checkbox gets an alternative caption.
        if (AppServices.config().getLicense().isK17())
            archiveCheckBox.setText(a(R.string.lt_menumaintenance_qualaTra_archiveDbK17));

        // The stored state is applied through updateControls, which detaches the listener while it
        // sets the box, so opening the screen does not start or stop sync.
        boolean enabled = dataExchangeSettings.getBoolean("IsEnabled", false);
        updateControls(enabled);
        cloudCheckedListener = new SyncToggleListener();
        cloudCheckBox.setOnCheckedChangeListener(cloudCheckedListener);

        // The checked state is restored before the listener is attached, so restoring it does not
        // open the consent dialog.
        archiveCheckBox.setChecked(dataExchangeSettings.getBoolean("BackupAfterDailyReport", false));
        archiveCheckBox.setOnCheckedChangeListener(new BackupCheckListener());

        // The spinner is shown first, and the question is asked from the CloudLogout thread with
        // its answer read directly. On YES, a failed cloud logout is only logged and the app still
        // restarts to login. On any other answer the spinner is closed and nothing changes.
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AppProgressDialog pd = new AppProgressDialog(u());

                pd.setIndeterminate(true);
                pd.setCancelable(false);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.show();
                final ProgressCallback pc = new ProgressCallback(pd, u());

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (AppServices.dialogs().ask(u(), R.string.alertUi_question, R.string.lt_menumaintenance_qualaTra_logout_question, false) == DialogManager.DialogAnswer.YES) {
                            try {
                                CloudSync.logout(pc, u());
                            } catch (Throwable t) {
                                TAppAndroPos.logger().logException(Level.SEVERE, t.getMessage(), t);
                            }
                            // restartToLogin writes settings and starts a screen, so it is posted
                            // back to the UI thread.
                            u().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    restartToLogin();
                                }
                            });

                        }
                        else {
                            pc.close();
                        }
                    }
                }, "CloudLogout").start();

            }
        });

        return v;
    }

    /**
     * Runs on the CbSyncStop thread. Errors from disableCloudSync are shown to the user, and
     * whatever happens the finally block unchecks the box, disables the buttons and closes the
     * progress dialog.
     */
    private class StopSyncTask implements Runnable {

        private final ProgressCallback progress;

        private StopSyncTask(ProgressCallback progress) {
            this.progress = progress;
        }

        @Override
        public void run() {
            try {
                disableCloudSync(progress);
            } catch (Throwable t) {

                TAppAndroPos.dialogs().showError(u(), a(R.string.alertUi_error), t.getMessage(), t);
            } finally {
                updateControls(false);
                progress.close();
            }
        }
    }

    /**
     * Runs on the CbSyncStart thread. Initialization runs only while IsInitiated is false, and the
     * flag is saved only after initialization returns, so a declined or failed first attempt is
     * repeated on the next enable.
     */
    private class StartSyncTask implements Runnable {
        private final ProgressCallback progress;

        private StartSyncTask(ProgressCallback progress) {

            this.progress = progress;
        }

        @Override
        public void run() {
            boolean cloudState = false;
            try {
                // jeżeli aplikacja nie była uprzednio inicjalizowana
                if (!dataExchangeSettings.getBoolean("IsInitiated", false)) {
                    // zainicjalizuj usługę synchronizacji
                    initializeSynchronization(progress);

                    TAppAndroPos.logger().log(Level.SEVERE, "Zapis flagi: DataExchange/IsInitiated = true [FragmentQualaTraLoggedIn.TStartSynchronizationRunnable.run()]");
                    dataExchangeSettings.setBoolean("IsInitiated", true);
                    dataExchangeSettings.save();

                }

                // cloudState is set before enableCloudSync, so if enabling throws the controls
                // still show sync as on. A failure during initialization leaves it false, and the
                // box is unchecked again.
                cloudState = true;
                enableCloudSync(progress);
            } catch (Throwable t) {
                TAppAndroPos.dialogs().showErrorMessage(u(), a(R.string.alertUi_error), t.getMessage());
                TAppAndroPos.logger().logException(Level.SEVERE, t.getMessage(), t);
            } finally {
                updateControls(cloudState);
                progress.close();
                // The finishActivitySale broadcast is sent after both success and failure.
                Intent intent = new Intent("finishActivitySale");
                u().sendBroadcast(intent);
            }
        }
    }

    /**
     * Checking starts StartSyncTask and unchecking starts StopSyncTask. Each branch builds its own
     * non-cancelable spinner and hands it, wrapped in a ProgressCallback, to the thread, which
     * closes it when done.
     */
    private class SyncToggleListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppServices.logger().log(Level.INFO, String.format("[FragmentNovCloudLoggedIn] CB: synchronizuj kasę z QualaTra (isChecked=%s)", isChecked));
            Thread thread;
            if (isChecked) {
                AppProgressDialog pd = new AppProgressDialog(u());

                pd.setIndeterminate(true);
                pd.setCancelable(false);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.showOnUiThread(u());
                ProgressCallback callback = new ProgressCallback(pd, u());
                callback.setMessage(a(R.string.app_progress_defaultMessage));
                thread = new Thread(new StartSyncTask(callback), "CbSyncStart");
            } else {

                // In the off branch, IsEnabled is saved and the buttons are disabled before the
                // stop thread starts, so the stored flag and the UI change at once while services
                // restart in the background.
                dataExchangeSettings.setBoolean("IsEnabled", false);
                dataExchangeSettings.save();

                updateControls(false);
                dataExchangeSettings.setBoolean("IsEnabled", false);

                dataExchangeSettings.save();
                AppProgressDialog pd = new AppProgressDialog(u());
                pd.setIndeterminate(true);
                pd.setCancelable(false);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.show();
                ProgressCallback callback = new ProgressCallback(pd, u());
                callback.setMessage(a(R.string.app_savingData_desc));
                thread = new Thread(new StopSyncTask(callback), "CbSyncStop");
            }
            thread.start();
        }
    }

    /**
     * Opting in requires accepting a consent dialog, and BackupAfterDailyReport is saved only in
     * its success callback. On failure the box is unchecked with the listener detached, so the
     * dialog is not reopened. Opting out is saved at once with no dialog.
     */
    private class BackupCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(final CompoundButton button, boolean isChecked) {
            if (isChecked) {
                ResultCallback cb = new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        dataExchangeSettings.setBoolean("BackupAfterDailyReport", true);
                        dataExchangeSettings.save();
                    }

                    @Override
                    public void onFailure(Object errors) {
                        button.setOnCheckedChangeListener(null);
                        button.setChecked(false);
                        button.setOnCheckedChangeListener(BackupCheckListener.this);
                    }
                };

                // The link in the consent dialog opens an external page through the app's URL
                // opener.
                View.OnClickListener linkListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TAppAndroPos.getInstance().openUrl("http://www.backup-portal.example", u());
                    }
                };

                int headerIconId = R.drawable.icon_rodo;
                int titleId = R.string.rodo_arch_cloud_title;
                int questionId = 0;
                int msgId = R.string.rodo_arch_cloud_text;
                int cancelCaptionId = R.string.rodo_arch_btnCancel;
                int otherCaptionId = 0;
                int okCaptionId = R.string.rodo_arch_btnOk;
                ConsentDialog.DocumentType licence = ConsentDialog.DocumentType.dcm_License;
                // Zero is passed for the question and the other-button caption, next to the header
                // icon, title, text, cancel and OK captions and the license document type.
                ConsentDialog rodo = new ConsentDialog(u(), cb, linkListener, false, questionId, headerIconId, titleId, msgId, "", cancelCaptionId, otherCaptionId, okCaptionId, licence);
                rodo.show();
            } else {
                dataExchangeSettings.setBoolean("BackupAfterDailyReport", false);
                dataExchangeSettings.save();

            }
        }
    }
}
