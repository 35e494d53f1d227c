/*
 * Defines the callback interface a remote service calls over Binder, plus an abstract Binder stub
 * that turns incoming transactions into calls on the five interface methods. A subclass implements
 * onEvent, onStatus, onReceipt, onPrint and isReady. For each call the stub reads the arguments
 * from the Parcel in the order the caller wrote them, invokes the method, and writes any boolean
 * result back. The transaction codes and the descriptor string must match the caller's side
 * exactly, or calls are rejected or routed to the wrong method.
 */
package device.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IsdfCallback extends IInterface {
    /**
     * Its boolean result, like those of onPrint and isReady, goes back to the caller as an int: 1
     * for true and 0 for false.
     */
    boolean onEvent(String eventType, int types, String message, String file);

    void onStatus(String statusCode, String nfciStatus, int sfdcStatus);

    void onReceipt(int receiptNumber, int receiptKind, int receiptKindNumber, int itemCount, int lineCount, String uniqueReceiptNumber, String fiscalSignature, byte[] lines);

    boolean onPrint(int receiptNumber, String eventType, String eventMessage, String docPath, String docAsset);

    boolean isReady();

    abstract class CallbackStub extends Binder implements IsdfCallback {
        /**
         * The codes are not listed in numeric order; each must equal the code the caller sends for
         * that method.
         */
        static final int TRANSACTION_isReady = 3;
        static final int TRANSACTION_onEvent = 1;
        private static final String DESCRIPTOR = "pl.aldelin.hdsoft.ISDFAidlCallbackInterface";
        static final int TRANSACTION_onPrint = 2;
        static final int TRANSACTION_onStatus = 4;
        static final int TRANSACTION_onReceipt = 5;

        /**
         * attachInterface lets queryLocalInterface with this descriptor return this object when
         * the caller is in the same process.
         */
        public CallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result = false;
            switch (code) {
                // This is the standard descriptor query: it answers with the descriptor without
                // calling any interface method.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onEvent: {
                    // enforceInterface checks the interface token the caller wrote first and
                    // throws SecurityException when it differs from the descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow the caller's write order exactly; swapping two readString
                    // calls would silently pass the wrong strings.
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    String _arg3 = data.readString();
                    String _arg4 = data.readString();
                    _result = onEvent(_arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onPrint: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg2 = data.readInt();
                    String _arg3 = data.readString();
                    String _arg4 = data.readString();
                    String _arg5 = data.readString();
                    String _arg6 = data.readString();
                    _result = onPrint(_arg2, _arg3, _arg4, _arg5, _arg6);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isReady: {
                    data.enforceInterface(DESCRIPTOR);
                    _result = isReady();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_onStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the two strings and then the int
                    // are read in wire order; onStatus has no result, so only the no-exception
                    // marker is written.
                    onStatus(data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onReceipt: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    int _arg5 = data.readInt();
                    int _arg6 = data.readInt();
                    String _arg7 = data.readString();
                    String _arg8 = data.readString();
                    // The byte array is read last, after the five ints and two strings.
                    byte[] _arg9 = data.createByteArray();
                    onReceipt(_arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9);
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
