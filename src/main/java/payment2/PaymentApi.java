/*
 * Client-side binder proxy for a remote payment service. asInterface wraps an IBinder either as
 * the in-process implementation or as Proxy2. Each Proxy2 method writes the interface token, then
 * for requests a 1/0 presence flag followed by the request's parcel form, then the callback's
 * binder, so the receiver can read them back in that order. Calls are one-way, so results can only
 * come back through the callback binders. If a transaction is not delivered and a default
 * implementation is set, the call is forwarded to it instead.
 */
package payment2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.ipc.refund.RefundRequest;
import app.ipc.sale.SaleRequest;

import ipc.callback.LastPrintoutApiCallback;
import ipc.callback.RefundApiCallback;
import ipc.callback.SaleApiCallback;

public interface PaymentApi extends IInterface {
    void sendPayment(RefundRequest refundRequest, RefundApiCallback refundApiCallback) throws RemoteException;

    void sendRequest(SaleRequest saleRequest, SaleApiCallback saleApiCallback) throws RemoteException;

    void cancelPayment(LastPrintoutApiCallback lastPrintoutApiCallback) throws RemoteException;

    abstract class Stub extends Binder implements PaymentApi {
        /**
         * Returns null for a null binder. An object in the same process that is registered under
         * the descriptor is returned directly, with no parceling. Any other binder is wrapped in a
         * new Proxy2.
         */
        public static PaymentApi asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface("pl.pep.ipc.payment.PaymentApiInterface");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof PaymentApi)) {
                return new Proxy2(binder);
            }
            return (PaymentApi) queryLocalInterface;
        }

        public static PaymentApi getDefaultImpl() {
            return Proxy2.defaultImpl;
        }

        private static class Proxy2 implements PaymentApi {
            /**
             * Shared fallback returned by getDefaultImpl; it is used only when transact reports
             * that a transaction was not delivered.
             */
            public static PaymentApi defaultImpl;
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            public void sendRequest(SaleRequest saleRequest, SaleApiCallback saleApiCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("pl.pep.ipc.payment.PaymentApiInterface");
                    // The leading int tells the receiver whether a request object follows, so a
                    // null request is sent as a bare 0.
                    if (saleRequest != null) {
                        obtain.writeInt(1);
                        saleRequest.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // The callback travels as a binder so the remote side can call back into this
                    // process; null is written when there is no callback.
                    obtain.writeStrongBinder(saleApiCallback != null ? saleApiCallback.asBinder() : null);
                    // Code 1 identifies this method, and flag 1 is IBinder.FLAG_ONEWAY, so
                    // transact does not wait and no reply parcel is passed. The call falls through
                    // to the forward only when transact returns false and a default implementation
                    // exists.
                    if (this.remote.transact(1, obtain, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().sendRequest(saleRequest, saleApiCallback);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when writing or
                    // transact throws.
                    obtain.recycle();
                }
            }

            public void sendPayment(RefundRequest refundRequest, RefundApiCallback refundApiCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("pl.pep.ipc.payment.PaymentApiInterface");
                    if (refundRequest != null) {
                        obtain.writeInt(1);
                        refundRequest.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    obtain.writeStrongBinder(refundApiCallback != null ? refundApiCallback.asBinder() : null);
                    // Same layout as sendRequest, sent under transaction code 2.
                    if (this.remote.transact(2, obtain, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().sendPayment(refundRequest, refundApiCallback);
                } finally {
                    obtain.recycle();
                }
            }

            public void cancelPayment(LastPrintoutApiCallback lastPrintoutApiCallback) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("pl.pep.ipc.payment.PaymentApiInterface");
                    obtain.writeStrongBinder(lastPrintoutApiCallback != null ? lastPrintoutApiCallback.asBinder() : null);
                    // Code 8 carries only the token and the callback binder, with no request
                    // object.
                    if (this.remote.transact(8, obtain, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().cancelPayment(lastPrintoutApiCallback);
                } finally {
                    obtain.recycle();
                }
            }

            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
