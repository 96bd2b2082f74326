package app.res2;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.LinkedHashMap;
import java.util.Map;

import app.model.ScopeType;
import style.LoadingStyle;

/**
 * Loading overlays shown in a window of their own above the app, each under a tag. Built with
 * with(context).scope(..).style(..).tag(..).flags(..).show(); an overlay is shown until dismissed
 * or removed. Must be used on the main thread.
 */
public final class LoadingOverlay {
    private static final Map<String, LoadingOverlay> overlays = new LinkedHashMap<>();

    private final Context context;
    private ScopeType scope = ScopeType.CURRENT_ACTIVITY;
    private LoadingStyle style = LoadingStyle.DEFAULT;
    private String tag = "";
    private boolean passTouches;
    private boolean notFocusable;
    private View view;

    private LoadingOverlay(Context context) {
        this.context = context;
    }

    public static LoadingOverlay with(Context context) {
        return new LoadingOverlay(context);
    }

    public LoadingOverlay scope(ScopeType scope) {
        this.scope = scope;
        return this;
    }

    public LoadingOverlay style(LoadingStyle style) {
        this.style = style;
        return this;
    }

    public LoadingOverlay tag(String tag) {
        this.tag = tag;
        return this;
    }

    /** passTouches: touches go through to what is below; notFocusable: keys stay with the app. */
    public LoadingOverlay flags(boolean passTouches, boolean notFocusable) {
        this.passTouches = passTouches;
        this.notFocusable = notFocusable;
        return this;
    }

    /** Shows the overlay, replacing one shown under the same tag. */
    public void show() {
        remove(tag, true);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(style.backgroundColor);
        root.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        int type;
        if (scope == ScopeType.CURRENT_ACTIVITY) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        } else {
            type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
        }
        int flags = 0;
        if (passTouches) {
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        if (notFocusable) {
            flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type, flags, PixelFormat.TRANSLUCENT);
        windowManager(context).addView(root, params);
        view = root;
        overlays.put(tag, this);
    }

    /** Whether any overlay is showing. */
    public static boolean isShowing() {
        for (LoadingOverlay o : overlays.values()) {
            if (o.view != null) {
                return true;
            }
        }
        return false;
    }

    /** Takes every overlay off the screen; their tags stay known until removed. */
    public static void dismiss() {
        for (LoadingOverlay o : overlays.values()) {
            o.hide();
        }
    }

    /** Forgets the overlay under tag, taking it off the screen when force is set or it is hidden. */
    public static void remove(String tag, boolean force) {
        LoadingOverlay o = overlays.get(tag);
        if (o == null || (!force && o.view != null)) {
            return;
        }
        o.hide();
        overlays.remove(tag);
    }

    private void hide() {
        if (view != null) {
            windowManager(context).removeView(view);
            view = null;
        }
    }

    private static WindowManager windowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
}
