/*
 * Carries a result code and a message through an Android Parcel as two tagged values written in a
 * fixed order.
 */
package barcode.settings;

import android.os.Parcel;
import android.os.Parcelable;

public final class ScanResult implements Parcelable {
    public static final ScanResultCreator CREATOR = new ScanResultCreator();
    private String message;
    private Integer resultCode;

    public ScanResult() {
    }

    public ScanResult(Parcel parcel) {
        // Reads in the same order that writeToParcel writes, code first and then message. Swapping
        // either side would cast the wrong value.
        this.resultCode = (Integer) parcel.readValue(Integer.TYPE.getClassLoader());
        this.message = (String) parcel.readValue(Integer.TYPE.getClassLoader());
    }

    public static final class ScanResultCreator implements Parcelable.Creator<ScanResult> {
        private ScanResultCreator() {
        }

        @Override
        public ScanResult createFromParcel(Parcel parcel) {
            return new ScanResult(parcel);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    }

    /**
     * Null for an instance made with the no-argument constructor, since only the parcel
     * constructor assigns the fields.
     */
    public String getMessage() {
        return this.message;
    }

    @Override 
    public int describeContents() {
        return 0;
    }

    @Override 
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(this.resultCode);
        parcel.writeValue(this.message);
    }
}
