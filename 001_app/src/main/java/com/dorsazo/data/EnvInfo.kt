/*
 * Holds the deployment environments and supported-device entries that are decoded from JSON
 * through kotlinx.serialization. The same data can also travel through an Android Parcel as
 * id-tagged fields, written by each writeToParcel and rebuilt by the matching CREATOR. pullEnv
 * returns a copy whose environment list starts with a chosen environment, and a system property
 * can redirect the k8slocal environment's base URL. myDevice scores every device entry against the
 * Build fields, treating "*" as a wildcard, and returns the most specific entry that matches.
 */
package com.dorsazo.data

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemProperties
import android.util.Log
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.core.Logger2
import app.dorsazo.client.ParcelableBase
import ashy.earl.ipc.ParcelReader
import ashy.earl.ipc.ParcelWriter

/**
 * The order of envList matters because pullEnv moves the chosen environment to index 0. Both lists
 * are passed through unchanged by the parcel and JSON paths.
 */
@Keep
@Serializable
data class EnvInfo(
    @SerialName("env_list")
    val envList: List<Env>,
    @SerialName("supported_devices")
    val supportDevices: List<Device>
) : ParcelableBase() {

    @Keep
    @Serializable
    data class Env(
        @SerialName("name_en") val nameEn: String,
        @SerialName("name_cn") val nameCn: String,
        @SerialName("base_urls") val baseUrls: List<String>,
        @SerialName("ntp_servers") val ntpServers: List<String>
    ) : ParcelableBase() {
        /**
         * This is computed on first access and then cached for the instance. It is not a
         * constructor property, so it takes no part in equals or copy.
         */
        val envToken by lazy { token(nameEn, baseUrls, ntpServers) }

        companion object {
            /**
             * The token is built from the name plus the hash of the string form of both lists, and
             * nameCn is left out. For example, "prod" with baseUrls [a] and ntpServers [b] hashes
             * "[a][b]". A negative hash produces a double dash, as in "prod--123".
             */
            @JvmStatic
            fun token(
                nameEn: String,
                baseUrls: List<String>,
                ntpServers: List<String>
            ): String =
                nameEn + "-" + ("" + baseUrls + ntpServers).hashCode()

            @JvmField
            val CREATOR = object : Parcelable.Creator<Env> {
                override fun createFromParcel(from: Parcel): Env {
                    // A field that is absent from the parcel keeps these empty defaults, and a
                    // null list or string is also turned into an empty value.
                    var baseUrls: List<String> = emptyList()
                    var ntpServers: List<String> = emptyList()
                    val end = ParcelReader.validateObjectHeader(from)
                    var nameEn = ""
                    var nameCn = ""
                    // Fields are read by id; unknown ids are skipped
                    while (from.dataPosition() < end) {
                        val header = ParcelReader.readHeader(from)
                        when (ParcelReader.getFieldId(header)) {
                            1 -> nameEn = ParcelReader.createString(from, header) ?: ""
                            2 -> nameCn = ParcelReader.createString(from, header) ?: ""
                            3 -> baseUrls = ParcelReader.createStringList(from, header) ?: emptyList()
                            4 -> ntpServers = ParcelReader.createStringList(from, header) ?: emptyList()
                            else -> ParcelReader.skipUnknownField(from, header)
                        }
                    }
                    // Reading must stop exactly at the end offset from the object header. A field
                    // that reads past that offset is rejected here instead of being silently
                    // accepted.
                    if (from.dataPosition() != end) {
                        throw ParcelReader.ParseException(end, from)
                    }
                    return Env(nameEn, nameCn, baseUrls, ntpServers)
                }

                override fun newArray(size: Int) = arrayOfNulls<Env?>(size)
            }
        }

        /**
         * The field ids 1–4 must match the ids read in createFromParcel. Reusing or changing an id
         * would send data into the wrong field on the reading side.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            val start = ParcelWriter.beginObjectHeader(dest)
            ParcelWriter.writeString(dest, 1, nameEn)
            ParcelWriter.writeString(dest, 2, nameCn)
            ParcelWriter.writeStringList(dest, 3, baseUrls)
            ParcelWriter.writeStringList(dest, 4, ntpServers)
            ParcelWriter.finishObjectHeader(dest, start)
        }
    }

    /**
     * Every string field except didFrom can hold ALL, which lets myDevice treat that field as
     * matching any device.
     */
    @Keep
    @Serializable
    data class Device(
        @SerialName("manufacturer") val manufacturer: String,
        @SerialName("model") val model: String,
        @SerialName("brand") val brand: String,
        @SerialName("device") val device: String,
        @SerialName("name") val name: String,
        @SerialName("did_from") val didFrom: String
    ) : ParcelableBase() {
        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Device> {
                override fun createFromParcel(from: Parcel): Device {
                    val end = ParcelReader.validateObjectHeader(from)
                    var manufacturer = ""
                    var model = ""
                    var brand = ""
                    var device = ""
                    var name = ""
                    var didFrom = ""
                    // Fields are read by id; unknown ids are skipped
                    while (from.dataPosition() < end) {
                        val header = ParcelReader.readHeader(from)
                        when (ParcelReader.getFieldId(header)) {
                            1 -> manufacturer = ParcelReader.createString(from, header) ?: ""
                            2 -> model = ParcelReader.createString(from, header) ?: ""
                            3 -> brand = ParcelReader.createString(from, header) ?: ""
                            4 -> device = ParcelReader.createString(from, header) ?: ""
                            5 -> name = ParcelReader.createString(from, header) ?: ""
                            6 -> didFrom = ParcelReader.createString(from, header) ?: ""
                            else -> ParcelReader.skipUnknownField(from, header)
                        }
                    }
                    if (from.dataPosition() != end) {
                        throw ParcelReader.ParseException(end, from)
                    }
                    return Device(manufacturer, model, brand, device, name, didFrom)
                }

                override fun newArray(size: Int) = arrayOfNulls<Device?>(size)
            }
            /**
             * This is the wildcard value. A field set to it adds no score in myDevice, but it does
             * not disqualify the entry either.
             */
            const val ALL = "*"
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            val start = ParcelWriter.beginObjectHeader(dest)
            ParcelWriter.writeString(dest, 1, manufacturer)
            ParcelWriter.writeString(dest, 2, model)
            ParcelWriter.writeString(dest, 3, brand)
            ParcelWriter.writeString(dest, 4, device)
            ParcelWriter.writeString(dest, 5, name)
            ParcelWriter.writeString(dest, 6, didFrom)
            ParcelWriter.finishObjectHeader(dest, start)
        }
    }

    /**
     * The selected environment is placed first and the others keep their relative order. For
     * example, with [a, b, c], pullEnv("c") gives [c, a, b]. supportDevices is shared with the
     * result unchanged.
     */
    fun pullEnv(env: String): EnvInfo {
        val index = envList.indexOfFirst { it.nameEn == env }
        // Nothing to reorder when the name is missing (-1) or is already first (0), so the same
        // instance is returned, unless k8slocal is first and may still need its lookup override.
        if (index == -1 || (index == 0 && env != "k8slocal")) {
            return this
        }

        val envs = ArrayList<Env>(envList.size)

        var selectEnv = envList[index]
        if (selectEnv.nameEn == "k8slocal") {
            val k8sLookup = SystemProperties.get("persist.sys.k8s_lookup")!!
            if (k8sLookup.isNotEmpty() && k8sLookup.startsWith("http://")) {
                // All base URLs are replaced by the single lookup URL while the NTP servers stay
                // the same. Because the copy builds its own lazy token, its envToken differs from
                // that of the original.
                selectEnv = selectEnv.copy(baseUrls = listOf(k8sLookup))
                val message = "k8s use lookup: $selectEnv"
                if (Logger2.isLoggable("NetCore", Log.ERROR)) {
                    Logger2.error("NetCore", null, message)
                }
            }
        }
        // The selected environment is inserted first, and the loop below skips its old index so it
        // does not appear twice.
        envs.add(0, selectEnv)
        envList.forEachIndexed { iIndex, iEnv ->
            if (iIndex != index) {
                envs.add(iEnv)
            }
        }
        return EnvInfo(envs, supportDevices)
    }

    /**
     * Each device field adds 1 when it matches exactly and 0 when the entry holds "*". Any other
     * value drops the entry.
     */
    fun myDevice(): Device {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val brand = Build.BRAND
        val device = Build.DEVICE
        val name = Build.PRODUCT

        var bestLevel = -1
        var bestDevice: Device? = null
        supportDevices.forEach { iDevice ->
            var level = 0
            if (manufacturer == iDevice.manufacturer) level += 1
            else if (iDevice.manufacturer != Device.ALL) return@forEach
            if (model == iDevice.model) level += 1
            else if (iDevice.model != Device.ALL) return@forEach
            if (brand == iDevice.brand) level += 1
            else if (iDevice.brand != Device.ALL) return@forEach
            if (device == iDevice.device) level += 1
            else if (iDevice.device != Device.ALL) return@forEach
            if (name == iDevice.name) level += 1
            else if (iDevice.name != Device.ALL) return@forEach
            // The comparison is strict, so when two entries tie, the earlier one in supportDevices
            // is kept.
            if (level > bestLevel) {
                bestDevice = iDevice
                bestLevel = level
            }
        }
        // When no entry qualifies, including when supportDevices is empty, bestDevice stays null
        // and the !! throws a NullPointerException.
        return bestDevice!!
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<EnvInfo> {
            override fun createFromParcel(from: Parcel): EnvInfo {
                var envList: List<Env> = emptyList()
                var supportDevices: List<Device> = emptyList()
                val end = ParcelReader.validateObjectHeader(from)
                // Fields are read by id; unknown ids are skipped
                while (from.dataPosition() < end) {
                    val header = ParcelReader.readHeader(from)
                    when (ParcelReader.getFieldId(header)) {
                        // The nested lists are decoded with the element CREATORs, so each element
                        // runs its own header check and field-id loop.
                        1 -> envList = ParcelReader.createTypedList(from, header, Env.CREATOR) ?: emptyList()
                        2 -> supportDevices = ParcelReader.createTypedList(from, header, Device.CREATOR) ?: emptyList()
                        else -> ParcelReader.skipUnknownField(from, header)
                    }
                }
                if (from.dataPosition() != end) {
                    throw ParcelReader.ParseException(end, from)
                }
                return EnvInfo(envList, supportDevices)
            }

            override fun newArray(size: Int) = arrayOfNulls<EnvInfo?>(size)
        }
    }

    /**
     * Ids 1 and 2 must line up with the CREATOR above. Each list element writes its own object
     * header through its writeToParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = ParcelWriter.beginObjectHeader(dest)
        ParcelWriter.writeTypedList(dest, 1, envList, 0)
        ParcelWriter.writeTypedList(dest, 2, supportDevices, 0)
        ParcelWriter.finishObjectHeader(dest, start)
    }
}
