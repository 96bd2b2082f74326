/*
 * Plays a page's cached video files one after another, each through a fresh ExoPlayer whose synced
 * decoder follows a shared position clock. A second ExoPlayer can play the audio from the same
 * file. doPrepare starts the cache lookup. onResourcesLoaded maps each cs URL to a cached file
 * and, when useSurface is set and a thumbnail exists, decodes it on the work loop into a cover
 * image. tryPrepare is the meeting point: it either reports readiness or builds players once the
 * resources, item state and output surface allow. It is called again from surface callbacks, the
 * thumbnail callback, doStart and the end of each clip, while the player state callbacks gate the
 * real start through startWhenReady and onPositionChanged.
 */
package app.page;

import app.cache2.CacheLoadTask;
import app.cache2.CacheManager;

import app.rensavel.ChannelManager;

import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ashy.earl.common.task.StatefulTask;
import ashy.earl.common.task.MethodTask;
import ashy.earl.common.task.Task;
import ashy.earl.player.PlayError;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PositionListener;
import ashy.earl.player_normal.items.alpha.DorsazoAlphaVideoView;

import app.core.Logger2;

import app.ntp.SyncClock;

import com.google.android.exoplayer.DecoderInfo;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.FileDataSource;


import debug.DebugClient;

import rensavel.TorralixItem;

import torralix.content.TorralixContents.TorralixContent;
import torralix.content.TorralixContents.TorralixContent.CsData;

import app.resource.CacheInfo;
import app.resource.ResourceInfo;

import com.dorsazo.player.base.app.AppContext;

import device.DeviceCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page item that plays the cs entries of its content in sequence through ExoPlayer. With playAudio
 * a second player plays the audio track of the same file. Start can be held back until a shared
 * position is reached.
 */
