package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;

/** Stand-in for ExoPlayer 1's MediaCodecTrackRenderer: a renderer decoding one sample source. */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    protected final SampleSource source;
    protected final MediaCodecSelector mediaCodecSelector;
    protected final Handler eventHandler;

    public MediaCodecTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector, Handler eventHandler) {
        this.source = source;
        this.mediaCodecSelector = mediaCodecSelector;
        this.eventHandler = eventHandler;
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
