/*
 * Wraps an ExoPlayer for live streams. setDataSource splits the incoming URL into the stream
 * address and an optional speaker IP. prepare builds the player, can route audio through a shared
 * sink toward a networked speaker, and may resolve the host on the work loop first. Playback-state
 * callbacks drive three timers: on buffering, a 5 s and a 30 s timeout plus an error-rate count;
 * on ready, a 10-minute success timer. Failures reach the per-instance OnPlayListener, while
 * buffering errors and played-success events go to static PlaybackListeners shared by all
 * instances.
 */
package ashy.earl.player_normal.live;

import com.google.android.exoplayer2.video.VideoSize;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import ashy.earl.common.task.Task;
import ashy.earl.player.widget.DorsazoMediaPlayer;

import app.audio.MuteAudioSink;
import app.audio.RemoteAacSink;
import app.audio.SpeakerConnection;
import app.core.Logger2;
import app.core.ObserverList;
import app.sysservice.SystemPropertiesService;

import com.dorsazo.net.NetCore;
import com.dorsazo.player.base.app.AudioFocusManager;
import com.dorsazo.udplib.PlayerAndLiveClient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Random;

import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.DeviceInfo;

import com.google.android.exoplayer2.audio.AudioSink;

import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import com.dorsazo.player.base.app.AppContext;

/**
 * Plays a live stream through an ExoPlayer instance. Call setDataSource, then prepare, then start.
 * Buffering timeouts, a position watchdog and an error-rate window turn stalls into onError,
 * onPlayEnd or bufferingError callbacks.
 */
public class LiveMediaPlayer implements DorsazoMediaPlayer {
    private static final String TAG = "DorsazoMediaPlayer";

    /**
     * Process-wide observer for buffering failures and for a long spell of ready playback;
     * registered through the static addListener and notified by every instance.
     */
    public interface PlaybackListener {
        void bufferingError();
        void playedSuccess();
    }

