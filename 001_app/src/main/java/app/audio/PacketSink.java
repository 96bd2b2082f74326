/*
 * Receives the PCM buffers that MuteAudioSink forwards; configure supplies the stream format and
 * flush discards timing state.
 */
package app.audio;

import java.nio.ByteBuffer;

public interface PacketSink {

    /**
     * Returning false makes MuteAudioSink.handleBuffer return false before the buffer reaches its delegate.
     */
    boolean writeSamples(ByteBuffer buffer, long ts, long bufferTime, long bufferPos, long packetPos);

    void configure(Config config);

    void flush();

    /**
     * The format passed to configure: sample rate in Hz, PCM encoding value and channel count.
     */
    class Config {

        public final int sampleRate;
        public final int encoding;
        public final int channelCount;

        public Config(int sampleRate, int encoding, int channelCount) {
            this.sampleRate = sampleRate;
            this.encoding = encoding;
            this.channelCount = channelCount;
        }
    }

}
