/*
 * Base for Parcelable types that write their fields through ParcelWriter, with each field tagged
 * by an integer key. A subclass calls writeTo with a lambda that writes its fields using the
 * Parcel extension helpers, and writeTo places those writes between the begin and finish calls of
 * an object header. The helpers only forward the key, the value and any flags to ParcelWriter.
 */
package app.dorsazo.client

import android.os.Parcel
import android.os.Parcelable
import ashy.earl.ipc.ParcelWriter

abstract class ParcelableBase : Parcelable {
    /**
     * 0 declares no special contents such as file descriptors; a subclass carrying them has to
     * override this.
     */
    open override fun describeContents(): Int {
        return 0
    }

    fun <T : Parcelable> Parcel.writeSafeParcelableList(key: Int, list: List<T>?, flags: Int = 0) {
        ParcelWriter.writeParcelableList(this, key, list, flags)
    }

    fun Parcel.writeSafeBoolean(key: Int, value: Boolean) {
        ParcelWriter.writeBoolean(this, key, value)
    }

    fun Parcel.writeSafeDouble(key: Int, value: Double) {
        ParcelWriter.writeDouble(this, key, value)
    }

    /**
     * Taking the key first keeps this apart from Parcel's own writeParcelable(value, flags).
     */
    fun <T : Parcelable> Parcel.writeParcelable(key: Int, value: T?, flags: Int = 0) {
        ParcelWriter.writeParcelable(this, key, value, flags)
    }

    fun Parcel.writeSafeString(key: Int, value: String?) {
        ParcelWriter.writeString(this, key, value)
    }

    fun Parcel.writeSafeInt(key: Int, value: Int) {
        ParcelWriter.writeInt(this, key, value)
    }

    fun Parcel.writeSafeLong(key: Int, value: Long) {
        ParcelWriter.writeLong(this, key, value)
    }

    fun Parcel.writeSafeStringArray(key: Int, values: Array<String>?) {
        ParcelWriter.writeStringArray(this, key, values)
    }

    fun Parcel.writeSafeStringList(key: Int, values: List<String>?) {
        ParcelWriter.writeStringList(this, key, values)
    }

    fun Parcel.writeSafeStringStringMap(key: Int, value: Map<String?, String?>) {
        ParcelWriter.writeStringMap(this, key, value)
    }

    // Wraps the fields written by action in an object header
    fun writeTo(dest: Parcel, action: (Parcel) -> Unit) {
        // The start position from beginObjectHeader has to be passed back to finishObjectHeader
        // after every field has been written.
        val start = ParcelWriter.beginObjectHeader(dest)
        action.invoke(dest)
        ParcelWriter.finishObjectHeader(dest, start)
    }

    companion object {
    }
}
