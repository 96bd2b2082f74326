/*
 * Keys naming each diagnostic check, such as WAN, LAN, screen, API, camera, config and data
 * update, plus the call, menu and top-bar type tags.
 */
package com.dorsazo.reportdata.data;

public class Debug {
    public static String DEBUG_NET_WAN = "debug.wan";   // 外网检查
    public static String DEBUG_NET_LAN = "debug.lan";   // 内网检查
    public static String DEBUG_SCREEN = "debug.screen";   // 屏幕检查
    public static String DEBUG_NET_API = "debug.api";   // api检查
    public static String DEBUG_HK_CAMERA = "debug.hk.camera";   // 海康摄像头检查
    public static String DEBUG_DATA_UPDATE = "debug.date.update";   // 数据更新记录
    public static String DEBUG_TYPE_CALL = "call";   // 外部调用
    public static String DEBUG_CONFIG = "debug.config";    // 配置项检查
    public static String DEBUG_TYPE_MENU = "menu";   // 菜单栏检查
    public static String DEBUG_TYPE_TOPMENU = "topmenu";   // 顶部栏检查
}
