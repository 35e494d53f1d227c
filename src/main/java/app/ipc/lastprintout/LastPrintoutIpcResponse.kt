/*
 * Last-printout response: its constructor adds keys 3 and 4 to the base map, and the Parcel
 * constructor then reads stored entries over those defaults. writeToParcel writes the whole map,
 * base keys included, so the base fields travel with it.
 */
package app.ipc.lastprintout

import kotlin.to
import android.os.Parcel
import android.os.Parcelable
import app.ipc.IpcResponse
import app.maps.mapOf

class LastPrintoutIpcResponse : IpcResponse {
    constructor() : super(){
        values.putAll(mapOf<Int, Any?>(
                3 to false,
                4 to null
        ))
    }
    /**
     * Calls this() first so that keys 1 to 4 exist before readMap puts the parcelled entries over
     * them; keys missing from the parcel keep their defaults.
     */
    constructor(parcel: Parcel) : this() {
        parcel.readMap(values, Map::class.java.classLoader)
    }

    val isSuccess: Boolean
        get() = values[3] as Boolean
    /**
     * Throws while key 4 still holds its null default.
     */
    val merchantId: String
        get() = values[4] as String

    override fun toString(): String {
        return "LastPrintoutIpcResponse(protocolVersion=$protocolVersion, terminalId=$terminalId, isSuccess=$isSuccess, merchantId='$merchantId')"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeMap(values)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LastPrintoutIpcResponse> {
        override fun createFromParcel(parcel: Parcel): LastPrintoutIpcResponse {
            return LastPrintoutIpcResponse(parcel)
        }

        override fun newArray(size: Int): Array<LastPrintoutIpcResponse?> {
            return arrayOfNulls(size)
        }
    }
}
