package com.dorsazo.player.base.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The in-process audio focus of the players: who plays and who is faded out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioFocusManagerTest {

    /** A player's volume control, keeping the last volume applied. */
    private static class Player extends AudioFocusManager.AudioFocusHandler {
        float volume = 1f;

        @Override
        protected void applyVolume(float volume) {
            this.volume = volume;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void aTransientOwnerMutesEveryPlayerWithFullFocus() {
        initApp(false);
        Player first = new Player();
        Player second = new Player();
        Player announcement = new Player();
        first.acquireFocus();
        second.acquireFocus();

        announcement.requestFocusWithListener(true);
        idle();
        assertEquals(0f, first.volume, 0f);
        assertEquals(0f, second.volume, 0f);

        announcement.releaseFocus();
        idle();
        assertEquals(1f, first.volume, 0f);
        assertEquals(1f, second.volume, 0f);
        first.releaseFocus();
        second.releaseFocus();
    }
}
