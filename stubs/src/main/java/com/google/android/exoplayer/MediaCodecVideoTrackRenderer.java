package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer 1's MediaCodecVideoTrackRenderer: the video of a sample source, drawn to
 * the Surface given by message MSG_SET_SURFACE. Size changes and the first drawn frame reach the
 * listener on the event handler.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {
    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);

        void onInputFormatChanged(MediaFormatHolder holder);
    }

    private final EventListener eventListener;
    private final int videoScalingMode;
    private Surface surface;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler,
                                        EventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(source, mediaCodecSelector, eventHandler);
        this.eventListener = eventListener;
        this.videoScalingMode = videoScalingMode;
    }

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        int videoScalingMode, long allowedJoiningTimeMs) {
        this(context, source, mediaCodecSelector, videoScalingMode, allowedJoiningTimeMs, null, null, -1);
    }

    /**
     * A buffer more than 30 ms late is dropped, one due within the next 30 ms is drawn, a later
     * one waits (false).
     */
    @Override
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec, ByteBuffer buffer,
                                          MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip) {
        long earlyUs = bufferInfo.presentationTimeUs - positionUs;
        if (shouldSkip || earlyUs < -30000) {
            codec.releaseOutputBuffer(bufferIndex, false);
            return true;
        }
        if (earlyUs > 30000) {
            return false;
        }
        renderOutputBufferV21(codec, bufferIndex, System.nanoTime() + earlyUs * 1000);
        return true;
    }

    protected void renderOutputBufferImmediate(MediaCodec codec, int bufferIndex) {
        codec.releaseOutputBuffer(bufferIndex, true);
    }

    protected void renderOutputBufferV21(MediaCodec codec, int bufferIndex, long releaseTimeNs) {
        codec.releaseOutputBuffer(bufferIndex, releaseTimeNs);
    }

    Surface getSurface() {
        return surface;
    }

    int getVideoScalingMode() {
        return videoScalingMode;
    }

    /**
     * Called for each decoded output buffer before it is released to the surface. The
     * MediaPlayer-backed player hands no buffers out, so nothing calls it there.
     */
    protected void onOutputBufferAvailable(long presentationTimeUs, ByteBuffer buffer, int bufferIndex,
                                           boolean isDecodeOnlyBuffer) {
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
            MediaPlayerExoPlayer p = player();
            if (p != null) {
                p.applySurface();
            }
        }
    }

    void notifySizeChanged(int width, int height) {
        if (eventListener != null) {
            post(() -> eventListener.onVideoSizeChanged(width, height, 0, 1f));
        }
    }

    void notifyDrawn() {
        if (eventListener != null) {
            Surface s = surface;
            post(() -> eventListener.onDrawnToSurface(s));
        }
    }

    void notifyFormat(MediaFormat format) {
        if (eventListener != null) {
            MediaFormatHolder holder = new MediaFormatHolder();
            holder.format = format;
            post(() -> eventListener.onInputFormatChanged(holder));
        }
    }
}
