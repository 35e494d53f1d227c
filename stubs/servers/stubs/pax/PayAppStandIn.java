/*
 * Stand-in for the payment interface of the PAX/PEP terminal-management app (PayApp) (test use
 * only). It is not the payment app: it is the binder the app's payment client (payment2.PaymentApi,
 * bound by app.payment.PaymentSession through payment2.PaymentIpc to pl.pep.mngapp's
 * aidl.TerminalManagementApiService with action "pl.pep.ipc.payment") gets back. It keeps the
 * amount (minor units) of each sale and refund asked for and answers each one at once with the
 * result code it was made with; the last-printout request is not stood in.
 * A test hands it to the bind of that service (Robolectric's bindService registry).
 */
package stubs.pax;

import android.os.Parcel;
import android.os.RemoteException;

import app.ipc.ResultCode;
import app.ipc.refund.RefundIpcResponse;
import app.ipc.refund.RefundRequest;
import app.ipc.sale.SaleIpcResponse;
import app.ipc.sale.SaleRequest;
import ipc.callback.LastPrintoutApiCallback;
import ipc.callback.RefundApiCallback;
import ipc.callback.SaleApiCallback;
import payment2.PaymentApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayAppStandIn extends PaymentApi.Stub {

    private final ResultCode answer;
    private final List<Long> sales = new ArrayList<>();
    private final List<Long> refunds = new ArrayList<>();

    public PayAppStandIn(ResultCode answer) {
        this.answer = answer;
        attachInterface(this, "pl.pep.ipc.payment.PaymentApiInterface");
    }

    @Override
    public void sendRequest(SaleRequest request, SaleApiCallback callback) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        synchronized (sales) {
            sales.add((Long) amountOf(parcel));
        }
        callback.onSaleConfirmed(SaleIpcResponse.CREATOR.createFromParcel(response()));
    }

    @Override
    public void sendPayment(RefundRequest request, RefundApiCallback callback) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        synchronized (refunds) {
            refunds.add((Long) amountOf(parcel));
        }
        callback.onRefundStatus(RefundIpcResponse.CREATOR.createFromParcel(response()));
    }

    @Override
    public void cancelPayment(LastPrintoutApiCallback callback) throws RemoteException {
        throw new RemoteException("last printout not stood in");
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    /** The amounts (minor units) of the sales asked for so far, oldest first. */
    public List<Long> getSales() {
        synchronized (sales) {
            return new ArrayList<>(sales);
        }
    }

    /** The amounts (minor units) of the refunds asked for so far, oldest first. */
    public List<Long> getRefunds() {
        synchronized (refunds) {
            return new ArrayList<>(refunds);
        }
    }

    /** Key 1 of a parcelled request map: the amount. */
    private static Object amountOf(Parcel parcel) {
        parcel.setDataPosition(0);
        Map<Integer, Object> values = new HashMap<>();
        parcel.readMap(values, PayAppStandIn.class.getClassLoader());
        parcel.recycle();
        return values.get(1);
    }

    /** A response map as the payment app parcels it: key 2 the terminal id, 3 the result code, 7 the reference number. */
    private Parcel response() {
        Map<Integer, Object> values = new HashMap<>();
        values.put(2, "T0000001");
        values.put(3, answer.name());
        values.put(7, 1L);
        Parcel parcel = Parcel.obtain();
        parcel.writeMap(values);
        parcel.setDataPosition(0);
        return parcel;
    }
}
