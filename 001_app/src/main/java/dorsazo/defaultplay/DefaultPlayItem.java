/*
 * Shows a fallback picture on one screen or sub screen, trying in turn a configured video, a
 * configured image, a local video and finally a looping loading animation. loadStep records how
 * far down that chain the item has fallen: player and image-load failures advance it and call
 * refreshLayout, while config or orientation changes reset it to 1. refreshLayout works out
 * orientation and rotation mode from ScreenManager and device props, then lets tryShowConfigVideo
 * and tryShowLocalVideo claim the screen before falling back to showAnimation. doPrepare must
 * build the views before doStart, and refreshLayout does nothing unless the item is STARTED.
 */
package dorsazo.defaultplay;

import device.DeviceCheck;
import app.device.DeviceRepo;
import com.dorsazo.player.base.app.AppContext;
import app.video.VideoSource;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ashy.earl.player.PendingText;
import ashy.earl.player.PlayItem;
import ashy.earl.player.widget.DorsazoMediaPlayer;
import ashy.earl.player.widget.DorsazoTextureVideoView;
import ashy.earl.player.widget.DorsazoVideoView;

import app.daemon.DrawableIds;
import app.core.Logger2;
import app.data.PlayerScreenInfo;
import app.screen2.ConfigObserver;
import app.screen2.ScreenClient;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;
import com.dorsazo.prop.DeviceProp;

import java.io.File;
import java.util.Objects;

import org.json.JSONObject;

public class DefaultPlayItem extends PlayItem {
    /**
     * Shared video source; doPrepare registers rotationListener on it and doRelease removes it, so
     * rotation notices reach the item between prepare and release.
     */
    private static final VideoSource resumeHub = VideoSource.getInstance();
    private ScreenManager playerManager = ScreenManager.getInstance();
    private FrameLayout rootLayout;
    private FrameLayout containerLayout;
    /**
     * Holds the loading animation, a configured image or the localPath file; video views are added
     * after it in containerLayout, so they draw on top of it.
     */
    private FittedImageView imageView;
    /**
     * At most one of videoView and textureVideoView is attached at a time, because showVideo
     * removes the other kind before playing.
     */
    private DorsazoVideoView videoView;
    private DorsazoTextureVideoView textureVideoView;
    /**
     * Taken from PendingText in doPrepare; when non-null it is loaded as an image file and the
     * local video step is skipped.
     */
    private String localPath;
    // 1: config video, 2: config image, 3: local video, 4: loading animation only
    private int loadStep = 1;
    private final DorsazoMediaPlayer.OnPlayListener playListener = new DorsazoMediaPlayer.OnPlayListener() {
        @Override
        public void onPrepared(DorsazoMediaPlayer mp) {

        }

        @Override
        public void onError(DorsazoMediaPlayer mp, Exception exception) {
            Logger2.errorFormat("player", "%s~ Default video play failed - %s", "DefaultItem", exception);
            // Step 1 falls to the configured image and step 3 to the animation-only step. Any
            // other step stops retrying: the else branch removes the video views, makes the image
            // view visible and starts loadingAnimation without another refreshLayout. Trace with
            // no default_play in the config: the local video is chosen at step 1 and fails,
            // loadStep becomes 2, refreshLayout replays the local video, it fails again at step 2
            // and the else branch runs.
            if (loadStep == 1) {
                loadStep = 2;
                refreshLayout();
            } else if (loadStep == 3) {
                loadStep = 4;
                refreshLayout();
            } else {
                clearVideoViews();
                imageView.setVisibility(View.VISIBLE);
                loadingAnimation.start();
            }
        }

        @Override
        public void onPlayEnd(DorsazoMediaPlayer mp) {

        }
    };
    private AnimationDrawable loadingAnimation;

    public DefaultPlayItem(long subScreenId) {
        super("DefaultItem", true);
        this.subScreenId = subScreenId;
    }

    public DefaultPlayItem() {
        this(0);
    }

    /**
     * Added in doStart and removed in doStop, so orientation changes are only handled between the
     * two.
     */
    private final ScreenManager.ScreenInfoListener orientationListener = info -> {
        onOrientationChanged(info);
    };

