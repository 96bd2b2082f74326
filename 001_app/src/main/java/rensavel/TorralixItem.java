/*
 * Plays one list of local media items inside a given FrameLayout. It works either as a chain of
 * videos, decoded by ExoPlayer onto a SurfaceView or TextureView, or as one image shown in one of
 * two alternating ImageViews. The caller picks the mode with prepareItems (video) or setItems
 * (image), waits for Listener.onPrepared, then calls startPlayback with a synced start time.
 * startVideoPlayback is tried whenever the surface appears or the preview image settles, and it
 * only builds a player once items are set and a surface is ready. Each video renderer reads its
 * position from one shared PositionClock, and progress, errors and the end of playback go back
 * through the Listener.
 */
package rensavel;

import com.google.android.exoplayer.DecoderInfo;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaClock;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;

import app.task.ActionKey;
import app.task.DelayedTask;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;
import ashy.earl.player.PlayItem;
import ashy.earl.player_normal.app.RkHdmiService;

import app.core.Logger2;
import device.DeviceCheck;
import app.rensavel.ChannelManager;
import app.ntp.SyncClock;
import app.resource.ResourceInfo;
import app.sysservice.SurfaceControlService;
import debug.DebugClient;
import ipc.ScreenshotOptions;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.dorsazo.player.base.app.AppContext;

