package app.report;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Reports what the face camera saw through ReportManager: the face module's status code, each
 * identified track and the newly seen faces.
 */
public class FaceReporter {
    private static FaceReporter instance;

    private FaceReporter() {
    }

    public static synchronized FaceReporter getInstance() {
        if (instance == null) {
            instance = new FaceReporter();
        }
        return instance;
    }

    /** {"status": code} under "face_status". */
    public void reportStatusCode(int code) {
        try {
            ReportManager.getInstance().report("face_status", new JSONObject().put("status", code).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** One identified track under "face_track". */
    public void reportTrack(FaceRecord record) {
        try {
            ReportManager.getInstance().report("face_track", toJson(record).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** {"faces": [...]} under "face_records". */
    public void reportFaces(List<FaceRecord> records) {
        try {
            JSONArray array = new JSONArray();
            for (FaceRecord record : records) {
                array.put(toJson(record));
            }
            ReportManager.getInstance().report("face_records", new JSONObject().put("faces", array).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static JSONObject toJson(FaceRecord record) throws JSONException {
        return new JSONObject()
                .put("user_id", record.userId)
                .put("age", record.age)
                .put("gender", record.gender)
                .put("face_token", record.faceToken)
                .put("icon_url", record.iconUrl);
    }
}
