package app.webmessage;

import android.webkit.WebView;

/**
 * Tells when a web view has drawn what its page laid out, through WebView's visual state
 * callback (API 23 and later).
 */
public final class WebMessageHelper {

    public interface LayoutCallback {
        void onLayoutDone(long id);
    }

    private WebMessageHelper() {
    }

    /**
     * Calls back with id once the content of the web view as of this call is ready to be drawn.
     */
    public static void postLayoutRequest(WebView view, long id, LayoutCallback callback) {
        view.postVisualStateCallback(id, new WebView.VisualStateCallback() {
            @Override
            public void onComplete(long requestId) {
                callback.onLayoutDone(requestId);
            }
        });
    }
}
