/*
 * Shows one cached image as a page item. doPrepare adds an ImageView to the container and asks the
 * cache manager for the content's cache group and key. The load callback reaches showResource,
 * which matches the first cs entry's URL against the cached resources and has Glide load that file
 * into the view. Glide's listener then reports the item prepared on success or a not-cached error
 * on failure. Each missing piece before that (no cache info, no cs entry, no matching resource)
 * reports the same error type. doRelease cancels a pending load and removes the view.
 */
package app.page;

import app.cache2.CacheLoadTask;
import app.cache2.CacheManager;

import app.rensavel.ChannelManager;

import app.resource.CacheInfo;
import app.resource.ResourceInfo;

import com.dorsazo.player.base.app.AppContext;

import torralix.content.TorralixContents.TorralixContent;
import torralix.content.TorralixContents.TorralixContent.CsData;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ashy.earl.player.PlayError;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PositionListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.List;

public class PageImageItem extends PlayItem implements PositionListener {
    private final CacheManager loader;
    private FrameLayout container;
    private ImageView imageView;
    private long startTime;
    private long readyTime;
    private CacheLoadTask loadRequest;

    /**
     * Forwards cache results to onResourceResult; kept in a field so the same callback object is
     * handed to the cache manager.
     */
    private final CacheManager.LoadCallback resourceCallback = (fromCache, info) -> onResourceResult(fromCache, info);

    /**
     * Both callbacks return false, so Glide still carries on with its own handling of the target
     * after this listener runs.
     */
    private final RequestListener imageListener = new RequestListener() {
        public boolean handleReady(Drawable resource, Object model,
                                   Target target, DataSource dataSource, boolean isSet) {
            // Prepared is reported on every successful load. readyTime is only recorded once
            // doPrepare has set startTime.
            reportPrepared(0);
            if (startTime == 0) {
                return false;
            }
            readyTime = SystemClock.elapsedRealtime();
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model,
                                    Target target, boolean isFirstResource) {
            reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED)
                    .cause(e)
                    .message(e == null ? "" : e.toString())
                    .build());
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model,
                                       Target target, DataSource dataSource, boolean isFirstResource) {
            return handleReady((Drawable) resource, model, target, dataSource, isFirstResource);
        }
    };

    public PageImageItem(TorralixContent data, CacheManager loader, ChannelManager channelManager) {
        super("PageImageItem", data);
        this.loader = loader;
    }

    private void showResource(CacheInfo cacheInfo, boolean cached) {
        // The load task has delivered its result, so it is dropped here and doRelease will not
        // cancel it.
        loadRequest = null;
        // A result that arrives after the item has left PREPARING is ignored without any report.
        if (getState() != PREPARING) {
            return;
        }
        if (cacheInfo == null) {
            reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
            return;
        }
        List<CsData> csDatas = ((TorralixContent) getData()).csData;
        CsData csData = null;
        if (csDatas != null && !csDatas.isEmpty()) {
            // Only the first cs entry is displayed; any later entries are not used.
            csData = csDatas.get(0);
        }
        if (csData == null) {
            reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).message("cs data is empty").build());
            return;
        }
        ResourceInfo res = null;
        // The first resource whose url equals csUrl is taken. TextUtils.equals also treats two
        // nulls as equal.
        for (ResourceInfo r : cacheInfo.resources) {
            if (TextUtils.equals(csData.csUrl, r.url)) {
                res = r;
                break;
            }
        }
        if (res == null) {
            reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED)
                    .message("can't find resource for " + csData.csUrl)
                    .build());
            return;
        }
        Glide.with(AppContext.getContext())
                .load(new File(res.path))
                .listener(imageListener)
                .into(imageView);
    }

    private void onResourceResult(boolean fromCache, CacheInfo cacheInfo) {
        showResource(cacheInfo, fromCache);
    }

    @Override
    protected void doPrepare(FrameLayout container) {
        this.startTime = SystemClock.elapsedRealtime();
        this.container = container;
        imageView = new ImageView(container.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Index 0 places the image beneath any children the container already holds.
        this.container.addView(imageView, 0);

        // The task is kept so doRelease can cancel it if the cache result has not come back yet.
        loadRequest = loader.loadCache(((TorralixContent) data).cacheGroup, ((TorralixContent) data).cacheKey, resourceCallback);
    }

    @Override
    protected void doStart() {

    }

    @Override
    protected void doStop() {
    }

    @Override
    protected void doRelease() {
        // Cancelling first keeps a late cache result from reaching showResource after the view is
        // gone.
        if (loadRequest != null) {
            loadRequest.cancel();
            loadRequest = null;
        }
        if (imageView != null) {
            container.removeView(imageView);
            imageView = null;
        }
    }

    @Override
    public View getView2() {
        return imageView;
    }

    @Override
    public void onPositionChanged(long positionInUs) {

    }
}