    /**
     * Only playback state, player errors and video size are handled here; every other callback is
     * passed unchanged to the Player.Listener default.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override public void onAvailableCommandsChanged(Player.Commands availableCommands) { Player.Listener.super.onAvailableCommandsChanged(availableCommands); }

        @Override public void onCues(com.google.android.exoplayer2.text.CueGroup cueGroup) { Player.Listener.super.onCues(cueGroup); }

        @Override public void onCues(List cues) { Player.Listener.super.onCues(cues); }

        @Override public void onDeviceInfoChanged(DeviceInfo deviceInfo) { Player.Listener.super.onDeviceInfoChanged(deviceInfo); }

        @Override public void onDeviceVolumeChanged(int volume, boolean muted) { Player.Listener.super.onDeviceVolumeChanged(volume, muted); }

        @Override public void onEvents(Player player, Player.Events events) { Player.Listener.super.onEvents(player, events); }

        @Override public void onIsLoadingChanged(boolean isLoading) { Player.Listener.super.onIsLoadingChanged(isLoading); }

        @Override public void onIsPlayingChanged(boolean isPlaying) { Player.Listener.super.onIsPlayingChanged(isPlaying); }

        @Override public void onLoadingChanged(boolean isLoading) { Player.Listener.super.onLoadingChanged(isLoading); }

        @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) { Player.Listener.super.onMediaItemTransition(mediaItem, reason); }

        @Override public void onMediaMetadataChanged(MediaMetadata mediaMetadata) { Player.Listener.super.onMediaMetadataChanged(mediaMetadata); }

        @Override public void onMetadata(com.google.android.exoplayer2.metadata.Metadata metadata) { Player.Listener.super.onMetadata(metadata); }

        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason); }

        @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { Player.Listener.super.onPlaybackParametersChanged(playbackParameters); }

        @Override
        public void onPlaybackStateChanged(int state) {
            Logger2.debug(TAG, "onPlaybackStateChanged ~ playbackState=" + state);

            switch (state) {
                case 2: // STATE_BUFFERING
                    // Entering buffering restarts the timers: the success timer is dropped,
                    // earlier timeouts are replaced by fresh 5 s and 30 s ones, and the event is
                    // counted against the 600-second error window.
                    requestCancelIdleTimer(LiveMediaPlayer.this);
                    cancelPendingTasksOf(LiveMediaPlayer.this);
                    requestScheduleTasks(LiveMediaPlayer.this);
                    requestErrorCheck(LiveMediaPlayer.this);
                    break;

                case 3: // STATE_READY
                    // Reaching ready cancels both buffering timeouts and arms the 10-minute
                    // success timer, so only an uninterrupted ready spell reports playedSuccess.
                    cancelPendingTasksOf(LiveMediaPlayer.this);
                    requestStartIdleTimer(LiveMediaPlayer.this);

                    // prepared is reset in prepare, so onPrepared fires on the first ready after
                    // each prepare and not again when playback recovers from later buffering.
                    if (isPrepared(LiveMediaPlayer.this)) {
                        return;
                    }

                    setPrepared(LiveMediaPlayer.this, true);

                    if (getPlayListener(LiveMediaPlayer.this) != null) {
                        getPlayListener(LiveMediaPlayer.this).onPrepared(LiveMediaPlayer.this);
                    }
                    break;

                case 4: // STATE_ENDED
                    // With looping on, the end seeks back to 0 and playback goes on; otherwise the
                    // play listener is told the play ended.
                    if (isLooping(LiveMediaPlayer.this)) {
                        getPlayer(LiveMediaPlayer.this).seekTo(0L);
                    } else if (getPlayListener(LiveMediaPlayer.this) != null) {
                        getPlayListener(LiveMediaPlayer.this).onPlayEnd(LiveMediaPlayer.this);
                    }
                    break;

                default:

                    break;
            }
        }

        @Override public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) { Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason); }

        @Override
        public void onPlayerError(PlaybackException error) {
            // The status report with code 129 and the error message, and the onError call, both
            // happen only when a play listener is set.
            if (getPlayListener(LiveMediaPlayer.this) != null) {
                PlayerAndLiveClient.get().savePlayerKFCStatus(129, error.getMessage());
                getPlayListener(LiveMediaPlayer.this).onError(LiveMediaPlayer.this, error);
            }
        }

        @Override public void onPlayerErrorChanged(PlaybackException error) { Player.Listener.super.onPlayerErrorChanged(error); }

        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) { Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState); }

        @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) { Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason); }

        @Override public void onPositionDiscontinuity(int reason) { Player.Listener.super.onPositionDiscontinuity(reason); }

        @Override public void onRenderedFirstFrame() { Player.Listener.super.onRenderedFirstFrame(); }

        @Override public void onRepeatModeChanged(int repeatMode) { Player.Listener.super.onRepeatModeChanged(repeatMode); }

        @Override public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) { Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled); }

        @Override public void onSurfaceSizeChanged(int width, int height) { Player.Listener.super.onSurfaceSizeChanged(width, height); }

        @Override public void onTimelineChanged(Timeline timeline, int reason) { Player.Listener.super.onTimelineChanged(timeline, reason); }

        @Override public void onTracksChanged(Tracks tracks) { Player.Listener.super.onTracksChanged(tracks); }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // Forwards only the width and height; the rest of VideoSize is not passed on.
            if (getVideoSizeListener(LiveMediaPlayer.this) != null) {
                getVideoSizeListener(LiveMediaPlayer.this).onVideoSizeChanged(LiveMediaPlayer.this, videoSize.width, videoSize.height);
            }
        }

        @Override public void onVolumeChanged(float volume) { Player.Listener.super.onVolumeChanged(volume); }
    };
    /**
     * Used by resolveDns to pick one address when a lookup returns several.
     */
    private static final Random random = new Random();
    /**
     * Static, so all instances share one sink; prepare makes it the listener of the audio sink
     * when a speaker IP is set, addSpeaker registers connections into it and stopSpeaker removes
     * them.
     */
    private static RemoteAacSink speakerCache = new RemoteAacSink();
    private OnPlayListener playListener;
    private OnVideoSizeChangeListener videoSizeListener;
    private ExoPlayer player;
    /**
     * Audio focus handler whose volume changes go to the player when one exists; its name is set
     * to the stream URL in setDataSource and checkDnsAndPrepare.
     */
    private AudioFocusManager.AudioFocusHandler volumeController = new AudioFocusManager.AudioFocusHandler() {
        @Override
        protected void applyVolume(float volume) {
            // 设置音量
            if (getPlayer(LiveMediaPlayer.this) != null) {
                getPlayer(LiveMediaPlayer.this).setVolume(volume);
            }
        }
    };
    /**
     * Whether onPrepared has fired since the last prepare.
     */
    private boolean prepared;
    /**
     * Position from the watchdog's previous sample, in ms.
     */
    private long lastPosition = 0L;
    private boolean looping;
    /**
     * Set on the first unchanged sample and cleared when the position moves or on pause; it keeps
     * the stall error from being scheduled twice for one stall.
     */
    private boolean stalled = false;
    /**
     * ExoPlayer calls this selector with the sample MIME type and the secure and tunneling decoder
     * flags, which are passed positionally to LoadEventInfo.
     */
    private static final MediaCodecSelector sourceLoader =  (url, useCache, useRange) -> LoadEventInfo(url, useCache, useRange);
    private String localFilePath;
    /**
     * Empty or null means the default audio path is used and start opens no speaker connection.
     */
    private String speakerIp;
    /**
     * Handler on the app's main looper that runs the watchdog and the stall error.
     */
    private final Handler mainHandler = new Handler(AppContext.getContext().getMainLooper());
    /**
     * Watchdog on the main handler, sampled every 1000 ms from start until pause or
     * stopAndRelease. The first unchanged sample marks the stream stalled and schedules
     * stuckErrorRunnable 5000 ms out; any movement clears the flag and cancels it. Example:
     * position 8000 at t=0 s and t=1 s gives the error at t=6 s unless it moves first.
     */
    private final Runnable stayStuckRunnable = new Runnable() {
        @Override
        public void run() {
            if (LiveMediaPlayer.this.player != null) {
                long currentPosition = getPlayer(LiveMediaPlayer.this).getCurrentPosition();

                if (getLastPosition(LiveMediaPlayer.this) != -1L && currentPosition == getLastPosition(LiveMediaPlayer.this)) {
                    if (!isStalled(LiveMediaPlayer.this)) {
                        Logger2.error(TAG, "StayStuckRunnable ~ Stalled = true");
                        getHandler(LiveMediaPlayer.this).postDelayed(getStuckErrorRunnable(LiveMediaPlayer.this), 5000L);
                        setStalled(LiveMediaPlayer.this, true);
                    }
                } else {
                    if(isStalled(LiveMediaPlayer.this)) {
                        Logger2.error(TAG, "StayStuckRunnable ~ Stalled = false");
                    }
                    setStalled(LiveMediaPlayer.this, false);
                    getHandler(LiveMediaPlayer.this).removeCallbacks(getStuckErrorRunnable(LiveMediaPlayer.this));
                }

                setLastPosition(LiveMediaPlayer.this, currentPosition);
            }

            getHandler(LiveMediaPlayer.this).postDelayed(this, 1000L);
        }
    };

