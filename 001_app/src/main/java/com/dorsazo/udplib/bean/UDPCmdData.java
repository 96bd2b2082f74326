/*
 * Serializable bean carrying the fields of one UDP command: the command string and type, an app
 * package name and version, a live-stream RTMP address, a status, a music volume, the current
 * time-section ID, and the screen and shop identity. It is filled in through setters after the
 * no-argument constructor. sectionId starts at -1, so an object never given a section reads as
 * having none. Equality and hashing use all eleven fields.
 */
package com.dorsazo.udplib.bean;

import java.io.Serializable;
import java.util.Objects;

/**
 * UDP指令
 */
public class UDPCmdData implements Serializable {
    private String cmd;//命令
    private int type; //类型
    private String packageName;//App包名
    private int version;//App版本号
    private String rtmpUrl;//直播流地址
    private int status;//状态
    private int musicVolume;//播放音量
    private long sectionId = -1;//当前时段是-1没有时段id
    private long screenId;//屏幕ID
    private String shopName; //店铺名称
    private long shopId;//店铺ID

    public UDPCmdData() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UDPCmdData that = (UDPCmdData) o;
        // Primitive fields are compared with == first and the four strings last via
        // Objects.equals, which treats two nulls as equal; adding or removing a field here means
        // changing hashCode in step.
        return type == that.type && version == that.version && status == that.status && musicVolume == that.musicVolume && sectionId == that.sectionId && screenId == that.screenId && shopId == that.shopId && Objects.equals(cmd, that.cmd) && Objects.equals(packageName, that.packageName) && Objects.equals(rtmpUrl, that.rtmpUrl) && Objects.equals(shopName, that.shopName);
    }

    public String getCmd() {
        return cmd;
    }

    public int getMusicVolume() {
        return musicVolume;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getRtmpUrl() {
        return rtmpUrl;
    }

    public long getScreenId() {
        return screenId;
    }

    public long getSectionId() {
        return sectionId;
    }

    public long getShopId() {
        return shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so equal commands give equal hash
        // codes; the argument order differs from equals, which does not affect that consistency.
        return Objects.hash(type, cmd, packageName, version, rtmpUrl, status, musicVolume, sectionId, screenId, shopName, shopId);
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setMusicVolume(int musicVolume) {
        this.musicVolume = musicVolume;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setRtmpUrl(String rtmpUrl) {
        this.rtmpUrl = rtmpUrl;
    }

    public void setScreenId(long screenId) {
        this.screenId = screenId;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }

    public void setShopId(long shopId) {
        this.shopId = shopId;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Only cmd, packageName, version, rtmpUrl, sectionId and screenId are printed; type,
        // status, musicVolume and the shop fields are omitted, so two different commands can print
        // the same text.
        return "UDPCmdData{" +
                "cmd='" + cmd + '\'' +
                ", packageName='" + packageName + '\'' +
                ", version=" + version +
                ", rtmpUrl='" + rtmpUrl + '\'' +
                ", sectionId=" + sectionId +
                ", screenId=" + screenId +
                '}';
    }
}
