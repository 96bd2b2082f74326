/*
 * Defines the contract for a wrapped web view and the helper types its implementations and
 * listeners share. JsBridge is the object exposed to page scripts: most annotated entry points log
 * the call and post a task to the app TaskExecutor, whose callbackInvoker unpacks the method name
 * and arguments and hands them to the current WebListener's onJsMessage. onAjax and onSubmit skip
 * the executor and call onAjaxMessage at once. The WebEvent subclasses carry error, request and
 * SSL details to onError, RequestBlocker builds a plain-text response for refused requests, and
 * PageSettings holds the flags passed to applySettings.
 */
package app.webview;

import android.util.Log;
import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import ashy.earl.common.task.TaskExecutor;

import app.core.Logger2;
import com.dorsazo.player.base.app.AppContext;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a web view. JavaScript calls reach the WebListener set through setListener.
 */
public interface WebViewHost {
	void loadUrl(String url);
	void setDesignSize(int designWidth, int designHeight);
	void stopLoading();
	void resumeTimers();
	void pauseTimers();
	void runScript(String scriptCode);
	void applySettings(PageSettings settings);
	void evaluateJs(String script, ValueCallback<String> callback);
	void setListener(WebListener listener);
	void destroy();
	View getWebView();

	/**
	 * Builds a plain-text "[blocked]" response and logs the url and reason at warn level; the
	 * wildcard Access-Control-Allow-Origin header lets script on any origin read that body instead
	 * of failing a cross-origin check.
	 */
	static abstract class RequestBlocker {
		public static WebResourceResponse blockRequest(String url, String msg) {
			Map headers = new HashMap();
			headers.put("Access-Control-Allow-Origin", "*");
			Logger2.warnFormat("web", "shouldInterceptRequest, block request, url:%s, reason:%s", url, msg);
			ByteArrayInputStream body = new ByteArrayInputStream("[blocked]".getBytes());
			WebResourceResponse response = new WebResourceResponse("text/plain", "utf-8", body);
			response.setResponseHeaders(headers);
			return response;
		}
	}
	
	static class JsBridge {
		/**
		 * Fetched once from AppContext when the bridge is created; every posted JS call runs
		 * through this executor.
		 */
		private final TaskExecutor executor = AppContext.taskExecutor();
		private final WebViewHost host;
		/**
		 * Null until setListener runs; a posted call whose task executes while it is null, or an
		 * onAjax or onSubmit call made then, is dropped, not queued.
		 */
		private WebListener listener;

		public JsBridge(WebViewHost host) {
			this.host = host;
		}

		// Delivers JS calls to the listener on the executor's thread.
		private static final AsyncCallback callbackInvoker = new AsyncCallback(JsBridge.class, "jsCallback") {
			@Override
			public Object invoke(Object target, EventArgs args) {
				return invokeJs((JsBridge) target, (ErrorArgs) args);
			}
			public Void invokeJs(JsBridge owner, ErrorArgs ent) {
				// The task's args must be an ErrorArgs whose first holds the entry point's name
				// and second its argument array, so TaskFactory must pack them in that order or
				// the casts fail.
				JsBridge.invokeListener(owner, (String) ent.first, (Object[]) ent.second);
				return null;
			}
		};

		static void invokeListener(JsBridge owner, String name, Object[] params) {
			owner.notifyListener(name, params);
		}

		/**
		 * Reads the field once into a local so the null check and the call use the same listener
		 * even if setListener swaps it meanwhile.
		 */
		private void notifyListener(String name, Object[] params) {
			WebListener current = listener;
			if (current != null)
				current.onJsMessage(host, name, params);
		}

		public void setListener(WebListener listener) {
			this.listener = listener;
		}

		@JavascriptInterface
		public void startMusic(String url) {
			// The isLoggable guard keeps the Object[] for the log line from being built when debug
			// logging is off.
			if (Logger2.isLoggable("web", Log.DEBUG)) {
				Logger2.debugFormat("web", "%s~ startMusic, url:%s", new Object[] { "EarlJSInterface", url });
			}
			// The name string becomes onJsMessage's name: a page calling startMusic("a.mp3")
			// yields onJsMessage(host, "startMusic", "a.mp3"), delivered through the executor
			// instead of directly.
			executor.post(TaskFactory.obtainWithArgs(callbackInvoker, this, "startMusic", new Object[] { url }));
		}

