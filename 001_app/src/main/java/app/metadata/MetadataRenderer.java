/*
 * Renders a metadata track for the player: it reads samples from its stream, decodes them with a
 * decoder that decoderFactory builds for the stream's format, and passes each result to the
 * MetadataOutput once playback reaches the sample's time. At most one decoded sample waits in
 * pendingMetadata, with its timestamp, and no further samples are read until it has been
 * delivered. Entries that wrap another supported metadata format are decoded in place and replaced
 * by their inner entries. Delivery goes through a Handler on the output looper when one was given,
 * and otherwise happens directly inside render.
 */
package app.metadata;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.RendererCapabilities;

public final class MetadataRenderer extends BaseRenderer implements Handler.Callback {

    private final MetadataOutput output;
    private final Handler outputHandler;
    private final MetadataDecoderFactory decoderFactory;
    private final TimedInputBuffer buffer;

    private Metadata pendingMetadata;
    private long pendingMetadataTimeUs;

    private MetadataDecoder decoder;
    private boolean inputStreamEnded;
    private boolean outputStreamEnded;
    private long subsampleOffsetUs;

    public MetadataRenderer(MetadataOutput output, Looper outputLooper) {
        this(output, outputLooper, MetadataDecoderFactory.DEFAULT);
    }

    public MetadataRenderer(
            MetadataOutput output,
            Looper outputLooper,
            MetadataDecoderFactory decoderFactory) {
        // metadata track type
        super(C.TRACK_TYPE_METADATA);
        this.output = Assertions.checkNotNull(output);
        outputHandler =
                outputLooper == null ? null : Util.createHandler(outputLooper, /* callback= */ this);
        this.decoderFactory = Assertions.checkNotNull(decoderFactory);
        buffer = new TimedInputBuffer();
        // time unset
        pendingMetadataTimeUs = C.TIME_UNSET;
    }

    @Override
    public int supportsFormat(Format format) {
        // Formats the factory can decode count as handled only when unencrypted; encrypted ones
        // are reported as unsupported DRM.
        if (decoderFactory.supportsFormat(format)) {
            // 4: handled, 2: unsupported DRM
            return RendererCapabilities.create(
                    format.cryptoType == C.CRYPTO_TYPE_NONE ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_DRM);
        } else {
            // unsupported type
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
        }
    }

    @Override
    public String getName() {
        return "MetadataRenderer";
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Code 0 is the only message dispatchMetadata posts; any other code throws.
            case 0:
                publishMetadata((Metadata) msg.obj);
                return true;
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public boolean isEnded() {
        return outputStreamEnded;
    }

    @Override
    public boolean isReady() {
        // Always ready, so metadata that is still waiting never holds back playback.
        return true;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        boolean readMetadata = true;
        // Keeps going while each pass delivers a sample. Example: with samples at 1.0 s and 1.5 s
        // and the position at 2.0 s, two passes deliver both, and a third pass that reads a sample
        // at 3.0 s keeps it pending and ends the loop.
        while (readMetadata) {
            readInput();
            readMetadata = drainPending(positionUs);
        }
    }

    private void readInput() {
        // A waiting sample blocks further reads, so only one sample is held at a time.
        if (inputStreamEnded || pendingMetadata != null) {
            return;
        }

        buffer.clear();
        FormatHolder formatHolder = getFormatHolder();
        int result = readSource(formatHolder, buffer, 0);
        // -4: a buffer was read, -5: a format was read
        if (result == C.RESULT_BUFFER_READ) {
            if (!buffer.isEndOfStream()) {
                // Try and read the next entry from the input buffer.
                buffer.subsampleOffsetUs = subsampleOffsetUs;
                // flip makes the written bytes readable from position 0, which
                // SimpleMetadataDecoder checks for.
                buffer.flip();
                // decoder is set by onStreamChanged, so a stream must have been set before any
                // sample is decoded.
                Metadata metadata = Util.castNonNull(decoder).decode(buffer);
                if (metadata != null) {
                    List<Metadata.Entry> entries = new ArrayList<>(metadata.length());
                    collectEntries(metadata, entries);
                    // A sample that decodes to null or to no entries is dropped, and nothing is
                    // held.
                    if (!entries.isEmpty()) {
                        pendingMetadata = new Metadata(entries);
                        pendingMetadataTimeUs = buffer.timeUs;
                    }
                }
            } else {
                inputStreamEnded = true;
            }
        } else if (result == C.RESULT_FORMAT_READ) {
            // A new format updates the subsample offset that is copied into later samples.
            subsampleOffsetUs = Assertions.checkNotNull(formatHolder.format).subsampleOffsetUs;
        }
    }

    /**
     * Flattens recursively: an entry wrapping a format the factory supports is replaced, at any
     * depth, by the entries decoded from its bytes, while other entries, including wrapped ones in
     * unsupported formats, are kept as they are. The inner bytes are decoded through the shared
     * buffer.
     */
    private void collectEntries(Metadata metadata, List<Metadata.Entry> entries) {
        for (int i = 0; i < metadata.length(); i++) {
            Format wrappedMetadataFormat = metadata.get(i).getWrappedMetadataFormat();
            if (wrappedMetadataFormat != null && decoderFactory.supportsFormat(wrappedMetadataFormat)) {
                MetadataDecoder wrappedMetadataDecoder = decoderFactory.createDecoder(wrappedMetadataFormat);
                byte[] wrappedMetadataBytes =
                        Assertions.checkNotNull(metadata.get(i).getWrappedMetadataBytes());
                buffer.clear();
                buffer.ensureSpaceForWrite(wrappedMetadataBytes.length);
                Util.castNonNull(buffer.data).put(wrappedMetadataBytes);
                buffer.flip();
                Metadata inPlaceMetadata = wrappedMetadataDecoder.decode(buffer);
                if (inPlaceMetadata != null) {
                    collectEntries(inPlaceMetadata, entries);
                }
            } else {
                entries.add(metadata.get(i));
            }
        }
    }

    /**
     * Delivers the pending sample once its time is not after positionUs, and marks output as ended
     * when input has ended and nothing waits; the return value tells render whether to loop again.
     */
    private boolean drainPending(long positionUs) {
        boolean didOutputMetadata = false;
        if (pendingMetadata != null && pendingMetadataTimeUs <= positionUs) {
            dispatchMetadata(pendingMetadata);
            pendingMetadata = null;
            pendingMetadataTimeUs = C.TIME_UNSET;
            didOutputMetadata = true;
        }
        if (inputStreamEnded && pendingMetadata == null) {
            outputStreamEnded = true;
        }
        return didOutputMetadata;
    }

    private void dispatchMetadata(Metadata metadata) {
        if (outputHandler != null) {
            outputHandler.obtainMessage(0, metadata).sendToTarget();
        } else {
            publishMetadata(metadata);
        }
    }

    private void publishMetadata(Metadata metadata) {
        output.onMetadata(metadata);
    }

    @Override
    protected void onDisabled() {
        pendingMetadata = null;
        pendingMetadataTimeUs = C.TIME_UNSET;
        decoder = null;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        // A seek discards the waiting sample and clears both end flags, but the decoder is kept.
        pendingMetadata = null;
        pendingMetadataTimeUs = C.TIME_UNSET;
        inputStreamEnded = false;
        outputStreamEnded = false;
    }

    @Override
    protected void onStreamChanged(Format[] formats, long offsetUs, long startPositionUs) {
        // Only the stream's first format is used to choose the decoder.
        decoder = decoderFactory.createDecoder(formats[0]);
    }
}
