/*
 * Fetches one screen's mock play list from a remote JSON API and turns the reply into a
 * TorralixPlayList through a tree of shared, static JsonConverter instances. requestApi sends the
 * screen id, and the array parser hands each reply object to mockTaskListCodec. That codec builds
 * keep-control info, screen layouts and task data itself, and sends the "vs_cs_list" schedules
 * through scheduleCodec, which uses pageCodec, which uses tileCodec and sectionCodec, with
 * themeIconCodec for page conditions. Some parsers drop an entry by returning null when the entry
 * has no usable range or sections. After parsing, prefixSectionIds can rewrite section ids in
 * place, and package-level getters expose several codecs to other classes.
 */
package api.mockscreen;

import torralix.TorralixPlayList;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.DataParser;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.RetryPolicy;

import app.core.Logger2;
import app.json.JsonConverter;
import app.json.JsonUtils;

import device.DeviceCheck;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import collection.LongSparseMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.schedule.TimeRange;
import schedule.timerange.TimeRangeParser;

/**
 * Each instance holds the one screen id it asks for, and the ApiRequest base class is
 * parameterised with the play list type that requestApi returns.
 */
public class MockScreenTaskRequest extends ApiRequest<TorralixPlayList> {

    /**
     * Maps a PageKey to and from two JSON fields. On read, a missing id becomes 0 through optLong
     * and a missing name becomes the empty string.
     */
    public static final JsonConverter themeIconCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return toJsonPageKey((TorralixPlayList.PageKey)obj);
        }

        @Override
        public TorralixPlayList.PageKey fromJson(JSONObject obj) {
            long id = obj.optLong("theme_icon_waitting_time");
            String name = obj.optString("theme_wishid", "");
            return new TorralixPlayList.PageKey(id, name);
        }

        public JSONObject toJsonPageKey(TorralixPlayList.PageKey obj) {
            try {
                // If put throws JSONException, the stack trace is printed and an empty object is
                // returned, so this method returns an object rather than throwing.
                return new JSONObject().put("theme_icon_waitting_time", obj.id)
                        .put("theme_wishid", obj.name);
            }
            catch (JSONException e) {
                e.printStackTrace();
                return new JSONObject();
            }
        }
    };

    /**
     * Builds a PlayPage from one page object. A page that has an item scene condition keeps its
     * tiles exactly as parsed. Any other page must pass fillSectionDuration, or it is rejected
     * with null.
     */
    public static final JsonConverter pageCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return toJsonPlayPage((TorralixPlayList.PlayPage)obj);
        }

        @Override
        public TorralixPlayList.PlayPage fromJson(JSONObject obj) {
            // Seconds become milliseconds with truncation. For example, 2.5 becomes 2500, and a
            // missing field becomes 0.
            long duration = (long)(obj.optDouble("duration", 0.0d) * 1000.0d);
            ArrayList<TorralixPlayList.PlayTile> tiles = JsonUtils.fromJsonArray(obj.optJSONArray("tiles"), tileCodec);
            // The condition object goes through themeIconCodec, and its result rides along as the
            // page's condition key.
            JSONObject itemConditionObj = obj.optJSONObject("item_scene_condition");
            if (itemConditionObj != null) {
                TorralixPlayList.PageKey pageCondition = JsonUtils.fromJsonObject(itemConditionObj, themeIconCodec);
                return new TorralixPlayList.PlayPage(obj.optLong("page_id"), duration, tiles, pageCondition);
            }
            else {
                List<TorralixPlayList.PlayTile> newTiles = fillSectionDuration(tiles, duration);
                // A page without a condition is rejected here when fillSectionDuration finds an
                // empty tile list, a non-positive duration, or a tile with no usable sections.
                if(newTiles == null) return null;
                return new TorralixPlayList.PlayPage(obj.optLong("page_id"), duration, newTiles);
            }
        }

        // Checks and fixes the tiles in place and returns the same list, or null to reject the
        // page. Every tile needs at least one section. Only tiles with exactly one section are
        // changed. A zero-duration section takes the page's duration, so a page of 10000 ms turns
        // a 0 ms section into a 10000 ms one. A single section with a negative duration is
        // removed, which empties the tile and rejects the page. Tiles with several sections are
        // left as they are. The section lists must be mutable for set and remove to work.
        private List<TorralixPlayList.PlayTile> fillSectionDuration(List<TorralixPlayList.PlayTile> tiles, long duration) {
            if (tiles == null || tiles.isEmpty() || duration <= 0) {
                return null;
            }
            
            final int size = tiles.size();
            for (int i = 0; i < size; i = i + 1) {
                final TorralixPlayList.PlayTile tile = tiles.get(i);
                final List<TorralixPlayList.SectionInfo> sections = tile.sections;
                if (sections == null || sections.isEmpty()) {
                    return null;
                }
                
                if (tile.sections.size() == 1) {
                    final TorralixPlayList.SectionInfo first = tile.sections.get(0);
                    if (first.duration == 0) {
                        // The replacement keeps the section's id and type and changes only the
                        // duration.
                        final TorralixPlayList.SectionInfo newFirst = new TorralixPlayList.SectionInfo(first.sectionId, first.sectionType, duration);
                        tile.sections.set(0, newFirst);
                    } else {
                        // In this branch the list holds one section with a non-zero duration, so
                        // the loop removes it only if that duration is negative.
                        final Iterator<TorralixPlayList.SectionInfo> iterator = tile.sections.iterator();
                        while (iterator.hasNext()) {
                            final TorralixPlayList.SectionInfo next = iterator.next();
                            if (next.duration <= 0) {
                                iterator.remove();
                            }
                        }
                        if (tile.sections.isEmpty()) {
                            return null;
                        }
                    }
                }
            }
            return tiles;
        }

        public JSONObject toJsonPlayPage(TorralixPlayList.PlayPage obj) {
            return null;
        }
    };


    /**
     * Builds a PlayTask from one schedule entry. The play mode picks the schedule type: full_day
     * gives 1, time_range 2, week_range 3, month_range 4, single_use_range 6, interrupt 7, and
     * anything else 1. Each of the four range modes returns null, dropping the schedule, when none
     * of its ranges parse.
     */
    private static final JsonConverter scheduleCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return toJsonPlayTask((TorralixPlayList.PlayTask)obj);
        }

        @Override
        public TorralixPlayList.PlayTask fromJson(JSONObject obj) {
            final String playMode = obj.optString("play_mode");
            // The fixed Asia/Shanghai zone and Chinese locale go into every parse call, so the
            // schedule times are read in that zone whatever the device's own zone is.
            final TimeZone tz = TimeZone.getTimeZone("Asia/Shanghai");
            final Calendar calendar = Calendar.getInstance(tz, Locale.CHINA);
            // Only the exact value 1 turns keep_timeline on, and a missing field means off.
            final boolean keepTimeline = obj.optInt("keep_timeline") == 1;
            int iScheduleType;
            List<TimeRange> timeRange;
            List<TimeRange> timeGrounp = null;
            if("full_day".equals(playMode)) {
                iScheduleType = 1;
            } else if("time_range".equals(playMode)) {
                iScheduleType = 2;
                
                // The lookup order is: "new_time_range" as an array, then the same key as a single
                // string, then "time_range" as an array, then as a string. Each later step runs
                // only while nothing has parsed, so an array whose entries all fail still falls
                // through to the next source.
                JSONArray newRangeArray = obj.optJSONArray("new_time_range");
                if (newRangeArray != null) {
                    int l = newRangeArray.length();
                    for (int i = 0; i < l; ++i) {
                        String timeRangeStr = newRangeArray.optString(i);
                        TimeRange t = TimeRangeParser.parseTimeRange(timeRangeStr, calendar);
                        if (t != null) {
                            // The list is created only when the first range parses, so null keeps
                            // meaning "nothing found yet", and the fallbacks below depend on that.
                            if (timeGrounp == null)
                                timeGrounp = new ArrayList<TimeRange>();
                            timeGrounp.add(t);
                        }
                    }
                }
                
                if (timeGrounp == null) {
                    TimeRange timeRangeSingle = TimeRangeParser.parseTimeRange(obj.optString("new_time_range"), calendar);
                    if (timeRangeSingle != null) {
                        timeGrounp = new ArrayList<TimeRange>(1);
                        timeGrounp.add(timeRangeSingle);
                    }
                }
                
                JSONArray weekRangeArray = null;
                if (timeGrounp == null) {
                    weekRangeArray = obj.optJSONArray("time_range");
                    if (weekRangeArray != null) {
                        int n = weekRangeArray.length();
                        for (int i = 0; i < n; ++i) {
                            String tRangeStr = weekRangeArray.optString(i);
                            TimeRange t = TimeRangeParser.parseTimeRange(tRangeStr, calendar);
                            if (t != null) {
                                if (timeGrounp == null)
                                    timeGrounp = new ArrayList<TimeRange>();
                                timeGrounp.add(t);
                            }
                        }
                    }
                }

                if (timeGrounp == null) {
                    TimeRange timeRangeSingle = TimeRangeParser.parseTimeRange(obj.optString("time_range"), calendar);
                    if (timeRangeSingle != null) {
                        timeGrounp = new ArrayList<TimeRange>(1);
                        timeGrounp.add(timeRangeSingle);
                    }
                }

                // Returning null drops this schedule, because a time_range schedule needs at least
                // one range.
                if (timeGrounp==null || timeGrounp.isEmpty())
                    return null;
            } else if("week_range".equals(playMode)) {
                iScheduleType = 3;

                JSONArray weekRangeArray = null;
                // "new_week_range" wins whenever it exists as an array, even if none of its
                // entries parse. In that case there is no fallback to "week_range", and there is
                // no single-string form.
                weekRangeArray = obj.optJSONArray("new_week_range");
                if (weekRangeArray == null) {
                    weekRangeArray = obj.optJSONArray("week_range");
                }
                if (weekRangeArray != null) {
                    // The list is created as soon as an array exists, so an array with no parsable
                    // entries leaves it empty and the check below rejects the schedule.
                    timeGrounp = new ArrayList<TimeRange>();
                    int n = weekRangeArray.length();
                    for (int i=0; i<n; ++i) {
                        String weekRangeStr = weekRangeArray.optString(i);
                        TimeRange t = TimeRangeParser.parseWeekRange(weekRangeStr, calendar);
                        if (t != null) {
                            timeGrounp.add(t);
                        }
                    }
                }
                if (timeGrounp==null || timeGrounp.isEmpty())
                    return null;
            } else if("month_range".equals(playMode)) {
                iScheduleType = 4;

                JSONArray monthRangeArray = null;
                // Same rule as week ranges: the "new_" array wins whenever it exists, and each
                // entry goes through parseMonthRange.
                monthRangeArray = obj.optJSONArray("new_month_range");
                if (monthRangeArray == null) {
                    monthRangeArray = obj.optJSONArray("month_range");
                }
                if (monthRangeArray != null) {
                    timeGrounp = new ArrayList<TimeRange>();
                    int n = monthRangeArray.length();
                    for (int i=0; i<n; ++i) {
                        String monthRangeStr = monthRangeArray.optString(i);
                        TimeRange t = TimeRangeParser.parseMonthRange(monthRangeStr, calendar);
                        if (t != null) {
                            timeGrounp.add(t);
                        }
                    }
                }
                if (timeGrounp==null || timeGrounp.isEmpty())
                    return null;
            } else if("single_use_range".equals(playMode)) {
                iScheduleType = 6;

                // Uses the same four-step fallback as time_range, with parseSingleUseRange for
                // every candidate.
                JSONArray singleUseRangeArray = obj.optJSONArray("new_single_use_range");
                if (singleUseRangeArray != null) {
                    int l = singleUseRangeArray.length();
                    for (int i = 0; i < l; ++i) {
                        String timeRangeStr = singleUseRangeArray.optString(i);
                        TimeRange t = TimeRangeParser.parseSingleUseRange(timeRangeStr, calendar);
                        if (t != null) {
                            if (timeGrounp == null)
                                timeGrounp = new ArrayList<TimeRange>();
                            timeGrounp.add(t);
                        }
                    }
                }

                if (timeGrounp == null) {
                    TimeRange timeRangeSingle = TimeRangeParser.parseSingleUseRange(obj.optString("new_single_use_range"), calendar);
                    if (timeRangeSingle != null) {
                        timeGrounp = new ArrayList<TimeRange>(1);
                        timeGrounp.add(timeRangeSingle);
                    }
                }
                
                JSONArray weekRangeArray = null;
                if (timeGrounp == null) {
                    weekRangeArray = obj.optJSONArray("single_use_range");
                    if (weekRangeArray != null) {
                        int n = weekRangeArray.length();
                        for (int i = 0; i < n; ++i) {
                            String tRangeStr = weekRangeArray.optString(i);
                            TimeRange t = TimeRangeParser.parseSingleUseRange(tRangeStr, calendar);
                            if (t != null) {
                                if (timeGrounp == null)
                                    timeGrounp = new ArrayList<TimeRange>();
                                timeGrounp.add(t);
                            }
                        }
                    }
                }

                if (timeGrounp == null) {
                    TimeRange timeRangeSingle = TimeRangeParser.parseSingleUseRange(obj.optString("single_use_range"), calendar);
                    if (timeRangeSingle != null) {
                        timeGrounp = new ArrayList<TimeRange>(1);
                        timeGrounp.add(timeRangeSingle);
                    }
                }

                if (timeGrounp==null || timeGrounp.isEmpty())
                    return null;
            }
            else if("interrupt".equals(playMode)) {
                // An interrupt schedule has no range list, so timeRange stays null.
                iScheduleType = 7;
            }
            else {
                // An unknown or missing play mode is treated the same as full_day.
                iScheduleType = 1;
            }

            // timeRange is null for full_day, interrupt and unknown modes, and non-empty for the
            // range modes.
            timeRange = timeGrounp;
            
            // -1 counts as a failed parse. fullDayRange is set only when both times parse and the
            // end is strictly after the start. Otherwise it stays null, including when the two
            // times are equal.
            final long timeBegin = TimeRangeParser.parseTime(obj.optString("time_start"), calendar);
            final long timeEnd =  TimeRangeParser.parseTime(obj.optString("time_end"), calendar);
            TimeRange fullDayRange = null;
            if (timeBegin != -1 && timeEnd != -1 && timeEnd > timeBegin) {
                fullDayRange = new TimeRange(timeBegin, timeEnd, false);
            }

            ArrayList<TorralixPlayList.PlayPage> subs = JsonUtils.fromJsonArray(obj.optJSONArray("pages"), pageCodec);

            long guideTime = 0;
            long downToTime = 0;

            JSONObject adPolicy;
            // Only entries with create_from 17 read ad_policy. Its durations are given in seconds
            // and are stored here in milliseconds.
            if (obj.optInt("create_from") == 17 && (adPolicy = obj.optJSONObject("ad_policy")) != null) {
                guideTime = adPolicy.optLong("duration", 0) * 1000;
                downToTime = adPolicy.optLong("ds_duration", 0) * 1000;
            }

            // waitting_time is used whenever the guide time is still 0, which also covers an
            // ad_policy whose duration is 0.
            if (guideTime == 0)
                guideTime = obj.optLong("waitting_time", 0) * 1000;

            // Page durations are added only when the guide time is positive. A guide of 5 s with
            // pages of 10 s and 20 s gives 5000 + 10000 + 20000 = 35000 ms, while a guide of 0
            // leaves the total at 0.
            long duration = guideTime;
            if (subs != null && duration > 0) {
                for (TorralixPlayList.PlayPage sub : subs)
                    duration += sub.duration;
            }

            // serverId is preferred, and "id" is used when serverId is missing or 0.
            long taskId = obj.optLong("serverId");
            if (taskId == 0)
                taskId = obj.optLong("id");
            return new TorralixPlayList.PlayTask(iScheduleType, taskId, keepTimeline, subs, timeRange, fullDayRange, duration, downToTime);
        }

        public JSONObject toJsonPlayTask(TorralixPlayList.PlayTask obj) {
            return null;
        }
    };


    private static final JsonConverter screenCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return toJsonScreenLayout((TorralixPlayList.ScreenLayout)obj);
        }

        @Override
        public TorralixPlayList.ScreenLayout fromJson(JSONObject obj) {
            // Missing fields become 0 through optLong and optInt.
            return new TorralixPlayList.ScreenLayout(obj.optLong("screen_id"), obj.optInt("x"), obj.optInt("y"), obj.optInt("screen_index"));
        }

        public JSONObject toJsonScreenLayout(TorralixPlayList.ScreenLayout obj) {
            return null;
        }
    };

    private static final JsonConverter timeRangeCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return toJsonTimeRange((TimeRange)obj);
        }

        @Override
        public TimeRange fromJson(JSONObject obj) {
            // Reads start and end as plain longs with no unit conversion, unlike the second-based
            // fields elsewhere in this file.
            return new TimeRange(obj.optLong("startTime"), obj.optLong("endTime"), obj.optBoolean("isFullDay"));
        }

        public JSONObject toJsonTimeRange(TimeRange obj) {
            return null;
        }
    };


    private static final JsonConverter sectionCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return toJsonSection((TorralixPlayList.SectionInfo)obj);
        }

        @Override
        public TorralixPlayList.SectionInfo fromJson(JSONObject obj) {
            // The section's duration is converted from seconds to milliseconds with truncation.
            // Each tile's "list" array is parsed with this codec.
            return new TorralixPlayList.SectionInfo(obj.optLong("section_id"), obj.optString("section_type"), (long)(obj.optDouble("duration", 0.0D) * 1000.0D));
        }

        public JSONObject toJsonSection(TorralixPlayList.SectionInfo obj) {
            return null;
        }
    };


    private static final JsonConverter tileCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return toJsonPlayTile((TorralixPlayList.PlayTile)obj);
        }

        @Override
        public TorralixPlayList.PlayTile fromJson(JSONObject obj) {
            // The type string is mapped through PlayTile.parseType, the "list" array is parsed
            // into sections, and first_tile_cuttime is converted from seconds to milliseconds.
            return new TorralixPlayList.PlayTile(obj.optLong("screen_id"), TorralixPlayList.PlayTile.parseType(obj.optString("type")), JsonUtils.fromJsonArray(obj.optJSONArray("list"), sectionCodec), (long)(obj.optDouble("first_tile_cuttime", 0.0D) * 1000.0D));
        }

        public JSONObject toJsonPlayTile(TorralixPlayList.PlayTile obj) {
            return null;
        }
    };

    private static final JsonConverter keepControlCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return toJsonSyncSwitchInfo((TorralixPlayList.SyncSwitchInfo)obj);
        }

        @Override
        public TorralixPlayList.SyncSwitchInfo fromJson(JSONObject obj) {
            // A missing keep_screens array is replaced by an empty one, so the screen-id loop in
            // deduplicateKeepControl gets an array instead of null from this path.
            long[] scids = JsonUtils.toLongArray(obj.optJSONArray("keep_screens"));
            if (scids == null) scids = new long[0];

            return new TorralixPlayList.SyncSwitchInfo((obj.optInt("keep_multi_cs") == 1), obj.optLong("keep_control"), scids);
        }

        public JSONObject toJsonSyncSwitchInfo(TorralixPlayList.SyncSwitchInfo obj) {
            return null;
        }
    };

    private static final JsonConverter taskCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return toJsonTaskData((TorralixPlayList.TaskData)obj);
        }

        @Override
        public TorralixPlayList.TaskData fromJson(JSONObject obj) {
            // The second constructor argument is the task's start offset, taken here from
            // interval_seconds and converted to milliseconds. The last argument, the after-section
            // id, is 0 for these tasks.
            long duration = (long)(obj.optDouble("duration", 0.0d) * 1000.0d);
            // Integer division rounds up to the next whole second and adds a full second to values
            // that are already whole. For example, 2500 gives 3000, 2000 gives 3000 and 0 gives
            // 1000.
            duration = ((duration+1000)/1000)*1000;
            return new TorralixPlayList.TaskData(obj.optLong("task_id"), (long)(obj.optDouble("interval_seconds", 0.0d) * 1000.0d), duration, JsonUtils.toLongArray(obj.optJSONArray("link_screens")), 0);
        }

        public JSONObject toJsonTaskData(TorralixPlayList.TaskData obj) {
            return null;
        }
    };

    private static final JsonConverter afterCsTaskCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return toJsonTaskData((TorralixPlayList.TaskData)obj);
        }

        @Override
        public TorralixPlayList.TaskData fromJson(JSONObject obj) {
            long duration = (long)(obj.optDouble("duration", 0.0d) * 1000.0d);
            duration = ((duration+1000)/1000)*1000;
            // task_list_v2 entries start at offset 0 and carry after_cs_id as their after-section
            // id. Their durations are rounded the same way as in taskCodec.
            return new TorralixPlayList.TaskData(obj.optLong("task_id"), 0, duration, JsonUtils.toLongArray(obj.optJSONArray("link_screens")), obj.optLong("after_cs_id"));
        }

        public JSONObject toJsonTaskData(TorralixPlayList.TaskData obj) {
            return null;
        }
    };

    /**
     * Builds the whole play list from the API reply. The top-level codec reads keep-control info,
     * layouts and task lists, and it cleans up keep-control ownership and overlapping tasks before
     * calling the constructor.
     */
    public static final JsonConverter mockTaskListCodec = new JsonConverter() {
        @Override
        public JSONObject toJson(Object obj) {
            return toJsonPlayList((TorralixPlayList)obj);
        }

        @Override
        public TorralixPlayList fromJson(JSONObject obj) {
            int type;
            // is_mock 0 gives type 1 and is_mock 1 gives type 2. A missing or other value gives 3
            // when vs_group_id is missing or -1, and 1 otherwise.
            switch (obj.optInt("is_mock", -1))
            {
            case 0:
                type = 1;
                break;
            case 1:
                type = 2;
                break;
            default:
                type = (obj.optLong("vs_group_id", -1) == -1) ? 3 : 1;
                break;
            }
            // vs_play_style 1 gives style 2, and anything else gives 1. vs_play_mode 2 below
            // overrides both with 3.
            int playStyle = (obj.optInt("vs_play_style") == 1) ? 2 : 1;
            
            List<TorralixPlayList.SyncSwitchInfo> kcInfos = JsonUtils.fromJsonArray(obj.optJSONArray("keep_control_info"), keepControlCodec);
            
            // The top-level keep_control is added after the list entries. During deduplication,
            // the list entries therefore win any screen they share with it.
            long keepControl = obj.optLong("keep_control", -1);
            if(keepControl != -1) {
                long[] scids = JsonUtils.toLongArray(obj.optJSONArray("keep_screens"));
                if (scids == null) scids = new long[0];
                
                TorralixPlayList.SyncSwitchInfo kc = new TorralixPlayList.SyncSwitchInfo((obj.optInt("keep_multi_cs") == 1), keepControl, scids);
                
                if (kcInfos == null)
                    kcInfos = new ArrayList<TorralixPlayList.SyncSwitchInfo>(1);
                kcInfos.add(kc);
            }
            
            deduplicateKeepControl(kcInfos);

            List<TorralixPlayList.ScreenLayout> linkInfo = JsonUtils.fromJsonArray(obj.optJSONArray("link_screens_info"), screenCodec);
            long[] linkScreens = JsonUtils.toLongArray(obj.optJSONArray("link_screens"));

            // When the reply has screen ids but no layout, one layout per id is made, placed left
            // to right. For example, ids [7, 9] give (7, x0, y0, index0) and (9, x1, y0, index1).
            if (linkInfo == null && linkScreens != null) {
                Logger2.errorFormat("torralix", "%s~ server api not contains screen layout info, mock one...", "ApiObtainMockTaskList");
                linkInfo = new ArrayList<TorralixPlayList.ScreenLayout>(linkScreens.length);
                for (int i=0; i<linkScreens.length; ++i) {
                    linkInfo.add(new TorralixPlayList.ScreenLayout(linkScreens[i], i, 0, i));
                }
            }
            
            List<TorralixPlayList.TaskData> tasks = JsonUtils.fromJsonArray(obj.optJSONArray("task_list"), taskCodec);
            // In play mode 2, task_list_v2 entries are added after task_list entries, and the
            // merged list is checked as one list below.
            if (obj.optInt("vs_play_mode") == 2) {
                List<TorralixPlayList.TaskData> tasks2 = JsonUtils.fromJsonArray(obj.optJSONArray("task_list_v2"), afterCsTaskCodec);
                if (tasks == null)
                    tasks = tasks2;
                else if(tasks2 != null)
                    tasks.addAll(tasks2);
                
                playStyle = 3;
            }
            
            // The task list is sorted and trimmed in place before the play list is built from it.
            verifyTaskData(tasks);
            
            // max_interval_seconds is converted to milliseconds. Each "vs_cs_list" entry is parsed
            // with scheduleCodec, which produces the PlayTask objects that prefixSectionIds later
            // walks.
            return new TorralixPlayList(type, playStyle, tasks, linkScreens, (long) (obj.optDouble("max_interval_seconds", 0.0D) * 1000.0D),
                    obj.optInt("vs_screens_cnt"), kcInfos, obj.optLong("vs_group_id"), linkInfo, JsonUtils.fromJsonArray(obj.optJSONArray("vs_cs_list"), scheduleCodec),
                    obj.optLong("last_version"));
        }

        private static int compareTaskData(TorralixPlayList.TaskData task1, TorralixPlayList.TaskData task2) {
            // Orders tasks by ascending start offset.
            return (int) (task1.startOffset-task2.startOffset);
        }

        // This raw comparator is the one Collections.sort uses in verifyTaskData.
        private final Comparator comparator = (arg1, arg2) ->
            compareTaskData((TorralixPlayList.TaskData) arg1, (TorralixPlayList.TaskData) arg2);

        // Gives each screen to the first info, in list order, that names it, then keeps only the
        // infos that own at least one screen. With A on [1,2], B on [2,3] and C on [1], the owners
        // are 1:A, 2:A, 3:B, so A and B stay and C goes. An info with no screen ids is kept,
        // because its loop never runs. The copy keeps the original order for the second pass,
        // since the list is cleared before being refilled.
        private void deduplicateKeepControl(List<TorralixPlayList.SyncSwitchInfo> infos) {
            if (infos == null) return;
            
            final ArrayList<TorralixPlayList.SyncSwitchInfo> rawInfos = new ArrayList<TorralixPlayList.SyncSwitchInfo>(infos);
            final LongSparseMap<TorralixPlayList.SyncSwitchInfo> kcInfo = new LongSparseMap<TorralixPlayList.SyncSwitchInfo>();
            
            for (TorralixPlayList.SyncSwitchInfo info : infos) {
                for (final long screenId : info.syncScreenIds) {
                    // A screen is recorded only when it has no owner yet, so the earliest info
                    // wins. Identity (==) is what matches the owner in the second pass.
                    if (kcInfo.get(screenId) == null)
                        kcInfo.put(screenId, info);
                }
            }

            infos.clear();
            for (TorralixPlayList.SyncSwitchInfo info : rawInfos) {
                boolean keep = true;
                for (final long screenId : info.syncScreenIds) {
                    keep = kcInfo.get(screenId) == info;
                    if (keep) break;
                }
                if (keep)
                    infos.add(info);
            }
        }

        // Sorts tasks by start offset and walks them with waterMark set to the end of the last
        // kept task. A task that starts before waterMark is removed when it ends no more than 1000
        // ms past waterMark. Otherwise its start moves to waterMark. Example: after a task
        // covering 0 to 5000, a task with start 3000 and duration 2500 ends at 5500, which is
        // within 6000, so it is removed. A task with start 3000 and duration 4000 instead becomes
        // start 5000 and duration 2000.
        private void verifyTaskData(List<TorralixPlayList.TaskData> inputList) {
            if (inputList == null || inputList.isEmpty())
                return;

            Collections.sort(inputList, comparator);

            // Starting at Long.MIN_VALUE means the first task never counts as overlapping.
            long waterMark = Long.MIN_VALUE;
            for(int i=0; i<inputList.size(); ++i) {
                TorralixPlayList.TaskData task = inputList.get(i);
                if(task.startOffset < waterMark) {
                    // fully covered by the previous task: drop it
                    if (task.startOffset + task.duration <= waterMark + 1000) {
                        Logger2.errorFormat("torralix", "%s~ verifyTaskData, %s is overlap by %s, removed!",
                                "ApiObtainMockTaskList",
                                task,
                                i==0 ? null : inputList.get(i-1));
                        // Stepping i back after the removal makes the loop visit the element that
                        // moved into slot i. waterMark is left alone, so the removed task never
                        // pushes it forward.
                        inputList.remove(i);
                        --i;
                        if (inputList.isEmpty())
                            return;
                        continue;
                    }
                    
                    // partly covered: move its start to the end of the previous task
                    TorralixPlayList.TaskData old = task;
                    // A new TaskData replaces the old one rather than changing it. Its end is
                    // unchanged, since waterMark plus the shortened duration equals the old start
                    // plus the old duration.
                    task = new TorralixPlayList.TaskData(old.taskId, waterMark, old.duration - (waterMark-old.startOffset), old.linkedScreens, old.afterSection);
                    Logger2.errorFormat("torralix", "%s~ verifyTaskData, %s is overlap with %s", "ApiObtainMockTaskList", old, i==0 ? null : inputList.get(i-1));
                    inputList.set(i, task);
                }
                // waterMark comes from the adjusted task, so every later task is measured against
                // the trimmed timeline.
                waterMark = task.startOffset + task.duration;
            }
        }

        public JSONObject toJsonPlayList(TorralixPlayList obj) {
            return null;
        }
    };

    /**
     * Sent as the only field of the request body.
     */
    private long screenId;

    public MockScreenTaskRequest(long screenId) {
        // The base class gets the same API method name that requestApi passes to callApi.
        super("get_mock_screen_task");

        this.screenId = screenId;
    }

    /**
     * This getter and the ones below let other classes in the package reuse the private codecs.
     */
    static JsonConverter getScheduleCodec() {
        return scheduleCodec;
    }


    static JsonConverter getScreenCodec() {
        return screenCodec;
    }


    static JsonConverter getSectionCodec() {
        return sectionCodec;
    }


    static JsonConverter getKeepControlCodec() {
        return keepControlCodec;
    }


    static JsonConverter getTaskCodec() {
        return taskCodec;
    }


    static JsonConverter getAfterCsTaskCodec() {
        return afterCsTaskCodec;
    }


    static JsonConverter getTileCodec() {
        return tileCodec;
    }

    // Prefixes the section ids of picture tiles with the tile's screen id.
    private void prefixSectionIds(TorralixPlayList plist) {
        // Works only when DeviceCheck.isEnabled() is true, and it changes the parsed play list in
        // place. It walks every page of every schedule and gives each section of a type-1 tile a
        // new id built from the tile's screen id. This runs once, right after parsing, so the ids
        // are not prefixed twice.
        if (!DeviceCheck.isEnabled())
            return;

        if (plist == null) return;

        if (plist.pageSchedules != null && !plist.pageSchedules.isEmpty()) {

            for (Object item : plist.pageSchedules) {
                // the page schedules are PlayTasks (see scheduleCodec)
                TorralixPlayList.PlayTask task = (TorralixPlayList.PlayTask) item;
                if (task.tasks == null || task.tasks.isEmpty()) continue;
                for (TorralixPlayList.PlayPage page : task.tasks) {
                    if (page.tiles == null || page.tiles.isEmpty()) continue;
                    for (TorralixPlayList.PlayTile tile : page.tiles) {
                        if (tile.type != 1) continue;
                        if (tile.sections == null || tile.sections.isEmpty()) continue;
                        int size = tile.sections.size();
                        for (int i=0; i<size; ++i) {
                            TorralixPlayList.SectionInfo section = tile.sections.get(i);
                            // Example: screen 1234567 and section 42 give 234567 × 10000000 + 42 =
                            // 2345670000042. The result keeps the section's type and duration.
                            TorralixPlayList.SectionInfo newSection = new TorralixPlayList.SectionInfo(
                                    ((tile.screenId%1000000) * 10000000) + section.sectionId,
                                    section.sectionType, section.duration);

                            tile.sections.set(i, newSection);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected TorralixPlayList requestApi(NetCore api) {
        // The body {"screen_id":N} is built by string concatenation. Because screenId is a long,
        // it needs no escaping. Retries follow RetryPolicy.DEFAULT.
        TorralixPlayList plist = api.callApi(
                "GC",
                "/geo/api_digital_signage/json",
                "get_mock_screen_task",
                "{\"screen_id\":" + screenId + '}',
                new DataParser.ArrayDataParser<TorralixPlayList>() {
                    @Override
                    protected TorralixPlayList parse(JSONObject obj) {
                        // Each reply object is parsed with mockTaskListCodec, which runs all the
                        // nested codecs above.
                        return JsonUtils.fromJsonObject(obj, mockTaskListCodec);
                    }
                },
                RetryPolicy.DEFAULT
        );
        // Section ids are rewritten only after the full parse and overlap checks. prefixSectionIds
        // returns at once when the play list is null.
        prefixSectionIds(plist);
        return plist;
    }
}
