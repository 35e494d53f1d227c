/*
 * Binds to the K17 printer service by explicit component name and exposes two calls on it. The
 * constructor posts the bind to the UI thread, then polls every 10 ms for up to 3 s until
 * PrinterConnection stores the interface. sendCommand and readStatus act only while that service
 * field is non-null. unbindService releases the binding and clears both fields.
 */
package device2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import fiscal.text.StringUtils;
import k17.ipc.K17Service;

/**
 * Klasa zarządzająca połączeniem z serwisem drukarki
 */

public class PrinterServiceBinder {

    private final Context context;

    /**
     * Written by the connection callbacks on the main thread and read by other threads, hence
     * volatile.
     */
    private volatile K17Service service = null;
    private volatile ServiceConnection connection;

    public PrinterServiceBinder(final Activity ownerActivity) {
        this.context = ownerActivity;

        ownerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PrinterServiceBinder.this.connection = new PrinterConnection();
                final Intent serviceIntent = new Intent() {
                    {
                        setClassName("pl.aldelin.k17jsrv", "pl.aldelin.k17jsrv.K17JService");
                    }
                };
                // Flags 0 leave out BIND_AUTO_CREATE, so this binding does not create the service;
                // it connects only once the service exists.
                PrinterServiceBinder.this.context.bindService(serviceIntent, PrinterServiceBinder.this.connection, 0);
            }
        });

        // oczekiwanie na połączenie z serwisem (maks. 3 s)
        long startTime = System.currentTimeMillis();
        while (getService() == null) {
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed > 3000)
                break;
            StringUtils.sleepMillis(10);
        }
    }

    /**
     * Ustawia układ dla wskazanej pozycji
     *
     * @param position
     *            - numer pozycji
     * @param params
     *            - cztery liczby oddzielone przecinkami (domyślnie 1, 16, 0, 0)
     */

    public void sendCommand(int position, String params) throws RemoteException {
        // Without a service the call does nothing; a RemoteException from setLayout reaches the
        // caller.
        K17Service s = getService();

        if (s != null) {
            String[] numbers = StringUtils.split(params, ",");
            // Fewer than four comma-separated fields sends nothing and extra fields are ignored.
            // The second arguments 1, 0x10 (16), 0 and 0 match the documented defaults.
            if (numbers.length >= 4) {
                s.setLayout(position, StringUtils.parseNumber(numbers[0], 1), StringUtils.parseNumber(numbers[1], 0x10),
                        StringUtils.parseNumber(numbers[2], 0), StringUtils.parseNumber(numbers[3], 0));
            }
        }
    }

    public String readStatus(int channel) {
        K17Service s = getService();

        if (s != null) {
            try {
                int errorCode = s.getErrorCode(channel);
                int param = s.getParam(channel);
                int counter = s.getCounter(channel);
                int deviceState = s.getDeviceState(channel);
                // Joins the four values read for the channel, for example "0,3,12,1". A missing
                // service or a RemoteException gives an empty string instead.
                return String.format("%d,%d,%d,%d", errorCode, param, counter, deviceState);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public void unbindService() {
        // The binding is released whenever one was requested, even if the connection was never
        // made or has dropped; then the fields are cleared.
        ServiceConnection c = connection;
        if (c != null) {
            context.unbindService(c);
        }
        service = null;
        connection = null;
    }

    private class PrinterConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Converts the raw binder to the K17Service interface that every call goes through.
            service = K17Service.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }

    }

    public synchronized K17Service getService() {
        return service;
    }
}
