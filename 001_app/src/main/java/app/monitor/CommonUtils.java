/*
 * Static helpers for the monitor code: CORS header and screen_id URL rewriting, hex and MD5
 * output, file copy and read, content-type parsing, and human-readable size and duration strings.
 * The methods are independent except that hash and md5Hex render through toHex and readFile
 * delegates to readFileText. The only shared state is the precompiled screen_id pattern, and the
 * class is abstract so it cannot be instantiated directly.
 */
package app.monitor;

import android.net.Uri;
import android.text.TextUtils;

import app.core.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class CommonUtils {
    /**
     * Matches "screen_id=" followed by zero or more digits, so a bare "screen_id=" with no value
     * is also matched.
     */
    private static final Pattern SCREEN_ID_PATTERN = Pattern.compile("screen_id=\\d*");

    /**
     * Keys are compared case-insensitively, so a header stored as "access-control-allow-origin" is
     * removed before the canonical key is put with "*"; if several case variants exist, only the
     * last one the loop sees is removed.
     */
    public static void enableCors(Map headers) {
        String corsHeader = null;
        for (String header : (Set<String>) headers.keySet()) {
            if (header.equalsIgnoreCase("Access-Control-Allow-Origin")) {
                corsHeader = header;
            }
        }

        if (corsHeader != null) {
            headers.remove(corsHeader);
        }

        headers.put("Access-Control-Allow-Origin", "*");
    }

    public static void requireNotNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message + " must not be null!");
        }
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits, padding with '0':
     * 0x0A gives "0a", -1 gives "ff", and an empty array gives "".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();

        for(byte bt : bytes) {
            int value = bt & 255;
            String hex = Integer.toHexString(value);
            if(hex.length() == 1) {
                stringBuilder.append('0');
            }

            stringBuilder.append(hex);
        }

        return stringBuilder.toString();
    }

    /**
     * Returns false when the source is missing or the destination cannot be created; an existing
     * destination is overwritten from the start. Both streams are closed in finally, and an
     * IOException from a read or write still reaches the caller.
     */
    public static boolean copyFile(File sourceFile, File destFile) throws IOException {
        if (!sourceFile.exists()) {
            return false;
        } else {
            FileInputStream sourceStream = null;
            FileOutputStream destStream = null;

            boolean result;
            try {
                sourceStream = new FileInputStream(sourceFile);
                if (destFile.exists() || destFile.createNewFile()) {
                    destStream = new FileOutputStream(destFile);
                    byte[] buffer = new byte[8192];

                    while(true) {
                        int readCount = sourceStream.read(buffer);
                        if (readCount == -1) {
                            result = true;
                            break;
                        }

                        destStream.write(buffer, 0, readCount);
                    }
                } else {
                    result = false;
                }
            } finally {
                IoUtils.closeQuietly(sourceStream);
                IoUtils.closeQuietly(destStream);
            }

            return result;
        }
    }



    /**
     * Null and empty input are returned as is; otherwise every match is replaced, e.g.
     * "a?screen_id=12&b=1" with 7 becomes "a?screen_id=7&b=1".
     */
    public static String replaceScreenId(String url, long screenId) {
        if (url == null) {
            return null;
        } else {
            return url.length() == 0 ? url : SCREEN_ID_PATTERN.matcher(url).replaceAll("screen_id=" + screenId);
        }
    }

    /**
     * Picks the largest unit whose value is below 1024 of the next one, divides in float and
     * prints two decimals with a fixed locale: 1536 gives "1.50 kb". Negative values and values of
     * 1024 gb or more fall back to a plain byte count.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return String.format(Locale.CHINA, "%d bytes", bytes);
        } else if (bytes < 1024L * 1024L) {
            return String.format(Locale.CHINA, "%.2f kb", bytes / 1024f);
        } else if (bytes < 1024L * 1024L * 1024L) {
            return String.format(Locale.CHINA, "%.2f mb", bytes / 1024f / 1024f);
        } else if (bytes < 1024L * 1024L * 1024L * 1024L) {
            return String.format(Locale.CHINA, "%.2f gb", bytes / 1024f / 1024f / 1024f);
        } else {
            return String.format(Locale.CHINA, "%d bytes", bytes);
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in enumeration order, or null when the interface
     * has none.
     */
    public static String getIpv4Address(NetworkInterface networkInterface) {

        Enumeration<InetAddress> addressEnumeration = networkInterface.getInetAddresses();
        if(addressEnumeration != null) {
            while(addressEnumeration.hasMoreElements()) {
                InetAddress inetAddress = addressEnumeration.nextElement();
                if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                    return inetAddress.getHostAddress();
                }
            }
        }

        return null;
    }

    /**
     * The md5 of the string, as hex.
     */
    public static String hash(String source) {
        return md5Hex(source);
    }

    /**
     * Hashes the string's bytes in the platform default charset, so non-ASCII text hashes
     * differently under another charset; the 16-byte digest becomes 32 hex characters.
     */
    public static String md5Hex(String source) {
        byte[] md5 = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(source.getBytes());
            md5 = digest.digest();
        } catch (NoSuchAlgorithmException e) {
        }

        return toHex(md5);
    }

    /**
     * Chooses the format by magnitude: under a second "%03d ms" (5 gives "005 ms"), under a minute
     * whole seconds, then mm:ss, then hh:mm:ss, then a day count. For example 90061000 ms is 1
     * day, 1 h, 1 min, 1 s and gives "1 days, 01:01:01".
     */
    public static String formatDuration(long millis) {
        if (millis < 1000) {
            return String.format(Locale.CHINA, "%03d ms", millis);
        } else if (millis < 1000 * 60) {
            return String.format(Locale.CHINA, "%02d s", millis / 1000);
        } else if (millis < 1000 * 60 * 60) {
            long minutes = millis / (1000 * 60);
            long seconds = millis % (1000 * 60) / 1000;
            return String.format(Locale.CHINA, "%02d:%02d", minutes, seconds);
        } else {
            if (millis < 1000 * 60 * 60 * 24) {
                long hours = millis / (1000 * 60 * 60);
                long minutes = millis % (1000 * 60 * 60) / (1000 * 60);
                long secs = millis % (1000 * 60) / 1000;
                return String.format(Locale.CHINA, "%02d:%02d:%02d", hours, minutes, secs);
            } else {
                long days = millis / (1000 * 60 * 60 * 24);
                long hours = millis % (1000 * 60 * 60 * 24) / (1000 * 60 * 60);
                long minutes = millis % (1000 * 60 * 60) / (1000 * 60);
                long secs = millis % (1000 * 60) / 1000;
                return String.format(Locale.CHINA, "%d days, %02d:%02d:%02d", days, hours, minutes, secs);
            }
        }
    }

    /**
     * Returns the trimmed text after the first "charset=", so "text/html; charset=UTF-8" gives
     * "UTF-8"; any later parameters stay attached. Null, empty or charset-free input gives null.
     */
    public static String getCharset(String contentType) {
        if (!TextUtils.isEmpty(contentType) && contentType.contains("charset=")) {
            int index = contentType.indexOf("charset=");
            if (index == -1) {
                return null;
            } else {
                String charset = contentType.substring(index + "charset=".length());
                return charset.trim();
            }
        } else {
            return null;
        }
    }

    /**
     * Cuts at the first ';', so "text/html; charset=UTF-8" gives "text/html"; null or empty gives
     * null.
     */
    public static String stripParams(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        } else {
            int index = s.indexOf(';');
            return index == -1 ? s : s.substring(0, index);
        }
    }

    /**
     * Parses the text before the first '-', so "123-456" gives 123. Without a '-', substring
     * throws StringIndexOutOfBoundsException; a non-numeric prefix throws NumberFormatException.
     */
    public static long parseLeadingLong(String str) {
        return Long.valueOf(str.substring(0, str.indexOf('-')));
    }

    /**
     * The same as readFileText.
     */
    public static String readFile(String path) {
        return readFileText(path);
    }

    /**
     * Reads the whole file into memory and decodes it with the platform default charset; an open
     * or read failure is printed and returns null.
     */
    public static String readFileText(String path) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8096];

        String str;
        int read;

        try {
            FileInputStream inputStream = new FileInputStream(path);

            try {
                while((read = inputStream.read(buffer)) > 0) {
                    bos.write(buffer, 0, read);
                }

                str = new String(bos.toByteArray());
            } finally {
                IoUtils.closeQuietly(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return str;
    }

    /**
     * Keeps at most the last 20 characters: a 25-character string loses its first 5, a shorter one
     * comes back whole.
     */
    public static String lastChars(String s) {
        if(TextUtils.isEmpty(s)) {
            return null;
        } else {
            int len = s.length();
            int start = len - 20;
            if(start < 0) {
                start = 0;
            }

            return s.substring(start, len);
        }
    }

    public static String normalizeUrl(String url) {
        Uri u = Uri.parse(url);
        int port = u.getPort();
        String path;

        if (port != 80 && port != 443) {
            // No explicit port: make the default port explicit
            if (port == -1) {
                StringBuilder sb = new StringBuilder();
                sb.append(u.getScheme());
                sb.append("://");
                sb.append(u.getHost());
                sb.append(":");
                sb.append(80);
                path = u.getPath();

                if (!TextUtils.isEmpty(path)) {
                    sb.append(path);
                }

                String query = u.getQuery();
                if (!TextUtils.isEmpty(query)) {
                    sb.append('?');
                    sb.append(query);
                }

                url = sb.toString();
            }

            return url;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(u.getScheme());
            sb.append("://");
            sb.append(u.getHost());

            path = u.getPath();
            if (!TextUtils.isEmpty(path)) {
                sb.append(path);
            }

            String query = u.getQuery();
            if (!TextUtils.isEmpty(query)) {
                sb.append('?');
                sb.append(query);
            }

            return sb.toString();
        }
    }

    /**
     * Deletes each match with its digits but not the separators around it, so "a?screen_id=12&b=1"
     * becomes "a?&b=1".
     */
    public static String removeScreenId(String url) {
        if (url == null) {
            return null;
        } else {
            return url.length() == 0 ? url : (!url.contains("screen_id=") ? url : SCREEN_ID_PATTERN.matcher(url).replaceAll(""));
        }
    }
}
