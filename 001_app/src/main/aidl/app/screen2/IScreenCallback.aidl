package app.screen2;

// Changes of the server's screen data; values travel as JSON (ScreenInfo, a list of OnOffs,
// ResponseStatus, ConfigInfo).
oneway interface IScreenCallback {
    void onScreenInfoChanged(String info, String str);
    void onOnOffsChanged(String onOffs);
    void onFetchStateChanged(String state);
    void onConfigChanged(String config);
    void onConfigExtraInfo(String key, String info);
}
