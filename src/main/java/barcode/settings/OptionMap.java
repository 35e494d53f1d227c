package barcode.settings;

import android.os.Parcel;
import android.os.Parcelable;

import app.maps.x_2;

import java.util.Map;

/**
 * Carries the same twelve-slot map layout as ScanConfig but has no setters, so only parcelled data
 * fills it.
 */
public final class OptionMap implements Parcelable {
    public static final OptionMapCreator CREATOR = new OptionMapCreator();
    // Option slots 1..12, all empty by default
    private Map<Integer, Object> settings = x_2.c(a8.c_2.a(1, null), a8.c_2.a(2, null), a8.c_2.a(3, null), a8.c_2.a(4, null), a8.c_2.a(5, null), a8.c_2.a(6, null), a8.c_2.a(7, null), a8.c_2.a(8, null), a8.c_2.a(9, null), a8.c_2.a(10, null), a8.c_2.a(11, null), a8.c_2.a(12, null));

    public OptionMap() {
    }

    /**
     * Parcelled entries are merged into the preset slots, so keys missing from the parcel stay
     * null.
     */
    public OptionMap(Parcel parcel) {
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
