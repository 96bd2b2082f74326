package util;

import app.sysservice.SystemPropertiesService;

/**
 * Device settings of the players. isEnabled: whether a player also asks the system for audio
 * focus (besides the in-process arbitration of AudioFocusManager); off unless the system property
 * persist.sys.player_audio_focus is true. Read once.
 */
public class PlayerSettings {
    private static PlayerSettings instance;

    private final boolean systemAudioFocus;

    private PlayerSettings() {
        systemAudioFocus = SystemPropertiesService.getBoolean("persist.sys.player_audio_focus", false);
    }

    public static synchronized PlayerSettings getInstance() {
        if (instance == null) {
            instance = new PlayerSettings();
        }
        return instance;
    }

    public boolean isEnabled() {
        return systemAudioFocus;
    }
}
