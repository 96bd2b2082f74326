/*
 * createView inflates the overlay once, hooks it to screen-info, config and cache-download
 * callbacks, and lays it out; release unhooks them. Download events become text through
 * showMessage, which fades the view in or out, while applyOrientation recomputes placement and
 * visibility from config flag 3 and the server's rotation settings when either changes. The latest
 * text is stored so a layout change can show it again.
 */
package app.ui;

import app.daemon.LayoutIds;
import app.daemon.StringIds;
import app.daemon.ViewIds;

import app.data.PlayerScreenInfo;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.cache2.CacheManager2;

import app.util3.SystemUtils;

import com.dorsazo.player.base.app.PlayerConfig;
import com.dorsazo.player.base.app.ScreenManager;

import com.dorsazo.player.base.app.AppContext;

// Overlay that shows cache download progress messages, rotated for portrait screens.
public class CallNumberOverlay {
    private final ScreenManager app = ScreenManager.getInstance();
    private final PlayerConfig controller = PlayerConfig.getInstance();
    private FrameLayout.LayoutParams layoutParams;
    private Context context;
    private View rootView;
    private TextView messageView;
    private View iconView;
    /**
     * Last applied state; applyOrientation only relayouts when the newly computed values differ
     * from these.
     */
    private boolean visible;
    private boolean rotated;
    private String text;


    private ScreenManager.ScreenInfoListener connectionListener = new ScreenManager.ScreenInfoListener() {
        @Override
        public void onScreenInfoChanged(final PlayerScreenInfo info) {
            relayout();
        }
    };

    private PlayerConfig.ConfigListener modeListener = new PlayerConfig.ConfigListener() {
        @Override
        public void onConfigChanged(final int what) {
            // Only change code 3, the flag that gates visibility, triggers relayout; other codes
            // are ignored.
            switch (what) {
                case 3:
                    relayout();
                default:
                    break;
            }
        }
    };

    private void relayout() {
        applyOrientation();
    }

    private void showMessage(final String message) {
        text = message;
        // While flag 3 is off, only the text is remembered and the view is left as it is.
        if (!visible) {
            return;
        }
        // Empty or null text fades out over one second unless the view is already invisible, then
        // hideTextTask clears and hides it.
        if (TextUtils.isEmpty(message)) {
            if (rootView.getVisibility() != View.INVISIBLE) {
                rootView.setAlpha(1f);
                rootView.animate()
                        .alpha(0f)
                        .setDuration(1000)
                        .withEndAction(hideTextTask)
                        .start();
            }
        } else {
            messageView.setText(message);
            // A hidden view fades in over two seconds; a visible one just gets its text replaced.
            if (rootView.getVisibility() != View.VISIBLE) {
                rootView.setVisibility(View.VISIBLE);
                rootView.setAlpha(0f);
                rootView.animate()
                        .alpha(1f)
                        .setDuration(2000)
                        .start();
            }
        }
    }

    private final Runnable hideTextTask = new Runnable() {
        @Override
        public void run() {
            // The fade can end after release has nulled rootView, so the task stops there.
            if (rootView == null) {
                return;
            }
            messageView.setText(null);
            rootView.setVisibility(View.INVISIBLE);
        }
    };

    private CacheManager2.CacheCallback downloadListener = new CacheManager2.CacheCallback() {
        @Override
        public void onStart() {
            showMessage(context.getString(StringIds.stringRes4));
        }

        @Override
        public void onProgress(int completed, int total, int downloadId) {
            final String message = context.getString(StringIds.stringRes5, completed, total);
            showMessage(message);
        }


        @Override
        public void onPendingChanged(final int pendingItems) {
            // Each branch shows a summary and then calls showMessage(null), which starts the
            // one-second fade-out, so the summary appears only briefly.
            if (pendingItems == 0) {
                showMessage(context.getString(StringIds.stringRes7));
                showMessage(null);
            } else {
                showMessage(context.getString(StringIds.stringRes6, pendingItems));
                showMessage(null);
            }
        }
    };

    private void applyOrientation() {
        final PlayerScreenInfo event = app.getScreenInfo();
        // Rotation needs screen info, a server without supportRotate, and an orientation of 2 or
        // 4.
        boolean rotated = event != null && !event.serverInfo.supportRotate && (event.serverInfo.orientation == 2 || event.serverInfo.orientation == 4);
        final boolean visible = controller.isEnabled(3);
        // Skipping unchanged states avoids redoing layout and restarting fades on every
        // screen-info event.
        if (visible != this.visible || rotated != this.rotated) {
            this.rotated = rotated;
            this.visible = visible;

            FrameLayout.LayoutParams params = layoutParams;
            int margin = 0;

            if (rotated) {
                final Context applicationContext = AppContext.getContext();

                params.gravity = Gravity.CENTER;

                // Half the screen width less 110 dp, negated; with a 1080-pixel screen and dpToPx
                // returning 330, margin = -(540 - 330) = -210, offsetting the centered icon
                // sideways.
                margin = -(SystemUtils.getScreenWidth(applicationContext) / 2 - SystemUtils.dpToPx(110, applicationContext));

                iconView.setRotation(-90f);
            } else {
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                iconView.setRotation(0f);
            }

            // Set on both branches so returning to the unrotated layout resets the margin to 0.
            params.rightMargin = margin;

            // Re-applying the params makes the new gravity and margin take effect.
            iconView.setLayoutParams(params);
            // Replays the stored text, so turning flag 3 on shows the latest message.
            showMessage(text);
        }

    }

    public View createView() {
        // Returning the existing view keeps listeners from being registered twice.
        if (rootView != null) {
            return rootView;
        }

        rootView = View.inflate(AppContext.getContext(), LayoutIds.layoutRes3, null);
        iconView = rootView.findViewById(ViewIds.viewRes0);
        messageView = (TextView) rootView.findViewById(ViewIds.viewRes10);
        layoutParams = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        rootView.setVisibility(View.INVISIBLE);
        // The download callback formats its strings with this context.
        context = rootView.getContext();

        app.addScreenInfoListener(connectionListener);
        controller.addListener(modeListener);
        CacheManager2.getInstance().setCallback(downloadListener);

        // visible and rotated start false, so this first call lays out only if flag 3 is on or
        // rotation applies.
        applyOrientation();
        return rootView;
    }

    public void release() {
        if (rootView == null) {
            return;
        }


        rootView = null;
        // Resetting the cached flags lets the next createView re-apply layout to its fresh view.
        visible = false;
        rotated = false;

        app.removeScreenInfoListener(connectionListener);
        controller.removeListener(modeListener);
        CacheManager2.getInstance().removeCallback(downloadListener);
    }

}
