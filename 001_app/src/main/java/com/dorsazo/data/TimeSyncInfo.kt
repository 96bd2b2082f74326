/*
 * Holds a clock offset, its accuracy and a source label, and turns the offset into a synced time
 * by adding it to the device's elapsed realtime. now() is the base for diff() and toDebugLog().
 * Instances cross process boundaries as tagged fields: writeToParcel writes fields 1 to 3 inside
 * an object header, and CREATOR reads tags up to the object's end, keeping defaults for absent
 * fields.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import app.dorsazo.client.ParcelableBase
import ashy.earl.ipc.ParcelReader
import ashy.earl.ipc.ParcelWriter
import app.util.NetUtils

@Keep
@Serializable
data class TimeSyncInfo(
    @JvmField val offset: Long = 0L,
    @JvmField val accuracy: Long = 0L,
    @JvmField val source: String = ""
): ParcelableBase() {
    // Uptime at which this instance was created; not part of equals, copy or the parcel
    val syncUptime: Long = SystemClock.uptimeMillis()

    fun now(): Long {
        // With offset 0 this returns plain elapsed realtime; with elapsed 5,000 and offset
        // 1,000,000 it returns 1,005,000.
        return elapsedRealtime() + offset
    }

    fun diff(): Long {
        // Positive when the device wall clock is ahead of now(): wall 1,000,500 against now
        // 1,000,000 gives 500.
        return System.currentTimeMillis() - now()
    }

    fun toDebugLog(): String {
        // now() is called twice here, so the formatted and raw values can differ slightly.
        return "TimeSyncInfo{time=${NetUtils.formatTime(now())}(${now()}), accuracy=${accuracy}ms, diff=${diff()}ms}"
    }

    companion object {
        fun elapsedRealtime() : Long = SystemClock.elapsedRealtime()
        @JvmField
        val CREATOR = object : Parcelable.Creator<TimeSyncInfo> {
            override fun createFromParcel(from: Parcel): TimeSyncInfo {
                var _offset: Long = 0L
                var _accuracy: Long = 0L
                var _source: String = ""
                // The returned position marks where this object's data ends, bounding the loop
                // below.
                val objectEnd = ParcelReader.validateObjectHeader(from)
                while (from.dataPosition() < objectEnd) {
                    val header = ParcelReader.readHeader(from)
                    val fieldTag = ParcelReader.getFieldId(header)
                    var fieldParsed = true
                    when (fieldTag) {
                        1 -> {
                            _offset = ParcelReader.readLong(from, header)
                        }
                        2 -> {
                            _accuracy = ParcelReader.readLong(from, header)
                        }
                        3 -> {
                            // A null string read becomes empty, matching the constructor default.
                            _source = ParcelReader.readString(from, header) ?: ""
                        }
                        else -> {
                            fieldParsed = false
                        }
                    }
                    // Fields with unknown ids are skipped
                    if (!fieldParsed) {
                        ParcelReader.skipUnknownField(from, header)
                    }
                }
                // A field read that overruns the object's end throws instead of returning a
                // partial instance.
                if (from.dataPosition() != objectEnd) {
                    throw ParcelReader.ReadException(objectEnd, from)
                }
                return TimeSyncInfo(
                    _offset,
                    _accuracy,
                    _source
                )
            }

            override fun newArray(size: Int): Array<TimeSyncInfo?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val objectStart = ParcelWriter.beginObjectHeader(dest)
        // Tags 1, 2 and 3 must match the tags read in createFromParcel.
        ParcelWriter.writeLong(dest, 1, offset)
        ParcelWriter.writeLong(dest, 2, accuracy)
        ParcelWriter.writeString(dest, 3, source)
        ParcelWriter.finishObjectHeader(dest, objectStart)
    }
}
