package server;

import android.os.Bundle;

// Changes the old server reports to the net core.
oneway interface ServerCallback {
    void onTokenChange(String authToken, String chatToken, String userId);
    void onBasicInfoChange(String did, String devType);
    void onServerNodeChange(in Bundle nodes);
    void onServerError(int code);
}
