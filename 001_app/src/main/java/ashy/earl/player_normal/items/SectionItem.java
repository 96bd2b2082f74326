/*
 * Plays one scheduled section as an Android view tree: a cached HTML page in a web view,
 * optionally with a native video layer placed over the page's video rectangle, or instead a
 * converted cover image or an office document. doPrepare builds the root layout and arms a 30000
 * timeout. It then either loads the page set from the cache, continuing in onPageLoaded, or lays
 * out content at once through loadPageContent. WebReadyTracker waits until every part registered
 * by loadWebPage and playVideo has signalled, and only then does notifyPrepared report the item
 * ready. While the page runs, webViewListener answers each request from the cached resource map or
 * from the data source manager, and turns script messages into music, skip or app-launch actions,
 * forwarding the rest to WebEventListener observers. doStart schedules the end of play from the
 * section duration, doStop releases the players, and doRelease tears down views, tasks, downloads
 * and listeners.
 */
package ashy.earl.player_normal.items;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsazo.player.base.app.AppContext;

import ashy.earl.common.task.StatefulTask;
import ashy.earl.common.task.DebugTracker;
import ashy.earl.common.task.Task;

import ashy.earl.player.PlayError;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PositionListener;
import ashy.earl.player.widget.DorsazoMediaPlayer;

import ashy.earl.player_normal.live.LiveUdpManager;

import app.cache2.CacheLoadTask;
import app.cache2.ResourceSetParams;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.player.base.app.RealtimeReporter;
import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.tbs.TbsView;

import app.core.Logger2;
import app.core.NetworkMonitor;
import app.core.ObserverList;
import app.core.StringUtils;

import app.cover2.PlayItemCodec;
import app.cover2.Section;

import app.data.DataSource;
import app.data.DataSourceManager;
import app.data.PlayerScreenInfo;

import device.DeviceCheck;

import app.download.CacheManager;

import app.task.ActionKey;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.download.TaskFactory;

import app.monitor.CommonUtils;
import app.monitor.LoggingFileInputStream;

import res.PlaceholderText;

import app.resource.CacheInfo;
import app.resource.ResourceInfo;

import screenshot.ScreenshotCache;

import app.sysservice.SystemPropertiesService;

import video.AnimationGroup;
import video.VideoManager;

