/*
 * Builds a UsbDevice, wraps it in a permission-answer intent marked as granted, and hands the
 * intent straight to a new receiver's onReceive. It then checks that the receiver reports the
 * permission as granted.
 */
package app.devicedb;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The USB permission broadcast that ActivityBase2.requestUsbPermission registers this receiver for.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbPermissionReceiverTest {

    @Test
    public void grantedPermissionIsKept() {
        // The device is used only as the intent's EXTRA_DEVICE value.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x067b, 0x2303, 0, 0, 0, "Prolific", "PL2303",
                "1.0", new UsbConfiguration[0], "433673A9", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        Intent answer = new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        UsbPermissionReceiver receiver = new UsbPermissionReceiver();

        // onReceive is called directly, so no receiver registration or broadcast delivery takes
        // part.
        receiver.onReceive(RuntimeEnvironment.getApplication(), answer);

        assertTrue(receiver.isPermissionGranted());
    }
}
