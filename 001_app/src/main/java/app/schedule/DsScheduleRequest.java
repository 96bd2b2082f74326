/*
 * Converts the server's digital-signage schedule reply into player objects and issues the request
 * that fetches it. requestApi sends the device id and screen id, then hands the reply to
 * scheduleSetSerializer, which builds a PlaySection. That converter parses each schedule with
 * scheduleSerializer into a Zone with its time ranges, and each zone entry with itemSerializer
 * into a Section. itemSerializer picks a video, template or ark converter by player_style, and
 * streamSerializer builds the per-video VideoInfo those video converters share. The converters are
 * static instances whose fromJson methods keep no state of their own; stream parsing also consults
 * the PatchSelector singleton.
 */
package app.schedule;


import app.cover2.CoverWidget;
import app.cover2.PlaySection;
import app.cover2.Section;
import app.cover2.Zone;

import app.json.JsonConverter;
import app.json.JsonUtils;

import app.video.PatchSelector;
import app.video.PatchVideo;

import android.graphics.Point;
import android.text.TextUtils;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.DataParser;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.RetryPolicy;
import com.dorsazo.player.base.app.ScreenManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import schedule.timerange.TimeRangeParser;

/**
 * 向服务端请求获取数字标牌的播放信息与排期
 */
public class DsScheduleRequest extends ApiRequest {

