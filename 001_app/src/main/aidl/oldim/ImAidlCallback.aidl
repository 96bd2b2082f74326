package oldim;

// Events of the old server's im service; status is a name ("logined", "connecting", ...).
oneway interface ImAidlCallback {
    void onStatusChanged(String userId, String status);
    void onMsgReceived(String from, String content);
}