    /**
     * -1 makes the first notification count as a change unless doPrepare has already copied the
     * current orientation here.
     */
    private int lastOrientation = -1;
    private boolean lastSupportRotate = false;

    private void onOrientationChanged(PlayerScreenInfo info) {
        // ScreenManager notifies a copy of its listeners, so an item stopped and released during
        // that same notification (its sub screen dropped) is still called once: it ignores it.
        if (info == null || getState() == STOPPED || getState() == RELEASED) return;

        int orientation;
        // A sub screen reads its own entry; an id missing from the info throws
        // NullPointerException from requireNonNull.
        if (ScreenSubsystemRegistry.isMainScreen(subScreenId)) {
            orientation = info.serverInfo.orientation;
        } else {
            orientation = Objects.requireNonNull(info.findSubScreenInfo(subScreenId)).orientation;
        }
        // Only a change in orientation or in supportRotate restarts the chain; a repeated pair,
        // e.g. orientation 1 with rotation support sent twice, is ignored.
        if (lastOrientation == orientation && lastSupportRotate == info.serverInfo.supportRotate) {
            return;
        }
        lastOrientation = orientation;
        lastSupportRotate = info.serverInfo.supportRotate;

        // A new orientation selects different config keys, so the chain restarts at the configured
        // video.
        loadStep = 1;
        refreshLayout();
    }

    private void hideImage() {
        // INVISIBLE rather than GONE keeps the image view's layout slot, and dropping the drawable
        // releases the previous image or animation from the view.
        imageView.setImageDrawable(null);
        imageView.setVisibility(View.INVISIBLE);
    }

    private void removeTextureView() {
        // Nulling the field makes showVideo build a fresh view next time; the view has a parent
        // here because showVideo adds it to one when it creates it.
        if (textureVideoView != null) {
            ((ViewGroup) textureVideoView.getParent()).removeView(textureVideoView);
            textureVideoView = null;
        }
    }

    private void removeVideoView() {
        if (videoView != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
            videoView = null;
        }
    }

    private void clearVideoViews() {
        removeVideoView();
        removeTextureView();
    }

    private void refreshLayout() {
        // Config, rotation, player and Glide callbacks can arrive in any state; outside STARTED
        // they are ignored, and doStart calls this again.
        if (getState() != STARTED) return;

        PlayerScreenInfo playerScreenInfo = playerManager.getScreenInfo();
        int orientation;
        // Without screen info the item assumes orientation 1, which counts as portrait, and
        // assumes rotation is supported.
        if (playerScreenInfo == null) {
            orientation = 1;
        } else if (ScreenSubsystemRegistry.isMainScreen(subScreenId)) {
            orientation = playerScreenInfo.serverInfo.orientation;
        } else {
            orientation = Objects.requireNonNull(playerScreenInfo.findSubScreenInfo(subScreenId)).orientation;
        }
        // Orientations 1 and 3 count as portrait; any other value counts as landscape.
        boolean isPortrait = orientation == 1 || orientation == 3;
        boolean supportRotate = playerScreenInfo == null || playerScreenInfo.serverInfo.supportRotate;
        // Soft rotation needs landscape, rotation support and a device that passes
        // isDeviceVideoSupported; it is fixed here, before the size check below can flip
        // isPortrait.
        boolean useSoftRotate = !isPortrait && supportRotate && isDeviceVideoSupported();
        // On these devices the measured layout size decides the orientation
        if (rootLayout != null && DeviceCheck.isSwapSizeDevice()) {
            int w = rootLayout.getWidth();
            int h = rootLayout.getHeight();
            if (w > 0 && h > 0) {
                // A layout wider than tall, e.g. 1920x1080, gives isPortrait true. Before the
                // first layout both sizes are 0 and the screen-info value is kept.
                isPortrait = w > h;
            }
        }
        // The order sets priority: configured media first, then the local video, and the loading
        // animation only when both decline.
        if (tryShowConfigVideo(containerLayout, isPortrait, supportRotate, useSoftRotate)) {
            return;
        }
        if (tryShowLocalVideo(containerLayout, isPortrait, supportRotate, useSoftRotate)) {
            return;
        }
        // Neither step produced media, so any leftover video view is removed before the animation
        // shows.
        clearVideoViews();
        showAnimation(isPortrait, supportRotate);
    }