    /**
     * Pending timers: the success timer from startIdleTimer and the two buffering timeouts from
     * scheduleTasks; each is nulled once cancelled.
     */
    private Task playedSuccessTask = null;
    private Task stallCheckTask = null;
    private Task playEndTask = null;
    /**
     * Posted by the watchdog 5 s after a stall begins; it reports onError with a fixed message and
     * does not stop the player itself.
     */
    private Runnable stuckErrorRunnable = new Runnable() {
        @Override
        public void run() {
            if (getPlayListener(LiveMediaPlayer.this) != null) {
                getPlayListener(LiveMediaPlayer.this).onError(LiveMediaPlayer.this, new Exception("rtmp live stay stuck > 5s"));
            }
        }
    };
    /**
     * Buffering events counted since errorWindowStart, which is in seconds; checkErrorRate resets
     * both, and setDataSource also restarts the window.
     */
    private volatile int errorCount = 0;
    private volatile long errorWindowStart = 0L;
    /**
     * Tries the default codec selector first and, when it throws DecoderQueryException, asks
     * MediaCodecUtil directly; its DecoderQueryException propagates to the caller.
     */
    private static List LoadEventInfo(String url, boolean useCache, boolean useRange) throws MediaCodecUtil.DecoderQueryException {
        try {
            return MediaCodecSelector.DEFAULT.getDecoderInfos(url, useCache, useRange);
        } catch (MediaCodecUtil.DecoderQueryException ex) {
            return MediaCodecUtil.getDecoderInfos(url, useCache, useRange);
        }
    }
    @Override
    public void pause() {
        Logger2.debug(TAG, "pause");
        player.setPlayWhenReady(false);
        // A paused stream does not move, so the watchdog stops until start() posts it again.
        mainHandler.removeCallbacks(stayStuckRunnable);
        mainHandler.removeCallbacks(stuckErrorRunnable);
        // Clearing the flag lets the next stall after start schedule its error again.
        stalled = false;
    }

