/*
 * Runnable that LicenseImportTask posts to the UI thread to show a license dialog for the imported
 * LicenseInfo.
 */
package pl.com.galnolix.android.andropos.activities;

import app.dialogs3.LicenseDialog;
import app.dialogs3.LicenseInfo;
import app.ui.AppContext;
import app.util.AndroidUtils;

import pl.com.galnolix.android.andropos.R;

class LicenseDialogTask implements Runnable {

    final private LicenseInfo license;
    final private LicenseImportTask importTask;

    LicenseDialogTask(LicenseImportTask tsk,LicenseInfo license) {
        this.importTask = tsk;
        this.license=license;
    }

    @Override
    public void run() {
        // Uses the import task's maintenance activity and callback and a full-height themed
        // layout, with the dark icon when the device profile reports the next family.
        LicenseDialog licdlg = new LicenseDialog(
                importTask.maintenance,
                importTask.callback,
                AndroidUtils.resolveThemeAttr(importTask.maintenance.getTheme(), R.attr.alt_dialog_common_license_fullheight),
                AppContext.getPlatform().getDeviceProfile().isNextFamily() 
                    ? R.drawable.icon_gastro_dark 
                    : R.drawable.icon_gastro,
                LicenseDialog.DialogType.dcm_License,
                license
        );
        licdlg.show();
    }
}
