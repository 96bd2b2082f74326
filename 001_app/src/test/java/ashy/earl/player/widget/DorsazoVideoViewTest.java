package ashy.earl.player.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.dorsazo.player.base.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The SurfaceView video view as VideoImageItem uses it when the view is added at once: the video
 * is loaded first and played when the item is attached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DorsazoVideoViewTest {
    static final String VIDEO = "/data/media/clip.mp4";

    @Test
    public void aVideoLoadedThenPlayedStartsOnceItIsPrepared() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app, app.getPackageName(), "test", 1, false);
        ShadowSystemProperties.override("persist.sys.use_mediaplayer", "true");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(8000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DorsazoVideoView view = new DorsazoVideoView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        view.load(VIDEO, false);
        view.play();
        // the surface arrives after play: the player is made and prepared then
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();

        MediaPlayer player = ReflectionHelpers.getField(view.getPlayer(), "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }
}