    /**
     * Cancels and forgets the two buffering timeouts; the success timer is handled separately by
     * cancelIdleTimer.
     */
    private void cancelPendingTasks() {
        if (stallCheckTask != null) {
            stallCheckTask.cancel();
            stallCheckTask = null;
        }
        if (playEndTask != null) {
            playEndTask.cancel();
            playEndTask = null;
        }
    }
    @Override
    public long getDuration() {
        // Returns 0 until prepare has created the player; getPlayPos does the same.
        return player == null ? 0L : player.getDuration();
    }

    @Override
    public long getPlayPos() {
        return player == null ? 0L : player.getCurrentPosition();
    }

    /**
     * Static accessors that read, write or forward to this instance's private members; the
     * listener, runnables and tasks go through these rather than touching fields directly.
     */
    private static boolean isStalled(LiveMediaPlayer target) { return target.stalled; }
    private static long getLastPosition(LiveMediaPlayer target) { return target.lastPosition; }
    private static ExoPlayer getPlayer(LiveMediaPlayer target) { return target.player; }
    private static boolean isPrepared(LiveMediaPlayer target) { return target.prepared; }
    private static String getLocalFilePath(LiveMediaPlayer target) { return target.localFilePath; }
    private static boolean isLooping(LiveMediaPlayer target) { return target.looping; }
    private static Handler getHandler(LiveMediaPlayer target) { return target.mainHandler; }
    private static OnPlayListener getPlayListener(LiveMediaPlayer target) {return target.playListener;}
    private static OnVideoSizeChangeListener getVideoSizeListener(LiveMediaPlayer target) {return target.videoSizeListener;}
    private static Runnable getStuckErrorRunnable(LiveMediaPlayer target) { return target.stuckErrorRunnable; }
    private static void setStalled(LiveMediaPlayer target, boolean stalled) { target.stalled = stalled; }
    private static void setLastPosition(LiveMediaPlayer target, long lastPosition) { target.lastPosition = lastPosition; }
    private static void setPrepared(LiveMediaPlayer target, boolean prepared) { target.prepared = prepared; }
    private static void cancelPendingTasksOf(LiveMediaPlayer target) { target.cancelPendingTasks(); }
    private static void requestCancelIdleTimer(LiveMediaPlayer target) { target.cancelIdleTimer(); }
    private static void requestCheckDns(LiveMediaPlayer target, Surface surface, String localPath) { target.checkDnsAndPrepare(surface, localPath); }
    private static void requestBufferingError(LiveMediaPlayer target) { target.notifyBufferingError(); }
    private static void requestPlayedSuccess(LiveMediaPlayer target) { target.notifyPlayedSuccess(); }
    private static void requestErrorCheck(LiveMediaPlayer target) { target.checkErrorRate(); }
    private static void requestScheduleTasks(LiveMediaPlayer target) { target.scheduleTasks(); }
    private static void requestStartIdleTimer(LiveMediaPlayer target) { target.startIdleTimer(); }

