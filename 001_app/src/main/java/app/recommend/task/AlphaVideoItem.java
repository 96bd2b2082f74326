/*
 * Shows an alpha-keyed video that is read from the cache. doPrepare puts a container at index 0 of
 * the given layout and starts a cache load. The load callback maps each cached resource by url,
 * and playCachedPage finds the file for the content's csUrl and hands it to an AlphaMediaView
 * added to that container. The view's prepared and play-end events become the item's
 * reportPrepared and reportPlayEnd. doStart plays the view and schedules the end from the content
 * duration. Late callbacks are ignored unless the item is still PREPARING, and doRelease cancels
 * the load and detaches both views.
 */
package app.recommend.task;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.cache2.CacheLoadTask;
import app.cache2.CacheManager;
import app.core.Logger2;
import app.interactive.InteractiveContents;
import app.recommend.MiscIds;
import app.resource.CacheInfo;
import app.resource.ResourceInfo;
import ashy.earl.player.PlayError;
import ashy.earl.player.PlayItem;

import com.dalmetec.interaction.ui.alphaVideo.AlphaMediaView;

import java.io.File;
import java.util.HashMap;

public class AlphaVideoItem extends PlayItem {
	private FrameLayout alphaContainer;
	private FrameLayout rootLayout;
	private CacheLoadTask loadTask;
	private AlphaMediaView mediaView;
	private CacheManager cacheManager;
	private CacheInfo cacheInfo;
	private Context context;
	/**
	 * Raw map from resource url to ResourceInfo, rebuilt each time a cache result is applied.
	 */
	private HashMap cacheMap;

	public AlphaVideoItem(InteractiveContents.SingleContent singleContent, CacheManager cacheManager) {

		super(AlphaVideoItem.class.getSimpleName(), singleContent);
		this.cacheManager = cacheManager;
	}

	private CacheManager.LoadCallback cacheCallback = new CacheManager.LoadCallback() {
		@Override
		public void onComplete(boolean old, CacheInfo i) {
			applyCache(i, old);
		}
	};

	private void applyCache(CacheInfo i, boolean old) {
		// Cleared first because the task has finished, so doRelease will not try to cancel it.
		loadTask = null;
		// Cache results that arrive after the item has left PREPARING are ignored.
		if (getState() != PREPARING) {
			// change state already exception
			return;
		}
		if (i == null) {
			reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
		} else {
			cacheInfo = i;
			cacheMap = new HashMap();
			for (ResourceInfo info : cacheInfo.resources) {
				cacheMap.put(info.url, info);
			}
			if (old) {
				Logger2.debugFormat("recommend", "%s~ play old page", "AlphaVideoItem");
			}
			playCachedPage(alphaContainer, cacheInfo);

		}
	}

	private void playCachedPage(FrameLayout contentLayout, CacheInfo i) {
		// A null context means doPrepare has not run, so there is no layout to add the view to.
		if (getState() != PREPARING || context == null) {
			return;
		}

		cacheInfo = i;
		// The cast and the lookup both assume the item's data is a SingleContent that has
		// alphaVideoData.
		ResourceInfo localInfo = (ResourceInfo) (cacheMap.get(((InteractiveContents.SingleContent) getData()).alphaVideoData.csUrl));
		if (localInfo != null) {
			String uri = localInfo.path;
			Logger2.debugFormat("recommend", "%s~ prepare cache file %s :", "AlphaVideoItem", uri);
			File f = new File(uri);
			// A path that is listed but cannot be read is reported the same way as a missing cache
			// entry.
			if (!f.canRead()) {
				Logger2.debugFormat("recommend", "%s~ prepare cant't read :", "AlphaVideoItem");
				reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
				return;
			}

			// Created at most once per item, and later calls reuse it.
			if (mediaView == null) {
				mediaView = new AlphaMediaView(context);
				mediaView.setAlphaColor(((InteractiveContents.SingleContent) getData()).alphaVideoData.csBgColor);
				mediaView.setPlayStateListener(playStateListener);
				mediaView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
						// Both this listener and doRelease set mediaView to null, so the check
						// prevents a second teardown and a second error report.
						if (mediaView != null) {
							mediaView.stop();
							mediaView.release();
							((ViewGroup) mediaView.getParent()).removeView(mediaView);
							mediaView = null;
							reportError(new PlayError(32, "透明识别 播放失败", null, 0));
						}
						return false;
					}
				});
				int color = context.getResources().getColor(MiscIds.miscId);
				contentLayout.setBackgroundColor(color);
				contentLayout.addView(mediaView);
			}
			// hasVideo stops the same source from being set again when the view already has one.
			if (!mediaView.hasVideo()) {
				mediaView.setVideoFromFile(f.getAbsolutePath());
			}
		} else {
			// A missing cache entry is logged and reported as an error.
			Logger2.errorFormat("recommend", "%s~ prepare cache not found:%s in %s", "AlphaVideoItem",
					((InteractiveContents.SingleContent) getData()).alphaVideoData.csUrl, cacheMap);
			reportError(PlayError.ofType(PlayError.TYPE_NOT_CACHED).build());
		}
	}

	private AlphaMediaView.PlayStateListener playStateListener = new AlphaMediaView.PlayStateListener() {
		@Override
		public void onStateChanged(int state) {
			Logger2.debugFormat("recommend", "%s~ prepare state :%s", "AlphaVideoItem", AlphaMediaView.stateName(state));
			// Only the view's prepared and play-end states are passed on to the item.
			if (state == AlphaMediaView.STATE_PREPARED) {
				reportPrepared(0);
			} else if (state == AlphaMediaView.STATE_PLAY_END) {
				reportPlayEnd(0);
			}
		}
	};

	@Override
	protected void doPrepare(FrameLayout contentView) {
		rootLayout = contentView;
		context = rootLayout.getContext();
		alphaContainer = new FrameLayout(context);
		rootLayout.addView(alphaContainer, 0);
		loadTask = cacheManager.loadCache(((InteractiveContents.SingleContent) getData()).uri,
				((InteractiveContents.SingleContent) getData()).etag, cacheCallback);
	}

	@Override
	protected void doStart() {
		if (mediaView != null) {
			mediaView.play();
		}
		// Duration is in seconds. For example, 12.5 becomes 12500ms; with a media view, the next
		// item may start preparing at 6250ms.
		long duration = (long) (((InteractiveContents.SingleContent) getData()).duration * 1000);
		reportReadyPrepareOther(mediaView != null ? duration / 2 : duration);
		reportPlayEnd(duration);

	}

	@Override
	protected void doStop() {
	}

	@Override
	protected void doRelease() {
		// A load that has already finished is not cancelled, but its reference is still dropped.
		if (null != loadTask) {
			if (!loadTask.isDone()) {
				loadTask.cancel();
			}
			loadTask = null;
		}
		if (null != mediaView) {
			mediaView.setPlayStateListener(null);
			mediaView.stop();
			mediaView.release();
			((ViewGroup) mediaView.getParent()).removeView(mediaView);
			mediaView = null;
		}
		// rootLayout was set in doPrepare together with alphaContainer, so it is present whenever
		// the container is.
		if (null != alphaContainer) {
			rootLayout.removeView(alphaContainer);
			alphaContainer = null;
		}

	}

	@Override
	public View getView2() {
		// Null before doPrepare and after doRelease.
		return alphaContainer;
	}
}
