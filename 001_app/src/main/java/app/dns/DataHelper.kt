package app.dns

import java.io.ByteArrayOutputStream

/**
 * DNS message coding (RFC 1035) for NormalDns: an A query for one name, and the answer records
 * of the matching response.
 */
object DataHelper {
    private const val TYPE_A = 1
    private const val CLASS_IN = 1

    /** A recursive A/IN query with the given id; null when a label of the name is too long. */
    @JvmStatic
    fun buildQuery(domain: String, id: Int): ByteArray? {
        val out = ByteArrayOutputStream(32 + domain.length)
        writeShort(out, id)
        writeShort(out, 0x0100) // standard query, recursion desired
        writeShort(out, 1) // one question
        writeShort(out, 0)
        writeShort(out, 0)
        writeShort(out, 0)
        for (label in domain.trimEnd('.').split('.')) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            if (bytes.isEmpty() || bytes.size > 63) {
                return null
            }
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0)
        writeShort(out, TYPE_A)
        writeShort(out, CLASS_IN)
        return out.toByteArray()
    }

    /**
     * The answer records of a response to the query with this id; null when the message is no
     * such response or reports an error. A records carry the address as value, other types an
     * empty value. timeStamp is the receive time in seconds.
     */
    @JvmStatic
    fun parseResponse(response: ByteArray, id: Int, domain: String): List<Record>? {
        if (response.size < 12 || readShort(response, 0) != id) {
            return null
        }
        val flags = readShort(response, 2)
        // must be a response (QR) without error code
        if (flags and 0x8000 == 0 || flags and 0x000f != 0) {
            return null
        }
        val questions = readShort(response, 4)
        val answers = readShort(response, 6)
        var pos = 12
        for (i in 0 until questions) {
            pos = skipName(response, pos) + 4
        }
        val now = System.currentTimeMillis() / 1000
        val records = ArrayList<Record>(answers)
        for (i in 0 until answers) {
            pos = skipName(response, pos)
            if (pos + 10 > response.size) {
                return null
            }
            val type = readShort(response, pos)
            val ttl = ((response[pos + 4].toInt() and 0xff) shl 24) or
                    ((response[pos + 5].toInt() and 0xff) shl 16) or
                    ((response[pos + 6].toInt() and 0xff) shl 8) or
                    (response[pos + 7].toInt() and 0xff)
            val length = readShort(response, pos + 8)
            pos += 10
            if (pos + length > response.size) {
                return null
            }
            val value = if (type == TYPE_A && length == 4) {
                "${response[pos].toInt() and 0xff}.${response[pos + 1].toInt() and 0xff}." +
                        "${response[pos + 2].toInt() and 0xff}.${response[pos + 3].toInt() and 0xff}"
            } else {
                ""
            }
            records.add(Record(value, type, ttl, now))
            pos += length
        }
        return records
    }

    private fun skipName(data: ByteArray, start: Int): Int {
        var pos = start
        while (pos < data.size) {
            val len = data[pos].toInt() and 0xff
            if (len == 0) {
                return pos + 1
            }
            if (len and 0xc0 == 0xc0) {
                // compression pointer ends the name
                return pos + 2
            }
            pos += len + 1
        }
        return pos
    }

    private fun readShort(data: ByteArray, pos: Int): Int =
        ((data[pos].toInt() and 0xff) shl 8) or (data[pos + 1].toInt() and 0xff)

    private fun writeShort(out: ByteArrayOutputStream, value: Int) {
        out.write(value shr 8 and 0xff)
        out.write(value and 0xff)
    }
}