		@JavascriptInterface
		public void stopMusic() {
			if (Logger2.isLoggable("web", Log.DEBUG)) {
				Logger2.debugFormat("web", "%s~ stopMusic", new Object[] { "EarlJSInterface" });
			}
			// Passes an empty array, so the listener receives zero varargs rather than null.
			executor.post(TaskFactory.obtainWithArgs(callbackInvoker, this, "stopMusic", new Object[0]));
		}

		@JavascriptInterface
		public void onDispatch(String jsonDiv, String jsonStr) {
			Logger2.debugFormat("web", "%s~ onDispatch, type:%s, jsonStr:%s", new Object[] { "EarlJSInterface", jsonDiv, jsonStr });
			executor.post(TaskFactory.obtainWithArgs(callbackInvoker, this, "onDispatch", new Object[] { jsonDiv, jsonStr }));
		}

		@JavascriptInterface
		public void onJumpShopStore(String url) {
			if (Logger2.isLoggable("web", Log.DEBUG)) {
				Logger2.debugFormat("web", "%s~ onJumpShopStore, url:%s", new Object[] { "EarlJSInterface", url });
			}
			executor.post(TaskFactory.obtainWithArgs(callbackInvoker, this, "onJumpShopStore", new Object[] { url }));
		}

		@JavascriptInterface
		public void onJumpGame() {
			if (Logger2.isLoggable("web", Log.DEBUG)) {
				Logger2.debugFormat("web", "%s~ onJumpGame", new Object[] { "EarlJSInterface" });
			}
			// Built with obtain and no argument array, unlike the other entry points; invokeJs
			// still casts second to Object[], so the params the listener gets depend on what
			// obtain leaves there.
			executor.post(TaskFactory.obtain(callbackInvoker, this, "onJumpGame"));
		}

		@JavascriptInterface
		public void onJumpUrl(String url) {
			if (Logger2.isLoggable("web", Log.DEBUG)) {
				Logger2.debugFormat("web", "%s~ onJumpUrl, url:%s", new Object[] { "EarlJSInterface", url });
			}
			executor.post(TaskFactory.obtainWithArgs(callbackInvoker, this, "onJumpUrl", new Object[] { url }));
		}

		@JavascriptInterface
		public void onSendTorralixMsg(String torraLixId, String torraLixInfo, String isSendBack) {
			if (Logger2.isLoggable("web", Log.DEBUG)) {
				Logger2.debugFormat("web", "%s~ onSendTorralixMsg, delay:%s, to:%s, msg:%s", new Object[] { "EarlJSInterface", torraLixId, isSendBack, torraLixInfo });
			}
			// All three values reach the listener as the raw strings from the page, in the order
			// id, info, isSendBack; isSendBack is not parsed into a boolean here.
			executor.post(TaskFactory.obtainWithArgs(callbackInvoker, this, "onSendTorralixMsg", new Object[] {torraLixId, torraLixInfo, isSendBack }));
		}

		@JavascriptInterface
		public void onInteractive(String jsonStr) {
			if (Logger2.isLoggable("web", Log.DEBUG)) {
				Logger2.debugFormat("web", "%s~ onInteractive, jsonStr:%s", new Object[] { "EarlJSInterface", jsonStr });
			}
			executor.post(TaskFactory.obtainWithArgs(callbackInvoker, this, "onInteractive", new Object[] { jsonStr }));
		}
		
		// No-op.
		@JavascriptInterface
		public void loadFinish(){
			
		}
		
		/**
		 * Unlike the posted entry points, calls the listener synchronously on the thread that
		 * delivered the JavaScript call, with no logging.
		 */
		@JavascriptInterface
		public void onAjax(String jsonStr){
			WebListener current = listener;
			if (current != null)
				current.onAjaxMessage(host, jsonStr);
		}
		
		/**
		 * Delivers through onAjaxMessage exactly like onAjax, so a listener cannot tell a submit
		 * from an ajax call by the callback alone.
		 */
		@JavascriptInterface
		public void onSubmit(String jsonStr){
			WebListener current = listener;
			if (current != null)
				current.onAjaxMessage(host, jsonStr);
		}
	}
	
