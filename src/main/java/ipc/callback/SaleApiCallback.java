/*
 * Receiving side of a Binder callback for sale results. SaleCallbackStub registers itself under
 * its descriptor. onTransact maps code 1 to onSaleError, 2 to onSaleConfirmed and 3 to
 * onSaleResult, which a subclass implements. Each call reads an optional parcelable, hands it to
 * the callback, and writes it back into the reply.
 */
package ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.ipc.IpcHeader;
import app.ipc.IpcResult;
import app.ipc.sale.SaleIpcResponse;

public interface SaleApiCallback extends IInterface
{
    abstract class SaleCallbackStub extends Binder implements SaleApiCallback
    {
        public SaleCallbackStub()
        {
            // attachInterface lets queryLocalInterface hand this object straight to callers in the
            // same process.
            attachInterface(this, "pl.pep.ipc.payment.callback.SaleApiCallback");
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
            SaleIpcResponse response;
            IpcHeader header;
            switch (code)
            {
                // Answers the standard descriptor query without reading the data parcel.
                case INTERFACE_TRANSACTION:
                    reply.writeString("pl.pep.ipc.payment.callback.SaleApiCallback");
                    return true;

                case 3:
                    // enforceInterface throws SecurityException when the caller's interface token
                    // differs from this descriptor.
                    data.enforceInterface("pl.pep.ipc.payment.callback.SaleApiCallback");
                    // A leading int flags whether an object follows. Zero means the callback
                    // receives null, and a zero flag is written back.
                    if (0 != data.readInt())
                    {
                        ipcResult = IpcResult.CREATOR.createFromParcel(data);

                    }
                    else
                    {
                        ipcResult = null;
                    }
                    onSaleResult(ipcResult);
                    // The reply carries the no-exception marker first, then the object again with
                    // flag 1, so the caller can read changes made by the callback.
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

                // Same pattern as code 3, but the payload is a SaleIpcResponse.
                case 2:
                    data.enforceInterface("pl.pep.ipc.payment.callback.SaleApiCallback");
                    if (0 != data.readInt())
                    {
                        response = SaleIpcResponse.CREATOR.createFromParcel(data);

                    }
                    else
                    {
                        response = null;
                    }
                    onSaleConfirmed(response);
                    reply.writeNoException();
                    if (response != null)
                    {
                        reply.writeInt(1);
                        response.writeToParcel(reply, 1);

                    }
                    else
                    {
                        reply.writeInt(0);
                    }
                    return true;

                // The error callback receives only a header object, which may also be null.
                case 1:
                    data.enforceInterface("pl.pep.ipc.payment.callback.SaleApiCallback");
                    if (0 != data.readInt())
                    {
                        header = IpcHeader.CREATOR.createFromParcel(data);

                    }
                    else
                    {
                        header = null;
                    }
                    onSaleError(header);
                    reply.writeNoException();
                    if (header != null)
                    {
                        reply.writeInt(1);
                        header.writeToParcel(reply, 1);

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

    void onSaleConfirmed(SaleIpcResponse paramSaleIpcResponse);

    void onSaleResult(IpcResult paramIpcResult);

    void onSaleError(IpcHeader paramIpcHeader);
}
