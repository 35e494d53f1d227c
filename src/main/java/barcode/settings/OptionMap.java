/*
 * Holds a twelve-slot option map keyed 1 to 12 and moves it through an Android Parcel.
 * writeToParcel writes the whole map, and CREATOR.createFromParcel builds a new instance whose
 * constructor reads those entries back into its own preset slots. Nothing in the class sets a
 * slot, so values come only from a parcel.
 */
package barcode.settings;

import android.os.Parcel;
import android.os.Parcelable;

import app.maps.MapsKtKt;
import kotlin.TuplesKt;

import java.util.Map;

public final class OptionMap implements Parcelable {
    public static final OptionMapCreator CREATOR = new OptionMapCreator();
    // Option slots 1..12, all empty by default
    private Map<Integer, Object> settings = MapsKtKt.mapOf(TuplesKt.to(1, null), TuplesKt.to(2, null), TuplesKt.to(3, null), TuplesKt.to(4, null), TuplesKt.to(5, null), TuplesKt.to(6, null), TuplesKt.to(7, null), TuplesKt.to(8, null), TuplesKt.to(9, null), TuplesKt.to(10, null), TuplesKt.to(11, null), TuplesKt.to(12, null));

    public OptionMap() {
    }

    public OptionMap(Parcel parcel) {
        // Parcel.readMap adds the read entries to the preset map, so keys absent from the parcel
        // keep their null value.
        parcel.readMap(this.settings, Map.class.getClassLoader());
    }

    public static final class OptionMapCreator implements Parcelable.Creator<OptionMap> {
        private OptionMapCreator() {
        }

        @Override
        public OptionMap createFromParcel(Parcel parcel) {
            return new OptionMap(parcel);
        }

        @Override
        public OptionMap[] newArray(int size) {
            return new OptionMap[size];
        }
    }

    @Override 
    public int describeContents() {
        return 0;
    }

    @Override 
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeMap(this.settings);
    }
}
