/*
 * Holds four device-identity strings that kotlinx serialization can encode and that Android
 * Parcels carry in a field-id framed format. Writing opens an object header, writes ids 1 to 4 and
 * closes the header. Reading walks fields up to the header's end, so field order may vary and
 * unknown ids are skipped. Three lazy properties query the package manager through AppContext,
 * once per instance, and the first also queries the display to build a JSON description of the app
 * and device.
 */
package com.dorsazo.data

import android.content.Context
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.Keep
import com.dorsazo.player.base.app.AppContext
import kotlin.jvm.JvmField
import kotlinx.serialization.Serializable
import app.dorsazo.client.ParcelableBase
import ashy.earl.ipc.ParcelReader
import ashy.earl.ipc.ParcelWriter
import java.util.Locale
import java.util.TimeZone

@Serializable
@Keep
data class ClientInfo(
    @JvmField val mac: String,
    @JvmField val did: String,
    @JvmField val type: String,
    @JvmField val dType: String,
): ParcelableBase() {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ClientInfo> = object : Parcelable.Creator<ClientInfo> {
            override fun createFromParcel(from: Parcel): ClientInfo {
                // end is the parcel position where this object's fields stop; the loop reads only
                // up to it.
                val end = ParcelReader.validateObjectHeader(from)
                // Absent fields, or strings read as null, fall back to empty, so the constructor
                // always gets non-null values.
                var mac = ""
                var did = ""
                var type = ""
                var dType = ""
                // Fields are read by id; unknown ids are skipped
                while (from.dataPosition() < end) {
                    val header = ParcelReader.readHeader(from)
                    when (ParcelReader.getFieldId(header)) {
                        1 -> mac = ParcelReader.createString(from, header) ?: ""
                        2 -> did = ParcelReader.createString(from, header) ?: ""
                        3 -> type = ParcelReader.createString(from, header) ?: ""
                        4 -> dType = ParcelReader.createString(from, header) ?: ""
                        else -> ParcelReader.skipUnknownField(from, header)
                    }
                }
                // A field that read past end leaves the position beyond it, which is reported as a
                // parse error instead of returning partial data.
                if (from.dataPosition() != end) {
                    throw ParcelReader.ParseException(end, from)
                }
                return ClientInfo(mac, did, type, dType)
            }

            override fun newArray(size: Int): Array<ClientInfo?> = arrayOfNulls(size)
        }
    }

    /**
     * Built on first access and cached; version_code goes in unquoted as a number, every other
     * value as a quoted string.
     */
    val jsonForApi: String by lazy {
        val packageName: String = AppContext.getPackageName()
        val packageInfo = AppContext.getContext().packageManager.getPackageInfo(packageName, 0)
        val local: String = "${Locale.getDefault().language}-${Locale.getDefault().country}"
        // Only exact zh-CN and zh-TW map to script tags; zh-HK or fr-FR both yield en.
        val localString = when(local){
            "zh-CN"-> "zh-Hans"
            "zh-TW"-> "zh-Hant"
            else -> "en"
        }
        val dm = DisplayMetrics()
        val wm = AppContext.getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Real metrics include system decorations, so screen gives the full display size, e.g.
        // 1080x1920.
        wm.defaultDisplay.getRealMetrics(dm)
        """{"utype":"${Build.MANUFACTURER},${Build.DEVICE}", "dos":"Android OS", "dosv":"${Build.VERSION.RELEASE}", "model":"${Build.MODEL}", "boundleid":"$packageName", "bundle_id":"$packageName", "version":"${packageInfo.versionName}", "version_code":${packageInfo.versionCode}, "language":"$localString", "tmzone":"${TimeZone.getDefault().id}", "screen":"${dm.widthPixels}x${dm.heightPixels}" }"""
    }

    val version:String by lazy {
        val packageName: String = AppContext.getPackageName()
        val packageInfo = AppContext.getContext().packageManager.getPackageInfo(packageName, 0)
        packageInfo.versionName ?: ""
    }
    val versionCode:Int by lazy {
        val packageName: String = AppContext.getPackageName()
        val packageInfo = AppContext.getContext().packageManager.getPackageInfo(packageName, 0)
        packageInfo.versionCode
    }


    override fun writeToParcel(dest: Parcel, flags: Int) {
        // start marks where the header began; finishObjectHeader needs it to close the object that
        // createFromParcel bounds with end.
        val start = ParcelWriter.beginObjectHeader(dest)
        ParcelWriter.writeString(dest, 1, mac)
        ParcelWriter.writeString(dest, 2, did)
        ParcelWriter.writeString(dest, 3, type)
        ParcelWriter.writeString(dest, 4, dType)
        ParcelWriter.finishObjectHeader(dest, start)
    }
}
