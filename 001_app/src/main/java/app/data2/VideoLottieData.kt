/*
 * Data holder for a typed, id-keyed entry with two names and an image URL.
 */
package app.data2

data class VideoLottieData(
    val mType: String,
    val mId: Long,
    val selfName: String,
    val friendName: String,
    val imageUrl: String
) {
    /**
     * Starts from mId rather than declaration order and folds in each string with factor 31; the
     * generated equals is kept.
     */
    override fun hashCode(): Int {
        var result = mId.hashCode()
        result = 31 * result + mType.hashCode()
        result = 31 * result + selfName.hashCode()
        result = 31 * result + friendName.hashCode()
        result = 31 * result + imageUrl.hashCode()
        return result
    }
}
