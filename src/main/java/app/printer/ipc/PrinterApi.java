/*
 * Binder IPC contract for sending a print request with an optional callback, in the stub-and-proxy
 * pattern used by AIDL. asInterface turns an IBinder into a PrinterApi: null stays null, a
 * same-process implementation is returned as is, and a remote binder is wrapped in a proxy that
 * marshals the call into a Parcel.
 */
package app.printer.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PrinterApi extends IInterface {
    void print(String text, PrintCallback callback) throws RemoteException;

    abstract class PrinterApiStub extends Binder implements PrinterApi {
        public static PrinterApi asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // This descriptor must match the token the proxy writes, so that both sides agree on
            // the interface.
            IInterface localInterface = binder.queryLocalInterface("pl.pep.ipc.printer.PrinterApiInterface");
            if (localInterface != null && (localInterface instanceof PrinterApi)) {
                return (PrinterApi) localInterface;
            }
            return new PrinterApiProxy(binder);
        }

        public static PrinterApi getDefaultImpl() {
            return PrinterApiProxy.defaultImpl;
        }

        private static class PrinterApiProxy implements PrinterApi {
            public static PrinterApi defaultImpl;
            private IBinder remote;

            PrinterApiProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void print(String receipt, PrintCallback callback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("pl.pep.ipc.printer.PrinterApiInterface");
                    obtain.writeString(receipt);
                    obtain.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // This is a one-way transaction with no reply parcel, so the caller does not
                    // wait and no result or remote exception comes back. A false return falls back
                    // to the default implementation if one is set.
                    if (this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, obtain, null, IBinder.FLAG_ONEWAY)) {
                        return;
                    }
                    if (PrinterApiStub.getDefaultImpl() != null) {
                        PrinterApiStub.getDefaultImpl().print(receipt, callback);
                    }
                } finally {
                    obtain.recycle();
                }
            }
        }
    }
}
