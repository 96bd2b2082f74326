/*
 * Defines the error codes that playback reports, each PlayError carrying a type, a message, an
 * optional extra object and two flag bits, retryable and skippable. Errors are normally made
 * through the Builder, which seeds the flags from the type. setSkippable and its aliases can then
 * change the skippable bit. typeName turns a code into the short label that toString prints.
 */
package ashy.earl.player;

public class PlayError {
    public static final int TYPE_NOT_CACHED = 1;
    public static final int TYPE_PLAY_ATTR_ERROR = 2;
    public static final int TYPE_STOP_PLAY_NO_NET = 3;

    public static final int TYPE_HK_CAMERA_ERROR = 20;
    public static final int TYPE_VIDEO_EMPTY_URL = 31;
    public static final int TYPE_VIDEO_PLAY_ERROR = 32;

    public static final int TYPE_PAGE_ERROR = 100;
    public static final int TYPE_WEB_LOAD_FAILED = 50;
    public static final int TYPE_WEB_LOAD_TIMEOUT = 51;

    public static final int TYPE_NEED_CLOSE = 300;
    public static final int TYPE_NEED_SKIP = 200;


    /**
     * Bit masks packed into the flags field. isRetryable and isSkippable each test one bit, so
     * both can hold at once, e.g. flags 0x03.
     */
    private static final int F_SKIPPABLE = 0x01;
    private static final int F_RETRYABLE = 0x02;


    public final int type;
    public final String message;
    public final Object extra;
    private final int flags;

    /**
     * Stores the flags exactly as given, skipping the per-type defaults that Builder's constructor
     * applies.
     */
    public PlayError(int type, String message, Object extra, int flags) {
        this.type = type;
        this.message = message;
        this.extra = extra;
        this.flags = flags;
    }

    /**
     * Shortcut for TYPE_PLAY_ATTR_ERROR with its message already set. That type has no case in
     * Builder's switch, so its flags start at zero.
     */
    public static PlayError.Builder withMessage(String message) {
        return new PlayError.Builder(TYPE_PLAY_ATTR_ERROR).setMessage(message);
    }

    public static PlayError.Builder ofType(int type) {
        return new PlayError.Builder(type);
    }

    public static PlayError.Builder newBuilder(int type) {
        return ofType(type);
    }

    /**
     * Maps a type code to the label used by toString. Values without a case fall to the default,
     * e.g. 7 gives "unknow-7".
     */
    public static String typeName(int type) {

        switch (type) {
            case TYPE_NOT_CACHED:
                return "not-cached";

            case TYPE_PLAY_ATTR_ERROR:
                return "play-attr-error";

            case TYPE_STOP_PLAY_NO_NET:
                return "stop-play-no-net";

            case TYPE_HK_CAMERA_ERROR:
                return "hk-camera-error";

            case TYPE_VIDEO_EMPTY_URL:
                return "video-empty-url";

            case TYPE_VIDEO_PLAY_ERROR:
                return "video-play-error";

            case TYPE_PAGE_ERROR:
                return "page-error";

            case TYPE_WEB_LOAD_FAILED:
                return "web-load-failed";

            case TYPE_WEB_LOAD_TIMEOUT:
                return "web-load-timeout";

            case TYPE_NEED_CLOSE:
                return "need-close";

            case TYPE_NEED_SKIP:
                return "need-skip";

            default:
                return "unknow-" + type;
        }
    }

    public boolean isRetryable() {
        return (flags & F_RETRYABLE) != 0;
    }

    public boolean isSkippable() {
        return (flags & F_SKIPPABLE) != 0;
    }

    @Override
    public String toString() {
        return "{" +
                "type:" + typeName(type) +
                ", msg:" + message +
                "}";
    }

    /**
     * Collects message, extra and flags before build() copies them into an immutable PlayError.
     * The type is fixed once the Builder is constructed.
     */
    public static class Builder {
        private final int type;
        private String message = "";
        private Object extra;
        private int flags = 0;

        /**
         * Seeds flags from the type. TYPE_NOT_CACHED becomes retryable, and video-play, web-load,
         * web-timeout, page and camera errors become skippable. Every other type starts with no
         * bits set. No Builder setter touches F_RETRYABLE, so through the Builder only
         * TYPE_NOT_CACHED is retryable.
         */
        public Builder(int type) {
            this.type = type;
            switch (type) {
                case TYPE_NOT_CACHED:
                    flags |= F_RETRYABLE;
                    break;
                case TYPE_VIDEO_PLAY_ERROR:
                case TYPE_WEB_LOAD_FAILED:
                case TYPE_WEB_LOAD_TIMEOUT:
                case TYPE_PAGE_ERROR:
                case TYPE_HK_CAMERA_ERROR:
                    flags |= F_SKIPPABLE;
                    break;
                default:
                    break;
            }
        }

        public PlayError build() {
            return new PlayError(type, message, extra, flags);
        }

        public Builder setExtra(Object extra) {
            this.extra = extra;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * withExtra, withData and cause all write the single extra field, so whichever of them
         * runs last wins.
         */
        public Builder withExtra(Object extra) {
            return setExtra(extra);
        }

        public Builder withData(Object data) {
            return setExtra(data);
        }

        public Builder cause(Throwable cause) {
            return setExtra(cause);
        }

        public Builder withMessage(String message) {
            return setMessage(message);
        }

        public Builder message(String message) {
            return setMessage(message);
        }

        /**
         * Like withRecoverable, this changes only the skippable bit and leaves the retryable bit
         * as the constructor set it.
         */
        public Builder withFlags(boolean skippable) {
            return setSkippable(skippable);
        }

        public Builder withRecoverable(boolean skippable) {
            return setSkippable(skippable);
        }

        /**
         * Sets or clears only F_SKIPPABLE. For example, a TYPE_NOT_CACHED builder (0x02) given
         * setSkippable(true) ends with 0x03, and setSkippable(false) on it keeps 0x02.
         */
        public Builder setSkippable(boolean skippable) {
            if (skippable) {
                flags |= F_SKIPPABLE;
            } else {
                flags &= ~F_SKIPPABLE;
            }
            return this;
        }
    }
}