import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.FileDataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class TorralixItem extends PlayItem {
    /**
     * Task action scheduled by startPlayback in image mode; when it fires it casts the receiver
     * back to the item and reports the end through notifyPlayEnded.
     */
    private static final ActionKey didPlayImageEndKey = new ActionKey(TorralixItem.class, "didPlayImageEnd") {
        @Override
        public Object invoke(Object receiver, EventArgs args) {
            return handlePlayEnd((TorralixItem) receiver, (EmptyEventArgs) args);
        }

        public Void handlePlayEnd(TorralixItem torralixItem, EmptyEventArgs args) {
            torralixItem.notifyPlayEnded();
            return null;
        }
    };
    /**
     * Codec selector handed to every audio and video renderer here; both lookups are forwarded
     * unchanged to MediaCodecUtil.
     */
    private final static MediaCodecSelector drmSessionProvider = new MediaCodecSelector() {
        @Override
        public DecoderInfo getPassthroughDecoderInfo() {
            return MediaCodecUtil.getPassthroughDecoderInfo();
        }

        @Override
        public DecoderInfo getDecoderInfo(String mimeType, boolean forEncryption) throws MediaCodecUtil.DecoderQueryException {
            return MediaCodecUtil.getDecoderInfo(mimeType, forEncryption);
        }
    };
    /**
     * Synced clock from ChannelManager; its toLocalTime maps a shared start time onto the scale
     * that startPlayback compares with SystemClock.elapsedRealtime().
     */
    private final SyncClock timeSource;
    /**
     * True only when the caller allowed it and RkHdmiService reports no support; prepareVideo
     * passes it on to decide whether a separate audio player is built.
     */
    private final boolean hdmiAllowed;
    private TaskExecutor taskScheduler;
    /**
     * Holds ResourceInfo entries; currentIndex is the entry being shown and only moves forward
     * when a video ends.
     */
    private List items;
    private int currentIndex;
    private FrameLayout rootLayout;
    private FrameLayout contentLayout;
    /**
     * Preview or covering image above the video surface; its alpha also acts as a flag, since
     * playAndRevealVideo only fades it when alpha is at least 1.
     */
    private ImageView primaryImage;
    private SurfaceView surfaceView;
    private TextureView textureView;
    /**
     * Surface wrapped around the TextureView's SurfaceTexture for the current player, kept so
     * releaseVideoPlayer can release it; it stays null with a SurfaceView, whose holder owns its
     * surface.
     */
    private Surface textureSurface;
    /**
     * Two image views that loadImage alternates between, so a new image loads into one while the
     * other still holds the old one.
     */
    private ImageView imageViewA;
    private ImageView imageViewB;
    private ExoPlayer videoPlayer;
    private ExoPlayer audioPlayer;
    private PositionClock positionClock;
    /**
     * Last ExoPlayer state seen for each player, using the codes named in stateName3 (1 idle up to
     * 5 ended); both start at 1.
     */
    private int videoState = 1;
    private int audioState = 1;
    /**
     * True once audio no longer holds back readiness: audio disabled, audio ready, audio failed,
     * or audio ended straight from preparing.
     */
    private boolean audioEnded;
    private long videoDuration;
    /**
     * Set and cleared by the surface callbacks; startVideoPlayback does nothing while it is false.
     */
    private boolean surfaceReady;
    private boolean imageToggle = false;
    private boolean prepared;// 只有prepare成功之后，才可以响应开始播放
    private ObjectAnimator fadeAnimator;
    /**
     * Pending image-end task from startPlayback; cancelPendingTasks cancels and clears it.
     */
    private Task playEndTask2;
    private final Context context;
    private Listener listener12;
    /**
     * Value given to setItems; startPlayback adds it to the synced start time to get when an image
     * ends.
     */
    private long startTimeMs;
    /**
     * Image view currently loading or shown; image load callbacks for any other view are ignored.
     */
    private ImageView activeImage;
    /**
     * SurfaceView path: a new surface lets a waiting video start, and a destroyed one blocks
     * further starts.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
            startVideoPlayback();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
        }
    };
    /**
     * TextureView path, mirroring the SurfaceView callback; returning true on destroy lets the
     * view release its SurfaceTexture itself.
     */
    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            surfaceReady = true;
            startVideoPlayback();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            surfaceReady = false;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };
    /**
     * Forwards video player events to onVideoStateChanged and onVideoError.
     */
    private final ExoPlayer.Listener videoStateListener = new ExoPlayer.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            TorralixItem.this.onVideoStateChanged(state);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            TorralixItem.this.onVideoError(error);
        }

        @Override
        public void onPlayWhenReadyCommitted() {
        }
    };
    /**
     * Forwards audio state changes; an audio error is handled inline by letting video go on
     * without it.
     */
    private final ExoPlayer.Listener audioStateListener = new ExoPlayer.Listener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            TorralixItem.this.onAudioStateChanged(state);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Video goes on without the separate audio track when it cannot be played.
            audioEnded = true;
            checkAllReady();
        }

        @Override
        public void onPlayWhenReadyCommitted() {
        }
    };
    /**
     * Listener for images in image mode. Every path returns false so Glide still puts the result
     * into the view, and only loads into activeImage count, so a load that ends in the view just
     * swapped out cannot mark the item prepared.
     */
    private final RequestListener imageLoadListener = new RequestListener() {
        public boolean handleReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            if (!(target instanceof ViewTarget)) {
                return false;
            }
            ViewTarget viewTarget = (ViewTarget) target;
            if (activeImage != viewTarget.getView()) {
                return false;
            }
            onImagePrepared();
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
            if (!(target instanceof ViewTarget)) {
                return false;
            }
            if (activeImage != ((ViewTarget) target).getView()) {
                return false;
            }
            // Errors are reported only while a list is set.
            if (items == null) {
                return false;
            }

            String msg = e == null ? null : e.getMessage();
            if (listener12 != null) {
                listener12.onError(msg);
            }
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
        }
    };
    /**
     * Listener for the video preview in primaryImage; success and failure both go on to
     * startVideoPlayback, so a missing preview never blocks the video.
     */
    private final RequestListener secondaryImageLoadListener = new RequestListener() {
        public boolean handleReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            if (!(target instanceof ViewTarget)) {
                return false;
            }
            ViewTarget viewTarget = (ViewTarget) target;
            if (primaryImage != viewTarget.getView()) {
                return false;
            }
            startVideoPlayback();
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
            if (!(target instanceof ViewTarget)) {
                return false;
            }
            if (primaryImage != ((ViewTarget) target).getView()) {
                return false;
            }
            // 播放一张全黑的图片之后再开始视频播放
            primaryImage.setImageBitmap(null);
            startVideoPlayback();
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
        }
    };

    public TorralixItem(boolean hdmiAllowed) {
        super("TorralixItem", "");
        this.hdmiAllowed = hdmiAllowed && !RkHdmiService.Companion.isSupported();
        context = AppContext.getApplication();
        taskScheduler = TaskExecutor.getInstance();
        timeSource = ChannelManager.getInstance().getSyncStats();
    }

    /**
     * Makes primaryImage opaque and blank at once, then loads the file into it; with a null
     * resource the blank image stays and nothing starts video from here.
     */
    private void showStillImage(ResourceInfo resource) {
        primaryImage.setVisibility(View.VISIBLE);
        primaryImage.setAlpha(1f);
        primaryImage.setImageBitmap(null);
        if (resource != null) {
            Glide.with(context).load(new File(resource.path)).listener(secondaryImageLoadListener).into(primaryImage);
        }
    }

    /**
     * Used after a video ends on some devices to cover the switch to the next player; alpha 1
     * makes the image eligible for the fade in playAndRevealVideo.
     */
    private void showBitmap(Bitmap bitmap) {
        primaryImage.setVisibility(View.VISIBLE);
        primaryImage.setAlpha(1f);
        primaryImage.setImageBitmap(bitmap);
    }

    /**
     * Tears down the video player, audio player and TextureView surface together, removing
     * listeners first so no state change during release reaches this item. The audio player and
     * surface are only released when a video player exists.
     */
    private void releaseVideoPlayer() {
        if (videoPlayer == null) {
            return;
        }
        DebugClient.getInstance().cancelHang(videoPlayer);
        videoPlayer.removeListener(videoStateListener);
        videoPlayer.release();
        videoPlayer = null;
        if (audioPlayer != null) {
            audioPlayer.removeListener(audioStateListener);
            audioPlayer.release();
            audioPlayer = null;
        }
        if (textureSurface != null) {
            textureSurface.release();
            textureSurface = null;
        }
    }

    private Bitmap renderBlankBitmap() {
        // Captures the current screen. On a failure null is returned, and showBitmap then
        // shows an empty image.
        final ScreenshotOptions.Builder builder = new ScreenshotOptions.Builder().setQuality(97).setFormat(1);
        SurfaceControlService manager = SurfaceControlService.getInstance();
        return manager.screenshot(builder.build());
    }

    /**
     * Creates both image views once, hidden and full size in contentLayout; later calls return
     * early until removeImageViews clears them.
     */
    private void ensureImageViews() {
        if (imageViewA != null) {
            return;
        }
        imageViewA = new ImageView(context);
        imageViewA.setScaleType(ImageView.ScaleType.FIT_XY);
        imageViewA.setVisibility(View.INVISIBLE);
        contentLayout.addView(imageViewA, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageViewB = new ImageView(context);
        imageViewB.setScaleType(ImageView.ScaleType.FIT_XY);
        imageViewB.setVisibility(View.INVISIBLE);
        contentLayout.addView(imageViewB, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Creates one video view, a TextureView or SurfaceView as DeviceCheck chooses, only if none
     * exists. primaryImage is then brought to the front so the preview stays above the video until
     * it fades.
     */
    private void ensureSurface() {
        if (surfaceView != null || textureView != null) {
            return;
        }
        if (DeviceCheck.useTextureView()) {
            textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(textureListener);
            contentLayout.addView(textureView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            surfaceView = new SurfaceView(context);
            surfaceView.getHolder().addCallback(surfaceCallback);
            contentLayout.addView(surfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        primaryImage.bringToFront();
    }

    /**
     * Stops the image fade-in and the pending image-end task, nulling both so a second call does
     * nothing.
     */
    private void cancelPendingTasks() {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
        if (playEndTask2 != null) {
            playEndTask2.cancel();
            playEndTask2 = null;
        }
    }

    private void removeImageViews() {
        if (imageViewA == null) {
            return;
        }
        contentLayout.removeView(imageViewA);
        contentLayout.removeView(imageViewB);
        imageViewA = null;
        imageViewB = null;
        activeImage = null;
    }

    /**
     * Detaches listeners before removing views so no late callback restarts video, and clears
     * surfaceReady so startVideoPlayback stays idle.
     */
    private void removeSurfaces() {
        if (surfaceView != null) {
            SurfaceHolder holder = surfaceView.getHolder();
            holder.removeCallback(surfaceCallback);
            contentLayout.removeView(surfaceView);
            surfaceView = null;
        }
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            contentLayout.removeView(textureView);
            textureView = null;
        }
        surfaceReady = false;
    }

    /**
     * Clears the debug hang watch first, then passes the message (or null) to the listener while
     * items are set.
     */
    private void onVideoError(ExoPlaybackException error) {
        if (videoPlayer != null) {
            DebugClient.getInstance().cancelHang(videoPlayer);
        }
        if (items == null) {
            return;
        }

        String errorMessage = error == null ? null : error.getMessage();
        if (listener12 != null) {
            listener12.onError(errorMessage);
        }
    }

    /**
     * Handles only real transitions. Ready (4) may finish preparation and records the duration;
     * ended (5) moves the shared clock and either loads the next item or reports the end of the
     * list.
     */
    private void onVideoStateChanged(int state) {
        if (videoState == state) {
            return;
        }
        if (Logger2.isLoggable("torralix", Log.DEBUG)) {
            Logger2.debugFormat("torralix", "%s~ videoPlayerStateChanged: %s -> %s", "TorralixItem", stateName3(videoState), stateName3(state));
        }
        videoState = state;

        switch (state) {
            case 4:
                DebugClient.getInstance().cancelHang(videoPlayer);
                checkAllReady();

                videoDuration = videoPlayer.getDuration();
                break;
            case 5:
                // Moves the clock's base forward by the finished video's duration before the next
                // video is prepared.
                positionClock.advance(videoDuration);
                // When DeviceCheck reports no frame hold, a screenshot is put into primaryImage to
                // cover the switch to the next player.
                if (!DeviceCheck.supportsFrameHold()) {
                    final long now = SystemClock.uptimeMillis();
                    showBitmap(renderBlankBitmap());
                }
                currentIndex++;
                // Example: with 3 items, ending index 2 makes currentIndex 3, which reports
                // onPlayEnded and loads nothing more.
                if (items == null || currentIndex >= items.size()) {
                    if (listener12 != null) {
                        listener12.onPlayEnded();
                    }
                    return;
                }
                startVideoPlayback();
                break;
        }
    }

    /**
     * Names used only in debug logs; an unknown code keeps its number in the text.
     */
    private static String stateName3(int state) {
        switch (state) {
            case 1:
                return "idle";
            case 3:
                return "buffering";
            case 4:
                return "ready";
            case 5:
                return "ended";
            case 2:
                return "preparing";
            default:
                return "unknow-" + state;
        }
    }

    /**
     * Runs whenever either player becomes ready and goes on only when both sides allow it; image
     * views are dropped because this path is video mode.
     */
    private void checkAllReady() {
        if (videoState != 4) {
            return;
        }
        if (!audioEnded) {
            return;
        }
        if (Logger2.isLoggable("torralix", Log.DEBUG)) {
            Logger2.debugFormat("torralix", "%-15s~ allReadyIfNeed, mCurrentIndex:%d", "TorralixItem", currentIndex);
        }
        removeImageViews();
        // the first item waits for startPlayback(); later items start as soon as they are ready
        if (currentIndex == 0) {
            prepared = true;
            if (listener12 != null) {
                listener12.onPrepared();
            }
        } else {
            playAndRevealVideo();
        }
    }

    /**
     * Starts both players together. The fade starts 600 ms after the call and lasts 300 ms;
     * primaryImage starts at 0.98 alpha in doPrepare, so it is only faded after showStillImage or
     * showBitmap made it opaque.
     */
    private void playAndRevealVideo() {
        videoPlayer.setPlayWhenReady(true);
        if (audioPlayer != null) {
            audioPlayer.setPlayWhenReady(true);
        }
        // fade out the preview image if it is still fully visible
        if (primaryImage.getAlpha() >= 1f) {
            primaryImage.animate()
                    .setStartDelay(600)
                    .alpha(0f)
                    .setDuration(300)
                    .start();
        }
    }

    /**
     * Audio counts as ready when it reaches ready (4), or when it ends straight from preparing (2
     * to 5); other transitions only update the stored state.
     */
    private void onAudioStateChanged(int state) {
        if (audioState == state) {
            return;
        }
        if (Logger2.isLoggable("torralix", Log.DEBUG)) {
            Logger2.debugFormat("torralix", "%-15s~ audioPlayerStateChanged: %s -> %s", "TorralixItem", stateName3(audioState), stateName3(state));
        }
        int oldState = audioState;
        audioState = state;
        switch (state) {
            case 4:
                audioEnded = true;
                checkAllReady();
                break;
            case 5:
                if (oldState == 2) {
                    audioEnded = true;
                    checkAllReady();
                }
                break;
        }
    }

    private void notifyPlayEnded() {
        if (listener12 != null) {
            listener12.onPlayEnded();
        }
    }

    /**
     * Only reached for the active image; it brings that view above the other one and marks the
     * item prepared so startPlayback can fade it in.
     */
    private void onImagePrepared() {
        if (Logger2.isLoggable("torralix", Log.DEBUG)) {
            Logger2.debugFormat("torralix", "%s~ imagePrepared:%s", "TorralixItem", items.get(currentIndex));
        }
        if (activeImage != null) {
            activeImage.bringToFront();
        }
        prepared = true;
        if (listener12 != null) {
            listener12.onPrepared();
        }
    }

    /**
     * With audio disabled, the audio side counts as ready at once. Otherwise a second ExoPlayer
     * reads the same file, with 65536-byte allocations and a 16777216-byte buffer, and its
     * readiness feeds checkAllReady through audioStateListener.
     */
    private void prepareAudio(String path, boolean enabled) {
        if (!enabled) {
            audioEnded = true;
            audioState = 4;
        } else {
            audioEnded = false;
            audioState = 1;
            audioPlayer = ExoPlayer.Factory.newInstance(1);
            audioPlayer.addListener(audioStateListener);
            FileDataSource sampleSourceFactory = new FileDataSource();
            DefaultAllocator allocator = new DefaultAllocator(65536);
            Uri audioUri = Uri.fromFile(new File(path));
            ExtractorSampleSource audioSource = new ExtractorSampleSource(audioUri, sampleSourceFactory, allocator, 16777216);
            MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(audioSource, drmSessionProvider);
            audioPlayer.prepare(audioRenderer);
        }
    }

    /**
     * Loads the current item's image only when items and image views exist and the index is in
     * range.
     */
    private void showImageIfReady() {
        if (items == null || imageViewA == null || currentIndex >= items.size()) {
            return;
        }
        final ResourceInfo resource = (ResourceInfo) items.get(currentIndex);
        if (resource == null) {
            return;
        }
        loadImage(resource.path);
    }

    /**
     * Called from several callbacks; it returns quietly until items are set, a surface is ready
     * and the index is in range.
     */
    private void startVideoPlayback() {
        if (items == null || !surfaceReady || currentIndex >= items.size()) {
            return;
        }
        Surface surface;
        if (surfaceView != null) {
            surface = surfaceView.getHolder().getSurface();
        } else if (textureView != null) {
            // A fresh Surface is wrapped on each call. It is stored only after prepareVideo,
            // because prepareVideo first releases the previous textureSurface.
            surface = new Surface(textureView.getSurfaceTexture());
        } else {
            return;
        }
        final ResourceInfo resource = (ResourceInfo) items.get(currentIndex);
        if (resource == null) {
            return;
        }
        prepareVideo(surface, resource.path, hdmiAllowed);
        if (textureView != null) {
            textureSurface = surface;
        }
    }

    /**
     * Flips views on each call: the first call uses A, the next B. Both are cleared so no earlier
     * request lands in them, and the new view waits at alpha 0 until startPlayback fades it in.
     */
    private void loadImage(String path) {
        imageToggle = !imageToggle;
        Glide.with(context).clear(imageViewA);
        Glide.with(context).clear(imageViewB);
        activeImage = imageToggle ? imageViewA : imageViewB;
        Glide.with(context).load(new File(path)).listener(imageLoadListener).into(activeImage);
        activeImage.setVisibility(View.VISIBLE);
        activeImage.setAlpha(0f);
        cancelPendingTasks();
    }

    /**
     * Always rebuilds the player for one file. The renderer takes its position from the shared
     * positionClock, and the surface reaches it as message 1 before prepare.
     */
    private void prepareVideo(Surface surface, String path, boolean enabled) {
        releaseVideoPlayer();

        videoPlayer = ExoPlayer.Factory.newInstance(1);
        videoPlayer.addListener(videoStateListener);
        FileDataSource sampleSourceFactory = new FileDataSource();
        DefaultAllocator allocator = new DefaultAllocator(65536, 150);
        Uri uri = Uri.fromFile(new File(path));
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, sampleSourceFactory, allocator, 16777216);
        SyncedVideoDecoder videoRenderer = new SyncedVideoDecoder(AppContext.getApplication(), sampleSource, drmSessionProvider, 1, 0);
        videoRenderer.setPositionClock(positionClock);
        videoPlayer.sendMessage(videoRenderer, 1, surface);
        // Marks a debug stage that cancelHang clears once the player is ready, fails or is
        // released.
        DebugClient.getInstance().reportStage(videoPlayer, "media-codec-decode-timeout");
        videoPlayer.prepare(videoRenderer);

        prepareAudio(path, enabled);
    }

    /**
     * Creates a new PositionClock and a container inserted at index 0 of the layout, below views
     * already there, plus the preview image at 0.98 alpha, which keeps playAndRevealVideo from
     * fading it before real content is shown.
     */
    @Override
    protected void doPrepare(FrameLayout layout) {
        rootLayout = layout;
        positionClock = new PositionClock(ChannelManager.getInstance().getSyncStats());
        contentLayout = new FrameLayout(context);
        rootLayout.addView(contentLayout, 0);

        primaryImage = new ImageView(layout.getContext());
        primaryImage.setAlpha(0.98f);
        contentLayout.addView(primaryImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        primaryImage.setScaleType(ImageView.ScaleType.FIT_XY);
        reportPrepared(0);
    }

    void setListener(Listener listener) {
        this.listener12 = listener;
    }

    /**
     * Releases players before removing the views they draw into, then pending tasks and image
     * views, and finally detaches the container.
     */
    @Override
    protected void doRelease() {
        releaseVideoPlayer();
        removeSurfaces();
        cancelPendingTasks();
        removeImageViews();
        if (contentLayout != null) {
            rootLayout.removeView(contentLayout);
            contentLayout = null;
        }
    }

    @Override
    protected void doStart() {
    }

    /**
     * Ignored until onPrepared has fired. In video mode the player starts here only if it is
     * already ready; in image mode the image fades in over 300 ms and its end is scheduled.
     */
    void startPlayback(long startTimeMs) {
        if (!prepared) {
            return;
        }
        if (videoPlayer != null && (surfaceView != null || textureView != null)) {
            if (videoState == 4) {
                removeImageViews();
                positionClock.start(startTimeMs);
                // Only logged: the synced start converted to local time minus now.
                long offset = timeSource.toLocalTime(startTimeMs) - SystemClock.elapsedRealtime();
                Log.e("torralix", "start after:" + offset);
                playAndRevealVideo();
            }
            reportExtraState(21, "");
        } else if (activeImage != null) {
            removeSurfaces();
            ObjectAnimator animator = ObjectAnimator.ofFloat(activeImage, View.ALPHA, new float[]{0f, 1f});
            animator.setDuration(300);
            animator.start();
            this.fadeAnimator = animator;

            // delay until the image play end, relative to the synced start time
            long startDelayInMillis = timeSource.toLocalTime(startTimeMs) + this.startTimeMs - SystemClock.elapsedRealtime();
            // Example: local start 50000 ms plus stored 10000 ms with now at 55000 ms gives 5000
            // ms; a time already past clamps to 0, so the end is reported at once.
            if (startDelayInMillis < 0) {
                startDelayInMillis = 0;
            }
            Task task = TaskFactory.create(didPlayImageEndKey, this);
            playEndTask2 = task;
            taskScheduler.schedule((DelayedTask) task, startDelayInMillis);
            Log.e("torralix", "play end after:" + startDelayInMillis);
            reportExtraState(21, "");
        }
        reportReadyPrepareOther(3000);
    }

    @Override
    protected void doStop() {
    }

    /**
     * Video is checked first; setItems releases the player, so in image mode videoPlayer is null.
     */
    public String getMediaType() {
        if (videoPlayer != null) {
            return "video";
        }
        if (activeImage != null) {
            return "image";
        }
        return null;
    }

    /**
     * Switches to image mode: resets preparation, creates the image views, starts loading item 0,
     * then releases any video player so startPlayback takes the image branch.
     */
    void setItems(List items, long startTimeMs) {
        this.items = items;
        this.prepared = false;
        this.currentIndex = 0;
        this.startTimeMs = startTimeMs;
        ensureImageViews();
        showImageIfReady();
        releaseVideoPlayer();
    }

    /**
     * Switches to video mode: creates the surface view and resets the clock, then shows a preview
     * or starts the video directly. Pending image tasks are cancelled last.
     */
    void prepareItems(List items, ResourceInfo resource) {
        this.items = items;
        this.prepared = false;
        this.currentIndex = 0;
        ensureSurface();
        // Video mode: the clock is reset so it reads 0 until startPlayback calls start.
        positionClock.reset();
        if (resource != null && DeviceCheck.supportsImageLoad()) {
            showStillImage(resource);
        } else {
            startVideoPlayback();
        }
        cancelPendingTasks();
    }

    /**
     * The clock works in microseconds, so dividing by 1000 gives milliseconds; it is 0 before
     * doPrepare creates the clock.
     */
    long getPosition() {
        return positionClock == null ? 0 : positionClock.getPositionUs() / 1000;
    }

    @Override
    public View getView2() {
        return contentLayout;
    }

    /**
     * Video renderer that takes its media clock from the shared PositionClock, so the playback
     * position follows synced time. It also records each output buffer's presentation time and
     * wraps codec release in debug hang reporting.
     */
    public static class SyncedVideoDecoder extends MediaCodecVideoTrackRenderer {
        private long unusedReleaseFlag = 0;
        private int unusedCounter = 0;
        private PositionClock positionClock;
        private boolean firstFrame = true;
        private long lastPresentationUs;

        public SyncedVideoDecoder(Context context, SampleSource source, MediaCodecSelector sessionProvider, int mode, long timeMs) {
            super(context, source, sessionProvider, mode, timeMs);
        }

        public void setPositionClock(PositionClock clock) {
            this.positionClock = clock;
        }

        @Override
        protected void renderOutputBufferImmediate(final MediaCodec mediaCodec, final int outputBufferIndex) {
            super.renderOutputBufferImmediate(mediaCodec, outputBufferIndex);
            if (!firstFrame) {
                return;
            }
            firstFrame = false;
        }

        @Override
        protected void renderOutputBufferV21(final MediaCodec mediaCodec, final int bufferIndex, final long when) {
            super.renderOutputBufferV21(mediaCodec, bufferIndex, when);
            if (!firstFrame) {
                return;
            }
            firstFrame = false;
        }

        @Override
        protected MediaClock getMediaClock() {
            return positionClock;
        }

        @Override
        protected boolean processOutputBuffer(final long positionUs, final long elapsedRealTime, final MediaCodec codec, final ByteBuffer buffer, final MediaCodec.BufferInfo bufferInfo, final int bufferIndex, final boolean shouldSkip) {
            final long now = SystemClock.elapsedRealtime();
            lastPresentationUs = bufferInfo.presentationTimeUs;
            final long uptimeMs = SystemClock.uptimeMillis();
            return super.processOutputBuffer(positionUs, elapsedRealTime, codec, buffer, bufferInfo, bufferIndex, shouldSkip);
        }

        /**
         * cancelHang runs in finally so the watch is cleared even when release throws.
         */
        @Override
        protected void releaseCodec() {
            DebugClient debugClient = DebugClient.getInstance();
            debugClient.reportStage(this, "media-codec-release");
            try {
                super.releaseCodec();
            } finally {
                debugClient.cancelHang(this);
            }
        }
    }

    /**
     * 播放时钟：以同步后的本地时间为基准计算播放位置。
     */
    public static class PositionClock implements MediaClock {
        /**
         * Manager supplying an adjust offset that is added to every reading.
         */
        private final TorralixPlayManager timeSync;
        private final SyncClock ntpSource;
        /**
         * 计数体系：SystemClock.elapsedRealTime
         */
        private volatile long baseElapsedMs = -1;
        /**
         * Position base in the shared time scale; start sets it, advance adds to it, and both
         * convert it to the local base.
         */
        private long offsetUs;

        public PositionClock(SyncClock ntpSource) {
            timeSync = TorralixPlayManager.getInstance();
            this.ntpSource = ntpSource;
        }

        /**
         * 时钟前进式更新
         *
         * @param diffUs 增加的偏移
         */
        public void advance(long diffUs) {
            offsetUs += diffUs;
            baseElapsedMs = ntpSource.toLocalTime(offsetUs);
        }

        void reset() {
            baseElapsedMs = -1;
        }

        /**
         * 从某个指定的时间开始计时
         *
         * @param startTimeUs 开始时间
         */
        public void start(long startTimeUs) {
            offsetUs = startTimeUs;
            baseElapsedMs = ntpSource.toLocalTime(startTimeUs);
            long currentDiff = SystemClock.elapsedRealtime() - baseElapsedMs;
            Log.e("dbg", "start with current diff:" + currentDiff + ", ntpOffset:" + ntpSource.getOffset());
        }

        /**
         * Example: base 10000 ms, now 12500 ms and adjust 0 give 2500000 us; readings before the
         * base, or after reset, give 0.
         */
        @Override
        public long getPositionUs() {
            if (baseElapsedMs == -1) {
                return 0;
            }
            long u = (SystemClock.elapsedRealtime() - baseElapsedMs + timeSync.getAdjustOffset()) * 1000;
            if (u >= 0) {
                return u;
            } else {
                return 0;
            }
        }
    }

    /**
     * Callbacks to the owner: the item can start, an image load or the video player failed, or the
     * list or image has ended.
     */
    public interface Listener {
        void onPrepared();

        void onError(String message);

        void onPlayEnded();
    }
}
