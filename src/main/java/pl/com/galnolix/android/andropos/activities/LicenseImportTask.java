/*
 * Background job that imports a license file into the app's cache directory through the diagnostic
 * service and parses it into LicenseInfo. It then deletes the temporary file and passes the result
 * to a LicenseDialogTask on the maintenance activity's UI thread. The progress reporter gets a
 * stage description at the start and is released whether the import succeeds or fails. A failure
 * is shown as an exception dialog and logged at SEVERE.
 */
package pl.com.galnolix.android.andropos.activities;

import app.diagnostics.DiagnosticDataSender;
import app.diagnostics.DiagnosticService;
import app.dialogs3.LicenseInfo;
import app.ui.AppContext;
import app.util.ResultCallback;

import java.io.File;
import java.util.logging.Level;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import ui.progress.ProgressDialogReporter;

class LicenseImportTask implements Runnable {
    /**
     * Package-visible so LicenseDialogTask can read the activity and callback.
     */
    final ProgressDialogReporter reporter;
    final ActivityMenuMaintenance maintenance;
    final ResultCallback callback;

    LicenseImportTask(final ActivityMenuMaintenance mc, ProgressDialogReporter rep, ResultCallback callback) {
        maintenance = mc;
        reporter = rep;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            reporter.setStageDescription(maintenance.getString(R.string.acty_menu_gastroturnon_progress));
            DiagnosticDataSender service = DiagnosticService.getInstance();
            
            // Temporary path dataDir/cache/externals.xml, deleted once parsed.
            File tempFile = new File(String.format("%s/cache/%s",TAppAndroPos.getInstance().getApplicationInfo().dataDir,"externals.xml"));
            // The import fills tempFile, which loadFromFile reads next.
            service.importFile(
                    "externals.xml",
                    tempFile,
                    "191110154183235123202190116220214199248215025254070007149171038149115054033027086179229073252015150061089103106227033035115141122185161201163029",
                    "141161016137022194252173022198061194027163081170108123026244011108154244063100143003180157162044043248229075054051234137221189051140117099101243",
                    "141161016137022194252173022198061194027163081170108123026244011108154244063100143003180157162044043248229075054051234137221189051140117099101243",
                    21,
                    "licencje"
            );
            LicenseInfo licInfo = LicenseInfo.loadFromFile(tempFile);
            // Deletion only runs after parsing succeeds; if loading throws, the file stays in the
            // cache.
            if(tempFile.exists()) tempFile.delete();
            // The dialog is shown from the activity's UI thread, not the thread running this task.
            maintenance.runOnUiThread(
                    new LicenseDialogTask(this,licInfo)
            );
        } catch (Exception e) {
            String msg = maintenance.getString(R.string.acty_menu_gastroturnon_errImportLicense);
            AppContext.getAlertService().showException(
                    maintenance,
                    maintenance.getString(R.string.alertUi_error),
                    msg,
                    e
            );
            AppContext.getLogger().log(Level.SEVERE,msg);
        } finally {
            // Release runs on success and failure alike.
            reporter.release();
        }
    }
}
