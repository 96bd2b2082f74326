/*
 * Wraps a read-only file descriptor with a name and a byte size, so a file can be passed across
 * processes as a Parcelable. It is also Closeable: the owner should close it, and finalize closes
 * the descriptor quietly as a fallback. Writing and reading share field ids 1 to 3. Unlike name
 * and size, the descriptor is required when reading.
 */
package com.dorsazo.module.shell

import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import androidx.annotation.Keep
import app.core.IoUtils
import app.dorsazo.client.ParcelableBase
import ashy.earl.ipc.ParcelReader
import ashy.earl.ipc.ParcelWriter
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

@Keep
data class ShellData(
    val pfd: ParcelFileDescriptor,
    val name: String,
    val size: Long,
) : ParcelableBase(), Closeable {

    /**
     * Opening fails with FileNotFoundException; the name is the absolute path, and the size is the
     * file length at construction, not updated later.
     */
    @Throws(FileNotFoundException::class)
    constructor(file: File) : this(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
        file.absolutePath,
        file.length(),
    )

    @Throws(IOException::class)
    override fun close() {
        pfd.close()
    }

    @Throws(Throwable::class)
    protected fun finalize() {
        IoUtils.closeQuietly(pfd)
    }

    override fun toString(): String {
        return "ShellData(pfd=$pfd, name='$name', size=$size)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val pos = ParcelWriter.beginObject(dest)
        ParcelWriter.writeParcelable(dest, 1, pfd, flags)
        ParcelWriter.writeString(dest, 2, name)
        ParcelWriter.writeLong(dest, 3, size)
        ParcelWriter.endObject(dest, pos)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ShellData> {
            override fun newArray(size: Int): Array<ShellData?> = arrayOfNulls(size)

            override fun createFromParcel(source: Parcel): ShellData {
                val endPos = ParcelReader.readObjectHeader(source)
                var name = ""
                // Missing fields leave name empty and size 0; only the descriptor has no default.
                var size = 0L
                var pfd: ParcelFileDescriptor? = null
                // Fields are read by id; unknown ids are skipped
                while (source.dataPosition() < endPos) {
                    val header = ParcelReader.readHeader(source)
                    var isReaded = true
                    when (ParcelReader.getFieldId(header)) {
                        1 -> {
                            pfd = ParcelReader.readParcelable(source, header, ParcelFileDescriptor.CREATOR)
                        }
                        2 -> {
                            name = ParcelReader.readString(source, header) ?: ""
                        }
                        3 -> {
                            size = ParcelReader.readLong(source, header)
                        }
                        else -> {
                            isReaded = false
                        }
                    }
                    if (!isReaded) {
                        ParcelReader.skipField(source, header)
                    }
                }
                if (source.dataPosition() != endPos) {
                    throw ParcelReader.ParcelException(endPos, source)
                }
                // A parcel without field 1 throws IllegalStateException here instead of building
                // an object with no descriptor.
                return ShellData(pfd ?: error("ParcelFileDescriptor cannot be null"), name, size)
            }
        }
    }
}
