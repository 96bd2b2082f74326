/*
 * Defines a common playback contract, two implementations of it (one over Android's MediaPlayer,
 * one over ExoPlayer's renderer engine) and a factory that picks a backend per source path.
 * MediaPlayerFactory.createPlayer first asks registered PlayerCreator hooks. It may then load an
 * mpv-based player from another installed package through a rewired class loader. Otherwise it
 * chooses between the two built-in players from system properties and device checks. The code
 * needs this call order: setDataSource, set the listeners, prepare with a track mask and a
 * surface, wait for OnPlayListener.onPrepared, start, and finally stopAndRelease. Both built-in
 * players take audio focus on start, give it up on release, and report ready, end and error
 * through the same listener.
 */
package ashy.earl.player.widget;

import androidx.annotation.Keep;
import com.dorsazo.player.base.app.AppContext;
import app.core.IoUtils;
import app.core.Logger2;
import app.core.StringUtils;
import device.DeviceCheck;
import app.device.DeviceRepo;
import app.screen2.ScreenClient;
import com.dorsazo.player.base.app.AudioFocusManager;
import com.dorsazo.prop.DeviceProp;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.AssetDataSource;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.upstream.ContentDataSource;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.DecoderInfo;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.FileDataSource;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Keep
public interface DorsazoMediaPlayer {

    final static String TAG = "DorsazoMediaPlayer";
    /**
     * Prefix of asset URIs: the host names the package whose assets are read, and the path, minus
     * its leading slash, names the asset, as parsed in FrameworkMediaPlayer.setDataSource.
     */
    final static String START_ASSETS = "assets://";

    /**
     * Bit flags for the tracks argument of prepare; they combine with OR, so TRACK_AUDIO_AND_VIDEO
     * is 1 | 2 = 3, and ExoMediaPlayer tests each bit with AND.
     */
    public final static int TRACK_VIDEO = 0x1;
    public final static int TRACK_AUDIO = 0x1 << 1;
    public final static int TRACK_AUDIO_AND_VIDEO = TRACK_VIDEO | TRACK_AUDIO;

    public final static boolean ASYNC_RELEASE = false;

    /**
     * Both built-in players return the engine's own duration value, and 0 when their engine field
     * is null.
     */
    public long getDuration();

    public long getPlayPos();

    public void prepare(int tracks, Surface surface, Context ctx);

    public void prepare(int tracks, Surface surface, SurfaceTexture surfaceTexture, int width, int height, Context ctx);

    public void prepare(int tracks, Surface surface, SurfaceHolder holder, int left, int top, Context ctx);

    public void pause();

    public void seekTo(int pos);

    public void setDataSource(String path);

    public void setLooping(boolean looping);

    public void setOnPlayListener(OnPlayListener listener);

    public void setOnVideoSizeChangeListener(OnVideoSizeChangeListener listener);

    public void setVolume(float vol);

    public void start();

    public void stopAndRelease();

    @Keep
    public interface OnPlayListener {

        public void onError(DorsazoMediaPlayer player, Exception e);

        public void onPlayEnd(DorsazoMediaPlayer player);

        public void onPrepared(DorsazoMediaPlayer player);

    }
    /**
     * Supplies an empty onPlayEnd, so a listener that ignores the end of playback only implements
     * onError and onPrepared.
     */
    public abstract static class PlayListenerAdapter implements OnPlayListener {

        @Override
        public void onPlayEnd(final DorsazoMediaPlayer player) {

        }

    }

    /**
     * Both built-in players fill left and top with the decoded video's width and height.
     */
    @Keep
    public interface OnVideoSizeChangeListener {

        public void onVideoSizeChanged(DorsazoMediaPlayer mp, int left, int top);

    }

    /**
     * Chooses a backend once per call; the instance it returns is not yet prepared. Only
     * createMpvPlayer also sets the data source.
     */
    public static abstract class MediaPlayerFactory {

        /**
         * Hooks consulted in registration order before any built-in choice; the first non-null
         * result wins.
         */
        final private static List<PlayerCreator> playerCreators = new ArrayList<>();
        private static Constructor vlcConstructor;
        /**
         * Filled lazily by createMpvPlayer once the package checks pass; after that, later calls
         * skip the checks and reuse it.
         */
        private static Constructor mpvConstructor;
        private static Constructor ijkConstructor;