    private boolean tryShowConfigVideo(FrameLayout parent, boolean isPortrait, boolean supportRotate, boolean useSoftRotate) {
        // Step 3 skips configured media; step 4 also ends in false below because neither branch
        // matches it.
        if (loadStep == 3) return false;

        ConfigInfo configInfo = ScreenClient.getInstance().getConfigInfo();
        // A missing config or default_play returns false without advancing loadStep, so the local
        // video is then tried at steps 1 and 2 as well.
        if (configInfo == null) return false;
        JSONObject defaultPlay = configInfo.get("default_play");
        if (defaultPlay == null) return false;
        ScreenClient.getInstance();
        // Portrait uses video_url_h; landscape uses video_url_v when rotation is supported and not
        // soft-rotated, otherwise video_url_v1. E.g. landscape with supportRotate true and
        // useSoftRotate true gives video_url_v1.
        if (loadStep == 1) {
            String configVideoTag;
            if (isPortrait) {
                configVideoTag = defaultPlay.optString("video_url_h");
            } else {
                if (supportRotate && !useSoftRotate) {
                    configVideoTag = defaultPlay.optString("video_url_v");
                } else {
                    configVideoTag = defaultPlay.optString("video_url_v1");
                }
            }
            // optString returns an empty string for a missing key, so an absent or empty entry
            // falls straight through to the image step in this same call.
            if (!TextUtils.isEmpty(configVideoTag)) {
                hideImage();
                showVideo(parent, "pfd:" + configVideoTag, useSoftRotate);
                return true;
            } else {
                loadStep = 2;
            }
        }
        if (loadStep == 2) {
            String configImageTag;
            if (isPortrait) {
                configImageTag = defaultPlay.optString("img_url_h");
            } else {
                configImageTag = defaultPlay.optString("img_url_v");
            }
            if (!TextUtils.isEmpty(configImageTag)) {
                clearVideoViews();
                // Rotation is requested only for landscape without rotation support, where
                // FittedImageView turns the image 270 degrees.
                showImage("pfd:" + configImageTag, !isPortrait && !supportRotate);
                return true;
            } else {
                // Step 3 persists, so later refreshes skip configured media until a config or
                // orientation change resets it; returning false lets the local video be tried in
                // this same refreshLayout pass.
                loadStep = 3;
            }
        }
        return false;
    }

    private boolean tryShowLocalVideo(FrameLayout parent, boolean isPortrait, boolean supportRotate, boolean useSoftRotate) {
        // Step 4 and a pending localPath both skip the local video; loadStep is not changed here.
        if (loadStep == 4) return false;
        if (localPath != null) return false;

        // The second flag mirrors the video_url_v condition: rotation supported and no soft
        // rotation.
        String videoTag = VideoSource.pathFor(isPortrait, !useSoftRotate && supportRotate);
        // Asset paths are not checked on disk; any other path must exist as a file, otherwise
        // refreshLayout moves on to the animation.
        if (!videoTag.startsWith("assets://") && !new File(videoTag).exists()) {
            return false;
        }
        Logger2.debugFormat("player", "tryLoadVideo[%b, %b, %b]: %s", isPortrait, supportRotate, useSoftRotate, videoTag);
        hideImage();
        showVideo(parent, videoTag, useSoftRotate);
        return true;
    }

