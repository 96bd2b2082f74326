/*
 * Speaks the text in the "txt" query parameter through the shared TTS client as a side effect of a
 * "tts" data query. It always answers with an empty array, and queryState returns null.
 */
package app.callnumber;

import app.data.DataSource;
import app.core.Logger2;
import app.speech.TtsSpeakClient;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;

public class TtsDataSource extends DataSource {

    public TtsDataSource() {
        super("tts");
    }

    @Override
    protected JSONArray queryState(Uri uri) {
        return null;
    }

    @Override
    protected JSONArray queryData(Uri uri) {
        String id = uri.getQueryParameter("txt");
        // A missing or empty txt returns at once, with nothing logged or spoken.
        if (TextUtils.isEmpty(id)) {
            return new JSONArray();
        }
        Logger2.info("TtsDataSource", "onRequest request:" + uri + ",txt" + id);
        TtsSpeakClient.getInstance().speak(id, "0");
        // The array carries no data; it only acknowledges the request.
        return new JSONArray();
    }
}
