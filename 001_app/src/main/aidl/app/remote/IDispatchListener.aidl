package app.remote;

import com.dorsazo.data.DispatchVersion;

// Told by the server's "dispatch" module when the data versions of the main screen or of a
// sub screen change; a null sub version means that screen's versions are gone.
oneway interface IDispatchListener {
    void onVersionChanged(in DispatchVersion version);
    void onSubVersionChanged(long screenId, in DispatchVersion version);
}