        public static void register(final PlayerCreator playerCreator) {
            StringUtils.ensureInit();
            // Duplicates are judged by equals through List.contains, so registering the same
            // creator twice leaves one entry.
            if (playerCreators.contains(playerCreator)) {
                return;
            }
            playerCreators.add(playerCreator);
        }

        static {
            // Looks up optional player classes by name when the class initializes; every Throwable
            // is swallowed, so an absent class leaves its constructor null instead of failing
            // initialization.
            try {
                vlcConstructor = Class.forName("ashy.earl.player.widget.VLCMediaPlayer").getConstructor();
            } catch (Throwable ignored) {}
            try {
                ijkConstructor = Class.forName("com.dorsazo.libijkplayer.IjkPlayer").getConstructor();
            } catch (Throwable ignored) {}
        }

        /**
         * Rewrites the private "parent" field of the given loader so that every lookup it
         * delegates goes through FilteringClassLoader first. Without this, the player class loaded
         * from the other package would link against its own copy of DorsazoMediaPlayer, and the
         * cast in createMpvPlayer would throw ClassCastException. Any reflection failure is
         * printed and ignored, and the loader keeps its original parent.
         */
        private static void replaceParentClassLoader(final ClassLoader targetCL) {
            try {
                final Field field = ClassLoader.class.getDeclaredField("parent");
                field.setAccessible(true);
                final ClassLoader parent = (ClassLoader) field.get(targetCL);
                field.set(targetCL, new FilteringClassLoader(parent));
            } catch (final Throwable t) {
                t.printStackTrace();
            }
        }

        public static DorsazoMediaPlayer createPlayer(final String path) {
            return createPlayer(false, path);
        }

