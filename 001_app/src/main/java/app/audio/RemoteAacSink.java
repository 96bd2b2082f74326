/*
 * Encodes forwarded PCM to AAC and sends each encoded frame as a packet to every registered
 * speaker connection. writeSamples copies PCM into a ring buffer, blocking while it is full, and
 * realigns the start timestamp. An encode thread started by configure takes 2048-byte chunks,
 * drops those already too late, encodes the rest and builds packets. Both sides derive packet
 * times from startPts plus the bytes counted so far divided by speed, so flush resets these
 * counters together. The speaker list is replaced copy-on-write under the object lock, so the
 * encode thread can iterate a snapshot without holding the lock.
 */
package app.audio;

import android.os.SystemClock;

import ashy.earl.codec.FdkAac;

import app.core.Logger2;
import app.core.StringUtils;

import time.Clock;

import app.util2.ByteWriter;
import app.util2.RingBuffer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class RemoteAacSink implements PacketSink {

    /**
     * Holds up to 40960 bytes, about 232 ms of 44.1 kHz stereo 16-bit audio at 176.4 bytes per ms.
     */
    private final RingBuffer pipe = new RingBuffer(10240 * 4);
    /**
     * One encoder input chunk; the encode thread waits until the pipe holds this many bytes.
     */
    private final ByteBuffer pcmBuffer = ByteBuffer.allocateDirect(2048);
    private final ByteBuffer outBuffer = ByteBuffer.allocateDirect(2048);
    private final LinkedBlockingQueue pendingQueue = new LinkedBlockingQueue();

    /**
     * Runs while this encoder is still the current one, then closes it. When no full chunk is
     * ready it sleeps chunkSize ms, about one chunk's duration.
     */
    private void encodeLoop(FdkAac encoder) {
        while (encoder == this.encoder) {
            long nowUs = Clock.now();
            if (!encodeChunk(nowUs, encoder)) {
                SystemClock.sleep(chunkSize);
            }
        }
        encoder.close();
    }

    private long encodeTotal;
    private long encodeCount;

    private long lastLogTime;
    private long frameCounter;

    /**
     * Returns false only when less than a full chunk is buffered, which tells encodeLoop to sleep.
     * Every other path returns true, so the next chunk is tried at once.
     */
    private boolean encodeChunk(long nowUs, FdkAac encoder) {
        if (pipe.getCount() < pcmBuffer.capacity()) {
            return false;
        }

        ByteBuffer pcmBuffer = this.pcmBuffer;
        ((Buffer) pcmBuffer).clear();
        pipe.read(pcmBuffer);

        int bytesRead = pcmBuffer.remaining();
        if (bytesRead <= 0) {
            return true;
        }

        // Example: startPts 1000 with 17640 bytes already sent at 176.4 bytes per ms gives ptsUs
        // 1100.
        long ptsUs = startPts + (long) (pcmBytesSent / speed);

        // A chunk must be due at least 86 ahead of now. With ptsUs 1100, now 1020 gives 1014 <
        // 1020 and the chunk is dropped, while now 1000 keeps it. Dropped bytes still count as
        // sent, so later chunks keep their times.
        long punishUs = ptsUs - 86;
        if (punishUs < nowUs) {
            pcmBytesSent += bytesRead;
            Logger2.debugFormat("RemoteSink", "drop one pcm, later: %dms", nowUs - punishUs);
            return true;
        }

        // Re-checks the volatile encoder in case it changed while the chunk was read; the bytes
        // are skipped but still counted.
        if (this.encoder != encoder) {
            pcmBytesSent += bytesRead;
            return true;
        }

        encoder.encode(pcmBuffer, outBuffer);

        long afterEncodeTs = Clock.now();
        // Accumulates encode time for the average that is logged at most once per 1000.
        encodeTotal += afterEncodeTs - nowUs;
        encodeCount++;

        if (afterEncodeTs - lastLogTime > 1000) {
            Logger2.debugFormat("RemoteSink", "encode used: %dms, avg: %dms", afterEncodeTs - nowUs, encodeTotal / encodeCount);
            this.lastLogTime = afterEncodeTs;
        }

        // outBuffer holds the encoded frame after encode. It is sent before pcmBytesSent advances,
        // so ptsUs matches this chunk.
        sendPacket(outBuffer, ptsUs, afterEncodeTs);
        pcmBytesSent += bytesRead;

        return true;
    }

    /**
     * Sleep time in ms, roughly one 2048-byte chunk of audio, set in configure.
     */
    private int chunkSize;
    /**
     * Time of the first PCM byte since the last flush; both threads add bytes divided by speed to
     * it.
     */
    private long startPts;
    /**
     * PCM bytes taken off the pipe by the encode thread, including dropped chunks.
     */
    private long pcmBytesSent;
    /**
     * PCM bytes accepted by writeSamples since the last flush.
     */
    private long pcmBytesIn;

    /**
     * The first 4 bytes of the encoder's configuration buffer, copied into every packet.
     */
    private final byte[] codecHeader = new byte[4];
    /**
     * The sample rate as a short, then the encoding and the channel count, written once in
     * configure.
     */
    private final byte[] headerBytes = new byte[4];
    /**
     * Reused for every packet; the 26 header bytes leave 1474 bytes for the encoded payload.
     */
    private final byte[] packetBuffer = new byte[1500];

    /**
     * Layout: codec header at 0, format bytes at 4, a short of 16 plus the payload length at 8,
     * the long index at 10, the long pts at 18 and the payload from 26. The payload position is
     * restored and the total length returned, for example 26 + 200 = 226 for a 200-byte frame.
     */
    private int buildPacket(byte[] dst, ByteBuffer payload, long index, long pts, Marker marker) {
        System.arraycopy(codecHeader, 0, dst, 0, 4);
        System.arraycopy(headerBytes, 0, dst, 4, 4);
        ByteWriter.writeShort((short) (16 + payload.remaining()), dst, 8);
        ByteWriter.writeLong(index, dst, 10);
        ByteWriter.writeLong(pts, dst, 18);

        int start = payload.position();
        payload.get(dst, 26, payload.remaining());
        ((Buffer) payload).position(start);

        return 26 + payload.remaining();
    }

    private long lastRateTime;
    private long pcmMarkBytes;

    private Marker pickSink(long ptsUs) {
        return null;
    }

    private long firstTs;
    private long firstTime;
    private long sentBytes;
    private long lastSentBytes;
    private long lastSendTime;
    /**
     * addSink and removeSink replace this list instead of changing it, so a snapshot read under
     * the lock stays stable while it is iterated.
     */
    private List sinks = Collections.emptyList();
    /**
     * Volatile so the encode thread sees a replacement. It is null until configure, and
     * writeSamples drops input while it is null.
     */
    private volatile FdkAac encoder;

    // Bytes per sample for a PCM encoding value
    public static byte bytesPerSample(int pcmEncoding) {
        // Unlike MuteAudioSink.mapEncoding, an unlisted encoding throws, so configure fails for
        // it.
        switch (pcmEncoding) {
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
            default:
                throw new IllegalArgumentException("unsupported format: " + pcmEncoding);
        }
    }

    private void sendPacket(ByteBuffer buffer, long ptsUs, long encodeTs) {
        // A sequential frame index written into each packet, counting from 0 for this object.
        long index = frameCounter++;
        pickSink(ptsUs);
        int packetSize = buildPacket(packetBuffer, buffer, index, ptsUs, null);

        List list;
        synchronized (RemoteAacSink.this) {
            list = sinks;
        }

        // A send that throws IOException is skipped, and the remaining speakers still get the
        // packet.
        for (Object o : list) {
            SpeakerConnection speaker = (SpeakerConnection) o;
            try {
                speaker.send(packetBuffer, packetSize);
            } catch (IOException e) {
            }
        }

        sentBytes += packetSize;
        if (encodeTs - lastSendTime > 1000) {
            // Bytes per second sent over the last interval, logged at most once per 1000 together
            // with how far the pts leads the send time.
            long speed = (sentBytes - lastSentBytes) * 1000 / (encodeTs - lastSendTime);
            Logger2.debugFormat("RemoteSink", "send %s/s | %s, delay: %dms", StringUtils.formatBytes(speed), StringUtils.formatBytes(sentBytes), ptsUs - encodeTs);
            this.lastSendTime = encodeTs;
            this.lastSentBytes = sentBytes;
        }
    }

    /**
     * Only mono and stereo map to an encoder channel mode; any other count throws.
     */
    private static FdkAac.ChannelMode toChannelMode(int channels) {
        switch (channels) {
            case 1:
                return FdkAac.ChannelMode.MODE_1;
            case 2:
                return FdkAac.ChannelMode.MODE_2;
            default:
                throw new IllegalArgumentException("Unsupported channel:" + channels);
        }
    }

    /**
     * Set in configure: volume holds the sample rate in kHz and speed the bytes per ms. Both are 1
     * before configure.
     */
    private float volume = 1f, speed = 1f;

    @Override
    public boolean writeSamples(ByteBuffer buffer, long pos, long bufferTime, long bufferPos, long packetPos) {
        // Before configure the PCM is accepted and discarded, so MuteAudioSink still passes it on
        // to its delegate.
        if (encoder == null) {
            return true;
        }

        long nowUs = Clock.now();
        // firstTs and firstTime record the first packet position and the time it arrived; 0 means
        // not yet set.
        if (firstTs == 0) {
            firstTs = packetPos;
            firstTime = nowUs;
        }

        // Example: startPts 1000, pcmBytesIn 17640 and speed 176.4 expect pos 1100. A pos of 1110
        // differs by more than 5, so startPts becomes 1110 - 100 = 1010.
        long startPts = this.startPts + (long) (pcmBytesIn / speed);
        if (Math.abs(startPts - pos) > 5) {
            long start = pos - (long) (pcmBytesIn / speed);
            Logger2.debug("RemoteSink", "start at changed: " + this.startPts + " -> " + start + ", diff: " + (start - this.startPts));
            this.startPts = start;
        }

        int cap = pipe.getCapacity();
        int write = buffer.remaining();
        // A buffer larger than the whole pipe is rejected with an exception instead of being
        // written.
        if (write > cap) {
            throw new IllegalArgumentException("pcm size[" + write + "] bigger than max pipe[" + cap + "]");
        }

        synchronized (this) {
            if (encoder == null) {
                return true;
            }
        }

        int start = buffer.position();
        int limit = buffer.limit();
        // pipe.write takes what fits and advances the buffer. The loop retries every 5 ms until
        // the encode thread frees space, blocking the caller in the meantime.
        while (true) {
            pipe.write(buffer);
            if (buffer.remaining() == 0) {
                break;
            }
            SystemClock.sleep(5);
        }

        // Counted only after the whole buffer is in the pipe; restoring the limit and position
        // next leaves the caller's buffer as it was.
        pcmBytesIn += write;

        ((Buffer) buffer).limit(limit);
        ((Buffer) buffer).position(start);

        long rateMs = nowUs - lastRateTime;
        if (rateMs > 1000) {
            long speed = (pcmBytesIn - pcmMarkBytes) * 1000 / rateMs;
            // The buffered PCM in ms at the current bytes-per-ms rate.
            int pipeDuration = (int) (pipe.getCount() / this.speed);
            Logger2.debugFormat("RemoteSink", "writeBuffer, %s/s, buffer: %dms, delay: %dms, track delay: %dms",
                    StringUtils.formatBytes(speed),
                    pipeDuration,
                    pos - nowUs,
                    bufferTime
            );
            this.lastRateTime = nowUs;
            this.pcmMarkBytes = pcmBytesIn;
        }

        return true;
    }

    @Override
    public void configure(Config config) {
        // Only the first configure creates an encoder; later formats are logged and ignored.
        if (encoder != null) {
            Logger2.error("RemoteSink", "Ignore config for now");
            return;
        }
        // An ER_AAC_ELD encoder for the stream's channel mode and sample rate, with bits per
        // sample derived from the encoding.
        FdkAac.AacConfig encoderConfig = new FdkAac.AacConfig(FdkAac.AudioObjectType.ER_AAC_ELD, toChannelMode(config.channelCount), config.sampleRate, (byte) (bytesPerSample(config.encoding) * 8));
        this.encoder = FdkAac.create(encoderConfig);

        System.arraycopy(encoder.getInfo().confBuf, 0, codecHeader, 0, 4);
        ByteWriter.writeShort((short) config.sampleRate, headerBytes, 0);
        headerBytes[2] = (byte) config.encoding;
        headerBytes[3] = (byte) config.channelCount;

        volume = config.sampleRate / 1000f;
        speed = volume * config.channelCount * bytesPerSample(config.encoding);
        // Example: 2048 / 176.4 = 11.6, and adding 0.5 then truncating gives 12 ms.
        chunkSize = (int) ((pcmBuffer.capacity() / speed) + 0.5);

        // The encoder is captured so the thread can tell when it is no longer the current one.
        FdkAac enc = encoder;
        Thread th = new Thread("encode") {

            @Override
            public void run() {
                encodeLoop(enc);
            }
        };
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }

    /**
     * Ignores duplicates and builds a new list, so a sendPacket that is already iterating keeps
     * its old snapshot.
     */
    public synchronized void addSink(SpeakerConnection sink) {
        if (sinks.contains(sink)) {
            return;
        }
        List next = new ArrayList(sinks);
        next.add(sink);
        sinks = next;
    }

    public synchronized void removeSink(SpeakerConnection sink) {
        if (!sinks.contains(sink)) {
            return;
        }
        List next = new ArrayList(sinks);
        next.remove(sink);
        sinks = next;
    }

    @Override
    public void flush() {
        // Clears the byte counters and start time so both threads restart their timelines; PCM
        // already in the pipe stays there.
        pcmBytesIn = 0;
        startPts = 0;
        pcmBytesSent = 0;
    }

    private abstract static class Marker {
    }

}
