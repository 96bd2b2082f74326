package util;

/**
 * MIME type helpers.
 */
public final class Mimes {
    private Mimes() {
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }
}
