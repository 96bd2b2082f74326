package app.report;

/**
 * One face the camera identified, as reported: the user it matched (if any), age, gender, the
 * face token and the snapshot url.
 */
public class FaceRecord {
    public String userId;
    public int age;
    public String gender;
    public String faceToken;
    public String iconUrl;

    @Override
    public String toString() {
        return "FaceRecord{userId=" + userId + ", age=" + age + ", gender=" + gender + ", faceToken=" + faceToken
                + ", iconUrl=" + iconUrl + '}';
    }
}
