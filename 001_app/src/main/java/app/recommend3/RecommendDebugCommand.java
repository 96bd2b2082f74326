/*
 * Builds a human-readable dump of the recommendation engine's current state and sends it to the
 * shell reporter as one block of text. handleCmd reads the singletons for screen info, push
 * config, the recommend controller and the context manager, then appends a fixed sequence of
 * sections: bind state, camera activation, trigger/event/broadcast logs, cache status, current
 * context, and scene tasks. The private describe helpers turn each InteractiveTask into prose:
 * describeSceneTasks walks the play task list, and for each task calls describeTriggerConditions
 * and describeAction. describeTriggerConditions in turn calls describeTriggerLogic for the
 * new-style trigger and its direct children. Every helper returns a String built locally, so no
 * state is shared between calls.
 */
package app.recommend3;

import android.text.TextUtils;

import app.cache2.CacheManager2;
import app.data.PlayerScreenInfo;
import app.interactive.InteractiveTask;
import app.recommend.PushConfigManager;
import app.recommend.RecommendController;
import app.recommend.task.ContextManager;
import app.recommend2.ContentDataHelper;
import app.recommend2.RecommendTasks;

import com.dorsazo.player.base.app.ScreenManager;
import com.dorsazo.shell.ShellCommand;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecommendDebugCommand extends ShellCommand {

    public RecommendDebugCommand() {
        // handleCmd never reads args, which agrees with the usage text passed here.
        super("recommend", "Recommend Debug", "recommend (no args)");
    }

    /**
     * Lists the displayed contents of both action formats, old ActionData first and then
     * NewActionData, each content as its own block of lines. A legacy action can carry a single
     * contentData and a contentDatas list; both are printed when present. New-style Content
     * entries get three lines rather than four because they have no play-order field. If both
     * arguments are null, or carry no contents, the result is an empty string.
     */
    private String describeAction(final InteractiveTask.ActionData action, final InteractiveTask.NewActionData newAction) {

        final StringBuilder sb = new StringBuilder();
        if (action != null) {
            if (action.contentData != null) {
                final InteractiveTask.ContentData contentData = action.contentData;
                sb.append("展示內容  类型:").append(InteractiveTask.typeName(contentData.themeId)).append("\n");
                sb.append("展示內容  播放时长:").append(contentData.playTime).append("\n");
                sb.append("展示內容  播放模式:").append(contentData.playOrder).append("\n");
                sb.append("播放事件 :").append(contentData.intent).append("\n");
            }

            if (action.contentDatas != null && !action.contentDatas.isEmpty()) {
                for (final InteractiveTask.ContentData it : action.contentDatas) {
                    sb.append("展示內容  类型:").append(InteractiveTask.typeName(it.themeId)).append("\n");
                    sb.append("展示內容  播放时长:").append(it.playTime).append("\n");
                    sb.append("展示內容  播放模式:").append(it.playOrder).append("\n");
                    sb.append("播放事件 :").append(it.intent).append("\n");
                }
            }
        }

        if (newAction != null) {
            if (newAction.contents != null && !newAction.contents.isEmpty()) {

                for (final InteractiveTask.Content it : newAction.contents) {
                    sb.append("展示內容  类型:").append(InteractiveTask.typeName(it.themeId)).append("\n");
                    sb.append("展示內容  播放时长:").append(it.duration).append("\n");
                    sb.append("播放事件 :").append(it.intent).append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns a single "tasks empty" line when the controller has no play task or the task list is
     * null or empty. Otherwise it writes one block per task, closed by a separator row.
     */
    private String describeSceneTasks(final RecommendController controller) {
        final RecommendTasks task = controller.getContentFetcher().getPlayTask();
        final StringBuilder sb = new StringBuilder();
        if (task == null || task.tasks == null || task.tasks.isEmpty()) {
            sb.append("推荐任务 为空").append("\n");
            return sb.toString();
        }
        sb.append("推荐任务 ").append("描述").append("\n");
        for (InteractiveTask item: task.tasks ) {

            final List<InteractiveTask.ContextData> contexts = item.contexts;
            if (contexts != null && !contexts.isEmpty()) {

                // Only the first context of each task is described; any further contexts are not
                // printed here.
                final InteractiveTask.ContextData context = contexts.get(0);
                sb.append("当上下文为 ");
                sb.append("推荐内容类型 :" + InteractiveTask.typeName(context.contextType));
                sb.append("推荐任务ID :" + context.taskId);
                sb.append("\n");
                // A csValue of 0 prints the "needed" text; every other value, including negatives,
                // prints "not needed".
                sb.append("是否考虑上下问题 :").append(context.csValue == 0 ? "需要" : "不需要").append("\n");
            }

            final String triggerDesc = describeTriggerConditions(item.trigger, item.triggers);
            final InteractiveTask.ActionData action = item.action;
            final InteractiveTask.NewActionData newAction = item.newAction;
            sb.append("触发描述 : ").append(triggerDesc).append("\n");
            final String actionDesc = describeAction(action, newAction);
            sb.append("动作描述 : ").append(actionDesc).append("\n");
            sb.append("=====================================================").append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns an empty string for a null trigger or one with an empty type. This means the type
     * field decides whether any part of the trigger, including its params, is described.
     */
    private String describeTriggerLogic(final InteractiveTask.MTrigger trigger) {
        final StringBuilder sb = new StringBuilder();
        if (trigger != null && !TextUtils.isEmpty(trigger.type)) {

            final String triggerLogic = trigger.type;
            sb.append("当前总触发逻辑为 : ").append(triggerLogic).append("\n");
            sb.append("触发外设说明 : ").append(trigger.name).append("\n");
            if(trigger.params != null && !trigger.params.isEmpty()) {
                final HashMap<String, String> conditions = trigger.params;
                // cmd and params are collected across the whole loop, because HashMap iteration
                // order is unspecified and the two keys may arrive in either order.
                String  cmd = null;
                String params = null;

                // Keys about faces are checked first, the rest depend on the trigger's peripheral
                for (final Map.Entry<String, String> it: conditions.entrySet()) {
                    final String key = it.getKey();
                    final String value = it.getValue();
                    if ("face_num".equals(key)) {
                        if (">=1".equals(value)) {
                            sb.append("当前有人进入识别区").append("\n");
                        }
                    }
                    else if ("gender".equals(key)) {
                        if (!TextUtils.isEmpty(value)) {
                            sb.append("性别 : ").append(value).append("\n");
                        }
                    }
                    else if ("age_range".equals(key)) {
                        if (!TextUtils.isEmpty(value)) {
                            sb.append("年龄范围 : ").append(value).append("\n");
                        }
                    }
                    else if ("vip".equals(key)) {
                        // Boolean.valueOf yields true only for the text "true" in any letter case;
                        // null or any other value prints nothing.
                        if (Boolean.valueOf(value)) {
                            sb.append("当前有VIP 会员 进入识别区").append("\n");
                        }
                    }

                    else if ("usertoken_list".equals(key)) {
                        if (!TextUtils.isEmpty(value)) {
                            sb.append("当前有指定VIP 会员 进入识别区").append(value).append("\n");
                        }
                    }
                    else if ("im_cmd".equals(trigger.name)) {
                        if ("cmd".equals(key)) {
                            cmd = value;
                        }
                        else if ("params".equals(key)) {
                            params = value;
                        }
                    }
                    else if ("no_click".equals(trigger.name)) {
                        if ("time".equals(key)) {
                            sb.append("当无点击事件 持续时间:").append(value).append("\n");
                        }
                    }
                    else if ("click".equals(trigger.name)) {
                        if ("label".equals(key)) {
                            sb.append("当点击事件触发  事件标签为:").append(value).append("\n");
                        }
                    }
                    else if ("label_key".equals(key)) {
                        sb.append("当外部传感器触发 设备类型:").append(trigger.deviceType).append("传输数据为:").append(value).append("\n");
                    }
                    else if ("is_over".equals(key)) {
                        sb.append("当任务状态为 :").append(value).append("\n");
                    }
                    else if ("wait".equals(trigger.name)) {
                        sb.append("当以上事件触发后 持续时间:").append(value).append("\n");
                    }
                }

                // The IM command line is written only once both a non-empty cmd and a non-empty
                // params were seen. If either is missing, nothing is printed for it.
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(params)) {
                    sb.append("当前IM 命令为 :").append(cmd).append("参数为:").append(params).append("\n");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Describes the new-style MTrigger first and the legacy TriggerData list after it,
     * concatenating both when a task has both.
     */
    private String describeTriggerConditions(final InteractiveTask.MTrigger ntrigger, final List<InteractiveTask.TriggerData> triggers) {

        final StringBuilder sb = new StringBuilder();
        if (ntrigger != null && !TextUtils.isEmpty(ntrigger.type)) {

            final String triggerLogic = describeTriggerLogic(ntrigger);
            sb.append("触发条件描述 :").append(triggerLogic).append("\n");
            // Only one level of nesting is expanded: each child goes through describeTriggerLogic,
            // which does not look at that child's own list.
            if (ntrigger.list != null && !ntrigger.list.isEmpty()) {
                for (final InteractiveTask.MTrigger item: ntrigger.list) {
                    sb.append("下级触发条件描述 :").append(describeTriggerLogic(item)).append("\n");
                }
            }
        }

        if (triggers == null || triggers.isEmpty()) {
            return sb.toString();
        }

        // Each TriggerData prints only the first kind that is set, in the order face, label,
        // click, IM, last task state, delay. For example, an item with both faceTrigger and
        // imTrigger set shows only the face conditions.
        for (InteractiveTask.TriggerData item: triggers ) {

            final InteractiveTask.FaceTrigger faceTrigger = item.faceTrigger;
            final InteractiveTask.ImTrigger imTrigger = item.imTrigger;
            final InteractiveTask.ClickTrigger clickTrigger = item.clickTrigger;
            final InteractiveTask.LabelTrigger labelTrigger = item.labelTrigger;
            if (faceTrigger != null) {

                final String personType = faceTrigger.personFlg;
                if (!TextUtils.isEmpty(faceTrigger.ageRange)) {
                    sb.append("年龄范围 : ").append(faceTrigger.ageRange).append("\n");
                }

                if (!TextUtils.isEmpty(faceTrigger.gender)) {
                    sb.append("性别 : ").append(faceTrigger.gender).append("\n");
                }

                if (!TextUtils.isEmpty(personType)) {
                    // personFlg values other than "0" and ">=1" print no line about presence.
                    if (personType.equals("0")) {
                        sb.append("当前无人").append("\n");
                    } else if (personType.equals(">=1")) {
                        sb.append("当前有人进入识别区").append("\n");
                    }
                }

                if (faceTrigger.isVip) {
                    sb.append("当前有VIP 会员 进入识别区").append("\n");
                }

                if (!TextUtils.isEmpty(faceTrigger.userTokenArray)) {
                    sb.append("当前有指定VIP 会员 进入识别区").append(faceTrigger.userTokenArray).append("\n");
                }
            } else if (labelTrigger != null) {
                sb.append("当外部传感器触发 设备类型:").append(labelTrigger.labelType).append("传输数据为:").append(labelTrigger.labelKey).append("\n");

            } else if(clickTrigger != null) {
                if ("click".equals(clickTrigger.state)) {
                    sb.append("当点击事件触发  事件标签为:").append(clickTrigger.clickLabel).append("\n");
                } else {
                    sb.append("当无点击事件:").append("\n");
                }
            } else if (imTrigger != null) {
                sb.append("当前IM 命令为 :").append(imTrigger.cmd).append("参数为:").append(imTrigger.params).append("\n");
            }
            else if (item.lastTaskPlayState != null) {
                sb.append("当任务状态为 :").append(item.lastTaskPlayState).append("\n");
            }
            else if (item.delayTime > 0) {
                sb.append("当上述条件触发延迟 时间 :").append(item.delayTime).append("\n");
            }
        }

        return sb.toString();
    }

    @Override
    protected void handleCmd(CmdReporter reporter, CmdArgs args) {
        PushConfigManager pushConfigManager = PushConfigManager.getInstance();
        RecommendController centerService = RecommendController.getInstance();

        // Sections are appended in a fixed order. Most begin with a newline so that each header
        // starts on its own line.
        StringBuilder sb = new StringBuilder();
        sb.append("This is a recommend debug dump, it may changed in the future!");

        PlayerScreenInfo screenInfo = ScreenManager.getInstance().getScreenInfo();
        // The bind-state line is skipped entirely when no screen info is available.
        if (screenInfo != null) {
            sb.append("\n屏幕绑定状态:").append(PlayerScreenInfo.bindStateName(screenInfo.serverInfo.bind));
        }

        // The enabled flag only selects between two camera activation messages; it does not change
        // what is dumped later.
        if (pushConfigManager.isEnabled()) {
            sb.append("\n摄像头外设:").append("需要设备激活").append('\n');
        } else {
            sb.append("\n摄像头外设:").append("摄像头 无需设备激活").append('\n');
        }

        List<String> triggerLog = centerService.getTriggerLog();
        // A null log and an empty log both produce the same placeholder text after the header.
        if (triggerLog != null && triggerLog.size() != 0) {

            sb.append("\n外设触发记录:");
            sb.append("\n");

            for (String item: triggerLog ) {
                sb.append(item);
                sb.append("\n");
            }
        } else {
            sb.append("\n外设触发记录:").append("no device data come").append("\n");
        }

        List<String> eventLog = centerService.getEventLog();
        if (eventLog != null && eventLog.size() != 0) {

            sb.append("\n条件命中记录:");
            sb.append("\n");
            for (String item: eventLog ) {
                sb.append(item);
                sb.append("\n");
            }
        } else {
            sb.append("\n条件命中记录:").append("no trigger Hit").append("\n");
        }
        // This header is written even when the content cache helper is null, and in that case
        // nothing follows it.
        sb.append("内容缓存记录：").append("\n");
        final ContentDataHelper helper = centerService.getContentCache();
        if (helper != null) {
            // An empty or null cache list means no cache was submitted, which is reported
            // separately from loads that failed.
            final List<CacheManager2.ResourceSetLoad> resourceSetLoads = helper.getCacheLoader().getCacheList();
            if (resourceSetLoads != null && !resourceSetLoads.isEmpty()) {
                // Count the loads whose recommend resources are not cached yet
                int count = 0;
                for (final CacheManager2.ResourceSetLoad it: resourceSetLoads) {
                    if (!it.isResourceReady("recommend_interaction")) {
                        ++count;
                    }
                }
                // Example: with three loads where one is not ready for recommend_interaction,
                // count is 1 and the line reports 1 uncached item. With all three ready, the
                // "cache normal" line is written instead.
                if (count > 0) {
                    sb.append("推荐内容有: ").append(count).append("没有缓存成功").append("\n");
                }
                else {
                    sb.append("推荐内容缓存正常").append("\n");
                }
            } else {
                sb.append("没有提交缓存").append("\n");
            }
        }

        List<String> broadcastLog = centerService.getBroadcastLog();
        if (broadcastLog != null && broadcastLog.size() != 0) {
            sb.append("\n内容播放记录:");
            sb.append("\n");
            for (String item: broadcastLog ) {
                sb.append(item);
                sb.append("\n");
            }
        } else {
            sb.append("\n内容播放记录:").append("no Content play").append("\n");
        }


        List<Integer> tags = ContextManager.getInstance().getTypeIds();
        if (tags != null && !tags.isEmpty()) {
            final StringBuilder tempBuilder = new StringBuilder();
            for (Integer item: tags ) {
                // Each type id is turned into its name followed by "/ ", so the list always ends
                // with a trailing separator. For example, ids [3, 5] give "name3/ name5/ ".
                tempBuilder.append(InteractiveTask.typeName(item)).append("/ ");
            }

            sb.append("当前上下文:").append(tempBuilder.toString()).append("\n");
        }
        else {
            sb.append("当前上下文:").append("正常普通播放").append("\n");
        }


        sb.append("场景任务描述:").append(describeSceneTasks(centerService)).append("\n");


        // Reads the same play task that describeSceneTasks used, but prints the raw toString of
        // each task's contexts, trigger and newAction. This gives a field-level view alongside the
        // prose above.
        RecommendTasks recommendTasks = centerService.getContentFetcher().getPlayTask();
        if (recommendTasks != null && recommendTasks.tasks != null && !recommendTasks.tasks.isEmpty()) {
            sb.append("recommend task:").append("\n");
            for (InteractiveTask task: recommendTasks.tasks) {
                sb.append("task contexts= ").append(task.contexts).append("\n");
                sb.append("task trigger= ").append(task.trigger).append("\n");
                sb.append("task action= ").append(task.newAction).append("\n");
                sb.append("=====================================================").append("\n");
            }
        } else {
            sb.append("recommend task:").append("null").append("\n");
        }

        sb.append("recommend contents:").append("\n");
        // The current content is appended only when the cache helper exists; the header above is
        // printed either way.
        if (helper != null) {
            sb.append(helper.getCurrentContent()).append("\n");
        }

        // The whole dump goes out in a single sendLine call, with its embedded newlines kept.
        reporter.sendLine(sb.toString());
    }
}
