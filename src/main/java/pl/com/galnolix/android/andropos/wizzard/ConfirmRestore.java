/*
 * Runnable that asks whether to restore the chosen backup, naming its directory and report time,
 * and on YES posts a RestoreAction to the activity's UI thread; NO or CANCEL does nothing.
 * onItemClick starts it on its own thread.
 */
package pl.com.galnolix.android.andropos.wizzard;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.application.AlertService;

import app.ui.AppContext;

/*
    Zapytanie czy przwraca dane, po potwierdzeniu wykonuje operację
 */
class ConfirmRestore implements Runnable{

    /**
     * Both fields are read by RestoreAction through this instance.
     */
    final ActivityQualaTraRecover recover;
    final ActivityQualaTraRecover.RecoveryItem item;

    ConfirmRestore(ActivityQualaTraRecover recover, ActivityQualaTraRecover.RecoveryItem item){
        this.recover = recover;
        this.item = item;
    }

    @Override
    public void run() {
        String title = recover.getString(R.string.lt_nc_rearchive_questionTitle);
        // The format arguments are the backup directory name first and the report time second,
        // matching the order of lt_nc_rearchive_question1.
        String message = recover.getString(
                R.string.lt_nc_rearchive_question1, item.getPosNo() , item.getDateTime()
        );

        if ( AppContext.getAlertService().askYesNoCancel(recover, title, message, false) == AlertService.DialogResult.YES) {
            recover.runOnUiThread(new RestoreAction(this));
        }
    }

}
