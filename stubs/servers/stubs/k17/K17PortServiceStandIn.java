/*
 * Stand-in for the port side of the K17 terminal's printer service (test use only). It is not the
 * terminal's service: it is the binder that the settings screen (ActivityPreferences) and its port
 * dialogs (TCOMPreference, TPC2Preference, TTangoRS232Preference) get back when they bind
 * pl.aldelin.k17jsrv's K17JService. It keeps the line layout each setLayout call gives a position
 * and the port each setPosition call maps to it, and reads them back one field each as
 * k17.ipc.K17Service describes (getErrorCode speed, getParam size, getCounter stop, getDeviceState
 * parity, getItemInfo the mapped port); a position never set reads 0. It keeps the registered
 * callback. A test hands it to the bind of that service (Robolectric's bindService registry).
 */
package stubs.k17;

import k17.ipc.K17Callback;
import k17.ipc.K17Service;

import java.util.HashMap;
import java.util.Map;

public class K17PortServiceStandIn extends K17Service.K17ServiceStub {

    private final Map<Integer, int[]> layouts = new HashMap<>();
    private final Map<Integer, Integer> positions = new HashMap<>();
    private K17Callback callback;

    @Override
    public synchronized void registerCallback(K17Callback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void unregisterCallback(K17Callback callback) {
        if (this.callback == callback) this.callback = null;
    }

    @Override
    public void resetPrinter() {
        throw new UnsupportedOperationException("printer calls are not part of this stand-in");
    }

    @Override
    public void cancelDocument() {
        throw new UnsupportedOperationException("printer calls are not part of this stand-in");
    }

    @Override
    public void sendOk() {
        throw new UnsupportedOperationException("printer calls are not part of this stand-in");
    }

    @Override
    public void sendCancel() {
        throw new UnsupportedOperationException("printer calls are not part of this stand-in");
    }

    @Override
    public int getErrorCode(int position) {
        return layout(position)[0];
    }

    @Override
    public int getParam(int position) {
        return layout(position)[1];
    }

    @Override
    public int getCounter(int position) {
        return layout(position)[2];
    }

    @Override
    public int getDeviceState(int position) {
        return layout(position)[3];
    }

    @Override
    public synchronized int getItemInfo(int position) {
        Integer port = positions.get(position);
        return port == null ? 0 : port;
    }

    @Override
    public synchronized void setLayout(int position, int speed, int size, int stop, int parity) {
        layouts.put(position, new int[]{speed, size, stop, parity});
    }

    @Override
    public synchronized void setPosition(int position, int value) {
        positions.put(position, value);
    }

    /** The layout last set for this position (speed, size, stop, parity as sent), zeros if none. */
    public synchronized int[] layout(int position) {
        int[] layout = layouts.get(position);
        return layout == null ? new int[4] : layout.clone();
    }

    /** The callback the app registered last, null if none or unregistered. */
    public synchronized K17Callback getCallback() {
        return callback;
    }
}
