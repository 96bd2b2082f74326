/*
 * Callbacks given a ReportWebView to answer a URL request in a scene with a response, and to
 * receive events and item state. Adapter returns null and ignores state, leaving subclasses only
 * onEvent to write; Factory creates an interceptor from a view.
 */
package ashy.earl.player_normal.block;

import android.webkit.WebResourceResponse;

public interface ResourceInterceptor {

    WebResourceResponse shouldInterceptRequest(ReportWebView view, String url, String scene);

    void onEvent(ReportWebView view, String event, Object... params);

    void onItemState(ReportWebView view, int state);

    public abstract static class Adapter implements ResourceInterceptor {
        @Override
        public WebResourceResponse shouldInterceptRequest(ReportWebView reportWebView, String url, String scene) {
            return null;
        }

        @Override
        public void onItemState(ReportWebView view, int state) {
        }
    }

    public interface Factory {
        ResourceInterceptor create(ReportWebView view);
    }
}
