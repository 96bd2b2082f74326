/*
 * For one screen, reads page schedules from a torralix task source, hands them to
 * onSchedulesChanged and saves them to the screen's history store. init, handed to initAfter by
 * start, takes the current task, subscribes, marks itself inited, then notifies and saves without
 * comparing. Later task changes notify and save only when the schedules differ. The main screen
 * uses the shared task source; other screens get a source built for their id, which stop shuts
 * down.
 */
package app.page2;

import app.dorsazo.client.HistoryStore;
import app.json.JsonConverter;
import app.json.JsonUtils;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torralix.TorralixPlayList;
import torralix.TorralixTaskJson;
import torralix.TorralixTaskSource;

public abstract class PageTasksProvider extends AppBase {

    /**
     * Writes tasks to history as a JSON object whose "schedules" array is built with the page
     * schedule codec; encode returns null if building the JSON fails.
     */
    private static final JsonConverter PAGE_TASKS_JSON = new JsonConverter() {
        @Override
        public JSONObject toJson(Object data) {
            return encode((PageTasks) data);
        }

        @Override
        public PageTasks fromJson(JSONObject json) {
            return new PageTasks(JsonUtils.fromJsonArray(
                    json.optJSONArray("schedules"), TorralixTaskJson.pageScheduleCodec));
        }

        public JSONObject encode(PageTasks tasks) {
            try {
                final JSONObject json = new JSONObject();
                final JSONArray data = JsonUtils.listToJsonArray(tasks.schedules, TorralixTaskJson.pageScheduleCodec);
                json.put("schedules", data);
                return json;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    };

    private static final HistoryStore.Key PAGE_TASKS_KEY = new HistoryStore.Key(PAGE_TASKS_JSON);

    private final TorralixTaskSource scheduleHandle;

    private final HistoryStore historyStore;

    private PageTasks schedules;

    public PageTasksProvider(long screenId) {
        if (ScreenSubsystemRegistry.isMainScreen(screenId)) {
            scheduleHandle = TorralixTaskSource.getInstance();
        } else {
            scheduleHandle = new TorralixTaskSource(screenId);
        }
        // Each screen saves to its own store, as its task source does; the main screen's is the
        // default one.
        historyStore = ScreenSubsystemRegistry.getInstance().getScreenCache(screenId);
    }

    private TorralixTaskSource.TaskListener listener = new TorralixTaskSource.TaskListener() {
        @Override
        public void onTaskChanged(TorralixPlayList pages) {
            final PageTasks newValue = parseSchedules(pages);
            // A null current value always counts as changed: from null, even a null new value
            // notifies and saves again, while a non-null list equal to the current one is ignored.
            if (PageTasksProvider.this.schedules == null || !PageTasksProvider.this.schedules.equals(newValue)) {
                PageTasksProvider.this.schedules = newValue;
                onSchedulesChanged(PageTasksProvider.this.schedules);
                historyStore.save("torralix_page_tasks", PAGE_TASKS_KEY, PageTasksProvider.this.schedules, null);
            }
        }

    };

    private PageTasks parseSchedules(TorralixPlayList pages) {
        // A null play list yields null schedules, not an empty PageTasks.
        return pages == null ? null : new PageTasks(pages.pageSchedules);
    }

    @Override
    protected void init() {
        this.schedules = parseSchedules(scheduleHandle.getCurrentTask());
        scheduleHandle.addListener(listener);
        // Marked inited before the first onSchedulesChanged call, which happens even when the
        // schedules are null.
        markInited();
        onSchedulesChanged(this.schedules);
        historyStore.save("torralix_page_tasks", PAGE_TASKS_KEY, this.schedules, null);
    }

    public void start() {
        // The task source is the only dependency init waits on.
        initAfter(scheduleHandle);
    }

    /**
     * Stops the source this provider built for its screen; the main screen's shared source keeps
     * running.
     */
    public void stop() {
        if (scheduleHandle != TorralixTaskSource.getInstance()) {
            scheduleHandle.stop();
        }
    }

    /**
     * Receives null when the source has no current task.
     */
    protected abstract void onSchedulesChanged(PageTasks schedules);

    public PageTasks getSchedules() {
        return schedules;
    }
}
