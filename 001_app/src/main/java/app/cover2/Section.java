/*
 * Models one playable section of a schedule as an immutable value that can cross process
 * boundaries through an Android Parcel. Static helpers translate between wire strings and the
 * integer play-type and attr-type codes, and map screen numbers to names. Each Section may carry a
 * PlayAttr (WebAttr, its two video subclasses, or ArkAttr), which writeParcelable stores together
 * with its class name so that readParcelable can rebuild the right subclass. The Section parcel is
 * strictly positional: writeToParcel and CREATOR must walk the same 25 values in the same order,
 * and WebVideoAttr appends its video fields after its parent's nine. Three predicates decode
 * cachePolicy digit by digit.
 */
package app.cover2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.resource.ResourceKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Extends ResourceKey with a name built from sectionType and sectionId, paired with etag. Every
 * field is final, so a changed section is a new instance, and equals compares instances field by
 * field.
 */
public class Section extends ResourceKey implements Parcelable {

    /**
     * Integer play-type codes stored in playType. parsePlayType and playTypeName convert them to
     * and from the string constants below; any code not listed here prints as "unknow-" plus the
     * number.
     */
    public static final int kNone = 0;
    public static final int kTouch = 1;
    public static final int kNotify = 2;
    public static final int kCall = 3;
    public static final int kLed = 4;
    /**
     * Paired with kTypeMusicStr in both conversion switches. Its value is far from the small
     * consecutive codes above, so play types must not be treated as a contiguous range.
     */
    public static final int kMusic = 10110010;

    /**
     * Wire names for the play types. Only playTypeName produces kTypeNoneStr; parsePlayType has no
     * case for it but still yields kNone through its default branch.
     */
    public static final String kTypeNoneStr = "none";
    public static final String kTypeTouchStr = "touch";
    public static final String kTypeNotifyStr = "android-notify";
    public static final String kTypeCallStr = "call-service";
    public static final String kTypeLedStr = "led-control";
    public static final String kTypeMusicStr = "kMusicIp#10.110.0.10";

    /**
     * 播放类型
     */
    public final int playType;
    /**
     * play attr info
     */
    public interface PlayAttr extends Parcelable {
    }

    /**
     * Type-specific payload, possibly null. Its concrete class survives parceling because
     * writeParcelable records the class name alongside the data.
     */
    public final PlayAttr playAttrs;

    /**
     * 项目id
     */
    public final long scheduleId;

    /**
     * 项目数据对应的etag
     */
    public final String scheduleEtag;

    /**
     * Joined with sectionId as sectionType + "_" + sectionId to form the ResourceKey name. For
     * example, "video" and 42 give "video_42", and a null type yields "null_42".
     */
    public final String sectionType;

    /**
     * 节目id
     */
    public final long sectionId;

    /**
     * 节目数据对应的etag
     */
    public final String etag;

    /**
     * 节目配置修改时间
     */
    public final long modifyTime;

    public final String bigTplSnap;
    public final String thumbUrl;

    /**
     * 节目时长
     */
    public final float duration;

    public final String proJsonAttrs;
    public final String costdownUrl;
    /**
     * snapOssFlag, onDisplay and dualIndex default to 1, 1 and -1 when the shorter constructor is
     * used.
     */
    public final int snapOssFlag;
    public final int onDisplay;
    public final int dualIndex;

    /**
     * 缓存策略
     */
    public final int cachePolicy;
    public final String adSector;
    public final int playOrder;
    public final int minPlayCount;
    public final String tplName;
    public final boolean shouldCacheThumb;
    public final int interactEvent;
    public final long intervalTime;

    public final String partnerAttrs;

    /**
     * Null and empty strings are caught first because switching on a null String would throw
     * NullPointerException. Any unmatched string, including "none", falls to kNone, and matching
     * is case-sensitive: "touch" gives 1 but "Touch" gives 0.
     */
    public static int parsePlayType(String type) {
        if (TextUtils.isEmpty(type)) return kNone;
        switch (type) {
            case kTypeMusicStr:
                return kMusic;
            case kTypeNotifyStr:
                return kNotify;
            case kTypeCallStr:
                return kCall;
            case kTypeTouchStr:
                return kTouch;
            case kTypeLedStr:
                return kLed;
            default:
                return kNone;
        }
    }

