package aidl;

import aidl.IModuleCallback;
import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.DnsInfo;
import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.FatalError;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.NetCoreConfig;
import com.dorsazo.data.TimeSyncInfo;
import com.dorsazo.data.Token;
import com.dorsazo.data.UserInfo;

// The server's "netcore" module (RemoteNetCore): the client's identity, lookup, token, time, dns
// and certificates the server keeps, and the api events it counts.
interface IModule {
    void registerCallback(IModuleCallback callback, int flags);
    EnvInfo getEnvInfo();
    Lookup getLookup();
    ClientInfo getClientInfo();
    UserInfo getUserInfo();
    Token getToken();
    void refreshToken();
    TimeSyncInfo getTimeSyncInfo();
    NetCoreConfig getConfig();
    FatalError getState();
    List<String> getDnsServers();
    DnsInfo lookupDomain(String domain);
    void cacheDnsInfo(in DnsInfo info);
    List<String> getCaCertNames();
    byte[] getCaCert(String name);
    boolean isBlocked(String method);
    boolean isMethodBlocked(String method);
    void reportEvent(String method, int type, int code, int subCode, int cost, String extra);
}
