package app.core;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import com.dorsazo.player.base.app.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;

/**
 * String, file-text and thread helpers. Callers name the same helper differently: the main-thread
 * check is also called checkThread, assertMainThread, ensureMainThread, init, ensureInit, checkInit
 * and prepare; null-safe equality is also isEqual, areEqual, equal and equalsSafe.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** Throws unless called on the main thread. */
    public static void checkMainThread() {
        ThreadUtils.checkMainThread();
    }

    public static void checkThread() { checkMainThread(); }
    public static void assertMainThread() { checkMainThread(); }
    public static void ensureMainThread() { checkMainThread(); }
    public static void init() { checkMainThread(); }
    public static void ensureInit() { checkMainThread(); }
    public static void checkInit() { checkMainThread(); }
    public static void prepare() { checkMainThread(); }

    /** Throws when called on the main thread, e.g. before a blocking wait. */
    public static void assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("must not be called on the main thread");
        }
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isEqual(Object a, Object b) { return Objects.equals(a, b); }
    public static boolean areEqual(Object a, Object b) { return Objects.equals(a, b); }
    public static boolean equal(Object a, Object b) { return Objects.equals(a, b); }
    public static boolean equalsSafe(Object a, Object b) { return Objects.equals(a, b); }

    /** Binary steps: 1536 gives "1.50 kb", 3145728 gives "3.00 mb". */
    public static String formatSize(long bytes) {
        if (bytes < 1024L) {
            return String.format(Locale.CHINA, "%d bytes", bytes);
        } else if (bytes < 1024L * 1024L) {
            return String.format(Locale.CHINA, "%.2f kb", bytes / 1024f);
        } else if (bytes < 1024L * 1024L * 1024L) {
            return String.format(Locale.CHINA, "%.2f mb", bytes / 1024f / 1024f);
        } else {
            return String.format(Locale.CHINA, "%.2f gb", bytes / 1024f / 1024f / 1024f);
        }
    }

    public static String formatBytes(long bytes) { return formatSize(bytes); }

    /** The whole file as UTF-8 text, or null when it can't be read. */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static String readText(String path) { return readFile(path); }

    /**
     * Replaces the file with the text as UTF-8, creating its folder if needed; false when it can't
     * be written.
     */
    public static boolean writeFile(String path, String text) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeText(String path, String text) { return writeFile(path, text); }

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String digest(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A short file name for a URL: the digest of the URL, so each URL maps to one file. */
    public static String toFileName(String url) {
        return digest(url);
    }

    public static String fileNameOf(String url) { return toFileName(url); }

    /** The device id derived from a MAC address: its hex digits, lower case, without separators. */
    public static String toDeviceId(String mac) {
        return mac.replace(":", "").replace("-", "").toLowerCase(Locale.US);
    }

    /** Text without a leading byte-order mark and surrounding white space; null stays null. */
    public static String normalize(String text) {
        if (text == null) return null;
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        return text.trim();
    }

    /** The name of this process, e.g. "com.dorsazo.player:web". */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        String cmdline = readFile("/proc/self/cmdline");
        if (cmdline == null) return null;
        int end = cmdline.indexOf('\0');
        return (end >= 0 ? cmdline.substring(0, end) : cmdline).trim();
    }

    public static String processName() { return getProcessName(); }

    public static String packageName() {
        return AppContext.getPackageName();
    }
}
