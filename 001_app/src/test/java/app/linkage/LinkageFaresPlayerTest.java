package app.linkage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.im.ImClient;
import app.members.membersDataSource;
import app.rensavel.ChannelManager;
import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.ServerAppStandIn;
import standin.ServerModules;

/**
 * LinkageFaresPlayer hearing the prize notices over IM: with no linked screen the notice is held
 * for 100 s, and the remote-debug command opens the remote assistance app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LinkageFaresPlayerTest {

    private static String control(String json) {
        return "[@ds_control@][[##json##:" + json + "]]";
    }

    @Test
    public void prizeNoticeIsHeldForLinkedScreensThenDropped() throws Exception {
        Application app = initApp(true);
        ServerModules.Im im = new ServerModules.Im();
        ServerAppStandIn.modules.put("im", im);
        ServerAppStandIn.connect(app);
        ImClient.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
        // made before the channel manager is up, as at app start, so its message codecs register
        LinkageFaresPlayer player = LinkageFaresPlayer.getInstance();
        ReflectionHelpers.callInstanceMethod(AppBase.class, ScreenManager.getInstance(), "markInited");
        ReflectionHelpers.callInstanceMethod(AppBase.class, ChannelManager.getInstance(), "markInited");
        player.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isInited());
        membersDataSource state = ReflectionHelpers.getField(player, "stateHolder");

        im.receive("server-1", control("{\"cmd\":\"lxj_senior_prize_notify\",\"prize_code\":\"A017\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state.hasImMessage);
        assertEquals("A017", new JSONObject(state.imMessage).getString("prize_code"));

        // a later notice restarts the hold
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        im.receive("server-1", control("{\"cmd\":\"lxj_primary_prize_notify\",\"prize_code\":\"B002\"}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(state.hasImMessage);
        assertEquals("B002", new JSONObject(state.imMessage).getString("prize_code"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertFalse(state.hasImMessage);
        assertEquals("", state.imMessage);

        im.receive("server-1", control("{\"cmd\":\"qiniu_remote_debug_start\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.shutuo.remoteassistance", started.getComponent().getPackageName());
        assertEquals("com.shutuo.remotecontrol.NoDisplayActivity", started.getComponent().getClassName());
    }
}
