/*
 * Plays a live stream through an ijkplayer instance behind the DorsazoMediaPlayer interface and
 * watches it for stalls. Once registered, a static creator chooses this player or LiveMediaPlayer
 * from the media path. The constructor builds a low-latency IjkMediaPlayer, setDataSource stores
 * the URI, and the Surface prepare overload opens, prepares and starts the player in one pass.
 * Player callbacks go to the OnPlayListener; the first audio or video rendering-start event
 * reports onPrepared and starts a watchdog on a main-looper Handler. Every 2 seconds the watchdog
 * samples cache durations and byte counts, reports an error when caches stay too large or stop
 * changing, and reschedules itself until stopAndRelease nulls the player.
 */
package ashy.earl.player_normal.live;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.core.Logger2;

import ashy.earl.player.widget.DorsazoMediaPlayer;

import com.dorsazo.udplib.PlayerAndLiveClient;

import com.dorsazo.player.base.app.AppContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class RtspIjkPlayer implements DorsazoMediaPlayer {

    /**
     * 根据媒体地址选择播放器实现
     */
    private static final DorsazoMediaPlayer.PlayerCreator sCreator =
            new DorsazoMediaPlayer.PlayerCreator() {
                @Override
                public DorsazoMediaPlayer create(String mediaPath) {
                    // This test runs first, so a path that starts with rtmp and also contains
                    // hdl_live_rtmp gets this player, not LiveMediaPlayer.
                    if (!TextUtils.isEmpty(mediaPath) && mediaPath.contains("hdl_live_rtmp")) {
                        return new RtspIjkPlayer();
                    }
                    if (!TextUtils.isEmpty(mediaPath) && (mediaPath.startsWith("rtmp") ||
                            mediaPath.contains("http://") || mediaPath.contains("https://") ||
                            mediaPath.contains("#kMusicIp#") ||
                            mediaPath.contains("#localMusicIp#") &&
                                    LiveUdpManager.getInstance().isLocalMusic())) {
                        return new LiveMediaPlayer();
                    }
                    // null means this creator does not handle the path.
                    return null;
                }
            };


    /**
     * Run of consecutive identical cache snapshots. It is emptied whenever a sample differs or a
     * stall is reported.
     */
    private final List<CacheSnapshot> avCodeDataList = new ArrayList<>();
    /**
     * Run of consecutive identical video cached-byte counts, kept separately from the full
     * snapshots.
     */
    private final List<Long> videoCodeDataList = new ArrayList<>();
    /**
     * Cached durations from consecutive watchdog ticks where audio or video was over its
     * threshold. Values from both branches share this one list.
     */
    private final List<Long> avDurationList = new ArrayList<>();

    /**
     * One watchdog sample of cached duration and bytes for video and audio. equals and hashCode
     * cover all four fields, so Collections.frequency counts only samples that match exactly.
     */
    public static class CacheSnapshot {
        private long videoDuration = 0L, audioDuration = 0L;
        private long videoBytes = 0L, audioBytes = 0L;
        public static CacheSnapshot DEFAULT = new CacheSnapshot();

        public CacheSnapshot() {
        }

        /**
         * The argument order is video duration, video bytes, audio duration, audio bytes, which
         * differs from the order the fields are declared in.
         */
        public CacheSnapshot(long videoDuration, long videoBytes, long audioDuration, long audioBytes) {
            this.videoDuration = videoDuration;
            this.videoBytes = videoBytes;
            this.audioDuration = audioDuration;
            this.audioBytes = audioBytes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CacheSnapshot that = (CacheSnapshot) o;
            return videoDuration == that.videoDuration && audioDuration == that.audioDuration && videoBytes == that.videoBytes && audioBytes == that.audioBytes;
        }

        @Override
        public int hashCode() {
            return Objects.hash(videoDuration, audioDuration, videoBytes, audioBytes);
        }
    }

    /**
     * Created in the constructor and set to null only by stopAndRelease. Each use checks it, so
     * calls after release do nothing or return 0.
     */
    private IMediaPlayer mMediaPlayer = null;
    /**
     * Read once by openVideo, so setDataSource has to run before prepare for the intended URI to
     * be opened.
     */
    private volatile String mUri = null;
    private final String TAG = "RtspIjkPlayer";
    private boolean mLoop;
    /**
     * Latches after the first onPrepared, so audio and video rendering-start events together
     * report readiness once. Nothing in this class resets it.
     */
    private boolean mPreparedNotified = false;

    private DorsazoMediaPlayer.OnPlayListener mPlayListener;
    private DorsazoMediaPlayer.OnVideoSizeChangeListener mVideoSizeChangeListener;


    /**
     * A failure to load the native libraries that is thrown as an Exception is only printed, and
     * the player is created anyway. native_profileBegin here pairs with native_profileEnd in
     * stopAndRelease.
     */
    public RtspIjkPlayer() {
        Log.v(TAG, "[RtspIjkPlayer]");

        try {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMediaPlayer = createPlayer();

    }

    /**
     * All options are set here, before openVideo sets the data source and calls prepareAsync.
     */
    private IMediaPlayer createPlayer() {
        Log.e(TAG, "[RtspIjkPlayer] createPlayer()  ");
        IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();

        ijkMediaPlayer.setOnMediaCodecSelectListener(new IjkMediaPlayer.DefaultMediaCodecSelector() {
            @Override
            public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
                // On devices whose model string contains x86, H.264 decoding goes to the named
                // MediaCodec decoder. Every other case keeps ijkplayer's default choice.
                if (Build.MODEL.contains("x86") && mimeType.equals("video/avc")) {
                    return "c2.dorsazo.avc.decoder";
                }
                return super.onMediaCodecSelect(mp, mimeType, profile, level);
            }
        });

        IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_ERROR);

        // 1 means use mediacodec, 0 means never use it.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-all-videos", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-sync", 1);
        // Perform rotation in IjkMediaPlayer decoder.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1);

        // RTSP media is pulled over TCP.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC,
                "skip_loop_filter", 0);

        // no frame drops
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC,
                "skip_frame", 0);
        // disable packet-buffering
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max_cached_duration", 500);

        // With start-on-prepared, playback begins on its own as soon as prepareAsync finishes.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "start-on-prepared", 1);

        // A 16 * 1024 = 16384-byte probe and a 50000-microsecond (50 ms) analyze window keep
        // stream probing short before playback.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 16 * 1024);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "analyzeduration", 50000L);
        return ijkMediaPlayer;
    }


    /**
     * Bound to the main looper, so every watchdog tick and its listener callbacks run on the main
     * thread. Only MSG_UPDATE_HUD does anything.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_HUD:
                    keepAliveAVCodec();
                    break;
                default:
                    break;
            }
        }
    };

    private static final int MSG_UPDATE_HUD = 0x10;

    @Override
    public long getDuration() {
        if (mMediaPlayer == null) {
            return 0;
        }
        return mMediaPlayer.getDuration();
    }

    /**
     * sCreator can only be reached through this registration, so path-based selection works only
     * after this is called.
     */
    public static void setupCreator() {
        DorsazoMediaPlayer.MediaPlayerFactory.register(sCreator);
    }

    @Override
    public void prepare(int width, Surface holder, Context context) {
        Log.v(TAG, "[RtspIjkPlayer] prepare");
        openVideo(holder);
    }

    /**
     * Nothing is opened through this overload, so no prepared or error callback follows from it.
     */
    @Override
    public void prepare(int width, Surface surface, SurfaceHolder surfaceHolder, int x, int y, Context context) {
        // RtspPlayer建议surface
    }

    @Override
    public void prepare(int width, Surface surface, SurfaceTexture surfaceTexture, int x, int y, Context context) {
        // RtspPlayer建议surface
    }

    @Override
    public void setDataSource(String path) {
        // A non-empty RTSP URL held by LiveUdpManager overrides the given path.
        if (TextUtils.isEmpty(LiveUdpManager.getInstance().getRtspUrl())) {
            mUri = path;
        } else {
            mUri = LiveUdpManager.getInstance().getRtspUrl();
        }
        Log.v(TAG, "[RtspIjkPlayer] " + "setDataSource:" + mUri);
    }

    /**
     * Only logs; playback is started inside openVideo.
     */
    @Override
    public void start() {
        Log.v(TAG, "[RtspIjkPlayer] start");
        
    }

    @Override
    public void pause() {
        Log.v(TAG, "[RtspIjkPlayer] pause");
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void setLooping(boolean loop) {
        mLoop = loop;
    }

    @Override
    public long getPlayPos() {
        if (mMediaPlayer == null) {
            return 0;
        }
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int time) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(time);
        }
    }

    @Override
    public void setOnPlayListener(DorsazoMediaPlayer.OnPlayListener playListener) {
        mPlayListener = playListener;
    }

    @Override
    public void setOnVideoSizeChangeListener(DorsazoMediaPlayer.OnVideoSizeChangeListener videoSizeChangeListener) {
        mVideoSizeChangeListener = videoSizeChangeListener;
    }

    /**
     * A second call does nothing, because the player field is already null.
     */
    @Override
    public void stopAndRelease() {
        Log.v(TAG, "[RtspIjkPlayer] stopAndRelease");
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            // Audio focus is abandoned with a null listener after the player is released.
            AudioManager am = (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(null);
            IjkMediaPlayer.native_profileEnd();
            // Once this is null, the next pending watchdog tick returns early without
            // rescheduling, which ends the loop. The pending message itself is not removed here.
            mMediaPlayer = null;
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mMediaPlayer != null) {
            // The same volume is applied to the left and right channels.
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Formats a millisecond count, e.g. 1500 gives "1.50 sec" and 999 gives "999 msec".
     */
    private static String formatedDurationMilli(long duration) {
        if (duration >= 1000) {
            return String.format(Locale.US, "%.2f sec", ((float) duration) / 1000);
        } else {
            return String.format(Locale.US, "%d msec", duration);
        }
    }

    /**
     * Uses decimal units and switches to MB from 100000 bytes: 250000 gives "0.25 MB", 5000 gives
     * "5.0 KB" and 99 gives "99 B".
     */
    private static String formatedSize(long bytes) {
        if (bytes >= 100 * 1000) {
            return String.format(Locale.US, "%.2f MB", ((float) bytes) / 1000 / 1000);
        } else if (bytes >= 100) {
            return String.format(Locale.US, "%.1f KB", ((float) bytes) / 1000);
        } else {
            return String.format(Locale.US, "%d B", bytes);
        }
    }

    /**
     * Counts watchdog ticks between debug reports.
     */
    private int currentIndex = 0;

    /**
     * One watchdog tick. It samples ijkplayer's cache statistics, updates three streak lists,
     * reports a stall through the play listener when a streak is long enough, logs a report every
     * few ticks and schedules the next tick 2 s later.
     */
    private void keepAliveAVCodec() {
        if (mMediaPlayer == null) {
            return;
        }

        IjkMediaPlayer ijkMediaPlayer = null;

        // Cache statistics come only from IjkMediaPlayer. Any early return here also stops the
        // tick chain, because rescheduling happens only at the end.
        if (mMediaPlayer instanceof IjkMediaPlayer) {
            ijkMediaPlayer = (IjkMediaPlayer) mMediaPlayer;
        }

        if (ijkMediaPlayer == null) {
            return;
        }

        StringBuilder vReportSb = new StringBuilder();
        // Turns the decoder id into a label for the periodic report; any unknown id is shown as
        // null.
        switch (ijkMediaPlayer.getVideoDecoder()) {
            case IjkMediaPlayer.FFP_PROPV_DECODER_AVCODEC:
                vReportSb.append("\ncodec : avcodec");
                break;
            case IjkMediaPlayer.FFP_PROPV_DECODER_MEDIACODEC:
                vReportSb.append("\ncodec : MediaCodec");
                break;
            default:
                vReportSb.append("\ncodec : null");
                break;
        }

        // These values are formatted as milliseconds and bytes in the report below.
        long vCacheDuration = ijkMediaPlayer.getVideoCachedDuration();
        long aCacheDuration = ijkMediaPlayer.getAudioCachedDuration();
        long vCacheBytes = ijkMediaPlayer.getVideoCachedBytes();
        long aCacheBytes = ijkMediaPlayer.getAudioCachedBytes();

        // 处理AudioCachedDuration差异性
        if (aCacheDuration >= 1800) {
            // Audio is checked first: when the audio cache is at least 1800, video is not checked
            // on this tick. The test size > 3 fires on the fourth consecutive over-threshold tick,
            // and the ticks can mix audio and video. For example, audio 2000 and 1900 followed by
            // video 1300 and 1250 reaches size 4 and reports.
            avDurationList.add(aCacheDuration);
            // The list is cleared and the error reported only when a listener is set; without one,
            // the streak keeps growing.
            if (avDurationList.size() > 3) {
                if (mPlayListener != null) {
                    Logger2.debug(TAG, "[RtspIjkPlayer] PlayEnd  " + avDurationList);
                    avDurationList.clear();
                    // Status code 129 is used for every error this class reports to
                    // PlayerAndLiveClient.
                    PlayerAndLiveClient.get().savePlayerStatus(129, "audioCachedDuration > 1800!!");
                    mPlayListener.onError(this, new Exception("[RtspIjkPlayer] audioCachedDuration > 1800!!"));
                }
            }
        } else if (vCacheDuration >= 1200) {
            // Video is checked only when audio is below 1800, and its threshold is lower, at 1200.
            avDurationList.add(vCacheDuration);
            if (avDurationList.size() > 3) {
                if (mPlayListener != null) {
                    Logger2.debug(TAG, "[RtspIjkPlayer] PlayEnd  " + avDurationList);
                    avDurationList.clear();
                    PlayerAndLiveClient.get().savePlayerStatus(129, "videoCachedDuration > 1800!!");
                    mPlayListener.onError(this, new Exception("[RtspIjkPlayer] videoCachedDuration > 1800!!"));
                }
            }
        } else {
            // 此时 avDurationList 中的值都是需要舍弃的
            avDurationList.clear();
        }

        // vCacheBytes 连续不变时视为解码器卡死
        videoCodeDataList.add(vCacheBytes);
        // frequency equals size only when every stored value equals this tick's value. Boxed Long
        // values compare by value in equals.
        int vSize = videoCodeDataList.size();
        int fVSize = Collections.frequency(videoCodeDataList, vCacheBytes);
        if (fVSize == vSize) {
            // The count gate reads videoCodeDataList, which already holds this tick's value.
            if (vSize >= 5) {
                if (mPlayListener != null) {
                    // All three lists are cleared, so every streak starts over after this report.
                    // onAvCodeEmpty runs before the status is saved and before the listener hears
                    // the error.
                    avDurationList.clear();
                    avCodeDataList.clear();
                    videoCodeDataList.clear();
                    LiveUdpManager.getInstance().getCallback().onAvCodeEmpty();
                    PlayerAndLiveClient.get().savePlayerStatus(129, "videoCode is zero!!");
                    mPlayListener.onError(this, new Exception("[RtspIjkPlayer] error:videoCode is zero!!"));
                }
            }
        } else {
            // A change empties the list, including this tick's value, so a new streak counts from
            // the next tick. For example, bytes of 100, 100, 200 leave the list empty after the
            // third tick, and five more equal ticks are needed to fire.
            videoCodeDataList.clear();
        }

        // 数组中元素全部相等时触发onError()
        CacheSnapshot cacheSnapshot = new CacheSnapshot(vCacheDuration, vCacheBytes, aCacheDuration, aCacheBytes);
        // Same streak rule as the video-bytes check, but a sample matches only when all four cache
        // values equal the earlier ones.
        avCodeDataList.add(cacheSnapshot);
        int size = avCodeDataList.size();
        int fSize = Collections.frequency(avCodeDataList, cacheSnapshot);
        if (fSize == size) {
            if (avCodeDataList.size() >= 5) {
                if (mPlayListener != null) {
                    // Unlike the video-bytes branch, this one leaves videoCodeDataList untouched.
                    avDurationList.clear();
                    avCodeDataList.clear();
                    LiveUdpManager.getInstance().getCallback().onAvCodeEmpty();
                    PlayerAndLiveClient.get().savePlayerStatus(129, "avCodec is EMPTY!!");
                    mPlayListener.onError(this, new Exception("[RtspIjkPlayer] error:avCodec is EMPTY!!"));
                }
            }
        } else {
            avCodeDataList.clear();
        }

        // The first report comes on the sixth tick, when the counter has reached 5. After the
        // reset to 0 and the increment below, a report follows every fifth tick, about every 10 s.
        if (currentIndex >= 5) {
            // The list is empty here only if this tick's snapshot broke the streak or the snapshot
            // stall branch just fired. On any other tick the list still holds at least this tick's
            // sample.
            if (avCodeDataList.isEmpty()) {
                LiveUdpManager.getInstance().getCallback().onAvCodeOk();
            }
            String vCache = String.format(Locale.US, "%s, %s",
                    formatedDurationMilli(vCacheDuration),
                    formatedSize(vCacheBytes));
            String aCache = String.format(Locale.US, "%s, %s",
                    formatedDurationMilli(aCacheDuration),
                    formatedSize(aCacheBytes));

            vReportSb.append("\nv_codec : ").append(vCache);
            vReportSb.append("\na_codec : ").append(aCache);

            Log.d(TAG, "[keepAliveAVCodec] ~ 2S -> " + vReportSb.toString());
            currentIndex = 0;
        }
        currentIndex++;
        // Keeps the chain going while the player exists. Rendering-start events restart it through
        // removeMessages, so only one tick is pending at a time.
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_HUD, 2000);
    }

    /**
     * Passes the native what and extra codes to the status store and the listener. Returning true
     * tells ijkplayer the error was consumed.
     */
    IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mediaPlayer, int what, int extra) {
            Log.e(TAG, "onError() " + what);
            if (mPlayListener != null) {
                PlayerAndLiveClient.get().savePlayerStatus(129, "error:" + what + "   " + extra);
                mPlayListener.onError(RtspIjkPlayer.this, new Exception("[RtspIjkPlayer] error:" + what + "   " + extra));
            }
            return true;
        }
    };

    IMediaPlayer.OnCompletionListener onCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mediaPlayer) {
            Log.e(TAG, "onCompletion() ");
            // Forwards end of stream to the play listener.
            mPlayListener.onPlayEnd(RtspIjkPlayer.this);
        }
    };

    IMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            // The sample aspect ratio is only logged; the listener receives width and height.
            Log.d("lk", "[RtspIjkPlayer] onVideoSizeChanged:" + width + "  " + height + "  " + sar_num + "   " + sar_den);
            if (mVideoSizeChangeListener != null) {
                mVideoSizeChangeListener.onVideoSizeChanged(RtspIjkPlayer.this, width, height);
            }
        }
    };

    IMediaPlayer.OnPreparedListener onPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mediaPlayer) {
            if (mPlayListener != null) {
                mediaPlayer.getVideoHeight();
                mediaPlayer.getVideoHeight();
            }
        }
    };

    IMediaPlayer.OnInfoListener onInfoListener = new IMediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {

            // Returns true for every info code. Only the two rendering-start codes change state;
            // the rest are just logged.
            switch (what) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    Log.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    Logger2.debug(TAG,"MEDIA_INFO_VIDEO_RENDERING_START:");
                    // Removing any pending tick first keeps a single watchdog chain even when both
                    // audio and video rendering-start arrive. The first tick then runs 2 s later.
                    mHandler.removeMessages(MSG_UPDATE_HUD);
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_HUD, 2000);
                    if (mPlayListener != null && !mPreparedNotified) {
                        mPreparedNotified = true;
                        mPlayListener.onPrepared(RtspIjkPlayer.this);
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    Logger2.debug(TAG,"MEDIA_INFO_AUDIO_RENDERING_START:");
                    mHandler.removeMessages(MSG_UPDATE_HUD);
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_HUD, 2000);
                    // The listener is told the player is prepared once, when audio or video first
                    // starts rendering, not from onPreparedListener.
                    if (mPlayListener != null && !mPreparedNotified) {
                        mPreparedNotified = true;
                        mPlayListener.onPrepared(RtspIjkPlayer.this);
                    }
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                    Log.d(TAG, "MEDIA_INFO_BUFFERING_START:");
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    Log.d(TAG, "MEDIA_INFO_BUFFERING_END:");
                    break;
                case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                    Log.d(TAG, "MEDIA_INFO_NETWORK_BANDWIDTH: " + extra);
                    break;
                case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    Log.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING:");
                    break;
                case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    Log.d(TAG, "MEDIA_INFO_NOT_SEEKABLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    Log.d(TAG, "MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                    break;
                case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    Log.d(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Sets the surface and the data source, attaches every listener before prepareAsync so early
     * callbacks reach them, then calls start right away. The start-on-prepared option also begins
     * playback when preparation ends.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void openVideo(Surface surface) {
        try {
            // A null surface returns silently and nothing is prepared. Open failures below are
            // logged and reported to the play listener.
            if (surface == null) {
                return;
            }
            // After stopAndRelease the player field is null, so opening a released instance also
            // returns without any callback.
            if (mMediaPlayer == null) {
                return;
            }
            mMediaPlayer.setSurface(surface);
            String path = mUri;
            mMediaPlayer.setDataSource(path);

            // The screen is not kept on by the player during playback.
            mMediaPlayer.setScreenOnWhilePlaying(false);

            mMediaPlayer.setOnErrorListener(errorListener);
            mMediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
            mMediaPlayer.setOnPreparedListener(onPreparedListener);
            mMediaPlayer.setOnCompletionListener(onCompletionListener);

            mMediaPlayer.setOnInfoListener(onInfoListener);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.start();

        } catch (IOException | IllegalArgumentException ex) {
            // Only IOException and IllegalArgumentException are caught here; each is logged and
            // then passed to the play listener when one is set.
            Log.w("lk", "Unable to open content: " + mUri, ex);
            if (mPlayListener != null) {
                mPlayListener.onError(this, ex);
            }
        }
    }
}
