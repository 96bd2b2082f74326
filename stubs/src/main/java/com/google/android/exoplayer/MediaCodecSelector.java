package com.google.android.exoplayer;

/** Stand-in for ExoPlayer 1's MediaCodecSelector: picks the decoder for a mime type. */
public interface MediaCodecSelector {
    DecoderInfo getDecoderInfo(String mimeType, boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException;

    DecoderInfo getPassthroughDecoderInfo() throws MediaCodecUtil.DecoderQueryException;
}
