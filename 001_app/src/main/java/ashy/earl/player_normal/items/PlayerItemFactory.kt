/*
 * Picks the PlayerItem type for a video from its stream flag and type, the device model and a
 * device setting. Checks run top to bottom and the first match wins, so their order sets
 * precedence.
 */
package ashy.earl.player_normal.items

import android.os.Build
import android.widget.FrameLayout
import device.DeviceCheck

object PlayerItemFactory {
    fun createItem(container: FrameLayout, attr: PlayerItem.ItemAttr, listener: PlayerItem.ItemListener): PlayerItem {
        val model = Build.MODEL
        val manufacturer = Build.DEVICE
        if (attr.videoInfo.isStream) {
            if ("hikvision" == attr.videoInfo.streamType) {
                return HkCameraItem(container, attr, listener)
            }

            // A stream of this type whose model matches none of the listed checks falls through to
            // the general checks below.
            if ("mstar-hdmi-in" == attr.videoInfo.streamType) {
                if (model.contains("3288")) {
                    return TextureItem(container, attr, listener)
                }
                if (model == "dorsazo-ms928-01"
                    || model.contains("mstar")
                    || model == "MStar Android TV"
                    || model == "dorsazo-ms358-01") {
                    return MstarTvItem(container, attr, listener)
                }

                if (model == "Hi3751V351") {
                    return SurfaceViewItem(container, attr, listener)
                }

                if (model == "Dorsazo_T963") {
                    return TvViewItem(container, attr, listener, 1)
                }
            }
        }
        // On these two models, items whose name contains d9v get the GL item, whether streamed or
        // not.
        if (model == "KD86D301A1"  || model == "KDX") {
            if (attr.videoInfo.name.contains("d9v")) {
                return DynamicGlPlayerItem(container, attr, listener)
            }
        }
        if ("alpha_left_right" == attr.videoInfo.streamType) {
            return AlphaVideoItem(container, attr, listener)
        }
        // Without video view support the image-based item is used; otherwise VideoItem is the
        // default.
        if (!DeviceCheck.isVideoViewEnabled()) {
            return VideoImageItem(container, attr, listener)

        }
        return VideoItem(container, attr, listener)
    }
}
