/*
 * Base for IPC responses that keeps every field in one Int-keyed map, which subclasses extend and
 * parcel.
 */
package app.ipc

import kotlin.to
import android.os.Parcelable
import app.maps.mapOf

abstract class IpcResponse : Parcelable {
    protected val values = mapOf<Int, Any?>(
            1 to 0L,
            2 to null
    )

    val protocolVersion: Long
        get() = values[1] as Long
    /**
     * Key 2 starts as null, so this getter throws until a value is stored there.
     */
    val terminalId: String
        get() = values[2] as String

    companion object
}
