/*
 * Wraps a JSON array read from an input stream as a danmaku data source. The constructor reads the
 * stream to a string and parses it at once, data() returns the parsed array, and release() closes
 * the stream and drops both references, after which data() returns null.
 */
package app.danmaku.source;

import android.text.TextUtils;

import danmaku.util.StreamUtils;

import java.io.InputStream;

import master.flame.danmaku.danmaku.parser.IDataSource;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonDanmakuParser implements IDataSource<JSONArray> {
    private InputStream inputStream;

    private JSONArray jsonArray;

    public JsonDanmakuParser(InputStream in) throws JSONException {
        parse(in);
    }

    private void parse(InputStream in) throws JSONException {
        // A null stream is rejected with a NullPointerException before anything is stored.
        if (in == null) {
            throw new NullPointerException("input stream cannot be null!");
        }

        inputStream = in;

        String s = StreamUtils.readString(in);

        parseJson(s);
    }

    private void parseJson(String s) throws JSONException {
        // A null or empty string leaves jsonArray null, so data() returns null instead of an empty
        // array; malformed text throws JSONException out of the constructor.
        if (!TextUtils.isEmpty(s)) {
            jsonArray = new JSONArray(s);
        }
    }

    @Override
    public JSONArray data() {
        return jsonArray;
    }

    @Override
    public void release() {
        StreamUtils.closeQuietly(inputStream);
        inputStream = null;
        jsonArray = null;
    }
}