	static interface WebListener {
		void onJsMessage(WebViewHost host, String name, Object... args);
		void onAjaxMessage(WebViewHost host, Object... args);
		void onLayoutDone(WebViewHost host);
		void onPageFinished(WebViewHost host);
		/**
		 * error is typed as WebEvent, so receivers need an instanceof check to reach ErrorInfo,
		 * RequestError, ResourceRequest or SslErrorEvent fields.
		 */
		void onError(WebViewHost host, int errorType, WebEvent error);
		/**
		 * WebListenerAdapter returns null here by default; RequestBlocker.blockRequest offers a
		 * ready non-null response for refusing a url.
		 */
		WebResourceResponse shouldInterceptRequest(WebViewHost host, String url, String method, Map headerMap);
	}
	
	/**
	 * Carries no members; it only gives onError one parameter type covering the error, request and
	 * SSL event classes.
	 */
	static abstract class WebEvent {
		
	}
	
	static class ErrorInfo extends WebEvent {
		public final String description;
		public final int errorCode;
		
		public ErrorInfo(int code, String description) {
			this.errorCode = code;
			this.description = description;
		}

		public String toString() {
			return this.description;
		}
	}
	
	static class RequestError extends ErrorInfo {
		public final Uri failingUri;
		/**
		 * Both the parsed Uri and the raw url string are kept; the constructor does not check that
		 * they match.
		 */
		public final String failingUrl;
		public final boolean isRedirect;
		public final Map requestHeaders;

		public RequestError(int errorCode, String description, boolean isRedirect, Uri failingUri, String failingUrl, Map requestHeaders) {
			super(errorCode, description);
			this.isRedirect = isRedirect;
			this.failingUri = failingUri;
			this.failingUrl = failingUrl;
			this.requestHeaders = requestHeaders;
		}

		public String toString() {
			return this.description;
		}
	}
	
	static class ResourceRequest extends WebEvent {
		public final boolean isForMainFrame;
		public final Uri uri;
		public final String method;
		public final Map headers;
		public final int statusCode;
		
		public ResourceRequest(boolean isForMainFrame, Uri uri, String method, Map headers, int statusCode) {
			this.isForMainFrame = isForMainFrame;
			this.uri = uri;
			this.method = method;
			this.headers = headers;
			this.statusCode = statusCode;
		}

		/**
		 * Renders only the status code, for example 404 becomes "404"; uri, method and headers are
		 * left out.
		 */
		public String toString() {
			return String.valueOf(this.statusCode);
		}
	}
	
	static class SslErrorEvent extends WebEvent {
		
		public final SslError error;
		
		/**
		 * Kept so the listener can settle the SSL failure through the handler's proceed or cancel.
		 */
		public final SslErrorHandler handler;
		
		public SslErrorEvent(SslError error, SslErrorHandler handler) {
			this.error = error;
			this.handler = handler;
		}

		public String toString() {
			return this.error.toString();
		}
	}
	
	/**
	 * Gives empty defaults for every callback except onPageFinished, which subclasses must still
	 * implement.
	 */
	static abstract class WebListenerAdapter implements WebListener {

		public WebListenerAdapter() {
		}

		@Override
		public void onJsMessage(WebViewHost host, String name, Object... params) {
		}

		/**
		 * Returns null, so no replacement response is supplied unless a subclass overrides this.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebViewHost host, String url, String method, Map headers) {
			return null;
		}

		@Override
		public void onLayoutDone(WebViewHost host) {
		}

		@Override
		public void onError(WebViewHost host, int errorType, WebEvent error) {
		}

		@Override
		public void onAjaxMessage(WebViewHost host, Object... params) {
			
		}
	}
	
	static class PageSettings {
		
		public final boolean enableCache;
		
		public final boolean enableDomStorage;
		
		public final boolean enableJs;
		
		/**
		 * Parameters run enableJs, enableDomStorage, enableCache, the reverse of the field
		 * declarations, so positional callers must follow this list.
		 */
		public PageSettings(boolean enableJs, boolean enableDomStorage, boolean enableCache) {
			this.enableJs = enableJs;
			this.enableDomStorage = enableDomStorage;
			this.enableCache = enableCache;
		}
	}
}
