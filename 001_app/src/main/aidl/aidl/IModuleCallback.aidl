package aidl;

import com.dorsazo.data.FatalError;

// Events of the server's "netcore" module: flags of the data that changed (NetCore.dataChanged
// bits), and the state of the server's link.
oneway interface IModuleCallback {
    void onChanged(int flags);
    void onFatalError(in FatalError error);
}
