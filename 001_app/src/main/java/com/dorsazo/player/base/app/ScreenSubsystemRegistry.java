/*
 * Keeps per-screen state in a synchronized singleton: a map from screen id to subsystem objects
 * keyed by SubSystem, and a map from screen id to history stores. The main screen (id 0, or
 * ScreenManager's current id) uses the default store, while any other id gets a store named after
 * the id, created on first request and registered with StoreCommand. Subsystems must be registered
 * with putSubSystem before getSubSystem can find them.
 */
package com.dorsazo.player.base.app;

import android.util.Log;

import com.dorsazo.shell.StoreCommand;

import app.dorsazo.client.HistoryStore;

import java.util.HashMap;
import java.util.Map;

public class ScreenSubsystemRegistry {

    public enum SubSystem {
        torralixTask,
        torralixContent,
        torralixPlayManager,
        channel,
        cacheReporter,
        page,
        normalData,
        kfcAudioReporter,
        kfcManager,
        interactiveTask,
        interactiveContent,
    }

    private static volatile ScreenSubsystemRegistry instance;

    /**
     * removeScreen does not touch this map, so a store created for a screen stays cached for the
     * life of the registry.
     */
    private HashMap<Long, HistoryStore> screenCaches = new HashMap<>();
    private HashMap<Long, HashMap<SubSystem, Object>> subsystemsByScreen = new HashMap<>();

    private ScreenSubsystemRegistry() { }

    public static ScreenSubsystemRegistry getInstance() {
        if (instance == null) {
            synchronized (ScreenSubsystemRegistry.class) {
                if (instance == null) {
                    instance = new ScreenSubsystemRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Before ScreenManager has info its id is -1, so only id 0 counts as the main screen during
     * that time.
     */
    public static boolean isMainScreen(long screenId) {
        return screenId == 0 || screenId == ScreenManager.getInstance().getScreenId();
    }

    public synchronized void removeScreen(long screenId) {
        subsystemsByScreen.remove(screenId);
    }

    public synchronized HistoryStore getScreenCache(long screenId) {
        if (isMainScreen(screenId)) {
            return HistoryStore.getDefault();
        }
        HistoryStore cache = screenCaches.get(screenId);
        if (cache == null) {
            // A screen with id 42 gets a store named "42", registered with StoreCommand under the
            // same name.
            String dbName = String.valueOf(screenId);
            cache = new HistoryStore(dbName);
            StoreCommand.getInstance().addStore(dbName, cache);
            screenCaches.put(screenId, cache);
        }
        return cache;
    }

    /**
     * Throws if nothing was ever put for the screen. If the screen is known but this subsystem is
     * missing, it logs the screen's existing entries and returns null.
     */
    public synchronized Object getSubSystem(long screenId, SubSystem id) {
        HashMap<SubSystem, Object> subsystems = subsystemsByScreen.get(screenId);
        if (subsystems == null) {
            throw new RuntimeException("Can't find subsystem[" + id + "] for screen:" + screenId);
        }
        Object subsystem = subsystems.get(id);
        if (subsystem == null) {
            Log.e("ddd", "getSubSystem failed, screenId:" + screenId + ", system:" + id);
            for (Map.Entry<SubSystem, Object> entry : subsystems.entrySet()) {
                Log.e("ddd", entry.getKey() + " -> " + entry.getValue());
            }
        }
        return subsystem;
    }

    /**
     * Creates the screen's inner map on first use; putting the same id again replaces the earlier
     * object.
     */
    public synchronized void putSubSystem(long screenId, SubSystem id, Object subsystem) {
        HashMap<SubSystem, Object> subsystems = subsystemsByScreen.get(screenId);
        if (subsystems == null) {
            subsystems = new HashMap();
            subsystemsByScreen.put(screenId, subsystems);
        }
        subsystems.put(id, subsystem);
    }
}
