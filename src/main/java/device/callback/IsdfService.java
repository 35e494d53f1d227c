/*
 * Defines a remote service that accepts and removes callback registrations, plus the client-side
 * code to call it. asInterface turns a service IBinder into an IsdfService. It returns the local
 * object when the service lives in this process; otherwise it returns a proxy. The proxy writes
 * the descriptor and the callback's asBinder() result into a Parcel and sends it with the matching
 * transaction code, so the service can later call back through that binder.
 */
package device.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IsdfService extends IInterface {
    void registerCallback(IsdfCallback isdfCallback) throws RemoteException;

    void unregisterCallback(IsdfCallback isdfCallback) throws RemoteException;

    abstract class IsdfServiceStub extends Binder implements IsdfService {
        private static final String DESCRIPTOR = "pl.aldelin.hdsoft.ISDFAidlInterface";
        /**
         * Codes 7 and 8 must equal those the service side dispatches on.
         */
        static final int TRANSACTION_registerCallback = 7;
        static final int TRANSACTION_unregisterCallback = 8;

        /**
         * A null binder gives a null result, so callers must check it before use.
         */
        public static IsdfService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder, or a local object of another type, yields a new proxy on each call.
            if (iin == null || !(iin instanceof IsdfService)) {
                return new IsdfServiceProxy(obj);
            }
            return (IsdfService) iin;
        }

        public static IsdfService getDefaultImpl() {
            return IsdfServiceProxy.defaultImpl;
        }

        private static class IsdfServiceProxy implements IsdfService {
            /**
             * Static fallback shared by all proxies; it is used only when a transact returns
             * false, and it stays null until some code assigns it.
             */
            public static IsdfService defaultImpl;
            private IBinder mRemote;

            IsdfServiceProxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void registerCallback(IsdfCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than rejected here.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    // Flags 0 makes a synchronous two-way call that blocks until the service
                    // replies.
                    boolean _status = mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    // When transact returns false and a default implementation is set, the call
                    // goes to it instead; otherwise the reply is read as usual.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerCallback(cb);
                        return;
                    }
                    // Rethrows on this side an exception the service reported in the reply.
                    _reply.readException();
                } finally {
                    // Both Parcels return to the pool on every path, including the fallback return
                    // and thrown exceptions.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IsdfCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    boolean _status = mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterCallback(cb);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
