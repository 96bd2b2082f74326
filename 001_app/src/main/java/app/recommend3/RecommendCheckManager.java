/*
 * Runs a one-shot self-check of the interactive recommendation feature and reports it two ways. A
 * StatefulTask reads the purchase switch, the play task list, per-load cache readiness and three
 * RecommendController logs, recording each as a 0/1 flag in a JSON object and, for problems, a
 * text line. The JSON is sent over ImClient to "cloudapi-engine", and the text is sent out in a
 * local broadcast. The singleton holds one current task: startCheck replaces it, and a finishing
 * task clears the reference only if it is still the current one.
 */
package app.recommend3;

import app.cache2.CacheManager2;

import android.content.Intent;

import app.recommend.PushConfigManager;
import app.recommend.RecommendController;

import app.recommend2.ContentDataHelper;
import app.recommend2.RecommendTasks;
import app.recommend2.TaskDataHelper;

import ashy.earl.common.task.StatefulTask;

import com.dorsazo.player.base.app.ScreenManager;

import app.im.ImClient;

import com.dorsazo.player.base.app.AppContext;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 互动推荐自查类
 */

public class RecommendCheckManager {

    private static volatile RecommendCheckManager instance;
    private RecommendCheckManager() {}

    public static RecommendCheckManager getInstance() {
        if (instance == null) {
            synchronized (RecommendCheckManager.class) {
                if (instance == null) {
                    instance = new RecommendCheckManager();
                }
            }
        }
        return instance;
    }

    /**
     * The most recently started check; set by startCheck and cleared by clearIfCurrent when that
     * same task finishes.
     */
    private CheckEngineTask task;
    /**
     * Any previous task gets cancelTask before being replaced, then the new task runs through
     * doTask, whose doWork ends in finishTask.
     */
    public void startCheck(TaskDataHelper tasks, ContentDataHelper player) {
        if (task != null) {
            task.cancelTask();
        }
        task = new CheckEngineTask(tasks, player);
        task.doTask();
    }

    private class CheckEngineTask extends StatefulTask {

        private TaskDataHelper tasks;
        private ContentDataHelper player;
        private CheckEngineTask(TaskDataHelper tasks, ContentDataHelper player) {
            super("CheckEngineTask~p cit");
            this.tasks = tasks;
            this.player = player;
        }

        /**
         * The isFinished guard keeps a second call from finishing the task twice or clearing the
         * field again.
         */
        private void finishTask() {
            if (isFinished()) {
                return;
            }

            finish("finish-with-" + getClass().getSimpleName());
            clearIfCurrent(this);
        }

        /**
         * Comparing against the shared field means a task replaced by a newer startCheck call
         * leaves the newer reference in place when it finishes.
         */
        private void clearIfCurrent(CheckEngineTask t) {
            if (t.equals(instance.task)) {
                instance.task = null;
            }
        }

        @Override
        protected void doWork() {
            // object gathers machine-readable flags for the IM report and sb the human-readable
            // summary for the broadcast; both are filled in the same pass.
            JSONObject object = new JSONObject();
            StringBuilder sb = new StringBuilder();
            sb.append("智能推荐");
            sb.append('\n');


            if (!PushConfigManager.getInstance().isEnabled()) {
                try {
                    object.put("recommend_buy", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sb.append("异常  没有购买 相关智能推荐APP");
                sb.append('\n');
            } else {
                try {
                    object.put("recommend_buy", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // recommend_task is 1 only if the play task exists and its list is non-empty;
            // otherwise the cache check is skipped and recommend_cache is never written.
            RecommendTasks recommendTasks = tasks.getPlayTask();
            List items;
            if (recommendTasks != null && (items = recommendTasks.tasks) != null &&!items.isEmpty()) {
                try {
                    object.put("recommend_task", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Counts loads whose "recommend_interaction" resource is not ready; e.g. five
                // loads with two not ready gives recommend_cache 0 and the count 2 in the text,
                // while zero not ready gives 1.
                List<CacheManager2.ResourceSetLoad> list = player.getCacheLoader().getCacheList();
                if (list != null && !list.isEmpty()) {
                    int c = 0;
                    for (CacheManager2.ResourceSetLoad load : list) {
                        if (!load.isResourceReady("recommend_interaction")) {
                            c++;
                        }
                    }
                    if (c > 0) {
                        try {
                            object.put("recommend_cache", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sb.append("异常 推荐内容");
                        sb.append(c);
                        sb.append("没有缓存");
                        sb.append('\n');
                    } else {
                        try {
                            object.put("recommend_cache", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sb.append("智能推荐当前工作状态正常 !");
                        sb.append('\n');
                    }
                } else {
                    // A null or empty cache list adds a warning line but writes no recommend_cache
                    // key.
                    sb.append("异常 推荐内容没有提交缓存");
                    sb.append('\n');
                }

            } else {
                sb.append("异常 任务数据为空");
                try {
                    object.put("recommend_task", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The trigger log is reported under the recommend_device keys; entries are joined with
            // one newline each, so ["a","b"] becomes "a\nb\n".
            List<String> deviceRecords = RecommendController.getInstance().getTriggerLog();
            if (deviceRecords != null && !deviceRecords.isEmpty()) {
                try {
                    object.put("recommend_device", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StringBuilder deviceInfo = new StringBuilder();
                for (String info : deviceRecords) {
                    deviceInfo.append(info).append("\n");
                }
                try {
                    object.put("recommend_device_record", deviceInfo.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    object.put("recommend_device", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The event log is reported under the recommend_trigger keys, joined the same way.
            List<String> triggerRecords = RecommendController.getInstance().getEventLog();
            if (triggerRecords != null && !triggerRecords.isEmpty()) {
                try {
                    object.put("recommend_trigger", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StringBuilder triggerInfo = new StringBuilder();
                for (String info : triggerRecords) {
                    triggerInfo.append(info).append("\n");
                }
                try {
                    object.put("recommend_trigger_record", triggerInfo.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    object.put("recommend_trigger", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The broadcast log works the same, except the joined text starts with a heading line
            // before the entries.
            List<String> contentRecords = RecommendController.getInstance().getBroadcastLog();
            if (contentRecords != null && !(contentRecords.size() == 0)) {
                try {
                    object.put("recommend_content_play", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StringBuilder contents = new StringBuilder();
                contents.append("\n内容播放记录:");
                contents.append("\n");
                for (String info : contentRecords) {
                    contents.append(info);
                    contents.append("\n");
                }
                try {
                    object.put("recommend_content_info", contents.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    object.put("recommend_content_play", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Both keys share one try, so if putting screen_id throws, cmd is not added.
            try {
                object.put("screen_id", ScreenManager.getInstance().getScreenId());
                object.put("cmd", "recommend_check_report");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The JSON is wrapped in a fixed envelope; with only a %s placeholder, the locale does
            // not change the output.
            String msg = String.format(Locale.CHINA, "[#ds_player#][[##json##:%s]]", object.toString());
            ImClient.getInstance().sendMsg("cloudapi-engine", msg);


            // The broadcast carries only the text summary, not the JSON flags.
            Intent intent = new Intent();
            intent.setAction("recommend.engine.check.reply.action");
            intent.putExtra("recommend_check_result", sb.toString());
            AppContext.getContext().sendBroadcast(intent);

            // Called after both sends, so the current-task reference stays set until the report is
            // out.
            finishTask();
        }

        public void cancelTask() {
            isFinished();
        }
    }
}