    private void showImage(String uri, boolean rotate) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setFitSquare(false);
        imageView.setRotated(rotate);
        // Only the loading animation is cleared before the request; an earlier image stays in the
        // view until Glide replaces it.
        if (imageView.getDrawable() == loadingAnimation) {
            imageView.setImageDrawable(null);
        }
        // Failures reach glideListener, which moves step 2 on to the local video.
        Glide.with(AppContext.getContext())
                .load(uri)
                .listener(glideListener)
                .into(imageView);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    private void showAnimation(boolean isPortrait, boolean supportRotate) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(loadingAnimation);
        // fitSquare shrinks the view to a centred square half the shorter side, so the animation
        // does not fill the screen.
        imageView.setFitSquare(true);
        imageView.setRotated(false);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        loadingAnimation.start();
        if (!supportRotate) {
            imageView.setRotation(isPortrait ? 0 : -90);
        } else {
            imageView.setRotation(0);
        }
    }

    private void showVideo(FrameLayout parent, String uri, boolean useSoftRotate) {
        // A texture view is used for soft rotation and on devices DeviceCheck flags; every other
        // case uses the plain video view.
        if (useSoftRotate || DeviceCheck.useTextureView()) {
            if (textureVideoView == null) {
                textureVideoView = new DorsazoTextureVideoView(rootLayout.getContext());
                textureVideoView.setOnPlayListener(playListener);
                parent.addView(textureVideoView);
            }
            // Removing the other kind keeps a single video view in the container.
            removeVideoView();
            textureVideoView.setSoftRotate(useSoftRotate);
            // releasePlayer runs before every loadAndPlay, including on a reused view.
            textureVideoView.releasePlayer();
            textureVideoView.setDisplayMode(true, true);
            textureVideoView.loadAndPlay(uri, false);
        } else {
            if (videoView == null) {
                videoView = new DorsazoVideoView(rootLayout.getContext());
                videoView.setOnPlayListener(playListener);
                parent.addView(videoView);
            }
            removeTextureView();
            videoView.releasePlayer();
            videoView.setDisplayMode(true, true);
            videoView.loadAndPlay(uri, false);
        }
    }

    @Override
    protected void doPrepare(FrameLayout view) {
        rootLayout = view;
        // Read once per prepare; a non-null value turns off the local video step for this item.
        localPath = PendingText.getInstance().consumeText();
        resumeHub.register(rotationListener);
        Context context = rootLayout.getContext();
        containerLayout = new FrameLayout(context);
        // Index 0 puts the container beneath any other children of rootLayout.
        rootLayout.addView(containerLayout, 0);
        containerLayout.setBackgroundColor(Color.BLACK);
        FittedImageView imageView = new FittedImageView(context);
        imageView.setImageResource(DrawableIds.drawableRes0);
        // The resource must be an animation list, since its drawable is cast to AnimationDrawable;
        // it is captured before any Glide load replaces the view's drawable.
        loadingAnimation = (AnimationDrawable) imageView.getDrawable();
        if (localPath != null) {
            // The local file is loaded at once; refreshLayout later skips the local video while
            // localPath is set, though configured media can still replace this image.
            Glide
                    .with(AppContext.getContext())
                    .load(new File(localPath))
                    .into(imageView);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        containerLayout.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        ));
        this.imageView = imageView;
        // Hidden until refreshLayout, run from doStart, decides what to show.
        imageView.setVisibility(View.INVISIBLE);
        // The config listener lives from prepare to release, while the orientation listener only
        // spans start to stop.
        ScreenClient.getInstance().addConfigListener(configListener);
        PlayerScreenInfo playerScreenInfo = ScreenManager.getInstance().getScreenInfo();
        // Seeding lastOrientation and lastSupportRotate makes the first orientation notification a
        // no-op unless a value actually differs.
        if (playerScreenInfo != null) {
            if (ScreenSubsystemRegistry.isMainScreen(subScreenId)) {
                lastOrientation = playerScreenInfo.serverInfo.orientation;
            } else {
                ScreenInfo.SubScreenInfo subScreenInfo = playerScreenInfo.findSubScreenInfo(subScreenId);
                lastOrientation = Objects.requireNonNull(subScreenInfo).orientation;
            }
            lastSupportRotate = playerScreenInfo.serverInfo.supportRotate;
        }
        reportPrepared(0);
    }

    @Override
    protected void doRelease() {
        // When rootLayout is already null the view removal is skipped, but video views and
        // listeners are still cleared.
        if (rootLayout != null) {
            rootLayout.removeView(containerLayout);
            rootLayout = null;
        }
        clearVideoViews();
        resumeHub.unregister(rotationListener);
        ScreenClient.getInstance().removeConfigListener(configListener);
    }

    @Override
    protected void doStart() {
        // The listener is added before refreshLayout so changes after this point are not missed,
        // and refreshLayout then draws the current state.
        playerManager.addScreenInfoListener(orientationListener);
        refreshLayout();
    }

    @Override
    protected void doStop() {
        playerManager.removeScreenInfoListener(orientationListener);
        // Video views are not removed here; doRelease removes them.
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
    }

    @Override
    public View getView2() {
        return containerLayout;
    }

    /**
     * Image view that can lie rotated across its parent or shrink to a centred square; its setters
     * only request a new layout when a flag actually changes.
     */
    private static class FittedImageView extends ImageView {
        private boolean fitSquare = false;
        private boolean rotated = false;

        public FittedImageView(Context context) {
            super(context);
        }

        public void setFitSquare(boolean fitSquare) {
            if (this.fitSquare == fitSquare) return;
            this.fitSquare = fitSquare;
            requestLayout();
        }

        public void setRotated(boolean rotated) {
            if (this.rotated == rotated) return;
            this.rotated = rotated;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width and height specs are swapped and the view turned 270 degrees: in a 1920x1080
            // container it measures 1080x1920, which, centred by the gravity and turned around its
            // centre, covers the container.
            if (rotated) {
                setRotation(270);
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            } else {
                // Rotation is reset to 0 on every unrotated measure.
                setRotation(0);
                if (fitSquare) {
                    // E.g. a 1920x1080 spec gives a 540x540 square, centred by the layout gravity.
                    int size = Math.min(MeasureSpec.getSize(widthMeasureSpec),
                            MeasureSpec.getSize(heightMeasureSpec)) / 2;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

    /**
     * Returns true when the device prop is missing. A MediaCodec count takes precedence over a
     * MediaPlayer count. The edge must lie in 1..1919: 1280 gives true, while 1920 or 0 give
     * false. With neither count set, the result is false.
     */
    // The longer side of a size limit, e.g. 1920 for 1920*1080.
    private static int longEdge(DeviceProp.Resolution size) {
        return Math.max(size.width, size.height);
    }

    /**
     * Decides whether refreshLayout may soft-rotate landscape video. With a positive MediaCodec
     * count the MediaPlayer limit is never consulted, so a null MediaCodec limit yields false even
     * when the MediaPlayer limit would pass.
     */
    private boolean isDeviceVideoSupported() {
        DeviceProp deviceProp = DeviceRepo.getInstance().getProp();
        if (deviceProp == null) {
            return true;
        }
        DeviceProp.SizeLimit mediaPlayerSize = deviceProp.getMediaPlayerMaxSize();
        DeviceProp.SizeLimit mediaCodecSize = deviceProp.getMediaCodecMaxSize();
        if (deviceProp.propMediaCodecVideoCount > 0) {
            return mediaCodecSize != null && longEdge(mediaCodecSize.maxSize) > 0 && longEdge(mediaCodecSize.maxSize) < 1920;
        } else if (deviceProp.propMediaPlayerVideoCount > 0) {
            return mediaPlayerSize != null && longEdge(mediaPlayerSize.maxSize) > 0 && longEdge(mediaPlayerSize.maxSize) < 1920;
        } else {
            return false;
        }
    }

    /**
     * Any config change or extra info restarts the chain at step 1, since the default_play entries
     * may have changed.
     */
    private ConfigObserver configListener = new ConfigObserver() {
        @Override
        public void onConfigChanged(ConfigInfo newConfig) {
            loadStep = 1;
            refreshLayout();
        }

        @Override
        public void onConfigExtraInfo(String key, String json) {
            loadStep = 1;
            refreshLayout();
        }
    };

    /**
     * Redraws with the current loadStep, so a rotation change keeps the present fallback step.
     */
    private final VideoSource.RotationListener rotationListener = () -> {
        refreshLayout();
    };

    private final RequestListener glideListener = new RequestListener() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
            // Only a failed configured image at step 2 advances the chain; at other steps nothing
            // changes. Returning false leaves Glide to finish its own failure handling.
            if (loadStep == 2) {
                loadStep = 3;
                refreshLayout();
            }
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            // Returning false lets Glide set the loaded drawable on the view as usual.
            return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
        }

        public boolean handleReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    };

    /**
     * Chooses between the main screen's orientation and that sub screen's entry; the no-argument
     * constructor passes 0.
     */
    private final long subScreenId;
}
