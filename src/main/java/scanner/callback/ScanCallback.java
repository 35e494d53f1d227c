package scanner.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import barcode.settings.Payload;
import barcode.settings.ScanResult;

/**
 * Receives what the scanner reads (BarcodeScannerApi.registerCallback): onScan with the decoded payload, or onError.
 * One-way callback binder of the PEP barcode-scanner service, written as the ipc/callback/*
 * binders are.
 */
public interface ScanCallback extends IInterface {
    String DESCRIPTOR = "pl.pep.ipc.barcode.scanner.callback.ScanCallback";

    abstract class Stub extends Binder implements ScanCallback {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Codes: 1 onError, 2 onScan (a nonzero int before a parcelled value marks it present); others go to
         * Binder.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    ScanResult result = data.readInt() != 0 ? ScanResult.CREATOR.createFromParcel(data) : null;
                    onError(result);
                    return true;

                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    Payload payload = data.readInt() != 0 ? Payload.CREATOR.createFromParcel(data) : null;
                    onScan(payload);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    void onError(ScanResult result) throws RemoteException;

    void onScan(Payload payload) throws RemoteException;
}
