package content;

import app.dorsazo.client.HistoryStore;
import app.json.JsonConverter;
import app.json.JsonUtils;

import com.dorsazo.player.base.app.AppBase;
import com.dorsazo.player.base.app.ScreenSubsystemRegistry;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

import torralix.TorralixPlayList;
import torralix.TorralixTaskJson;
import torralix.TorralixTaskSource;
import torralix.content.NormalTasks;

/**
 * The tasks a screen's normal torralix player plays: the play mode, the cycle length and the task
 * list of the screen's current TorralixPlayList. Each change is saved as "torralix_normal_tasks"
 * and then told to the subclass.
 */
public abstract class ResourceManager extends AppBase {
    public static final JsonConverter<NormalTasks> tasksCodec = new JsonConverter<NormalTasks>() {
        @Override
        public JSONObject toJson(NormalTasks tasks) {
            try {
                return new JSONObject()
                        .put("playMode", TorralixPlayList.playModeName(tasks.type))
                        .put("totalMs", tasks.cycleDuration)
                        .put("tasks", JsonUtils.listToJsonArray(tasks.items, TorralixTaskJson.taskCodec));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public NormalTasks fromJson(JSONObject json) {
            return new NormalTasks(TorralixPlayList.parsePlayMode(json.optString("playMode")),
                    json.optLong("totalMs"),
                    JsonUtils.fromJsonArray(json.optJSONArray("tasks"), TorralixTaskJson.taskCodec));
        }
    };
    private static final HistoryStore.ConverterKey<NormalTasks> tasksKey = new HistoryStore.ConverterKey<>(tasksCodec);

    private final HistoryStore store;
    private final TorralixTaskSource taskSource;
    private NormalTasks tasks;

    private final TorralixTaskSource.TaskListener taskListener = new TorralixTaskSource.TaskListener() {
        @Override
        public void onTaskChanged(TorralixPlayList playList) {
            NormalTasks newTasks = toTasks(playList);
            if (Objects.equals(tasks, newTasks)) {
                return;
            }
            tasks = newTasks;
            store.save("torralix_normal_tasks", tasksKey, newTasks, null);
            onTasksChanged(newTasks);
        }
    };

    public ResourceManager(long screenId) {
        ScreenSubsystemRegistry registry = ScreenSubsystemRegistry.getInstance();
        store = registry.getScreenCache(screenId);
        // Screen 0 is the main screen's shared task source; other screens use their own.
        taskSource = screenId == 0 ? TorralixTaskSource.getInstance()
                : (TorralixTaskSource) registry.getSubSystem(screenId, ScreenSubsystemRegistry.SubSystem.torralixTask);
    }

    /** A null play list gives null. */
    private static NormalTasks toTasks(TorralixPlayList playList) {
        if (playList == null) {
            return null;
        }
        return new NormalTasks(playList.playMode, playList.totalMs, playList.tasks);
    }

    @Override
    protected void init() {
        tasks = toTasks(taskSource.getCurrentTask());
        taskSource.addListener(taskListener);
        markInited();
        onTasksChanged(tasks);
    }

    public NormalTasks getTasks() {
        return tasks;
    }

    public void start() {
        initAfter(taskSource);
    }

    protected abstract void onTasksChanged(NormalTasks tasks);
}
