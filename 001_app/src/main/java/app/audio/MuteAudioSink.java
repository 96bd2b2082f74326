/*
 * Wraps an ExoPlayer DefaultAudioSink and keeps its output at volume 0, so decoding and playback
 * timing run on the device while the PCM also goes to a PacketSink listener. Every AudioSink call
 * is delegated. handleBuffer first hands each new buffer to the listener once, with a target start
 * time, and then passes the same bytes to the delegate. That time is a start point re-derived from
 * the delegate's AudioTrack timestamp, read through reflection, plus the duration of the bytes
 * already submitted. configure, flush, discontinuities and underruns reset or nudge this shared
 * sync state. The PacketSink listener must be set before configure, handleBuffer or flush run.
 */
package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import app.core.Logger2;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

import com.dorsazo.player.base.app.AppContext;
import time.Clock;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;

import com.google.android.exoplayer2.analytics.PlayerId;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.AuxEffectInfo;
import com.google.android.exoplayer2.audio.DefaultAudioSink;

/**
 * Plays through DefaultAudioSink with the volume forced to 0 and forwards each new PCM buffer to the PacketSink
 * listener.
 */
public class MuteAudioSink implements AudioSink {

    private final DefaultAudioSink delegate;
    private PacketSink listener;

    /**
     * The AudioTrack-typed field of DefaultAudioSink, found once in the constructor and read
     * whenever a hardware timestamp is needed.
     */
    private Field trackField;

    /**
     * Media time in milliseconds of the first buffer with a nonzero presentation time since the
     * last reset; -1 until such a buffer arrives.
     */
    private long firstTimestamp = -1;
    /**
     * Clock.now() value of the last completed sync. handleDiscontinuity, resetSync and onUnderrun
     * lower it so that a resync comes sooner.
     */
    private long lastSyncTime = 0;
    /**
     * Estimated time at which the first submitted byte plays. updateStartTime replaces it only
     * when a timestamp-derived value differs by more than 5.
     */
    private long startTimeUs = 0;
    /**
     * Sample rate divided by 1000, set in configure, so a frame count divided by it gives
     * milliseconds.
     */
    private float sampleRateKhz;
    /**
     * Presentation time of the last buffer forwarded to the listener, used to forward each buffer
     * only once across handleBuffer retries.
     */
    private long lastInputPts;
    private long lastDelegateTs;
    /**
     * Bytes forwarded since the last resetSync; divided by bytesPerSecond, it gives how far past
     * startTimeUs the next buffer starts.
     */
    private long bytesSubmitted;
    /**
     * Bytes per millisecond of audio, as computed in configure; it starts at 1 so the division in
     * handleBuffer never divides by zero before configure.
     */
    private float bytesPerSecond = 1;

    /**
     * A single AudioTimestamp reused by updateStartTime and the underrun handler, so no timestamp
     * object is allocated per read.
     */
    private final Object timestampHolder;

