/*
 * Carries a single string across the binder: the parcel constructor reads it and writeToParcel
 * writes it, so both must keep that one string in the same position. PrintCallback.Stub builds an
 * instance through CREATOR when the service sends an error.
 */
package app.printer.ipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The failure the PEP printer service reports through PrintCallback.onError: its message.
 */
public class PrintResult implements Parcelable
{
    private final String message;

    /**
     * Package-private, so code outside this package gets instances only through CREATOR.
     */
    PrintResult(Parcel parcel)
    {
        message = parcel.readString();
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(message);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<PrintResult> CREATOR = new Parcelable.Creator<PrintResult>()
    {
        @Override
        public PrintResult createFromParcel(Parcel parcel)
        {
            return new PrintResult(parcel);
        }

        @Override
        public PrintResult[] newArray(int size)
        {
            return new PrintResult[size];
        }
    };
}
