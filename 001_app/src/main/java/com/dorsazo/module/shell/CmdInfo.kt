/*
 * Describes a shell command by its name, description, help lines and whether help listings show
 * it, and carries it across processes as a Parcelable. The writer tags each field with an id from
 * 1 to 4 inside a bounded object. The creator reads those ids back in any order and keeps a
 * default for each absent field, so both sides must agree on the ids.
 */
package com.dorsazo.module.shell

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.dorsazo.client.ParcelableBase
import ashy.earl.ipc.ParcelReader
import ashy.earl.ipc.ParcelWriter

@Keep
data class CmdInfo(
    val cmd: String,
    val desc: String,
    val helps: Array<String>,
    val showInHelp: Boolean = true,
) : ParcelableBase() {

    constructor(cmd: String, desc: String) : this(cmd, desc, emptyArray(), true)

    constructor(cmd: String, desc: String, vararg helps: String) : this(cmd, desc, arrayOf(*helps), true)

    /**
     * Lets callers hide a command from help while still giving help lines: CmdInfo("x", "d",
     * false, "a") yields helps [a] and showInHelp false.
     */
    constructor(cmd: String, desc: String, showInHelp: Boolean, vararg helps: String)
            : this(cmd, desc, arrayOf(*helps), showInHelp)

    /**
     * Prints helps by content, since an array's own toString shows only its identity.
     */
    override fun toString(): String {
        return "CmdInfo(cmd='$cmd', desc='$desc', helps=${helps.contentToString()}, showInHelp=$showInHelp)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The position returned by beginObject is handed back to endObject to close the object
        // around the four fields.
        val pos = ParcelWriter.beginObject(dest)
        ParcelWriter.writeString(dest, 1, cmd)
        ParcelWriter.writeString(dest, 2, desc)
        ParcelWriter.writeStringArray(dest, 3, helps)
        ParcelWriter.writeBoolean(dest, 4, showInHelp)
        ParcelWriter.endObject(dest, pos)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CmdInfo> {
            override fun newArray(size: Int): Array<CmdInfo?> = arrayOfNulls(size)

            override fun createFromParcel(source: Parcel): CmdInfo {
                val endPos = ParcelReader.readObjectHeader(source)
                var cmd = ""
                var desc = ""
                var helps = emptyArray<String>()
                // These defaults stand when a field is missing, so a parcel lacking id 4 still
                // shows the command in help.
                var showInHelp = true
                // Fields are read by id; unknown ids are skipped
                while (source.dataPosition() < endPos) {
                    val header = ParcelReader.readHeader(source)
                    var isReaded = true
                    when (ParcelReader.getFieldId(header)) {
                        1 -> {
                            cmd = ParcelReader.readString(source, header) ?: ""
                        }
                        2 -> {
                            desc = ParcelReader.readString(source, header) ?: ""
                        }
                        3 -> {
                            helps = ParcelReader.readStringArray(source, header) ?: emptyArray()
                        }
                        4 -> {
                            showInHelp = ParcelReader.readBoolean(source, header)
                        }
                        else -> {
                            isReaded = false
                        }
                    }
                    if (!isReaded) {
                        ParcelReader.skipField(source, header)
                    }
                }
                // Throws when the last field read ended past the bound given by the object header.
                if (source.dataPosition() != endPos) {
                    throw ParcelReader.ParcelException(endPos, source)
                }
                return CmdInfo(cmd, desc, helps, showInHelp)
            }
        }
    }
}
