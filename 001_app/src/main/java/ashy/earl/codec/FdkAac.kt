/*
 * Wraps a native AAC encoder reached through JNI, identified by a long handle. create packs an
 * AacConfig into four ints, and the native side returns a handle; zero means creation failed.
 * encode and getInfo pass the handle to external functions through private companion wrappers.
 * close frees the handle and sets it to 0, after which encode and getInfo throw
 * IllegalStateException. The companion loads the native library before any external call can run.
 */
package ashy.earl.codec

import java.nio.ByteBuffer
import java.util.Arrays

class FdkAac(handle: Long)
{
    /**
     * A handle of 0 is rejected here, so 0 can later serve only as the released marker that close
     * sets and the other methods check.
     */
    private var nativeHandle = handle.takeIf { it != 0L }
            ?: throw IllegalArgumentException("Create native instance failed!")

    fun encode(input: ByteBuffer, output: ByteBuffer): Int
    {
        if (nativeHandle == 0L) {
            throw IllegalStateException("already released")
        } else {
            // clear resets position and limit so the native side can write from index 0.
            // Afterwards position 0 and limit set to written leave exactly the encoded bytes
            // readable; for example, 512 written gives bytes 0..511.
            output.clear()
            // The length passed is input.limit(), not remaining(), so it counts bytes from index 0
            // and ignores the input's current position.
            val written = encodeFrame(nativeHandle, input, input.limit(), output)
            output.position(0)
            output.limit(written)
            return written
        }
    }

    fun getInfo(): AacInfo
    {
        // The handle is read once into a local, so the check and the native call use the same
        // value.
        val handle = nativeHandle
        return if (handle != 0L) {
            // Scratch buffer for the native side to fill with configuration bytes. info[7] says
            // how many are valid, and sliceArray copies that prefix; for example, info[7] = 2
            // yields a 2-byte confBuf.
            val buffer = ByteArray(64)
            val info = queryInfo(handle, buffer)
            // Indices 0..6 of the native result map in order to the AacInfo constructor fields.
            AacInfo(info[0], info[1], info[2], info[3], info[4], info[5], info[6],
                    buffer.sliceArray(0 until info[7]))
        } else {
            throw IllegalStateException("already released")
        }
    }

    /**
     * Safe to call more than once: a second call sees 0 and does nothing.
     */
    fun close()
    {
        val handle = this.nativeHandle
        if (handle != 0L) {
            releaseHandle(handle)
            this.nativeHandle = 0L
        }
    }

    /**
     * code, not ordinal, is what create sends as config[0]. The codes skip values (40 and 41 are
     * absent, and they jump from 44 to 129), so ordinal cannot stand in for them.
     */
    enum class AudioObjectType(@JvmField val code: Int)
    {
        NONE(-1),
        NULL_OBJECT(0),
        AAC_MAIN(1),
        AAC_LC(2),
        AAC_SSR(3),
        AAC_LTP(4),
        SBR(5),
        AAC_SCAL(6),
        TWIN_VQ(7),
        CELP(8),
        HVXC(9),
        RSVD_10(10),
        RSVD_11(11),
        TTSI(12),
        MAIN_SYNTH(13),
        WAV_TAB_SYNTH(14),
        GEN_MIDI(15),
        ALG_SYNTH_AUD_FX(16),
        ER_AAC_LC(17),
        RSVD_18(18),
        ER_AAC_LTP(19),
        ER_AAC_SCAL(20),
        ER_TWIN_VQ(21),
        ER_BSAC(22),
        ER_AAC_LD(23),
        ER_CELP(24),
        ER_HVXC(25),
        ER_HILN(26),
        ER_PARA(27),
        RSVD_28(28),
        PS(29),
        MPEGS(30),
        ESCAPE(31),
        MP3ONMP4_L1(32),
        MP3ONMP4_L2(33),
        MP3ONMP4_L3(34),
        RSVD_35(35),
        RSVD_36(36),
        AAC_SLS(37),
        SLS(38),
        ER_AAC_ELD(39),
        USAC(42),
        SAOC(43),
        LD_MPEGS(44),
        MP2_AAC_LC(129),
        MP2_SBR(132),
        DRM_AAC(143),
        DRM_SBR(144),
        DRM_MPEG_PS(145),
        DRM_SURROUND(146),
        DRM_USAC(147)
    }

    /**
     * code is sent as config[1]. The values are not contiguous, so only code matches what the
     * native side expects.
     */
    enum class ChannelMode(@JvmField val code: Int)
    {
        MODE_INVALID(-1),
        MODE_UNKNOWN(0),
        MODE_1(1),
        MODE_2(2),
        MODE_1_2(3),
        MODE_1_2_1(4),
        MODE_1_2_2(5),
        MODE_1_2_2_1(6),
        MODE_1_2_2_2_1(7),
        MODE_6_1(11),
        MODE_7_1_BACK(12),
        MODE_7_1_TOP_FRONT(14),
        MODE_7_1_REAR_SURROUND(33),
        MODE_7_1_FRONT_CENTER(34),
        MODE_212(128)
    }

