package app.remote;

import app.remote.IDispatchListener;
import com.dorsazo.data.DispatchVersion;

// The server's "dispatch" module (looked up through IDorsazoService.getBinder("dispatch")): the
// data versions per screen, and listeners told of their changes. Servers from 20014900 take
// flags with the listener (2: also report sub screens) and answer getSubVersions.
interface IDispatchModule {
    void addListener(IDispatchListener listener);
    void addListenerWithFlags(IDispatchListener listener, int flags);
    DispatchVersion getVersion();
    List<DispatchVersion> getSubVersions();
}
