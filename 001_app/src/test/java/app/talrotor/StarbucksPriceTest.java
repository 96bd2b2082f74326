package app.talrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;
import static support.TestSupport.reply;
import static support.TestSupport.serve;
import static support.TestSupport.startCaches;
import static support.TestSupport.url;

import android.app.Application;

import com.dorsazo.net.NetCore;
import com.dorsazo.shell.CommandRegistry;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.dorsazo.client.HistoryStore;
import ipc.aidl.PlayTaskManager;
import standin.BackendStandIn;
import standin.PlayerScreen;
import standin.ServerAppStandIn;

/**
 * Y5: StarbucksPrice as DorsazoApp starts it: the sold-out file's address and icons come with the
 * screen's config ("dmb_prod_soldout"), the file from an HTTP server on this machine. The file is
 * fetched and kept at start; the IM command "dmb_prodsoldout_data_ch" fetches it again (a
 * conditional request on the kept ETag), and the "starPrice" shell command shows and dumps it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StarbucksPriceTest {
    private HttpServer server;
    private BackendStandIn backend;
    private volatile String body = "{\"soldout\":[\"latte\"]}";
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        if (backend != null) backend.close();
    }

    private static String history() {
        String h = HistoryStore.getInstance().getString("starbucks_price_history");
        return h == null ? "" : h;
    }

    @Test
    public void soldOutFileIsFetchedAtStartAndOnTheImCommandAndTheShellShowsIt() throws Exception {
        server = serve("/sb/soldout.txt", exchange -> {
            requests.add(String.valueOf(exchange.getRequestHeaders().getFirst("If-None-Match")));
            exchange.getResponseHeaders().add("ETag", "v" + requests.size());
            reply(exchange, 200, body);
        });

        Application app = initApp(true);
        backend = new BackendStandIn();
        ServerAppStandIn.modules.put("netcore", new ServerAppStandIn.NetcoreModule(backend.baseUrl()));
        NetCore.getInstance();
        PlayerScreen player = new PlayerScreen(42, null, null);
        String url = url(server, "/sb/soldout.txt");
        JSONObject rules = new JSONObject().put("data_url", url)
                .put("encrytype", new JSONObject().put("encryptionDESKey", "a2V5").put("encryptionIV", "aXY="))
                .put("soldout_icon", new JSONArray().put(new JSONObject().put("type", "sold").put("url", "http://icons.test/sold.png")));
        player.screen.configInfo = new JSONObject().put("configs",
                new JSONObject().put("dmb_prod_soldout", rules.toString())).toString();
        player.ready(app);

        // As DorsazoApp starts them: permissions and the resource caches, then the play tasks.
        startCaches(app);
        PlayTaskManager.getInstance().start();
        StarbucksPrice price = StarbucksPrice.getInstance();
        price.start();
        assertTrue(idleUntil(() -> history().contains("\"etag\":\"v1\"")));
        assertEquals(Collections.singletonList("null"), requests);
        assertEquals(body, price.getPriceText());
        assertEquals("http://icons.test/sold.png", price.getSoldOutIcons().get("sold"));

        // The server says the sold-out data changed: fetched again, asking with the kept ETag.
        String first = body;
        body = "{\"soldout\":[\"latte\",\"mocha\"]}";
        player.im.receive("server", "[@ds_control@][[##json##:{\"cmd\":\"dmb_prodsoldout_data_ch\"}]]");
        assertTrue(idleUntil(() -> history().contains("\"etag\":\"v2\"")));
        assertEquals("v1", requests.get(1));
        assertEquals(body, price.getPriceText());
        assertTrue(!first.equals(price.getPriceText()));

        String shown = CommandRegistry.getInstance().execute("starPrice", "c1");
        assertTrue(shown, shown.contains("info=update ok") && shown.contains("etag=v2") && !shown.contains("a2V5"));
        String out = CommandRegistry.getInstance().execute("starPrice dump", "c1");
        assertTrue(out, out.contains("price dump succeed"));
        assertEquals(body, new String(Files.readAllBytes(new File(app.getFilesDir(), "priceDump.txt").toPath()),
                StandardCharsets.UTF_8));
    }
}