    @Override
    public void prepare(int surfaceId, Surface surface, Context context) {
        DefaultRenderersFactory renderersFactory;

        // A speaker IP from setDataSource makes every renderer use one MuteAudioSink whose
        // listener is the shared speakerCache, in place of the default sink.
        if (!TextUtils.isEmpty(speakerIp)) {
            MuteAudioSink  audioSink = new MuteAudioSink ();
            audioSink.setListener(speakerCache);
            renderersFactory = new DefaultRenderersFactory(AppContext.getContext()) {
                @Override
                protected AudioSink buildAudioSink(Context context, boolean enableAudioOutput, boolean enableOffload, boolean enableVideoOutput) {
                    return audioSink;
                }
            };
        } else {
            renderersFactory = new DefaultRenderersFactory(AppContext.getContext());
        }

        // Both paths use the fallback decoder lookup in LoadEventInfo.
        renderersFactory.setMediaCodecSelector(sourceLoader);
        player = new ExoPlayer.Builder(AppContext.getContext(), renderersFactory).build();

        // Reset so the next STATE_READY reports onPrepared again.
        prepared = false;
        player.addListener(playerListener);

        // setDataSource must run first, since a null localFilePath throws here. With the #DNS#
        // marker, the URL from LiveUdpManager is resolved on the work loop, where the lookup may
        // block up to 5000 ms, and the player is prepared later from the main loop.
        if (localFilePath.contains("#DNS#")) {
            String localPath = LiveUdpManager.getInstance().getDataUrl();

            AppContext.getWorkLoop().post(new Task() {
                @Override
                public void run() {
                    requestCheckDns(LiveMediaPlayer.this, surface, localPath);
                }
            });
        } else {
            // Without the marker, the player is prepared at once on the calling thread.
            MediaItem mediaItem = MediaItem.fromUri(localFilePath);
            player.setMediaItem(mediaItem);
            player.setVideoSurface(surface);
            player.prepare();
        }
    }

    @Override
    public void prepare(int surfaceId, Surface transport, SurfaceHolder surfaceLocal, int width, int height, Context context) {

    }

    @Override
    public void prepare(int surfaceId, Surface transport, SurfaceTexture surfaceLocal, int width, int height, Context context) {

    }

    /**
     * Fires after 10 minutes of ready playback with no buffering in between, and notifies every
     * PlaybackListener of success.
     */
    private class PlayedSuccessTask extends Task
    {
        @Override
        public void run()
        {
            requestPlayedSuccess(LiveMediaPlayer.this);
        }
    }

    /**
     * Buffering timeout. Type 0 from the no-argument constructor only notifies bufferingError;
     * type 16, used for the 30 s task, first calls onPlayEnd and then bufferingError.
     */
    private class TimeoutTask extends Task
    {
        private int type;

        @Override
        public void run()
        {
            if (16 == type)
            {
                if (getPlayListener(LiveMediaPlayer.this) != null)
                {
                    getPlayListener(LiveMediaPlayer.this).onPlayEnd(LiveMediaPlayer.this);
                }
            }

            requestBufferingError(LiveMediaPlayer.this);
        }

        public TimeoutTask()
        {}

        public TimeoutTask(int type)
        {
            this.type = type;
        }
    }

    /**
     * Counts buffering events in a 600-second window measured in whole seconds. A call more than
     * 600 s after the window start opens a new window with count 0 and is not itself counted;
     * otherwise the count rises, and every call from the fifth on notifies bufferingError.
     * Example: setDataSource at t=0 and buffering at t=10, 20, 30, 40, 50 give counts 1 to 5, so
     * t=50 notifies; a buffering at t=700 resets.
     */
    private void checkErrorRate() {
        long now = System.currentTimeMillis() / 1000;
        long window = 600;
        int maxErrorCount = 5;

        if (now - errorWindowStart > window) {
            errorCount = 0;
            errorWindowStart = now;
        } else {
            errorCount++;

            if (errorCount >= maxErrorCount) {
                requestBufferingError(LiveMediaPlayer.this);
            }
        }
    }
    private void scheduleTasks()
    {
        // The 5 s task runs on the work loop and the 30 s one on the main loop; buffering that
        // outlasts both notifies bufferingError twice and onPlayEnd once.
        stallCheckTask = AppContext.getWorkLoop().postDelayed(new TimeoutTask(), 5000L);//5秒没缓存完成 算作缓冲失败
        playEndTask = AppContext.getMainLoop().postDelayed(new TimeoutTask(16), 30000L);//30秒后 结束
    }
    private void startIdleTimer()
    {
        // 600000 ms is 10 minutes; the task is dropped by cancelIdleTimer on the next buffering or
        // in stopAndRelease.
        playedSuccessTask = AppContext.getWorkLoop().postDelayed(new PlayedSuccessTask(), 600000L);
    }
    private void cancelIdleTimer()
    {
        if (playedSuccessTask != null)
        {
            playedSuccessTask.cancel();
            playedSuccessTask = null;
        }
    }

    /**
     * State callback for the speaker connection; it only logs the state.
     */
    private static void onSpeakerState(SpeakerConnection connection, String state) {
        Log.d("ddd", "state: " + state);
    }

