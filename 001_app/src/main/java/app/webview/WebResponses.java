/*
 * Static helper whose emptyResponse always returns null rather than a response object.
 */
package app.webview;

import android.webkit.WebResourceResponse;

public abstract class WebResponses {
	public static final WebResourceResponse emptyResponse() {
		return null;
	}
}