    public MuteAudioSink() {
        // Builds the delegate with float output, AudioTrack playback parameters and offload all
        // turned off.
        delegate = new DefaultAudioSink.Builder().setAudioCapabilities(AudioCapabilities.getCapabilities(AppContext.get()))
                .setAudioProcessorChain(new DefaultAudioSink.DefaultAudioProcessorChain()).setEnableFloatOutput(false)
                .setEnableAudioTrackPlaybackParams(false).setOffloadMode(0).build();
        // Mutes the delegate now, and again whenever a broadcast with this action arrives, which
        // undoes any earlier setVolume call.
        delegate.setVolume(0);
        AppContext.get().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                delegate.setVolume(0);
            }
        }, new IntentFilter("sample.player.mute"));

        // Takes the first field of DefaultAudioSink that is declared with type AudioTrack, so that the frame
        // clock can be read. Superclass fields are not searched.
        Field[] declaredFields = DefaultAudioSink.class.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getType() == AudioTrack.class) {
                trackField = field;
                break;
            }
        }
        // Without the AudioTrack field no timestamps can be read, so construction fails outright.
        if (trackField == null) {
            throw new RuntimeException("Can't find mAudioTrack field");
        }
        // Lets get read the field even when its access modifier would otherwise forbid it.
        trackField.setAccessible(true);

        timestampHolder = new AudioTimestamp();
    }

    // Bytes per sample for a PCM encoding value; unknown encodings count as 1
    private int mapEncoding(int encoding) {
        // Used only for the log lines in getFormatSupport and configure, so an unlisted encoding
        // falls back to 1 instead of throwing like RemoteAacSink.bytesPerSample.
        switch (encoding) {
            case 3:
                return 1;
            case 2:
            case 268435456:
                return 2;
            case 536870912:
                return 3;
            case 805306368:
            case 4:
                return 4;
        }
        return 1;
    }

    /**
     * Keeps startTimeUs aligned with the real playout start read from the AudioTrack. It is called
     * from handleBuffer for each newly forwarded buffer.
     */
    private void updateStartTime(long presentTimeUs, long now) {
        long presentTimeMs = presentTimeUs / 1000;
        // Seeds a first estimate 200 after now on the first nonzero media time. A buffer at time 0
        // does not start the estimate.
        if (firstTimestamp == -1 && presentTimeMs != 0) {
            firstTimestamp = presentTimeMs;
            startTimeUs = now + 200;
        }

        // Within the first 500 ms of media every buffer resyncs. After that a sync is skipped
        // until 60000 have passed since the last one.
        if (presentTimeMs - firstTimestamp > 500 && now - lastSyncTime < 60000) {
            return;
        }

        AudioTrack audioTrack;
        try {
            audioTrack = (AudioTrack) trackField.get(delegate);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        AudioTimestamp timestamp = (AudioTimestamp) timestampHolder;
        audioTrack.getTimestamp(timestamp);

        // A zero nanoTime means the AudioTrack has not reported a timestamp yet. lastSyncTime
        // stays unchanged, so the next buffer tries again.
        if (timestamp.nanoTime == 0) {
            return;
        }

        // The time frame 0 played: at 44.1 kHz, nanoTime 5,000,000,000 and framePosition 44100
        // give 5000 - 1000 = 4000 ms.
        long startTime = (long) ((timestamp.nanoTime / 1000000) - (timestamp.framePosition / sampleRateKhz));

        Logger2.verboseFormat("LocalSink", "startTime: %d|%d|%d", startTime, timestamp.nanoTime, (long) (timestamp.framePosition / sampleRateKhz));
        // Jitter of up to 5 is ignored, so startTimeUs, and with it the times sent to the
        // listener, only jumps on real drift.
        if (Math.abs(startTime - startTimeUs) > 5) {
            Logger2.debugFormat("LocalSink", "start time changed: %d -> %d, diff: %d, %d|%d|%d", startTimeUs, startTime, startTime - startTimeUs, presentTimeMs, now, firstTimestamp);
            startTimeUs = startTime;
        }

        lastSyncTime = now;
    }

    /**
     * Restarts sync after a flush: the next nonzero buffer reseeds the estimate, and the byte
     * count starts again from 0.
     */
    private void resetSync() {
        lastSyncTime = -1;
        startTimeUs = 0;
        firstTimestamp = -1;
        bytesSubmitted = 0;
    }

    public void setListener(PacketSink listener) {
        this.listener = listener;
    }

    @Override
    public int getFormatSupport(Format format) {
        // Only logs the queried format; whether it is supported is decided by the delegate.
        Log.d("LocalSink", "getFormatSupport() called with: format = " + String.format(Locale.CHINA, "%s/%d/%d/%d", format.sampleMimeType, format.sampleRate, format.channelCount, mapEncoding(format.pcmEncoding)));
        return delegate.getFormatSupport(format);
    }

    @Override
    public boolean supportsFormat(Format format) {
        return delegate.supportsFormat(format);
    }

    @Override
    public void play() {
        delegate.play();
        // The volume is forced back to 0 after every state change, so an outside setVolume lasts
        // only until the next one.
        delegate.setVolume(0);
    }

    @Override
    public void playToEndOfStream() throws WriteException {
        delegate.setVolume(0);
        delegate.playToEndOfStream();
    }

    @Override
    public boolean hasPendingData() {
        return delegate.hasPendingData();
    }

    @Override
    public void setAudioSessionId(int audioSessionId) {
        delegate.setAudioSessionId(audioSessionId);
    }

    @Override
    public void flush() {
        Log.d("LocalSink", "flush() called");
        delegate.flush();
        delegate.setVolume(0);
        // Tells the listener to drop its own timing state, then calls resetSync so the next buffer
        // reseeds the start estimate.
        listener.flush();
        resetSync();
    }

    @Override
    public void setAuxEffectInfo(AuxEffectInfo effect) {
        delegate.setAuxEffectInfo(effect);
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return delegate.getPlaybackParameters();
    }

    @Override
    public long getCurrentPositionUs(boolean isEnded) {
        return delegate.getCurrentPositionUs(isEnded);
    }

    @Override
    public void disableTunneling() {
        delegate.disableTunneling();
    }

    @Override
    public boolean isEnded() {
        return delegate.isEnded();
    }

    @Override
    public void setPlayerId(PlayerId playerId) {
        AudioSink.super.setPlayerId(playerId);
    }

    @Override
    public void handleDiscontinuity() {
        Log.d("LocalSink", "handleDiscontinuity() called");
        delegate.handleDiscontinuity();
        delegate.setVolume(0);
        // Lowering lastSyncTime to 0 opens the 60000 window early while keeping the start estimate
        // and the byte count.
        lastSyncTime = 0;
    }

    @Override
    public void enableTunnelingV21() {
        delegate.enableTunnelingV21();
    }

    @Override
    public void setAudioAttributes(AudioAttributes attributes) {
        delegate.setAudioAttributes(attributes);
    }

    @Override
    public AudioAttributes getAudioAttributes() {
        return delegate.getAudioAttributes();
    }

    @Override
    public boolean handleBuffer(ByteBuffer byteBuffer, long presentationTimeUs, int encodedAccessUnitCount) throws InitializationException, WriteException {
        // ExoPlayer calls handleBuffer again with the same buffer until it returns true. Comparing
        // presentation times forwards each buffer to the listener only once.
        if (lastInputPts != presentationTimeUs) {
            long pts = delegate.getCurrentPositionUs(false);
            // Long.MIN_VALUE from getCurrentPositionUs leaves lastInputPts unchanged, so the buffer is forwarded on a
            // later retry.
            if (pts != Long.MIN_VALUE) {
                long nowUs = Clock.now();
                updateStartTime(presentationTimeUs, nowUs);
                // Example: startTimeUs 4000 and 17640 bytes already sent at 176.4 bytes per ms
                // give startUs 4100.
                long startUs = startTimeUs + (long) (bytesSubmitted / bytesPerSecond);
                int submitted = byteBuffer.remaining();

                // Position and limit are saved because writeSamples may consume the buffer. They
                // are restored so the delegate gets the same bytes.
                int start = byteBuffer.position();
                int limit = byteBuffer.limit();

                // Passes the start time, this buffer's lead over the played position in ms, and
                // both positions in ms. A false return leaves lastInputPts unchanged, so the retry
                // forwards the buffer again.
                if (!listener.writeSamples(byteBuffer, startUs, (presentationTimeUs - pts) / 1000, presentationTimeUs / 1000, pts / 1000)) {
                    return false;
                }
                ((Buffer) byteBuffer).position(start).limit(limit);
                bytesSubmitted += submitted;

                lastDelegateTs = pts;
                lastInputPts = presentationTimeUs;
            }
        }
        // Reached on every call except when the listener refuses the buffer, including retries
        // where nothing new is forwarded.
        return delegate.handleBuffer(byteBuffer, presentationTimeUs, encodedAccessUnitCount);
    }

    @Override
    public void configure(Format format, int specifiedBufferSize, int[] outputChannels) throws ConfigurationException {
        Log.e("LocalSink", "configure()" + String.format(Locale.CHINA, "%s/%d/%d/%d", format.sampleMimeType, format.sampleRate, format.channelCount, mapEncoding(format.pcmEncoding)));
        delegate.configure(format, specifiedBufferSize, outputChannels);
        // The constructor order is sampleRate, encoding, channelCount, which comes from
        // format.sampleRate, format.pcmEncoding, format.channelCount.
        PacketSink.Config config = new PacketSink.Config(format.sampleRate, format.pcmEncoding, format.channelCount);
        // The listener is configured on every call; RemoteAacSink ignores repeats once its encoder
        // exists.
        listener.configure(config);
        sampleRateKhz = format.sampleRate / 1000.0f;
        // Example: 44100 Hz stereo 16-bit gives 44.1 * 2 * 2 = 176.4 bytes per ms. bytesPerSample
        // throws for unlisted encodings, after the delegate and listener are already configured.
        bytesPerSecond = sampleRateKhz * format.channelCount * RemoteAacSink.bytesPerSample(format.pcmEncoding);
    }

    @Override
    public void experimentalFlushWithoutAudioTrackRelease() {
        delegate.experimentalFlushWithoutAudioTrackRelease();
    }

    @Override
    public void pause() {
        SystemClock.uptimeMillis();
        delegate.pause();
        delegate.setVolume(0);
    }

    @Override
    public void setSkipSilenceEnabled(boolean skipSilenceEnabled) {
        delegate.setSkipSilenceEnabled(skipSilenceEnabled);
    }

    @Override
    public boolean getSkipSilenceEnabled() {
        return delegate.getSkipSilenceEnabled();
    }

    /**
     * Wraps the callback so that onUnderrun can adjust the local sync state.
     */
    @Override
    public void setListener(AudioSink.Listener callback) {
        if (callback == null) {
            delegate.setListener(null);
        } else {
            // Error, underrun, discontinuity and skip-silence events reach callback. The
            // position-advancing and offload events run the interface's default bodies.
            AudioSink.Listener listener = new AudioSink.Listener() {
                @Override
                public void onPositionAdvancing(long playoutStartSystemTimeMs) {
                    AudioSink.Listener.super.onPositionAdvancing(playoutStartSystemTimeMs);
                }

                @Override
                public void onAudioSinkError(Exception e) {
                    callback.onAudioSinkError(e);
                }

                @Override
                public void onOffloadBufferEmptying() {
                    AudioSink.Listener.super.onOffloadBufferEmptying();
                }

                @Override
                public void onUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
                    callback.onUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
                    // Shifts the start by elapsedSinceLastFeedMs and sets lastSyncTime to now-59000, so the 60000
                    // window expires about 1000 later and forces a resync.
                    startTimeUs += elapsedSinceLastFeedMs;
                    lastSyncTime = Clock.now() - 59000;
                    AudioTrack audioTrack;
                    try {
                        audioTrack = (AudioTrack) trackField.get(delegate);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    AudioTimestamp timestamp = (AudioTimestamp) timestampHolder;
                    // This timestamp read only feeds the log line below and does not change the
                    // sync state.
                    audioTrack.getTimestamp(timestamp);
                    Log.e("LocalSink", "onUnderrun:" + elapsedSinceLastFeedMs + "," + timestamp.framePosition + "," + timestamp.nanoTime);
                }

                @Override
                public void onPositionDiscontinuity() {
                    callback.onPositionDiscontinuity();
                }

                @Override
                public void onOffloadBufferFull() {
                    AudioSink.Listener.super.onOffloadBufferFull();
                }

                @Override
                public void onSkipSilenceEnabledChanged(boolean b) {
                    callback.onSkipSilenceEnabledChanged(b);
                }
            };
            delegate.setListener(listener);
        }
    }

    @Override
    public void reset() {
        // reset leaves the sync fields as they are; only flush clears them through resetSync.
        delegate.reset();
        delegate.setVolume(0);
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters parameters) {
        delegate.setPlaybackParameters(parameters);
    }

    @Override
    public void setVolume(float v) {
        // Passes the caller's volume through; play, pause, flush, reset, discontinuity, end of
        // stream and the mute broadcast all set it back to 0.
        delegate.setVolume(v);
    }
}
