/*
 * Chooses between calling addSuppressed directly and the reflective fallback, based on the Android
 * SDK level, which is read reflectively once.
 */
package app.throwables.android

import app.throwables.ThrowableSuppressor

/**
 * @suppress
 * @hide
 */
public abstract class AndroidThrowableSuppressor : ThrowableSuppressor() {
    private object SdkVersion {
        /**
         * Null when the Build class or field is missing, the value is not an Int, or it is not
         * positive, as on a plain JVM.
         */
        val sdkVersion: Int? = runCatching {
            val const = Class.forName("android.os.Build\$VERSION")
            const.getField("SDK_INT").get(null) as? Int
        }.getOrNull()?.takeIf { it > 0 }
    }

    /**
     * An unknown SDK level counts as new enough, so the direct call is used.
     */
    private fun isAtLeastSdk(sdkVersion: Int): Boolean =
        SdkVersion.sdkVersion?.let { it >= sdkVersion } ?: true

    override fun addSuppressed(cause: Throwable, exception: Throwable) =
        if (isAtLeastSdk(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
}
