/*
 * The app side of a one-method binder callback. The service calls onEvent on a Proxy, which packs
 * the message type and text into a parcel and sends it; the app's K17CallbackStub unpacks them in
 * onTransact and calls its own onEvent. Both sides must use the same descriptor and transaction
 * code.
 */
package k17.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the printer service (K17Service) sends its messages to the app:
 * the type is an AlertService.MessageType code, the text the message to show.
 */
public interface K17Callback extends IInterface
{
  void onEvent(int type, String message) throws RemoteException;

  /** App-side base: the activity extends it and registers it with K17Service.registerCallback. */
  abstract class K17CallbackStub extends Binder implements K17Callback
  {
    static final String DESCRIPTOR = "k17.ipc.K17Callback";
    static final int TRANSACTION_onEvent = IBinder.FIRST_CALL_TRANSACTION;

    public K17CallbackStub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * In the same process the stub itself is returned and calls stay direct; otherwise a new Proxy
     * wraps the binder.
     */
    public static K17Callback asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof K17Callback) {
        return (K17Callback) local;
      }
      return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      if (code == TRANSACTION_onEvent) {
        // Reads must follow the proxy's write order: the token, then the type, then the message.
        data.enforceInterface(DESCRIPTOR);
        int type = data.readInt();
        String message = data.readString();
        onEvent(type, message);
        reply.writeNoException();
        return true;
      }
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * K17Service's stub wraps the binder it receives in registerCallback in this proxy, so this
     * proxy is the object the service calls.
     */
    private static class Proxy implements K17Callback
    {
      private final IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onEvent(int type, String message) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(type);
          data.writeString(message);
          // Flags 0 make the call synchronous: the sender waits until the app's onEvent returns,
          // and readException rethrows an exception reported from there.
          remote.transact(TRANSACTION_onEvent, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
