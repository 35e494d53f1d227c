/*
 * Reacts to system broadcasts: on a K17 device profile it starts ActivityMain after boot when the
 * launcher check allows, and on shutdown it closes the sale activity, logging before and after.
 */
package pl.com.galnolix.android.andropos.main;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import app.ui.AppContext;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.activities.ActivityMain;

public class TBroadcastReceivers extends BroadcastReceiver {

    /**
     * Returns true unless a specific launcher package is installed with version code 8 or higher,
     * so an absent launcher also lets the main activity start at boot.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean checkLauncherVersion(
            Context context) {
        for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0)) {
            if (pi.packageName.equals("pl.aldelin.k17.launcher")) {
                return pi.versionCode < 8;
            }
        }

        return true;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if (TAppAndroPos.getInstance().getDeviceProfile().isK17())
            if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                    && checkLauncherVersion(context)) {
                final Intent bootIntent = new Intent(context, ActivityMain.class);
                // A receiver's context is not an activity, so the new-task flag is needed to start
                // one.
                bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(bootIntent);
            }
        // Shutdown is handled whatever the device profile.
        if ( intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
             AppContext.getLogger().log(Level.INFO, "Zwijać się! Prąd odcinają!");
            TAppAndroPos.getInstance().closeSaleActivity();
            AppContext.getLogger().log(Level.INFO, "Koniec pracy programu (na ACTION_SHUTDOWN)");
        }
    }
}