    /**
     * Opens at most one connection per player, to the given IP on port 8888, and registers it with
     * the shared speakerCache; while a connection exists, later calls return at once.
     */
    private void addSpeaker(String speakerIp) {
        Log.e(TAG, "addSpeaker: " + speakerIp);
        if(speaker != null) return;
        SpeakerConnection speakerConnection = new SpeakerConnection(speakerIp);
        speakerConnection.start(speakerIp, 8888, LiveMediaPlayer::onSpeakerState);
        speaker = speakerConnection;
        speakerCache.addSink(speakerConnection);
    }

    /**
     * Unregisters the connection from the shared sink before stopping it, then clears the field so
     * a later addSpeaker can connect again.
     */
    private void stopSpeaker() {
        if(speaker == null) return;
        speakerCache.removeSink(speaker);
        speaker.stop();
        speaker = null;
    }

    /**
     * Static and shared by all instances, so each registered PlaybackListener hears events from
     * every LiveMediaPlayer; entries come only through addListener, which matches the casts in the
     * notify loops.
     */
    private static final ObserverList listeners = new ObserverList();
    private void notifyPlayedSuccess() {
        for(PlaybackListener listener: (Iterable<PlaybackListener>) listeners) {
            listener.playedSuccess();
        }
    }

    private void notifyBufferingError() {
        for(PlaybackListener listener: (Iterable<PlaybackListener>) listeners) {
            listener.bufferingError();
        }
    }
    public static void removeListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    public static void addListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    /**
     * Runs on the work loop. When resolution fails the original URL is kept, so the path and the
     * volume-controller name always match what the player is given; player setup is posted back to
     * the main loop.
     */
    private void checkDnsAndPrepare(Surface surface, String dataUrl) {
        String dnsUrl = resolveDns(dataUrl);
        if(!TextUtils.isEmpty(dnsUrl)) {
            localFilePath = dnsUrl;
            volumeController.name = dnsUrl;
        } else {
            localFilePath = dataUrl;
            volumeController.name = dataUrl;
        }
        Logger2.debug(TAG, "checkDNSUrl ~ mLocalFilePath = " + localFilePath);
        AppContext.getMainLoop().post(new Task() {
            @Override
            public void run() {
                MediaItem mediaItem = MediaItem.fromUri(getLocalFilePath(LiveMediaPlayer.this));
                getPlayer(LiveMediaPlayer.this).setMediaItem(mediaItem);
                getPlayer(LiveMediaPlayer.this).setVideoSurface(surface);
                getPlayer(LiveMediaPlayer.this).prepare();
            }
        });
    }

