package com.google.android.exoplayer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/** Stand-in for ExoPlayer 1's MediaCodecUtil: looks decoders up in the platform codec list. */
public final class MediaCodecUtil {
    private static final String RAW_DECODER_NAME = "OMX.google.raw.decoder";

    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    private MediaCodecUtil() {
    }

    /** The decoder that passes audio through undecoded. */
    public static DecoderInfo getPassthroughDecoderInfo() {
        return new DecoderInfo(RAW_DECODER_NAME, false);
    }

    /** The first platform decoder for mimeType (a secure one when asked), or null. */
    public static DecoderInfo getDecoderInfo(String mimeType, boolean secure) throws DecoderQueryException {
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mimeType)) {
                        continue;
                    }
                    MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
                    if (secure && !caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) {
                        continue;
                    }
                    return new DecoderInfo(info.getName(),
                            caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback));
                }
            }
            return null;
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
    }
}
