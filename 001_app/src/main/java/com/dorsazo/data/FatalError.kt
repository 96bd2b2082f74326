package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * The state of the net core connection as the server reports it; EMPTY means no error.
 */
@Serializable
data class FatalError(@JvmField val code: Int = 0, @JvmField val msg: String = "") : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(code)
        dest.writeString(msg)
    }

    companion object {
        @JvmField
        val EMPTY = FatalError()

        @JvmField
        val CREATOR: Parcelable.Creator<FatalError> = object : Parcelable.Creator<FatalError> {
            override fun createFromParcel(src: Parcel): FatalError =
                FatalError(src.readInt(), src.readString() ?: "")

            override fun newArray(size: Int): Array<FatalError?> = arrayOfNulls(size)
        }
    }
}
