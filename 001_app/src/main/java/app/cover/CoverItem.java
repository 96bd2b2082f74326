/*
 * Plays a cover page whose animation is described by a CSS file. Preparation loads the page's
 * cached resource set, parses the CSS file into animation nodes through a queued task pair, then
 * builds an animator into a new view placed behind the container's other children. Results arrive
 * asynchronously, so onCoverDataLoaded and showCoverView each drop their result unless the item is
 * still PREPARING. The cached resources, keyed by URL, are shared with resolve, which
 * AnimationBuilder calls to turn image references into local file URLs. doStart plays the animator
 * built during preparation, while doStop and doRelease cancel it.
 */
package app.cover;

import android.animation.Animator;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import app.cache2.CacheLoadTask;
import app.cache2.CacheManager;
import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.download.TaskFactory;
import com.dorsazo.player.base.app.AppContext;
import app.cover2.CoverWidget;
import app.cover2.CoverWidget.CssAnimationInfo;
import app.css.AnimationBuilder;
import app.css.CssAnimationParser;
import app.css.ElementInfo;
import app.data.PlayerScreenInfo;
import app.resource.CacheInfo;
import app.resource.ResourceInfo;

import ashy.earl.common.task.StatefulTask;
import ashy.earl.common.task.MethodTask;
import ashy.earl.common.task.Task;
import ashy.earl.player.PlayError;
import ashy.earl.player.PlayItem;

