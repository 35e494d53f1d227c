package app.ipc.sale;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A sale sent to the payment app (PaymentApi.sendRequest), parcelled as the responses beside it:
 * one map keyed by number, key 1 the amount in minor units and keys 2 to 5 the factory's other
 * arguments in their order (the app passes only the amount and a false flag).
 */
public class SaleRequest implements Parcelable {
    private final Map<Integer, Object> values = new HashMap<>();

    private SaleRequest() {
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

    public static final class Creator implements Parcelable.Creator<SaleRequest> {
        public SaleRequest create(Long amount, String field2, String field3, String field4, boolean flag5) {
            SaleRequest request = new SaleRequest();
            request.values.put(1, amount);
            request.values.put(2, field2);
            request.values.put(3, field3);
            request.values.put(4, field4);
            request.values.put(5, flag5);
            return request;
        }

        @Override
        public SaleRequest createFromParcel(Parcel parcel) {
            SaleRequest request = new SaleRequest();
            parcel.readMap(request.values, Map.class.getClassLoader());
            return request;
        }

        @Override
        public SaleRequest[] newArray(int size) {
            return new SaleRequest[size];
        }
    }
}
