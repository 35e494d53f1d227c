/*
 * Registers the device in the cloud on whatever thread runs it, then compares the server's default
 * protocol version with SessionFactory.defaultVersion. It passes a success or version-mismatch
 * message to the activity when that activity implements RegistrationListener. On any failure it
 * shows an error dialog instead, and it releases the progress reporter in every case.
 */
package app.qualatra;

import android.app.Activity;

import app.dataexchange2.RegistrationOptions;
import app.dataexchange2.ServerRegistration;
import app.dataexchange2.SessionFactory;
import app.report.SettingsStore;
import app.version.Version;
import app.ui.AppContext;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import ui.progress.ProgressDialogReporter;

public class RegistrationTask implements Runnable {

    private final RegistrationOptions options;
    private final ProgressDialogReporter progress;
    private final Activity activity;
    private final boolean forceUpdate;

    public RegistrationTask(Activity activity, ProgressDialogReporter progress, RegistrationOptions options, boolean forceUpdate) {
        this.progress = progress;
        this.options = options;
        this.activity = activity;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public void run() {
        try {
            SettingsStore settings = TAppAndroPos.getInstance().getSettingsStore();
            // Clears and flushes Auxiliary/CompatibilityChecked before contacting the server.
            settings.writeBoolean("Auxiliary", "CompatibilityChecked", false);
            settings.flush();

            Version serverDefVersion = ServerRegistration.registerInCloud(options, progress,this.activity, forceUpdate);
            Version clientDefVersion = SessionFactory.defaultVersion;
            String message;
            // Only a server version lower than the client's selects the mismatch message with both
            // formatted versions; equal or higher versions give the plain success text.
            if(serverDefVersion.compareTo(clientDefVersion)<0) {
                message = activity.getString(
                        R.string.lt_dialog_mem_clo_regSuccessVersionIncompatibility,
                        serverDefVersion.format(),
                        clientDefVersion.format()
                );
            } else {
                message = activity.getString(R.string.lt_dialog_mem_clo_regSuccessMsg);
            }
            // If the activity does not implement RegistrationListener, the message is dropped
            // without notice.
            if(activity instanceof RegistrationListener) {
                ((RegistrationListener) this.activity).onRegistrationMessage(
                        message
                );
            }
        } catch(Throwable e) {
            // Catches Throwable, so errors as well as exceptions end in this dialog with their
            // localized message.
            AppContext.getAlertService().showErrorDialog(activity,
                    activity.getString(R.string.lt_dialog_mem_clo_regError),
                    e.getLocalizedMessage()
            );
        } finally {
            // Released in finally so the progress dialog closes on success and failure alike.
            progress.release();
        }
    }

}
