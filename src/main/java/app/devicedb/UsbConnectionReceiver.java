/*
 * Listens for USB attach and detach broadcasts. A detach is only logged. An attach is logged and,
 * when the receiving context is an Activity, starts a background thread that compares the device's
 * port key with the port configured for BarcodeReader1. On a match, that thread reinitialises the
 * barcode reader. Any Throwable raised in onReceive itself is logged instead of propagating.
 */
package app.devicedb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.logging.Level;

import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import pl.com.galnolix.android.serialport.SerialPortFactory;

import app.barcode.BarcodeListener;
import app.ui.AppContext;

public class UsbConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A broadcast without a device extra is ignored.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                switch (intent.getAction()) {
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                        onDeviceAttached(device, context);
                        break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        onDeviceDetached(device);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            AppContext.getLogger().logWithCause(Level.SEVERE,
                    "Błąd podczas obsługi zdarzenia w TUSBConnectionBroadcastReceiver",
                    t);
        }
    }

    private void onDeviceAttached(UsbDevice device, Context context) {
        AppContext.getLogger().log(Level.INFO, "Podłączono urządzenie USB: " + device.toString());
        reconnectBarcodeReader(device, context);
    }

    private void onDeviceDetached(UsbDevice device) {
        AppContext.getLogger().log(Level.INFO, "Odłączono urządzenie USB: " + device.toString());
    }

    private void reconnectBarcodeReader(final UsbDevice device, final Context context) {

        if (!(context instanceof Activity)) {
            return;
        }

        // The reconnect runs on its own thread, so onReceive returns without waiting for the
        // reader to start.
        final Thread reconnect = new Thread() {
            @Override
            public void run() {
                final TAppAndroPos app = TAppAndroPos.getInstance();
                // When no port is saved for BarcodeReader1, the app's serial port path is used as
                // the expected key.
                final String usbPortKey = app.basicSettings("BarcodeReader1")
                        .getString("Port", app.getSerialPortPath());
                // Only the device whose key equals the configured port triggers a reinit; any
                // other USB device is ignored.
                if (SerialPortFactory.getUsbPortKey(device).equals(usbPortKey)) {
                    app.initBarcodeReader((Activity) context);
                    if (context instanceof BarcodeListener) {
                        // The old listeners are removed before the current Activity is registered,
                        // and only when that Activity is a BarcodeListener.
                        app.getCardService().removeAllListeners();
                        app.getCardService().addListener((BarcodeListener) context);
                    }
                }
            }
        };

        reconnect.start();
    }

}
