package com.dorsazo.player.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

/**
 * DorsazoApp as the tests start it. Android binds the app's own DeamonService (process
 * ":background") to the binder its onBind returns; Robolectric needs that binder named before
 * DorsazoApp's start binds it, so it is named here, then the real start runs.
 */
public class DorsazoTestApp extends DorsazoApp {
    @Override
    public void onCreate() {
        Intent daemon = new Intent(this, DeamonService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(daemon,
                new ComponentName(this, DeamonService.class), new DeamonService().onBind(daemon));
        super.onCreate();
    }
}
