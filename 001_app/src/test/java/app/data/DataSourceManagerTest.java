package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.idleUntil;
import static support.TestSupport.initApp;

import android.app.Application;
import android.net.Uri;

import app.screen2.ScreenClient;

import com.dorsazo.net.NetCore;
import com.dorsazo.shell.CommandRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;
import standin.ServerAppStandIn;
import standin.ServerModules;

/**
 * C5: ds:// requests answered by the registered sources (the "screen" source as the app registers
 * it), mocks set through the shell's "data" command, and the request history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataSourceManagerTest {
    private Application app;

    @Before
    public void setUp() {
        app = initApp(true);
    }

    @Test
    public void screenSourceAnswersAndShellMockReplacesTheAnswer() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        ServerModules.Screen screen = new ServerModules.Screen();
        screen.screenInfo = "{\"id\":42,\"name\":\"lobby\",\"shopId\":7,\"shopName\":\"north\",\"envToken\":\"pubds-1\"}";
        screen.fetchState = "{\"status\":\"ok\"}";
        screen.configInfo = "{\"configs\":{\"shop_info\":\"{\\\"storecode\\\":\\\"S-9\\\"}\"}}";
        ServerAppStandIn.modules.put("screen", screen);
        ServerAppStandIn.modules.put("netcore", new ServerAppStandIn.NetcoreModule(backend.baseUrl()));
        ServerAppStandIn.connect(app);
        idleUntil(() -> ScreenClient.getInstance().getConfigInfo() != null);
        NetCore.getInstance();

        DataSourceManager manager = DataSourceManager.getInstance();
        manager.register(new ScreenDataSource());
        assertEquals("window.registerDataSource(\"[\\\"screen\\\"]\")", manager.getRegisterScript());

        String url = "ds://screen/data?item=screenInfo,shopInfo";
        JSONObject rst = new JSONObject(manager.handleRequest(url, "page"));
        assertEquals("ok", rst.getString("rst"));
        JSONObject data = rst.getJSONArray("data").getJSONObject(0);
        assertEquals(42, data.getJSONObject("screenInfo").getLong("id"));
        assertEquals("pubds", data.getJSONObject("screenInfo").getString("env"));
        assertEquals("S-9", data.getJSONObject("shopInfo").getString("storeCode"));
        assertTrue(!data.has("deviceInfo"));

        backend.queue(200, "{\"mocked\":true}");
        CommandRegistry shell = CommandRegistry.getInstance();
        String out = shell.execute("data mock " + url + " " + backend.baseUrl() + "/mock.json", "c1");
        assertTrue(out, out.contains("Starting fetch mock rst from"));
        idleUntil(() -> "{\"mocked\":true}".equals(manager.handleRequest(url, "page")));
        assertEquals("{\"mocked\":true}", manager.handleRequest(url, "page"));

        String history = shell.execute("data", "c1");
        assertTrue(history, history.contains("page, " + url));
        assertTrue(history, history.contains("Total 1 mocks"));
        assertTrue(shell.execute("data sources", "c1").contains("screen"));
        backend.close();
    }

    @Test
    public void aRequestWithoutPathIsAnsweredWithData() throws Exception {
        DataSourceManager manager = DataSourceManager.getInstance();
        DataSource source = new DataSource("bare") {
            @Override
            protected JSONArray queryState(Uri path) {
                return new JSONArray().put("idle");
            }

            @Override
            protected JSONArray queryData(Uri path) {
                return new JSONArray().put("all");
            }
        };
        manager.register(source);
        JSONObject rst = new JSONObject(manager.handleRequest("ds://bare", "page"));
        manager.unregister(source);
        assertEquals("all", rst.getJSONArray("data").getString(0));
    }

    @Test
    public void unknownSourcesErrorsAndMockUrlsFollowTheRules() throws Exception {
        DataSourceManager manager = DataSourceManager.getInstance();
        DataSource failing = new DataSource("fail") {
            @Override
            protected JSONArray queryState(Uri path) throws DataSourceException {
                return new JSONArray().put("idle");
            }

            @Override
            protected JSONArray queryData(Uri path) throws DataSourceException {
                throw new DataSourceException(404, "no such item");
            }
        };
        manager.register(failing);
        try {
            manager.register(failing);
            throw new AssertionError("second register of one name must throw");
        } catch (IllegalArgumentException expected) {
        }

        assertNull(manager.handleRequest("ds://nobody/data", "page"));
        JSONObject error = new JSONObject(manager.handleRequest("ds://fail/data?item=x", "page"));
        assertEquals("error", error.getString("rst"));
        assertEquals(404, error.getInt("code"));
        assertEquals("no such item", error.getString("msg"));
        JSONObject state = new JSONObject(manager.handleRequest("ds://fail/state", "page"));
        assertEquals("idle", state.getJSONArray("data").getString(0));

        String out = CommandRegistry.getInstance().execute("data mock ds://fail/data ftp://host/x", "c1");
        assertTrue(out, out.contains("Unsupported mock rstUrl"));
        for (int i = 0; i < 12; i++) {
            manager.handleRequest("ds://fail/data?n=" + i, "loop");
        }
        String history = CommandRegistry.getInstance().execute("data", "c1");
        assertTrue(history, history.contains("Total 10 history"));
        assertTrue(history, !history.contains("ds://fail/data?n=1,") && history.contains("ds://fail/data?n=11"));
        manager.unregister(failing);
        assertNull(manager.handleRequest("ds://fail/data", "page"));
    }
}
