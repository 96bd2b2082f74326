package imaidl;

// Events of the server's "im" module.
oneway interface ImAidlCallback {
    void onStateChanged(int state);
    void onNewMsg(String from, String text);
}
