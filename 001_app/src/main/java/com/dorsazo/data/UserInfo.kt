/*
 * Holds a user id and an API key, decoded from JSON and moved between processes as a Parcelable.
 * writeToParcel tags each field with an id inside an object header. CREATOR loops over the tagged
 * fields up to the header's end, dispatches by id and skips any id it does not know.
 */
package com.dorsazo.data

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.dorsazo.client.ParcelableBase
import ashy.earl.ipc.ParcelReader
import ashy.earl.ipc.ParcelWriter

@Keep
@Serializable
data class UserInfo(
    @SerialName("user_id") val userId: Long,
    @SerialName("api_key") val apiKey: String,
): ParcelableBase() {
    companion object {
        private const val ID_userId = 1
        private const val ID_apiKey = 2

        @JvmField
        val CREATOR: Parcelable.Creator<UserInfo> = object : Parcelable.Creator<UserInfo> {
            override fun createFromParcel(from: android.os.Parcel): UserInfo {
                var _id: Int
                // A field absent from the parcel keeps these defaults: 0 for the id and an empty
                // key.
                var userId = 0L
                var apiKey = ""
                // The end position bounds the loop. The fields read must land exactly on it, or
                // ReadException is thrown below.
                val _end = ParcelReader.validateObjectHeader(from)
                while (from.dataPosition() < _end) {
                    _id = ParcelReader.readHeader(from)
                    when (ParcelReader.getFieldId(_id)) {
                        ID_userId -> userId = ParcelReader.readLong(from, _id)
                        // A null string read from the parcel is stored as an empty key.
                        ID_apiKey -> apiKey = ParcelReader.createString(from, _id) ?: ""
                        else -> ParcelReader.skipUnknownField(from, _id)
                    }
                }
                if (from.dataPosition() != _end) {
                    throw ParcelReader.ReadException(_end, from)
                }
                return UserInfo(userId, apiKey)
            }

            override fun newArray(size: Int): Array<UserInfo?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        ParcelWriter.beginObjectHeader(dest).let{ _start ->
            ParcelWriter.writeLong(dest, ID_userId, userId)
            ParcelWriter.writeString(dest, ID_apiKey, apiKey)
            ParcelWriter.finishObjectHeader(dest, _start)
        }
    }
}
