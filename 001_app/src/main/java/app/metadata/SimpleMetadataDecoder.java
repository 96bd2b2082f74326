package app.metadata;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.util.Assertions;

import java.nio.ByteBuffer;

/**
 * Base class for {@link MetadataDecoder} implementations that decode the entire input buffer.
 */
public abstract class SimpleMetadataDecoder implements MetadataDecoder {

    /**
     * The input must start at array offset 0 and be read from position 0, because decoders index
     * the backing array directly. Callers flip the buffer before decoding.
     */
    @SuppressWarnings("ByteBufferBackingArray") // Checked by assertions.
    @Override
    public final Metadata decode(TimedInputBuffer inputBuffer) {
        ByteBuffer inputBufferData = Assertions.checkNotNull(inputBuffer.data);
        Assertions.checkArgument(
                inputBufferData.position() == 0
                        && inputBufferData.hasArray()
                        && inputBufferData.arrayOffset() == 0);
        // Decode-only buffers yield null, which callers treat as no metadata.
        return inputBuffer.isDecodeOnly() ? null : decodeBuffer(inputBuffer, inputBufferData);
    }

    /**
     * Called by {@link #decode(TimedInputBuffer)}.
     *
     * @param inputBuffer The input buffer to decode.
     * @param inputBufferData The data of the input buffer.
     * @return The decoded metadata object.
     */
    protected abstract Metadata decodeBuffer(TimedInputBuffer inputBuffer, ByteBuffer inputBufferData);
}
