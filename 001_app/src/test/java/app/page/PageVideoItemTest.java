package app.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.waitFor;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Application;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.cache2.CacheManager2Test;
import app.cache2.ResourceSetParams;
import app.monitor.LoaderListenerAdapter;
import app.rensavel.ChannelManager;
import ashy.earl.player.ItemPlayer;
import ashy.earl.player.PlayScheduler;
import ashy.earl.player.ScheduleInfo;
import torralix.content.TorralixContents.TorralixContent;

/**
 * A video page as the page schedulers play it: its clip is in the page cache, the item is prepared
 * and started by the item player, the video view's surface comes up, the player (ExoPlayer 1
 * stand-in) gets ready, and the synced start position from the page player starts playback at
 * the shared position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageVideoItemTest {

    /** Schedules one page item to play now, as the page schedulers do. */
    static class OnePage extends PlayScheduler {
        final ashy.earl.player.PlayItem item;

        OnePage(ashy.earl.player.PlayItem item) {
            super("OnePage");
            this.item = item;
        }

        @Override public void dumpPlayList(StringBuilder saveTo, String pre) { }
        @Override protected void onOkPlayChanged(boolean playable, ScheduleInfo info) { }
        @Override protected void onStart() {
            newSchedule(item).setState(2).setStopType(3).notifyPreparing("page");
        }
        @Override protected void onStop() { }
    }

    @Test
    public void cachedClipPlaysFromTheSyncedPosition() throws Exception {
        CacheManager2Test.startCache();
        String clip = CacheManager2Test.url("/clip.mp4");
        TorralixContent content = new TorralixContent(1, 5, 12, "video", 10f, "etag-1",
                Collections.singletonList(new TorralixContent.CsData("clip", clip)), null, null, 0, 0);
        CacheManager pages = CacheManager2.getInstance().getOwnerCache("page-normal");
        List<String> cached = new CopyOnWriteArrayList<>();
        pages.addListener(new LoaderListenerAdapter() {
            @Override
            public void onLoadSucceed(CacheManager2.ResourceSetLoad load) {
                cached.add(load.request.uri);
            }
        });
        pages.edit().addParam(new ResourceSetParams.Builder(content.cacheGroup, content.cacheKey)
                .addResource(clip).build(), 2).deleteUnused().commit();
        waitFor("clip cached", 10, () -> cached.contains(content.cacheGroup));

        // Any clip is a 10 s video to the platform's media player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout pageLayout = new FrameLayout(activity);
        activity.setContentView(pageLayout);
        PageVideoItem item = new PageVideoItem(content, pages, false, ChannelManager.getInstance());
        new ItemPlayer("normal", pageLayout, new OnePage(item)).start();

        // Prepared from the cache, started; the video view's surface comes up.
        waitFor("item started", 10, () -> item.getState() == 4);
        SurfaceView video = findSurface((ViewGroup) item.getView2());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        waitFor("player ready", 10, () -> !players.isEmpty()
                && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.PREPARED);

        // The page player's shared start lies 2 s back: the clip plays from 2 s on.
        item.onPositionChanged(SystemClock.elapsedRealtime() - 2000);
        ShadowLooper.idleMainLooper();
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue("position " + player.getCurrentPositionRaw(), player.getCurrentPositionRaw() >= 2000);
        assertEquals(1, players.size());
    }

    static SurfaceView findSurface(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof SurfaceView) return (SurfaceView) group.getChildAt(i);
        }
        throw new AssertionError("no video view");
    }
}
