package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1's MediaCodecAudioTrackRenderer: the audio of a sample source. Message
 * MSG_SET_VOLUME (a Float) sets the volume.
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    public static final int MSG_SET_VOLUME = 1;

    private float volume = 1f;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        super(source, mediaCodecSelector, null);
    }

    @Override
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, android.media.MediaCodec codec,
            java.nio.ByteBuffer buffer, android.media.MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip) {
        codec.releaseOutputBuffer(bufferIndex, false);
        return true;
    }

    float getVolume() {
        return volume;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_VOLUME) {
            volume = (Float) message;
            MediaPlayerExoPlayer p = player();
            if (p != null) {
                p.applyVolume();
            }
        }
    }
}
