package app.nsd;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/**
 * An NSD registration listener with empty bodies, for listeners that want only some callbacks.
 */
public class RegistrationListenerAdapter implements NsdManager.RegistrationListener {
    @Override
    public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
    }

    @Override
    public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
    }

    @Override
    public void onServiceRegistered(NsdServiceInfo serviceInfo) {
    }

    @Override
    public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
    }
}
