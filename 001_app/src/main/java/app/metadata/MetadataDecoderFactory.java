package app.metadata;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;

/**
 * Chooses the {@link MetadataDecoder} for a metadata format.
 */
public interface MetadataDecoderFactory {

    boolean supportsFormat(Format format);

    MetadataDecoder createDecoder(Format format);

    /**
     * The formats ExoPlayer's default metadata factory decodes (ID3, EMSG, SCTE-35, ICY, ...), each
     * buffer handed to its decoder as an ExoPlayer metadata input buffer.
     */
    MetadataDecoderFactory DEFAULT = new MetadataDecoderFactory() {
        @Override
        public boolean supportsFormat(Format format) {
            return com.google.android.exoplayer2.metadata.MetadataDecoderFactory.DEFAULT.supportsFormat(format);
        }

        @Override
        public MetadataDecoder createDecoder(Format format) {
            com.google.android.exoplayer2.metadata.MetadataDecoder decoder =
                    com.google.android.exoplayer2.metadata.MetadataDecoderFactory.DEFAULT.createDecoder(format);
            return inputBuffer -> {
                MetadataInputBuffer buffer = new MetadataInputBuffer();
                buffer.data = inputBuffer.data;
                buffer.timeUs = inputBuffer.timeUs;
                buffer.subsampleOffsetUs = inputBuffer.subsampleOffsetUs;
                if (inputBuffer.isDecodeOnly()) {
                    buffer.addFlag(C.BUFFER_FLAG_DECODE_ONLY);
                }
                return decoder.decode(buffer);
            };
        }
    };
}
