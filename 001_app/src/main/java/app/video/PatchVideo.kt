/*
 * Holds one video candidate's URL, checksum, rotate flag and size, with value equality over those
 * five fields and a shared empty instance that serves as the no-match result.
 */
package app.video

class PatchVideo (
    val source_url: String,
    val md5: String,
    val rotate: Int,
    val width: Int,
    val height: Int,
) {
    /**
     * Pixel area used for sorting and the size bands; it is left out of equals and hashCode but
     * shown in toString.
     */
    var videoWH = (width * height).toDouble()

    companion object {
        // getDefault always returns this one object, and callers detect a missing match by
        // comparing against it with equals.
        private val EMPTY = PatchVideo("", "", 0, 0, 0)

        @JvmStatic
        fun getDefault(): PatchVideo {
            return EMPTY
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PatchVideo

        if (source_url != other.source_url) return false
        if (md5 != other.md5) return false
        if (rotate != other.rotate) return false
        if (width != other.width) return false
        if (height != other.height) return false

        return true
    }

    override fun hashCode(): Int {
        var result = source_url.hashCode()
        result = 31 * result + md5.hashCode()
        result = 31 * result + rotate
        result = 31 * result + width
        result = 31 * result + height
        return result
    }

    override fun toString(): String {
        return "PatchVideo(source_url='$source_url', md5='$md5', rotate=$rotate, width=$width, height=$height, videoWH=$videoWH)"
    }
}
