package com.dorsazo.data

import android.os.Parcelable
import annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.dorsazo.client.ParcelableBase

@Keep
@Serializable
data class UserInfo(
    @SerialName("user_id") val userId: Long,
    @SerialName("api_key") val apiKey: String,
): ParcelableBase() {
    companion object {
        /**
         * These must match the numbers used in writeToParcel; renumbering breaks reading of
         * existing parcels.
         */
        private const val ID_userId = 1
        private const val ID_apiKey = 2

        @JvmField
        val CREATOR: Parcelable.Creator<UserInfo> = object : Parcelable.Creator<UserInfo> {
            override fun createFromParcel(from: android.os.Parcel): UserInfo {
                var _id: Int
                var userId = 0L
                var apiKey = ""
                val _end = safeparcel.DataHelper.o(from)
                while (from.dataPosition() < _end) {
                    _id = safeparcel.DataHelper.n(from)
                    // Field order does not matter; a missing userId stays 0, and a missing or null
                    // apiKey becomes "".
                    when (safeparcel.DataHelper.a(_id)) {
                        ID_userId -> userId = safeparcel.DataHelper.h(from, _id)
                        ID_apiKey -> apiKey = safeparcel.DataHelper.r(from, _id) ?: ""
                        else -> safeparcel.DataHelper.v(from, _id)
                    }
                }
                // Overrunning the end position means the field sizes disagree, so it throws
                // instead of returning a UserInfo.
                if (from.dataPosition() != _end) {
                    throw safeparcel.DataHelper.ReadException(_end, from)
                }
                return UserInfo(userId, apiKey)
            }

            override fun newArray(size: Int): Array<UserInfo?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        safeparcel.AnimationGroup.o(dest).let{ _start ->
            safeparcel.AnimationGroup.h(dest, ID_userId, userId)
            safeparcel.AnimationGroup.r(dest, ID_apiKey, apiKey)
            safeparcel.AnimationGroup.d(dest, _start)
        }
    }
}
