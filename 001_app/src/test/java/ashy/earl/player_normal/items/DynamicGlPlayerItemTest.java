package ashy.earl.player_normal.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.widget.FrameLayout;

import com.android.kdxmediaplayerservice.utils.GLRenderer;
import com.dorsazo.player.base.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ashy.earl.player.PlayError;
import app.cover2.Section;
import app.resource.ResourceInfo;

/**
 * A "d9v" video on a KDX screen: PlayerItemFactory gives the item that plays it through the
 * "3d_video" plug-in's GLRenderer. GL does not run here, so the test creates the renderer's
 * SurfaceTexture as the GL thread would and reads back what the item set on the renderer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DynamicGlPlayerItemTest {
    static final String VIDEO = "/data/3d/promo_d9v.mp4";

    @Test
    public void aD9vVideoOnAKdxPlaysInThePluginRendererIn3dVideoMode() {
        List<String> events = new ArrayList<>();
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        PlayerItem item = d9vItem(container, events);
        assertTrue(item instanceof DynamicGlPlayerItem);
        item.attachView();
        GLSurfaceView view = (GLSurfaceView) container.getChildAt(0);
        GLRenderer renderer = ReflectionHelpers.getField(view, "mRenderer");

        // the GL thread's surface: the renderer hands its SurfaceTexture to the item on the main loop
        renderer.onSurfaceCreated(null, null);
        // no player until the main loop runs
        assertNull(ReflectionHelpers.getField(item, "mediaPlayer"));
        shadowOf(Looper.getMainLooper()).idle();

        // the video is prepared into that texture, started, and the renderer shows it in 3D
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(item, "mediaPlayer"), "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(1, (int) ReflectionHelpers.getField(renderer, "mMediaType"));
        assertTrue(ReflectionHelpers.<Boolean>getField(renderer, "m3Dmode"));
        assertEquals(List.of("prepared"), events);
    }

    @Test
    public void anItemReleasedBeforeThePluginSurfaceArrivesStartsNoPlayer() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        PlayerItem item = d9vItem(container, new ArrayList<>());
        item.attachView();
        GLRenderer renderer = ReflectionHelpers.getField(container.getChildAt(0), "mRenderer");

        // the plug-in reports its surface, but the item is released before the main loop runs
        renderer.onSurfaceCreated(null, null);
        item.release();
        shadowOf(Looper.getMainLooper()).idle();

        // the late surface starts no player that nobody would stop
        assertNull(ReflectionHelpers.getField(item, "mediaPlayer"));
    }

    private static PlayerItem d9vItem(FrameLayout container, List<String> events) {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, false);
        ShadowBuild.setModel("KDX");
        ShadowSystemProperties.override("persist.sys.use_mediaplayer", "true");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(8000, 0));
        Section.VideoInfo info = new Section.VideoInfo(0, 0, 1920, 1080, "file://" + VIDEO, null, true, false,
                "promo_d9v", null, null, null, null, null, null, null, null);
        ResourceInfo video = new ResourceInfo(0L, null, null, VIDEO, 0, 0L, 0L, null, null, null, 0, true, 0L, null, null);
        return PlayerItemFactory.INSTANCE.createItem(container,
                new PlayerItem.ItemAttr(info, video, null, false), new PlayerItem.ItemListener() {
                    @Override
                    public void onPrepared() {
                        events.add("prepared");
                    }

                    @Override
                    public void onError(PlayError error) {
                        events.add("error");
                    }

                    @Override
                    public void onPlayEnd() {
                        events.add("end");
                    }
                });
    }
}
