package remote;

import remote.DebugCallback;

// The server app's "debug" module (IDorsazoService.getBinder("debug")): stalls and ANRs that
// clients report, their main threads' last heartbeat, and a callback per client.
interface DebugService {
    void reportEvent(String type, in Map extras);
    void reportAliveTime(long time);
    void registerCallback(DebugCallback callback, int flags);
}
