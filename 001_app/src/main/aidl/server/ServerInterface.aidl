package server;

import server.ServerCallback;

// The old server's net core service (com.dorsazo.server.MService, "NetCore").
interface ServerInterface {
    String getEnvNameCn();
    String getEnvNameEn();
    String getDid();
    String getAuthToken();
    String getChatToken();
    String getServerIps(String type);
    String getUserId();
    String getUserName();
    void refreshToken();
    void registerCallback(ServerCallback callback);
}
