package app.decoder;

import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

import com.google.android.exoplayer2.decoder.DecoderOutputBuffer;

/**
 * Pools a fixed set of buffers: ten input buffers and two output buffers are created once and
 * reused. When a pool is empty, callers get null and no new buffer is allocated. Queued inputs sit
 * in a priority queue, so they are decoded in compareTo order, not in the order they were queued.
 */
abstract class BufferDecoder implements SubtitleDecoder {
    private final ArrayDeque<BufferDecoder.SequencedInputBuffer> availableInputBuffers;
    private final ArrayDeque<SubtitleOutputBuffer> availableOutputBuffers;
    private final PriorityQueue<BufferDecoder.SequencedInputBuffer> queuedInputBuffers;
    private BufferDecoder.SequencedInputBuffer currentInputBuffer;
    private long sequenceCounter;
    private long playbackPositionUs;

    public BufferDecoder() {
        this.availableInputBuffers = new ArrayDeque<>();

        int i;
        for (i = 0; i < 10; i++) {
            this.availableInputBuffers.add(new BufferDecoder.SequencedInputBuffer());
        }

        this.availableOutputBuffers = new ArrayDeque<>();

        for (i = 0; i < 2; ++i) {
            // Each output buffer returns itself to this decoder's pool when its release() runs. A
            // consumer that never calls release() shrinks the pool for good.
            this.availableOutputBuffers.add(new BufferDecoder.CallbackOutputBuffer(
                    outputBuffer -> this.addAvailableOutputBuffer(outputBuffer)));
        }

        this.queuedInputBuffers = new PriorityQueue<>();
    }

    /**
     * Every path that gives an input buffer back goes through here, so clear() runs before each reuse.
     */
    private void releaseInputBuffer(BufferDecoder.SequencedInputBuffer buffer) {
        buffer.clear();
        this.availableInputBuffers.add(buffer);
    }

    @Override
    public void setPositionUs(long positionUs) {
        this.playbackPositionUs = positionUs;
    }

    protected final long getPlaybackPositionUs() {
        return this.playbackPositionUs;
    }

    protected final SubtitleOutputBuffer pollAvailableOutputBuffer() {
        return this.availableOutputBuffers.pollFirst();
    }

    /**
     * Output buffers likewise have clear() applied before they rejoin the pool.
     */
    protected void addAvailableOutputBuffer(SubtitleOutputBuffer outputBuffer) {
        outputBuffer.clear();
        this.availableOutputBuffers.add(outputBuffer);
    }

    protected abstract Subtitle createSubtitle();

    protected abstract boolean shouldOutputSubtitle();

    protected abstract void decode(SubtitleInputBuffer inputBuffer);

    @Override
    public void flush() {
        // Resetting the counter is harmless because the queue is emptied just below. Sequence
        // numbers only need to order buffers queued since the last flush.
        this.sequenceCounter = 0L;
        this.playbackPositionUs = 0L;

        while (!this.queuedInputBuffers.isEmpty()) {
            BufferDecoder.SequencedInputBuffer inputBuffer = Util.castNonNull(this.queuedInputBuffers.poll());
            this.releaseInputBuffer(inputBuffer);
        }

        // A buffer handed out but not yet queued is reclaimed too. Otherwise the pool loses it,
        // and the next dequeueInputBuffer fails its state check.
        if (this.currentInputBuffer != null) {
            this.releaseInputBuffer(this.currentInputBuffer);
            this.currentInputBuffer = null;
        }

    }

    @Override
    public void release() {
    }

    @Override
    public SubtitleInputBuffer dequeueInputBuffer() {
        // Only one input buffer may be out at a time. A second dequeue before queueing fails this
        // check.
        Assertions.checkState(this.currentInputBuffer == null);
        // Null means all ten input buffers are queued or handed out. Space returns as
        // dequeueOutputBuffer consumes queued inputs.
        if (this.availableInputBuffers.isEmpty()) {
            return null;
        } else {
            this.currentInputBuffer = this.availableInputBuffers.pollFirst();
            return this.currentInputBuffer;
        }
    }

