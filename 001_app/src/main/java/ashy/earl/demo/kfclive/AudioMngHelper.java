package ashy.earl.demo.kfclive;

import android.content.Context;
import android.media.AudioManager;

import com.dorsazo.player.base.app.AppContext;

/**
 * The music stream's volume on a 0-100 scale: reads round to the nearest percent of the stream's
 * maximum, and a percentage is set as the nearest stream step.
 */
public class AudioMngHelper {
    private final AudioManager audioManager =
            (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);

    public int get100CurrentVolume() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (max <= 0) return 0;
        return Math.round(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max);
    }

    public void setVolume100Step(int volume100) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int percent = Math.max(0, Math.min(100, volume100));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(percent * max / 100f), 0);
    }
}
