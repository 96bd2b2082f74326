package app.page2;

import static org.junit.Assert.assertTrue;
import static support.TestSupport.initApp;
import static support.TestSupport.screenInfo;
import static support.TestSupport.waitFor;

import android.app.Application;

import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.dorsazo.client.HistoryStore;

/** A screen's page schedules, as its stored task gives them at start, saved back as "torralix_page_tasks". */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageTasksProviderTest {

    private static HistoryStore startWithStoredTask(long screenId, long serverId) throws Exception {
        HistoryStore store = ScreenSubsystemRegistry.getInstance().getScreenCache(screenId);
        store.putString("torralix_tasks", "{\"pageSchedule\":[{\"mode\":\"full_day\",\"serverId\":" + serverId
                + ",\"pages\":[],\"timeRanges\":[]}]}");
        PageTasksProvider provider = new PageTasksProvider(screenId) {
            @Override
            protected void onSchedulesChanged(PageTasks schedules) {
            }
        };
        provider.start();
        waitFor("schedules of screen " + screenId, provider::isInited);
        return store;
    }

    @Test
    public void twoScreensKeepTheirOwnSavedSchedules() throws Exception {
        initApp(false);
        screenInfo("{\"serverInfo\":{\"id\":4242,\"name\":\"lobby\"},\"torralixJoined\":true}");

        HistoryStore first = startWithStoredTask(42L, 1000);
        HistoryStore second = startWithStoredTask(43L, 2000);

        assertTrue(String.valueOf(first.getString("torralix_page_tasks")).contains("\"serverId\":1000"));
        assertTrue(String.valueOf(second.getString("torralix_page_tasks")).contains("\"serverId\":2000"));
    }
}