    /**
     * Inverse of parsePlayType for the six known codes. Unknown codes do not throw but return a
     * tagged name: 7 gives "unknow-7", which parsePlayType would read back as kNone.
     */
    public static String playTypeName(int playType) {
        switch (playType) {
            case kMusic:
                return kTypeMusicStr;
            case kNone:
                return kTypeNoneStr;
            case kTouch:
                return kTypeTouchStr;
            case kNotify:
                return kTypeNotifyStr;
            case kCall:
                return kTypeCallStr;
            case kLed:
                return kTypeLedStr;
            default:
                return "unknow-" + playType;
        }
    }

    /**
     * 屏幕名称
     */
    public static String screenName(int screen) {
        // Only 2 and 3 have names. Every other number, including 0, 1 and negatives, reports
        // "default".
        switch (screen) {
            case 2:
                return "main";
            case 3:
                return "second";
            default:
                return "default";
        }
    }

    //attr
    public static final int kUnknowAttr = 0;
    /**
     * Attr-type codes, numbered separately from the play types. The values 1 to 4 coincide with
     * kTouch through kLed, so a bare int must be read with the matching converter.
     */
    public static final int kWebAttr = 1;
    public static final int kWebVideoAttr = 2;
    public static final int kArkAttr = 3;
    public static final int kWebMultiVideoAttr = 4;


    /**
     * Private wire names, reachable only through parseAttrType and attrTypeName.
     */
    private static final String kAttrTypeUnknowStr = "none";
    private static final String kAttrTypeWebStr = "web";
    private static final String kAttrTypeWebVideoStr = "webvideo";
    private static final String kAttrTypeArkStr = "ark";
    private static final String kAttrTypeWebMultiVideoStr = "multivideo";


    /**
     * Same shape as parsePlayType: null, empty and any unmatched string ("none" included) give
     * kUnknowAttr, and matching is case-sensitive.
     */
    public static int parseAttrType(String type) {
        if (TextUtils.isEmpty(type)) return kUnknowAttr;
        switch (type) {
            case kAttrTypeWebStr:
                return kWebAttr;
            case kAttrTypeWebVideoStr:
                return kWebVideoAttr;
            case kAttrTypeArkStr:
                return kArkAttr;
            case kAttrTypeWebMultiVideoStr:
                return kWebMultiVideoAttr;
            default:
                return kUnknowAttr;
        }
    }

    /**
     * Unknown codes come back as "unknow-" plus the number, so 9 gives "unknow-9". kUnknowAttr
     * maps to "none", which parseAttrType turns back into kUnknowAttr through its default.
     */
    public static String attrTypeName(int attrType) {
        switch (attrType) {
            case kWebAttr:
                return kAttrTypeWebStr;
            case kWebVideoAttr:
                return kAttrTypeWebVideoStr;
            case kArkAttr:
                return kAttrTypeArkStr;
            case kWebMultiVideoAttr:
                return kAttrTypeWebMultiVideoStr;
            case kUnknowAttr:
                return kAttrTypeUnknowStr;
            default:
                return "unknow-" + attrType;
        }
    }

    /**
     * Immutable description of one video: a rectangle (x, y, width, height), a file URL with
     * thumbnail and checksum, and stream connection fields. It is not Parcelable itself;
     * WebVideoAttr writes and reads its seventeen fields inline.
     */
    public static class VideoInfo {
        /**
         * 空视频信息
         */
        public static final VideoInfo EMPTY = new VideoInfo(0,0,0,0,"", "", false, false, "", "", "", "", "", "", "", "", "");

        public final int x;
        public final int y;
        public final int width;
        public final int height;
        public final String videoUrl;
        public final String videoThumb;
        public final boolean fullscreen;
        public final boolean isStream;
        public final String name;
        public final String streamHost;
        public final String streamUser;
        public final String streamPass;
        public final String streamDid;
        public final String streamType;
        public final String streamMip;
        public final String videoMd5;
        public final String dmbSoldOutSites;

