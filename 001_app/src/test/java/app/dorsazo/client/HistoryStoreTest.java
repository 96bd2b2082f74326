package app.dorsazo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.initApp;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.json.JsonConverter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HistoryStoreTest {
    /** A point as {"x":..,"y":..}. */
    private static final JsonConverter<int[]> POINT = new JsonConverter<int[]>() {
        @Override
        public JSONObject toJson(int[] p) {
            try {
                return new JSONObject().put("x", p[0]).put("y", p[1]);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int[] fromJson(JSONObject json) {
            return new int[]{json.optInt("x"), json.optInt("y")};
        }
    };

    @Before
    public void setUp() {
        Application app = initApp(false);
    }

    @Test
    public void aNewInstanceGivesBackWhatAnEarlierOneStored() throws Exception {
        HistoryStore first = new HistoryStore("screen-7");
        first.putString("db_version", "1");
        first.putObject("point", new HistoryStore.JsonCacheKey<>(POINT), new int[]{3, 4}, null);

        HistoryStore second = new HistoryStore("screen-7");
        CountDownLatch ready = new CountDownLatch(1);
        second.runWhenReady(ready::countDown);
        assertTrue(ready.await(15, TimeUnit.SECONDS));
        assertEquals("1", second.getString("db_version"));
        int[] point = second.getObject("point", new HistoryStore.Entry<>(POINT));
        assertEquals(3, point[0]);
        assertEquals(4, point[1]);
        // Another store name keeps its own keys.
        assertNull(HistoryStore.getInstance().getString("db_version"));
    }

    @Test
    public void clearedOrRemovedValuesReadAsAbsent() {
        HistoryStore store = HistoryStore.getInstance();
        store.putObject("point", new HistoryStore.CodecWriter<>(POINT), new int[]{1, 2});
        store.putString("point", "");
        assertNull(store.getObject("point", new HistoryStore.CodecWriter<>(POINT)));
        store.put("a", "x");
        store.remove("a");
        assertNull(new HistoryStore("default").get("a"));
    }
}