public class PageVideoItem extends PlayItem implements PositionListener {
    private final CacheManager loader;
    private final ChannelManager channelManager;
    private final SyncClock syncClock;
    /**
     * True unless DeviceCheck.isDirectPlay(). On this path readiness is reported with a cover
     * image, and the video view and players are only created from doStart.
     */
    public final boolean useSurface;
    private CacheLoadTask loadRequest;
    private final boolean playAudio;
    private final boolean useAlpha;
    /**
     * Built in doPrepare from the channel's sync stats. onPositionChanged starts it, and each
     * finished clip advances it by that clip's duration.
     */
    private TorralixItem.PositionClock playbackClock;
    /**
     * One ResourceInfo per cs entry, in cs order. It stays null until every entry has been matched
     * to a cached file.
     */
    private List resourceList;
    /**
     * Clip being played. It is read modulo the list size, so with looping, index 3 of a three-clip
     * list plays clip 0 again.
     */
    private int currentIndex;
    private ImageView coverView;
    private SurfaceView surfaceView;
    private TextureView textureView;
    private Surface textureOutput;
    private DorsazoAlphaVideoView alphaVideoView;
    private ExoPlayer mainPlayer;
    private ExoPlayer secondaryPlayer;
    private FrameLayout container;
    private FrameLayout contentLayer;
    /**
     * Set once the resource list exists and any thumbnail decode has finished, whether it
     * succeeded or failed.
     */
    private boolean resourcesLoaded;
    /**
     * Tracks whether the SurfaceView or TextureView currently has a usable surface. Player
     * creation in tryPrepare requires it.
     */
    private boolean surfaceReady;
    private Task thumbnailTask;
    /**
     * Set only when the first clip becomes ready. Until then onPositionChanged does nothing.
     */
    private boolean startPending;
    /**
     * True once the audio side is ready, has ended straight from preparing, or is absent.
     * startWhenReady waits on this flag.
     */
    private boolean audioEnded;
    /**
     * Captured from mainPlayer when it becomes ready, and consumed when that clip ends.
     */
    private long lastVideoDuration;
    private long playStartTime;
    /**
     * Set in doPrepare. playStartTime is only recorded when this is nonzero.
     */
    private long enterTime;
    /**
     * Uses MediaCodecUtil's default passthrough and decoder lookups for both the video and audio
     * renderers.
     */
    private static final MediaCodecSelector codecSelector = new MediaCodecSelector() {
        @Override 
        public DecoderInfo getPassthroughDecoderInfo() throws MediaCodecUtil.DecoderQueryException {
            return MediaCodecUtil.getPassthroughDecoderInfo();
        }

        @Override 
        public DecoderInfo getDecoderInfo(String mimeType, boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException {
            return MediaCodecUtil.getDecoderInfo(mimeType, requiresSecureDecoder);
        }
    };
    private final CacheManager.LoadCallback resourceCallback = (fromCache, info) -> onResourcesChanged(fromCache, info);
    /**
     * Surface creation marks the surface ready and retries tryPrepare. Destruction only clears the
     * flag, since a SurfaceView surface needs no wrapper released.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override 
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            surfaceReady = true;
            tryPrepare();
        }

        @Override 
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override 
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            surfaceReady = false;
        }
    };
    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override 
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            surfaceReady = true;
            tryPrepare();
        }

        @Override 
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override 
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // The wrapping Surface is released before returning true, which lets TextureView
            // release the SurfaceTexture itself.
            surfaceReady = false;
            releaseTextureOutput();
            return true;
        }

        @Override 
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };
    /**
     * Errors from either player go to handlePlayerError. State changes are routed separately for
     * video and audio.
     */
    private final ExoPlayer.Listener mainPlayerListener = new ExoPlayer.Listener() {
        @Override 
        public void onPlayWhenReadyCommitted() {
        }

        @Override 
        public void onPlayerError(ExoPlaybackException error) {
            handlePlayerError(error);
        }

        @Override 
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            onVideoStateChanged(state);
        }
    };
    private final ExoPlayer.Listener secondaryPlayerListener = new ExoPlayer.Listener() {
        @Override 
        public void onPlayWhenReadyCommitted() {
        }

        @Override 
        public void onPlayerError(ExoPlaybackException error) {
            handlePlayerError(error);
        }

        @Override 
        public void onPlayerStateChanged(boolean playWhenReady, int state) {
            onAudioStateChanged(state);
        }
    };
    /**
     * Decodes the thumbnail for the bound item, using the path bound as event data. It is posted
     * through MethodTask to the app work loop.
     */
    private static final AsyncMethod fetchThumbnailTask = new AsyncMethod(PageVideoItem.class, "fetchThumbnail") {
        @Override 
        public Object invoke(Object obj, EventArgs eventArgs) {
            return fetch((PageVideoItem)obj, (DataEventArgs)eventArgs);
        }

        public Bitmap fetch(PageVideoItem pageVideoItem, DataEventArgs dataEventArgs) {
            return pageVideoItem.decodeSampled((String)dataEventArgs.data);
        }
    };
    /**
     * Unpacks the decoded bitmap and any RuntimeException from ErrorArgs and hands both to
     * onThumbnailDone.
     */
    private static final AsyncCallback didGotThumbnailTask = new AsyncCallback(PageVideoItem.class, "didGotThumbnail") {
        @Override 
        public Object invoke(Object obj, EventArgs eventArgs) {
            return handle((PageVideoItem)obj, (ErrorArgs)eventArgs);
        }

        public Void handle(PageVideoItem pageVideoItem, ErrorArgs errorArgs) {
            pageVideoItem.onThumbnailDone((Bitmap)errorArgs.result, (RuntimeException)errorArgs.error);
            return null;
        }
    };
    /**
     * Last state reported by each player. It lets the handlers ignore repeated callbacks for the
     * same state.
     */
    private int videoState = ExoPlayer.STATE_IDLE;
    private int audioState = ExoPlayer.STATE_IDLE;
    private boolean cleared;
    /**
     * Set by enableLooping. When set, the item keeps cycling through the list after the last clip
     * instead of stopping.
     */
    private boolean looping;

    public PageVideoItem(TorralixContent data, CacheManager loader, boolean playAudio, ChannelManager channelManager) {
        // Delegates with useAlpha false.
        this(data, loader, playAudio, false, channelManager);
    }

    public PageVideoItem(TorralixContent data, CacheManager loader, boolean playAudio, boolean useAlpha, ChannelManager channelManager) {
        super("PageVideoItem", data);
        this.cleared = false;
        this.looping = false;
        this.loader = loader;
        this.playAudio = playAudio;
        this.useAlpha = useAlpha;
        this.channelManager = channelManager;
        // Comes from the same sync stats as playbackClock. It is only used to turn a start
        // position into local time for logging.
        this.syncClock = this.channelManager.getSyncStats();
        this.useSurface = !DeviceCheck.isDirectPlay();
    }

