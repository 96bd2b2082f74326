package app.queue;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The login fields of one queue report request: the request JSON (shop and cashier), the app id,
 * the time in seconds and the signature over them made with the app key.
 */
public class DataHelper {
    private final String req;
    private final String appId;
    private final long timestamp;
    private final String sig;

    private DataHelper(String req, String appId, long timestamp, String sig) {
        this.req = req;
        this.appId = appId;
        this.timestamp = timestamp;
        this.sig = sig;
    }

    public static DataHelper createLoginInfo(long shopId, long cashierId, String appId, String appKey) {
        JSONObject req = new JSONObject();
        try {
            req.put("shop_id", shopId).put("cashier_id", cashierId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        long ts = System.currentTimeMillis() / 1000;
        return new DataHelper(req.toString(), appId, ts, sign(appId, appKey, req.toString(), ts));
    }

    /**
     * md5 (lower-case hex) of the form fields in name order followed by the app key:
     * "appid=..&fmt=JSON&req=..&ts=..&v=2.0&appkey=..".
     */
    static String sign(String appId, String appKey, String req, long ts) {
        String text = "appid=" + appId + "&fmt=JSON&req=" + req + "&ts=" + ts + "&v=2.0&appkey=" + appKey;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getReq() {
        return req;
    }

    public String getAppId() {
        return appId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSig() {
        return sig;
    }
}
