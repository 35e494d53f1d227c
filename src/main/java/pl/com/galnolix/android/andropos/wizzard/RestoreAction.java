/*
 * Runs on the UI thread after confirmation and hands the restore to the application's
 * BackupController. It passes the activity, the backup directory name, the raw login and the
 * current test-mode flag.
 */
package pl.com.galnolix.android.andropos.wizzard;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.backup.BackupController;
import app.receipt3.ReceiptCallback;

/*
    Operacja przywracania danych, wykonywana gdy uzytkownik potwierdzi
 */
class RestoreAction implements Runnable {

    final ConfirmRestore confirm;

    RestoreAction(ConfirmRestore confirm){
        this.confirm = confirm;
    }

    @Override
    public void run() {
        boolean testFlag = TAppAndroPos.getInstance().isTestMode();

        BackupController controller = TAppAndroPos.getInstance().getArchiver();
        // The login passed here is the raw "Login" extra and may be null or empty, while the
        // listing used loginName only when it was non-empty.
        controller.restoreFromServer(confirm.recover, confirm.item.getPosNo(), confirm.recover.login, testFlag, new ReceiptCallback());
    }
}
