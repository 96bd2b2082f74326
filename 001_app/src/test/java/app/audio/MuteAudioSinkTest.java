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
        int flushes;

        @Override
        public boolean writeSamples(ByteBuffer buffer, long ts, long bufferTime, long bufferPos, long packetPos) {
            sizes.add(buffer.remaining());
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
}
