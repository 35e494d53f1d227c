/*
 * Describes a Binder interface to a remote scanning service with four calls: registering a
 * ScanCallback under an int id, starting a scan with a ScanConfig and ErrorListener, stopping it
 * with a ResultListener, and setConfig with a ConfigListener. ScannerStub.asInterface turns an
 * IBinder into this interface, and its ScannerProxy packs each call into a Parcel that begins with
 * the interface token and sends it with a fixed transaction code. Every call is one-way and reads
 * no reply, so results arrive, if at all, through the listener objects passed in.
 */
package scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import barcode.settings.ScanConfig;
import scanner.callback.ConfigListener;
import scanner.callback.ErrorListener;
import scanner.callback.ResultListener;
import scanner.callback.ScanCallback;

public interface BarcodeScannerApi extends IInterface {
    void registerCallback(int i, ScanCallback scanCallback) throws RemoteException;

    void stopScan(ResultListener resultListener) throws RemoteException;

    void startScan(ScanConfig scanConfig, ErrorListener errorListener) throws RemoteException;

    void setConfig(ConfigListener configListener) throws RemoteException;

    class ParcelUtil {
        /**
         * Writes 1 then the object, or just 0 for null, so the receiver knows whether an object
         * follows.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T obj, int flags) {
            if (obj != null) {
                parcel.writeInt(1);
                obj.writeToParcel(parcel, flags);
                return;
            }
            parcel.writeInt(0);
        }
    }

    abstract class ScannerStub extends Binder implements BarcodeScannerApi {
        public static BarcodeScannerApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process this returns the local implementation, which is then called
            // directly; otherwise the binder is wrapped in a proxy that marshals calls.
            IInterface iin = obj.queryLocalInterface("pl.pep.ipc.barcode.scanner.BarcodeScannerApiInterface");
            if (iin == null || !(iin instanceof BarcodeScannerApi)) {
                return new ScannerProxy(obj);
            }
            return (BarcodeScannerApi) iin;
        }

        private static class ScannerProxy implements BarcodeScannerApi {

            private IBinder remote;

            ScannerProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void startScan(ScanConfig scanConfig, ErrorListener errorListener) throws RemoteException {
                // Parcels come from a pool and are returned by recycle in finally, even when
                // transact throws RemoteException.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("pl.pep.ipc.barcode.scanner.BarcodeScannerApiInterface");
                    ScanConfig scanConfig2 = scanConfig;
                    ParcelUtil.writeParcelable(_data, scanConfig2, 0);
                    // Sends the listener's binder so the service can call back into this process.
                    _data.writeStrongInterface(errorListener);
                    // Code 2 identifies this call; flag 1 is IBinder.FLAG_ONEWAY, so transact
                    // returns without waiting and no reply parcel is used.
                    this.remote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void stopScan(ResultListener resultListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("pl.pep.ipc.barcode.scanner.BarcodeScannerApiInterface");
                    _data.writeStrongInterface(resultListener);
                    this.remote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void registerCallback(int id, ScanCallback scanCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("pl.pep.ipc.barcode.scanner.BarcodeScannerApiInterface");
                    // Parcel fields are read back in write order, so the id must stay ahead of the
                    // callback.
                    _data.writeInt(id);
                    _data.writeStrongInterface(scanCallback);
                    this.remote.transact(4, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void setConfig(ConfigListener configListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("pl.pep.ipc.barcode.scanner.BarcodeScannerApiInterface");
                    _data.writeStrongInterface(configListener);
                    this.remote.transact(5, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