    /**
     * bitDepth is in bits; create converts it to bytes by integer division by 8.
     */
    data class AacConfig(
            val aot: AudioObjectType,
            val channelMode: ChannelMode,
            val sampleRate: Int,
            val bitDepth: Byte
    )

    /**
     * A plain class with handwritten equals and hashCode, because a data class would compare
     * confBuf by reference instead of by content.
     */
    class AacInfo(
            @JvmField val maxOutBufBytes: Int,
            @JvmField val maxAncBytes: Int,
            @JvmField val inBufFillLevel: Int,
            @JvmField val inputChannels: Int,
            @JvmField val frameLength: Int,
            @JvmField val nDelay: Int,
            @JvmField val nDelayCore: Int,
            @JvmField val confBuf: ByteArray
    )
    {
        /**
         * The javaClass check makes instances of different classes unequal. Every field is
         * compared, with confBuf compared element by element.
         */
        override fun equals(other: Any?): Boolean
        {
            if (this === other) {
                return true
            } else if (javaClass != other?.javaClass) {
                return false
            } else {
                other as AacInfo

                if (maxOutBufBytes != other.maxOutBufBytes) {
                    return false
                } else if (maxAncBytes != other.maxAncBytes) {
                    return false
                } else if (inBufFillLevel != other.inBufFillLevel) {
                    return false
                } else if (inputChannels != other.inputChannels) {
                    return false
                } else if (frameLength != other.frameLength) {
                    return false
                } else if (nDelay != other.nDelay) {
                    return false
                } else if (nDelayCore != other.nDelayCore) {
                    return false
                } else if (!Arrays.equals(confBuf, other.confBuf)) {
                    return false
                } else {
                    return true
                }
            }
        }

        /**
         * Folds each field with multiplier 31 and hashes confBuf by content, so objects equal
         * under equals get equal hashes.
         */
        override fun hashCode(): Int
        {
            var result = maxOutBufBytes
            result = 31 * result + maxAncBytes
            result = 31 * result + inBufFillLevel
            result = 31 * result + inputChannels
            result = 31 * result + frameLength
            result = 31 * result + nDelay
            result = 31 * result + nDelayCore
            result = 31 * result + Arrays.hashCode(confBuf)
            return result
        }

        /**
         * confBuf is printed as hex through toHex rather than as an array reference.
         */
        override fun toString(): String
        {
            return "AacInfo(maxOutBufBytes=$maxOutBufBytes, maxAncBytes=$maxAncBytes, " +
                    "inBufFillLevel=$inBufFillLevel, inputChannels=$inputChannels, " +
                    "frameLength=$frameLength, nDelay=$nDelay, nDelayCore=$nDelayCore, " +
                    "confBuf=${toHex(confBuf)})"
        }
    }

    companion object
    {
        // Runs on first use of the companion, so the library is loaded before any external
        // function below is called.
        init {
            System.loadLibrary("fdk-aac")
        }

        @JvmStatic
        private external fun createNativeEncoder(config: IntArray): Long
        @JvmStatic
        private external fun aacEncode(handle: Long,
                                       input: ByteBuffer,
                                       inputLength: Int,
                                       output: ByteBuffer): Int
        @JvmStatic
        private external fun aacGetInfo(handle: Long, buffer: ByteArray): IntArray
        @JvmStatic
        private external fun aacRelease(handle: Long)

        // These private wrappers are the only route from instance methods to the external
        // functions.
        private fun encodeFrame(handle: Long,
                                input: ByteBuffer,
                                inputLength: Int,
                                output: ByteBuffer): Int
        {
            return aacEncode(handle, input, inputLength, output)
        }

        private fun queryInfo(handle: Long, buffer: ByteArray): IntArray
        {
            return aacGetInfo(handle, buffer)
        }

        private fun releaseHandle(handle: Long)
        {
            aacRelease(handle)
        }

        private fun createEncoder(config: IntArray): Long
        {
            return createNativeEncoder(config)
        }

        // bitDepth / 8 truncates; for example, 16 becomes 2 and 24 becomes 3. If the native side
        // returns 0, the constructor throws IllegalArgumentException.
        @JvmStatic
        fun create(config: AacConfig): FdkAac
        {
            // Native config layout: audio object type, channel mode, sample rate, bytes per sample
            val info = IntArray(4).apply {
                set(0, config.aot.code)
                set(1, config.channelMode.code)
                set(2, config.sampleRate)
                set(3, config.bitDepth / 8)
            }

            return FdkAac(createEncoder(info))
        }

        // An empty array yields an empty string.
        fun toHex(bytes: ByteArray): String
        {
            return buildString {
                bytes.forEach { byte ->
                    val hex = Integer.toHexString(byte.toInt().and(0xff))
                    // Pads single-digit values to two characters; for example, 0x0A gives "a",
                    // which becomes "0a".
                    if (hex.length == 1) {
                        append('0')
                    }

                    append(hex)
                }
            }
        }
    }
}
