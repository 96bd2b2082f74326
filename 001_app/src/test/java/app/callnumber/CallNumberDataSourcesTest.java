package app.callnumber;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static support.TestSupport.initApp;

import android.app.Application;
import android.os.Looper;

import app.data.DataSource;
import app.data.DataSourceManager;
import app.hardware.client.HardwareClient;

import com.dorsazo.callnumserver.CallNumService;
import com.dorsazo.data.PosQueryRst;
import com.dorsazo.data.PosRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.OtherApps;

/**
 * The call-number data sources as web templates ask them ("ds://<source>/..."), fed by the
 * call-number server stand-in through HardwareClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallNumberDataSourcesTest {
    private final List<DataSource> registered = new ArrayList<>();

    @Before
    public void connect() {
        Application app = initApp(true);
        OtherApps.install(app, "com.dorsazo.hardware", 90, "com.dorsazo.callnumserver.CallNumService", CallNumService.class);
        HardwareClient.getInstance().connectIfNeeded(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void reset() throws Exception {
        for (DataSource s : registered) {
            DataSourceManager.getInstance().unregister(s);
        }
        Field f = HardwareClient.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        CallNumService.listeners.clear();
        CallNumService.queries.clear();
        CallNumService.calls.clear();
    }

    private void register(DataSource source) {
        DataSourceManager.getInstance().register(source);
        registered.add(source);
    }

    private static JSONObject ask(String url) throws Exception {
        return new JSONObject(DataSourceManager.getInstance().handleRequest(url, "test"));
    }

    @Test
    public void aPosQueryIsAnsweredFromTheCallNumberServer() throws Exception {
        register(new PosDataSource());
        Map<String, List<PosRecord>> data = Collections.singletonMap("product",
                Collections.singletonList(new PosRecord("p1", new JSONObject().put("prod_id", "7").put("name", "Tea"))));
        CallNumService.calls.put("ds://pos/query?pos=qdm&compress=true", (List) Collections.singletonList(new PosQueryRst("qdm", 3, data)));

        JSONObject rst = ask("ds://pos/query?pos=qdm");

        assertEquals("ok", rst.getString("rst"));
        JSONObject pos = rst.getJSONArray("data").getJSONObject(0);
        assertEquals("qdm", pos.getString("pos"));
        assertEquals(3, pos.getInt("version"));
        assertEquals("Tea", pos.getJSONArray("product").getJSONObject(0).getString("name"));
    }

    @Test
    public void callerListsAreServedByCallerAndStyle() throws Exception {
        register(new CallDataSource());
        CallNumService.sendData("meiwei", "bigsmall", 2, "[{\"table\":\"big\",\"values\":[\"A12\"],\"waitNum\":3}]");
        CallNumService.sendCallerNumber("zigbee", "single", 1, "[{\"state\":\"calling\"}]");
        shadowOf(Looper.getMainLooper()).idle();

        JSONArray all = ask("ds://call/query").getJSONArray("data");
        assertEquals(2, all.length());
        JSONArray meiwei = ask("ds://call/query?caller=meiwei").getJSONArray("data");
        assertEquals(1, meiwei.length());
        assertEquals("A12", meiwei.getJSONObject(0).getJSONArray("list").getJSONObject(0).getJSONArray("values").getString(0));
        // a caller with a list but no status yet has no state entry
        assertEquals(0, ask("ds://call/state?style=single").getJSONArray("data").length());
        assertEquals(0, ask("ds://call/query?caller=nobody").getJSONArray("data").length());
    }

    @Test
    public void anUnknownLocalKeyAnswers404() throws Exception {
        register(LocalDataSource.getInstance());
        JSONObject rst = ask("ds://local/query?key=none");
        assertEquals("error", rst.getString("rst"));
        assertEquals(404, rst.getInt("code"));
    }
}
