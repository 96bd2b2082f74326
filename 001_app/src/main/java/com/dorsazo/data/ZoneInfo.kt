/*
 * Describes a zone as a source, a timezone name, location text and a latitude/longitude pair, and
 * can be serialized with kotlinx serialization and passed as a Parcelable. Every property has a
 * default, so JSON that is missing a key still decodes. writeToParcel emits five tagged fields
 * inside an object header. CREATOR reads the tagged fields in any order until the header's end,
 * keeps the defaults for absent fields and skips unknown ids.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import app.dorsazo.client.ParcelableBase
import ashy.earl.ipc.ParcelReader
import ashy.earl.ipc.ParcelWriter

@Keep
@Serializable
data class ZoneInfo(
    val source: String = "",
    val timezone: String = "",
    val location: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
) : ParcelableBase() {
    companion object {
        private const val ID_source = 1
        private const val ID_timezone = 2
        private const val ID_location = 3
        private const val ID_lat = 4
        private const val ID_lon = 5

        private val EMPTY = ZoneInfo()

        @JvmField
        val CREATOR: Parcelable.Creator<ZoneInfo> = object : Parcelable.Creator<ZoneInfo> {
            override fun createFromParcel(from: Parcel): ZoneInfo {
                var id: Int
                var source = ""
                var timezone = ""
                var location = ""
                var lat = 0.0
                var lon = 0.0
                var end = ParcelReader.validateObjectHeader(from)
                while (from.dataPosition() < end) {
                    id = ParcelReader.readHeader(from)
                    // Dispatch is by field id rather than by position, so the write order below
                    // can differ from this one. A null string is stored as empty.
                    when (ParcelReader.getFieldId(id)) {
                        ID_source -> source = ParcelReader.createString(from, id) ?: ""
                        ID_timezone -> timezone = ParcelReader.createString(from, id) ?: ""
                        ID_location -> location = ParcelReader.createString(from, id) ?: ""
                        ID_lat -> lat = ParcelReader.readDouble(from, id)
                        ID_lon -> lon = ParcelReader.readDouble(from, id)
                        else -> ParcelReader.skipUnknownField(from, id)
                    }
                }
                // Reading must stop exactly at the header's end. The loop exits only once the
                // position reaches or passes the end, so any mismatch means a field overran it,
                // and this throws.
                if (from.dataPosition() != end) throw ParcelReader.ReadException(end, from)
                return ZoneInfo(source, timezone, location, lat, lon)
            }

            // Required by Parcelable.Creator; returns a null-filled array of the requested size.
            override fun newArray(size: Int): Array<ZoneInfo?> = arrayOfNulls<ZoneInfo>(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        ParcelWriter.beginObjectHeader(dest).let { start ->
            ParcelWriter.writeString(dest, ID_source, source)
            ParcelWriter.writeString(dest, ID_timezone, timezone)
            ParcelWriter.writeString(dest, ID_location, location)
            ParcelWriter.writeDouble(dest, ID_lat, lat)
            ParcelWriter.writeDouble(dest, ID_lon, lon)
            ParcelWriter.finishObjectHeader(dest, start)
        }
    }
}
