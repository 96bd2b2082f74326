package ashy.earl.player.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.initApp;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

/** Which player the blocks and items get from DorsazoMediaPlayer.MediaPlayerFactory. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DorsazoMediaPlayerTest {
    @Before
    public void setUp() {
        Application app = initApp(false);
    }

    @Test
    public void aRegisteredCreatorComesFirstAndGetsThePathWithoutTheLocalMusicMarker() {
        final List<String> asked = new ArrayList<>();
        final DorsazoMediaPlayer mine = new DorsazoMediaPlayer.FrameworkMediaPlayer();
        DorsazoMediaPlayer.MediaPlayerFactory.register(path -> {
            asked.add(path);
            return path.startsWith("rtsp://") ? mine : null;
        });

        assertSame(mine, DorsazoMediaPlayer.MediaPlayerFactory.createPlayer("rtsp://cam/1#localMusicIp#10.0.0.9"));
        assertEquals("rtsp://cam/1", asked.get(0));
        // A creator that declines leaves the choice to the factory.
        assertTrue(DorsazoMediaPlayer.MediaPlayerFactory.createPlayer("/data/a.mp4")
                instanceof DorsazoMediaPlayer.ExoMediaPlayer);
    }

    @Test
    public void thePropertyForcesTheFrameworkPlayerOtherwiseADeviceWithCodecsGetsTheExoPlayer() {
        // The device's props allow one MediaCodec video by default.
        assertTrue(DorsazoMediaPlayer.MediaPlayerFactory.createPlayer("/data/a.mp4")
                instanceof DorsazoMediaPlayer.ExoMediaPlayer);

        ShadowSystemProperties.override("persist.sys.use_mediaplayer", "true");
        assertTrue(DorsazoMediaPlayer.MediaPlayerFactory.createPlayer("/data/a.mp4")
                instanceof DorsazoMediaPlayer.FrameworkMediaPlayer);
    }
}
