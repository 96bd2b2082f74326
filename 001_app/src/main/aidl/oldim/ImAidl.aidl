package oldim;

import oldim.ImAidlCallback;

// The old server's im service (com.dorsazo.server.im.ImService).
interface ImAidl {
    void registerCallback(ImAidlCallback callback);
    void sendMessage(String to, String content);
    String getUserId();
}
