package app.metadata;

import com.google.android.exoplayer2.metadata.Metadata;

/**
 * Decodes metadata from the samples that MetadataRenderer reads into a {@link TimedInputBuffer}.
 */
public interface MetadataDecoder {

    /**
     * Returns the decoded metadata, or null when the buffer yields none.
     */
    Metadata decode(TimedInputBuffer inputBuffer);
}
