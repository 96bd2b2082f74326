/*
 * Converts the cover playlist model to and from org.json objects, and turns sections and widgets
 * into ResourceSetParams download lists. The converters nest: scheduleListSerializer builds a
 * PlaySection from Zones (scheduleSerializer), each Zone holds Sections (playItemSerializer) and
 * TimeRanges, and each Section carries a PlayAttr whose converter is picked by its integer play
 * type; CoverWidget content is picked the same way by widget type. Every toJsonObject returns null
 * on JSONException, so a parent object loses that key rather than failing. The static helpers at
 * the end build download sets from Sections and CoverWidgets, and check incoming Sections against
 * the ResourceCache singleton.
 */
package app.cover2;

import app.cache2.ResourceSetParams;
import app.core.Logger2;
import app.core.StringUtils;
import app.cover2.CoverWidget.AudioInfo;
import app.cover2.CoverWidget.ClientAnimationInfo;
import app.cover2.CoverWidget.ContentInfo;
import app.cover2.CoverWidget.CssAnimationInfo;
import app.cover2.Section.ArkAttr;
import app.cover2.Section.PlayAttr;
import app.cover2.Section.VideoInfo;
import app.cover2.Section.WebAttr;
import app.cover2.Section.WebMultiVideoAttr;
import app.cover2.Section.WebVideoAttr;
import app.json.JsonConverter;
import app.json.JsonUtils;
import app.monitor.ResourceCache;
import app.resource.ResourceKey;
import app.schedule.ScheduleMode;
import app.schedule.TimeRange;
import app.screen2.ScreenClient;
import app.dorsazo.client.HistoryStore.CacheKey;
import app.dorsazo.client.HistoryStore.JsonCacheKey;

import android.os.SystemProperties;
import android.text.TextUtils;

