package device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.SystemProperties;

import app.webview.FrameworkWebView;
import app.webview.WebViewHost;

import java.io.File;
import java.util.ArrayList;

/**
 * What this device offers and needs, found from its file system and build.
 */
public final class DeviceCheck {
    // Folders under which boards mount USB sticks and external SD cards, one child per volume.
    private static final String[] USB_ROOTS = {"/mnt/usb_storage", "/mnt/usb", "/storage/usb", "/mnt/media_rw"};
    private static final String[] SDCARD_ROOTS = {"/mnt/external_sd", "/storage/external_sd", "/mnt/extsd"};

    private DeviceCheck() {
    }

    /** The USB mount folders present on this device; empty when there are none. */
    public static File[] findUsbRoots() {
        return existingDirs(USB_ROOTS);
    }

    /** The external SD card mount folders present on this device; empty when there are none. */
    public static File[] findSdCardRoots() {
        return existingDirs(SDCARD_ROOTS);
    }

    private static File[] existingDirs(String[] paths) {
        ArrayList<File> dirs = new ArrayList<>(paths.length);
        for (String path : paths) {
            File dir = new File(path);
            if (dir.isDirectory()) {
                dirs.add(dir);
            }
        }
        return dirs.toArray(new File[0]);
    }

    // ---- Playback and display quirks. Each is a system property (persist.sys.*) that a device's
    // image sets for its board; where the Android version decides, the default follows it.

    private static boolean flag(String name, boolean def) {
        return SystemProperties.getBoolean("persist.sys." + name, def);
    }

    /** Before Lollipop (API 21) the player's newer video paths are not used. */
    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** Nougat (API 24) or later: video surfaces can be attached late and moved freely. */
    public static boolean isModernDevice() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** A low-RAM device, or one whose image says so; page transitions between videos are skipped. */
    public static boolean isLowEnd() {
        if (flag("low_end", false)) {
            return true;
        }
        ActivityManager am = (ActivityManager) com.dorsazo.player.base.app.AppContext.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    /** Video drawn into a TextureView rather than a SurfaceView. */
    public static boolean useTextureView() {
        return flag("use_texture_view", false);
    }

    /** Video plays straight to its surface, with no prepared-before-surface step. */
    public static boolean isDirectPlay() {
        return flag("direct_play", false);
    }

    /** The player is prepared only after start is called. */
    public static boolean shouldPrepareAfterStart() {
        return flag("prepare_after_start", false);
    }

    /** A video view is attached to its container before playback starts. */
    public static boolean attachBeforePlay() {
        return flag("attach_before_play", false);
    }

    /** Stream mode: videos come as streams, shown without a thumbnail fade. */
    public static boolean isStreamMode() {
        return flag("stream_mode", false);
    }

    /** Video views may be used; when not, videos play as images. */
    public static boolean isVideoViewEnabled() {
        return flag("video_view", true);
    }

    /** A near-transparent view must sit over the video so the board composes it with the UI. */
    public static boolean needOverlay() {
        return flag("video_overlay", false);
    }

    /** Alpha videos need the overlay view over them, as needOverlay. */
    public static boolean isSupportedDevice() {
        return needOverlay();
    }

    /** GIFs in web pages are blocked and pages drawn translucent, as the web view mis-draws them. */
    public static boolean needGifWorkaround() {
        return flag("gif_workaround", false);
    }

    public static boolean isGifWorkaroundNeeded() {
        return needGifWorkaround();
    }

    /** Web pages are drawn at 0.99 alpha so the board blends them over video. */
    public static boolean needAlphaWorkaround() {
        return flag("alpha_workaround", false);
    }

    /** ms a web section waits after loading before it starts playing. */
    public static int getRenderDelay() {
        return SystemProperties.getInt("persist.sys.web_render_delay", 300);
    }

    /** Text zoom of web views, in percent. */
    public static int getTextZoom() {
        return SystemProperties.getInt("persist.sys.web_text_zoom", 100);
    }

    public static WebViewHost createWebView(Context context) {
        return new FrameworkWebView(context);
    }

    public static WebViewHost createWebViewHost(Context context) {
        return createWebView(context);
    }

    /** Layout width and height come swapped, so the measured size decides the orientation. */
    public static boolean isSwapSizeDevice() {
        return flag("swap_size", false);
    }

    /** The mpv player is on this device. */
    public static boolean isMpvSupported() {
        return flag("mpv_supported", false);
    }

    /** The framework MediaPlayer is the only player that works here. */
    public static boolean isFrameworkBlocked() {
        return flag("framework_player_only", false);
    }

    /** ExoPlayer is preferred over the framework player. */
    public static boolean prefersExoPlayer() {
        return flag("prefer_exoplayer", false);
    }

    /** The last video frame stays on screen between items, so no screenshot is needed. */
    public static boolean supportsFrameHold() {
        return flag("frame_hold", true);
    }

    /** A preview image may be shown before a video starts. */
    public static boolean supportsImageLoad() {
        return flag("video_preview", true);
    }

    /** The debug view is shown on the play screen. */
    public static boolean shouldShowDebugView() {
        return "1".equals(SystemProperties.get("persist.sys.debug"));
    }

    /** Multi screen: ids of sub screens' contents are prefixed so they stay unique. */
    public static boolean isEnabled() {
        return flag("multiscreen", false);
    }

    /** Screens switch their items in sync, with no transition. */
    public static boolean check() {
        return flag("syncSwitchSecond", false);
    }

    /** Playback starts at once, without waiting for the screen's token. */
    public static boolean shouldSkipWait() {
        return flag("skip_wait", false);
    }

    /** The orientation is fixed by the device and not set by the player. */
    public static boolean isRotationLocked() {
        return flag("rotation_locked", false);
    }

    /**
     * Turns the activity to the server's orientation: 1 landscape, 2 portrait, 3 reverse
     * landscape, 4 reverse portrait; other values leave it to the sensor.
     */
    public static void applyRotation(Activity activity, int orientation) {
        int requested;
        switch (orientation) {
            case 1:
                requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case 2:
                requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case 3:
                requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case 4:
                requested = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            default:
                requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }
        activity.setRequestedOrientation(requested);
    }
}
