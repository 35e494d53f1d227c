/*
 * Sale response with the same layout as the refund response: keys 3 to 8 are added over the base
 * keys, and each getter casts its entry when read. The whole map is written to and read from a
 * Parcel as one unit.
 */
package app.ipc.sale

import kotlin.to
import android.os.Parcel
import android.os.Parcelable
import app.ipc.IpcResponse
import app.ipc.ResultCode
import app.maps.emptyMap
import app.maps.mapOf
import java.util.Date

class SaleIpcResponse : IpcResponse {
    constructor() : super(){
        values.putAll(mapOf<Int, Any?>(
                3 to null,
                4 to null,
                5 to null,
                6 to null,
                7 to null,
                8 to emptyMap<String, String>()
        ))
    }
    /**
     * this() runs first, so every default key exists; readMap then replaces the keys the parcel
     * carries and keeps the rest.
     */
    constructor(parcel: Parcel) : this() {
        parcel.readMap(values, Map::class.java.classLoader)
    }

    val resultCode: ResultCode
        get() = ResultCode.valueOf(values[3] as String)
    val dateTime: Date
        get() = values[4] as Date
    val merchantId: String
        get() = values[5] as String
    val isDcc: Boolean
        get() = values[6] as Boolean
    /**
     * This is the only nullable field, so a null key 7 reads as null instead of throwing.
     */
    val referenceNumber: Long?
        get() = values[7] as Long?
    val additionalData: Map<String, String>
        get() = values[8] as Map<String, String>

    override fun toString(): String {
        return "SaleIpcResponse(protocolVersion=$protocolVersion, terminalId=$terminalId, resultCode=$resultCode, dateTime='$dateTime', merchantId='$merchantId', isDcc=$isDcc, referenceNumber=$referenceNumber, additionalData=$additionalData)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeMap(values)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<SaleIpcResponse> {
        override fun createFromParcel(parcel: Parcel): SaleIpcResponse {
            return SaleIpcResponse(parcel)
        }

        override fun newArray(size: Int): Array<SaleIpcResponse?> {
            return arrayOfNulls(size)
        }
    }
}
