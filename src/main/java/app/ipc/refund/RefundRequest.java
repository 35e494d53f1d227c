package app.ipc.refund;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A refund sent to the payment app (PaymentApi.sendPayment), parcelled as the responses beside it:
 * one map keyed by number, key 1 the amount in minor units and keys 2 and 3 the factory's other
 * arguments in their order (the app passes only the amount and a false flag).
 */
public class RefundRequest implements Parcelable {
    private final Map<Integer, Object> values = new HashMap<>();

    private RefundRequest() {
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeMap(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator();

    public static final class Creator implements Parcelable.Creator<RefundRequest> {
        public RefundRequest create(Long amount, String field2, boolean flag3) {
            RefundRequest request = new RefundRequest();
            request.values.put(1, amount);
            request.values.put(2, field2);
            request.values.put(3, flag3);
            return request;
        }

        @Override
        public RefundRequest createFromParcel(Parcel parcel) {
            RefundRequest request = new RefundRequest();
            parcel.readMap(request.values, Map.class.getClassLoader());
            return request;
        }

        @Override
        public RefundRequest[] newArray(int size) {
            return new RefundRequest[size];
        }
    }
}
