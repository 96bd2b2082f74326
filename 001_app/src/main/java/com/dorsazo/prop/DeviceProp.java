/*
 * Holds one device's identity strings and media capabilities, filled by position from an Object
 * array, and parses the size-limit strings into Resolution pairs when they are first asked for.
 * Each field reads its own index, and a missing index or a value of the wrong type falls back to a
 * default. The two size getters cache their result per instance, with a sentinel standing for a
 * failed parse, so each string is parsed at most once.
 */
package com.dorsazo.prop;

import androidx.annotation.Keep;

@Keep
public class DeviceProp {
    public final String manufacturer;
    public final String brand;
    public final String device;
    public final String name;
    public final String model;

    public final String version;

    public final boolean propSupportRotate;
    public final int propMediaPlayerVideoCount; //使用 MediaPlayer 解码时最多支持多少路同时解码
    public final int propMediaCodecVideoCount;
    public final boolean propMediaPlayerSupportFit;
    public final boolean propMediaCodecSupportFit;
    public final String propUsbRoots;
    public final String propExtraSdcardRoots;
    public final boolean propUseTextureForVideo;
    public final String propMediaPlayerMaxSize;
    public final String propMediaCodecMaxSize;

    /**
     * Order matters: args[0..5] are the identity strings and args[6..15] are the prop fields in
     * declaration order, so passing only six values leaves every prop at its default, e.g. both
     * video counts at 1 and both fit flags false.
     */
    public DeviceProp(final Object... args) {
        manufacturer = ofString(args, 0, null);
        brand = ofString(args, 1, null);
        device = ofString(args, 2, null);
        name = ofString(args, 3, null);
        model = ofString(args, 4, null);
        version = ofString(args, 5, null);

        propSupportRotate = ofBoolean(args, 6, false);
        propMediaPlayerVideoCount = ofInt(args, 7, 1);
        propMediaCodecVideoCount = ofInt(args, 8, 1);
        propMediaPlayerSupportFit = ofBoolean(args, 9, false);
        propMediaCodecSupportFit = ofBoolean(args, 10, false);
        propUsbRoots = ofString(args, 11, null);
        propExtraSdcardRoots = ofString(args, 12, null);
        propUseTextureForVideo = ofBoolean(args, 13, false);
        propMediaPlayerMaxSize = ofString(args, 14, null);
        propMediaCodecMaxSize = ofString(args, 15, null);
    }

    /**
     * A shorter array and a value of another type both give def, e.g. an Integer at index 6 makes
     * propSupportRotate false.
     */
    private static boolean ofBoolean(final Object[] args, final int idx, final boolean def) {
        if (idx >= args.length) {
            return def;
        }
        try {
            return (Boolean) args[idx];
        } catch (ClassCastException e) {
            return def;
        }
    }

    private static int ofInt(final Object[] args, final int idx, final int def) {
        if (idx >= args.length) {
            return def;
        }
        try {
            return (Integer) args[idx];
        } catch (ClassCastException e) {
            return def;
        }
    }

    /**
     * Unlike the two primitive readers, a null element here simply comes back as null.
     */
    private static String ofString(final Object[] args, final int idx, final String def) {
        if (idx >= args.length) {
            return def;
        }
        try {
            return (String) args[idx];
        } catch (ClassCastException e) {
            return def;
        }
    }


    /**
     * Process-wide value shared by all instances, set and read only through the two static
     * accessors below.
     */
    private static int sPropVersion = 0 ;

    public static int getPropVersion() { return sPropVersion ;  }

    public static void setPropVersion(final int version){ sPropVersion = version ; }

    public static final class Resolution {
        public final int width;
        public final int height;

        public Resolution(final int w, final int h) {
            width = w;
            height = h;
        }

        /**
         * Expects "W*H": "1920*1080" gives 1920 by 1080, while "1920x1080" (no '*') or "a*1080"
         * (NumberFormatException) gives null.
         */
        static Resolution parse(final String s) {
            if (s == null) {
                return null;
            }
            int idx = s.indexOf('*');
            if (idx == -1) {
                return null;
            }
            try {
                int w = Integer.valueOf(s.substring(0, idx));
                int h = Integer.valueOf(s.substring(idx + 1));
                return new Resolution(w, h);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    public static class SizeLimit {
        public final Resolution minSize;
        public final Resolution maxSize;

        /**
         * Expects "min;max" with each half in W*H form, e.g. "320*240;1920*1080"; if either half
         * fails to parse, the whole limit is null.
         */
        public static SizeLimit parse(final String s) {
            if (s == null) {
                return null;
            }
            int idx = s.indexOf(';');
            if (idx == -1) {
                return null;
            }
            Resolution min = Resolution.parse(s.substring(0, idx));
            if (min == null) {
                return null;
            }
            Resolution max = Resolution.parse(s.substring(idx + 1));
            if (max == null) {
                return null;
            }
            return new SizeLimit(min, max);
        }

        /**
         * Sentinel that marks a failed parse in the caches; it is never handed out, since the
         * getters turn it into null.
         */
        static final SizeLimit NONE = new SizeLimit(new Resolution(-1, -1), new Resolution(-1, -1));

        public SizeLimit(final Resolution min, final Resolution max) {
            minSize = min;
            maxSize = max;
        }
    }

    private SizeLimit mMediaCodecMaxSizeCache;
    /**
     * A null cache means not parsed yet; after the first call it holds either the parsed limit or
     * NONE, and callers get null when the prop is missing or malformed.
     */
    public synchronized SizeLimit getMediaCodecMaxSize() {
        if (mMediaCodecMaxSizeCache == null) {
            mMediaCodecMaxSizeCache = SizeLimit.parse(propMediaCodecMaxSize);
            if (mMediaCodecMaxSizeCache == null) {
                mMediaCodecMaxSizeCache = SizeLimit.NONE;
            }
        }
        return mMediaCodecMaxSizeCache == SizeLimit.NONE ? null : mMediaCodecMaxSizeCache;
    }

    private SizeLimit mMediaPlayerMaxSizeCache;
    public synchronized SizeLimit getMediaPlayerMaxSize() {
        if (mMediaPlayerMaxSizeCache == null) {
            mMediaPlayerMaxSizeCache = SizeLimit.parse(propMediaPlayerMaxSize);
            if (mMediaPlayerMaxSizeCache == null) {
                mMediaPlayerMaxSizeCache = SizeLimit.NONE;
            }
        }
        return mMediaPlayerMaxSizeCache == SizeLimit.NONE ? null : mMediaPlayerMaxSizeCache;
    }
}