    public void queueInputBuffer(SubtitleInputBuffer inputBuffer) {
        // Only the exact instance returned by dequeueInputBuffer is accepted.
        Assertions.checkArgument(inputBuffer == this.currentInputBuffer);

        BufferDecoder.SequencedInputBuffer sequencedInputBuffer = (BufferDecoder.SequencedInputBuffer) inputBuffer;

        // Buffers with isDecodeOnly() true are recycled at once and never queued or decoded.
        if (sequencedInputBuffer.isDecodeOnly()) {
            this.releaseInputBuffer(sequencedInputBuffer);
        } else {
            // The counter breaks ties between equal timeUs values in queue order. For example, buffers
            // numbered 5 and 6 with the same timeUs come out 5 first.
            sequencedInputBuffer.sequenceNumber = this.sequenceCounter++;
            this.queuedInputBuffers.add(sequencedInputBuffer);
        }

        this.currentInputBuffer = null;
    }

    @Override
    public SubtitleOutputBuffer dequeueOutputBuffer() {
        // Nothing is decoded while no output buffer is free. Queued input waits instead of being
        // consumed with nowhere to put the result.
        if (this.availableOutputBuffers.isEmpty()) {
            return null;
        } else {

            // Only inputs whose timeUs is at or below the playback position are taken. Later ones stay
            // queued until setPositionUs moves forward.
            while (!this.queuedInputBuffers.isEmpty() && (Util.castNonNull(this.queuedInputBuffers.peek())).timeUs <= this.playbackPositionUs) {
                BufferDecoder.SequencedInputBuffer inputBuffer = Util.castNonNull(this.queuedInputBuffers.poll());
                // An isEndOfStream() input is not decoded. It yields an output with addFlag(4) applied and ends this
                // call.
                if (inputBuffer.isEndOfStream()) {
                    SubtitleOutputBuffer outputBuffer = Util.castNonNull(this.availableOutputBuffers.pollFirst());
                    outputBuffer.addFlag(4);
                    this.releaseInputBuffer(inputBuffer);
                    return outputBuffer;
                }

                // Several inputs may be decoded before shouldOutputSubtitle returns true. Inputs
                // that produce nothing are released and the loop continues.
                this.decode(inputBuffer);
                if (this.shouldOutputSubtitle()) {
                    Subtitle subtitle = this.createSubtitle();
                    SubtitleOutputBuffer outputBuffer = Util.castNonNull(this.availableOutputBuffers.pollFirst());
                    outputBuffer.setContent(inputBuffer.timeUs, subtitle, Long.MAX_VALUE);
                    this.releaseInputBuffer(inputBuffer);
                    return outputBuffer;
                }

                this.releaseInputBuffer(inputBuffer);
            }

            // Also reached when every eligible input decoded without producing a subtitle.
            return null;
        }
    }

    private static final class SequencedInputBuffer extends SubtitleInputBuffer implements Comparable<BufferDecoder.SequencedInputBuffer> {
        private long sequenceNumber;

        private SequencedInputBuffer() {
        }

        // Buffers flagged by isEndOfStream() sort last; the rest by time, then by queue order.
        public int compareTo(BufferDecoder.SequencedInputBuffer other) {

            boolean thisEos = this.isEndOfStream();
            boolean otherEos = other.isEndOfStream();
            if (thisEos != otherEos) {
                // Zero is returned only when both timeUs and sequence number match, which two buffers
                // queued since the same flush never share.
                return this.isEndOfStream() ? 1 : -1;
            } else {
                long timeDiff = this.timeUs - other.timeUs;
                if (timeDiff == 0L) {
                    timeDiff = this.sequenceNumber - other.sequenceNumber;
                    if (timeDiff == 0L) {
                        return 0;
                    }
                }

                return timeDiff > 0L ? 1 : -1;
            }
        }
    }

    private static final class CallbackOutputBuffer extends SubtitleOutputBuffer {
        private DecoderOutputBuffer.Owner<SubtitleOutputBuffer> callback;

        public CallbackOutputBuffer(DecoderOutputBuffer.Owner<SubtitleOutputBuffer> callback) {
            this.callback = callback;
        }

        @Override
        public final void release() {
            this.callback.releaseOutputBuffer(this);
        }
    }
}
