package dorsazo.defaultplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.find;
import static support.TestSupport.fullHdLayout;
import static support.TestSupport.initApp;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import ashy.earl.player.ItemPlayer;
import ashy.earl.player.TransitionPlayer;
import ashy.earl.player.widget.DorsazoVideoView;
import ashy.earl.player_normal.items.SectionItem;
import ashy.earl.player_normal.items.VideoImageItem;
import ashy.earl.player_normal.items.VideoItem;
import standin.PlayerScreen;

/**
 * The default-play schedulers of PlayActivity's main player: the first-prepare item at start, the
 * fallback item after it, and QaScheduler.playUrl (PlayActivity's cmd=debug intent) playing a web
 * page section in front of them, with the intent's local video over the page when it names one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultPlaySchedulersTest {
    private FrameLayout container;

    @Before
    public void setUp() {
        Application app = initApp(false);
        container = fullHdLayout(app);
    }

    private static void idle(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void theDefaultItemPlaysFirstThenTheDebugUrlPlaysAsAWebSection() {
        FirstPrepareScheduler first = new FirstPrepareScheduler();
        FallbackScheduler fallback = new FallbackScheduler();
        QaScheduler qa = QaScheduler.getInstance();
        ItemPlayer player = new ItemPlayer("normal", container, first, qa, fallback);
        player.setSwitcher(new TransitionPlayer());
        player.start();
        idle(3);

        // the first-prepare item played and handed over to the fallback's own default item
        assertTrue(player.getPlayingItem().item instanceof DefaultPlayItem);
        assertEquals(fallback, player.getPlayingItem().schedule);

        qa.playUrl("http://qa.test/page.html", 1080, 1920, null, 160, 90, 0, 0);
        idle(1);
        assertEquals("preparing", qa.getState());
        WebView web = find(container, WebView.class);
        assertEquals("http://qa.test/page.html", shadowOf(web).getLastLoadedUrl());

        // the page finishes loading: after the render delay the section is prepared and starts
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://qa.test/page.html");
        idle(5);
        assertEquals("start", qa.getState());
        assertTrue(player.getPlayingItem().item instanceof SectionItem);
        assertEquals(qa, player.getPlayingItem().schedule);
    }

    /** PlayActivity's cmd=debug intent with a "video" extra, on a bound screen; the page loads. */
    private SectionItem playDebugVideo() throws Exception {
        new PlayerScreen(6060, null, null).ready(RuntimeEnvironment.getApplication());
        ShadowSystemProperties.override("persist.sys.use_mediaplayer", "true");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/data/qa/clip.mp4"),
                new ShadowMediaPlayer.MediaInfo(8000, 0));
        QaScheduler qa = QaScheduler.getInstance();
        ItemPlayer player = new ItemPlayer("normal", container, qa, new FallbackScheduler());
        player.setSwitcher(new TransitionPlayer());
        player.start();
        idle(2);

        qa.playUrl("http://qa.test/video.html", 1080, 1920, "/data/qa/clip.mp4", 160, 90, 0, 0);
        idle(1);
        WebView web = find(container, WebView.class);
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://qa.test/video.html");
        idle(5);
        assertEquals("start", qa.getState());
        return (SectionItem) player.getPlayingItem().item;
    }

    @Test
    public void aDebugUrlWithAVideoPlaysThePageWithTheVideoFileOverIt() throws Exception {
        SectionItem item = playDebugVideo();
        assertTrue(item.getVideoController() instanceof VideoItem);

        // the video view gets its surface: the file is opened and prepared
        TextureView video = find(container, TextureView.class);
        SurfaceTexture texture = new SurfaceTexture(0);
        video.setSurfaceTexture(texture);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1920, 1080);
        idle(2);
        assertEquals(8000, item.getVideoController().getPlayer().getDuration());
    }

    @Test
    public void withoutVideoViewSupportTheVideoGetsASurfaceViewOverItsCover() throws Exception {
        ShadowSystemProperties.override("persist.sys.video_view", "false");
        SectionItem item = playDebugVideo();
        // no cover picture: the item is prepared without it, and its video view is shown on start
        assertTrue(item.getVideoController() instanceof VideoImageItem);
        assertTrue(find(container, SurfaceView.class) instanceof DorsazoVideoView);
    }
}
