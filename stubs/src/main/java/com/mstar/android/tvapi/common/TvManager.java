// Stand-in for the MStar TV API's TvManager (vendor SDK, not served): hands out the picture and
// player managers; the player manager keeps the surface the TV picture is shown on.
package com.mstar.android.tvapi.common;

import android.view.SurfaceHolder;

public class TvManager {
    private static TvManager instance;
    private final PictureManager pictureManager = new PictureManager();
    private final PlayerManager playerManager = new PlayerManager();

    public static synchronized TvManager getInstance() {
        if (instance == null) {
            instance = new TvManager();
        }
        return instance;
    }

    public PictureManager getPictureManager() {
        return pictureManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public static class PlayerManager {
        private SurfaceHolder display;

        public void setDisplay(SurfaceHolder holder) {
            display = holder;
        }

        public boolean destoryDisplay(SurfaceHolder holder) {
            if (display == null || display != holder) {
                return false;
            }
            display = null;
            return true;
        }

        public SurfaceHolder getDisplay() {
            return display;
        }
    }
}
