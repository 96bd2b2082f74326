package helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signing of the call-number request parameters.
 */
public final class DataHelper {
    private DataHelper() {
    }

    /**
     * md5 (lower-case hex) of the parameters as "name=value" joined by "&amp;" in name order, e.g.
     * md5("store_id=12").
     */
    public static String sign(Map params) {
        StringBuilder text = new StringBuilder();
        for (Object o : new TreeMap<Object, Object>(params).entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
