/*
 * Holds a header as an Int-keyed value map that is written to and read from a Parcel in one piece;
 * CREATOR rebuilds it through the Parcel constructor, which reads the saved entries over the
 * defaults.
 */
package app.ipc

import kotlin.to
import android.os.Parcel
import android.os.Parcelable
import app.maps.mapOf

class IpcHeader(): Parcelable {
    private val values = mapOf<Int, Any?>(
            1 to null
    )

    constructor(parcel: Parcel) : this() {
        parcel.readMap(values, Map::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeMap(values)
    }

    override fun describeContents() = 0

    /**
     * Reads key 1 as a String and passes it to Document2.valueOf on each access, so it throws
     * while key 1 still holds its null default.
     */
    val type: Document2
        get() = Document2.valueOf(values[1] as String)

    companion object CREATOR : Parcelable.Creator<IpcHeader> {
        override fun createFromParcel(parcel: Parcel): IpcHeader {
            return IpcHeader(parcel)
        }

        override fun newArray(size: Int): Array<IpcHeader?> {
            return arrayOfNulls(size)
        }
    }
}