    /**
     * Maps the ExoPlayer state constants to log names. Any other value logs as "unknow-" plus the
     * number.
     */
    private static String playerStateName(int state) {
        if (state == ExoPlayer.STATE_IDLE) {
            return "idle";
        }
        if (state == ExoPlayer.STATE_PREPARING) {
            return "preparing";
        }
        if (state == ExoPlayer.STATE_BUFFERING) {
            return "buffering";
        }
        if (state == ExoPlayer.STATE_READY) {
            return "ready";
        }
        if (state != ExoPlayer.STATE_ENDED) {
            return "unknow-" + state;
        }
        return "ended";
    }

    // Places a tiny translucent view in each corner of the video layer on jk3288 boards.
    private void addDebugViews(Context context) {
        if (!Build.MODEL.contains("jk3288")) {
            return;
        }
        // Alpha 0x0a is about 4% opacity.
        int color = Color.argb(0xa, 0xff, 0, 0);
        View v = new View(context);
        v.setBackgroundColor(color);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        this.contentLayer.addView(v, params);
        v = new View(context);
        v.setBackgroundColor(color);
        params = new FrameLayout.LayoutParams(1, 1);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        this.contentLayer.addView(v, params);
        v = new View(context);
        v.setBackgroundColor(color);
        params = new FrameLayout.LayoutParams(1, 1);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        this.contentLayer.addView(v, params);
        v = new View(context);
        v.setBackgroundColor(color);
        params = new FrameLayout.LayoutParams(1, 1);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        this.contentLayer.addView(v, params);
    }

    
    /**
     * Runs only when the video player is ready (4) and the audio side has set audioEnded. Without
     * playAudio, tryPrepare presets that flag, so video alone gates it.
     */
    private void startWhenReady() {
        if (videoState != ExoPlayer.STATE_READY || !audioEnded) {
            return;
        }
        if (Logger2.isLoggable("page", Log.DEBUG)) {
            Logger2.debugFormat("page", "%-15s~ allReadyIfNeed, mCurrentIndex:%d", "PageVideoItem", currentIndex);
        }
        // Clips after the first start as soon as they are ready, without waiting for a synced
        // position.
        if (currentIndex != 0) {
            mainPlayer.setPlayWhenReady(true);
            if (secondaryPlayer != null) {
                secondaryPlayer.setPlayWhenReady(true);
            }
            return;
        }
        // For the first clip, play is held until onPositionChanged. On the useSurface path
        // tryPrepare has already reported prepared, so only extra state 20 is reported here.
        startPending = true;
        if (useSurface) {
            reportExtraState(20, null);
            return;
        }
        if (canStartImmediately()) {
            reportPrepared(0);
        } else {
            startAt(0);
        }
        if (enterTime == 0) {
            return;
        }
        playStartTime = SystemClock.elapsedRealtime();
    }

    
    private void onAudioStateChanged(int state) {
        if (audioState == state) {
            return;
        }
        if (Logger2.isLoggable("page", Log.DEBUG)) {
            Logger2.debugFormat("page", "%-15s~ audioPlayerStateChanged: %s -> %s", "PageVideoItem", playerStateName(audioState), playerStateName(state));
        }
        // The previous state is kept so ENDED can be judged by where it came from.
        int lastState = audioState;
        audioState = state;
        switch (state) {
            case ExoPlayer.STATE_READY:
                audioEnded = true;
                startWhenReady();
                break;
            case ExoPlayer.STATE_ENDED:
                // ENDED only counts when it follows PREPARING directly. For example, PREPARING →
                // ENDED sets the flag, while READY → ENDED later in playback does nothing.
                if (lastState != ExoPlayer.STATE_PREPARING) {
                    break;
                }
                audioEnded = true;
                startWhenReady();
                break;
        }
    }

    
    private void onResourcesLoaded(CacheInfo cacheInfo, boolean cached) {
        ResourceInfo res;
        loadRequest = null;
        if (getState() != PREPARING) {
            return;
        }
        if (cacheInfo == null) {
            reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
            return;
        }
        List<CsData> csDatas = ((TorralixContent) getData()).csData;
        if (csDatas == null || csDatas.isEmpty()) {
            reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).message("cs data is empty").build());
            return;
        }
        // Cached resources are indexed by url. If two share a url, the one listed later wins.
        Map<String, ResourceInfo> resourcesMap = new HashMap<>();
        for (ResourceInfo resInfo : cacheInfo.resources) {
            resourcesMap.put(resInfo.url, resInfo);
        }

        List<ResourceInfo> resList = new ArrayList<>(csDatas.size());
        // Any cs entry without a cached file fails the whole item, so no partial list is ever
        // stored.
        for (CsData csData : csDatas) {
            res = resourcesMap.get(csData.csUrl);
            if (res == null) {
                reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
                return;
            }
            resList.add(res);
        }
        resourceList = resList;
        // The thumbnail is looked up among the same cached resources, by the content's videoThumb
        // url.
        res = resourcesMap.get(((TorralixContent) getData()).videoThumb);
        // The thumbnail is decoded only on the useSurface path. Otherwise resources count as
        // loaded at once and tryPrepare runs straight away.
        if (res != null && useSurface) {
            thumbnailTask = new MethodTask(TaskFactory.bindMethod(fetchThumbnailTask, this, res.path), TaskFactory.bindCallback(didGotThumbnailTask, this));
            AppContext.getWorkLoop().postTask(thumbnailTask);
        } else {
            resourcesLoaded = true;
            tryPrepare();
        }
    }

    
    private void onThumbnailDone(Bitmap thumbnail, RuntimeException error) {
        thumbnailTask = null;
        // The flag is set even on error, so a failed decode leaves the cover empty but does not
        // stop preparing.
        resourcesLoaded = true;
        if (error != null) {
            error.printStackTrace();
        } else if (coverView != null) {
            coverView.setImageBitmap(thumbnail);
        }
        tryPrepare();
    }

    
    /**
     * The first pass reads only the bounds. An image under 1920 on both sides decodes at full
     * size. For 3840x2160, len is 2160 and the sample size is 2160/1920*2 = 2, giving 1920x1080.
     * For 1920x1080, the sample size is 0, which BitmapFactory treats as 1.
     */
    private Bitmap decodeSampled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int maxLen = 1920;
        if (options.outHeight < maxLen && options.outWidth < maxLen) {
            return BitmapFactory.decodeFile(path);
        }
        options.inJustDecodeBounds = false;
        int len = Math.min(options.outHeight, options.outWidth);
        options.inSampleSize = len / maxLen * 2;
        return BitmapFactory.decodeFile(path, options);
    }

    
    private void onResourcesChanged(boolean cached, CacheInfo cacheInfo) {
        onResourcesLoaded(cacheInfo, cached);
    }

    private void tryPrepare() {
        Surface surface;
        ResourceInfo resource;
        // While preparing on the useSurface path, this branch only reports readiness once
        // resources are loaded. Because it takes priority, players on that path are built by the
        // next branch only after the item has left PREPARING.
        if (getState() == PREPARING && useSurface && resourcesLoaded && resourceList != null) {
            if (canStartImmediately()) {
                reportPrepared(0);
            } else {
                startAt(0);
            }
            if (enterTime == 0) {
                return;
            }
            playStartTime = SystemClock.elapsedRealtime();
        } else if (resourcesLoaded && resourceList != null && surfaceReady) {
            if (surfaceView != null) {
                surface = surfaceView.getHolder().getSurface();
            } else if (textureView != null) {
                SurfaceTexture textureSurface = textureView.getSurfaceTexture();
                // One Surface is wrapped around the texture and reused until the texture goes away.
                if (textureOutput == null) {
                    textureOutput = new Surface(textureSurface);
                }
                surface = textureOutput;
            } else {
                return;
            }
            // The modulo wraps a looping index back to the start of the list.
            resource = (ResourceInfo) resourceList.get(currentIndex % resourceList.size());
            if (resource == null) {
                return;
            }
            // With a single clip, an existing player is rewound instead of rebuilt; the secondary
            // player is rewound too.
            if (mainPlayer != null && resourceList.size() == 1) {
                mainPlayer.seekTo(0);
                if (secondaryPlayer != null) {
                    secondaryPlayer.seekTo(0);
                    return;
                }
                return;
            }
            // Any previous players are released before the next clip gets new ones.
            releasePlayers();
            mainPlayer = ExoPlayer.Factory.newInstance(1);
            mainPlayer.addListener(mainPlayerListener);
            FileDataSource ext = new FileDataSource();
            // The allocator hands out 64 KiB segments, and each sample source may buffer up to 16
            // MiB (16777216 bytes).
            DefaultAllocator alloc = new DefaultAllocator(65536);
            Uri parse = Uri.fromFile(new File(resource.path));
            Logger2.debugFormat("page", "%s~ prepareIfOk:%s", "PageVideoItem", resource.path);
            ExtractorSampleSource stream = new ExtractorSampleSource(parse, ext, alloc, 16777216);
            TorralixItem.SyncedVideoDecoder decoder = new TorralixItem.SyncedVideoDecoder(AppContext.getApplication(), stream, codecSelector, 1, 0L);
            decoder.setPositionClock(playbackClock);
            // The output surface is sent to the decoder as message 1 before prepare.
            mainPlayer.sendMessage(decoder, 1, surface);
            // This stage report is cleared by cancelHang when the player becomes ready, errors or
            // is released.
            DebugClient.getInstance().reportStage(mainPlayer, "media-codec-decode-timeout");
            mainPlayer.prepare(decoder);
            if (playAudio) {
                // The audio gate is reset so startWhenReady waits for this clip's new audio
                // player.
                audioState = ExoPlayer.STATE_IDLE;
                audioEnded = false;
                secondaryPlayer = ExoPlayer.Factory.newInstance(1);
                secondaryPlayer.addListener(secondaryPlayerListener);
                FileDataSource altExt = new FileDataSource();
                DefaultAllocator altAlloc = new DefaultAllocator(65536);
                Uri altUri = Uri.fromFile(new File(resource.path));
                ExtractorSampleSource altStream = new ExtractorSampleSource(altUri, altExt, altAlloc, 16777216);
                MediaCodecAudioTrackRenderer renderer = new MediaCodecAudioTrackRenderer(altStream, codecSelector);
                secondaryPlayer.prepare(renderer);
                return;
            }
            audioState = ExoPlayer.STATE_READY;
            audioEnded = true;
        }
    }

    
    private void releasePlayers() {
        // The secondary player and the alpha view are only released along with an existing main
        // player.
        if (mainPlayer == null) {
            return;
        }
        DebugClient.getInstance().cancelHang(mainPlayer);
        mainPlayer.removeListener(mainPlayerListener);
        mainPlayer.release();
        mainPlayer = null;
        if (secondaryPlayer != null) {
            secondaryPlayer.removeListener(secondaryPlayerListener);
            secondaryPlayer.release();
            secondaryPlayer = null;
        }
        if (alphaVideoView != null) {
            alphaVideoView.release();
            alphaVideoView = null;
        }
    }

    
    private void createVideoView(Context context) {
        // If any video view already exists this returns, so doStart can call it again without
        // stacking views.
        if (surfaceView != null) {
            return;
        } else if (textureView != null) {
            return;
        } else if (alphaVideoView != null) {
            return;
        }
        ViewGroup.LayoutParams params;
        // useAlpha wins over the other choices. Otherwise DeviceCheck.useTextureView() picks a
        // TextureView over a SurfaceView.
        if (useAlpha) {
            alphaVideoView = new DorsazoAlphaVideoView(context);
        } else if (DeviceCheck.useTextureView()) {
            textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(textureListener);
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Index 0 puts the video beneath the cover image added in doPrepare, so the cover
            // stays on top until it is hidden.
            contentLayer.addView(textureView, 0, params);
        } else {
            surfaceView = new SurfaceView(context);
            surfaceView.getHolder().addCallback(surfaceCallback);
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            contentLayer.addView(surfaceView, 0, params);
            addDebugViews(context);
        }
    }

    
    private void removeVideoViews() {
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
            contentLayer.removeView(surfaceView);
            surfaceView = null;
        }
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            contentLayer.removeView(textureView);
            textureView = null;
            releaseTextureOutput();
        }
        // The flag is cleared so no player is built until a new surface callback arrives.
        surfaceReady = false;
    }

    private void releaseTextureOutput() {
        if (textureOutput != null) {
            textureOutput.release();
            textureOutput = null;
        }
    }

    
    private void handlePlayerError(ExoPlaybackException error) {
        // The hang watch started in tryPrepare is cancelled first.
        if (mainPlayer != null) {
            DebugClient.getInstance().cancelHang(mainPlayer);
        }
        // Errors that arrive before the resource list is set are not reported.
        if (resourceList == null) {
            return;
        }
        if (error != null) {
            error.printStackTrace();
        }
        String detail = error == null ? "" : error.getMessage();
        reportError(PlayError.ofType(PlayError.TYPE_VIDEO_PLAY_ERROR).message(detail).cause(error).build());
    }

    
    private void onVideoStateChanged(int state) {
        if (videoState == state) {
            return;
        }
        if (Logger2.isLoggable("page", Log.DEBUG)) {
            Logger2.debugFormat("page", "%s~ videoPlayerStateChanged: %s -> %s", "PageVideoItem", playerStateName(videoState), playerStateName(state));
        }
        videoState = state;
        switch (state) {
            case ExoPlayer.STATE_READY: {
                DebugClient.getInstance().cancelHang(mainPlayer);
                startWhenReady();
                // The duration is read after startWhenReady and kept for the ENDED case below.
                lastVideoDuration = mainPlayer.getDuration();
                break;
            }
            case ExoPlayer.STATE_ENDED: {
                // The clock moves forward by the finished clip's length before the next clip is
                // prepared.
                playbackClock.advance(lastVideoDuration);
                Log.e("jdoe", "mLastVideoDuration:" + lastVideoDuration);
                // For example, with three clips and no looping, the third ENDED makes the index 3.
                // That is not below 3, so playback stops there.
                currentIndex++;
                // onClear sets cleared, which stops the item from moving on to the next resource.
                if ((looping || currentIndex < resourceList.size()) && !cleared) {
                    tryPrepare();
                    return;
                }
                return;
            }
        }
    }

    @Override
    protected void onClear() {
        cleared = true;
    }

    @Override
    protected void doPrepare(FrameLayout container) {
        enterTime = SystemClock.elapsedRealtime();
        this.container = container;
        // A fresh clock is made on each prepare, from the channel's current sync stats.
        playbackClock = new TorralixItem.PositionClock(channelManager.getSyncStats());
        contentLayer = new FrameLayout(container.getContext());
        this.container.addView(contentLayer, 0);
        // The task is kept so doRelease can cancel it while it is still running.
        loadRequest = loader.loadCache(((TorralixContent) data).cacheGroup, ((TorralixContent) data).cacheKey, resourceCallback);
        if (useSurface) {
            coverView = new ImageView(container.getContext());
            // The cover fills the layer and stays slightly translucent. It shows the thumbnail
            // until onPositionChanged hides it.
            coverView.setAlpha(0.98f);
            contentLayer.addView(coverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            coverView.setScaleType(ImageView.ScaleType.FIT_XY);
            return;
        }
        // Without useSurface the video view is created now, so the surface and players can come up
        // while still preparing.
        createVideoView(container.getContext());
    }

    @Override
    protected void doRelease() {
        // Players are released before the views are removed and the texture Surface is released.
        releasePlayers();
        removeVideoViews();
        if (contentLayer != null) {
            container.removeView(contentLayer);
            contentLayer = null;
        }
        StatefulTask req = loadRequest;
        if (req != null) {
            // The cache task is cancelled only if it has not finished; the field is cleared either
            // way.
            if (!req.isFinished()) {
                req.cancel();
            }
            loadRequest = null;
        }
        Task task = thumbnailTask;
        if (task != null) {
            task.cancel();
            thumbnailTask = null;
        }
    }

    @Override
    protected void doStart() {
        if (useSurface) {
            // The video view is created only now, and tryPrepare builds the players here or once
            // the surface callback fires.
            createVideoView(contentLayer.getContext());
            tryPrepare();
            return;
        }
        ImageView imageView = coverView;
        if (imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void doStop() {
    }

    @Override
    public void onPositionChanged(long timeInUs) {
        if (!startPending) {
            return;
        }
        // Starting needs the first clip held pending, a SurfaceView or TextureView, and a ready
        // video player; any missing condition returns early.
        if (surfaceView == null && textureView == null) {
            return;
        }
        if (videoState != ExoPlayer.STATE_READY) {
            return;
        }
        // The clock starts at the given position, then both players are told to play.
        playbackClock.start(timeInUs);
        if (coverView != null) {
            coverView.setVisibility(View.INVISIBLE);
        }
        // Logs how far the synced start position is from now, in local elapsed-realtime terms.
        Log.e("page", "start after:" + (syncClock.toLocalTime(timeInUs) - SystemClock.elapsedRealtime()));
        mainPlayer.setPlayWhenReady(true);
        if (secondaryPlayer != null) {
            secondaryPlayer.setPlayWhenReady(true);
        }
    }

    public boolean canStartImmediately() {
        // Always true here, so callers take the reportPrepared(0) branch rather than startAt.
        return true;
    }

    public void startAt(int positionInUs) {
        // Forwards the position unchanged to reportPrepared.
        reportPrepared(positionInUs);
    }

    public void enableLooping() {
        looping = true;
    }

    @Override 
    public View getView2() {
        return contentLayer;
    }

}
