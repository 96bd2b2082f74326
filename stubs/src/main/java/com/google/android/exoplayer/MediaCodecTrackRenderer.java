package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.os.Handler;

import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * Stand-in for ExoPlayer 1's MediaCodecTrackRenderer: a renderer decoding one sample source. The
 * decoder-level hooks (codec set-up and reuse, formats, output buffers) are here for renderers
 * built on them; the MediaPlayer-backed player decodes inside MediaPlayer and calls only the
 * lifecycle hooks and releaseCodec.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    protected final SampleSource source;
    protected final MediaCodecSelector mediaCodecSelector;
    protected final Handler eventHandler;
    protected final CodecCounters counters = new CodecCounters();
    private final EventListener eventListener;
    private MediaCodec codec;

    public MediaCodecTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector, Handler eventHandler) {
        this(source, mediaCodecSelector, null, false, eventHandler, null);
    }

    public MediaCodecTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener) {
        this.source = source;
        this.mediaCodecSelector = mediaCodecSelector;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /** Source states as in ExoPlayer 1: 0 not ready, 1 read ahead, 2 ready with data. */
    protected final int getSourceState() {
        return isReady() ? 2 : 0;
    }

    protected final boolean isCodecInitialized() {
        return codec != null;
    }

    protected boolean shouldInitCodec() {
        return codec == null;
    }

    /** The first decoder the selector names for the track's format, configured through configureCodec. */
    protected final void maybeInitCodec() throws ExoPlaybackException {
        if (!shouldInitCodec() || format == null) {
            return;
        }
        try {
            DecoderInfo decoder = mediaCodecSelector.getDecoderInfo(format.mimeType, false);
            if (decoder == null) {
                throw new ExoPlaybackException("No decoder for " + format.mimeType);
            }
            codec = MediaCodec.createByCodecName(decoder.name);
            configureCodec(codec, decoder.adaptive, android.media.MediaFormat.createVideoFormat(format.mimeType,
                    format.width, format.height), null);
            codec.start();
        } catch (MediaCodecUtil.DecoderQueryException | java.io.IOException | RuntimeException e) {
            codec = null;
            throw new ExoPlaybackException(e);
        }
    }

    private MediaFormat format;

    protected void onInputFormatChanged(MediaFormatHolder holder) throws ExoPlaybackException {
        MediaFormat old = format;
        format = holder.format;
        if (codec != null && !canReuseCodec(codec, false, old, format)) {
            releaseCodec();
            maybeInitCodec();
        }
    }

    protected void onPositionReset(long positionUs) throws ExoPlaybackException {
    }

    protected boolean canReuseCodec(MediaCodec codec, boolean codecIsAdaptive, MediaFormat oldFormat, MediaFormat newFormat) {
        return false;
    }

    protected void configureCodec(MediaCodec codec, boolean codecIsAdaptive, android.media.MediaFormat format,
            MediaCrypto crypto) {
        codec.configure(format, null, crypto, 0);
    }

    protected void onOutputFormatChanged(MediaCodec codec, android.media.MediaFormat outputFormat) {
    }

    /** Whether this renderer plays tracks of the format. */
    protected boolean supportsFormat(MediaCodecSelector mediaCodecSelector, MediaFormat format)
            throws MediaCodecUtil.DecoderQueryException {
        return mediaCodecSelector.getDecoderInfo(format.mimeType, false) != null;
    }

    /**
     * Takes one decoded output buffer due at bufferInfo.presentationTimeUs when the clock reads
     * positionUs; true when the buffer was used. The MediaPlayer-backed player decodes inside
     * MediaPlayer and hands no buffers out.
     */
    protected abstract boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec,
            java.nio.ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip);

    /** Frees the decoder; the player calls it when it lets the media go. */
    protected void releaseCodec() {
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }

    @Override
    SampleSource getSource() {
        return source;
    }

    /** Runs r on the event handler, or at once when there is none. */
    final void post(Runnable r) {
        if (eventHandler != null) {
            eventHandler.post(r);
        } else {
            r.run();
        }
    }
}
