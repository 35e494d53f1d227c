/*
 * Defines the printer service's binder calls and both ends of them. Each interface method has a
 * transaction code fixed by its position, FIRST_CALL_TRANSACTION plus 0 to 12. The app's Proxy
 * writes the interface token and the arguments into a parcel and transacts. The service's
 * K17ServiceStub.onTransact checks the token, reads the arguments in the same order, calls the
 * implementation and writes back an exception marker and any result. Callbacks travel the other
 * way as binders: registerCallback sends the app's K17Callback binder so the service can call
 * onEvent later.
 */
package k17.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the device's printer service (the K17 service app), written the way the
 * aidl tool writes one: the service side extends K17ServiceStub, the app side gets a proxy from
 * K17ServiceStub.asInterface(binder). Port layouts are packed ints (speed, size << 4, stop << 8,
 * parity << 12), read back one field each by getErrorCode/getParam/getCounter/getDeviceState.
 */
public interface K17Service extends IInterface
{
  /** Messages of the printer (K17Callback.onEvent) go to this callback. */
  void registerCallback(K17Callback callback) throws RemoteException;

  /**
   * On the service side each remote call builds a fresh K17Callback proxy, so two calls with the
   * same callback deliver different proxy objects that share one asBinder().
   */
  void unregisterCallback(K17Callback callback) throws RemoteException;

  /** Resets the printer after a paper or mechanism error. */
  void resetPrinter() throws RemoteException;

  /** Cancels the document being printed. */
  void cancelDocument() throws RemoteException;

  /** Answers the printer's pending message with OK. */
  void sendOk() throws RemoteException;

  /** Answers the printer's pending message with cancel. */
  void sendCancel() throws RemoteException;

  /**
   * Each getter sends the position as one int and returns the service's int unchanged; the proxy
   * does no decoding of packed fields.
   */
  int getErrorCode(int position) throws RemoteException;

  int getParam(int position) throws RemoteException;

  int getCounter(int position) throws RemoteException;

  int getDeviceState(int position) throws RemoteException;

  /** Port that the device at this position is mapped to. */
  int getItemInfo(int position) throws RemoteException;

  /** Sets the line settings of the port at this position. */
  void setLayout(int position, int speed, int size, int stop, int parity) throws RemoteException;

  /** Maps the device at this position to a port. */
  void setPosition(int position, int value) throws RemoteException;

  /** Service-side base and the app's entry point (asInterface). */
  abstract class K17ServiceStub extends Binder implements K17Service
  {
    /**
     * Both ends must use this exact string: proxies write it as the token, and enforceInterface
     * compares against it.
     */
    static final String DESCRIPTOR = "k17.ipc.K17Service";
    /**
     * Codes are consecutive in declaration order, and both apps must be built with the same
     * numbering: inserting or reordering an entry changes which method a code reaches on the other
     * side.
     */
    static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_resetPrinter = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_cancelDocument = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_sendOk = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_sendCancel = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_getErrorCode = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_getParam = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_getCounter = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_getDeviceState = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_getItemInfo = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_setLayout = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_setPosition = IBinder.FIRST_CALL_TRANSACTION + 12;

