/*
 * Holds a list of server nodes plus delay settings, readable both from JSON through
 * kotlinx.serialization and from an Android Parcel through a tagged-field format. In that format
 * each field carries an id header, and unknown ids are skipped. Each node keeps per-method error
 * counters that are neither serialized nor parcelled. The report methods bump those counters while
 * holding a lock on the shared comparator. sortNodeOf filters nodes by name, points each node's
 * sortStatus at its counters for one method, then sorts under the same lock so the node with the
 * fewest errors comes first.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.dorsazo.client.ParcelableBase
import com.dorsazo.net.NetCoreException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import ashy.earl.ipc.ParcelReader
import ashy.earl.ipc.ParcelWriter

/**
 * Both nodes and delay have defaults, so a JSON object or parcel missing either field still
 * produces an instance.
 */
@Keep
@Serializable
data class Lookup(
    val nodes: List<Node>,
    val delay: Delay = Delay()
) : ParcelableBase() {

    companion object {
        // Fewest API errors first, then fewest server errors, then fewest HTTP errors
        private val NODE_SORTER = Comparator<Node> { lhs, rhs ->
            val lhsStatus = lhs.sortStatus
            val rhsStatus = rhs.sortStatus
            when {
                // Counts are compared in strict priority, and a lower tier decides only when the
                // ones above tie. For example, lhs api=1 and rhs api=3 gives -2, so lhs sorts
                // first whatever its server or HTTP counts; with api equal at 0, server counts of
                // 2 and 1 give 1, so rhs comes first.
                lhsStatus.apiErrorCount != rhsStatus.apiErrorCount -> lhsStatus.apiErrorCount - rhsStatus.apiErrorCount
                lhsStatus.serverErrorCount != rhsStatus.serverErrorCount -> lhsStatus.serverErrorCount - rhsStatus.serverErrorCount
                else -> lhsStatus.httpErrorCount - rhsStatus.httpErrorCount
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Lookup> = object : Parcelable.Creator<Lookup> {
            // Reads tagged fields until the read position reaches the object's end offset from
            // beginObject. Any field id never seen keeps its default.
            override fun createFromParcel(from: Parcel): Lookup {
                var _nodes: List<Node> = emptyList()
                var _delay: Delay = Delay()
                ParcelReader.beginObject(from).also { parcelScope ->
                    while (from.dataPosition() < parcelScope) {
                        ParcelReader.readHeader(from).also { parcelHeader ->
                            when (ParcelReader.fieldId(parcelHeader)) {
                                // A null list from the reader becomes an empty list, so nodes is
                                // never null.
                                1 -> _nodes = ParcelReader.readTypedList(from, parcelHeader, Node.CREATOR) ?: emptyList()
                                2 -> _delay = ParcelReader.readParcelable(from, parcelHeader, Delay.CREATOR) ?: Delay()
                                else -> ParcelReader.skipField(from, parcelHeader)
                            }
                        }
                    }
                    // The loop must stop exactly at the object's end; overshooting means the last
                    // field ran past the object, and ReadException is thrown.
                    if (from.dataPosition() != parcelScope) throw ParcelReader.ReadException(parcelScope, from)
                }
                return Lookup(_nodes, _delay)
            }

            override fun newArray(size: Int): Array<Lookup?> {
                return arrayOfNulls(size)
            }
        }


        /**
         * Besides sorting, this single comparator instance is the lock object for every counter
         * update and for sortNodeOf. That makes it one lock shared across all nodes of all Lookup
         * instances.
         */
        val nodeSorter: Comparator<Node>
            get() {
                return NODE_SORTER
            }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Fields 1 and 2 are written here. The field ids must match the ones createFromParcel reads.
        ParcelWriter.beginObject(dest).also { parcelScope ->
            ParcelWriter.writeTypedList(dest, 1, nodes, 0)
            ParcelWriter.writeParcelable(dest, 2, delay, 0)
            ParcelWriter.finishObject(dest, parcelScope)
        }
    }

    /**
     * Every field defaults to an empty string or 0, so a missing JSON key and a missing parcel
     * field give the same value.
     */
    @Keep
    @Serializable
    data class Node(
        val name: String = "",
        val id: String = "",
        val ip: String = "",
        val port: Int = 0,

        @SerialName("base_url")
        val baseUrl: String = "",
        @SerialName("c_domain")
        val cDomain: String = "",
        @SerialName("c_host")
        val cHost: String = "",
        @SerialName("c_port")
        val cPort: Int = 0
    ) : ParcelableBase() {

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Node> = object : Parcelable.Creator<Node> {
                // Field ids 1 to 8 map to the constructor parameters in declaration order and must
                // match writeToParcel below.
                override fun createFromParcel(from: Parcel): Node {
                    var _name: String = ""
                    var _id: String = ""
                    var _ip: String = ""
                    var _port: Int = 0
                    var _baseUrl: String = ""
                    var _cDomain: String = ""
                    var _cHost: String = ""
                    var _cPort: Int = 0
                    ParcelReader.beginObject(from).also { parcelScope ->
                        while (from.dataPosition() < parcelScope) {
                            ParcelReader.readHeader(from).also { parcelHeader ->
                                when (ParcelReader.fieldId(parcelHeader)) {
                                    1 -> _name = ParcelReader.readString(from, parcelHeader) ?: ""
                                    2 -> _id = ParcelReader.readString(from, parcelHeader) ?: ""
                                    3 -> _ip = ParcelReader.readString(from, parcelHeader) ?: ""
                                    4 -> _port = ParcelReader.readInt(from, parcelHeader)
                                    5 -> _baseUrl = ParcelReader.readString(from, parcelHeader) ?: ""
                                    6 -> _cDomain = ParcelReader.readString(from, parcelHeader) ?: ""
                                    7 -> _cHost = ParcelReader.readString(from, parcelHeader) ?: ""
                                    8 -> _cPort = ParcelReader.readInt(from, parcelHeader)
                                    else -> ParcelReader.skipField(from, parcelHeader)
                                }
                            }
                        }
                        if (from.dataPosition() != parcelScope) throw ParcelReader.ReadException(parcelScope, from)
                    }
                    return Node(
                        _name, _id, _ip, _port, _baseUrl, _cDomain, _cHost, _cPort
                    )
                }

                override fun newArray(size: Int): Array<Node?> {
                    return arrayOfNulls(size)
                }
            }
        }

        // status
        @Transient
        private val mStatus = HashMap<String, MyStatusOfMethod>()

        /**
         * Points at the counters entry in mStatus chosen by the most recent sortNodeOf call. Since
         * both counters fields sit outside the constructor, they are left out of equals, hashCode,
         * copy and both wire formats, so a rebuilt node starts with empty counters.
         */
        @Transient
        internal var sortStatus = MyStatusOfMethod("")

        // Types 1-4 count as HTTP errors, 5 as a server error, 6 as an API error
        fun reportError(method: String, error: NetCoreException) {
            // Types 1 to 4 share one branch result. Any other type value matches no branch and is
            // not counted.
            when (error.type) {
                1 -> {
                    reportHttpError(method)
                }
                2 -> {
                    reportHttpError(method)
                }
                3 -> {
                    reportHttpError(method)
                }
                4 -> {
                    reportHttpError(method)
                }
                5 -> {
                    reportServerError(method)
                }
                6 -> {
                    reportApiError(method)
                }
            }
        }

        fun reportHttpError(method: String) {
            // The lock keeps this increment from interleaving with other reports or with a sort
            // that is reading these counters.
            synchronized(nodeSorter) {
                status(method).also {
                    it.httpErrorCount += 1
                }
            }
        }

        fun reportServerError(method: String) {
            synchronized(nodeSorter) {
                status(method).also {
                    it.serverErrorCount += 1
                }
            }
        }

        fun reportApiError(method: String) {
            synchronized(nodeSorter) {
                status(method).also {
                    it.apiErrorCount += 1
                }
            }
        }

        /**
         * Creates and stores a zeroed entry the first time a method is seen, so it never returns
         * null. It takes no lock itself, and every caller in this class calls it while holding the
         * nodeSorter lock.
         */
        internal fun status(method: String): MyStatusOfMethod {
            // mStatus is a plain HashMap, so the lookup followed by the insert relies on the
            // caller's lock.
            var status = mStatus[method]
            if (status == null) {
                status = MyStatusOfMethod(method)
                mStatus[method] = status
            }
            return status
        }

        /**
         * Writes only the eight constructor fields under ids 1 to 8; the error counters are not
         * sent.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            ParcelWriter.beginObject(dest).also { parcelScope ->
                ParcelWriter.writeString(dest, 1, name)
                ParcelWriter.writeString(dest, 2, id)
                ParcelWriter.writeString(dest, 3, ip)
                ParcelWriter.writeInt(dest, 4, port)
                ParcelWriter.writeString(dest, 5, baseUrl)
                ParcelWriter.writeString(dest, 6, cDomain)
                ParcelWriter.writeString(dest, 7, cHost)
                ParcelWriter.writeInt(dest, 8, cPort)
                ParcelWriter.finishObject(dest, parcelScope)
            }
        }
    }

    /**
     * All four values default to 0; a Lookup built without a delay gets this all-zero instance.
     */
    @Keep
    @Serializable
    data class Delay(
        val redCode: Int = 0,
        val inter: Int = 0,
        val recoveryMin: Int = 0,
        val recoveryMax: Int = 0
    ) : ParcelableBase() {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Delay> = object : Parcelable.Creator<Delay> {
                // Same tagged-read loop as Lookup, with ids 1 to 4 matching writeToParcel.
                override fun createFromParcel(from: Parcel): Delay {
                    var _redCode: Int = 0
                    var _inter: Int = 0
                    var _recoveryMin: Int = 0
                    var _recoveryMax: Int = 0
                    ParcelReader.beginObject(from).also { parcelScope ->
                        while (from.dataPosition() < parcelScope) {
                            ParcelReader.readHeader(from).also { parcelHeader ->
                                when (ParcelReader.fieldId(parcelHeader)) {
                                    1 -> _redCode = ParcelReader.readInt(from, parcelHeader)
                                    2 -> _inter = ParcelReader.readInt(from, parcelHeader)
                                    3 -> _recoveryMin = ParcelReader.readInt(from, parcelHeader)
                                    4 -> _recoveryMax = ParcelReader.readInt(from, parcelHeader)
                                    else -> ParcelReader.skipField(from, parcelHeader)
                                }
                            }
                        }
                        if (from.dataPosition() != parcelScope) throw ParcelReader.ReadException(parcelScope, from)
                    }
                    return Delay(
                        _redCode, _inter, _recoveryMin, _recoveryMax
                    )
                }

                override fun newArray(size: Int): Array<Delay?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Ids here must stay in step with createFromParcel above.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            ParcelWriter.beginObject(dest).also { parcelScope ->
                ParcelWriter.writeInt(dest, 1, redCode)
                ParcelWriter.writeInt(dest, 2, inter)
                ParcelWriter.writeInt(dest, 3, recoveryMin)
                ParcelWriter.writeInt(dest, 4, recoveryMax)
                ParcelWriter.finishObject(dest, parcelScope)
            }
        }
    }

    /**
     * Counters are mutable and are changed only through Node under the nodeSorter lock.
     */
    class MyStatusOfMethod(private val method: String) {
        var httpErrorCount = 0
        var serverErrorCount = 0
        var apiErrorCount = 0

        /**
         * Equality looks only at the method name, so two entries with different counts compare
         * equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MyStatusOfMethod) return false
            if (method != other.method) return false
            return true
        }

        override fun hashCode(): Int {
            return method.hashCode()
        }

        /**
         * The counts are not part of this text.
         */
        override fun toString(): String {
            return "StatusOfMethod(method=$method)"
        }
    }

    /**
     * A linear scan that keeps list order and any duplicates, returning an empty list when no name
     * matches. Unlike sortNodeOf, it neither sorts nor touches sortStatus.
     */
    fun nodeOf(name: String): List<Node> {
        return ArrayList<Node>().also {
            nodes.forEach { node ->
                if (node.name == name) it.add(node)
            }
        }
    }

    /**
     * Example: nodes A and B share a name. For method "get", A has api 0 and server 2, while B has
     * api 0 and server 1, so the result is [B, A]. A node with no record for the method gets a
     * fresh zero entry and sorts ahead of any node with errors. sortedWith is stable, so nodes
     * with equal counts keep their order in nodes.
     */
    fun sortNodeOf(name: String, method: String): List<Node> {
        synchronized(nodeSorter) {
            return ArrayList<Node>().also {
                nodes.forEach { node ->
                    if (node.name == name) {
                        // sortStatus has to be assigned before sorting because the comparator
                        // reads it. Because it is the same object as the map entry, later reports
                        // for this method also change it.
                        node.sortStatus = node.status(method)
                        it.add(node)
                    }
                }
            }.sortedWith(nodeSorter)
        }
    }
}
