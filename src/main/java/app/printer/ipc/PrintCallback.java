package app.printer.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback the PEP printer service calls when a printout passed to PrinterApi.print ends:
 * onSuccess, or onError with the failure. Written as the ipc/callback/*ApiCallback binders are.
 */
public interface PrintCallback extends IInterface
{
    abstract class Stub extends Binder implements PrintCallback
    {
        public Stub()
        {
            attachInterface(this, "pl.pep.ipc.printer.callback.PrintCallback");
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Code 1 goes to onSuccess, 2 to onError; unknown codes are passed to Binder.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int iFlags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString("pl.pep.ipc.printer.callback.PrintCallback");
                    return true;

                case FIRST_CALL_TRANSACTION:
                    data.enforceInterface("pl.pep.ipc.printer.callback.PrintCallback");
                    onSuccess();
                    if (reply != null)
                        reply.writeNoException();
                    return true;

                case FIRST_CALL_TRANSACTION + 1:
                    data.enforceInterface("pl.pep.ipc.printer.callback.PrintCallback");
                    // A nonzero int flag marks a parcelled value that follows; zero means null.
                    PrintResult result = 0 != data.readInt() ? PrintResult.CREATOR.createFromParcel(data) : null;
                    onError(result);
                    if (reply != null)
                        reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, iFlags);
        }
    }

    void onSuccess() throws RemoteException;

    void onError(PrintResult result) throws RemoteException;
}