    /**
     * attachInterface records this object under DESCRIPTOR, which is what queryLocalInterface
     * finds when asInterface runs in the service's own process.
     */
    public K17ServiceStub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The local object when in the same process, else a proxy that calls over the binder. */
    public static K17Service asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      // A local object makes each call a plain Java call: no parcels are used, and no transport
      // RemoteException can occur.
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof K17Service) {
        return (K17Service) local;
      }
      // A new Proxy is made on each call; it holds only the binder, so several proxies of one
      // service behave alike.
      return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Answers the descriptor query sent by IBinder.getInterfaceDescriptor; no token check is
      // done for it.
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      switch (code) {
        case TRANSACTION_registerCallback: {
          // enforceInterface throws a SecurityException when the parcel's token is not this
          // DESCRIPTOR, so a call meant for another interface is rejected before any argument is
          // read.
          data.enforceInterface(DESCRIPTOR);
          // A null callback from the proxy arrives as a null binder, and asInterface then passes
          // null on to registerCallback.
          K17Callback callback = K17Callback.K17CallbackStub.asInterface(data.readStrongBinder());
          registerCallback(callback);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterCallback: {
          data.enforceInterface(DESCRIPTOR);
          K17Callback callback = K17Callback.K17CallbackStub.asInterface(data.readStrongBinder());
          unregisterCallback(callback);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_resetPrinter: {
          data.enforceInterface(DESCRIPTOR);
          // Methods without a result reply only with writeNoException, which the proxy consumes
          // with readException.
          resetPrinter();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_cancelDocument: {
          data.enforceInterface(DESCRIPTOR);
          cancelDocument();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendOk: {
          data.enforceInterface(DESCRIPTOR);
          sendOk();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendCancel: {
          data.enforceInterface(DESCRIPTOR);
          sendCancel();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getErrorCode: {
          data.enforceInterface(DESCRIPTOR);
          int position = data.readInt();
          // The result is written after the no-exception marker, and the proxy reads the two in
          // that order.
          int result = getErrorCode(position);
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        // getParam, getCounter, getDeviceState and getItemInfo use the same pattern of reading the
        // position, writing the marker and writing the result; only the implementation called
        // differs.
        case TRANSACTION_getParam: {
          data.enforceInterface(DESCRIPTOR);
          int position = data.readInt();
          int result = getParam(position);
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case TRANSACTION_getCounter: {
          data.enforceInterface(DESCRIPTOR);
          int position = data.readInt();
          int result = getCounter(position);
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case TRANSACTION_getDeviceState: {
          data.enforceInterface(DESCRIPTOR);
          int position = data.readInt();
          int result = getDeviceState(position);
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case TRANSACTION_getItemInfo: {
          data.enforceInterface(DESCRIPTOR);
          int position = data.readInt();
          int result = getItemInfo(position);
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case TRANSACTION_setLayout: {
          data.enforceInterface(DESCRIPTOR);
          // Five ints in the proxy's write order: position, speed, size, stop, parity; the fields
          // arrive separately, not packed.
          int position = data.readInt();
          int speed = data.readInt();
          int size = data.readInt();
          int stop = data.readInt();
          int parity = data.readInt();
          setLayout(position, speed, size, stop, parity);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_setPosition: {
          data.enforceInterface(DESCRIPTOR);
          // The position comes first and then the port value, matching setPosition in the proxy.
          int position = data.readInt();
          int value = data.readInt();
          setPosition(position, value);
          reply.writeNoException();
          return true;
        }
        default:
          // Unknown codes go to Binder.onTransact, which handles the system's own codes and
          // returns false for the rest.
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * The app's side of the service. Each method obtains two parcels, writes the token and its
     * arguments and transacts synchronously with flags 0. It then lets readException rethrow any
     * error reported by the service, reads a result if there is one, and recycles both parcels in
     * finally, even when transact throws.
     */
    private static class Proxy implements K17Service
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
      public void registerCallback(K17Callback callback) throws RemoteException {
        // Parcel.obtain takes parcels from a pool, so each one is recycled in finally and never
        // used after that.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder rather than failing here.
          data.writeStrongBinder(callback == null ? null : callback.asBinder());
          remote.transact(TRANSACTION_registerCallback, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void unregisterCallback(K17Callback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStrongBinder(callback == null ? null : callback.asBinder());
          remote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
          // transact throws DeadObjectException, a RemoteException, when the service process has
          // died; the finally block still recycles the parcels.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void resetPrinter() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // No arguments: only the token is written.
          remote.transact(TRANSACTION_resetPrinter, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void cancelDocument() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(TRANSACTION_cancelDocument, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void sendOk() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(TRANSACTION_sendOk, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void sendCancel() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(TRANSACTION_sendCancel, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public int getErrorCode(int position) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // The position is the only argument. The service reads exactly one int, so changing a
          // signature means rebuilding both sides.
          data.writeInt(position);
          remote.transact(TRANSACTION_getErrorCode, data, reply, 0);
          reply.readException();
          // The return value is read before finally runs, so recycling the reply cannot lose it.
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public int getParam(int position) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(position);
          remote.transact(TRANSACTION_getParam, data, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public int getCounter(int position) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(position);
          remote.transact(TRANSACTION_getCounter, data, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public int getDeviceState(int position) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(position);
          remote.transact(TRANSACTION_getDeviceState, data, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public int getItemInfo(int position) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(position);
          remote.transact(TRANSACTION_getItemInfo, data, reply, 0);
          reply.readException();
          return reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void setLayout(int position, int speed, int size, int stop, int parity) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(position);
          data.writeInt(speed);
          data.writeInt(size);
          data.writeInt(stop);
          data.writeInt(parity);
          // Nothing is packed on this side; the service receives the five values as written above.
          remote.transact(TRANSACTION_setLayout, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void setPosition(int position, int value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(position);
          data.writeInt(value);
          // Same parcel pattern as the other setters: the position, then the value, with no
          // result.
          remote.transact(TRANSACTION_setPosition, data, reply, 0);
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }

  /** The name some callers use for K17ServiceStub. */
  abstract class Stub extends K17ServiceStub
  {
  }
}
