/*
 * Keeps a TextView showing "ID:" plus the current server id, shown or hidden by config flag 4.
 * attach registers for config and screen-info changes and draws at once, every change redraws, and
 * detach drops the view and unregisters both listeners.
 */
package app.ui;

import app.data.PlayerScreenInfo;

import android.view.View;
import android.widget.TextView;

import com.dorsazo.player.base.app.PlayerConfig;
import com.dorsazo.player.base.app.ScreenManager;

public class CallNumberLabel {
    private final PlayerConfig appController = PlayerConfig.getInstance();
    private TextView label;

    private final PlayerConfig.ConfigListener playbackListener = new PlayerConfig.ConfigListener() {
        @Override
        public void onConfigChanged(final int what) {
            updateText();
        }
    };

    private final ScreenManager.ScreenInfoListener statusListener = new ScreenManager.ScreenInfoListener() {
        @Override
        public void onScreenInfoChanged(final PlayerScreenInfo screenInfo) {
            updateText();
        }
    };

    /**
     * Does nothing with no label or no screen info yet; INVISIBLE rather than GONE keeps the
     * label's layout space.
     */
    private void updateText() {
        if (label == null) {
            return;
        }
        final PlayerScreenInfo state = ScreenManager.getInstance().getScreenInfo();
        if (state == null) {
            return;
        }
        if (appController.isEnabled(4)) {
            label.setVisibility(View.VISIBLE);
        } else {
            label.setVisibility(View.INVISIBLE);
        }
        label.setText("ID:" + state.serverInfo.id);
    }

    public void attach(final TextView label) {
        // Listeners are registered only when no label is held, so attaching another view swaps the
        // target without registering twice.
        if (this.label == null) {
            appController.addListener(playbackListener);
            ScreenManager.getInstance().addScreenInfoListener(statusListener);
        }

        this.label = label;

        updateText();
    }

    public void detach() {
        label = null;

        appController.removeListener(playbackListener);
        ScreenManager.getInstance().removeScreenInfoListener(statusListener);
    }

}