    /**
     * Looks up the URL's host with a 5000 ms timeout and picks one address at random. The result
     * replaces each occurrence of the host text with that address and appends ?domain= and the
     * host; for host H and address A, the URL has A in place of H plus ?domain=H. Returns null on
     * UnknownHostException or an empty result.
     */
    public static String resolveDns(String dataUrl) {
        String host = Uri.parse(dataUrl).getHost();
        InetAddress address = null;
        try {
            List<InetAddress> addrs = NetCore.getInstance().lookupDns(host, 5000L);
            if (!addrs.isEmpty()) {
                address = addrs.get(random.nextInt(addrs.size()));
                Logger2.debug(TAG, "NetCore.get().dnsLookup = " + addrs);
            }
        } catch (UnknownHostException e) {
            Log.e(TAG, "onPingFailure()");
            return null;
        }

        if (address != null) {
            return dataUrl.replace(host, address.getHostAddress()) + "?domain=" + host;
        } else {
            return null;
        }
    }
    /**
     * The open speaker connection, or null; set in addSpeaker and cleared in stopSpeaker.
     */
    private SpeakerConnection speaker = null;
    @Override
    public void setDataSource(String dataUrl) {
        // Starts the error-rate window at this call, in seconds.
        errorWindowStart = System.currentTimeMillis() / 1000;
        Log.v("DorsazoExoPlayer", "setDataSource:" + dataUrl);
        // 格式：url#kMusicIp#扬声器IP 或 url#localMusicIp#
        String[] strStaticIP = dataUrl.split("#kMusicIp#");
        String[] strLocalIP = dataUrl.split("#localMusicIp#");


        // The kMusicIp form is checked first, and its speaker IP is the text after the marker.
        // persist.sys.useLiveIp chooses whether the URL before the marker or the one from
        // LiveUdpManager is played; either way the volume controller is named after the
        // LiveUdpManager URL.
        if (strStaticIP.length > 1)
        {
            boolean useLiveIp = SystemPropertiesService.getBoolean("persist.sys.useLiveIp",false);
            if (useLiveIp) {
                this.localFilePath = strStaticIP[0];
                this.volumeController.name = LiveUdpManager.getInstance().getDataUrl();
                Logger2.debug(TAG, "setDataSource() local mLocalFilePath = " + localFilePath);
                this.speakerIp = strStaticIP[1];
            } else {
                this.localFilePath = LiveUdpManager.getInstance().getDataUrl();
                this.volumeController.name = LiveUdpManager.getInstance().getDataUrl();
                Logger2.debug(TAG, "setDataSource() mLocalFilePath = " + localFilePath);
                this.speakerIp = strStaticIP[1];
            }
        }else if (strLocalIP.length > 1)
        {
            // Applies only when LiveUdpManager reports local music; otherwise this branch leaves
            // the path and speaker IP as they were. With useLiveIp set, the speaker IP comes from
            // persist.sys.speakerIp (using the default in the code); without it, the IP comes from
            // LiveUdpManager.
            if (LiveUdpManager.getInstance().isLocalMusic()) {
                boolean useLiveIp = SystemPropertiesService.getBoolean("persist.sys.useLiveIp",false);
                if (useLiveIp) {
                    this.speakerIp = SystemPropertiesService.get("persist.sys.speakerIp", "10.110.0.10");
                    Logger2.error(TAG, "Use persist speaker ip: " + speakerIp);
                } else {
                    this.speakerIp = LiveUdpManager.getInstance().getMusicIp();
                }
                this.localFilePath = strLocalIP[0];
                this.volumeController.name = strLocalIP[0];
            }
        }else {
            // A URL with neither marker is played as given.
            localFilePath = dataUrl;
            volumeController.name = dataUrl;
        }
        Logger2.debug(TAG, "setDataSource() End  " + localFilePath);
    }

    @Override
    public void seekTo(int millis) {
        if (player != null) {
            // The int offset is widened to the long ExoPlayer expects.
            player.seekTo(millis);
        }
    }

    @Override
    public void setLooping(boolean looping) {
        // Read only when playback ends, where true seeks back to 0.
        this.looping = looping;
    }

    @Override
    public void setOnPlayListener(OnPlayListener listener) {
        this.playListener = listener;
    }

    @Override
    public void setOnVideoSizeChangeListener(OnVideoSizeChangeListener listener) {
        this.videoSizeListener = listener;
    }

    @Override
    public void setVolume(float volume) {
        // 设置音量
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public void start() {
        Logger2.debug(TAG, "start");
        // Requires prepare to have built the player.
        player.setPlayWhenReady(true);
        player.play();
        // The first sample runs at once and compares against lastPosition, which starts at 0 and
        // is not reset by pause. If the position still equals it, for example 0 before a fresh
        // stream advances, the 5 s stall error is scheduled straight away and cancelled as soon as
        // the position moves.
        mainHandler.post(stayStuckRunnable);
        // Focus is requested after playback starts and abandoned in stopAndRelease.
        volumeController.requestFocus();
        // 开启扬声器
        if (!TextUtils.isEmpty(speakerIp)) {
            addSpeaker(speakerIp);
        }
    }

    @Override
    public void stopAndRelease() {
        // The watchdog stops first so it never samples the released player, and a stall error
        // it scheduled is dropped.
        mainHandler.removeCallbacks(stayStuckRunnable);
        mainHandler.removeCallbacks(stuckErrorRunnable);

        // Only a configured speaker is torn down, which also removes it from the shared
        // speakerCache.
        if (!TextUtils.isEmpty(speakerIp)) {
            stopSpeaker();
        }

        // Requires prepare to have created the player.
        player.stop();
        player.release();
        volumeController.abandonFocus();
        // The buffering timeouts and the success timer are cancelled so they do not report on this
        // player later.
        cancelPendingTasks();
        cancelIdleTimer();
    }
}
