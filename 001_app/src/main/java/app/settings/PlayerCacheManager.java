package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorsazo.player.base.app.AppContext;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player's own settings ("player_full_screen", ...), kept in the shared preferences
 * "player_settings"; listeners hear of every change.
 */
public class PlayerCacheManager {
    public interface Callback {
        void onSettingUpdate();
    }

    public static class Settings {
        private final SharedPreferences prefs;
        private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
        private final SharedPreferences.OnSharedPreferenceChangeListener changeListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                        for (Callback callback : callbacks) {
                            callback.onSettingUpdate();
                        }
                    }
                };

        Settings(SharedPreferences prefs) {
            this.prefs = prefs;
            // The preferences hold the listener weakly; this object keeps it.
            prefs.registerOnSharedPreferenceChangeListener(changeListener);
        }

        public boolean getBoolean(String key, boolean defValue) {
            return prefs.getBoolean(key, defValue);
        }

        public void addListener(Callback callback) {
            callbacks.add(callback);
        }

        public void removeListener(Callback callback) {
            callbacks.remove(callback);
        }
    }

    private static Settings settings;

    public static synchronized Settings getSettings() {
        if (settings == null) {
            settings = new Settings(AppContext.getContext()
                    .getSharedPreferences("player_settings", Context.MODE_PRIVATE));
        }
        return settings;
    }
}