    /**
     * Parses a "WxH" string into a Point, or returns null when the input is empty, does not split
     * into exactly two parts, or holds a non-integer part. For example "1920x1080" gives (1920,
     * 1080), "1920x" splits to one part and gives null, and "1920X1080" does not split on the
     * lowercase separator and also gives null.
     */
    private static Point parseSize(String sizeStr) {
        if (TextUtils.isEmpty(sizeStr)) {
            return null;
        }
        String[] sizeArray = sizeStr.split("x");
        if (sizeArray.length != 2) {
            return null;
        }
        // Integer.parseInt throws NumberFormatException on text such as "axb", and the catch turns
        // that into null, so callers only need to test for null.
        try {
            return new Point(Integer.parseInt(sizeArray[0]), Integer.parseInt(sizeArray[1]));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Used for the "ark_animation" player style; fromJson reads only the ark_zip field into an
     * ArkAttr and never returns null itself.
     */
    private static final JsonConverter arkSerializer = new JsonConverter() {
        @Override
        public JSONObject toJson(Object o) {
            return arkToJson((Section.ArkAttr) o);
        }

        @Override
        public Section.ArkAttr fromJson(JSONObject jsonObject) {
            return new Section.ArkAttr(
                    jsonObject.optString("ark_zip")
            );
        }

        public JSONObject arkToJson(Section.ArkAttr arkAttr) {
            return null;
        }
    };

    /**
     * Builds a CoverWidget from each widget_sections entry; the server type values 1, 2 and 4
     * become animation types 1, 2 and 3, so type 4 is renumbered rather than kept.
     */
    private static final JsonConverter sectionSerializer = new JsonConverter() {
        @Override
        public JSONObject toJson(Object o) {
            return coverWidgetToJson((CoverWidget) o);
        }

        @Override
        public CoverWidget fromJson(JSONObject jsonObject) {
            // 获取动画类型
            int type = jsonObject.optInt("type");
            CoverWidget.ContentInfo contentInfo = null;
            int animationType = 0;
            // Any other type value, including a missing one read as 0, skips every case, so the
            // widget gets animation type 0 and no content info.
            switch (type) {
                // 客户端动画
                case 1: {
                    Integer previewType;
                    String linkWidget = jsonObject.optString("link_widget");
                    // The five label strings map to preview codes 1 to 5, but not in the order the
                    // cases are listed; a missing link_widget reads as an empty string and falls
                    // to the default.
                    switch (linkWidget) {
                        // 气球
                        case "气球":
                            previewType = 1;
                            break;
                        // 星星
                        case "星星":
                            previewType = 3;
                            break;
                        // 雪花
                        case "雪花":
                            previewType = 4;
                            break;
                        // 树叶飘落
                        case "树叶飘落":
                            previewType = 2;
                            break;
                        // 纸屑
                        case "纸屑":
                            previewType = 5;
                            break;
                        default:
                            previewType = null;
                            break;
                    }
                    // An unrecognised label leaves clientInfo null, while animationType is still
                    // set to 1 below, so the widget carries a client-animation type with null
                    // content.
                    CoverWidget.ClientAnimationInfo clientInfo = null;
                    if (previewType != null) {
                        clientInfo = new CoverWidget.ClientAnimationInfo(previewType);
                    }
                    contentInfo = clientInfo;
                    animationType = 1;
                    break;
                }
                // css动画
                case 2: {
                    // css图片素材
                    List<String> picList = JsonUtils.toStringList(jsonObject.optJSONArray("pic_list"));
                    String mainId = jsonObject.optString("main_id");
                    String mainPic = jsonObject.optString("main_pic");
                    // The map is created only when both main_id and main_pic are non-empty and
                    // then holds that one pair; otherwise null is passed on.
                    HashMap<String, String> mainMap = null;
                    if (!TextUtils.isEmpty(mainId) && !TextUtils.isEmpty(mainPic)) {
                        mainMap = new HashMap<>(1);
                        mainMap.put(mainId, mainPic);
                    }
                    // v_or_h becomes true only for the value 1; any other value, including a
                    // missing key read as 0, gives false.
                    CoverWidget.CssAnimationInfo cssInfo = new CoverWidget.CssAnimationInfo(
                            picList,
                            JsonUtils.toStringList(jsonObject.optJSONArray("wordline_list")),
                            jsonObject.optString("css_url"),
                            mainMap,
                            jsonObject.optInt("v_or_h") == 1
                    );
                    contentInfo = cssInfo;
                    animationType = 2;
                    break;
                }
                // 音频动画
                case 4: {
                    contentInfo = new CoverWidget.AudioInfo(
                            jsonObject.optString("audio_url")
                    );
                    animationType = 3;
                    break;
                }
                // The default case leaves contentInfo null and animationType at 0, the values they
                // were given before the switch.
                default: {
                    break;
                }
            }
            // wg_cs_id and modified_time default to 0 when absent, so a widget is always built
            // even from an empty object.
            return new CoverWidget(
                    jsonObject.optLong("wg_cs_id"),
                    animationType,
                    jsonObject.optLong("modified_time"),
                    contentInfo
            );
        }

        public JSONObject coverWidgetToJson(CoverWidget coverWidget) {
            return null;
        }
    };

    /**
     * Used for the "float_tpl" player style; the video comes from the nested float_video object,
     * parsed by floatNormalSerializer rather than streamSerializer.
     */
    private static final JsonConverter floatVideoSerializer = new JsonConverter() {

        @Override
        public JSONObject toJson(Object o) {
            return webVideoToJson((Section.WebVideoAttr) o);
        }

        @Override
        public Section.WebVideoAttr fromJson(JSONObject jsonObject) {
            // A missing or malformed n_tpl_size gives a null Point, which turns into a width and
            // height of 0 below.
            Point endSize = parseSize(jsonObject.optString("n_tpl_size"));
            Section.VideoInfo videoInfo = (Section.VideoInfo) JsonUtils.fromJsonObject(
                    jsonObject.optJSONObject("float_video"), floatNormalSerializer()
            );
            // Without a nested video the whole attribute is null, and itemSerializer then returns
            // null for the section.
            if (videoInfo == null) {
                return null;
            }
            return new Section.WebVideoAttr(
                    jsonObject.optLong("template_id"),
                    jsonObject.optLong("prod_id"),
                    jsonObject.optString("dynamic_url"),
                    jsonObject.optString("static_url"),
                    jsonObject.optString("cache_url"),
                    endSize == null ? 0: endSize.x,
                    endSize == null ? 0: endSize.y,
                    jsonObject.optInt("3d_pic_flag"),
                    jsonObject.optString("tpl_origin_pic"),
                    videoInfo
            );
        }

        public JSONObject webVideoToJson(Section.WebVideoAttr webVideoAttr) {
            return null;
        }
    };

    /**
     * Reads the static field when it is called; by the time any fromJson runs, class
     * initialisation has already assigned every converter field.
     */
    private static JsonConverter floatNormalSerializer() {
        return floatNormalSerializer;
    }

    /**
     * Builds a full-screen VideoInfo whose position and size are all zero, with a fixed file name,
     * empty camera and login fields, and the stream type "float_normal".
     */
    private static final JsonConverter floatNormalSerializer = new JsonConverter() {
        @Override
        public JSONObject toJson(Object o) {
            return videoInfoToJson((Section.VideoInfo) o);
        }

        @Override
        public Section.VideoInfo fromJson(JSONObject jsonObject) {
            // big_thumb_url is preferred; thumb_url is used only when the big one is missing or
            // empty.
            String thumbUrl = jsonObject.optString("big_thumb_url");
            if (TextUtils.isEmpty(thumbUrl)) {
                thumbUrl = jsonObject.optString("thumb_url");
            }
            // 视频信息
            String videoUrl = jsonObject.optString("source_url");
            String md5 = jsonObject.optString("md5");
            // is_stream counts as true only when it equals 1; the explicit default of 0 makes a
            // missing key mean not a stream.
            boolean isStream = jsonObject.optInt("is_stream", 0) == 1;
            // This converter never returns null, even when source_url is empty, unlike
            // streamSerializer, which drops a non-stream video that has no URL.
            return new Section.VideoInfo(
                    0,
                    0,
                    0,
                    0,
                    videoUrl,
                    thumbUrl,
                    true,
                    isStream,
                    "底层全屏视频.mp4",
                    "",
                    "",
                    "",
                    "",
                    "float_normal",
                    "",
                    md5,
                    ""
            );
        }

        public JSONObject videoInfoToJson(Section.VideoInfo videoInfo) {
            return null;
        }
    };

    /**
     * Reads the static field at call time, like the other accessors, so the later declaration
     * below is already assigned when fromJson uses it.
     */
    private static JsonConverter videoStreamSerializer() {
        return videoStreamSerializer;
    }

    /**
     * Used for the "video_stream" player style; it collects up to two videos, the main video_info
     * first and stream_info.StreamPart second.
     */
    private static final JsonConverter videoStreamSerializer = new JsonConverter() {
        @Override
        public JSONObject toJson(Object o) {
            return multiVideoToJson((Section.WebMultiVideoAttr) o);
        }

        @Override
        public Section.WebMultiVideoAttr fromJson(JSONObject jsonObject) {
            Point endSize = parseSize(jsonObject.optString("n_tpl_size"));
            // Entries that convert to null are skipped, so the list can hold zero, one or two
            // videos, and the attribute is returned even when it is empty.
            List<Section.VideoInfo> videoInfos = new ArrayList<>();
            Section.VideoInfo videoInfo = (Section.VideoInfo) JsonUtils.fromJsonObject(
                    jsonObject.optJSONObject("video_info"), streamSerializer()
            );
            if (videoInfo != null) {
                videoInfos.add(videoInfo);
            }
            JSONObject streamInfo = jsonObject.optJSONObject("stream_info");
            // A missing stream_info object just skips the second video; it does not discard the
            // first.
            if (streamInfo != null) {
                Section.VideoInfo streamPart = (Section.VideoInfo) JsonUtils.fromJsonObject(
                        streamInfo.optJSONObject("StreamPart"),
                        streamSerializer()
                );
                if (streamPart != null) {
                    videoInfos.add(streamPart);
                }
            }
            return new Section.WebMultiVideoAttr(
                    jsonObject.optLong("template_id"),
                    jsonObject.optLong("prod_id"),
                    jsonObject.optString("dynamic_url"),
                    jsonObject.optString("static_url"),
                    jsonObject.optString("cache_url"),
                    endSize == null ? 0: endSize.x,
                    endSize == null ? 0: endSize.y,
                    jsonObject.optInt("3d_pic_flag"),
                    jsonObject.optString("tpl_origin_pic"),
                    videoInfos
            );
        }

        public JSONObject multiVideoToJson(Section.WebMultiVideoAttr multiVideoAttr) {
            return null;
        }
    };

    /**
     * Returns the converter for the "video_tpl" player style, reading the static field at call
     * time.
     */
    private static JsonConverter videoTplSerializer() {
        return videoTplSerializer;
    }

    /**
     * Like floatVideoSerializer, except the single video comes from video_info and goes through
     * streamSerializer, so patch videos, stream geometry and camera fields are applied.
     */
    private static final JsonConverter videoTplSerializer = new JsonConverter() {
        @Override
        public JSONObject toJson(Object o) {
            return webVideoToJson((Section.WebVideoAttr) o);
        }

        @Override
        public Section.WebVideoAttr fromJson(JSONObject jsonObject) {
            Point endSize = parseSize(jsonObject.optString("n_tpl_size"));
            Section.VideoInfo videoInfo = (Section.VideoInfo) JsonUtils.fromJsonObject(
                    jsonObject.optJSONObject("video_info"), streamSerializer()
            );
            // When streamSerializer gives null, for example for a non-stream video with no URL,
            // the template attribute is null and itemSerializer drops the section.
            if (videoInfo == null) {
                return null;
            }
            return new Section.WebVideoAttr(
                    jsonObject.optLong("template_id"),
                    jsonObject.optLong("prod_id"),
                    jsonObject.optString("dynamic_url"),
                    jsonObject.optString("static_url"),
                    jsonObject.optString("cache_url"),
                    endSize == null ? 0: endSize.x,
                    endSize == null ? 0: endSize.y,
                    jsonObject.optInt("3d_pic_flag"),
                    jsonObject.optString("tpl_origin_pic"),
                    videoInfo
            );
        }

        public JSONObject webVideoToJson(Section.WebVideoAttr webVideoAttr) {
            return null;
        }
    };

    /**
     * Shared by videoTplSerializer and videoStreamSerializer for every nested video object.
     */
    private static JsonConverter streamSerializer() {
        return streamSerializer;
    }

    /**
     * Turns one video object into a VideoInfo, choosing between stream and file geometry, applying
     * any selected patch video, and rejecting non-stream entries that have no URL.
     */
    private static final JsonConverter streamSerializer = new JsonConverter() {

        @Override
        public JSONObject toJson(Object o) {
            return videoInfoToJson((Section.VideoInfo) o);
        }

        @Override
        public Section.VideoInfo fromJson(JSONObject jsonObject) {
            // mov_flag equal to 1 forces the "alpha_left_right" type and ignores stream_type;
            // otherwise stream_type is used as sent and may be empty.
            String streamType = jsonObject.optInt("mov_flag", 0) == 1 ?
                    "alpha_left_right": jsonObject.optString("stream_type");
            // A video is a stream when is_stream is 1, or when its stream type is non-empty and
            // not "alpha_left_right". For example mov_flag 1 with is_stream 0 gives a non-stream,
            // while mov_flag 0 with any other non-empty stream_type gives a stream.
            boolean isStream = jsonObject.optInt("is_stream") == 1
                    || (!TextUtils.isEmpty(streamType)
                    && !"alpha_left_right".equals(streamType));
            int width;
            int height;
            int left;
            int top;
            // Streams take their size and offset from the tpl_v_w, tpl_v_h, p_left and p_top keys;
            // files take them from tpl_w, tpl_h, left and top. Any missing key reads as 0.
            if (isStream) {
                width = jsonObject.optInt("tpl_v_w");
                height = jsonObject.optInt("tpl_v_h");
                left = jsonObject.optInt("p_left");
                top = jsonObject.optInt("p_top");
            } else {
                width = jsonObject.optInt("tpl_w");
                height = jsonObject.optInt("tpl_h");
                left = jsonObject.optInt("left");
                top = jsonObject.optInt("top");
            }
            String hostPort = jsonObject.optString("host_port");
            // The camera channel is appended only when host_port is present; a host_port of "abc"
            // with no camera_channel becomes "abc/0".
            if (!TextUtils.isEmpty(hostPort)) {
                hostPort = hostPort + "/" + jsonObject.optInt("camera_channel", 0);
            }
            String thumbUrl = jsonObject.optString("big_thumb_url");
            if (TextUtils.isEmpty(thumbUrl)) {
                thumbUrl = jsonObject.optString("thumb_url");
            }
            String url = jsonObject.optString("source_url");
            String md5 = jsonObject.optString("md5");
            // 有补丁视频时改用选中的补丁视频地址与md5
            JSONArray patchArray = jsonObject.optJSONArray("patch_videos");
            // A patch replaces both the URL and the md5 together, and only when the selector's
            // choice differs from PatchVideo.getDefault(); otherwise source_url and md5 are kept.
            if (null != patchArray) {
                PatchVideo patchVideo = PatchSelector.getInstance().selectBestPatch(patchArray);
                if (!PatchVideo.getDefault().equals(patchVideo)) {
                    url = patchVideo.getSource_url();
                    md5 = patchVideo.getMd5();
                }
            }
            // Streams are accepted even with an empty URL, but a non-stream video with no URL
            // after patching yields null.
            if (isStream || !TextUtils.isEmpty(url)) {
                return new Section.VideoInfo(
                        left,
                        top,
                        width,
                        height,
                        url,
                        thumbUrl,
                        jsonObject.optInt("full_screen") == 1,
                        isStream,
                        jsonObject.optString("file_realname"),
                        hostPort,
                        jsonObject.optString("username"),
                        jsonObject.optString("password"),
                        jsonObject.optString("device_id"),
                        streamType,
                        jsonObject.optString("manufacturer_ip"),
                        md5,
                        jsonObject.optString("dmb_soldout_sites")
                );
            }
            return null;
        }

        public JSONObject videoInfoToJson(Section.VideoInfo videoInfo) {
            return null;
        }
    };
    /**
     * Used for the "animation_by_js" player style; it builds a WebAttr with no video and never
     * returns null itself.
     */
    private static final JsonConverter templateSerializer = new JsonConverter() {

        @Override
        public JSONObject toJson(Object o) {
            return templateToJson((Section.WebAttr) o);
        }

        @Override
        public Section.WebAttr fromJson(JSONObject jsonObject) {
            // A missing or malformed size becomes 0 by 0, as in the video converters.
            Point endSize = parseSize(jsonObject.optString("n_tpl_size"));
            return new Section.WebAttr(
                    jsonObject.optLong("template_id"),
                    jsonObject.optLong("prod_id"),
                    jsonObject.optString("dynamic_url"),
                    jsonObject.optString("static_url"),
                    jsonObject.optString("cache_url"),
                    endSize == null ? 0: endSize.x,
                    endSize == null ? 0: endSize.y,
                    jsonObject.optInt("3d_pic_flag"),
                    jsonObject.optString("tpl_origin_pic")
            );
        }

        public JSONObject templateToJson(Section.WebAttr webAttr) {
            return null;
        }
    };

    /**
     * Returns the template converter, reading the static field at call time.
     */
    private static JsonConverter templateSerializer() {
        return templateSerializer;
    }

    /**
     * Builds one Zone from a schedule object; it can return null to reject a schedule whose time
     * data is unusable.
     */
    public final static JsonConverter scheduleSerializer = new JsonConverter() {

        // 排期本身或其任一片段的create_from是否为17
        private boolean hasCreateFrom17(JSONObject jsonObject) {
            if (jsonObject.optInt("create_from") == 17) {
                return true;
            }
            // A missing or empty sections array leaves only the top-level flag, already checked
            // above; entries that are not objects are skipped.
            JSONArray jsonArray = jsonObject.optJSONArray("sections");
            if (jsonArray == null || jsonArray.length() == 0) {
                return false;
            }
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject section = jsonArray.optJSONObject(i);
                if (section != null && section.optInt("create_from") == 17) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public JSONObject toJson(Object o) {
            return zoneToJson((Zone) o);
        }

        @Override
        public Zone fromJson(JSONObject jsonObject) {
            List<TimeRange> timeRange;
            int zoneType;
            String playMode = jsonObject.optString("play_mode");
            // The same calendar, fixed to the Asia/Shanghai zone and the Chinese locale, is passed
            // to every TimeRangeParser call in this method.
            Calendar calendar = Calendar.getInstance(
                    TimeZone.getTimeZone("Asia/Shanghai"),
                    Locale.CHINA
            );
            boolean keepTimeline = jsonObject.optInt("keep_timeline") == 1;
            // play_mode becomes a zone type: interrupt 7, week_range 3, month_range 4,
            // single_use_range 6, time_range 2; full_day, any unknown value and a missing key
            // (read as an empty string) give 1.
            switch (playMode) {
                case "interrupt": {
                    zoneType = 7;
                    timeRange = null;
                    break;
                }
                case "week_range": {
                    zoneType = 3;
                    // The old week_range key is consulted only when new_week_range is absent. A
                    // present but empty new_week_range gives an empty list, and the zone is
                    // rejected.
                    JSONArray jsonArray = jsonObject.optJSONArray("new_week_range");
                    if (jsonArray == null) {
                        jsonArray = jsonObject.optJSONArray("week_range");
                    }
                    if (jsonArray != null) {
                        timeRange = new ArrayList<>();
                        int count = jsonArray.length();
                        for (int i = 0; i < count; i++) {
                            // Entries that the parser cannot read come back null and are skipped,
                            // so one bad entry does not reject the others.
                            TimeRange range = TimeRangeParser.parseWeekRange(jsonArray.optString(i), calendar);
                            if (range != null) {
                                timeRange.add(range);
                            }
                        }
                    } else {
                        timeRange = null;
                    }
                    // A week zone needs at least one parsed range; otherwise the whole schedule
                    // yields null.
                    if (timeRange == null || timeRange.isEmpty()) {
                        return null;
                    }
                    break;
                }
                case "month_range": {
                    zoneType = 4;
                    // The same rule as for week ranges: the new key wins whenever it is present as
                    // an array, even if none of its entries parse.
                    JSONArray jsonArray = jsonObject.optJSONArray("new_month_range");
                    if (jsonArray == null) {
                        jsonArray = jsonObject.optJSONArray("month_range");
                    }
                    if (jsonArray != null) {
                        timeRange = new ArrayList<>();
                        int count = jsonArray.length();
                        for (int i = 0; i < count; i++) {
                            TimeRange range = TimeRangeParser.parseMonthRange(jsonArray.optString(i), calendar);
                            if (range != null) {
                                timeRange.add(range);
                            }
                        }
                    } else {
                        timeRange = null;
                    }
                    // A month zone with no usable range is rejected, just like a week zone.
                    if (timeRange == null || timeRange.isEmpty()) {
                        return null;
                    }
                    break;
                }
                // Single-use ranges are tried in four steps: the new key as an array, the new key
                // as one string, the old key as an array, then the old key as one string. Each
                // later step runs only while nothing has parsed yet.
                case "single_use_range": {
                    zoneType = 6;
                    JSONArray jsonArray = jsonObject.optJSONArray("new_single_use_range");
                    if (jsonArray != null) {
                        int count = jsonArray.length();
                        // The list is created lazily on the first parsed entry, so an array whose
                        // entries all fail leaves it null and lets the next step run.
                        timeRange = null;
                        for (int i = 0; i < count; i++) {
                            TimeRange range = TimeRangeParser.parseSingleUseRange(jsonArray.optString(i), calendar);
                            if (range != null) {
                                if (timeRange == null) {
                                    timeRange = new ArrayList<>();
                                }
                                timeRange.add(range);
                            }
                        }
                    } else {
                        timeRange = null;
                    }
                    // This step covers a new_single_use_range value sent as a single string rather
                    // than an array, wrapping the one parsed range in a list of one.
                    if (timeRange == null) {
                        TimeRange range = TimeRangeParser.parseSingleUseRange(
                                jsonObject.optString("new_single_use_range"),
                                calendar
                        );
                        if (range != null) {
                            timeRange = new ArrayList<>(1);
                            timeRange.add(range);
                        }
                    }
                    // The old single_use_range key is read only when neither form of the new key
                    // produced a range.
                    if (timeRange == null) {
                        jsonArray = jsonObject.optJSONArray("single_use_range");
                        if (jsonArray != null) {
                            int count = jsonArray.length();
                            for (int i = 0; i < count; i++) {
                                TimeRange range = TimeRangeParser.parseSingleUseRange(jsonArray.optString(i), calendar);
                                if (range != null) {
                                    if (timeRange == null) {
                                        timeRange = new ArrayList<>();
                                    }
                                    timeRange.add(range);
                                }
                            }
                        }
                    }
                    if (timeRange == null) {
                        TimeRange range = TimeRangeParser.parseSingleUseRange(
                                jsonObject.optString("single_use_range"),
                                calendar
                        );
                        if (range != null) {
                            timeRange = new ArrayList<>(1);
                            timeRange.add(range);
                        }
                    }
                    // If all four steps fail, the schedule is rejected.
                    if (timeRange == null || timeRange.isEmpty()) {
                        return null;
                    }
                    break;
                }
                // Daily time ranges follow the same four-step order as single-use ranges: the new
                // key as an array, then as a string, then the old key as an array, then as a
                // string.
                case "time_range": {
                    zoneType = 2;
                    JSONArray jsonArray = jsonObject.optJSONArray("new_time_range");
                    if (jsonArray != null) {
                        int count = jsonArray.length();
                        timeRange = null;
                        for (int i = 0; i < count; i++) {
                            TimeRange range = TimeRangeParser.parseTimeRange(jsonArray.optString(i), calendar);
                            if (range != null) {
                                if (timeRange == null) {
                                    timeRange = new ArrayList<>();
                                }
                                timeRange.add(range);
                            }
                        }
                    } else {
                        timeRange = null;
                    }
                    if (timeRange == null) {
                        TimeRange range = TimeRangeParser.parseTimeRange(
                                jsonObject.optString("new_time_range"),
                                calendar
                        );
                        if (range != null) {
                            timeRange = new ArrayList<>(1);
                            timeRange.add(range);
                        }
                    }
                    if (timeRange == null) {
                        jsonArray = jsonObject.optJSONArray("time_range");
                        if (jsonArray != null) {
                            int count = jsonArray.length();
                            for (int i = 0; i < count; i++) {
                                TimeRange range = TimeRangeParser.parseTimeRange(jsonArray.optString(i), calendar);
                                if (range != null) {
                                    if (timeRange == null) {
                                        timeRange = new ArrayList<>();
                                    }
                                    timeRange.add(range);
                                }
                            }
                        }
                    }
                    if (timeRange == null) {
                        TimeRange range = TimeRangeParser.parseTimeRange(
                                jsonObject.optString("time_range"),
                                calendar
                        );
                        if (range != null) {
                            timeRange = new ArrayList<>(1);
                            timeRange.add(range);
                        }
                    }
                    // A time_range zone with no parsed range is rejected.
                    if (timeRange == null || timeRange.isEmpty()) {
                        return null;
                    }
                    break;
                }
                // These zones carry no range list; timeRange stays null for them.
                case "full_day":
                default: {
                    zoneType = 1;
                    timeRange = null;
                    break;
                }
            }
            // The outer window applies only when both time_start and time_end are non-empty. With
            // only one of them present it is ignored, and rangeTime stays null.
            TimeRange rangeTime = null;
            String timeRangeStart = jsonObject.optString("time_start");
            String timeRangeEnd = jsonObject.optString("time_end");
            if (!TextUtils.isEmpty(timeRangeStart) && !TextUtils.isEmpty(timeRangeEnd)) {
                long startTime = TimeRangeParser.parseTime(timeRangeStart, calendar);
                long endTime = TimeRangeParser.parseTime(timeRangeEnd, calendar);
                // An unparsable bound (-1), or a start equal to or later than the end, rejects the
                // whole schedule, not just the window.
                if (startTime == -1 || endTime == -1 || startTime >= endTime) {
                    return null;
                }
                rangeTime = new TimeRange(startTime, endTime, false);
            }
            // The duration in ad_policy is in seconds and becomes milliseconds; for example 15
            // gives 15000. Without create_from 17, or without ad_policy, it stays 0.
            long adDuration = 0;
            // create_from为17时读取广告策略的时长（秒转毫秒）
            if (hasCreateFrom17(jsonObject)) {
                JSONObject adPolicy = jsonObject.optJSONObject("ad_policy");
                if (adPolicy != null) {
                    adDuration = adPolicy.optLong("duration", 0) * 1000L;
                }
            }
            // Sections are converted with itemSerializer, which is declared later in the class; it
            // is read here at call time, after class initialisation has assigned it.
            return new Zone(
                    zoneType,
                    jsonObject.optLong("sche_id"),
                    keepTimeline,
                    JsonUtils.fromJsonArray(jsonObject.optJSONArray("sections"), itemSerializer),
                    timeRange,
                    rangeTime,
                    adDuration
            );
        }

        public JSONObject zoneToJson(Zone zone) {
            return null;
        }
    };

    /**
     * Builds the PlaySection for a whole reply, combining the listed schedules with an extra zone
     * built from the root object's own sections.
     */
    public final static JsonConverter scheduleSetSerializer = new JsonConverter() {

        @Override
        public JSONObject toJson(Object o) {
            return playSectionToJson((PlaySection) o);
        }

        @Override
        public PlaySection fromJson(JSONObject jsonObject) {
            Zone fullDaySchedule = null;
            JSONArray sections = jsonObject.optJSONArray("sections");
            // When the root object has a non-empty sections array, the root itself is parsed as a
            // Zone, so its play_mode, time fields and sche_id are read from the root. With no
            // play_mode there it gets zone type 1.
            if (sections != null && sections.length() > 0) {
                fullDaySchedule = (Zone) JsonUtils.fromJsonObject(jsonObject, scheduleSerializer);
            }
            // schedules may be null, so the code below guards the add by creating a list first.
            List<Zone> schedules = JsonUtils.fromJsonArray(
                    jsonObject.optJSONArray("schedules"), scheduleSerializer
            );
            // The root zone is appended after the listed schedules; if scheduleSerializer rejected
            // it, it is simply not added.
            if (fullDaySchedule != null) {
                if (schedules == null) {
                    schedules = new ArrayList<>(1);
                }
                schedules.add(fullDaySchedule);
            }
            // Widgets are built with sectionSerializer and pre-cached items with itemSerializer;
            // scene_play_config is passed on as raw text.
            return new PlaySection(
                    jsonObject.optLong("last_version"),
                    schedules,
                    JsonUtils.fromJsonArray(
                            jsonObject.optJSONArray("widget_sections"), sectionSerializer
                    ),
                    JsonUtils.fromJsonArray(
                            jsonObject.optJSONArray("pre_cache_sections"), itemSerializer
                    ),
                    jsonObject.optString("scene_play_config")
            );
        }

        public JSONObject playSectionToJson(PlaySection playSection) {
            return null;
        }
    };

    /**
     * Builds one Section from a section object; a null result means the section has no playable
     * attribute.
     */
    public static JsonConverter itemSerializer = new JsonConverter() {

        @Override
        public JSONObject toJson(Object o) {
            return sectionToJson((Section) o);
        }

        @Override
        public Section fromJson(JSONObject jsonObject) {
            int playerStyleType;
            Section.PlayAttr playAttr;
            String playerStyle = jsonObject.optString("player_style");
            // player_style selects both the type code and the converter. video_tpl and float_tpl
            // both get type 2 but use different converters; video_stream gets 4, animation_by_js 1
            // and ark_animation 3.
            switch (playerStyle) {
                case "video_tpl": {
                    playerStyleType = 2;
                    playAttr = (Section.PlayAttr) JsonUtils.fromJsonObject(jsonObject, videoTplSerializer());
                    break;
                }
                case "video_stream": {
                    playerStyleType = 4;
                    playAttr = (Section.PlayAttr) JsonUtils.fromJsonObject(jsonObject, videoStreamSerializer());
                    break;
                }
                case "animation_by_js": {
                    playerStyleType = 1;
                    playAttr = (Section.PlayAttr) JsonUtils.fromJsonObject(jsonObject, templateSerializer());
                    break;
                }
                case "float_tpl": {
                    playerStyleType = 2;
                    playAttr = (Section.PlayAttr) JsonUtils.fromJsonObject(jsonObject, floatVideoSerializer);
                    break;
                }
                case "ark_animation": {
                    playerStyleType = 3;
                    playAttr = (Section.PlayAttr) JsonUtils.fromJsonObject(jsonObject, arkSerializer);
                    break;
                }
                default: {
                    playerStyleType = 0;
                    playAttr = null;
                    break;
                }
            }
            // Unknown styles, and styles whose converter gives null (for example a video_tpl whose
            // video is a non-stream without a URL), drop the section here.
            if (playAttr == null) {
                return null;
            }
            int interactEvent;
            String interactStr = jsonObject.optString("interact_event");
            // The four named events map to codes 1 to 4; one further fixed string maps to its own
            // numeric code; anything else, including a missing key, gives 0.
            switch (interactStr) {
                case "touch": {
                    interactEvent = 1;
                    break;
                }
                case "android_notify": {
                    interactEvent = 2;
                    break;
                }
                case "call_service": {
                    interactEvent = 3;
                    break;
                }
                case "led_control": {
                    interactEvent = 4;
                    break;
                }
                case "kMusicIp#10.110.0.10": {
                    interactEvent = 10110010;
                    break;
                }
                default: {
                    interactEvent = 0;
                    break;
                }
            }
            JSONObject extras = jsonObject.optJSONObject("cs_env_data");
            // The server's dual_type is shifted by one: 1 becomes 2 and 2 becomes 3, while 0, a
            // missing key or any other value becomes 1.
            int dualType = jsonObject.optInt("dual_type");
            int clientDualType;
            switch (dualType) {
                case 1: {
                    clientDualType = 2;
                    break;
                }
                case 2: {
                    clientDualType = 3;
                    break;
                }
                default: {
                    clientDualType = 1;
                    break;
                }
            }
            // The boolean argument is true only for the touch event. cs_type defaults to "normal",
            // duration is read as a double (default 0) and narrowed to float, dual_index defaults
            // to -1, and cs_env_data is passed as its JSON text or null.
            return new Section(
                    playerStyleType,
                    playAttr,
                    jsonObject.optLong("sche_id"),
                    jsonObject.optString("sche_etag"),
                    jsonObject.optString("cs_type", "normal"),
                    jsonObject.optLong("cs_id"),
                    jsonObject.optString("etag"),
                    jsonObject.optLong("modified_time"),
                    jsonObject.optString("big_tpl_snap"),
                    jsonObject.optString("thumb_url"),
                    (float) jsonObject.optDouble("duration", 0),
                    jsonObject.optInt("cache_policy"),
                    jsonObject.optString("curr_sector"),
                    jsonObject.optInt("play_order"),
                    jsonObject.optInt("min_play_times"),
                    jsonObject.optString("tpl_name"),
                    interactEvent == 1,
                    interactEvent,
                    jsonObject.optLong("interval_time"),
                    jsonObject.optString("partner_attrs"),
                    extras != null ? extras.toString(): null,
                    jsonObject.optString("costdown_source_url"),
                    1,
                    clientDualType,
                    jsonObject.optInt("dual_index", -1)
            );
        }

        public JSONObject sectionToJson(Section section) {
            return null;
        }
    };

    /**
     * The screen whose schedule is requested; it is sent as screen_id in every request body.
     */
    private final long screenId;

    /**
     * The name given to the superclass matches the method name later passed to callApi.
     */
    public DsScheduleRequest(long screenId) {
        super("get_ds_player_schedule");
        this.screenId = screenId;
    }

    @Override
    protected PlaySection requestApi(NetCore netCore) {
        // Every throwable, including the checked JSONException that JSONObject.put may raise, goes
        // through sneakyThrow and reaches the caller unwrapped.
        try {
            final String deviceDid = ScreenManager.getInstance().getDeviceId();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device_did", deviceDid);
            jsonObject.put("screen_id", screenId);
            // cover_widget and multi_range are always sent as 1.
            jsonObject.put("cover_widget", 1);
            jsonObject.put("multi_range", 1);
            // The parser's parse method turns a reply object into a PlaySection through
            // scheduleSetSerializer.
            DataParser.ArrayDataParser dataParser = new DataParser.ArrayDataParser() {

                @Override
                protected PlaySection parse(JSONObject jsonObject) {
                    return (PlaySection) JsonUtils.fromJsonObject(jsonObject, scheduleSetSerializer);
                }
            };
            return (PlaySection) netCore.callApi("GC",
                    "/geo/api_digital_signage/json",
                    "get_ds_player_schedule",
                    jsonObject.toString(),
                    dataParser,
                    RetryPolicy.DEFAULT
            );
        } catch (Throwable thrown) {
            // 异常原样抛出，不包装
            throw sneakyThrow(thrown);
        }
    }

    /**
     * At the call site T is inferred as RuntimeException, and the cast is erased at runtime, so
     * the original throwable is thrown without being declared or wrapped. The method never returns
     * normally; its return type only lets the caller write it as a throw statement.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
