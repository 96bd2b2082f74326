/*
 * Carries the auth and chat tokens plus an expiry time, decoded from JSON via kotlinx
 * serialization and passed across processes as a Parcelable. writeToParcel wraps the three fields
 * in an object header and tags each field with an id. CREATOR reads fields back by id until the
 * header's end position, so the order of fields in the parcel does not matter. A field absent from
 * the parcel comes back as an empty string or zero.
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
data class Token(
    @SerialName("auth_token") val authToken: String,
    @SerialName("chat_token") val chatToken: String,
    @SerialName("auth_timeout") val timout: Long,
): ParcelableBase(){
    // timout is an epoch time in seconds
    override fun toString(): String {
        // Shows the time left until expiry. Because timout is in seconds, timout = 100 at a clock
        // of 40000 ms prints 60000ms later, and an expired token prints a negative value.
        return "Token(authToken='$authToken', chatToken='$chatToken', timout=${timout*1000-System.currentTimeMillis()}ms later)"
    }

    companion object {
        /**
         * The field ids must match on both the writing and reading side. Renumbering them breaks
         * reading parcels written with the old ids.
         */
        private const val ID_authToken = 1
        private const val ID_chatToken = 2
        private const val ID_timout = 3

        @JvmField
        val CREATOR: Parcelable.Creator<Token> = object : Parcelable.Creator<Token> {
            override fun createFromParcel(from: android.os.Parcel): Token {
                var _id: Int
                var authToken = ""
                var chatToken = ""
                var timout = 0L
                val _end = ParcelReader.validateObjectHeader(from)
                while (from.dataPosition() < _end) {
                    _id = ParcelReader.readHeader(from)
                    when (ParcelReader.getFieldId(_id)) {
                        ID_authToken -> authToken = ParcelReader.createString(from, _id) ?: ""
                        ID_chatToken -> chatToken = ParcelReader.createString(from, _id) ?: ""
                        ID_timout -> timout = ParcelReader.readLong(from, _id)
                        else -> ParcelReader.skipUnknownField(from, _id)
                    }
                }
                if (from.dataPosition() != _end) {
                    throw ParcelReader.ReadException(_end, from)
                }
                return Token(authToken, chatToken, timout)
            }

            override fun newArray(size: Int): Array<Token?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        ParcelWriter.beginObjectHeader(dest).let{ _start ->
            ParcelWriter.writeString(dest, ID_authToken, authToken)
            ParcelWriter.writeString(dest, ID_chatToken, chatToken)
            ParcelWriter.writeLong(dest, ID_timout, timout)
            ParcelWriter.finishObjectHeader(dest, _start)
        }
    }
}
