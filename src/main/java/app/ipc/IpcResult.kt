package app.ipc

import kotlin.to
import android.os.Parcel
import android.os.Parcelable
import app.maps.mapOf

/**
 * The failure a payment-app callback reports (onSaleResult, onRefundResult, onPrintout): key 1 holds
 * its message, null until the parcel sets it.
 */
class IpcResult() : Parcelable {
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

    val message: String?
        get() = values[1] as String?

    override fun toString(): String = message ?: ""

    companion object CREATOR : Parcelable.Creator<IpcResult> {
        override fun createFromParcel(parcel: Parcel): IpcResult {
            return IpcResult(parcel)
        }

        override fun newArray(size: Int): Array<IpcResult?> {
            return arrayOfNulls(size)
        }
    }
}
