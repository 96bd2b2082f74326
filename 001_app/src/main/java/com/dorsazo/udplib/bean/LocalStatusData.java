/*
 * Mutable bean holding one screen's current playback status: screen name and ID, a numeric status
 * with its display text, a display-type code and a suggested remedy text. Values are filled in
 * through the setters after the no-argument constructor. Two instances count as equal only when
 * all six fields match.
 */
package com.dorsazo.udplib.bean;

import java.util.Objects;

/**
 * 设备当前状态
 */
public class LocalStatusData {
    private String screenName;//屏幕名称
    private long screenId;//屏幕ID
    private int status; //播放状态
    private String statusStr;
    private int type;//界面显示类型
    private String exSolution;//处理办法

    public LocalStatusData() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalStatusData that = (LocalStatusData) o;
        // Longs and ints are compared by value and the strings through Objects.equals, so two null
        // names still match; hashCode hashes the same six fields, which keeps equal objects
        // consistent in hash-based collections.
        return screenId == that.screenId && status == that.status && type == that.type && Objects.equals(screenName, that.screenName) && Objects.equals(statusStr, that.statusStr) && Objects.equals(exSolution, that.exSolution);
    }

    public String getExSolution() {
        return exSolution;
    }

    public long getScreenId() {
        return screenId;
    }

    public String getScreenName() {
        return screenName;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusStr() {
        return statusStr;
    }

    public int getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(screenName, screenId, status, statusStr, type, exSolution);
    }

    public void setExSolution(String exSolution) {
        this.exSolution = exSolution;
    }

    public void setScreenId(long screenId) {
        this.screenId = screenId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusStr(String statusStr) {
        this.statusStr = statusStr;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // The tab-separated text shows only the ID, name, status text and remedy; the status and
        // type numbers are left out, and a null string prints as "null".
        return "设备当前状态：\t" + "屏幕ID:\t" + screenId + "\t" + "屏幕名称:\t" + screenName + "\t" + "播放状态:\t" + statusStr+"\t"+"处理办法:\t"+exSolution+"\n";
    }
}
