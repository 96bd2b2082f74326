/*
 * Mutable holder for nine values: five strings that start empty, a screen-content string that
 * starts null, and a play time, page id and timestamp that start at zero. Callers fill it through
 * the setters. equals, hashCode and toString each cover all nine fields, so two instances are
 * equal only when every field matches.
 */
package ashy.earl.demo.danmaku.bean;

import java.util.Objects;

public class HlsStartData {
    private String nametext = "";
    private String iconUrl = "";
    private String wxName = "";
    private String hlsQrUrl = "";
    private String sceneType = "";
    private long playTime = 0;
    /**
     * Not initialised, so it starts at 0 like the explicitly zeroed longs.
     */
    private int page_id;
    /**
     * Unlike the other strings this one starts null, so toString prints "null" for it until a
     * setter runs. equals still works, because it compares this field with Objects.equals.
     */
    private String screenContent;
    private long timestamp = 0;

    public HlsStartData() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The getClass check above keeps subclasses unequal. Below, primitives are compared with
        // == and strings with Objects.equals, so strings that a setter made null compare without
        // throwing.
        HlsStartData that = (HlsStartData) o;
        return playTime == that.playTime && page_id == that.page_id && timestamp == that.timestamp && Objects.equals(nametext, that.nametext) && Objects.equals(iconUrl, that.iconUrl) && Objects.equals(wxName, that.wxName) && Objects.equals(hlsQrUrl, that.hlsQrUrl) && Objects.equals(sceneType, that.sceneType) && Objects.equals(screenContent, that.screenContent);
    }

    /**
     * Mixes the same nine fields as equals, so equal instances always share a hash code. Changing
     * any field with a setter changes the hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(nametext, iconUrl, wxName, hlsQrUrl, sceneType, playTime, page_id, screenContent, timestamp);
    }

    public String getHlsQrUrl() {
        return hlsQrUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getNametext() {
        return nametext;
    }

    public int getPage_id() {
        return page_id;
    }

    public long getPlayTime() {
        return playTime;
    }

    public String getSceneType() {
        return sceneType;
    }

    public String getScreenContent() {
        return screenContent;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getWxName() {
        return wxName;
    }

    public void setHlsQrUrl(String hlsQrUrl) {
        this.hlsQrUrl = hlsQrUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setNametext(String nametext) {
        this.nametext = nametext;
    }

    public void setPage_id(int page_id) {
        this.page_id = page_id;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public void setScreenContent(String screenContent) {
        this.screenContent = screenContent;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setWxName(String wxName) {
        this.wxName = wxName;
    }

    @Override
    public String toString() {
        return "HlsStartData{" +
                "nametext='" + nametext + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", wxName='" + wxName + '\'' +
                ", hlsQrUrl='" + hlsQrUrl + '\'' +
                ", sceneType='" + sceneType + '\'' +
                ", playTime=" + playTime +
                ", page_id=" + page_id +
                ", screenContent='" + screenContent + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
