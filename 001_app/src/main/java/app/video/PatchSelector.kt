/*
 * Chooses which video variant to play on this device by comparing each candidate's pixel area with
 * the screen area and checking that its rotate flag suits the screen. selectBestPatch parses the
 * JSON candidates, sorts them largest first with SizeComparator, and walks them until one passes
 * both a size band and pickPatchForRotation. The screen area comes from display metrics, with the
 * cached "wm size" shell result as a fallback. When nothing matches, the shared PatchVideo default
 * is returned.
 */
package app.video

import android.os.Build
import com.dorsazo.player.base.app.AppContext
import app.device.DeviceRepo
import app.screen2.ScreenClient
import app.sysservice.RuntimeService
import app.util3.SystemUtils
import com.dorsazo.data.ScreenInfo
import com.dorsazo.prop.DeviceProp
import org.json.JSONArray

class PatchSelector private constructor() {
    companion object {
        private val instance: PatchSelector = PatchSelector()

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * Filled on the first successful parse; if parsing fails it stays null, so the shell command
     * runs again on the next call.
     */
    private var screenSize: Pair<Int, Int>? = null

    // Parses the "<width>x<height>" part of the "wm size" output
    private fun parseScreenSize(s: String): Pair<Int, Int>? {
        // Takes the first digits-x-digits match, so "Physical size: 1080x1920" yields 1080 to
        // 1920.
        val v = """(\d+)x(\d+)""".toRegex().find(s)
        if(null != v){
            val (w, h) = v.destructured
            return w.toInt() to h.toInt()
        }
        return null
    }

    fun getWmSize(): Pair<Int, Int>? {
        if(null == screenSize) {
            val result = RuntimeService.getInstance().shell("wm size")!!
            screenSize = parseScreenSize(result)
        }
        return screenSize
    }

    private fun getDeviceModel(): String = Build.MODEL
    private fun getScreenWidth() = SystemUtils.getScreenHeight(AppContext.getContext())
    private fun getScreenHeight() = SystemUtils.getScreenWidth(AppContext.getContext())
    private fun isWithinTolerance(d1: Double, d2: Double): Boolean {
        // True when d1 lies within 10 percent of d2, bounds included; for d2 = 1000 that is 900 to
        // 1100.
        return d2 * 0.9 <= d1 && d1 <= d2 * 1.1
    }

    // Falls back to the "wm size" result when the display metrics give no area
    private fun getScreenArea(): Double {
        val sw = getScreenHeight()
        val sh = getScreenWidth()
        // Only the product is used, so which helper supplies which side does not change the area;
        // if the fallback also fails, a non-positive area is returned.
        var s = (sw * sh).toDouble()
        if(s <= 0.0) {
            getWmSize()?.let {
                s = (it.first * it.second).toDouble()
            }
        }
        return s
    }

    /**
     * Accepts the patch only when its rotate flag matches the screen: ScreenInfo decides first,
     * then the device prop, and with neither only rotate 1 passes. Otherwise the default is
     * returned as a no-match marker.
     */
    private fun pickPatchForRotation(si: ScreenInfo?, patch: PatchVideo, pi: DeviceProp?): PatchVideo{
        if(null != si) {
            if(si.supportRotate) {
                if(patch.rotate == 1) {
                    return patch
                }
            }
            else {
                if(patch.rotate == 0) {
                    return patch
                }
            }
        }
        else {
            if(null != pi) {
                if(pi.propSupportRotate && patch.rotate == 1) {
                    return patch
                }

                if(!pi.propSupportRotate && patch.rotate == 0) {
                    return patch
                }
            }
            else{
                if(patch.rotate == 1) {
                    return patch
                }
            }
        }
        return PatchVideo.getDefault()
    }

    fun selectBestPatch(patchArray: JSONArray?): PatchVideo {
        if(null == patchArray || patchArray.length() <= 0){
            return PatchVideo.getDefault()
        }
        val patches = ArrayList<PatchVideo>()
        for(i in 0 until patchArray.length()) {
            val po = patchArray.optJSONObject(i)
            val patch = PatchVideo(
                source_url = po.optString("source_url"),
                md5 = po.optString("md5"),
                rotate = po.optInt("rotate"),
                width = po.optInt("w"),
                height = po.optInt("h")
            )
            patch.videoWH = (patch.height * patch.width).toDouble()
            patches.add(patch)
        }

        // Largest area first, so the loop returns the biggest candidate that fits.
        patches.sortWith(SizeComparator())

        val p = DeviceRepo.getInstance().getProp()
        val s = ScreenClient.getInstance().getScreenInfo()
        for(patch in patches) {
            var upperArea: Double = patch.videoWH * 1.1
            var w: Double = getScreenArea()

            // Models containing "982" use a fixed screen area
            if(getDeviceModel().contains("982")) {
                w = (1280 * 1620).toDouble()
            }

            // The three tests split w into disjoint bands around the patch area: more than 10
            // percent larger, within 10 percent, or more than 10 percent smaller. For example, a
            // screen area of 2,073,600 against sorted areas 8,294,400, 2,073,600 and 921,600
            // passes over the first as too big, then takes the second as within tolerance if its
            // rotation fits.
            if(w > upperArea){
                var rp = pickPatchForRotation(s, patch, p)
                if(PatchVideo.getDefault() != rp){
                    return rp
                }
            }

            if(isWithinTolerance(w, patch.videoWH)) {
                var rp = pickPatchForRotation(s, patch, p)
                if(PatchVideo.getDefault() != rp){
                    return rp
                }
            }

            // A patch too big for the screen is taken only when it is the smallest candidate, so a
            // screen smaller than every patch still gets one.
            if((w < (patch.videoWH * 0.9)) && patch == patches.last()) {
                var rp = pickPatchForRotation(s, patch, p)
                if(PatchVideo.getDefault() != rp){
                    return rp
                }
            }
        }

        return PatchVideo.getDefault()
    }
}
