package imaidl;

import imaidl.ImAidlCallback;

// The server's "im" module: link state (ImClient.stateName codes), sending, and a callback.
interface ImAidl {
    int status();
    void registerCallback(ImAidlCallback callback, int flags);
    void sendMessage(String to, String text);
}
