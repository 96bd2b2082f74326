/*
 * Mutable holder for a text, a scene type, an image URL, a background index and a timestamp,
 * filled through setters after the no-argument constructor, which leaves the strings null and the
 * numbers zero. Equality and hashing cover all five fields.
 */
package ashy.earl.demo.danmaku.bean;

import java.util.Objects;

public class HlsAddData {

    private int bgIndex;
    private String danmakutext;
    private String sceneType;
    private String imgurl;
    private long timestamp;
    public HlsAddData() {
    }

    /**
     * Uses getClass rather than instanceof, so an instance of a subclass never equals an instance
     * of this class. Objects.equals lets the null strings left by the constructor compare equal to
     * each other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HlsAddData that = (HlsAddData) o;
        return bgIndex == that.bgIndex && timestamp == that.timestamp && Objects.equals(danmakutext, that.danmakutext) && Objects.equals(sceneType, that.sceneType) && Objects.equals(imgurl, that.imgurl);
    }

    /**
     * Hashes the same five fields that equals compares, which keeps the equals and hashCode
     * contract. Calling a setter after the object is stored in a hash-based collection changes its
     * hash, so it can no longer be found there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(danmakutext, sceneType, imgurl, bgIndex, timestamp);
    }

    public int getBgIndex() {
        return bgIndex;
    }

    public String getDanmakutext() {
        return danmakutext;
    }

    public String getImgurl() {
        return imgurl;
    }

    public String getSceneType() {
        return sceneType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setBgIndex(int bgIndex) {
        this.bgIndex = bgIndex;
    }

    public void setDanmakutext(String danmakutext) {
        this.danmakutext = danmakutext;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "HlsAddData{" +
                "danmakutext='" + danmakutext + '\'' +
                ", sceneType='" + sceneType + '\'' +
                ", imgurl='" + imgurl + '\'' +
                ", bgIndex=" + bgIndex +
                ", timestamp=" + timestamp +
                '}';
    }
}
