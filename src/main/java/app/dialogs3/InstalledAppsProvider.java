/*
 * Lists launchable installed applications, minus a fixed set of packages, as dialog items with
 * 48-pixel icons. It reports the chosen package and a shortened label to a callback. getInstance
 * caches one provider and replaces it whenever the context or listener passed differs by identity.
 * getInstalledApps must run before the click listener is used, because the listener indexes into
 * selectedApps, which only that method fills, in the same order as the returned items.
 */
package app.dialogs3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import app.ui.AppContext;

import device2.DeviceTypeDetector;

import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;

import app.fileselect.IconItem;
import app.fileselect.SelectionDialogFragment;

/**
 * Provides installed application items with icons for a selection dialog.
 */
public class InstalledAppsProvider {

    private final Context context;
    private final PackageManager packageManager;
    private final List<ApplicationInfo> selectedApps;
    private final AppSelectListener listener;
    /**
     * Shared cache behind getInstance; it keeps the context it was built with until it is
     * replaced.
     */
    private static InstalledAppsProvider instance;

    public interface AppSelectListener {
        void onAppSelected(String packageName, String appLabel);
    }

    private InstalledAppsProvider(Context context, AppSelectListener listener) {
        this.context = context;
        this.listener = listener;
        this.packageManager = context.getPackageManager();
        this.selectedApps = new ArrayList<>();
    }

    public static InstalledAppsProvider getInstance(Context context, AppSelectListener listener) {
        // Compared by reference, so passing a new listener object each time rebuilds the provider
        // and drops the previously built app list.
        if (instance == null || instance.context != context || instance.listener != listener) {
            instance = new InstalledAppsProvider(context, listener);
        }
        return instance;
    }

    private boolean isExcludedPackage(String packageName) {
        String[] excluded = {
            "pl.aldelin.k17jsrv",
            "com.embarcadero.AndroWiking",
            "pl.com.galnolix.android.andropos",
            "com.avast.android.mobilesecurity",
            "pl.com.galnolix.android.androsetup",
            "com.android.settings",
            "com.storyous.storyouspay"
        };
        for (String pkg : excluded) {
            // Matching ignores case, so the check holds whatever letter case the installed package
            // name uses.
            if (pkg.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    private Drawable toIconDrawable(Drawable icon) {
        try {
            Bitmap bitmap;

            // A bitmap drawable already has pixels; any other drawable, such as a vector icon, is
            // drawn onto a new bitmap of its intrinsic size.
            if (icon instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) icon).getBitmap();
            } else {
                int width = icon.getIntrinsicWidth();
                int height = icon.getIntrinsicHeight();
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);
            }

            // Every icon is scaled to 48 by 48 without filtering, so a 192-pixel icon, for
            // example, shrinks fourfold with nearest-pixel sampling.
            bitmap = Bitmap.createScaledBitmap(bitmap, 48, 48, false);
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Throwable e) {
            AppContext.getLogger().logWithCause(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns icon for "Run external app" action based on device type.
     */
    public Drawable getRunExternalIcon(String info) {
        // The generic drawable is used only when the profile is neither of the next family nor one
        // of the listed device types; the info argument does not affect the choice.
        if (!TAppAndroPos.getInstance().getDeviceProfile().isNextFamily() &&
            !TAppAndroPos.getInstance().getDeviceProfile().getDeviceType().isOneOf(DeviceTypeDetector.DeviceType.NexGo, DeviceTypeDetector.DeviceType.K2Pay, DeviceTypeDetector.DeviceType.SunmiPortrait, DeviceTypeDetector.DeviceType.Pax, DeviceTypeDetector.DeviceType.AldelinSDF64)) {
            return context.getResources().getDrawable(R.drawable.su1_fun_runexternalapp);
        } else {
            return context.getResources().getDrawable(R.drawable.k17_icon_runexternalapp);
        }
    }

    /**
     * Truncates label to 10 characters.
     */
    public static String truncateLabel(String label) {
        // For example "Calculator Pro" (14 characters) becomes "Calculator"; labels of 10
        // characters or fewer come back unchanged.
        if (label.length() > 10) {
            return label.substring(0, 10);
        }
        return label;
    }

    /**
     * Builds and returns the list of launchable, non-excluded installed application items.
     */
    public IconItem[] getInstalledApps() {
        // The capacity comes from the previous call's list size and is only an allocation hint.
        ArrayList<IconItem> items = new ArrayList<>(selectedApps.size());

        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        selectedApps.clear();

        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo appInfo = packages.get(i);
            Intent intent = packageManager.getLaunchIntentForPackage(appInfo.packageName);
            // Packages without a launch intent have no launcher entry and are skipped, as are
            // excluded ones, so items and selectedApps skip them together.
            if (intent == null || isExcludedPackage(appInfo.packageName)) {
                continue;
            }

            items.add(new IconItem(toIconDrawable(appInfo.loadIcon(packageManager)), appInfo.loadLabel(packageManager).toString()));
            // selectedApps is cleared at the start of each call, so positions always line up with
            // the most recently built list.
            selectedApps.add(appInfo);
        }

        return items.toArray(new IconItem[items.size()]);
    }

    /**
     * Creates a SelectionListener for handling app click events.
     */
    public SelectionDialogFragment.SelectionListener createClickListener() {
        return new AppClickListener();
    }

    private class AppClickListener implements SelectionDialogFragment.SelectionListener {
        @Override
        public boolean onItemChosen(String tag, AdapterView<?> adapterView, View view, int position, long id) {
            ApplicationInfo selectedApp = selectedApps.get(position);
            if (listener != null) {
                // The dialog shows the full label, but the callback receives the truncated one.
                listener.onAppSelected(selectedApp.packageName, truncateLabel(selectedApp.loadLabel(packageManager).toString()));
            }
            return true;
        }

        @Override
        public void onCancelled(String tag) {
        }
    }
}
