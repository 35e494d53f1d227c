/*
 * Stand-in for the barcode-scanner interface of the PAX/PEP terminal-management app (test use
 * only). It is not the scanner: it is the binder the app's reader (app.barcode.PepPaxBarcodeReader,
 * bound through scanner.ScannerConnector to pl.pep.mngapp's aidl.TerminalManagementApiService with
 * action "pl.pep.ipc.barcode.scanner") gets back. It reports the scanner available, keeps the scan
 * callback registered last and hands it each code that scan() is given.
 * A test hands it to the bind of that service (Robolectric's bindService registry).
 */
package stubs.pax;

import android.os.Parcel;
import android.os.RemoteException;

import barcode.settings.OptionMap;
import barcode.settings.Payload;
import barcode.settings.ScanConfig;
import scanner.BarcodeScannerApi;
import scanner.callback.ConfigListener;
import scanner.callback.ErrorListener;
import scanner.callback.ResultListener;
import scanner.callback.ScanCallback;

public class PaxScannerStandIn extends BarcodeScannerApi.ScannerStub {

    private volatile ScanCallback callback;

    public PaxScannerStandIn() {
        attachInterface(this, "pl.pep.ipc.barcode.scanner.BarcodeScannerApiInterface");
    }

    @Override
    public void setConfig(ConfigListener listener) throws RemoteException {
        listener.onResult(true, new OptionMap());
    }

    @Override
    public void startScan(ScanConfig config, ErrorListener listener) throws RemoteException {
        listener.onComplete();
    }

    @Override
    public void registerCallback(int id, ScanCallback scanCallback) {
        callback = scanCallback;
    }

    @Override
    public void stopScan(ResultListener listener) throws RemoteException {
        listener.onComplete();
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    /** Whether a reader has registered for the scanned codes. */
    public boolean isListened() {
        return callback != null;
    }

    /** The scanner reads the code: the registered callback gets it as its payload's text. */
    public void scan(String code) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        java.util.Map<Integer, Object> values = new java.util.HashMap<>();
        values.put(1, code);
        parcel.writeMap(values);
        parcel.setDataPosition(0);
        callback.onScan(Payload.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
