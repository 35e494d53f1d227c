/*
 * Static helpers that adapt Activity calls to the running API level: finishing the task affinity,
 * recreating an activity and requesting runtime permissions. A permission request goes first to
 * the shared static delegate when one is set. Otherwise it is validated and then either sent to
 * the framework or, below API 23, answered with a result posted to the main thread.
 */
package app.compat;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;

import x.ThemeColors;

public class ActivityHelper extends ThemeColors {
    private static PermissionDelegate permissionDelegate;

    public interface PermissionDelegate {
        boolean delegateRequest(Activity activity, String[] permissions, int requestCode);
    }

    public interface PermissionRequester {
        void notifyPermissionRequested(int requestCode);
    }

    public interface PermissionResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void finishAffinityCompat(Activity activity) {
        activity.finishAffinity();
    }

    public static void recreateActivity(final Activity activity) {
        int sdk = Build.VERSION.SDK_INT;
        // below API 28 the helper may handle the recreation itself
        if (sdk < 28) {
            // On API 23 and below, recreation is posted to the main looper, so it runs after the
            // current callback and is skipped if the activity is finishing by then.
            if (sdk <= 23) {
                new Handler(activity.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (!activity.isFinishing() && !PromoHelper.tryRecreate(activity)) {
                            activity.recreate();
                        }
                    }
                });
                return;
            }
            // On API 24 to 27 the helper is tried synchronously. For example, on API 26 a false
            // result falls through to activity.recreate(), and API 28 and up always go straight
            // there.
            if (PromoHelper.tryRecreate(activity)) {
                return;
            }
        }
        activity.recreate();
    }

    public static void requestPermissionsCompat(final Activity activity, final String[] permissions, final int requestCode) {
        PermissionDelegate delegate = permissionDelegate;
        // A delegate that returns true owns the request, and nothing below runs.
        if (delegate == null || !delegate.delegateRequest(activity, permissions, requestCode)) {
            for (String str : permissions) {
                // isEmpty is true for both null and empty strings, so either one aborts the whole
                // request before any framework call.
                if (TextUtils.isEmpty(str)) {
                    throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions) + " must not contain null or empty values");
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity instanceof PermissionRequester) {
                    ((PermissionRequester) activity).notifyPermissionRequested(requestCode);
                }
                activity.requestPermissions(permissions, requestCode);
            } else if (activity instanceof PermissionResultCallback) {
                // Below API 23 the grant values come from checkPermission, 0 for granted and -1
                // for denied, and are posted so the callback arrives after this method returns.
                // Activities without the callback get no result.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        int[] grantResults = new int[permissions.length];
                        PackageManager packageManager = activity.getPackageManager();
                        String packageName = activity.getPackageName();
                        int length = permissions.length;
                        for (int i = 0; i < length; i++) {
                            grantResults[i] = packageManager.checkPermission(permissions[i], packageName);
                        }
                        ((PermissionResultCallback) activity).onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                });
            }
        }
    }
}
