/*
 * Receiving side of a Binder callback for last-printout results. LastPrintoutCallbackStub
 * registers itself under its descriptor. onTransact unpacks each incoming call, passes it to
 * onPrintoutResponse or onPrintout, which a subclass implements, and then writes the object back
 * into the reply.
 */
package ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.ipc.IpcResult;
import app.ipc.lastprintout.LastPrintoutIpcResponse;

public interface LastPrintoutApiCallback extends IInterface
{
    abstract class LastPrintoutCallbackStub extends Binder implements LastPrintoutApiCallback
    {
        public LastPrintoutCallbackStub()
        {
            // attachInterface lets queryLocalInterface hand this object straight to callers in the
            // same process.
            attachInterface(this, "pl.pep.ipc.payment.callback.LastPrintoutApiCallback");
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int iFlags) throws RemoteException
        {
            IpcResult ipcResult;
            LastPrintoutIpcResponse result;
            switch (code)
            {
                // Answers the standard descriptor query without reading the data parcel.
                case INTERFACE_TRANSACTION:
                    reply.writeString("pl.pep.ipc.payment.callback.LastPrintoutApiCallback");
                    return true;

                case 1:
                    // enforceInterface throws SecurityException when the caller's interface token
                    // differs from this descriptor.
                    data.enforceInterface("pl.pep.ipc.payment.callback.LastPrintoutApiCallback");
                    // A leading int flags whether an object follows. Zero means the callback
                    // receives null.
                    if (0 != data.readInt())
                    {
                        result = LastPrintoutIpcResponse.CREATOR.createFromParcel(data);
                    }
                    else result = null;
                    onPrintoutResponse(result);
                    // After the callback, the object is written back with flag 1
                    // (PARCELABLE_WRITE_RETURN_VALUE), so the caller can read any changes the
                    // callback made.
                    reply.writeNoException();
                    if (result != null)
                    {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 1);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;

                case 2:
                    data.enforceInterface("pl.pep.ipc.payment.callback.LastPrintoutApiCallback");
                    if (0 != data.readInt())
                    {
                        ipcResult = IpcResult.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        ipcResult = null;
                    }
                    onPrintout(ipcResult);
                    reply.writeNoException();
                    if (ipcResult != null)
                    {
                        reply.writeInt(1);
                        ipcResult.writeToParcel(reply, 1);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;
            }
            // Other codes fall through to Binder's default handling, which returns false for
            // unknown codes.
            return super.onTransact(code, data, reply, iFlags);
        }
    }

    void onPrintoutResponse(LastPrintoutIpcResponse paramLastPrintoutIpcResponse);

    void onPrintout(IpcResult paramIpcResult);
}
