package app.recommend.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.cache2.CacheManager;
import app.core.Logger2;
import app.interactive.InteractiveContents;
import app.recommend2.RecommendResource;
import app.resource.ResourceKey;
import ashy.earl.player.PlayItem;
import ashy.earl.player.PlayList;
import ashy.earl.player.ScheduleInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cover player's interactive content, played for its task's time: a recommended-products cover
 * (theme 3, one ProductItem) or a task's alpha videos (theme 2, AlphaVideoItems in turn). It tells
 * its PlayStateListener what the template schedulers tell theirs: onPrepared when a run's first item
 * prepares, onPlayStart when it starts playing, onPlayEnd when the run's time is up, onPlayError when
 * playing fails.
 */
public class CoverScheduler extends PlayList {
    private static final int MSG_PLAY_END = 13;
    private final CacheManager cacheManager;
    private final Handler handler;
    private PlayStateListener listener;
    private long taskId;
    private int type;
    private float playSeconds;
    private boolean runStarting;
    private boolean runPlaying;

    public CoverScheduler(CacheManager cacheManager) {
        super("CoverScheduler");
        this.cacheManager = cacheManager;
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == MSG_PLAY_END) {
                    Logger2.infoFormat("recommend", "%s~ cover task %d play end", "CoverScheduler", taskId);
                    stopPlay();
                    if (listener != null) {
                        listener.onPlayEnd(CoverScheduler.this, taskId, type);
                    }
                }
                return false;
            }
        });
    }

    public void setListener(PlayStateListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a recommendation. While a products cover plays, the new recommendation goes to it (a
     * different visitor is shown next); otherwise a new cover run starts.
     */
    public void startCoverPro(RecommendResource resource) {
        ScheduleInfo playing = getPlayingCover();
        if (type == 3 && playing != null && playing.item instanceof ProductItem) {
            ((ProductItem) playing.item).updateProductData(resource);
            return;
        }
        startRun(3, resource.resourceId, resource.weight, Collections.<ResourceKey>singletonList(resource), "cover-pro");
    }

    /** Plays these alpha videos in turn for duration seconds as task taskId. */
    public void setAlphaVideoTask(List contents, long taskId, float duration) {
        startRun(2, taskId, duration, new ArrayList<ResourceKey>((List<InteractiveContents.SingleContent>) contents), "alpha-video");
    }

    private void startRun(int type, long taskId, float seconds, List<ResourceKey> keys, String reason) {
        this.type = type;
        this.taskId = taskId;
        this.playSeconds = seconds;
        runStarting = true;
        runPlaying = true;
        handler.removeMessages(MSG_PLAY_END);
        playList(keys, reason);
    }

    public void stopPlay() {
        handler.removeMessages(MSG_PLAY_END);
        runStarting = false;
        runPlaying = false;
        playList(new ArrayList<ResourceKey>(), "cover force stop");
        notifyStopPlayNow("cover force stop");
    }

    public ScheduleInfo getPlayingCover() {
        return getPlayingInfo();
    }

    /** The number of faces in view, shown on a playing products cover. */
    public void setFaceState(int state) {
        ScheduleInfo playing = getPlayingInfo();
        if (playing != null && playing.item instanceof ProductItem) {
            ((ProductItem) playing.item).setFaceNum(state);
        }
    }

    /** The id of the task this run plays. */
    public long getTaskId() {
        return taskId;
    }

    @Override
    protected PlayItem buildPlayItem(ResourceKey key, long startTime) {
        if (key instanceof RecommendResource) {
            return new ProductItem((RecommendResource) key);
        }
        return new AlphaVideoItem((InteractiveContents.SingleContent) key, cacheManager);
    }

    @Override
    protected void onItemStateChanged(PlayItem item, int state, Object extra) {
        super.onItemStateChanged(item, state, extra);
        if (state == PlayItem.PREPARING && runStarting) {
            runStarting = false;
            if (listener != null) {
                listener.onPrepared(this, taskId, type);
            }
        } else if (state == PlayItem.STARTED && runPlaying) {
            runPlaying = false;
            if (listener != null) {
                listener.onPlayStart(this, taskId, type);
            }
            handler.sendEmptyMessageDelayed(MSG_PLAY_END, (long) (playSeconds * 1000));
        }
    }

    @Override
    protected void onOkPlayChanged(boolean okPlay, ScheduleInfo info) {
        super.onOkPlayChanged(okPlay, info);
        if (!okPlay && getPlayingInfo() != null) {
            stopPlay();
            if (listener != null) {
                listener.onPlayError(null, taskId, type);
            }
        }
    }

    @Override
    protected void onStop() {
    }
}
