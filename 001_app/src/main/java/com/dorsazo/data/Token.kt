package com.dorsazo.data

import android.os.Parcelable
import annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.dorsazo.client.ParcelableBase

@Keep
@Serializable
data class Token(
    @SerialName("auth_token") val authToken: String,
    @SerialName("chat_token") val chatToken: String,
    @SerialName("auth_timeout") val timout: Long,
): ParcelableBase(){
    // timout is an epoch time in seconds
    override fun toString(): String {
        // Shows time left, not the stored value: timout 100 with the clock at 40000 ms prints
        // 60000ms, and an expired token prints a negative number.
        return "Token(authToken='$authToken', chatToken='$chatToken', timout=${timout*1000-System.currentTimeMillis()}ms later)"
    }

    companion object {
        /**
         * Reader and writer share these numbers; changing one breaks parcels written by the other
         * side.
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
                val _end = safeparcel.DataHelper.o(from)
                while (from.dataPosition() < _end) {
                    _id = safeparcel.DataHelper.n(from)
                    // A field that never arrives keeps its default, so absent strings read as ""
                    // and timout as 0.
                    when (safeparcel.DataHelper.a(_id)) {
                        ID_authToken -> authToken = safeparcel.DataHelper.r(from, _id) ?: ""
                        ID_chatToken -> chatToken = safeparcel.DataHelper.r(from, _id) ?: ""
                        ID_timout -> timout = safeparcel.DataHelper.h(from, _id)
                        else -> safeparcel.DataHelper.v(from, _id)
                    }
                }
                // Stopping anywhere but the end position throws instead of returning a partial
                // Token.
                if (from.dataPosition() != _end) {
                    throw safeparcel.DataHelper.ReadException(_end, from)
                }
                return Token(authToken, chatToken, timout)
            }

            override fun newArray(size: Int): Array<Token?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        safeparcel.AnimationGroup.o(dest).let{ _start ->
            safeparcel.AnimationGroup.r(dest, ID_authToken, authToken)
            safeparcel.AnimationGroup.r(dest, ID_chatToken, chatToken)
            safeparcel.AnimationGroup.h(dest, ID_timout, timout)
            safeparcel.AnimationGroup.d(dest, _start)
        }
    }
}
