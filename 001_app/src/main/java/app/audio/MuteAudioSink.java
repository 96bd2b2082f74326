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

import o2.Z0_2;
import o2.x0_2;

import p2.v1_2;

import q2.B_2;
import q2.P_2;
import q2.e_2;
import q2.i_2;
import q2.w_2;
import q2.x_2;
import q2.y_2;

/**
 * Plays through P_2 with the volume forced to 0 and forwards each new PCM buffer to the PacketSink
 * listener.
 */
public class MuteAudioSink implements x_2 {

    private final P_2 delegate;
    private PacketSink listener;

    private Field trackField;

    private long firstTimestamp = -1;
    private long lastSyncTime = 0;
    private long startTimeUs = 0;
    private float sampleRateKhz;
    private long lastInputPts;
    private long lastDelegateTs;
    private long bytesSubmitted;
    private float bytesPerSecond = 1;

    private final Object timestampHolder;

    public MuteAudioSink() {
        delegate = new P_2(i_2.c(AppContext.get()), new P_2.g_2(), false, false, 0);
        delegate.setVolume(0);
        // The broadcast only mutes again. It never restores volume.
        AppContext.get().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                delegate.setVolume(0);
            }
        }, new IntentFilter("sample.player.mute"));

        // Takes the first field of P_2 that is declared with type AudioTrack, so that the frame
        // clock can be read. Superclass fields are not searched.
        Field[] declaredFields = P_2.class.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getType() == AudioTrack.class) {
                trackField = field;
                break;
            }
        }
        if (trackField == null) {
            throw new RuntimeException("Can't find mAudioTrack field");
        }
        trackField.setAccessible(true);

        // One AudioTimestamp is reused for every query and always holds the latest reading.
        timestampHolder = new AudioTimestamp();
    }

    // Bytes per sample for a PCM encoding value; unknown encodings count as 1
    private int mapEncoding(int encoding) {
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
     * The first non-zero pts anchors the stream, and the start is first guessed as now+200. After
     * that, a resync is skipped once pts runs more than 500 past the anchor and the last sync was
     * under 60000 ago.
     */
    private void updateStartTime(long presentTimeUs, long now) {
        long presentTimeMs = presentTimeUs / 1000;
        if (firstTimestamp == -1 && presentTimeMs != 0) {
            firstTimestamp = presentTimeMs;
            startTimeUs = now + 200;
        }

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

        // A zero nanoTime leaves both the estimate and lastSyncTime untouched, so the next call
        // tries again.
        if (timestamp.nanoTime == 0) {
            return;
        }

        // Track time minus played frames in ms: nanoTime 10,000,000,000 is 10000, and 48000 frames
        // at 48 kHz is 1000, so startTime is 9000.
        long startTime = (long) ((timestamp.nanoTime / 1000000) - (timestamp.framePosition / sampleRateKhz));

        Logger2.verboseFormat("LocalSink", "startTime: %d|%d|%d", startTime, timestamp.nanoTime, (long) (timestamp.framePosition / sampleRateKhz));
        // Shifts of 5 or less are ignored, so jitter does not move the start.
        if (Math.abs(startTime - startTimeUs) > 5) {
            Logger2.debugFormat("LocalSink", "start time changed: %d -> %d, diff: %d, %d|%d|%d", startTimeUs, startTime, startTime - startTimeUs, presentTimeMs, now, firstTimestamp);
            startTimeUs = startTime;
        }

        lastSyncTime = now;
    }

    /**
     * lastSyncTime -1 and firstTimestamp -1 force a re-anchor on the next non-zero pts.
     */
    private void resetSync() {
        lastSyncTime = -1;
        startTimeUs = 0;
        firstTimestamp = -1;
    }

    public void setListener(PacketSink listener) {
        this.listener = listener;
    }

    @Override
    public int a(x0_2 format) {
        Log.d("LocalSink", "getFormatSupport() called with: format = " + String.format(Locale.CHINA, "%s/%d/%d/%d", format.l, format.z, format.y, mapEncoding(format.A)));
        return delegate.a(format);
    }

    @Override
    public boolean b(x0_2 format) {
        return delegate.b(format);
    }

    /**
     * Every lifecycle call applies volume 0 again, so the track stays silent.
     */
    @Override
    public void c() {
        delegate.c();
        delegate.setVolume(0);
    }

    @Override
    public void d() {
        delegate.setVolume(0);
        delegate.d();
    }

    @Override
    public boolean e() {
        return delegate.e();
    }

    @Override
    public void f(int i) {
        delegate.f(i);
    }

    @Override
    public void flush() {
        Log.d("LocalSink", "flush() called");
        delegate.flush();
        delegate.setVolume(0);
        listener.flush();
        resetSync();
    }

    @Override
    public void g(B_2 effect) {
        delegate.g(effect);
    }

    @Override
    public Z0_2 getPlaybackParameters() {
        return delegate.getPlaybackParameters();
    }

    @Override
    public long h(boolean isEnded) {
        return delegate.h(isEnded);
    }

    @Override
    public void i() {
        delegate.i();
    }

    @Override
    public boolean isEnded() {
        return delegate.isEnded();
    }

    @Override
    public void j(v1_2 playerId) {
        w_2.a(this, playerId);
    }

    @Override
    public void k() {
        Log.d("LocalSink", "handleDiscontinuity() called");
        delegate.k();
        delegate.setVolume(0);
        // Zeroing lastSyncTime makes the 60000 window check fail, so the next write resyncs.
        lastSyncTime = 0;
    }

    @Override
    public void l() {
        delegate.l();
    }

    @Override
    public void m(e_2 attributes) {
        delegate.m(attributes);
    }

    @Override
    public boolean n(ByteBuffer byteBuffer, long presentationTimeUs, int i1) throws x_2.b_2 {
        // A repeated presentationTimeUs means the same buffer is being offered again. It goes to
        // the listener only once.
        if (lastInputPts != presentationTimeUs) {
            long pts = delegate.h(false);
            // Long.MIN_VALUE from h leaves lastInputPts unchanged, so the buffer is forwarded on a
            // later retry.
            if (pts != Long.MIN_VALUE) {
                long nowUs = Clock.now();
                updateStartTime(presentationTimeUs, nowUs);
                // Computed before this buffer is counted, so it marks the buffer's start. At 48
                // kHz stereo 16-bit, bytesPerSecond is 192, so 19200 bytes add 100.
                long startUs = startTimeUs + (long) (bytesSubmitted / bytesPerSecond);
                bytesSubmitted += byteBuffer.remaining();

                int start = byteBuffer.position();
                int limit = byteBuffer.limit();

                if (!listener.writeSamples(byteBuffer, startUs, (presentationTimeUs - pts) / 1000, presentationTimeUs / 1000, pts / 1000)) {
                    return false;
                }
                ((Buffer) byteBuffer).position(start).limit(limit);

                lastDelegateTs = pts;
                lastInputPts = presentationTimeUs;
            }
        }
        return delegate.n(byteBuffer, presentationTimeUs, i1);
    }

    @Override
    public void o(x0_2 format, int i, int[] ints) throws x_2.a_2 {
        Log.e("LocalSink", "configure()" + String.format(Locale.CHINA, "%s/%d/%d/%d", format.l, format.z, format.y, mapEncoding(format.A)));
        delegate.o(format, i, ints);
        // The constructor order is sampleRate, encoding, channelCount, which comes from format.z,
        // format.A, format.y.
        PacketSink.Config config = new PacketSink.Config(format.z, format.A, format.y);
        listener.configure(config);
        sampleRateKhz = format.z / 1000.0f;
        // Unlike mapEncoding, which only feeds the logs, this throws on unlisted encodings.
        bytesPerSecond = sampleRateKhz * format.y * RemoteAacSink.bytesPerSample(format.A);
    }

    @Override
    public void p() {
        delegate.p();
    }

    @Override
    public void pause() {
        SystemClock.uptimeMillis();
        delegate.pause();
        delegate.setVolume(0);
    }

    @Override
    public void q(boolean z) {
        delegate.q(z);
    }

    /**
     * Wraps the callback so that d can adjust the local sync state.
     */
    @Override
    public void r(x_2.c_2 callback) {
        if (callback == null) {
            delegate.r(null);
        } else {
            x_2.c_2 listener = new x_2.c_2() {
                @Override
                public void a(long l) {
                    y_2.d(this, l);
                }

                @Override
                public void b(Exception e) {
                    y_2.a(this, e);
                }

                @Override
                public void c() {
                    y_2.c(this);
                }

                @Override
                public void d(int i, long l, long l1) {
                    callback.d(i, l, l1);
                    // Shifts the start by l1 and sets lastSyncTime to now-59000, so the 60000
                    // window expires about 1000 later and forces a resync.
                    startTimeUs += l1;
                    lastSyncTime = Clock.now() - 59000;
                    AudioTrack audioTrack;
                    try {
                        audioTrack = (AudioTrack) trackField.get(delegate);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    AudioTimestamp timestamp = (AudioTimestamp) timestampHolder;
                    audioTrack.getTimestamp(timestamp);
                    Log.e("LocalSink", "onUnderrun:" + l1 + "," + timestamp.framePosition + "," + timestamp.nanoTime);
                }

                @Override
                public void e() {
                    callback.e();
                }

                @Override
                public void f() {
                    y_2.b(this);
                }

                @Override
                public void onSkipSilenceEnabledChanged(boolean b) {
                    callback.onSkipSilenceEnabledChanged(b);
                }
            };
            delegate.r(listener);
        }
    }

    @Override
    public void reset() {
        delegate.reset();
        delegate.setVolume(0);
    }

    @Override
    public void setPlaybackParameters(Z0_2 parameters) {
        delegate.setPlaybackParameters(parameters);
    }

    /**
     * This is the only path that passes a caller-chosen volume to the delegate.
     */
    @Override
    public void setVolume(float v) {
        delegate.setVolume(v);
    }
}