import app.webview.WebViewHost;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionItem extends PlayItem implements PositionListener {

    /**
     * Shared by all instances: the first doPrepare that finds it true copies it into playOnStart
     * and resets it, so a single true value affects exactly one item.
     */
    private static boolean pendingAutoStart;
    /**
     * Read once at class load; used as the render-finish delay after onPageFinished when
     * playOnStart is false (the playOnStart case uses 600 instead).
     */
    private static final int defaultDelay = DeviceCheck.getRenderDelay();
    /**
     * Screen tokens for which playVideo skips the empty-stream-URL check and mediaListener.onError
     * may downgrade some stream errors to a placeholder.
     */
    private static final HashSet hdlTypes = new HashSet<>();
    /**
     * Action bound to onPrepareTimeout; doPrepare posts a task built from it with a 30000 delay,
     * and notifyPrepared or doRelease cancels it.
     */
    private static final ActionKey prepareTimeoutTask;
    /**
     * Action bound to onRenderFinish; onPageFinished posts a task built from it so the web part is
     * marked ready only after the page has had time to draw.
     */
    private static final ActionKey renderFinishTask;
    /**
     * Cached page set from the cache callback; stays null when the section is not loaded through
     * the delayed cache, which makes request interception pass everything through and makes web
     * audio download on demand.
     */
    private CacheInfo page;
    /**
     * Keyed by each cached resource's original URL; shouldInterceptRequest also tries the
     * normalized URL as a second key.
     */
    private HashMap resourceMap;
    private Context context;
    /**
     * Pending prepare-timeout task, non-null from doPrepare until notifyPrepared, the timeout
     * itself, or doRelease clears it.
     */
    private Task loadTask;
    /**
     * Pending render-finish task; each qualifying onPageFinished cancels and replaces it, so only
     * the last page-finished event starts the ready countdown.
     */
    private Task delayedTask;
    /**
     * Set by interactEvent 1, by pendingAutoStart or by markPlayOnStart; it shortens the render
     * delay to 600 and lets page-finished events after prepare restart the render timer.
     */
    private boolean playOnStart;
    private CacheManager.LoadRequest videoLoadRequest;
    /**
     * URL the page asked to play before the item was STARTED; doStart replays it through
     * playWebAudio.
     */
    private String pendingAudioUrl;
    private DorsazoMediaPlayer webAudioPlayer;
    /**
     * Only used in the log line when a second track is refused.
     */
    private String currentMusicUrl;
    private CacheManager.LoadRequest audioLoadRequest;
    private WebViewHost webView;
    private ImageView coverView;
    private ImageView splashView;
    private FrameLayout rootLayout;
    private FrameLayout hostLayout;
    private FrameLayout videoLayout;
    /**
     * Native video item created by playVideo or playVideoLayer; released and nulled by doStop and
     * doRelease.
     */
    private PlayerItem mediaController;
    /**
     * Running cache load started in doPrepare; onPageLoaded clears it and doRelease cancels it if
     * it has not finished.
     */
    private CacheLoadTask playerHandle;
    /**
     * Read only in loadWebPage, so setTransparentBackground must be called before prepare to take
     * effect.
     */
    private boolean transparentBackground;
    /**
     * Created on the first addListener call; null means no observer has ever been added.
     */
    private ObserverList listeners;
    /**
     * While false, its default, playVideoLayer seeks the new video item to startTime.
     */
    private boolean skipInitialSeek;
    private boolean embedded;
    /**
     * Checked in doStart; when set and a player exists, play end is left to the user-facing
     * control frame instead of being scheduled.
     */
    private boolean showControlFrame;
    /**
     * First office document found in the cached page; doStart opens it in tbsView.
     */
    private ResourceInfo docResource;
    private TbsView tbsView;
    /**
     * Hosts of every cached resource; an uncached request to one of these hosts counts as a cache
     * miss, while uncached requests to other hosts are only blocked.
     */
    private final Set loadedHosts = new HashSet<>();
    private final WebReadyTracker readyTracker = new WebReadyTracker();
    /**
     * Read once per item; when true every cached response is built by AnimationGroup, bypassing
     * both the gif workaround and the plain file stream.
     */
    private final boolean isWebSupported = AnimationGroup.getInstance().isEnabled();
    /**
     * Set when a call-prefixed URL is answered with mock data; exposed through
     * isLegacyCallSupported.
     */
    private boolean legacyCallSupport = false;
    /**
     * Set when a pos-prefixed URL is answered with mock data; exposed through
     * isLegacyPosSupported.
     */
    private boolean legacyPosSupport = false;
    /**
     * Passed into every PlayerItem.ItemAttr this item creates, so setPreviewEnabled must run
     * before the video is set up.
     */
    private boolean previewEnabled = false;
    /**
     * While true, no end of play is reported from the video, from doStart or from onClear;
     * setNeverStop(false) reports one afterwards.
     */
    private boolean neverStop = false;
    /**
     * Single listener for the page's web view: routes script messages, arms the render timer when
     * the page finishes, reports load errors and serves or blocks each resource request.
     */
    private final WebViewHost.WebListener webViewListener = new WebViewHost.WebListenerAdapter() {
        // Only one page track at a time: a second startMusic is ignored until stopMusic clears
        // this flag.
        private boolean musicStarted = false;
        // Latches after the first miss that interceptRequest reported, so one page triggers at
        // most one cache-miss error and cache invalidation.
        private boolean cacheMissSent = false;

        @Override
        public void onJsMessage(WebViewHost host, String method, Object... args) {
            // Expects exactly two string arguments, type and value; messages of other shapes fall
            // through to the chain below.
            if ("onDispatch".equals(method) && args != null && args.length == 2) {
                String type = (String) args[0];
                String value = (String) args[1];
                // The page can ask to be skipped by dispatching an error whose text contains the
                // marker, which ends the item with TYPE_NEED_SKIP.
                if ("error".equals(type) && value.contains("skip-this-page")) {
                    Logger2.debug("SectionItem", "skip play by js: " + method + ", params: " + Arrays.toString(args));
                    SectionItem.this.skipPage();
                } else if ("startUi".equals(type)) {
                    // The value is JSON naming an app or component; startNativeUi only launches it
                    // while the item is STARTED.
                    SectionItem.this.startNativeUi(value);
                }
            }

            // onDispatch messages also reach this chain and, matching neither music method, are
            // forwarded to observers in the last branch.
            if ("startMusic".equals(method)) {
                String url = (String) args[0];
                // The check runs before currentMusicUrl is overwritten, so the log shows both the
                // playing and the refused URL.
                if (this.musicStarted) {
                    Log.e("SectionItem", "Current only support one audio, old:" + SectionItem.this.currentMusicUrl + ", current:" + url);
                    return;
                }
                SectionItem.this.currentMusicUrl = url;
                this.musicStarted = true;
                SectionItem.this.playWebAudio(url);
            } else if ("stopMusic".equals(method)) {
                // Clearing the flag first lets the page start a different track right after
                // stopping.
                this.musicStarted = false;
                SectionItem.this.stopWebMusic();
            } else {
                // Without observers the message is dropped.
                if (SectionItem.this.listeners == null) {
                    return;
                }
                Iterator iterator = SectionItem.this.listeners.iterator();

                while (iterator.hasNext()) {
                    WebEventListener listener = (WebEventListener) iterator.next();
                    listener.onWebDispatch(host, method, args);
                }
            }
        }

        @Override
        public void onPageFinished(WebViewHost host) {
            // A page finishing while PREPARING always arms the render timer; after prepare it does
            // so only for playOnStart items, so a reload in a started autostart page is timed
            // again.
            if (SectionItem.this.getState() == PREPARING || SectionItem.this.playOnStart && (SectionItem.this.getState() == PREPARED || SectionItem.this.getState() == STARTED)) {
                SectionItem.this.cancelDelayedTask();
                // Replacing rather than adding the task means a burst of page-finished events
                // marks the web part ready once, after the last one.
                SectionItem.this.delayedTask = TaskFactory.create(renderFinishTask, SectionItem.this);
                SectionItem.this.taskQueue.postDelayed(SectionItem.this.delayedTask, SectionItem.this.playOnStart ? 600L : defaultDelay);
                // The register script is injected on every qualifying page finish, since a reload
                // drops previously injected script.
                host.runScript(DataSourceManager.getInstance().getRegisterScript());
            }
        }

        @Override
        public void onError(WebViewHost host, int code, WebViewHost.WebEvent event) {
            // Background-cache pages may legitimately fail to load parts, so load errors there do
            // not end the item.
            if (((Section) SectionItem.this.data).isBackgroundCache()) {
                return;
            }
            SectionItem.this.reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_FAILED).withExtra(event).build());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebViewHost host, String url, String method, Map headers) {
            // Rules are tried in order: file URLs, favicons, the analytics host, pages without a
            // cache, and non-GET requests in background-cache mode all resolve before the cache
            // lookup.
            if (url == null) {
                return null;
            } else if (url.startsWith("file://")) {
                Log.e("SectionItem", "shouldInterceptRequest for file: " + url);
                AppContext.getMainQueue().post(new Task() {
                    @Override
                    public void run() {
                        Log.e("SectionItem", "Send prepare ");
                        SectionItem.this.notifyPrepared();
                    }
                });
                return null;
            } else if (url.endsWith("/favicon.ico")) {
                return WebViewHost.RequestBlocker.blockRequest(url, "favicon");
            } else if (url.startsWith("http://hm.baidu.com/")) {
                return null;
            } else if (SectionItem.this.page == null) {
                return null;
            } else if (!"GET".equals(method) && ((Section) SectionItem.this.data).isBackgroundCache()) {
                return null;
            } else {
                // The exact URL is tried first; the normalized form is a second chance for URLs
                // that differ only in form from the cached key.
                ResourceInfo resource = (ResourceInfo) SectionItem.this.resourceMap.get(url);
                if (resource == null) {
                    resource = (ResourceInfo) SectionItem.this.resourceMap.get(CommonUtils.normalizeUrl(url));
                }

                if (resource == null) {
                    // An uncached URL may still be answered by a registered data source; a null
                    // result means no source claims it.
                    String mockData = DataSourceManager.getInstance().handleRequest(url, "web");
                    WebResourceResponse response;
                    if (mockData == null) {
                        response = null;
                    } else {
                        response = DataSourceManager.createMockResponse(mockData);
                    }

                    if (response != null) {
                        if (!url.startsWith("http://call") && !url.startsWith("https://call") && !url.startsWith("ds://call")) {
                            if (url.startsWith("http://pos") || url.startsWith("https://pos") || url.startsWith("ds://pos")) {
                                Logger2.debug("SectionItem", "disable leagcy qdm pos support");
                                SectionItem.this.legacyPosSupport = true;
                            }
                        } else {
                            Logger2.debug("SectionItem", "disable leagcy call support");
                            SectionItem.this.legacyCallSupport = true;
                        }

                        // Observers receive the raw mock text alongside the request details,
                        // before the response is returned to the web view.
                        if (SectionItem.this.listeners != null) {
                            Iterator iterator = SectionItem.this.listeners.iterator();

                            while (iterator.hasNext()) {
                                WebEventListener listener = (WebEventListener) iterator.next();
                                listener.onWebResponse(host, url, method, headers, mockData);
                            }
                        }

                        return response;
                    } else {
                        // A background-cache page may fetch what it lacks, so the request passes
                        // through; a normal page is never allowed to reach the network for
                        // uncached content.
                        if (((Section) SectionItem.this.data).isBackgroundCache()) {
                            Logger2.verboseFormat("SectionItem", "shouldInterceptRequest, let request go, url:%s", url);
                        } else {
                            // interceptRequest only returns true for hosts present in the cache,
                            // so misses on foreign hosts are blocked without latching the flag.
                            if (!this.cacheMissSent && SectionItem.this.interceptRequest(url)) {
                                this.cacheMissSent = true;
                            }

                            return WebViewHost.RequestBlocker.blockRequest(url, "cache-not-found");
                        }

                        return null;
                    }
                } else if ("web404".equals(resource.path)) {
                    return WebViewHost.RequestBlocker.blockRequest(url, "404");
                } else {
                    try {
                        // Three cases: AnimationGroup builds every response when enabled;
                        // otherwise gif files are blocked on devices needing the gif workaround;
                        // otherwise the file streams with its stored MIME type and encoding.
                        return SectionItem.this.isWebSupported ? AnimationGroup.getInstance().createResponse(resource) : (resource.url.endsWith(".gif") && DeviceCheck.needGifWorkaround() ? WebViewHost.RequestBlocker.blockRequest(url, "gif-workaround") : new WebResourceResponse(resource.mimeType, resource.encoding, new LoggingFileInputStream(resource.path)));
                    } catch (FileNotFoundException e) {
                        // A cache entry whose file has gone is blocked rather than failing the
                        // item.
                        return WebViewHost.RequestBlocker.blockRequest(url, "file-not-found");
                    }
                }
            }
        }
    };
    /**
     * Drives the page's background music player; errors are only logged so the page keeps playing
     * silently.
     */
    private final DorsazoMediaPlayer.OnPlayListener audioPlayListener = new DorsazoMediaPlayer.OnPlayListener() {
        @Override
        public void onError(DorsazoMediaPlayer player, Exception e) {
            Log.e("SectionItem", "Web audio play error!!!", e);
        }

        @Override
        public void onPlayEnd(DorsazoMediaPlayer player) {
            // Restarting on end makes page music repeat even if looping was switched off.
            player.start();
        }

        @Override
        public void onPrepared(DorsazoMediaPlayer player) {
            // Playback begins only if the item is STARTED when preparation completes; a player
            // prepared while paused waits for onResume to start it.
            if (SectionItem.this.getState() == STARTED) {
                player.setLooping(true);
                player.start();
            }
        }
    };
    /**
     * Used only when no cached page exists, for music downloaded on demand by playWebAudio.
     */
    private final CacheManager.LoadListener audioLoadListener = new CacheManager.LoadListenerAdapter() {
        @Override
        public void onLoadProgress(String url, long loaded, long total) {
            super.onLoadProgress(url, loaded, total);
            if (Logger2.isLoggable("player", Log.DEBUG)) {
                Logger2.debugFormat("player", "%s~ onLoadProgress[web audio], url:%s, loaded:%d, total:%d", "SectionItem", url, loaded, total);
            }
        }

        @Override
        public void onLoadSucceed(String url, ResourceInfo resource, DebugTracker tracker) {
            if (Logger2.isLoggable("player", Log.DEBUG)) {
                Logger2.debugFormat("player", "%s~ onLoadSucceed[web audio], url:%s, resource:%s", "SectionItem", url, resource);
                tracker.trace("--");
            }
            // The request is cleared before playing so stopWebMusic and doRelease no longer try to
            // remove a finished request.
            SectionItem.this.audioLoadRequest = null;
            SectionItem.this.startAudioPlayer(resource.path);
        }

        @Override
        public void onLoadError(String url, int reason, Throwable error, DebugTracker tracker) {
            // A failed download leaves the page without music; the item itself keeps playing.
            SectionItem.this.audioLoadRequest = null;
            Logger2.errorFormat("player", "%s~ onLoadError[web audio], url:%s, reason:%s, error:%s", "SectionItem", url, CacheManager.errorName(reason),
                    error);
            tracker.trace("--");
        }
    };
    /**
     * Receives the video download enqueued by playVideo when no cached page was supplied; success
     * continues to playVideoLayer, failure ends the item.
     */
    private final CacheManager.LoadListener videoLoadListener = new CacheManager.LoadListenerAdapter() {
        @Override
        public void onLoadProgress(String url, long loaded, long total) {
            super.onLoadProgress(url, loaded, total);
            if (Logger2.isLoggable("player", Log.DEBUG)) {
                Logger2.debugFormat("player", "%s~ onLoadProgress[web video], url:%s, loaded:%d, total:%d", "SectionItem", url, loaded, total);
            }
        }

        @Override
        public void onLoadSucceed(String url, ResourceInfo resource, DebugTracker tracker) {
            if (Logger2.isLoggable("player", Log.DEBUG)) {
                Logger2.debugFormat("player", "%s~ onLoadSucceed[web video], url:%s, resource:%s", "SectionItem", url, resource);
                tracker.trace("--");
            }
            SectionItem.this.videoLoadRequest = null;
            // The layout is read from the section data here, not from the attr that playVideo was
            // given.
            Section.WebVideoAttr attr = (Section.WebVideoAttr) ((Section) SectionItem.this.data).playAttrs;
            SectionItem.this.playVideoLayer(attr, resource, null);
        }

        @Override
        public void onLoadError(String url, int reason, Throwable error, DebugTracker tracker) {
            SectionItem.this.videoLoadRequest = null;
            Logger2.errorFormat("player", "%s~ onLoadError[web video], url:%s, reason:%s, error:%s", "SectionItem", url, CacheManager.errorName(reason),
                    error);
            tracker.trace("--");
            // Without the video the section cannot play, so the failure is reported as not cached.
            SectionItem.this.reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
        }
    };
    /**
     * Registered with VideoManager in loadWebPage and removed in doRelease; it overrides nothing.
     */
    private final VideoManager.VideoListener videoListener = new VideoManager.VideoListener() {};
    private final NetworkMonitor.NetworkChangeListener networkListener = new NetworkMonitor.NetworkChangeListener() {
        @Override
        public void onNetworkChanged(boolean connected, String networkType, String networkName) {
            if (SectionItem.this.webView == null) {
                return;
            }

            // Preload-cache pages can run offline, so they are only told the new state, e.g. a
            // disconnect runs "window.reportWifi(false)".
            if (((Section) SectionItem.this.data).isPreloadCache()) {
                String js = String.format(Locale.CHINA, "window.reportWifi(%b)", Boolean.valueOf(connected));
                SectionItem.this.webView.runScript(js);
            } else if (!connected) {
                SectionItem.this.reportError(PlayError.ofType(PlayError.TYPE_STOP_PLAY_NO_NET).build());
            }
        }
    };
    /**
     * Built in the constructor because it captures this item; it hands the loaded page to
     * onPageLoaded.
     */
    private final app.cache2.CacheManager.LoadCallback playerCallback;
    private final PlayerItem.ItemListener mediaListener;
    private final DataSource.ChangeListener dataChangeListener;
    /**
     * Page cache passed in; when null, delayed-cache sections fail in doPrepare as not cached.
     */
    private final app.cache2.CacheManager playerFactory;
    /**
     * When true, web-video sections play only the full-screen video, without loading the page.
     */
    private boolean offline;
    private final NetworkMonitor networkMonitor;
    /**
     * Starts as the constructor's value and is replaced with SystemClock.elapsedRealtime() in
     * doStart and onResume; playVideoLayer passes whatever it holds to setStartPosition, and
     * onClear reads it as the time play began.
     */
    private long startTime;

    static {
        hdlTypes.add("hdl");
        hdlTypes.add("hdl_gray");
        // Each ActionKey routes call(target, args) to its typed handle, so a task built by
        // TaskFactory from the key runs the matching private method on the target item.
        prepareTimeoutTask = new ActionKey(SectionItem.class, "webPrepareTimeout") {
            @Override
            public Object call(Object target, EventArgs args) {
                return this.handle((SectionItem) target, (EmptyEventArgs) args);
            }

            public Void handle(SectionItem item, EmptyEventArgs args) {
                item.onPrepareTimeout();
                return null;
            }
        };
        renderFinishTask = new ActionKey(SectionItem.class, "webRenderFinish") {
            @Override
            public Object call(Object target, EventArgs args) {
                return this.handle((SectionItem) target, (EmptyEventArgs) args);
            }

            public Void handle(SectionItem item, EmptyEventArgs args) {
                item.onRenderFinish();
                return null;
            }
        };
    }

    /**
     * A non-positive startTime leaves the field at 0, which also makes onClear skip its
     * remaining-time check.
     */
    public SectionItem(Section section, app.cache2.CacheManager pageCache, boolean offline, long startTime) {
        super("SectionItem", section);
        // The cache reports (usingOldPage, cacheInfo); onPageLoaded takes them in the reverse
        // order.
        this.playerCallback = (usingOldPage, cacheInfo) -> SectionItem.this.onPageLoaded(cacheInfo, usingOldPage);
        this.mediaListener = new PlayerItem.ItemListener() {
            // Same removal as removeSplash; run when the fade started by onPrepared ends.
            private void hideSplash() {
                if (rootLayout == null) {
                    return;
                }
                rootLayout.removeView(splashView);
                splashView = null;
            }

            @Override
            public void onPlayEnd() {
                // A video reaching its end finishes the item at once, unless neverStop holds it
                // open.
                if (!SectionItem.this.neverStop) {
                    SectionItem.this.reportPlayEnd(0L);
                }
            }

            @Override
            public void onError(PlayError error) {
                // A camera error is shown as a temporary state and the video part is marked ready,
                // so prepare can still complete.
                if (error.type == PlayError.TYPE_HK_CAMERA_ERROR) {
                    SectionItem.this.reportExtraState(MSG_TYPE_TEMP_ERROR, error);
                    SectionItem.this.readyTracker.markReady("video");
                } else {
                    PlayerScreenInfo screenInfo = ScreenManager.getInstance().getScreenInfo();
                    int type = error.type;
                    // Errors of these two types on stream videos of an hdl screen are tolerated
                    // unless the stream URL carries the prefix checked below; anything else falls
                    // through to reportError.
                    if ((type == 31 || type == 32) && screenInfo != null && hdlTypes.contains(screenInfo.token)) {
                        Section.PlayAttr attr = ((Section) SectionItem.this.data).playAttrs;
                        if (attr instanceof Section.WebVideoAttr) {
                            Section.WebVideoAttr videoAttr = (Section.WebVideoAttr) attr;
                            if (videoAttr.videoInfo.isStream) {
                                // For this URL prefix the error still ends the item; other
                                // streams, including an empty URL, get a temporary error and the
                                // placeholder text.
                                if (!TextUtils.isEmpty(videoAttr.videoInfo.videoUrl) && videoAttr.videoInfo.videoUrl.startsWith("rtmp://hdl_live_rtmp")) {
                                    SectionItem.this.reportError(error);
                                } else {
                                    SectionItem.this.reportExtraState(MSG_TYPE_TEMP_ERROR, error);
                                    SectionItem.this.readyTracker.markReady("video");
                                    SectionItem.this.showStreamPlaceholder();
                                }

                                return;
                            }
                        }
                    }

                    SectionItem.this.reportError(error);
                }
            }

            @Override
            public void onPrepared() {
                // The resume splash fades over 300 then removes itself; without a splash only the
                // ready mark happens.
                if (SectionItem.this.splashView != null) {
                    SectionItem.this.splashView.animate().setDuration(300L).alpha(0.0F).withEndAction(() -> hideSplash()).start();
                }

                // Together with the web part's mark, this completes WebReadyTracker and reports
                // the item prepared.
                SectionItem.this.readyTracker.markReady("video");
            }
        };
        // Forwards data-source changes into the page as script calls; ignored while no web view
        // exists.
        this.dataChangeListener = new DataSource.ChangeListener() {
            @Override
            public void onChanged(DataSource source, JSONObject json) {
                if (SectionItem.this.webView == null) {
                    return;
                }
                // quote turns the JSON text into a script string literal, e.g. {"a":1} becomes
                // "{\"a\":1}", which the page receives as a string.
                String quoted = json == null ? "" : JSONObject.quote(json.toString());
                String js = String.format(Locale.CHINA, "notifyDataChange(\"%s\", %s)", source.sourceName, quoted);
                Log.e("ddd", "js: " + js);
                SectionItem.this.webView.runScript(js);
            }

            @Override
            public void onRemoved(DataSource source, JSONObject json) {
                if (SectionItem.this.webView == null) {
                    return;
                }
                // Removal events use a separate page function, notifyStateChange.
                String quoted = JSONObject.quote(json.toString());
                String js = String.format(Locale.CHINA, "notifyStateChange(\"%s\", %s)", source.sourceName, quoted);
                Log.e("ddd", "js: " + js);
                SectionItem.this.webView.runScript(js);
            }
        };

        this.playerFactory = pageCache;
        this.offline = offline;
        this.networkMonitor = NetworkMonitor.getInstance();
        // A non-positive value keeps the field at 0.
        if (startTime > 0L) {
            this.startTime = startTime;
        }
    }

    /**
     * Adds the document view and reports prepared at once; the file itself is opened later in
     * doStart, and a document load error ends the item without retry.
     */
    private void playDocument(ResourceInfo resource) {
        TbsView view = new TbsView(this.context);
        this.tbsView = view;
        this.rootLayout.addView(view);
        view.setTbsListener(message -> this.onTbsError(message));
        this.notifyPrepared();
    }

    /**
     * Sizes and places the native video layer over the page's video rectangle, then creates a
     * stream player, a player for a local file, a cached file, or starts a download.
     */
    private void playVideo(Section.WebVideoAttr attr, CacheInfo info, boolean fullScreen) {
        PlayerScreenInfo screenInfo = ScreenManager.getInstance().getScreenInfo();
        ScreenInfo serverInfo = screenInfo.serverInfo;
        boolean supportRotate = serverInfo.supportRotate;
        int orientation = serverInfo.orientation;
        // Orientation values 1 and 3 count as portrait here; the rotated mapping below is used
        // only when the server does not support rotation and the orientation is not one of these.
        boolean portrait = orientation == 1 || orientation == 3;
        this.videoLayout = new FrameLayout(this.context);
        this.videoLayout.setBackgroundColor(0);
        // Only the shorter host side is used in the rotated branch, since the page's width is laid
        // along it.
        int min = Math.min(this.hostLayout.getWidth(), this.hostLayout.getHeight());
        Section.VideoInfo videoInfo = attr.videoInfo;
        FrameLayout.LayoutParams params;
        if (!supportRotate && !portrait) {
            // The page is rotated on this screen: swap the axes of the video rect.
            int pageWidth = attr.width;
            // Example with a 1920x1080 host and a 1920-wide page: scale 0.5625; a video at x=0,
            // y=0, 960x540 becomes width 304, height 540, left 0, top 0.5625*(1920-0-960)+0.5 =
            // 540.
            float scale = (float) min / pageWidth;
            int width = (int) (videoInfo.height * scale + 0.5F);
            int videoWidth = videoInfo.width;
            int height = (int) (videoWidth * scale + 0.5F);
            int left = (int) (videoInfo.y * scale + 0.5F);
            int top = (int) (scale * (pageWidth - videoInfo.x - videoWidth) + 0.5F);
            System.out.println(String.format(Locale.CHINA, "w:%d h:%d x:%d y:%d", Integer.valueOf(width),
                    Integer.valueOf(height), Integer.valueOf(left), Integer.valueOf(top)));
            params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = left;
            params.topMargin = top;
        } else {
            int hostWidth = this.hostLayout.getWidth();
            int hostHeight = this.hostLayout.getHeight();
            float longSide = Math.max(hostWidth, hostHeight);
            float shortSide = Math.min(hostWidth, hostHeight);
            // Fills the host on both axes by taking the larger ratio: a 1920x1080 host and
            // 1280x720 page give 1.5, so a video at x=100, y=50, 640x360 maps to left 150, top 75,
            // 960x540.
            float scale = Math.max(longSide / Math.max(attr.width, attr.height), shortSide / Math.min(attr.width, attr.height));
            int width = (int) (videoInfo.width * scale + 0.5F);
            int height = (int) (videoInfo.height * scale + 0.5F);
            int left = (int) (videoInfo.x * scale + 0.5F);
            int top = (int) (scale * videoInfo.y + 0.5F);
            params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = left;
            params.topMargin = top;
        }
        // Full screen discards the computed rectangle but keeps the layer added in the same place
        // in the view tree.
        if (fullScreen) {
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        this.rootLayout.addView(this.videoLayout, params);
        // Registered before any player exists, so WebReadyTracker cannot report the item prepared
        // until the video signals too.
        this.readyTracker.register("video");
        if (videoInfo.isStream) {
            // An empty URL on a normal stream fails the item, except on hdl screens where the
            // stream player handles it.
            if (!hdlTypes.contains(screenInfo.token) && "normal".equals(videoInfo.streamType) && TextUtils.isEmpty(videoInfo.videoUrl)) {
                this.reportError(PlayError.ofType(PlayError.TYPE_VIDEO_EMPTY_URL).build());
                return;
            }
            // The thumbnail comes from the cache when one exists; a stream has no cached video, so
            // null is passed for it.
            ResourceInfo thumb = this.resourceMap == null ? null : (ResourceInfo) this.resourceMap.get(attr.videoInfo.videoThumb);
            PlayerItem.ItemAttr itemAttr = new PlayerItem.ItemAttr(attr.videoInfo, null, thumb, this.previewEnabled);
            // When the player is ready at creation, the web view is raised above the video and
            // made transparent so the video shows through the page.
            if ((this.mediaController = PlayerItemFactory.INSTANCE.createItem(this.videoLayout, itemAttr, this.mediaListener)).isReady() && this.webView != null) {
                this.rootLayout.bringChildToFront(this.webView.getWebView());
                this.webView.getWebView().setBackgroundColor(0);
            }
            // Streams never show the control frame, whatever setShowControlFrame requested.
            this.showControlFrame = false;
            return;
        }
        // A file URL plays directly from the path after the scheme, without the cache.
        if (videoInfo.videoUrl.startsWith("file://")) {
            this.playVideoLayer(attr, new ResourceInfo(0L, null, null, videoInfo.videoUrl.substring("file://".length()), 0, 0L, 0L, null, null, null, 0, true, 0L, null, null),
                    null);
            return;
        }
        // With no cached page the video is downloaded; videoLoadListener continues the setup
        // later.
        if (info == null) {
            this.videoLoadRequest = CacheManager.getInstance().enqueue(videoInfo.videoUrl, this.videoLoadListener, null, "");
            return;
        }
        ResourceInfo video = (ResourceInfo) this.resourceMap.get(videoInfo.videoUrl);
        Object item = this.data;
        // For sections with this interactEvent while local music is on, a fixed fragment is
        // appended to the video path; all other fields are copied from the cached entry.
        this.playVideoLayer(attr, item != null && ((Section) item).interactEvent == 10110010 && LiveUdpManager.getInstance().isLocalMusic()
                ? new ResourceInfo(video.id, video.url, video.tag, video.path + "#localMusicIp#10.110.0.10", video.storageType, video.size, video.hitTime, video.hash, video.mimeType, video.encoding,
                video.usingCount, video.saveFinished, video.modifiedTime, video.md5, video.headers) : video, (ResourceInfo) this.resourceMap.get(videoInfo.videoThumb));
    }

    /**
     * Returns false only when the play URL is empty, after reporting the error; the caller then
     * skips the video layer.
     */
    private boolean loadWebPage(Section.WebAttr attr) {
        // A 3D template with an origin picture shows the converted bitmap instead of a web page
        // and reports prepared immediately; the picture must be in resourceMap.
        if (attr.pic3DFlag == 1 && !TextUtils.isEmpty(attr.tplOriginPic)) {
            this.coverView = new ImageView(this.context);
            this.coverView.setScaleType(ImageView.ScaleType.FIT_XY);
            Bitmap origin = BitmapFactory.decodeFile(((ResourceInfo) this.resourceMap.get(attr.tplOriginPic)).path);
            this.rootLayout.addView(this.coverView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            Bitmap converted = GlFrameConverter.getSharedInstance().convertBitmap(origin);
            this.coverView.setImageBitmap(converted);
            this.reportPrepared(0);
            return true;
        }
        // The video listener is added before the URL check, so doRelease removes it even when
        // loading stopped early.
        this.webView = DeviceCheck.createWebView(this.context);
        VideoManager.getInstance().addListener(this.videoListener);
        String playUrl = attr.playUrl;
        // An empty play URL cannot load, so the item fails with the play attributes attached.
        if (TextUtils.isEmpty(playUrl)) {
            this.reportError(PlayError.ofType(PlayError.TYPE_PLAY_ATTR_ERROR).withExtra(((Section) this.data).playAttrs).withMessage("playUrl is empty").build());
            return false;
        }
        if (Logger2.isLoggable("player", Log.DEBUG)) {
            Logger2.debugFormat("player", "%s[%d]~ - loadUrl:%s", "SectionItem", this.instanceIndex, playUrl);
        }

        this.webView.setListener(this.webViewListener);
        this.rootLayout.addView(this.webView.getWebView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (this.transparentBackground) {
            this.webView.getWebView().setBackgroundColor(0);
        }

        // The design size is applied only when both dimensions are known; a zero in either leaves
        // the web view's default sizing.
        if (attr.width != 0 && attr.height != 0) {
            this.webView.setDesignSize(attr.width, attr.height);
        }

        // Timers are resumed before loading in case a previous item paused them.
        this.webView.resumeTimers();
        // Settings: the first flag needs a cached page and a non-background-cache section, the
        // second needs a non-background-cache section, the third is the background-cache flag
        // itself.
        WebViewHost.PageSettings settings = new WebViewHost.PageSettings(this.page != null && !((Section) this.data).isBackgroundCache(), !((Section) this.data).isBackgroundCache(), ((Section) this.data).isBackgroundCache());
        this.webView.applySettings(settings);
        this.webView.loadUrl(playUrl);
        // Marks the web part as outstanding; onRenderFinish clears it after the page finishes.
        this.readyTracker.register("web");
        return true;
    }

    /**
     * Replaces the video layer's contents with a text message; has no effect for non-stream video
     * attributes or other attribute types.
     */
    private void showStreamPlaceholder() {
        Section.PlayAttr attr = ((Section) this.data).playAttrs;
        if (attr instanceof Section.WebVideoAttr) {
            Section.WebVideoAttr videoAttr = (Section.WebVideoAttr) attr;
            if (!videoAttr.videoInfo.isStream) {
                return;
            }

            this.videoLayout.removeAllViews();
            TextView view = new TextView(AppContext.getContext());
            view.setTextSize(30.0F);
            view.setTextColor(-1086464);
            view.setGravity(Gravity.CENTER);
            // Text choice: an empty stream URL shows the no-URL message, any other URL shows the
            // unavailable message.
            if (TextUtils.isEmpty(videoAttr.videoInfo.videoUrl)) {
                view.setText(PlaceholderText.noStreamUrl);
            } else {
                view.setText(PlaceholderText.streamUnavailable);
            }

            this.videoLayout.addView(view);
        }
    }

    /**
     * Reads {"name": ...} from the page and launches that app or component, but only while the
     * item is STARTED; bad JSON, an empty name or an unresolvable name does nothing.
     */
    private void startNativeUi(String json) {
        Intent intent;
        try {
            JSONObject json2 = new JSONObject(json);
            String name = json2.optString("name");
            if (this.getState() != STARTED) {
                Logger2.debug("SectionItem", "Not allow start ui in background! " + name);
                return;
            }

            if (name.isEmpty()) {
                return;
            }

            // A name with a slash is read as a component such as "pkg/.Cls"; a plain name is
            // treated as a package and uses its launch intent.
            if (name.contains("/")) {
                ComponentName unflatten = ComponentName.unflattenFromString(name);
                if (unflatten == null) {
                    return;
                }

                intent = new Intent();
                intent.setComponent(unflatten);
            } else {
                PackageManager pm = AppContext.getContext().getPackageManager();
                intent = pm.getLaunchIntentForPackage(name);
            }

            if (intent == null) {
                return;
            }
        } catch (JSONException e) {
            return;
        }

        // Launch failures are swallowed so a bad request from the page cannot end playback.
        try {
            this.rootLayout.getContext().startActivity(intent);
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Pauses the page music and detaches its listener so onPlayEnd cannot restart it; the player
     * itself is released by doStop or doRelease.
     */
    private void stopWebMusic() {
        Logger2.debugFormat("player", "%s~ stopWebMusic()", "SectionItem");
        // On-demand downloads happen only when there is no cached page, so only then can a pending
        // request exist to cancel.
        if (this.page == null && this.audioLoadRequest != null) {
            CacheManager.getInstance().removeRequest(this.audioLoadRequest);
            this.audioLoadRequest = null;
        }
        if (this.webAudioPlayer == null) {
            return;
        }
        this.webAudioPlayer.setLooping(false);
        this.webAudioPlayer.setOnPlayListener(null);
        this.webAudioPlayer.pause();
    }

    /**
     * Runs 30000 after doPrepare if nothing reported prepared; the task is the one running, so the
     * field is only cleared, not cancelled.
     */
    private void onPrepareTimeout() {
        if (this.loadTask != null) {
            this.loadTask = null;
        }
        this.reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_TIMEOUT).build());
        // Only cached pages feed the render monitor's timeout count.
        if (this.page != null) {
            WebRenderMonitor.instance.onPrepareTimeout();
        }
    }

    /**
     * Runs after the render delay; the task is already running, so it is cleared without
     * cancelling.
     */
    private void onRenderFinish() {
        if (this.delayedTask != null) {
            this.delayedTask = null;
        }
        this.readyTracker.markReady("web");
        WebRenderMonitor.instance.onRenderFinish();
    }

    /**
     * Cancels the prepare timeout before reporting, so a timeout can no longer fire for an item
     * that did prepare.
     */
    private void notifyPrepared() {
        Task task = this.loadTask;
        if (task != null) {
            task.cancel();
            this.loadTask = null;
        }
        this.reportPrepared(0);
    }

    /**
     * Callback from the page cache: builds resourceMap and loadedHosts from the cached resources,
     * optionally rebuilds the section from an older cached page set, then lays the content out.
     */
    private void onPageLoaded(CacheInfo info, boolean usingOldPage) {
        Section.WebAttr newAttr = null;
        this.playerHandle = null;
        // A result arriving after release or failure is ignored, though the handle is cleared
        // first.
        if (this.getState() != PREPARING) {
            return;
        }
        // No cached page at all ends the item as not cached.
        if (info == null) {
            this.reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
            return;
        }
        this.page = info;
        this.resourceMap = new HashMap<>();
        Iterator iterator = info.resources.iterator();

        // Duplicate URLs keep the last resource; hosts are collected for interceptRequest's
        // cache-miss test.
        while (iterator.hasNext()) {
            ResourceInfo resource = (ResourceInfo) iterator.next();
            this.resourceMap.put(resource.url, resource);
            this.loadedHosts.add(Uri.parse(resource.url).getHost());
        }

        // An older page set is playing, so play URLs are taken from that set's resources where
        // present and the current attributes are kept where absent.
        if (usingOldPage) {
            Log.w("SectionItem", "play old page");
            String[] urls = info.set.resUrls;
            String webUrl = null;
            String videoUrl = null;
            String thumbUrl = null;

            // For example ["web:index page", "a.mp4", "a.mp4.jpg"]: the first gives the web URL
            // without its prefix, the second the video and the third the thumbnail; since the
            // thumbnail ends in .jpg it never matches the video test.
            for (String url : urls) {
                if (url.startsWith("web:")) {
                    webUrl = ResourceSetParams.stripWebPrefix(url);
                } else if (url.toLowerCase().endsWith(".mp4")) {
                    videoUrl = url;
                } else if (url.toLowerCase().endsWith(".mp4.jpg")) {
                    thumbUrl = url;
                }
            }

            Section section = (Section) this.data;
            // Play type 1 rebuilds web attributes and 2 rebuilds web-video attributes; any other
            // type leaves newAttr null, so loadPageContent reports an attribute error.
            if (section.playType == 1) {
                Section.WebAttr old = (Section.WebAttr) section.playAttrs;
                String playUrl = webUrl != null ? webUrl : old.playUrl;
                newAttr = new Section.WebAttr(old.templateId, old.productId, playUrl, old.editUrl, old.html5CacheUrl, old.width, old.height, old.pic3DFlag, old.tplOriginPic);
            } else if (section.playType == 2) {
                Section.WebVideoAttr old = (Section.WebVideoAttr) section.playAttrs;
                Section.VideoInfo oldInfo = old.videoInfo;
                String playUrl = webUrl != null ? webUrl : old.playUrl;
                String video = videoUrl != null ? videoUrl : oldInfo.videoUrl;
                String thumb = thumbUrl != null ? thumbUrl : oldInfo.videoThumb;
                Section.VideoInfo newInfo = new Section.VideoInfo(oldInfo.x, oldInfo.y, oldInfo.width, oldInfo.height, video, thumb, oldInfo.fullscreen, oldInfo.isStream, oldInfo.name, oldInfo.streamHost,
                        oldInfo.streamUser, oldInfo.streamPass, oldInfo.streamDid, oldInfo.streamType, oldInfo.streamMip, oldInfo.videoMd5, oldInfo.dmbSoldOutSites);
                newAttr = new Section.WebVideoAttr(old.templateId, old.productId, playUrl, old.editUrl, old.html5CacheUrl, old.width, old.height, old.pic3DFlag, old.tplOriginPic, newInfo);
            }

            // The section is replaced with one carrying the new attributes and the old page set's
            // version; all other fields are copied unchanged.
            this.data = new Section(section.playType, newAttr, section.scheduleId, section.scheduleEtag, section.sectionType, section.sectionId, this.page.set.version,
                    section.modifyTime, section.bigTplSnap, section.thumbUrl, section.duration, section.cachePolicy, section.adSector, section.playOrder,
                    section.minPlayCount, section.tplName, section.shouldCacheThumb, section.interactEvent, section.intervalTime, section.partnerAttrs, section.proJsonAttrs,
                    section.costdownUrl);
        }
        this.loadPageContent(this.rootLayout, this.page);
    }

    private void cancelDelayedTask() {
        Task task = this.delayedTask;
        if (task != null) {
            task.cancel();
            this.delayedTask = null;
        }
    }

    /**
     * Returns true only for hosts the cache knows; it then posts, on the main queue, a not-cached
     * error and a request to drop the page set from the cache.
     */
    private boolean interceptRequest(String url) {
        if (this.loadedHosts.contains(Uri.parse(url).getHost())) {
            AppContext.getMainQueue().post(new Task() {
                @Override
                public void run() {
                    SectionItem.this.reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
                    // The params are rebuilt from the page set's uri, version and resource list so
                    // the cache can match and invalidate that exact set.
                    ResourceSetParams.Builder builder = new ResourceSetParams.Builder(SectionItem.this.page.set.uri, SectionItem.this.page.set.version);
                    // Without a resource list the error is still reported but the cache entry is
                    // left in place.
                    if (SectionItem.this.page.set.resUrls == null) {
                        return;
                    }
                    String[] urls = SectionItem.this.page.set.resUrls;
                    for (String resourceUrl : urls) {
                        builder.addResource(resourceUrl);
                    }
                    // Marking it as needing update makes the removed set be fetched again.
                    builder.markNeedsUpdate();
                    SectionItem.this.playerFactory.removeParam(builder.build());
                }
            });
            return true;
        }
        return false;
    }

    // Reads the resident set size of this process from /proc, in bytes.
    private static int readVmRss() {
        String status = StringUtils.readText("/proc/" + android.os.Process.myPid() + "/status");
        if (status != null && status.length() != 0) {
            String[] lines = status.split("\n");
            if (lines.length == 0) {
                return 0;
            }

            String rssLine = null;
            for (String line : lines) {
                if (line.startsWith("VmRSS")) {
                    rssLine = line;
                    break;
                }
            }

            if (rssLine == null) {
                return 0;
            }

            // For a line "VmRSS:   123456 kB", substring(6) drops "VmRSS:", trim and split give
            // ["123456", "kB"], and the result is 123456*1024 = 126418944.
            String[] parts = rssLine.substring(6).trim().split(" ");
            // Any other layout, another unit or a non-number yields 0.
            if (parts.length != 2) {
                return 0;
            }

            if (!parts[1].equalsIgnoreCase("kb")) {
                return 0;
            }

            int kilobytes;
            try {
                kilobytes = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                return 0;
            }

            return kilobytes * 1024;
        } else {
            return 0;
        }
    }

    /**
     * Creates the video item from a resolved file and seeks it to startTime; a null video fails
     * the item with the resource map attached for diagnosis.
     */
    private void playVideoLayer(Section.WebVideoAttr attr, ResourceInfo video, ResourceInfo thumb) {
        // Downloads may finish after prepare ended or failed; those results are dropped.
        if (this.getState() != PREPARING) {
            return;
        }

        if (video != null) {
            PlayerItem.ItemAttr itemAttr = new PlayerItem.ItemAttr(attr.videoInfo, video, thumb, this.previewEnabled);
            PlayerItem item = this.mediaController = PlayerItemFactory.INSTANCE.createItem(this.videoLayout, itemAttr, this.mediaListener);
            if (!this.skipInitialSeek) {
                item.setStartPosition(this.startTime);
            }

            // Same as the stream path: a player ready at creation puts the transparent web view
            // above the video.
            if (this.mediaController.isReady() && this.webView != null) {
                this.rootLayout.bringChildToFront(this.webView.getWebView());
                this.webView.getWebView().setBackgroundColor(0);
            }
        } else {
            // The keys are logged before failing so the missing URL can be compared with what was
            // cached.
            this.dumpResources(this.resourceMap);
            this.reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).withMessage("video cache is missing").withExtra(this.resourceMap).build());
        }
    }

    /**
     * Logs each resource URL; null or empty maps log nothing.
     */
    private void dumpResources(HashMap map) {
        if (map != null && !map.isEmpty()) {
            Iterator iterator = map.keySet().iterator();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                Logger2.debugFormat("player", "%s~ dumpResources - %s", "SectionItem", key);
            }
        }
    }

    /**
     * Safe to call after release: a null root layout means the views are already gone.
     */
    private void removeSplash() {
        ViewGroup group = this.rootLayout;
        if (group == null) {
            return;
        }
        group.removeView(this.splashView);
        this.splashView = null;
    }

    /**
     * A null message is ignored; any other ends the item as a non-recoverable web load failure.
     */
    private void onTbsError(String message) {
        if (message != null) {
            this.reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_FAILED).withMessage(message).withRecoverable(false).build());
        }
    }

    /**
     * Starts the page's own animation entry point at play start; does nothing without a web view.
     */
    private void runAnimation() {
        if (this.webView != null) {
            this.webView.runScript("window.animation_run()");
        }
    }

    /**
     * Replaces any previous player and prepares a new one for the file; playback itself starts in
     * audioPlayListener.onPrepared. PAUSED is allowed so a download finishing during a pause still
     * prepares the player.
     */
    private void startAudioPlayer(String path) {
        if (this.getState() != STARTED && this.getState() != PAUSED) {
            return;
        }

        if (this.webAudioPlayer != null) {
            this.webAudioPlayer.stopAndRelease();
        }
        (this.webAudioPlayer = DorsazoMediaPlayer.MediaPlayerFactory.createPlayer(path)).setDataSource(path);
        this.webAudioPlayer.setOnPlayListener(this.audioPlayListener);
        this.webAudioPlayer.prepare(2, null, this.context);
    }

    /**
     * Before start the URL is parked for doStart; once started it plays from the cache, or
     * downloads on demand when there is no cached page.
     */
    private void playWebAudio(String url) {
        if (this.getState() != STARTED) {
            this.pendingAudioUrl = url;
        } else {
            if (this.page != null) {
                ResourceInfo resource = (ResourceInfo) this.resourceMap.get(url);
                // Music missing from a cached page ends the item, since the page cannot fetch it.
                if (resource == null) {
                    this.reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).withMessage("web audio not cached! - " + url).withExtra(this.resourceMap).build());
                    return;
                }

                this.pendingAudioUrl = null;
                // An empty path or the "web404" marker plays nothing, without an error.
                if (!TextUtils.isEmpty(resource.path) && !"web404".equals(resource.path)) {
                    this.startAudioPlayer(resource.path);
                }
            } else {
                this.audioLoadRequest = CacheManager.getInstance().enqueue(url, this.audioLoadListener, null, "");
            }
        }
    }

    /**
     * Chooses what to show: a cost-down video, an office document, a web page, or a web page with
     * video; does nothing unless PREPARING with a context from doPrepare.
     */
    private void loadPageContent(FrameLayout layout, CacheInfo info) {
        if (this.getState() == PREPARING && this.context != null) {
            this.page = info;
            if (((Section) this.data).playAttrs == null) {
                this.reportError(PlayError.ofType(PlayError.TYPE_PLAY_ATTR_ERROR).build());
                return;
            }

            // With cost-down on, a plain web section plays the section's cost-down video full
            // screen instead of its page, using the big template snapshot as thumbnail.
            if (((Section) this.data).playAttrs instanceof Section.WebAttr && PlayItemCodec.costDownEnabled) {
                if (TextUtils.isEmpty(((Section) this.data).costdownUrl)) {
                    this.reportError(PlayError.ofType(PlayError.TYPE_PLAY_ATTR_ERROR).withExtra(((Section) this.data).playAttrs).withMessage("Costdown video not found").build());
                    return;
                }

                // The video rectangle covers the whole host, so the host must already have its
                // final size for the layout to be correct.
                int width = this.hostLayout.getWidth();
                int height = this.hostLayout.getHeight();
                Section.VideoInfo videoInfo = new Section.VideoInfo(0,
                        0,
                        width,
                        height,
                        ((Section) this.data).costdownUrl,
                        ((Section) this.data).bigTplSnap,
                        true,
                        false,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);
                int pageWidth = this.hostLayout.getWidth();
                int pageHeight = this.hostLayout.getHeight();
                Section.WebVideoAttr videoAttr = new Section.WebVideoAttr(0L, 0L, null, null, null, pageWidth, pageHeight, 0, null, videoInfo);
                this.playVideo(videoAttr, info, true);
                return;
            }

            // Only the first cached resource ending in .doc, .docx, .ppt or .pptx is used; any
            // document takes precedence over the page.
            ResourceInfo document = null;
            if (info != null) {
                Iterator iterator = info.resources.iterator();

                while (iterator.hasNext()) {
                    ResourceInfo resource = (ResourceInfo) iterator.next();
                    if (resource.url.endsWith(".doc") || resource.url.endsWith(".docx") || resource.url.endsWith(".ppt") || resource.url.endsWith(".pptx")) {
                        document = resource;
                        break;
                    }
                }
            }

            if (document != null) {
                this.docResource = document;
                this.playDocument(document);
            } else {
                Section.PlayAttr attr = ((Section) this.data).playAttrs;
                // A value matching WebMultiVideoAttr is handled here and returns, whatever later
                // checks it would also pass.
                if (attr instanceof Section.WebMultiVideoAttr) {
                    this.loadWebPage((Section.WebMultiVideoAttr) attr);
                    return;
                }

                if (attr instanceof Section.WebVideoAttr) {
                    Section.WebVideoAttr videoAttr = (Section.WebVideoAttr) attr;
                    // Offline or embedded items show only the full-screen video; otherwise the
                    // page loads first and the video layer goes over it.
                    if (!this.offline && !this.embedded) {
                        if (!this.loadWebPage(videoAttr)) {
                            return;
                        }
                        // Runs only when the page started loading, so an empty play URL never
                        // leaves a video playing without its page.
                        this.playVideo(videoAttr, info, false);
                    } else {
                        this.playVideo(videoAttr, info, true);
                    }
                } else if (attr instanceof Section.WebAttr) {
                    this.loadWebPage((Section.WebAttr) attr);
                } else {
                    // Any other attribute type is reported with the section's play type.
                    this.reportError(PlayError.ofType(PlayError.TYPE_PLAY_ATTR_ERROR).withExtra(((Section) this.data).playAttrs).withMessage("not support this item:" + ((Section) this.data).playType).build());
                }
            }
        }
    }

    /**
     * On a specific chip model or when the 4K property is set, stops the video from looping near
     * the scheduled end; elsewhere nothing happens.
     */
    @Override
    protected void onClear() {
        if (this.neverStop) {
            return;
        }
        boolean is4k = SystemPropertiesService.getBoolean("persist.sys.display.4k2k", false);
        if (Build.MODEL.contains("Hi3751V351") || is4k) {
            if (this.mediaController == null) {
                return;
            }

            // Example: a 30 s section started 20 s ago has 30000-20000 = 10000 left, more than
            // 5000, so looping stays; at 26 s only 4000 is left and looping stops.
            if (this.startTime > 0L) {
                long now = SystemClock.elapsedRealtime();
                if (((Section) this.data).duration * 1000.0F - (now - this.startTime) > 5000.0F) {
                    return;
                }
            }

            this.mediaController.stopLooping();
        }
    }

    /**
     * Only the page music is paused here; the video and web view are left as they are.
     */
    @Override
    protected void onPause() {
        if (this.webAudioPlayer != null) {
            this.webAudioPlayer.pause();
        }
    }

    /**
     * Null listeners and calls before any addListener are ignored.
     */
    public void removeListener(WebEventListener listener) {
        if (listener != null) {
            if (this.listeners != null) {
                this.listeners.remove(listener);
            }
        }
    }

    /**
     * Sets up the host, network watch, prepare timeout and root layout, then either starts the
     * cache load or lays content out directly; readiness arrives later through notifyPrepared.
     */
    @Override
    protected void doPrepare(FrameLayout layout) {
        this.hostLayout = layout;

        // interactEvent 1 marks the section as playing on start.
        if (((Section) this.data).interactEvent == 1) {
            this.playOnStart = true;
        }

        if (pendingAutoStart) {
            this.playOnStart = true;
            pendingAutoStart = false;
        }

        this.context = layout.getContext();

        // Network-dependent sections fail before anything is attached, so no timeout or listener
        // is left behind.
        if (!((Section) this.data).isPreloadCache() && !this.networkMonitor.isConnected()) {
            this.reportError(PlayError.ofType(PlayError.TYPE_STOP_PLAY_NO_NET).build());
            return;
        }

        this.networkMonitor.addListener(this.networkListener);

        // If nothing reports prepared within 30000, onPrepareTimeout fails the item.
        this.loadTask = TaskFactory.create(prepareTimeoutTask, this);
        this.taskQueue.postDelayed(this.loadTask, 30000L);
        this.rootLayout = new FrameLayout(this.context);
        // Inserted at index 0 so the section sits beneath any other children of the host.
        this.hostLayout.addView(this.rootLayout, 0);

        if (((Section) this.data).isDelayedCache()) {
            if (this.playerFactory == null) {
                this.reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
                return;
            }
            // Stream videos are not fetched, so only non-stream video sections ask the cache for
            // their video; sections without video attributes always do.
            boolean needVideo = ((Section) this.data).playAttrs instanceof Section.WebVideoAttr
                    ? !((Section.WebVideoAttr) ((Section) this.data).playAttrs).videoInfo.isStream
                    : true;

            this.playerHandle = this.playerFactory.loadCacheWithOldFlag(((Section) this.data).cacheName, ((Section) this.data).cacheVersion, this.playerCallback, needVideo);
        } else {
            // Non-cached sections are laid out at once with no page, so requests and audio go to
            // the network.
            this.loadPageContent(this.rootLayout, null);
        }

        // Registered after setup; doRelease removes it whether or not this line was reached.
        DataSourceManager.getInstance().addListener(this.dataChangeListener);
    }

    /**
     * Prepare duration is sent in seconds, e.g. 2500 becomes 2.5.
     */
    protected void reportPlayerState() {
        float seconds = this.getPrepareDuration() / 1000.0F;
        RealtimeReporter.reportPlayState(((Section) this.data).scheduleId, ((Section) this.data).scheduleEtag, ((Section) this.data).sectionId, ((Section) this.data).sectionType, ((Section) this.data).etag, ((Section) this.data).duration, seconds);
    }

    /**
     * Undoes everything prepare and start set up: timers, views, web view, players, the pending
     * cache load, downloads and listeners.
     */
    @Override
    protected void doRelease() {
        // Cancelled first so a pending render finish cannot touch the tracker after the views are
        // gone.
        this.cancelDelayedTask();

        if (this.rootLayout != null) {
            this.rootLayout.removeAllViews();
            this.hostLayout.removeView(this.rootLayout);
            this.rootLayout = null;
        }

        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;

            VideoManager.getInstance().removeListener(this.videoListener);

            // On this one device model and OS level, resident memory is checked after the web view
            // is destroyed.
            if (Build.MODEL.equals("dorsazo-jk3288-c") && Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                int rss = readVmRss();
                Logger2.debug("SectionItem", "after release rss:" + StringUtils.formatBytes(rss) + "/" + rss);
                // 1073741824 bytes is 1 GiB; above it the whole player process is killed.
                if (rss > 1073741824) {
                    Logger2.error("SectionItem", "Use too many memory, kill player");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }

        if (this.coverView != null) {
            this.coverView.animate().cancel();
            this.coverView = null;
        }

        if (this.webAudioPlayer != null) {
            this.webAudioPlayer.stopAndRelease();
            this.webAudioPlayer = null;
        }

        if (this.mediaController != null) {
            this.mediaController.release();
            this.mediaController = null;
        }

        // An unfinished cache load is cancelled so onPageLoaded cannot run against a released
        // item.
        StatefulTask handle = this.playerHandle;
        if (handle != null) {
            if (!handle.isFinished()) {
                this.playerHandle.cancel();
            }

            this.playerHandle = null;
        }

        // Cancels the prepare timeout if release came before prepare completed.
        if (this.loadTask != null) {
            this.loadTask.cancel();
            this.loadTask = null;
        }

        CacheManager manager = CacheManager.getInstance();
        if (this.audioLoadRequest != null) {
            manager.removeRequest(this.audioLoadRequest);
            this.audioLoadRequest = null;
        }

        if (this.videoLoadRequest != null) {
            manager.removeRequest(this.videoLoadRequest);
            this.videoLoadRequest = null;
        }

        // Network and data listeners are removed even if doPrepare returned before adding them.
        this.networkMonitor.removeListener(this.networkListener);

        DataSourceManager.getInstance().removeListener(this.dataChangeListener);
    }

    /**
     * Ends the item with TYPE_NEED_SKIP; also reached from the page's skip marker.
     */
    public void skipPage() {
        this.reportError(PlayError.ofType(PlayError.TYPE_NEED_SKIP).withMessage("Need skip").build());
    }

    /**
     * When returning to a started item, overlays the last captured frame to hide the redraw,
     * restarts the play clock and resumes music and video.
     */
    @Override
    protected void onResume() {
        if (this.getState() != STARTED) {
            return;
        }
        // With no captured frame, playback resumes without a splash.
        Bitmap bitmap = ScreenshotCache.getInstance().getLastFrame();
        if (bitmap != null) {
            Log.e("SectionItem", "onResume: " + bitmap);
            ImageView temp = new ImageView(this.context);
            temp.setScaleType(ImageView.ScaleType.FIT_XY);
            temp.setImageBitmap(bitmap);

            this.rootLayout.addView(temp);
            this.splashView = temp;

            // Without a video the splash fades after 500 over 300; with one it stays until
            // mediaListener.onPrepared fades it.
            if (this.mediaController == null) {
                temp.animate().setStartDelay(500L).setDuration(300L).alpha(0.0F).withEndAction(() -> this.removeSplash()).start();
            }
        }

        // The play clock restarts here, so onClear's remaining-time check counts from the resume.
        this.startTime = SystemClock.elapsedRealtime();
        if (this.webAudioPlayer != null) {
            this.webAudioPlayer.start();
        }

        if (this.mediaController != null) {
            this.mediaController.attachView();
        }
    }

    /**
     * Returns false without a web view or with an empty script; otherwise runs it and ignores its
     * result.
     */
    public boolean runJsOnWeb(String js) {
        WebViewHost host = this.webView;
        if (host == null || TextUtils.isEmpty(js)) {
            Logger2.warnFormat("player", "%s~ runJsOnWeb ignored, mDorsazoWebView:%s, js:%s", "SectionItem", this.webView, js);
            return false;
        }

        Logger2.debugFormat("player", "%s~ runJsOnWeb, js:%s", "SectionItem", js);
        this.webView.runScript(js);
        return true;
    }

    /**
     * Starts the page animation and tells it the network state, schedules the end of play from the
     * section duration, plays parked music and opens any document.
     */
    @Override
    protected void doStart() {
        this.runAnimation();
        if (this.webView != null) {
            // Every started page is told whether the network is up, e.g.
            // "window.reportWifi(true)".
            String js = String.format(Locale.CHINA, "window.reportWifi(%b)", Boolean.valueOf(this.networkMonitor.isConnected()));
            this.webView.runScript(js);
        }
        DorsazoMediaPlayer player;
        if (this.mediaController != null) {
            this.mediaController.attachView();
            player = this.mediaController.getPlayer();
        } else {
            player = null;
        }
        long duration = (long) (((Section) this.data).duration * 1000.0F);
        // With a control frame the item does not end by itself: looping stops and no play end is
        // scheduled.
        if (this.showControlFrame && player != null) {
            this.rootLayout.addView(new ControlFrame(player, this.context));
            this.mediaController.stopLooping();
        } else if (!this.neverStop) {
            PlayerItem controller = this.mediaController;
            // Example for a 15 s section: a hardware source announces readiness for the next item
            // at 15000, any other at 15000-5000 = 10000; play end is reported at 15000.
            this.reportReadyPrepareOther(controller != null && controller.isHardwareSource() ? duration : duration - 5000L);
            this.reportPlayEnd(duration);
        }
        // Music requested by the page before start is played now.
        String audioUrl = this.pendingAudioUrl;
        if (audioUrl != null) {
            this.playWebAudio(audioUrl);
        }
        this.startTime = SystemClock.elapsedRealtime();
        // Devices needing the gif or alpha workaround get a root alpha of 0.99.
        if (DeviceCheck.needGifWorkaround() || DeviceCheck.needAlphaWorkaround()) {
            this.rootLayout.setAlpha(0.99F);
        }
        ResourceInfo document = this.docResource;
        if (document != null) {
            // The type is the text after the last dot in the URL, e.g. "a/b.pptx" gives "pptx".
            int extensionStart = document.url.lastIndexOf('.');
            this.tbsView.open(document.path, document.url.substring(extensionStart + 1), 3000L);
        }
        this.reportPlayerState();
    }

    /**
     * Same checks as runJsOnWeb, but evaluates the script and passes its result to the callback.
     */
    public boolean runJsOnWebWithCallback(String js, ValueCallback callback) {
        WebViewHost host = this.webView;
        if (host == null || TextUtils.isEmpty(js)) {
            Logger2.warnFormat("player", "%s~ runJsOnWeb ignored, mDorsazoWebView:%s, js:%s", "SectionItem", this.webView, js);
            return false;
        }

        Logger2.debugFormat("player", "%s~ runJsOnWeb, js:%s", "SectionItem", js);
        this.webView.evaluateJs(js, callback);
        return true;
    }

    /**
     * Stops the render timer and releases music and video; the web view and views stay until
     * doRelease.
     */
    @Override
    protected void doStop() {
        this.cancelDelayedTask();
        if (this.webAudioPlayer != null) {
            this.webAudioPlayer.stopAndRelease();
            this.webAudioPlayer = null;
        }

        if (this.mediaController != null) {
            this.mediaController.release();
            this.mediaController = null;
        }
    }

    /**
     * Takes effect only if called before prepare, when loadWebPage reads it.
     */
    public void setTransparentBackground() {
        this.transparentBackground = true;
    }

    /**
     * Read in doStart; stream videos clear it in playVideo.
     */
    public void setShowControlFrame() {
        this.showControlFrame = true;
    }

    /**
     * Call before doPrepare, where playOnStart decides render-delay length and whether later page
     * loads are timed.
     */
    public void markPlayOnStart() {
        this.playOnStart = true;
    }

    @Override
    public void onPositionChanged(long position) {
    }

    public void addListener(WebEventListener listener) {
        if (listener == null) {
            return;
        }

        if (this.listeners == null) {
            this.listeners = new ObserverList();
        }

        this.listeners.add(listener);
    }

    /**
     * Must be set before the video item is created to reach it.
     */
    public void setPreviewEnabled() {
        this.previewEnabled = true;
    }

    /**
     * Call before prepare so web-video sections show only the full-screen video.
     */
    public void setEmbedded() {
        this.embedded = true;
    }

    /**
     * Null before the video is set up and after stop or release.
     */
    public PlayerItem getVideoController() {
        return this.mediaController;
    }

    public boolean isLegacyCallSupported() {
        return this.legacyCallSupport;
    }

    public boolean isLegacyPosSupported() {
        return this.legacyPosSupport;
    }

    /**
     * Fixed 3000, independent of state.
     */
    public int getExitDelay() {
        return 3000;
    }

    /**
     * Turning neverStop off reports play end after the full section duration; repeated calls with
     * the same value do nothing.
     */
    public void setNeverStop(boolean neverStop) {
        if (this.neverStop == neverStop) {
            return;
        }
        this.neverStop = neverStop;
        Logger2.debugFormat("player", "%s[%d]~ markNeverStop", this.name, this.instanceIndex);
        if (!neverStop) {
            this.reportPlayEnd((long) (((Section) this.data).duration * 1000.0F));
        }
    }

    /**
     * Ends the item by reporting a web load timeout.
     */
    public void stopSelf() {
        this.reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_TIMEOUT).build());
    }

    /**
     * Null before doPrepare and after doRelease.
     */
    @Override
    public View getView2() {
        return this.rootLayout;
    }

    // Reports the item as prepared once every registered part is ready.
    private class WebReadyTracker {
        /**
         * Marks a part as ready; a part's null value means it is still outstanding.
         */
        private final Object readyToken = new Object();
        private HashMap states = new HashMap<>();

        /**
         * Registering again resets a ready part to outstanding.
         */
        public void register(String item) {
            this.states.put(item, null);
        }

        public void onAllReady() {
            SectionItem.this.notifyPrepared();
        }

        /**
         * A repeated mark for an already ready part returns at once; marking a part never
         * registered adds it as ready.
         */
        public void markReady(String item) {
            Object state = this.states.get(item);
            Object token = this.readyToken;
            if (state == token) {
                return;
            }
            this.states.put(item, token);
            // Any outstanding part stops here; only when every value is the token is the item
            // reported prepared.
            for (Object value : this.states.values()) {
                if (value == null) {
                    return;
                }
            }
            this.onAllReady();
        }
    }

    /**
     * Observers added through addListener receive script messages not handled by the item and
     * every request answered with mock data.
     */
    public interface WebEventListener {
        void onWebDispatch(WebViewHost host, String method, Object... args);

        void onWebResponse(WebViewHost host, String url, String method, Map headers, String data);
    }
}