        /**
         * Stores the arguments as given, without null checks. The parameter order matches the
         * order WebVideoAttr uses on the parcel, so the reader's final constructor call lines up
         * with its reads.
         */
        public VideoInfo(int x, int y, int width, int height, String videoUrl, String videoThumb, boolean fullscreen, boolean isStream, String name, String streamHost, String streamUser, String streamPass, String streamDid, String streamType, String streamMip, String videoMd5, String dmbSoldOutSites) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.videoUrl = videoUrl;
            this.videoThumb = videoThumb;
            this.fullscreen = fullscreen;
            this.isStream = isStream;
            this.name = name;
            this.streamHost = streamHost;
            this.streamUser = streamUser;
            this.streamPass = streamPass;
            this.streamDid = streamDid;
            this.streamType = streamType;
            this.streamMip = streamMip;
            this.videoMd5 = videoMd5;
            this.dmbSoldOutSites = dmbSoldOutSites;
        }


        /**
         * Requires an exact class match and all seventeen equal fields. Strings compare through
         * Objects.equals, so two nulls count as equal. EMPTY equals any VideoInfo built from the
         * same zeros, empty strings and false flags.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            VideoInfo videoInfo = (VideoInfo) o;
            return x == videoInfo.x &&
                    y == videoInfo.y &&
                    width == videoInfo.width &&
                    height == videoInfo.height &&
                    fullscreen == videoInfo.fullscreen &&
                    isStream == videoInfo.isStream &&
                    Objects.equals(videoUrl, videoInfo.videoUrl) &&
                    Objects.equals(videoThumb, videoInfo.videoThumb) &&
                    Objects.equals(name, videoInfo.name) &&
                    Objects.equals(streamHost, videoInfo.streamHost) &&
                    Objects.equals(streamUser, videoInfo.streamUser) &&
                    Objects.equals(streamPass, videoInfo.streamPass) &&
                    Objects.equals(streamDid, videoInfo.streamDid) &&
                    Objects.equals(streamType, videoInfo.streamType) &&
                    Objects.equals(streamMip, videoInfo.streamMip) &&
                    Objects.equals(videoMd5, videoInfo.videoMd5) &&
                    Objects.equals(dmbSoldOutSites, videoInfo.dmbSoldOutSites);
        }

        /**
         * Hashes the same seventeen fields that equals compares, so equal instances share a hash,
         * as HashMap and HashSet require.
         */
        @Override
        public int hashCode() {
            return Objects.hash(x, y, width, height, videoUrl, videoThumb, fullscreen, isStream, name, streamHost, streamUser, streamPass, streamDid, streamType, streamMip, videoMd5, dmbSoldOutSites);
        }

