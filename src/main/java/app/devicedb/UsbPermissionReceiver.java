/*
 * Records the answer to a USB permission request. Any broadcast marks it as received, and for the
 * permission action with a device extra it stores the granted flag, which callers read through
 * isReceived and isPermissionGranted.
 */
package app.devicedb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.logging.Level;

import app.ui.AppContext;

public class UsbPermissionReceiver extends BroadcastReceiver {

    /**
     * Set for any broadcast delivered here, including other actions, and never reset.
     */
    private boolean received = false;
    private boolean permissionGranted = false;

    public boolean isReceived() {
        return received;
    }

    public boolean isPermissionGranted() {
        return permissionGranted;
    }

    /**
     * Lets a caller reset or preset the flag before or after a request.
     */
    public void setPermissionGranted(boolean b) {
        permissionGranted = b;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        received = true;

        // Any other action only marks the broadcast as received.
        if ("com.android.example.USB_PERMISSION".equals(intent.getAction())) {

            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (device != null) {
                // The broadcast's answer is kept in permissionGranted; a granted permission is also
                // logged.
                permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permissionGranted) {
                    AppContext.getLogger().log(Level.INFO, "Udzielono uprawnienia do czytnika kodów USB");
                }
            }
        }
    }
}
