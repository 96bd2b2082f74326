package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.media.AudioFormat;

import com.dorsazo.player.base.app.AppContext;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * MuteAudioSink as ExoPlayer's audio sink: the PCM it is given goes to the remote sink once the
 * local track runs, and each buffer only once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MuteAudioSinkTest {

    private static class RecordingSink implements PacketSink {
        PacketSink.Config config;
        final List<Integer> sizes = new ArrayList<>();
        final List<Long> starts = new ArrayList<>();
        int flushes;

        @Override
        public boolean writeSamples(ByteBuffer buffer, long ts, long bufferTime, long bufferPos, long packetPos) {
            sizes.add(buffer.remaining());
            starts.add(ts);
            return true;
        }

        @Override
        public void configure(PacketSink.Config config) {
            this.config = config;
        }

        @Override
        public void flush() {
            flushes++;
        }
    }

    @Test
    public void pcmReachesTheRemoteSinkOncePerBuffer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "key", 1, true);
        MuteAudioSink sink = new MuteAudioSink();
        RecordingSink remote = new RecordingSink();
        sink.setListener(remote);
        Format format = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setSampleRate(48000)
                .setChannelCount(2).setPcmEncoding(C.ENCODING_PCM_16BIT).build();

        sink.configure(format, 0, null);
        assertEquals(48000, remote.config.sampleRate);
        assertEquals(2, remote.config.channelCount);
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, remote.config.encoding);

        sink.play();
        long pts = 0;
        int handled = 0;
        for (int i = 0; i < 40 && remote.sizes.isEmpty(); i++) {
            sink.handleBuffer(ByteBuffer.allocateDirect(1920).order(ByteOrder.nativeOrder()), pts, 1);
            handled++;
            pts += 10_000;
        }
        assertTrue("buffers handled: " + handled, remote.sizes.size() == 1);
        assertEquals(1920, (int) remote.sizes.get(0));

        // A buffer offered again with the same time is forwarded once.
        ByteBuffer again = ByteBuffer.allocateDirect(960).order(ByteOrder.nativeOrder());
        sink.handleBuffer(again, pts, 1);
        sink.handleBuffer(again, pts, 1);
        assertEquals(2, remote.sizes.size());
        assertEquals(960, (int) remote.sizes.get(1));

        sink.flush();
        assertEquals(1, remote.flushes);
    }

    @Test
    public void startTimeAfterAFlushCountsOnlyTheNewBytes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "key", 1, true);
        MuteAudioSink sink = new MuteAudioSink();
        RecordingSink remote = new RecordingSink();
        sink.setListener(remote);
        sink.configure(new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setSampleRate(48000)
                .setChannelCount(2).setPcmEncoding(C.ENCODING_PCM_16BIT).build(), 0, null);
        sink.play();

        // Played for a while: 1920 bytes are 10 ms of 48 kHz stereo 16-bit.
        long pts = 10_000;
        for (int i = 0; i < 100; i++) {
            if (!sink.handleBuffer(ByteBuffer.allocateDirect(1920).order(ByteOrder.nativeOrder()), pts, 1)) {
                break;
            }
            pts += 10_000;
        }
        int played = 0;
        for (int size : remote.sizes) {
            played += size;
        }
        assertTrue("bytes forwarded: " + played, played >= 19200);

        // After a seek the first buffer starts at the new anchor (now + 200), not after the old bytes.
        sink.flush();
        sink.play();
        int forwarded = remote.sizes.size();
        ByteBuffer buffer = ByteBuffer.allocateDirect(1920).order(ByteOrder.nativeOrder());
        long end = System.currentTimeMillis() + 10000;
        while (remote.sizes.size() == forwarded && System.currentTimeMillis() < end) {
            // A buffer the track does not take yet is offered again, with the same time.
            if (sink.handleBuffer(buffer, pts, 1)) {
                buffer = ByteBuffer.allocateDirect(1920).order(ByteOrder.nativeOrder());
                pts += 10_000;
            }
            Thread.sleep(1);
        }
        long now = time.Clock.now();
        assertEquals(forwarded + 1, remote.sizes.size());
        long start = remote.starts.get(forwarded);
        assertTrue("start " + start + " vs now " + now, start <= now + 200);
    }
}