        /**
         * Abbreviates width and height as w and h; every other field appears under its own name.
         */
        @Override
        public String toString() {
            return "VideoInfo{" +
                    "x=" + x +
                    ", y=" + y +
                    ", w=" + width +
                    ", h=" + height +
                    ", videoUrl='" + videoUrl + '\'' +
                    ", videoThumb='" + videoThumb + '\'' +
                    ", fullscreen=" + fullscreen +
                    ", isStream=" + isStream +
                    ", name='" + name + '\'' +
                    ", streamHost='" + streamHost + '\'' +
                    ", streamUser='" + streamUser + '\'' +
                    ", streamPass='" + streamPass + '\'' +
                    ", streamDid='" + streamDid + '\'' +
                    ", streamType='" + streamType + '\'' +
                    ", streamMip='" + streamMip + '\'' +
                    ", videoMd5='" + videoMd5 + '\'' +
                    ", dmbSoldOutSites='" + dmbSoldOutSites + '\'' +
                    '}';
        }
    }

    /**
     * Attr for web-template sections and base class of WebVideoAttr and WebMultiVideoAttr. Every
     * subclass parcel begins with the nine values written here.
     */
    public static class WebAttr implements Parcelable, PlayAttr {
        public final long templateId;
        public final long productId;
        public final String playUrl;
        public final String editUrl;
        public final String html5CacheUrl;
        public final int width;
        public final int height;
        public final int pic3DFlag;
        public final String tplOriginPic;

        public WebAttr(long templateId, long productId, String playUrl, String editUrl, String html5CacheUrl, int width, int height, int pic3DFlag, String tplOriginPic) {
            this.templateId = templateId;
            this.productId = productId;
            this.playUrl = playUrl;
            this.editUrl = editUrl;
            this.html5CacheUrl = html5CacheUrl;
            this.width = width;
            this.height = height;
            this.pic3DFlag = pic3DFlag;
            this.tplOriginPic = tplOriginPic;
        }

        /**
         * Returns 0 because only primitives and strings are written, with no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Uses getClass rather than instanceof, so a WebAttr never equals a WebVideoAttr with the
         * same base fields. This keeps equals symmetric with the subclass overrides.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WebAttr webAttr = (WebAttr) o;
            if (templateId != webAttr.templateId) return false;
            if (productId != webAttr.productId) return false;
            if (width != webAttr.width) return false;
            if (height != webAttr.height) return false;
            if (!Objects.equals(playUrl, webAttr.playUrl)) return false;
            if (!Objects.equals(editUrl, webAttr.editUrl)) return false;
            if (pic3DFlag != webAttr.pic3DFlag) return false;
            if (!Objects.equals(tplOriginPic, webAttr.tplOriginPic)) return false;
            return Objects.equals(html5CacheUrl, webAttr.html5CacheUrl);
        }

        /**
         * A 31-multiplier fold over the same nine fields that equals compares, with null strings
         * contributing 0. The two long ids go through HashUtils.hashLong first.
         */
        @Override
        public int hashCode() {
            int result = util.hash.HashUtils.hashLong(templateId);
            result = 31 * result + util.hash.HashUtils.hashLong(productId);
            result = 31 * result + (playUrl != null ? playUrl.hashCode() : 0);
            result = 31 * result + (editUrl != null ? editUrl.hashCode() : 0);
            result = 31 * result + (html5CacheUrl != null ? html5CacheUrl.hashCode() : 0);
            result = 31 * result + width;
            result = 31 * result + height;
            result = 31 * result + pic3DFlag;
            result = 31 * result + (tplOriginPic != null ? tplOriginPic.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "WebAttr{" + "templateId:" + templateId +
                    ", productId:" + productId +
                    ", playUrl:'" + playUrl + '\'' +
                    ", editUrl:'" + editUrl + '\'' +
                    ", html5CacheUrl:'" + html5CacheUrl + '\'' +
                    ", width:" + width +
                    ", height:" + height +
                    ", pic3DFlag" + pic3DFlag +
                    ", tplOriginPic" + tplOriginPic +
                    "}";
        }


        /**
         * Writes nine values in a fixed order that the Parcel constructor below reads back one for
         * one. Adding, removing or reordering a write without the same change there shifts every
         * later read, including the fields subclasses append.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.templateId);
            dest.writeLong(this.productId);
            dest.writeString(this.playUrl);
            dest.writeString(this.editUrl);
            dest.writeString(this.html5CacheUrl);
            dest.writeInt(this.width);
            dest.writeInt(this.height);
            dest.writeInt(this.pic3DFlag);
            dest.writeString(this.tplOriginPic);
        }

        /**
         * Reads in exactly the order writeToParcel wrote. A Parcel carries no field names, so
         * position alone decides which value lands in which field.
         */
        protected WebAttr(Parcel in) {
            this.templateId = in.readLong();
            this.productId = in.readLong();
            this.playUrl = in.readString();
            this.editUrl = in.readString();
            this.html5CacheUrl = in.readString();
            this.width = in.readInt();
            this.height = in.readInt();
            this.pic3DFlag = in.readInt();
            this.tplOriginPic = in.readString();
        }

        /**
         * readParcelable finds this creator through the class name that writeParcelable stored, so
         * a WebAttr comes back as a WebAttr. Each subclass declares its own CREATOR for the same
         * reason.
         */
        public static final Parcelable.Creator<WebAttr> CREATOR = new Parcelable.Creator<WebAttr>() {
            @Override
            public WebAttr createFromParcel(Parcel source) {return new WebAttr(source);}

            @Override
            public WebAttr[] newArray(int size) {return new WebAttr[size];}
        };
    }

    /**
     * Web attr with one embedded video. Its parcel is the nine WebAttr values followed by the
     * seventeen VideoInfo values.
     */
    public static class WebVideoAttr extends WebAttr {

        public final VideoInfo videoInfo;

        public WebVideoAttr(long templateId, long productId, String playUrl, String editUrl, String html5CacheUrl, int width, int height, int pic3DFlag, String tplOriginPic,VideoInfo videoInfo) {
            super(templateId, productId, playUrl, editUrl, html5CacheUrl, width, height, pic3DFlag, tplOriginPic);
            this.videoInfo = videoInfo;
        }

        /**
         * Checks the exact class first, then the base fields through super.equals, then the
         * embedded VideoInfo by value.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            WebVideoAttr that = (WebVideoAttr) o;
            return Objects.equals(videoInfo, that.videoInfo);
        }

        /**
         * Adds one more 31-step over videoInfo, calling its hashCode directly, so videoInfo must
         * be non-null when this runs.
         */
        @Override
        public int hashCode() {
            return super.hashCode() * 31 + videoInfo.hashCode();
        }

        /**
         * Prints only videoInfo; the base WebAttr fields are not included in this text.
         */
        @Override
        public String toString() {
            return "WebVideoAttr{" +
                    "videoInfo=" + videoInfo +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Calls the base writer first so the nine WebAttr values lead, then flattens videoInfo.
         * Booleans are written as a byte, 1 for true and 0 for false. The order must stay matched
         * with the Parcel constructor below.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest,flags);
            dest.writeInt(this.videoInfo.x);
            dest.writeInt(this.videoInfo.y);
            dest.writeInt(this.videoInfo.width);
            dest.writeInt(this.videoInfo.height);
            dest.writeString(this.videoInfo.videoUrl);
            dest.writeString(this.videoInfo.videoThumb);
            dest.writeByte(this.videoInfo.fullscreen ? (byte) 1 : (byte) 0);
            dest.writeByte(this.videoInfo.isStream ? (byte) 1 : (byte) 0);
            dest.writeString(this.videoInfo.name);
            dest.writeString(this.videoInfo.streamHost);
            dest.writeString(this.videoInfo.streamUser);
            dest.writeString(this.videoInfo.streamPass);
            dest.writeString(this.videoInfo.streamDid);
            dest.writeString(this.videoInfo.streamType);
            dest.writeString(this.videoInfo.streamMip);
            dest.writeString(this.videoInfo.videoMd5);
            dest.writeString(this.videoInfo.dmbSoldOutSites);
        }

        /**
         * super(in) consumes the leading nine values before any video field is read. The locals
         * are read in write order, and any non-zero byte decodes as true.
         */
        protected WebVideoAttr(Parcel in) {
            super(in);
            int x = in.readInt();
            int y = in.readInt();
            int w = in.readInt();
            int h = in.readInt();
            String videoUrl = in.readString();
            String videoThumb = in.readString();
            boolean fullscreen = in.readByte() != 0;
            boolean isStream = in.readByte() != 0;
            String name = in.readString();
            String host = in.readString();
            String user = in.readString();
            String pass = in.readString();
            String did = in.readString();
            String type = in.readString();
            String mip = in.readString();
            String videoMd5 = in.readString();
            String dmbSoldOutSites = in.readString();
            // The locals pass to VideoInfo in its parameter order, which is the same order they
            // were read, so no field is swapped.
            videoInfo = new VideoInfo(x,y,w,h,videoUrl,videoThumb,fullscreen,isStream,name,host,user,pass,did,type,mip,videoMd5,dmbSoldOutSites);
        }

        /**
         * Lets readParcelable rebuild this subclass from the stored class name, reading the base
         * and video fields through the Parcel constructor above.
         */
        public static final Parcelable.Creator<WebVideoAttr> CREATOR = new Parcelable.Creator<WebVideoAttr>() {
            @Override
            public WebVideoAttr createFromParcel(Parcel source) {return new WebVideoAttr(source);}

            @Override
            public WebVideoAttr[] newArray(int size) {return new WebVideoAttr[size];}
        };
    }

    /**
     * Web attr carrying several videos in a raw List, whose element type the code does not
     * constrain. Equality and hashing delegate to the list.
     */
    public static class WebMultiVideoAttr extends WebAttr {

        public final List videoInfos;

        public WebMultiVideoAttr(long templateId, long productId, String playUrl, String editUrl, String html5CacheUrl, int width, int height, int pic3DFlag, String tplOriginPic, List videoInfos) {
            super(templateId, productId, playUrl, editUrl, html5CacheUrl, width, height, pic3DFlag, tplOriginPic);
            this.videoInfos = videoInfos;
        }

        /**
         * List equality goes element by element in order, so the same VideoInfos in a different
         * order make two attrs unequal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            WebMultiVideoAttr that = (WebMultiVideoAttr) o;
            return Objects.equals(videoInfos, that.videoInfos);
        }

        /**
         * Calls videoInfos.hashCode() directly, so the list must be non-null. The empty list read
         * back from a parcel hashes to 1 under the List contract.
         */
        @Override
        public int hashCode() {
            return super.hashCode() * 31 + videoInfos.hashCode();
        }

        @Override
        public String toString() {
            return "WebMultiVideoAttr{" +
                    "videoInfos=" + videoInfos +
                    '}';
        }

        /**
         * The parcel holds only the WebAttr fields, the layout the sending app writes, so the list
         * comes back empty. This creator keeps the type, which WebAttr's creator would not.
         */
        protected WebMultiVideoAttr(Parcel in) {
            super(in);
            this.videoInfos = new ArrayList();
        }

        public static final Parcelable.Creator<WebMultiVideoAttr> CREATOR = new Parcelable.Creator<WebMultiVideoAttr>() {
            @Override
            public WebMultiVideoAttr createFromParcel(Parcel source) {return new WebMultiVideoAttr(source);}

            @Override
            public WebMultiVideoAttr[] newArray(int size) {return new WebMultiVideoAttr[size];}
        };
    }

    /**
     * Attr holding a single zip string; its parcel is just that one string, which may be null.
     */
    public static class ArkAttr implements PlayAttr {
        public final String zip;

        public ArkAttr(String zip) {
            this.zip = zip;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Equality and hash both rest on zip alone. Both go through Objects, so a null zip is
         * allowed.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ArkAttr arkAttr = (ArkAttr) o;
            return Objects.equals(zip, arkAttr.zip);
        }

        @Override
        public int hashCode() {
            return Objects.hash(zip);
        }

        @Override
        public String toString() {
            return "ArkAttr{" +
                    "zip='" + zip + '\'' +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.zip);
        }

        /**
         * Public, unlike the other attrs' Parcel constructors. It reads back the one string that
         * writeToParcel wrote.
         */
        public ArkAttr(Parcel in) {
            this.zip = in.readString();
        }

        public static final Creator<ArkAttr> CREATOR = new Creator<ArkAttr>() {
            @Override
            public ArkAttr createFromParcel(Parcel source) {return new ArkAttr(source);}

            @Override
            public ArkAttr[] newArray(int size) {return new ArkAttr[size];}
        };
    }

    /**
     * Reads cachePolicy as decimal digits: true when the value lies in 100..199 or is 0. For
     * example, 110 and 101 give true, while 10 and 210 give false (210 / 100 is 2).
     */
    public boolean isBackgroundCache() {
        return cachePolicy / 100 == 1 || cachePolicy == 0;
    }

    /**
     * True when the ones digit is 1 or the whole value is 0. For example, 1, 11 and 101 give true
     * and 110 gives false; -1 has remainder -1 and also gives false.
     */
    public boolean isPreloadCache() {
        return cachePolicy % 10 == 1 || cachePolicy == 0;
    }

    /**
     * Takes the tens digit: 110 % 100 is 10, and 10 / 10 is 1, so the result is true; 101 gives 0
     * and false. Unlike the other two, 0 gives false, so a zero policy means background plus
     * preload but not delayed.
     */
    public boolean isDelayedCache() {
        return cachePolicy % 100 / 10 == 1;
    }


    /**
     * Delegates with snapOssFlag 1, onDisplay 1 and dualIndex -1. Sections built this way
     * therefore compare equal only to sections carrying those same three values.
     */
    public Section(int playType, PlayAttr playAttrs,
                   long scheduleId, String scheduleEtag,
                   String sectionType, long sectionId,
                   String etag, long modifyTime,
                   String bigTplSnap, String thumbUrl,
                   float duration, int cachePolicy,
                   String adSector, int playOrder,
                   int minPlayCount, String tplName,
                   boolean shouldCacheThumb, int interactEvent,
                   long intervalTime, String partnerAttrs,
                   String proJsonAttrs, String costdownUrl) {
        this(playType, playAttrs, scheduleId, scheduleEtag, sectionType, sectionId, etag, modifyTime, bigTplSnap, thumbUrl, duration, cachePolicy, adSector, playOrder, minPlayCount, tplName, shouldCacheThumb, interactEvent, intervalTime, partnerAttrs, proJsonAttrs, costdownUrl, 1, 1, -1);
    }

    /**
     * Checks and copies nothing: playAttrs and every string are stored by reference, and nulls are
     * accepted.
     */
    public Section(int playType, PlayAttr playAttrs,
                   long scheduleId, String scheduleEtag,
                   String sectionType, long sectionId,
                   String etag, long modifyTime,
                   String bigTplSnap, String thumbUrl,
                   float duration, int cachePolicy,
                   String adSector, int playOrder,
                   int minPlayCount, String tplName,
                   boolean shouldCacheThumb, int interactEvent,
                   long intervalTime, String partnerAttrs,
                   String proJsonAttrs, String costdownUrl,
                   int snapOssFlag, int onDisplay, int dualIndex) {
        // The key name must be built in the super call before any field is set, so it reads the
        // parameters rather than the fields. For example, "video", 42 and etag "e1" give name
        // "video_42" with etag "e1".
        super(sectionType + "_" + sectionId, etag);
        this.playType = playType;
        this.scheduleEtag = scheduleEtag;
        this.sectionId = sectionId;
        this.modifyTime = modifyTime;
        this.etag = etag;
        this.bigTplSnap = bigTplSnap;
        this.thumbUrl = thumbUrl;
        this.duration = duration;
        this.scheduleId = scheduleId;
        this.sectionType = sectionType;
        this.cachePolicy = cachePolicy;
        this.playAttrs = playAttrs;
        this.adSector = adSector;
        this.playOrder = playOrder;
        this.minPlayCount = minPlayCount;
        this.tplName = tplName;
        this.shouldCacheThumb = shouldCacheThumb;
        this.interactEvent = interactEvent;
        this.intervalTime = intervalTime;
        this.partnerAttrs = partnerAttrs;
        this.proJsonAttrs = proJsonAttrs;
        this.costdownUrl = costdownUrl;
        this.snapOssFlag = snapOssFlag;
        this.onDisplay = onDisplay;
        this.dualIndex = dualIndex;
    }

    /**
     * ***********************
     * parcelable - 不要随意修改顺序
     * ***********************
     */

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares all 25 stored values rather than delegating to ResourceKey; the key's inputs
     * (sectionType, sectionId and etag) are among them. duration uses Float.compare, so NaN equals
     * NaN while 0.0f and -0.0f differ. playAttrs compares through the attr classes' own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Section section = (Section) o;
        return playType == section.playType &&
                scheduleId == section.scheduleId &&
                sectionId == section.sectionId &&
                modifyTime == section.modifyTime &&
                Float.compare(section.duration, duration) == 0 &&
                cachePolicy == section.cachePolicy &&
                playOrder == section.playOrder &&
                minPlayCount == section.minPlayCount &&
                shouldCacheThumb == section.shouldCacheThumb &&
                interactEvent == section.interactEvent &&
                intervalTime == section.intervalTime &&
                snapOssFlag == section.snapOssFlag &&
                onDisplay == section.onDisplay &&
                dualIndex == section.dualIndex &&
                Objects.equals(playAttrs, section.playAttrs) &&
                Objects.equals(scheduleEtag, section.scheduleEtag) &&
                Objects.equals(sectionType, section.sectionType) &&
                Objects.equals(etag, section.etag) &&
                Objects.equals(bigTplSnap, section.bigTplSnap) &&
                Objects.equals(thumbUrl, section.thumbUrl) &&
                Objects.equals(adSector, section.adSector) &&
                Objects.equals(tplName, section.tplName) &&
                Objects.equals(partnerAttrs, section.partnerAttrs) &&
                Objects.equals(proJsonAttrs, section.proJsonAttrs) &&
                Objects.equals(costdownUrl, section.costdownUrl);
    }

    /**
     * Boxes the same 25 values that equals checks. Float's hash treats NaN and -0.0f the same way
     * Float.compare does, so hash and equals stay consistent even though the argument order
     * differs.
     */
    @Override
    public int hashCode() {
        return Objects.hash(playType, playAttrs, scheduleId, scheduleEtag, sectionType,
                sectionId, etag, modifyTime, bigTplSnap, thumbUrl, duration, cachePolicy, adSector,
                playOrder, minPlayCount, tplName, shouldCacheThumb, interactEvent, intervalTime,
                partnerAttrs, proJsonAttrs, costdownUrl, snapOssFlag, dualIndex, onDisplay);
    }

    @Override
    public String toString() {
        return "Section{" +
                "playType=" + playType +
                ", playAttrs=" + playAttrs +
                ", scheduleId=" + scheduleId +
                ", scheduleEtag='" + scheduleEtag + '\'' +
                ", sectionType='" + sectionType + '\'' +
                ", sectionId=" + sectionId +
                ", etag='" + etag + '\'' +
                ", modifyTime=" + modifyTime +
                ", bigTplSnap='" + bigTplSnap + '\'' +
                ", thumbUrl='" + thumbUrl + '\'' +
                ", duration=" + duration +
                ", cachePolicy=" + cachePolicy +
                ", adSector='" + adSector + '\'' +
                ", playOrder=" + playOrder +
                ", minPlayCount=" + minPlayCount +
                ", tplName='" + tplName + '\'' +
                ", shouldCacheThumb=" + shouldCacheThumb +
                ", interactEvent=" + interactEvent +
                ", interval_time=" + intervalTime +
                ", partner_attrs='" + partnerAttrs + '\'' +
                ", proJSonAttrs='" + proJsonAttrs + '\'' +
                ", costdownUrl='" + costdownUrl + '\'' +
                ", snapOssFlag=" + snapOssFlag +
                ", onDisplay=" + onDisplay +
                ", dualIndex=" + dualIndex +
                '}';
    }

    /**
     * Writes the 25 values in the order CREATOR reads them. playAttrs goes through
     * writeParcelable, which records the concrete class name ahead of its data, and
     * shouldCacheThumb is written as a byte, 1 or 0. A new field has to be written and read at the
     * same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.playType);
        dest.writeParcelable(this.playAttrs, flags);
        dest.writeLong(this.scheduleId);
        dest.writeString(this.scheduleEtag);
        dest.writeString(this.sectionType);
        dest.writeLong(this.sectionId);
        dest.writeString(this.etag);
        dest.writeLong(this.modifyTime);
        dest.writeString(this.bigTplSnap);
        dest.writeString(this.thumbUrl);
        dest.writeFloat(this.duration);
        dest.writeInt(this.cachePolicy);
        dest.writeString(this.adSector);
        dest.writeInt(this.playOrder);
        dest.writeInt(this.minPlayCount);
        dest.writeString(this.tplName);
        dest.writeByte(this.shouldCacheThumb ? (byte) 1 : (byte) 0);
        dest.writeInt(this.interactEvent);
        dest.writeLong(this.intervalTime);
        dest.writeString(this.partnerAttrs);
        dest.writeString(this.proJsonAttrs);
        dest.writeString(this.costdownUrl);
        dest.writeInt(this.snapOssFlag);
        dest.writeInt(this.onDisplay);
        dest.writeInt(this.dualIndex);
    }

    /**
     * Rebuilds a Section by reading the play type, then the attr, then passing 23 further reads
     * straight in as constructor arguments.
     */
    public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel source) {
            // playType 同时决定读取 playAttrs 所用的类
            final int playtype = source.readInt();
            final Section.PlayAttr playAttrs;
            // Picks a class loader for readParcelable. The class name stored in the parcel decides
            // the actual type; the loader only has to be able to see that class. Any other value
            // uses the loader of Section, which sees every nested attr class.
            switch (playtype) {
                // The case labels are attr-type codes compared with the play type just read. A
                // touch section (1) takes this branch, a notify section (2) the next one, and
                // codes such as kMusic take the default.
                case kWebAttr:
                    playAttrs = source.readParcelable(Section.WebAttr.class.getClassLoader());
                    break;
                case kWebVideoAttr:
                    playAttrs = source.readParcelable(Section.WebVideoAttr.class.getClassLoader());
                    break;
                default:
                    playAttrs = source.readParcelable(Section.class.getClassLoader());
            }

            // Java evaluates arguments left to right, so these inline reads consume the parcel in
            // parameter order, matching writeToParcel. Reordering the constructor parameters would
            // mix up fields of the same type without any error. shouldCacheThumb comes back true
            // only for byte 1.
            Section section = new Section(playtype,
                    playAttrs,
                    source.readLong(),
                    source.readString(),
                    source.readString(),
                    source.readLong(),
                    source.readString(),
                    source.readLong(),
                    source.readString(),
                    source.readString(),
                    source.readFloat(),
                    source.readInt(),
                    source.readString(),
                    source.readInt(),
                    source.readInt(),
                    source.readString(),
                    source.readByte() == 1,
                    source.readInt(),
                    source.readLong(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt());

            return section;
        }

        // Required by the Parcelable.Creator contract for building typed arrays; every slot starts
        // as null.
        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };
}
