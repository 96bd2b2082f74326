package app.talrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;
import static support.TestSupport.reply;
import static support.TestSupport.serve;
import static support.TestSupport.url;

import android.app.Application;
import android.util.Base64;

import app.dorsazo.client.HistoryStore;

import com.dorsazo.shell.CommandRegistry;
import com.sun.net.httpserver.HttpServer;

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

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.PlayerScreen;
import standin.ServerModules;

/**
 * KfcPrice started as the app starts its managers: the store price config comes with the screen's
 * config from the server app, the price file from an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KfcPriceTest {
    private static final String PRICES = "{\"menu\":[{\"id\":\"burger\",\"price\":2150}]}";

    private HttpServer server;
    private volatile String body;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
    }

    private static String encrypt(String text, String key, String iv) throws Exception {
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "DES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.US_ASCII)));
        return Base64.encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    private String configs(String key, String iv) throws Exception {
        String url = url(server, "/store/price.txt");
        JSONObject price = new JSONObject().put("price_url", url).put("gap", 300)
                .put("encrytype", new JSONObject().put("encryptionDESKey", b64(key)).put("encryptionIV", b64(iv)));
        return new JSONObject().put("configs", new JSONObject().put("storeprice", price.toString())).toString();
    }

    @Test
    public void priceFileIsFetchedDecryptedKeptAndDumpedOnceTheConfigGivesTheRightKey() throws Exception {
        server = serve("/store/price.txt", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("If-None-Match"));
            exchange.getResponseHeaders().add("ETag", "v" + requests.size());
            reply(exchange, 200, body);
        });

        Application app = initApp(true);
        PlayerScreen player = new PlayerScreen(42, null, null);
        ServerModules.Screen screen = player.screen;
        // The server's key doesn't fit the file the store serves.
        body = encrypt(PRICES, "rightkey", "initvect");
        screen.configInfo = configs("wrongkey", "initvect");
        player.ready(app);

        KfcPrice price = KfcPrice.getInstance();
        price.start();
        assertTrue(idleUntil(() -> price.isInited() && requests.size() == 1 && price.getCurrentConfig().getInfo().length() > 0));
        assertTrue(price.getCurrentConfig().getInfo().contains("Can't decrypy price"));
        assertNull(price.getPriceText());

        // The server's config changes to the right key: the file is fetched again and kept.
        screen.callback.onConfigChanged(configs("rightkey", "initvect"));
        assertTrue(idleUntil(() -> requests.size() == 2 && PRICES.equals(price.getPriceText())));
        assertEquals("update ok", price.getCurrentConfig().getInfo());
        String history = HistoryStore.getInstance().getString("kfc_price_history");
        assertTrue(history, history.contains("\"etag\":\"v2\""));

        // Shell: "price dump" writes the decrypted prices to a file.
        String out = CommandRegistry.getInstance().execute("price dump", "c1");
        assertTrue(out, out.contains("price dump succeed"));
        File dump = new File(app.getFilesDir(), "priceDump.txt");
        assertEquals(PRICES, new String(Files.readAllBytes(dump.toPath()), StandardCharsets.UTF_8));

        // "price recheck" fetches the file anew.
        body = encrypt(PRICES.replace("2150", "2250"), "rightkey", "initvect");
        assertTrue(CommandRegistry.getInstance().execute("price recheck", "c1").contains("rechecking price..."));
        assertTrue(idleUntil(() -> {
            String text = price.getPriceText();
            return requests.size() == 3 && text != null && text.contains("2250");
        }));
    }
}