        public static DorsazoMediaPlayer createPlayer(final boolean preferNative, final String dataSource) {
            String path = dataSource;
            // Keeps only what comes before the marker, e.g. "/music/a.mp3#localMusicIp#x" becomes
            // "/music/a.mp3"; the creators and the mpv player receive this trimmed path.
            if (path.contains("#localMusicIp#")) {
                path = path.split("#localMusicIp#")[0];
            }
            for (final PlayerCreator pc : playerCreators) {
                final DorsazoMediaPlayer p = pc.create(path);
                if (p != null) {
                    return p;
                }
            }
            // mpv is tried when persist.sys.use_mpv is true, or on releases below Android 12 (S)
            // when the device is not legacy and reports mpv support.
            boolean useMpv = SystemProperties.getBoolean("persist.sys.use_mpv", false);
            if (!useMpv) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !DeviceCheck.isLegacyDevice() && DeviceCheck.isMpvSupported()) {
                    useMpv = true;
                }
            }
            if (useMpv && path.startsWith("/")) {
                final DorsazoMediaPlayer p = createMpvPlayer(path);
                if (p != null) {
                    return p;
                }
            }
            // The order sets priority. The use_mediaplayer property and the blocked-framework
            // check both force the framework player before the exoplayer property or a positive
            // video codec count can pick ExoPlayer; prefersExoPlayer decides any remaining case.
            if (SystemProperties.getBoolean("persist.sys.use_mediaplayer", false)) {
                return new FrameworkMediaPlayer();
            }
            if (DeviceCheck.isFrameworkBlocked()) {
                return new FrameworkMediaPlayer();
            }
            if (SystemProperties.getBoolean("persist.sys.use_exoplayer", false)) {
                return new ExoMediaPlayer();
            }
            final DeviceProp prop = DeviceRepo.getInstance().getProp();
            if (prop != null && prop.propMediaCodecVideoCount > 0) {
                return new ExoMediaPlayer();
            }
            if (DeviceCheck.prefersExoPlayer()) {
                return new ExoMediaPlayer();
            } else {
                return new FrameworkMediaPlayer();
            }
        }

        /**
         * Checks once that the mpv package is installed (getPackageInfo throws if not) and signed
         * with this app's key. It then loads that package's code through a loader rewired by
         * replaceParentClassLoader and caches the MpvPlayer constructor. Each call builds a fresh
         * instance and sets its data source before returning it, so no listener is set yet when
         * that runs. Any exception or error yields null.
         */
        public static DorsazoMediaPlayer createMpvPlayer(final String path) {
            try {
                if (mpvConstructor == null) {
                    final PackageManager pm = AppContext.getContext().getPackageManager();
                    pm.getPackageInfo("is.xyz.mpv", 0);
                    if (pm.checkSignatures(AppContext.getContext().getPackageName(), "is.xyz.mpv")
                            != PackageManager.SIGNATURE_MATCH) {
                        Log.w(TAG, "is.xyz.mpv signature does not match, skip mpv player");
                        return null;
                    }
                    final ClassLoader mpvCL;
                    // CONTEXT_INCLUDE_CODE gives a class loader over the other package's code; it
                    // is rewired before any class is loaded through it.
                    mpvCL = AppContext.getContext().createPackageContext("is.xyz.mpv",
                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY)
                            .getClassLoader();
                    replaceParentClassLoader(mpvCL);
                    mpvConstructor = mpvCL.loadClass("ashy.earl.player.widget.MpvPlayer").
                            getConstructor();
                }
                // The cast holds only because the interface was resolved through this app's
                // loader; a failure here is caught like any other and returns null.
                final DorsazoMediaPlayer p = (DorsazoMediaPlayer) mpvConstructor.newInstance();
                p.setDataSource(path);
                return p;
            } catch (final Throwable t) {
                t.printStackTrace();
                return null;
            }
        }

        private static class FilteringClassLoader extends ClassLoader {
            /**
             * The loader the target had before rewiring; names outside the shared prefixes still
             * resolve through it, so the other package's own classes load as before.
             */
            private final ClassLoader parentLoader;

            private FilteringClassLoader(final ClassLoader parentLoader) {
                this.parentLoader = parentLoader;
            }

            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Names under these prefixes, including nested classes such as
                // DorsazoMediaPlayer$OnPlayListener, resolve through this app's loader, so both
                // sides see the same Class objects. Every other name goes to the loader's original
                // parent.
                if (name.startsWith("ashy.earl.player.widget.Dorsazo") ||
                        name.startsWith("ashy.earl.common.app")) {
                    // Shared classes are loaded by this app's own class loader.
                    return DorsazoMediaPlayer.class.getClassLoader().loadClass(name);
                }
                return parentLoader.loadClass(name);
            }

        }
    }

    /**
     * Hook for createPlayer: return a player for the trimmed path to claim it, or null to let the
     * next creator or the built-in choice handle it.
     */
    public interface PlayerCreator {

        public DorsazoMediaPlayer create(final String dataSource);

    }

    /**
     * Wraps one android.media.MediaPlayer created in the constructor with four callbacks attached;
     * once stopAndRelease has run, the released flag mutes every callback except size changes.
     */
    public
    class FrameworkMediaPlayer implements DorsazoMediaPlayer {

        private final MediaPlayer mediaPlayer;
        private OnPlayListener playListener;
        private OnVideoSizeChangeListener sizeChangeListener;
        /**
         * Looping is done by this class rather than by MediaPlayer's own looping: completion
         * resets the player, reloads dataSource and prepares again.
         */
        private boolean looping;
        /**
         * Holds the string as passed, prefix included, so the loop restart in onCompletion reopens
         * a pfd: or assets source the same way.
         */
        private String dataSource;
        private Surface surface;
        /**
         * Set on the first prepare completion while looping, so onPrepared reaches the listener
         * once even though each loop prepares again.
         */
        private boolean prepared;
        private boolean released;
        /**
         * Applies the focus manager's volume to both channels; focus is acquired on start and on
         * each looped restart, and released in stopAndRelease.
         */
        private final AudioFocusManager.AudioFocusHandler volumeController = new AudioFocusManager.AudioFocusHandler() {
            @Override
            protected void applyVolume(final float volume) {
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(volume, volume);
                }
            }
        };

        private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                if (released) {
                    return;
                }
                Log.e("ddd", "zzz- onPrepared");
                // While looping, every prepare completion starts playback at once, because no
                // caller calls start after a loop restart; the listener hears only the first one.
                // Without looping, the listener is told each time and must call start itself.
                if (looping) {
                    mp.start();
                    volumeController.acquireFocus();
                    if (!prepared) {
                        prepared = true;
                        if (playListener != null) {
                            playListener.onPrepared(FrameworkMediaPlayer.this);
                        }
                    }
                } else {
                    if (playListener != null) {
                        playListener.onPrepared(FrameworkMediaPlayer.this);
                    }
                }
            }

        };
        private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                if (released) {
                    return;
                }
                Log.e("", "zzz- onCompletion");
                if (looping) {
                    // reset returns the player to idle so setDataSource is accepted again; the
                    // stored surface is reattached before the asynchronous prepare, whose callback
                    // resumes playback.
                    mediaPlayer.reset();
                    setDataSource(dataSource);
                    mediaPlayer.setSurface(surface);
                    try {
                        mediaPlayer.prepareAsync();
                    } catch (final IllegalStateException e) {
                        // The data source could not be set again; setDataSource has reported it.
                    }
                } else {
                    if (playListener != null) {
                        playListener.onPlayEnd(FrameworkMediaPlayer.this);
                    }
                }
            }

        };
        private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                if (released) {
                    // Returning true tells MediaPlayer the error was handled, so it does not go on
                    // to call the completion listener; this holds after release too.
                    return true;
                }
                Log.e("", "zzz- onError");
                if (playListener != null) {
                    // The what and extra codes reach the listener only as text in the exception
                    // message.
                    playListener.onError(FrameworkMediaPlayer.this,
                            new RuntimeException("Error, what:" + what + ", extra:" + extra));
                }
                return true;
            }
        };
        private final MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
                Log.e("", "zzz- onVideoSizeChanged");
                if (sizeChangeListener != null) {
                    sizeChangeListener.onVideoSizeChanged(FrameworkMediaPlayer.this, width, height);
                }
            }
        };

        public FrameworkMediaPlayer() {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeChangedListener);
        }

        @Override
        public long getDuration() {
            return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
        }

        @Override
        public long getPlayPos() {
            return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
        }

        @Override
        public void prepare(final int tracks, final Surface surface, final Context ctx) {
            Log.d("DorsazoMediaPlayer", "zzz- prepare");
            // Keeps the surface for loop restarts, then prepares asynchronously; the result
            // arrives in preparedListener, or in errorListener on failure, so setDataSource must
            // have succeeded first.
            this.surface = surface;
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        }

        @Override
        public void prepare(final int tracks, final Surface surface, final SurfaceTexture surfaceTexture, final int width, final int height, final Context ctx) {
        }

        @Override
        public void prepare(final int tracks, final Surface surface, final SurfaceHolder holder, final int left, final int top, final Context ctx) {

        }

        @Override
        public void pause() {
            Log.d(TAG, "zzz- pause");
            mediaPlayer.pause();
        }

        @Override
        public void seekTo(final int pos) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(pos);
            }
        }

        @Override
        public void setDataSource(String path) {
            dataSource = path;
            try {
                // A "pfd:" source is opened through ScreenClient by the rest of the string; a null
                // descriptor is reported as IOException and nothing is set. The descriptor is
                // closed in finally once MediaPlayer has been given it.
                if (path.startsWith("pfd:")) {
                    path = path.substring("pfd:".length());
                    Log.d(TAG, "setDataSource() pfd : " + path);
                    ParcelFileDescriptor pfd = ScreenClient.getInstance().openFile(path);
                    if (pfd == null) {
                        if (playListener != null) {
                            playListener.onError(this, new IOException("Can't open " + path));
                        }
                        return;
                    }
                    try {
                        mediaPlayer.setDataSource(pfd.getFileDescriptor());
                    } finally {
                        pfd.close();
                    }
                } else if (path.startsWith(START_ASSETS)) {
                    Log.d(TAG, "setDataSource() assets : " + path);
                    Uri parse = Uri.parse(path);
                    String authority = parse.getHost();
                    String fileAssetPath = parse.getPath().substring(1);
                    Context context = AppContext.getContext();
                    context = context.createPackageContext(authority, 0);
                    AssetFileDescriptor assetFD = context.getAssets().openFd(fileAssetPath);
                    try {
                        mediaPlayer.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
                    } finally {
                        assetFD.close();
                    }
                } else {
                    Log.d(TAG, "setDataSource() localFilePath : " + path);
                    mediaPlayer.setDataSource(path);
                }
                // Reached only when a source was set, so a failed open leaves the focus handler's
                // previous name.
                volumeController.name = path;
            } catch (final Exception e) {
                if (playListener != null) {
                    playListener.onError(this, e);
                }
            }
        }

        @Override
        public void setLooping(final boolean looping) {
            Log.d(TAG, "zzz- setLooping");
            this.looping = looping;
        }

        @Override
        public void setOnPlayListener(final OnPlayListener listener) {
            playListener = listener;
        }

        @Override
        public void setOnVideoSizeChangeListener(final OnVideoSizeChangeListener listener) {
            sizeChangeListener = listener;
        }

        @Override
        public void setVolume(final float vol) {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(vol, vol);
            }
        }

        @Override
        public void start() {
            Log.d(TAG, "zzz- start");
            // prepare must have completed before this; playback starts and then audio focus is
            // taken.
            mediaPlayer.start();
            volumeController.acquireFocus();
        }

        @Override
        public void stopAndRelease() {
            Log.d(TAG, "zzz- stopAndRelease");
            // released is set first so callbacks still queued are ignored, and looping is cleared
            // so no completion can restart playback; the MediaPlayer cannot be used after release.
            released = true;
            looping = false;
            surface = null;
            mediaPlayer.reset();
            mediaPlayer.release();
            volumeController.releaseFocus();
        }

    }

    /**
     * Plays through an ExoPlayer instance and builds its sample source and renderers in prepare
     * from the stored dataSource. A main-thread timer set for the duration plus 300 ms feeds a
     * synthetic ended state into the same listener path as the real one. The real ended state
     * cancels any pending timer message.
     */
    public
    class ExoMediaPlayer implements DorsazoMediaPlayer {
        private ExoPlayer exoPlayer;
        private OnPlayListener playListener;
        private OnVideoSizeChangeListener videoSizeListener;
        private String dataSource;
        private boolean prepared;
        /**
         * The renderer that receives volume messages; it is the audio renderer whenever audio is
         * rendered, and a video-only prepare leaves it unchanged.
         */
        private TrackRenderer trackRenderer;
        /**
         * Message 1 replays state 5 through playerListener, so end and loop handling run from the
         * timer as well; the main looper makes it fire on the main thread.
         */
        private final Handler endHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Logger2.debug("DorsazoMediaPlayer", "mock play end");
                playerListener.onPlayerStateChanged(true, 5);
            }
        };
        /**
         * Looping seeks back to 0 on the ended state instead of reloading the source.
         */
        private boolean looping;

        /**
         * Shared by all instances; passes every decoder query straight to MediaCodecUtil.
         */
        private final static MediaCodecSelector decoderFactory = new MediaCodecSelector() {
            @Override
            public DecoderInfo getPassthroughDecoderInfo() {
                return MediaCodecUtil.getPassthroughDecoderInfo();
            }

            @Override
            public DecoderInfo getDecoderInfo(String path, boolean metaDataOnly) throws MediaCodecUtil.DecoderQueryException {
                return MediaCodecUtil.getDecoderInfo(path, metaDataOnly);
            }
        };
        /**
         * Sends focus-driven volume to trackRenderer as message type 1, the same message setVolume
         * uses.
         */
        private AudioFocusManager.AudioFocusHandler volumeController = new AudioFocusManager.AudioFocusHandler() {
            @Override
            protected void applyVolume(final float volume) {
                if (exoPlayer != null) {
                    exoPlayer.sendMessage(trackRenderer, 1, volume);
                }
            }
        };
        private ExoPlayer.Listener playerListener = new ExoPlayer.Listener() {
            @Override
            public void onPlayerError(final ExoPlaybackException playbackError) {
                if (playListener != null) {
                    playListener.onError(ExoMediaPlayer.this, playbackError);
                }
            }

            @Override
            public void onPlayWhenReadyCommitted() {
            }

            @Override
            public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
                // State 4 is handled as ready: the first one after prepare reports onPrepared, and
                // later ones are ignored until prepare clears the flag. State 5 is handled as
                // ended.
                switch (playbackState) {
                    case 4:
                        if (prepared) {
                            return;
                        }
                        prepared = true;
                        if (playListener != null) {
                            playListener.onPrepared(ExoMediaPlayer.this);
                        }
                        break;
                    case 5:
                        // Clears a pending synthetic end so the end is not handled twice; looping
                        // seeks to 0 and arms a new timer instead of reporting the end.
                        endHandler.removeMessages(1);
                        Logger2.debug("DorsazoMediaPlayer", "playend seekto :" + looping);
                        if (looping) {
                            exoPlayer.seekTo(0);
                            scheduleEndMessage();
                        } else {
                            if (playListener != null) {
                                playListener.onPlayEnd(ExoMediaPlayer.this);
                            }
                        }
                        break;
                }
            }
        };
        private MediaCodecVideoTrackRenderer.EventListener videoListener = new MediaCodecVideoTrackRenderer.EventListener() {
            @Override
            public void onDroppedFrames(int count, long elapsedMs) {
                // Do nothing.
            }

            @Override
            public void onDecoderInitialized(final String decoderName,
                                             final long initializedTimestampMs, final long initializationDurationMs) {
                // Do nothing.
            }

            @Override
            public void onDrawnToSurface(Surface surface) {
                // Do nothing.
            }

            @Override
            public void onVideoSizeChanged(final int width, final int height, int degree, float unappliedRotationDegrees) {
                if (videoSizeListener != null) {
                    videoSizeListener.onVideoSizeChanged(ExoMediaPlayer.this, width, height);
                }
            }

            @Override
            public void onInputFormatChanged(MediaFormatHolder formatInfo) {
                // Do nothing.
            }

            @Override
            public void onCryptoError(MediaCodec.CryptoException e) {
                // Do nothing.
            }
        };

        public ExoMediaPlayer() {
            // The argument is the renderer count, matching the most that prepare builds (audio
            // plus video).
            exoPlayer = ExoPlayer.Factory.newInstance(2);
            exoPlayer.addListener(playerListener);
        }

        @Override
        public long getDuration() {
            return exoPlayer == null ? 0 : exoPlayer.getDuration();
        }

        @Override
        public long getPlayPos() {
            return exoPlayer == null ? 0 : exoPlayer.getCurrentPosition();
        }

        @Override
        public void prepare(final int trackFlags, final Surface surface,
                            final Context ctx) {
            // Clearing prepared lets the next ready state report onPrepared again. setDataSource
            // must have been called first; a mask with neither bit set builds a source but
            // prepares nothing, so no callback follows.
            prepared = false;
            final boolean renderVideo = (trackFlags & TRACK_VIDEO) != 0;
            final boolean renderAudio = (trackFlags & TRACK_AUDIO) != 0;
            Log.d("ddd", "prepare, renderVideo:" + renderVideo + ", renderAudio:" + renderAudio);
            final Uri uri;
            final DataSource source;
            if (dataSource.startsWith("pfd:")) {
                String local = dataSource.substring(4);
                Log.d(TAG, "setDataSource() pfd : " + local);
                ParcelFileDescriptor pfd = ScreenClient.getInstance().openFile(local);
                if (pfd == null) {
                    if (playListener != null) {
                        playListener.onError(this, new IOException("Can't open " + local));
                    }
                    return;
                }
                IoUtils.closeQuietly(pfd);
                uri = Uri.parse(local);
                source = new ContentDataSource(AppContext.getContext());
            } else if (dataSource.startsWith(START_ASSETS)) {
                uri = Uri.parse(dataSource);
                source = new AssetDataSource(AppContext.getContext());
            } else {
                uri = Uri.fromFile(new File(dataSource));
                source = new FileDataSource();
            }
            // 64 * 1024 = 65,536-byte allocation segments, and a buffer target of 65,536 * 256 =
            // 16,777,216 bytes (16 MiB) passed to ExtractorSampleSource.
            final int BUFFER_SEGMENT_SIZE = 64 * 1024;
            final int BUFFER_SEGMENT_COUNT = 256;
            DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
            final ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, source,
                    allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
            if (renderAudio && !renderVideo) {
                // Audio only: the single renderer is also the volume target.
                final MediaCodecAudioTrackRenderer renderer = new MediaCodecAudioTrackRenderer(sampleSource, decoderFactory);
                trackRenderer = renderer;
                exoPlayer.prepare(renderer);
            } else if (renderAudio && renderVideo) {
                final MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, decoderFactory);
                final MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(AppContext.getApplication(), sampleSource, decoderFactory,
                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0L, new Handler(), videoListener, 0);
                trackRenderer = audioRenderer;
                // The surface is queued to the video renderer as message 1 before prepare; audio
                // stays the volume target.
                exoPlayer.sendMessage(videoRenderer, 1, surface);
                exoPlayer.prepare(audioRenderer, videoRenderer);
            } else if (!renderAudio && renderVideo) {
                final MediaCodecVideoTrackRenderer renderer = new MediaCodecVideoTrackRenderer(AppContext.getApplication(), sampleSource, decoderFactory,
                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0L, new Handler(), videoListener, 0) {
                    @Override
                    protected void onOutputBufferAvailable(long presentationTimeUs, ByteBuffer buffer, int bufferIndex, boolean isDecodeOnlyBuffer) {
                        super.onOutputBufferAvailable(presentationTimeUs, buffer, bufferIndex, isDecodeOnlyBuffer);
                    }
                };
                exoPlayer.sendMessage(renderer, 1, surface);
                exoPlayer.prepare(renderer);
            }
        }

        @Override
        public void prepare(final int tracks, final Surface surface, final SurfaceTexture surfaceTexture, final int width, final int height, final Context ctx) {
        }

        @Override
        public void prepare(final int tracks, final Surface surface, final SurfaceHolder holder, final int left, final int top, final Context ctx) {
        }

        @Override
        public void pause() {
            Logger2.debug(TAG, "pause");
            // Stops playback without releasing and cancels the end timer; start arms a new one.
            exoPlayer.setPlayWhenReady(false);
            endHandler.removeMessages(1);
        }

        @Override
        public void seekTo(final int pos) {
            // The end timer is re-armed only while playing, and from the full duration plus 300 ms
            // rather than from the new position; when paused, start arms it later.
            if (exoPlayer != null) {
                exoPlayer.seekTo(pos);
                if (exoPlayer.getPlayWhenReady()) {
                    endHandler.removeMessages(1);
                    scheduleEndMessage();
                }
            }
        }

        @Override
        public void setDataSource(final String path) {
            // Only stores the path; nothing is opened until prepare, so a bad path shows up there
            // or through onPlayerError.
            Log.v("ExoMediaPlayer", "setDataSource:" + path);
            dataSource = path;
            volumeController.name = path;
        }

        @Override
        public void setLooping(final boolean looping) {
            this.looping = looping;
        }

        @Override
        public void setOnPlayListener(final OnPlayListener listener) {
            playListener = listener;
        }

        @Override
        public void setOnVideoSizeChangeListener(final OnVideoSizeChangeListener listener) {
            videoSizeListener = listener;
        }

        @Override
        public void setVolume(final float vol) {
            // Before prepare, or when only video has been prepared, there is no volume target and
            // the call does nothing.
            if (exoPlayer != null && trackRenderer != null) {
                exoPlayer.sendMessage(trackRenderer, 1, vol);
            }
        }

        @Override
        public void start() {
            Logger2.debug(TAG, "start");
            // Takes focus, asks ExoPlayer to play once ready and arms the end timer; if the
            // duration is not yet known, no timer is set.
            volumeController.acquireFocus();
            exoPlayer.setPlayWhenReady(true);
            scheduleEndMessage();
        }

        /**
         * Arms message 1 at duration + 300 ms, e.g. a 10,000 ms clip fires after 10,300 ms; a zero
         * or negative duration arms nothing.
         */
        private void scheduleEndMessage() {
            final long duration = exoPlayer.getDuration();
            if (duration <= 0) {
                return;
            }
            endHandler.sendEmptyMessageDelayed(1, duration + 300);
        }

        @Override
        public void stopAndRelease() {
            // Gives up focus, stops and releases ExoPlayer, then removes a pending end message so
            // no synthetic end arrives afterwards.
            volumeController.releaseFocus();
            exoPlayer.stop();
            exoPlayer.release();
            endHandler.removeMessages(1);
        }

    }
}
