package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.cache2.CacheManager;
import app.cache2.CacheManager2;
import app.cache2.ResourceSetParams;
import app.dorsazo.client.HistoryStore;

import com.dorsazo.data.EnvInfo;
import com.dorsazo.net.NetCore;
import com.dorsazo.player.R;
import com.dorsazo.player.base.app.GrantPermissionModule;
import com.dorsazo.player.base.app.PlayerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.BackendStandIn;
import standin.PlayerScreen;
import standin.ServerAppStandIn;

/**
 * The play screen's download overlay (CallNumberOverlay) and screen id label (CallNumberLabel),
 * switched on by the player's kept settings (PlayerConfig's update-toast and show-id).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayScreenOverlaysTest {
    private Application app;
    private PlayerScreen player;

    @Before
    public void setUp() throws Exception {
        app = initApp(true);
        HistoryStore.getInstance().putString("config_enable_update_toast", "true");
        HistoryStore.getInstance().putString("config_enable_show_id", "true");
        // A portrait screen the player may not rotate.
        player = new PlayerScreen(42, "{\"id\":42,\"name\":\"hall\",\"key\":\"k42\",\"bind\":true,\"orientation\":2}", null).ready(app);
        PlayerConfig config = PlayerConfig.getInstance();
        config.start();
        assertTrue(idleUntil(() -> config.isEnabled(3) && config.isEnabled(4)));
    }

    @Test
    public void labelShowsTheScreenIdAndFollowsItUntilDetached() throws Exception {
        CallNumberLabel label = new CallNumberLabel();
        TextView view = new TextView(app);
        label.attach(view);
        assertEquals("ID:42", view.getText().toString());
        assertEquals(View.VISIBLE, view.getVisibility());

        player.screen.screenInfo = "{\"id\":43,\"name\":\"hall\",\"key\":\"k43\",\"bind\":true}";
        player.screen.callback.onScreenInfoChanged(player.screen.screenInfo, player.screen.screenString);
        assertTrue(idleUntil(() -> "ID:43".equals(view.getText().toString())));

        label.detach();
        player.screen.screenInfo = "{\"id\":44,\"name\":\"hall\",\"key\":\"k44\",\"bind\":true}";
        player.screen.callback.onScreenInfoChanged(player.screen.screenInfo, player.screen.screenString);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("ID:43", view.getText().toString());
    }

    @Test
    public void overlayCreatedAgainAfterReleaseIsTurnedForThePortraitScreen() {
        CallNumberOverlay overlay = new CallNumberOverlay();
        overlay.createView();
        overlay.release();
        View root = overlay.createView();
        assertEquals(-90f, root.findViewById(R.id.view_res0).getRotation(), 0f);
        overlay.release();
    }

    @Test
    public void downloadsOfTheCacheShowTheirProgressAndFadeOutWhenDone() throws Exception {
        MockWebServer files = new MockWebServer();
        files.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "image/png").setBody("png " + request.getPath());
            }
        });
        files.start(InetAddress.getLoopbackAddress(), 0);
        BackendStandIn backend = new BackendStandIn();
        ServerAppStandIn.NetcoreModule netcore = new ServerAppStandIn.NetcoreModule(backend.baseUrl());
        netcore.envInfo = new EnvInfo(Collections.singletonList(new EnvInfo.Env("public", "public",
                Collections.emptyList(), Collections.emptyList())), Collections.emptyList());
        ServerAppStandIn.modules.put("netcore", netcore);
        ServerAppStandIn.install(app);
        NetCore.getInstance();
        ShadowStatFs.registerStats(app.getFilesDir().getCanonicalFile(), 1 << 20, 1 << 19, 1 << 19);
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(pkg.requestedPermissions);
        GrantPermissionModule.getInstance().start();
        CacheManager2.getInstance().start();
        assertTrue(idleUntil(() -> CacheManager2.getInstance().isInited()));

        CallNumberOverlay overlay = new CallNumberOverlay();
        FrameLayout screen = new FrameLayout(app);
        View root = overlay.createView();
        screen.addView(root);
        // Portrait without rotation support: the message is turned to be read on the screen.
        assertEquals(-90f, root.findViewById(R.id.view_res0).getRotation(), 0f);
        assertEquals(View.INVISIBLE, root.getVisibility());
        TextView message = root.findViewById(R.id.view_res10);
        List<String> shown = new ArrayList<>();
        message.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });

        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + files.getPort();
        CacheManager owner = CacheManager2.getInstance().getOwnerCache("ds_player");
        owner.edit().addParam(new ResourceSetParams.Builder("menu", "1")
                .addResource(base + "/a.png").addResource(base + "/b.png").build(), 2).commit();
        assertTrue(idleUntil(() -> shown.contains("Download done")));
        assertEquals("Downloading resources", shown.get(0));
        // The done message fades out over a second, then the overlay hides and drops its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, root.getVisibility());
        assertEquals("", message.getText().toString());
        files.shutdown();
        backend.close();
    }
}
