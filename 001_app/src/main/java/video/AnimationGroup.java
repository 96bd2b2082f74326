package video;

import android.os.Build;
import android.webkit.WebResourceResponse;

import app.monitor.LoggingFileInputStream;
import app.resource.ResourceInfo;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a web section's requests for cached resources with the full response the server gave:
 * status 200 and the headers stored with the resource. Enabled where the web view takes a status
 * and headers with a response (Android 5.0 and later); elsewhere SectionItem answers with the file
 * alone.
 */
public class AnimationGroup {
    private static AnimationGroup instance;

    public static synchronized AnimationGroup getInstance() {
        if (instance == null) {
            instance = new AnimationGroup();
        }
        return instance;
    }

    public boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public WebResourceResponse createResponse(ResourceInfo resource) throws FileNotFoundException {
        Map<String, String> headers = new HashMap<>();
        if (resource.headers != null && !resource.headers.isEmpty()) {
            try {
                JSONObject json = new JSONObject(resource.headers);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    headers.put(name, json.optString(name));
                }
            } catch (JSONException e) {
                // Headers that don't parse are left out; the body is still served.
            }
        }
        return new WebResourceResponse(resource.mimeType, resource.encoding, 200, "OK", headers,
                new LoggingFileInputStream(resource.path));
    }
}