import com.dorsazo.player.base.app.ScreenManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CoverItem extends PlayItem implements AnimationBuilder.ImageResolver {
    private static final String TAG = "CoverItem";
    /**
     * Handle of the pending cache load; doRelease cancels it if it is not done yet.
     */
    private CacheLoadTask loadTaskHandle;
    private Task parseTaskHandle;
    private Animator animator;
    /**
     * Cached resources of the page indexed by their url, filled once the cache load succeeds and
     * read later by resolve.
     */
    private HashMap<String, ResourceInfo> itemsByKey;
    /**
     * First key of the content's editInfo map, or null when that map is null or empty; image tags
     * ending with it get the edited image in resolve.
     */
    private String coverKey;
    private View coverView;
    private FrameLayout container;
    private final CacheManager cache;

    private CacheManager.LoadCallback loadListener = new CacheManager.LoadCallback() {
        @Override
        public void onComplete(boolean oldCache, CacheInfo cacheInfo) {
            onCoverDataLoaded(cacheInfo, oldCache);
        }
    };

    /**
     * Static and shared by all instances: the queued task passes the CoverItem as target and the
     * CSS file path as the first event argument.
     */
    private static final AsyncMethod parseNodesTask = new AsyncMethod(CoverItem.class, "parseNodesInBgLoop") {
        @Override
        public Object invoke(Object target, EventArgs data) {
            DataEventArgs d = (DataEventArgs) data;
            return ((CoverItem) target).parseNodesFromFile((String) d.first);
        }
    };

    /**
     * Receives the parse result as ErrorArgs, whose first value is the node list and whose second
     * is the RuntimeException thrown while parsing, if any.
     */
    private static final AsyncCallback loadNodesTask = new AsyncCallback(CoverItem.class, "didParseNodes") {
        @Override
        public Object invoke(Object target, EventArgs result) {
            ErrorArgs r = (ErrorArgs) result;
            CoverItem tgt = (CoverItem) target;
            tgt.showCoverView(
                    (List) r.first,
                    (RuntimeException) r.second);
            return null;
        }
    };

    public CoverItem(CoverWidget data, CacheManager cache) {
        super(TAG, data);
        this.cache = cache;
    }

    private void onCoverDataLoaded(CacheInfo cacheInfo, boolean oldCache) {
        // The load can complete after the item was released or has failed, so only a
        // still-preparing item continues.
        if (getState() != PREPARING) {
            return;
        }

        if (cacheInfo == null) {
            reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
        } else {
            itemsByKey = new HashMap<String, ResourceInfo>();
            // A later resource with the same url replaces an earlier one in the map.
            for (ResourceInfo item : cacheInfo.resources) {
                itemsByKey.put(item.url, item);
            }
            if (oldCache) {
                Log.w(TAG, "play old page");
            }

            CssAnimationInfo info = (CssAnimationInfo) ((CoverWidget) data).contentInfo;

            // info.css is looked up as a resource url, so the CSS file must be part of the cached
            // set or preparation fails as not cached.
            ResourceInfo cssFile = itemsByKey.get(info.css);
            if (cssFile == null) {
                reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
            } else {
                // The list or exception produced by the parse step is handed to loadNodesTask,
                // which calls showCoverView.
                parseTaskHandle = new MethodTask(
                        TaskFactory.create(parseNodesTask, this, cssFile.filePath),
                        TaskFactory.create(loadNodesTask, this));
                AppContext.getQueue().enqueue(parseTaskHandle);
            }
        }
    }

    private void showCoverView(List nodes, RuntimeException error) {
        // Cleared first so that a later doRelease does not cancel a task that has already
        // finished.
        parseTaskHandle = null;
        if (getState() != PREPARING) {
            return;
        }
        if (error != null) {
            reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_FAILED).build());
            return;
        }

        Context context = container.getContext();
        FrameLayout root = new FrameLayout(context);

        AnimationBuilder builder = new AnimationBuilder();

        CssAnimationInfo info = (CssAnimationInfo) ((CoverWidget) data).contentInfo;
        Log.e("", "mData.vertical:" + info.vertical);
        PlayerScreenInfo screeninfo = ScreenManager.getInstance()
                .getScreenInfo();
        // Vertical layout is requested only when the content is vertical and the server info does
        // not report rotation support; for example vertical true with supportRotate true gives
        // false. Passing this makes resolve the image resolver for the nodes.
        animator = builder
                .createAnimatorSet(nodes, root, this, info.vertical && !screeninfo.serverInfo.supportRotate);

        // Index 0 places the cover behind views already in the container, and color 0 leaves the
        // new root transparent.
        container.addView(root, 0);
        coverView = root;
        root.setBackgroundColor(0);
        reportPrepared(0);
    }

    /**
     * Runs inside the queued parse task; an IOException such as a missing file is wrapped in a
     * RuntimeException, which the callback receives as the error.
     */
    private List parseNodesFromFile(String file) {
        try {
            InputStream is = new FileInputStream(file);
            return new CssAnimationParser().parse(is);
        } catch (IOException error) {
            throw new RuntimeException(error);
        }
    }

    @Override
    protected void doPrepare(FrameLayout container) {
        this.container = container;
        CssAnimationInfo data = (CssAnimationInfo) ((CoverWidget) this.data).contentInfo;

        Map<String, String> editInfo = data.editInfo;
        // With several entries only the first key the iterator yields is used.
        if (editInfo != null && !editInfo.isEmpty()) {
            Iterator<String> it = editInfo.keySet().iterator();
            coverKey = it.next();
        }

        ScreenManager sm = ScreenManager.getInstance();
        PlayerScreenInfo screeninfo = sm.getScreenInfo();
        // Without screen info the item fails at once and no cache load starts; showCoverView reads
        // the same screen info later.
        if (screeninfo == null) {
            reportError(PlayError.ofType(PlayError.TYPE_WEB_LOAD_FAILED).withExtra("screen info is empty").build());
            return;
        }

        // The cache is addressed by the widget's first and second values; completion comes back
        // through loadListener.
        loadTaskHandle = cache.loadCache(((CoverWidget) this.data).first, ((CoverWidget) this.data).second, loadListener);
    }

    @Override
    protected void doRelease() {
        // Order: stop the animation, cancel the load and parse tasks, then remove the view from
        // the container it was added to.
        Animator a = animator;
        if (a != null) {
            a.setTarget(null);
            a.cancel();
        }
        StatefulTask loadTask = loadTaskHandle;
        if (loadTask != null) {
            if (!loadTask.isDone()) {
                loadTaskHandle.cancel();
            }
            loadTaskHandle = null;
        }

        Task t = parseTaskHandle;
        if (t != null) {
            t.cancel();
            parseTaskHandle = null;
        }

        if (coverView != null) {
            container.removeView(coverView);
            coverView = null;
        }
    }

    @Override
    protected void doStart() {
        // Relies on the animator set in showCoverView, so it may only follow a successful prepare.
        animator.start();
    }

    @Override
    protected void doStop() {
        // Stops playback but keeps coverView in the container; only doRelease removes it.
        Animator a = animator;
        if (a != null) {
            a.setTarget(null);
            a.cancel();
        }
    }

    @Override
    public String resolve(String tag, ElementInfo node, String fullPath) {
        CssAnimationInfo data = (CssAnimationInfo) ((CoverWidget) this.data).contentInfo;

        // Edited image first: a tag ending with coverKey takes the resource named by
        // editInfo[coverKey], and the node's image path is rewritten to that resource's path.
        if (tag != null && coverKey != null && tag.endsWith(coverKey)) {
            String key = (String) data.editInfo.get(coverKey);
            ResourceInfo item = itemsByKey.get(key);
            if (item != null) {
                ((ElementInfo.ImageContent) node.content).path = item.path;
                Log.v("", "getPath, find " + tag + " -> " + item.path);
                return "file://" + item.filePath;
            }
        }

        List<String> images = data.pics;
        if (images == null) {
            return null;
        }
        // Otherwise the first pics entry ending with fullPath is used, so fullPath b.png matches
        // img/b.png. If that entry is not cached the search stops and null is returned instead of
        // trying later entries.
        for (String key : images) {
            if (key.endsWith(fullPath)) {
                ResourceInfo item = itemsByKey.get(key);
                if (item != null) {
                    return "file://" + item.filePath;
                } else {
                    break;
                }
            }
        }
        return null;
    }

    @Override
    public View getView2() {
        return coverView;
    }
}
