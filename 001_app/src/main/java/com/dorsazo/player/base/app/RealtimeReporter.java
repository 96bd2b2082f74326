/*
 * Sends playback reports. reportPlayState queues a JSON record through ReportManager and, when
 * ScreenManager has screen info with a positive server id, also sends a formatted command string
 * over ImClient to "cloudapi-engine". reportTorralix and reportLxj send only such a command
 * string. Each formats its text with Locale.CHINA, so %d and %.2f produce ASCII digits and a '.'
 * decimal point, and each stamps the text with the current time in seconds.
 */
package com.dorsazo.player.base.app;

import app.core.Logger2;
import app.data.PlayerScreenInfo;
import app.im.ImClient;
import app.report.ReportManager;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RealtimeReporter {

    /**
     * 播放状态上报。
     *
     * @param scheduleId
     *          排期ID。
     * @param playType
     *          播放状态。
     * @param sectionId
     *          节目ID。
     * @param sectionType
     *          节目类型。
     * @param etag
     *          节目资源ETag。
     * @param duration
     *          播放时长。
     * @param loadTime
     *          加载时长。
     */
    public static void reportPlayState(long scheduleId, String playType,
                                       long sectionId, String sectionType,
                                       String etag, float duration, float loadTime)
    {
        if (Logger2.isLoggable("base", Log.DEBUG)) {
            Logger2.debugFormat("base", "%s~ sendPlayState, scheduleId:%d, sectionId:%d, " +
                            "secitonType:%s, etag:%s, duration:%.2f, prepareTime:%.2f",
                    "RealtimeReporter",
                    scheduleId, sectionId, sectionType, etag, duration, loadTime);
        }
        // "wddzp" is kept as is. Otherwise only a type split by "_" into exactly two parts keeps
        // its first part: "video_12" gives "video", while "video", "a_b_c", an empty string or
        // null give "normal".
        if (!"wddzp".equals(sectionType)) {
            //去下划线
            if (!TextUtils.isEmpty(sectionType)) {
                String[] parts = sectionType.split("_");
                sectionType = (parts.length == 2? parts[0]: "normal");
            } else {
                sectionType = "normal";
            }
        }
        // Whole seconds since the epoch; the JSON and the IM message carry this same value.
        long realtime = System.currentTimeMillis() / 1000L;
        JSONObject r = new JSONObject();
        // org.json rejects NaN and infinite numbers, so a NaN duration or loadTime throws here;
        // the fields after it are skipped, and the partial object is still reported.
        try {
            r.put("app_status", "bind");
            r.put("ds_status", "playing");
            r.put("sche_id", scheduleId);
            r.put("section_id", sectionId);
            r.put("player_tm", realtime);
            r.put("cs_type", sectionType);
            r.put("duration", duration);
            r.put("etag", etag);
            r.put("load_tm", loadTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ReportManager.getInstance().report("ds_play_info", r.toString());
        PlayerScreenInfo screenInfo = ScreenManager.getInstance().getScreenInfo();
        // Without screen info, or with a server id of 0 or less, only the ReportManager record
        // goes out.
        if (screenInfo == null || screenInfo.serverInfo.id <= 0) {
            return;
        }
        // Built from the normalized type: "video" and section 42 give "video_42".
        String showid = sectionType + "_" + sectionId;
        // Fields are joined by "||"; for example, duration 12.5 and loadTime 0.25 end the message
        // with "12.50_0.25]]".
        String content = String.format(Locale.CHINA, "[#ds_player#][[##cmd##report||%d||%d||%s||%s||%d||%s||%.2f_%.2f]]",
                screenInfo.serverInfo.id, scheduleId, playType, showid, realtime, etag, duration, loadTime);
        ImClient.getInstance().sendMsg("cloudapi-engine", content);
    }

    /**
     * LinkMove层播放状态上报。
     *
     * @param groupId
     *          联播组ID。
     * @param taskId
     *          任务ID。
     * @param splitCount
     *          分屏数量。
     * @param operator
     *          类型。
     * @param stageId
     *          节目ID。
     * @param packageId
     *          资源ETag。
     * @param duration
     *          播放时长。
     * @param loadTime
     *          加载时长。
     * @param demandScreenIds
     *          屏ID列表。
     */
    public static void reportTorralix(long groupId, long taskId,
                                      int splitCount, String operator, long stageId,
                                      String packageId, double duration, float loadTime,
                                      long[] demandScreenIds)
    {
        if (Logger2.isLoggable("base", Log.DEBUG)) {
            Logger2.debugFormat("base", "%s~ sendTorralixState, groupId:%d, taskId:%d, splitCount:%d, " +
                            "type:%s, sectionId:%d, etag:%s, duration:%.2f, prepareTime:%.2f, screenIds:%s",
                    "RealtimeReporter",
                    groupId, taskId, splitCount,
                    operator, stageId, packageId, duration, loadTime, Arrays.toString(demandScreenIds));
        }

        // Comma-joined ids with the trailing comma removed: {3, 7} gives "3,7", and null or an
        // empty array leaves the last field empty.
        final StringBuilder screenIds = new StringBuilder();
        if (demandScreenIds != null) {
            for (long id : demandScreenIds) {
                screenIds.append(id).append(',');
            }
            if (screenIds.length() > 0) {
                screenIds.deleteCharAt(screenIds.length() - 1);
            }
        }
        long realtime = System.currentTimeMillis() / 1000L;
        // Sent without the server-id check that reportPlayState makes; the last field is the
        // joined screen id list.
        String content = String.format(Locale.CHINA, "[#ds_player#][[##cmd##vs_report||%d||%d||%d||%d||%s||%.2f_%.2f||%s]]",
                groupId, taskId, stageId, realtime, packageId, duration, loadTime, screenIds.toString());
        ImClient.getInstance().sendMsg("cloudapi-engine", content);
    }

    public static void reportLxj(String prizeId)
    {
        if (Logger2.isLoggable("base", Log.DEBUG)) {
            Logger2.debugFormat("base", "%s~ sendLxjState, prizeId:%s", "RealtimeReporter", prizeId);
        }
        // The screen id is sent as ScreenManager returns it, with no check that it is positive.
        long screenId = ScreenManager.getInstance().getScreenId();
        // Fractional seconds printed with two decimals by %.2f, whereas the other two reports use
        // whole seconds.
        double now = System.currentTimeMillis() / 1000d;
        String content = String.format(Locale.CHINA,
                "[#ds_player#][[##cmd##lxj_prize_report||%d||%s||%.2f]]", screenId, prizeId, now);
        ImClient.getInstance().sendMsg("cloudapi-engine", content);
    }

}
