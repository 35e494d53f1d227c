/*
 * Carries a two-slot value map, keyed 1 and 2, across an Android Parcel by writing and reading the
 * whole map, and exposes slot 1 as text.
 */
package barcode.settings;

import android.os.Parcel;
import android.os.Parcelable;

import app.maps.MapsKtKt;
import kotlin.TuplesKt;

import java.util.Map;

public final class Payload implements Parcelable {
    public static final PayloadCreator CREATOR = new PayloadCreator();
    /**
     * Slot 2 is parcelled along with slot 1 but is not read by any getter here.
     */
    private Map<Integer, Object> values = MapsKtKt.mapOf(TuplesKt.to(1, null), TuplesKt.to(2, null));

    public Payload() {
    }

    public Payload(Parcel parcel) {
        parcel.readMap(this.values, Map.class.getClassLoader());
    }

    public static final class PayloadCreator implements Parcelable.Creator<Payload> {
        private PayloadCreator() {
        }

        @Override
        public Payload createFromParcel(Parcel parcel) {
            return new Payload(parcel);
        }

        @Override
        public Payload[] newArray(int size) {
            return new Payload[size];
        }
    }

    /**
     * Returns null when slot 1 is empty; a non-String value there makes the cast throw
     * ClassCastException.
     */
    public String getText() {
        return (String) this.values.get(1);
    }

    @Override 
    public int describeContents() {
        return 0;
    }

    @Override 
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeMap(this.values);
    }
}
