package app.cache.zip;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import zipcache.ZipCacheManager;

/**
 * Shows the state of an offline package import (ZipCacheManager) in the player's status
 * container: a line at the bottom while an import runs, hidden when none does or it is done.
 */
public class CacheZipHelper {
    private static CacheZipHelper instance;

    private FrameLayout container;
    private TextView statusView;

    private final ZipCacheManager.ImportListener importListener = new ZipCacheManager.ImportListener() {
        @Override
        public void onImportChanged(PlayerCacheManager status) {
            show(status);
        }
    };

    public static synchronized CacheZipHelper getInstance() {
        if (instance == null) {
            instance = new CacheZipHelper();
        }
        return instance;
    }

    public void attach(FrameLayout container) {
        if (this.container == container) {
            return;
        }
        if (this.container != null) {
            detach(this.container);
        }
        this.container = container;
        statusView = new TextView(container.getContext());
        statusView.setTextColor(Color.WHITE);
        statusView.setBackgroundColor(0x99000000);
        statusView.setVisibility(View.GONE);
        container.addView(statusView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        ZipCacheManager.getInstance().addListener(importListener);
    }

    public void detach(FrameLayout container) {
        if (this.container != container || container == null) {
            return;
        }
        ZipCacheManager.getInstance().removeListener(importListener);
        container.removeView(statusView);
        statusView = null;
        this.container = null;
    }

    private void show(PlayerCacheManager status) {
        TextView view = statusView;
        if (view == null) {
            return;
        }
        if (status == null || status.getState() == PlayerCacheManager.STATE_DONE) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(status.toString());
        view.setVisibility(View.VISIBLE);
    }

    /** The line shown now, or null while hidden. */
    public CharSequence getStatusText() {
        TextView view = statusView;
        return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText();
    }
}
