/*
 * Binder interface for a single remote call, check(appKey), which returns a boolean. asInterface
 * gives the in-process implementation when the binder has one, and otherwise a Proxy2 that writes
 * the key into a Parcel, runs the transaction and reads the result. If the transaction is not
 * handled, a static default implementation is used when one is set.
 */
package appcheck;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AppCheckService extends IInterface {

    boolean check(String appKey) throws RemoteException;

    /**
     * Binder-side base class; asInterface wraps a remote binder in a proxy.
     */
    public static abstract class Stub extends Binder implements AppCheckService {
        
        public static AppCheckService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder living in the same process returns its own object here, so calls skip
            // marshalling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof AppCheckService) {
                return (AppCheckService)iin;
            }
            return new AppCheckService.Stub.Proxy2(obj);
        }
        
        public static AppCheckService getDefaultImpl() {
            return AppCheckService.Stub.Proxy2.defaultImpl;
        }
        
        private static class Proxy2 implements AppCheckService {
            private IBinder remote;
            
            /**
             * Shared by all proxies and consulted only when transact returns false; while it is
             * null, no fallback happens.
             */
            public static AppCheckService defaultImpl;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean check(String appKey) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    // The token and the argument must be written in the order the service reads
                    // them, token first.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    
                    _data.writeString(appKey);

                    boolean _status = remote.transact(Stub.TRANSACTION_check, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().check(appKey);
                    }
                    // Rethrows an exception reported by the remote side before the result is read;
                    // the int that follows is non-zero for true.
                    _reply.readException();
                    
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        
        private static final String DESCRIPTOR = "pl.com.galnolix.android.services.IAppCheckService";

        static final int TRANSACTION_check = (IBinder.FIRST_CALL_TRANSACTION + 0);

    }
    
}
