package com.dorsazo.player.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.dorsazo.game.standin.GameClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.PlayerScreen;

/**
 * A game app binds MessageProxyerService, registers, and its messages reach GameHelper
 * (an IM message goes out through the IM module); the player's messages reach the game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageProxyerServiceTest {
    private static final String GAME = "com.dorsazo.roulettegame";
    private PlayerScreen screen;
    private MessageProxyerService service;
    private final GameClient game = new GameClient();

    @Before
    public void setUp() throws Exception {
        Application app = initApp(false);
        screen = new PlayerScreen(42, null, null).ready(app);
        // the game app's uid, as the proxy learns it from the binder call
        shadowOf(app.getPackageManager()).setNameForUid(Process.myUid(), GAME);
        service = Robolectric.setupService(MessageProxyerService.class);
        Intent intent = new Intent().setClassName(GameClient.PLAYER, GameClient.PROXY_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(GameClient.PLAYER, GameClient.PROXY_SERVICE), service.onBind(intent));
    }

    private static Bundle im(String to, String message) {
        Bundle data = new Bundle();
        data.putString("im_to", to);
        data.putString("im_message", message);
        return data;
    }

    @Test
    public void aRegisteredGameSendsImThroughThePlayerAndGetsThePlayersMessages() {
        assertTrue(game.connect(RuntimeEnvironment.getApplication()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isConnected());

        assertTrue(game.send(7, im("user-1", "score:10")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("user-1:score:10", screen.im.sent.get(0));

        Bundle data = new Bundle();
        data.putString("im_message", "hi");
        service.sendMessageToClient(GAME, 56, data);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(56, game.received.get(0)[0]);
        assertEquals("hi", ((Bundle) game.received.get(0)[1]).getString("im_message"));
    }

    @Test
    public void messagesOfAnUnregisteredGameAreDropped() {
        assertTrue(game.connect(RuntimeEnvironment.getApplication()));
        shadowOf(Looper.getMainLooper()).idle();
        game.send(1, null);
        shadowOf(Looper.getMainLooper()).idle();

        game.send(7, im("user-1", "score:10"));
        service.sendMessageToClient(GAME, 51, new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.im.sent.isEmpty());
        assertTrue(game.received.isEmpty());
    }
}