import com.dorsazo.data.ScreenInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlayItemCodec {

  /**
   * Read once when the class loads; later changes to the system property are not seen until the
   * process restarts. When true, web sections (play types 1, 2 and 4) download only their
   * costdownUrl.
   */
  public static final boolean costDownEnabled = SystemProperties.getBoolean("ro.st.costdown", false);

  /**
   * Package-private accessors, so the converters below and other classes in app.cover2 share a
   * single instance of each private converter.
   */
  static JsonConverter getZipSerializer() {
    return zipSerializer;
  }

  static JsonConverter getAudioSerializer() {
    return audioSerializer;
  }

  static JsonConverter getClientAnimationSerializer() {
    return clientAnimationSerializer;
  }

  static JsonConverter getContentSerializer() {
    return contentSerializer;
  }

  static JsonConverter getLayoutSerializer() {
    return layoutSerializer;
  }

  static JsonConverter getVideoListSerializer() {
    return videoListSerializer;
  }

  static JsonConverter getTimeRangeSerializer() {
    return timeRangeSerializer;
  }

  static JsonConverter getVideoSerializer() {
    return videoSerializer;
  }

  static JsonConverter getTemplateSerializer() {
    return templateSerializer;
  }

  static JsonConverter getVideoTemplateSerializer() {
    return videoTemplateSerializer;
  }

  /**
   * Converter for play type 1. The JSON keys "3d_pic_flag" and "tpl_origin_pic" differ from the
   * field names, so both directions must keep them in step.
   */
  private static final JsonConverter templateSerializer = new JsonConverter() {
    @Override public JSONObject toJson(Object object) {
      return toJsonObject((WebAttr)object);
    }

    // Every field is read with opt*, so a missing key gives 0 for numbers instead of throwing; a
    // partial object still yields a WebAttr.
    @Override public WebAttr fromJson(JSONObject json) {
      return new WebAttr(
          json.optLong("templateId"),
          json.optLong("productId"),
          json.optString("playUrl"),
          json.optString("editUrl"),
          json.optString("html5CacheUrl"),
          json.optInt("width"),
          json.optInt("height"),
          json.optInt("3d_pic_flag"),
          json.optString("tpl_origin_pic")
      );
    }

    public JSONObject toJsonObject(WebAttr attr) {
      try {
        return new JSONObject()
            .put("templateId", attr.templateId)
            .put("productId", attr.productId)
            .put("playUrl", attr.playUrl)
            .put("editUrl", attr.editUrl)
            .put("html5CacheUrl",attr.html5CacheUrl)
            .put("width", attr.width)
            .put("height", attr.height)
            .put("3d_pic_flag", attr.pic3DFlag)
            .put("tpl_origin_pic", attr.tplOriginPic);
      } catch (JSONException e) {
        // A failed put drops the whole object; the caller receives null and, when nested, the
        // parent omits the key.
        return null;
      }
    }
  };

  /**
   * Converter for play type 2: the WebAttr fields plus one VideoInfo. It reads two layouts but
   * writes only the nested "videoInfo" one.
   */
  private static final JsonConverter videoTemplateSerializer = new JsonConverter() {
    @Override public JSONObject toJson(Object object) {
      return toJsonObject((WebVideoAttr)object);
    }

    @Override public WebVideoAttr fromJson(JSONObject json) {
      VideoInfo videoInfo = null;
      // A top-level "videoUrl" means the video fields sit flat beside the template fields, so the
      // same object goes through the video converter; the flat form wins when both keys exist.
      if (json.has("videoUrl")) {
        videoInfo = (VideoInfo)getVideoSerializer().fromJson(json);
      } else if (json.has("videoInfo")) {
        videoInfo = (VideoInfo)JsonUtils.fromJsonObject(
            json.optJSONObject("videoInfo"), getVideoSerializer());
      }
      // Substituting VideoInfo.EMPTY keeps videoInfo non-null, which collectDownloadUrls and
      // isDataChanged rely on when they read its fields without a null check.
      if (videoInfo == null) {
        videoInfo = VideoInfo.EMPTY;
      }
      return new WebVideoAttr(
          json.optLong("templateId"),
          json.optLong("productId"),
          json.optString("playUrl"),
          json.optString("editUrl"),
          json.optString("html5CacheUrl"),
          json.optInt("width"),
          json.optInt("height"),
          json.optInt("3d_pic_flag"),
          json.optString("tpl_origin_pic"),
          videoInfo
      );
    }

    public JSONObject toJsonObject(WebVideoAttr attr) {
      try {
        return new JSONObject()
            .put("templateId", attr.templateId)
            .put("productId", attr.productId)
            .put("playUrl", attr.playUrl)
            .put("editUrl", attr.editUrl)
            .put("html5CacheUrl",attr.html5CacheUrl)
            .put("width", attr.width)
            .put("height", attr.height)
            .put("3d_pic_flag", attr.pic3DFlag)
            .put("tpl_origin_pic", attr.tplOriginPic)
            .put("videoInfo", JsonUtils.toJsonObject(attr.videoInfo, getVideoSerializer()));
      } catch (JSONException e) {
        return null;
      }
    }
  };

  /**
   * Converter for one video region. x, y, w and h map to the fields x, y, width and height, and
   * "dmb_soldout_sites" maps to dmbSoldOutSites.
   */
  private static final JsonConverter videoSerializer = new JsonConverter() {
    @Override public JSONObject toJson(Object object) {
      return toJsonObject((VideoInfo)object);
    }

    @Override public VideoInfo fromJson(JSONObject json) {
      return new VideoInfo(
          json.optInt("x"),
          json.optInt("y"),
          json.optInt("w"),
          json.optInt("h"),
          json.optString("videoUrl"),
          json.optString("videoThumb"),
          json.optBoolean("fullscreen"),
          json.optBoolean("isStream"),
          json.optString("name"),
          json.optString("streamHost"),
          json.optString("streamUser"),
          json.optString("streamPass"),
          json.optString("streamDid"),
          json.optString("streamType"),
          json.optString("streamMip"),
          json.optString("videoMd5"),
          json.optString("dmb_soldout_sites")
      );
    }

    // Booleans are written as JSON booleans, so fromJson reads them back with optBoolean, which
    // gives false when the key is absent.
    public JSONObject toJsonObject(VideoInfo attr) {
      try {
        return new JSONObject()
            .put("x", attr.x)
            .put("y", attr.y)
            .put("w", attr.width)
            .put("h", attr.height)
            .put("videoUrl", attr.videoUrl)
            .put("videoThumb", attr.videoThumb)
            .put("fullscreen", attr.fullscreen)
            .put("isStream", attr.isStream)
            .put("name", attr.name)
            .put("streamHost", attr.streamHost)
            .put("streamUser", attr.streamUser)
            .put("streamPass", attr.streamPass)
            .put("streamDid", attr.streamDid)
            .put("streamType", attr.streamType)
            .put("streamMip", attr.streamMip)
            .put("videoMd5", attr.videoMd5)
            .put("dmb_soldout_sites", attr.dmbSoldOutSites);
      } catch (JSONException e) {
        return null;
      }
    }
  };

  /**
   * Converter for play type 4: the WebAttr fields plus a list of VideoInfo under "videoInfos",
   * each item encoded by videoSerializer.
   */
  private static final JsonConverter videoListSerializer = new JsonConverter() {
    @Override public JSONObject toJson(Object object) {
      return toJsonObject((WebMultiVideoAttr)object);
    }

    @Override public WebMultiVideoAttr fromJson(JSONObject json) {
      ArrayList<VideoInfo> videoInfoList = JsonUtils.fromJsonArray(
          json.optJSONArray("videoInfos"), getVideoSerializer());
      // A missing or unreadable "videoInfos" becomes an empty list, so the per-video loop in
      // collectDownloadUrls runs zero times instead of hitting null.
      if (videoInfoList == null) {
        videoInfoList = new ArrayList<>();
      }
      return new WebMultiVideoAttr(
          json.optLong("templateId"),
          json.optLong("productId"),
          json.optString("playUrl"),
          json.optString("editUrl"),
          json.optString("html5CacheUrl"),
          json.optInt("width"),
          json.optInt("height"),
          json.optInt("3d_pic_flag"),
          json.optString("tpl_origin_pic"),
          videoInfoList
      );
    }

    public JSONObject toJsonObject(WebMultiVideoAttr attr) {
      try {
        return new JSONObject()
            .put("templateId", attr.templateId)
            .put("productId", attr.productId)
            .put("playUrl", attr.playUrl)
            .put("editUrl", attr.editUrl)
            .put("html5CacheUrl",attr.html5CacheUrl)
            .put("width", attr.width)
            .put("height", attr.height)
            .put("3d_pic_flag", attr.pic3DFlag)
            .put("tpl_origin_pic", attr.tplOriginPic)
            .put("videoInfos", JsonUtils.listToJsonArray(attr.videoInfos, getVideoSerializer()));
      } catch (JSONException e) {
        return null;
      }
    }
  };

  /**
   * Converter for play type 3; the attr holds a single "zip" string, which collectDownloadUrls
   * adds as one resource.
   */
  private static final JsonConverter zipSerializer = new JsonConverter() {
    @Override public JSONObject toJson(Object object) {
      return toJsonObject((ArkAttr)object);
    }

    @Override public ArkAttr fromJson(JSONObject json) {
      return new ArkAttr(json.optString("zip"));
    }

    public JSONObject toJsonObject(ArkAttr attr) {
      try {
        return new JSONObject().put("zip", attr.zip);
      } catch (JSONException e) {
        return null;
      }
    }
  };

  /**
   * Converter for one Section. The attr converter is chosen by subtype when writing and by the
   * parsed play type when reading, so the two mappings must match.
   */
  public static final JsonConverter playItemSerializer = new JsonConverter() {
    // The video subtypes are tested before WebAttr; if either one were also a WebAttr, the reverse
    // order would write it with the template converter and lose its video fields. An unknown
    // subtype gives null, and put then leaves out "playAttrs".
    private JSONObject attrsToJson(PlayAttr attr) {
      if (attr == null) {
        return null;
      }
      if (attr instanceof WebVideoAttr) {
        return getVideoTemplateSerializer().toJson((WebVideoAttr)attr);
      }
      if (attr instanceof WebMultiVideoAttr) {
        return getVideoListSerializer().toJson((WebMultiVideoAttr)attr);
      }
      if (attr instanceof WebAttr) {
        return getTemplateSerializer().toJson((WebAttr)attr);
      }
      if (attr instanceof ArkAttr) {
        return getZipSerializer().toJson((ArkAttr)attr);
      }
      return null;
    }

    // Mapping: 1 is WebAttr, 2 WebVideoAttr, 3 ArkAttr, 4 WebMultiVideoAttr. Any other play type,
    // or a missing "playAttrs" object, yields a null attr.
    private PlayAttr attrsFromJson(int playType, JSONObject json) {
      if (json == null) {
        return null;
      }
      PlayAttr attr = null;
      switch (playType) {
        case 1:
          attr = (WebAttr)getTemplateSerializer().fromJson(json);
          break;
        case 2:
          attr = (WebVideoAttr)getVideoTemplateSerializer().fromJson(json);
          break;
        case 3:
          attr = (ArkAttr)getZipSerializer().fromJson(json);
          break;
        case 4:
          attr = (WebMultiVideoAttr)getVideoListSerializer().fromJson(json);
          break;
      }
      return attr;
    }

    @Override public JSONObject toJson(Object object) {
      return toJsonObject((Section)object);
    }

    @Override public Section fromJson(JSONObject json) {
      // "playType" holds a name that parseAttrType turns back into the int written by
      // attrTypeName. "interactEvent" uses the separate parsePlayType and playTypeName pair.
      int playType = Section.parseAttrType(json.optString("playType"));
      JSONObject playAttrsJson = json.optJSONObject("playAttrs");
      int clickEventType = Section.parsePlayType(json.optString("interactEvent"));
      // Absent keys fall back to the opt defaults, except "onDisplay", which defaults to 1, and
      // "dualIndex", which defaults to -1.
      return new Section(
          playType,
          attrsFromJson(playType, playAttrsJson),
          json.optLong("scheduleId"),
          json.optString("scheduleEtag"),
          json.optString("sectionType"),
          json.optLong("sectionId"),
          json.optString("etag"),
          json.optLong("modifyTime"),
          json.optString("bigTplSnap"),
          json.optString("thumbUrl"),
          json.optLong("duration"),
          json.optInt("cachePolicy"),
          json.optString("adSector"),
          json.optInt("playOrder"),
          json.optInt("minPlayCount"),
          json.optString("tplName"),
          json.optBoolean("shouldCacheThumb"),
          clickEventType,
          json.optLong("interval_time"),
          json.optString("partner_attrs"),
          json.optString("proJSonAttrs"),
          json.optString("costdownUrl"),
          1,
          json.optInt("onDisplay", 1),
          json.optInt("dualIndex", -1)
      );
    }

    // Writes the key names that fromJson reads back; a null playAttrs, or an attr that attrsToJson
    // cannot map, leaves the "playAttrs" key out.
    public JSONObject toJsonObject(Section item) {
      try {
        return new JSONObject()
            .put("playType", Section.attrTypeName(item.playType))
            .put("sectionId", item.sectionId)
            .put("modifyTime", item.modifyTime)
            .put("etag", item.etag)
            .put("bigTplSnap", item.bigTplSnap)
            .put("thumbUrl", item.thumbUrl)
            .put("duration", item.duration)
            .put("scheduleId", item.scheduleId)
            .put("scheduleEtag", item.scheduleEtag)
            .put("sectionType", item.sectionType)
            .put("cachePolicy", item.cachePolicy)
            .put("adSector", item.adSector)
            .put("playOrder", item.playOrder)
            .put("minPlayCount", item.minPlayCount)
            .put("tplName", item.tplName)
            .put("shouldCacheThumb", item.shouldCacheThumb)
            .put("playAttrs", attrsToJson(item.playAttrs))
            .put("interactEvent", Section.playTypeName(item.interactEvent))
            .put("partner_attrs", item.partnerAttrs)
            .put("proJSonAttrs", item.proJsonAttrs)
            .put("costdownUrl", item.costdownUrl)
            .put("onDisplay", item.onDisplay)
            .put("dualIndex", item.dualIndex);
      } catch (JSONException e) {
        return null;
      }
    }
  };

  /**
   * The only content field is the client animation type, stored by name through clientTypeName and
   * read back with parseClientType.
   */
  private static final JsonConverter clientAnimationSerializer = new JsonConverter() {
    @Override public JSONObject toJson(Object object) {
      return toJsonObject((ClientAnimationInfo)object);
    }

    @Override public ClientAnimationInfo fromJson(JSONObject json) {
      return new ClientAnimationInfo(ClientAnimationInfo.parseClientType(
          json.optString("clientAnimationType")));
    }

    public JSONObject toJsonObject(ClientAnimationInfo attr) {
      try {
        return new JSONObject().put("clientAnimationType",
            ClientAnimationInfo.clientTypeName(attr.clientAnimationType));
      } catch (JSONException e) {
        return null;
      }
    }
  };

  /**
   * Converter for CSS animation content (widget type 2). The lists, and the editInfo map, go
   * through JsonUtils string helpers in both directions.
   */
  private static final JsonConverter layoutSerializer = new JsonConverter() {
    @Override public JSONObject toJson(Object object) {
      return toJsonObject((CssAnimationInfo)object);
    }

    @Override public CssAnimationInfo fromJson(JSONObject json) {
      return new CssAnimationInfo(
          JsonUtils.toStringList(json.optJSONArray("pics")),
          JsonUtils.toStringList(json.optJSONArray("texts")),
          json.optString("css"),
          JsonUtils.toStringMap(json.optJSONObject("editInfo")),
          json.optBoolean("vertical")
      );
    }

    public JSONObject toJsonObject(CssAnimationInfo attr) {
      try {
        return new JSONObject()
            .put("pics", JsonUtils.stringsToJsonArray(attr.pics))
            .put("texts", JsonUtils.stringsToJsonArray(attr.texts))
            .put("css", attr.css)
            .put("editInfo", JsonUtils.mapToJsonObject(attr.editInfo))
            .put("vertical", attr.vertical);
      } catch (JSONException e) {
        return null;
      }
    }
  };

  /**
   * Audio content (widget type 3) carries only its URL.
   */
  private static final JsonConverter audioSerializer = new JsonConverter() {
    @Override public JSONObject toJson(Object object) {
      return toJsonObject((AudioInfo)object);
    }

    @Override public AudioInfo fromJson(JSONObject json) {
      return new AudioInfo(json.optString("audioUrl"));
    }

    public JSONObject toJsonObject(AudioInfo attr) {
      try {
        return new JSONObject().put("audioUrl", attr.audioUrl);
      } catch (JSONException e) {
        return null;
      }
    }
  };

  /**
   * Converter for CoverWidget. The content converter is chosen by the parsed widget type, and only
   * types 1, 2 and 3 carry content.
   */
  private static final JsonConverter contentSerializer = new JsonConverter() {
    @Override public JSONObject toJson(Object object) {
      return toJsonObject((CoverWidget)object);
    }

    @Override public CoverWidget fromJson(JSONObject json) {
      int type = CoverWidget.parseType(json.optString("type"));
      ContentInfo contentInfo = null;
      JSONObject contentInfoJson = json.optJSONObject("contentInfo");
      // Type 3 reads AudioInfo, type 2 reads CssAnimationInfo and type 1 reads
      // ClientAnimationInfo; any other type leaves contentInfo null.
      switch(type) {
        case 3:
          contentInfo = (AudioInfo)JsonUtils.fromJsonObject(contentInfoJson, getAudioSerializer());
          break;
        case 2:
          contentInfo = (CssAnimationInfo)JsonUtils.fromJsonObject(
              contentInfoJson, getLayoutSerializer());
          break;
        case 1:
          contentInfo = (ClientAnimationInfo)JsonUtils.fromJsonObject(
              contentInfoJson, getClientAnimationSerializer());
          break;
      }
      return new CoverWidget(
          json.optLong("id"),
          type,
          json.optLong("modifiedTime"),
          contentInfo
      );

    }

    // Uses the same type-to-converter mapping as fromJson, so contentInfo must hold the class that
    // matches widget.type or the cast throws ClassCastException. For other types, put with a null
    // value leaves "contentInfo" out.
    public JSONObject toJsonObject(CoverWidget widget) {
      try {
        JSONObject contentInfoJson = null;
        switch(widget.type) {
          case 3:
            contentInfoJson = JsonUtils.toJsonObject((AudioInfo)widget.contentInfo, getAudioSerializer());
            break;
          case 2:
            contentInfoJson = JsonUtils.toJsonObject((CssAnimationInfo)widget.contentInfo, getLayoutSerializer());
            break;
          case 1:
            contentInfoJson = JsonUtils.toJsonObject((ClientAnimationInfo)widget.contentInfo, getClientAnimationSerializer());
            break;
        }
        return new JSONObject()
            .put("id", widget.widgetId)
            .put("type", CoverWidget.typeName(widget.type))
            .put("modifiedTime", widget.modifiedTime)
            .put("contentInfo", contentInfoJson);
      } catch (JSONException e) {
        return null;
      }
    }
  };

  /**
   * Key names differ from the fields: start becomes "startTime", end becomes "endTime" and fullDay
   * becomes "isFullDay".
   */
  private static final JsonConverter timeRangeSerializer = new JsonConverter() {
    @Override public JSONObject toJson(Object object) {
      return toJsonObject((TimeRange)object);
    }

    @Override public TimeRange fromJson(JSONObject json) {
      return new TimeRange(
          json.optLong("startTime"),
          json.optLong("endTime"),
          json.optBoolean("isFullDay")
      );
    }

    public JSONObject toJsonObject(TimeRange attr) {
      try {
        return new JSONObject()
            .put("startTime", attr.start)
            .put("endTime", attr.end)
            .put("isFullDay", attr.fullDay);
      } catch (JSONException e) {
        return null;
      }
    }
  };

  /**
   * Converter for a Zone, which holds a schedule mode, a list of Sections, TimeRanges and an
   * optional limit range.
   */
  public static final JsonConverter scheduleSerializer = new JsonConverter() {
    @Override public JSONObject toJson(Object object) {
      return toJsonObject((Zone)object);
    }

    // The sections go through playItemSerializer, so each one gets its PlayAttr by play type as
    // shown above.
    @Override public Zone fromJson(JSONObject json) {
      return new Zone(
          ScheduleMode.parse(json.optString("mode")),
          json.optLong("serverId"),
          json.optBoolean("isExclusive"),
          JsonUtils.fromJsonArray(json.optJSONArray("sections"), playItemSerializer),
          JsonUtils.fromJsonArray(json.optJSONArray("timeRanges"), getTimeRangeSerializer()),
          (TimeRange)JsonUtils.fromJsonObject(json.optJSONObject("limitRange"), getTimeRangeSerializer()),
          json.optLong("adDuration")
      );
    }

    // Keys differ from field names. mode is stored as a ScheduleMode name, serial as serverId,
    // exclusive as isExclusive, offset as adDuration and timeRange as limitRange.
    // fromJson reads the same keys, so renaming one side breaks round trips.
    public JSONObject toJsonObject(Zone attr) {
      try {
        return new JSONObject()
            .put("timeRanges", JsonUtils.listToJsonArray(attr.timeRanges, getTimeRangeSerializer()))
            .put("limitRange", JsonUtils.toJsonObject(attr.timeRange, getTimeRangeSerializer()))
            .put("sections", JsonUtils.listToJsonArray(attr.items, playItemSerializer))
            .put("mode", ScheduleMode.toName(attr.mode))
            .put("serverId", attr.serial)
            .put("isExclusive", attr.exclusive)
            .put("adDuration", attr.offset);
      } catch (JSONException e) {
        return null;
      }
    }
  };

  /**
   * Outermost converter: a PlaySection holds a version, its zones under "schedules", cover
   * widgets, precache sections and the scene play config string.
   */
  public static final JsonConverter scheduleListSerializer = new JsonConverter() {
    @Override public JSONObject toJson(Object object) {
      return toJsonObject((PlaySection)object);
    }

    // Sections appear in two places, inside each zone and in "precacheSections"; both use
    // playItemSerializer, so a Section is encoded the same way in either list.
    @Override public PlaySection fromJson(JSONObject json) {
      return new PlaySection(
          json.optLong("version"),
          JsonUtils.fromJsonArray(json.optJSONArray("schedules"), scheduleSerializer),
          JsonUtils.fromJsonArray(json.optJSONArray("coverWidgets"), getContentSerializer()),
          JsonUtils.fromJsonArray(json.optJSONArray("precacheSections"), playItemSerializer),
          json.optString("scene_play_config")
      );
    }

    public JSONObject toJsonObject(PlaySection attr) {
      try {
        return new JSONObject()
            .put("version", attr.version)
            .put("schedules", JsonUtils.listToJsonArray(attr.zones, scheduleSerializer))
            .put("coverWidgets", JsonUtils.listToJsonArray(attr.widgets, getContentSerializer()))
            .put("precacheSections", JsonUtils.listToJsonArray(attr.sections, playItemSerializer))
            .put("scene_play_config", attr.scenePlayConfig);
      } catch (JSONException e) {
        return null;
      }
    }
  };

  /**
   * Built with scheduleListSerializer, so it depends on that field being set first; the
   * declaration order above ensures this during class initialization.
   */
  public static final CacheKey emptyTemplate = new JsonCacheKey(scheduleListSerializer);

  /**
   * Adds to the builder every URL a delayed-cache section needs. For web types this is the
   * template page, its media and a template info file; for type 3 it is the zip. A snapshot may be
   * added for interactive sections, and background-cache sections are marked as forced.
   */
  public static void collectDownloadUrls(ResourceSetParams.Builder builder, Section srcItem) {
    // Sections that are not delayed-cache add nothing, and the builder is left unchanged;
    // toPlayerTask then builds a set with no resources.
    if (!srcItem.isDelayedCache()) {
      return;
    }
    boolean needUpdateTemplateFile = false;
    // playAttrs is cast to the class that attrsFromJson produces for this play type. A mismatched
    // attr would throw ClassCastException; a null attr adds nothing beyond costdown or
    // template-info URLs.
    switch (srcItem.playType) {
      case 1: {
        // With cost-down on, the single costdownUrl replaces the page, picture and video URLs, but
        // needUpdateTemplateFile is still set below.
        if (costDownEnabled) {
          builder.addResource(srcItem.costdownUrl);
        } else {
          WebAttr playAttr = (WebAttr) srcItem.playAttrs;
          if (playAttr != null) {
            builder.addWebResource(playAttr.playUrl);
            if (!TextUtils.isEmpty(playAttr.tplOriginPic)) {
              builder.addResource(playAttr.tplOriginPic);
            }
          }
        }
        needUpdateTemplateFile = true;
        break;
      }
      case 2: {
        if (costDownEnabled) {
          builder.addResource(srcItem.costdownUrl);
        } else {
          // The play URL goes through addWebResource while the media files use addResource, so the
          // builder can tell the page apart from its assets.
          WebVideoAttr playAttr = (WebVideoAttr) srcItem.playAttrs;
          if (playAttr != null) {
            final VideoInfo videoInfo = playAttr.videoInfo;
            builder.addWebResource(playAttr.playUrl);
            builder.addResource(videoInfo.videoThumb);
            // A stream is not downloaded, so only its thumbnail is added. A non-stream video adds
            // both its thumbnail and its file.
            if (!videoInfo.isStream) {
              builder.addResource(videoInfo.videoUrl);
            }
          }
        }
        needUpdateTemplateFile = true;
        break;
      }
      case 4: {
        if (costDownEnabled) {
          builder.addResource(srcItem.costdownUrl);
        } else {
          WebMultiVideoAttr playAttr = (WebMultiVideoAttr) srcItem.playAttrs;
          if (playAttr != null) {
            final List<VideoInfo> videos = playAttr.videoInfos;
            builder.addWebResource(playAttr.playUrl);
            for (VideoInfo info : videos) {
              builder.addResource(info.videoThumb);
              if (!info.isStream) {
                builder.addResource(info.videoUrl);
              }
            }
          }
        }
        needUpdateTemplateFile = true;
        break;
      }
      // Type 3 ignores costDownEnabled and never sets needUpdateTemplateFile, so only the zip is
      // fetched.
      case 3: {
        ArkAttr playAttr = (ArkAttr) srcItem.playAttrs;
        if (playAttr != null) {
          builder.addResource(playAttr.zip);
        }
        break;
      }
    }
    // The template info URL is "<base><tplName>/infor.txt". Since the base and tplName are joined
    // directly, a base set through the persist property must end with a slash.
    if (needUpdateTemplateFile) {
      ScreenInfo screenInfo = ScreenClient.getInstance().getScreenInfo();
      // Branches are checked in order and both exclude "docker". For example, "gray-public"
      // contains "public" and takes this first branch, "gray-1" takes the second, and
      // "public-docker" or "prod" adds no info file. The checks are case-sensitive.
      if (screenInfo != null && screenInfo.envToken.contains("public")
          && !screenInfo.envToken.contains("docker")) {
        String url = SystemProperties.get("persist.sys.templates_url", "https://templates.signage.example/djstatics/ds_templates/")
            + srcItem.tplName + "/infor.txt";
        builder.addResource(url);
      } else if (screenInfo != null && screenInfo.envToken.startsWith("gray")
          && !screenInfo.envToken.contains("docker")) {
        String url = "https://gray-templates.signage.example/djstatics/ds_templates/"
            + srcItem.tplName + "/infor.txt";
        builder.addResource(url);
      }
    }

    // A snapshot is fetched only when interactEvent is 1 and bigTplSnap is non-empty; this runs
    // for every play type once the delayed-cache check has passed.
    if (srcItem.interactEvent == 1 && !TextUtils
        .isEmpty(srcItem.bigTplSnap)) {
      builder.addResource(srcItem.bigTplSnap);
    }
    // markForce is applied last, after all URLs are added, whatever the play type.
    if (srcItem.isBackgroundCache()) {
      builder.markForce();
    }
  }

  /**
   * Checks an incoming Section against the ResourceCache entry that getEntry returns for it. It
   * returns srcItem when there is no entry or the data matches, the cached Section when the data
   * differs, and null when the cached entry is not a Section.
   */
  public static Section reuseCachedItem(Section srcItem) {
    ResourceCache resourceCache = ResourceCache.getInstance();
    ResourceKey oldItem = resourceCache.getEntry(srcItem);
    // The first sighting registers the new section in the cache. The branches below never replace
    // an existing entry.
    if (oldItem == null) {
      resourceCache.putEntry(srcItem);
      return srcItem;
    }
    boolean reuseOld = oldItem instanceof Section;
    // When nothing changed, the new object is returned, not the cached one, so its non-compared
    // fields, such as duration or playOrder, come from the fresh data.
    if (reuseOld && !isDataChanged(srcItem, (Section) oldItem)) {
      return srcItem;
    }
    // Changed data is logged as three error lines: the etag, then the old entry, then the new
    // section, each formatted through its toString.
    Logger2.errorFormat("app", "dataChangedUnexpected, same etag[%s]", srcItem.etag);
    Logger2.errorFormat("app", "---------------------, old:%s", oldItem);
    Logger2.errorFormat("app", "---------------------, new:%s", srcItem);
    // A cached entry that is not a Section yields null, and reuseCachedItems then stores that null
    // in the list.
    return reuseOld ? (Section) oldItem : null;
  }

  /**
   * Compares only the fields that affect downloads. It returns false when both are null, true when
   * exactly one is null, and checks each field in order.
   */
  public static boolean isDataChanged(Section left, Section right) {
    if (left == null && right == null) {
      return false;
    }
    if (left == null || right == null) {
      return true;
    }
    // A different snapshot always counts as a change, before the attr types are looked at.
    if (!StringUtils.equals(left.bigTplSnap, right.bigTplSnap)) {
      return true;
    }
    // For a WebAttr on the left, the right must also be a WebAttr with the same playUrl; otherwise
    // the method reports a change.
    if (left.playAttrs instanceof WebAttr) {
      WebAttr leftAttr = (WebAttr) left.playAttrs;
      if (!(right.playAttrs instanceof WebAttr)) {
        return true;
      } else {
        WebAttr rightAttr = (WebAttr) right.playAttrs;
        if (!StringUtils.equals(leftAttr.playUrl, rightAttr.playUrl)) {
          return true;
        }
      }
    }
    // This branch always returns, so costdownUrl is never reached for a left-hand WebVideoAttr.
    // Example: both sides share videoUrl and videoThumb, the URL is non-empty and the right side
    // is not a stream, which gives false. A right-hand stream gives false even if the URLs differ.
    if (left.playAttrs instanceof WebVideoAttr) {
      if (!(right.playAttrs instanceof WebVideoAttr)) {
        return true;
      } else {
        VideoInfo leftVideoInfo = ((WebVideoAttr) left.playAttrs).videoInfo;
        WebVideoAttr rightAttr = (WebVideoAttr) right.playAttrs;
        VideoInfo rightVideoInfo = rightAttr.videoInfo;
        // Video sections are decided here; the cost-down url is not compared for them.
        return !rightVideoInfo.isStream && (leftVideoInfo == null
            || !StringUtils.equals(leftVideoInfo.videoUrl, rightVideoInfo.videoUrl) || !StringUtils
                .equals(leftVideoInfo.videoThumb, rightVideoInfo.videoThumb)
                || TextUtils.isEmpty(rightVideoInfo.videoUrl));
      }
    }
    // Reached only when the left attr is not a WebVideoAttr, for example an ArkAttr or a null
    // attr, after the earlier checks found no difference.
    if (!StringUtils.equals(left.costdownUrl, right.costdownUrl)) {
      return true;
    }
    return false;
  }

  /**
   * Replaces each non-null section in place with the result of reuseCachedItem. The size is read
   * once, which works because set never changes the list length.
   */
  public static void reuseCachedItems(List<Section> items) {
    if (items != null && !items.isEmpty()) {
      for (int i = 0, size = items.size(); i < size; i++) {
        Section item = items.get(i);
        if (item != null) {
          Section oldItem = reuseCachedItem(item);
          // Identity comparison: a slot is rewritten only when a different object came back, which
          // is either the cached Section or null.
          if (oldItem != item) {
            items.set(i, oldItem);
          }
        }
      }
    }
  }

  /**
   * Builds the download set for a cover widget, keyed by its uri and etag.
   */
  public static ResourceSetParams toPlayerItem(CoverWidget srcItem) {
    if (srcItem == null) {
      return null;
    }
    final ResourceSetParams.Builder builder = new ResourceSetParams.Builder(
        srcItem.uri, srcItem.etag);
    // Type 2 adds the stylesheet, every picture and every editInfo value; type 3 adds the audio
    // URL; any other type adds nothing. A null contentInfo also adds nothing.
    switch (srcItem.type) {
      case 2:
        CssAnimationInfo contentInfo = (CssAnimationInfo) srcItem.contentInfo;
        if (contentInfo != null) {
          builder.addResource(contentInfo.css);
          builder.addResources(contentInfo.pics);
          if (contentInfo.editInfo != null && !contentInfo.editInfo.isEmpty()) {
            builder.addResources(new ArrayList<String>(contentInfo.editInfo.values()));
          }
        }
        break;
      case 3:
        AudioInfo audioInfo = (AudioInfo) srcItem.contentInfo;
        if (audioInfo != null) {
          builder.addResource(audioInfo.audioUrl);
        }
        break;
    }
    // Client animations have nothing to download.
    return srcItem.type == 1 ? null : builder.build();
  }

  /**
   * Builds the download set for a section, keyed by its uri and etag. All URL selection happens in
   * collectDownloadUrls.
   */
  public static ResourceSetParams toPlayerTask(Section srcItem) {
    if (srcItem == null) {
      return null;
    }
    final ResourceSetParams.Builder builder = new ResourceSetParams.Builder(
        srcItem.uri, srcItem.etag);
    // Called even for sections that are not delayed-cache, so the result is never null for a
    // non-null section, even when it lists no resources.
    collectDownloadUrls(builder, srcItem);
    return builder.build();
  }
}
