package app.metadata;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

/**
 * Buffer for input to a metadata decoder.
 */
public final class TimedInputBuffer extends DecoderInputBuffer {

    /**
     * Subsample offset of the current format, in microseconds.
     */
    public long subsampleOffsetUs;

    /**
     * A new buffer has subsampleOffsetUs at zero until the renderer copies in the current format's
     * offset.
     */
    public TimedInputBuffer() {
        // buffer replacement mode
        super(1);
    }

}
