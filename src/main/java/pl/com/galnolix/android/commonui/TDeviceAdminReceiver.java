package pl.com.galnolix.android.commonui;

import android.app.admin.DeviceAdminReceiver;

/**
 * Administrator urządzenia programu: komponent, któremu właściciel urządzenia zezwala na tryb
 * kiosku (lock task, ActivityBase2.enterLockTask).
 */
public class TDeviceAdminReceiver extends DeviceAdminReceiver {
}
