/*
 * Bound service that hands clients a PlayerKeeper binder and starts ScreenKeeper observation when
 * it is created.
 */
package com.dorsazo.player.app;

import app.channel.PlayerKeeper;

import app.screen.ScreenKeeper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DeamonService extends Service {
    /**
     * Static, so every binding in the process gets the binder of this same keeper, and its crash
     * callbacks do nothing.
     */
    private static PlayerKeeper keeper = new PlayerKeeper() {
        @Override
        protected void onJvmCrash(long id, String tag) {
        }

        @Override
        protected void onNativeCrash(long id) {
        }
    };

    private ScreenKeeper screenKeeper = new ScreenKeeper();

    @Override
    public IBinder onBind(Intent intent) {
        return keeper.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        screenKeeper.startObserving();
    }
}
