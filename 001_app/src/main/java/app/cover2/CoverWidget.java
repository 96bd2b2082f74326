/*
 * Models a cover widget as a resource key plus type-specific content, with string codecs for the
 * widget type and client animation kind. The constructor builds the inherited key from the type
 * name and id and the version from the modified time. parseType and typeName map between wire
 * strings and int codes. AudioInfo, ClientAnimationInfo and CssAnimationInfo are the ContentInfo
 * payloads, and each defines value equality over its fields.
 */
package app.cover2;

import app.resource.ResourceKey;
import java.util.List;
import java.util.Map;

public class CoverWidget extends ResourceKey {

    /** ID */
    public final long widgetId;

    /** 类型 */
    public final int type;

    /** 修改时间 */
    public final long modifiedTime;

    /**
     * May be null; equals and hashCode treat a null content on both sides as equal.
     */
    public final ContentInfo contentInfo;

    /** The cache version of the widget's resources: its modified time. */
    public final String etag;

    public CoverWidget(long widgetId, int type, long modifiedTime, ContentInfo contentInfo) {
        // Key is typeName plus underscore plus id, for example type 2 and id 7 give
        // "css-animation_7". Unknown type 9 gives "unknow-9_7". The version string is the decimal
        // modified time.
        super(typeName(type) + "_" + widgetId, String.valueOf(modifiedTime));
        this.widgetId = widgetId;
        this.type = type;
        this.modifiedTime = modifiedTime;
        this.contentInfo = contentInfo;
        // Read from the inherited second field, so it must be assigned after the super call.
        this.etag = second;
    }

    /**
     * Null and unrecognised strings both fall through to 0, which no named type uses.
     */
    public static int parseType(String type) {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case "css-animation":
                return 2;
            case "client-animation":
                return 1;
            case "bg-music":
                return 3;
        }
        return 0;
    }

    /**
     * Inverse of parseType for codes 1 to 3. Code 0 yields "unknow-0", so an unrecognised string
     * does not survive a round trip.
     */
    public static String typeName(int type) {
        switch (type) {
            case 2:
                return "css-animation";
            case 1:
                return "client-animation";
            case 3:
                return "bg-music";
            default:
                return "unknow-" + type;
        }
    }

    /**
     * 契约接口：CoverWidget在具体类型下的内容信息。
     *
     */
    public interface ContentInfo {
    }

    /**
     * 类型为bg-music下的内容信息。
     *
     */
    public static class AudioInfo implements ContentInfo {

        public final String audioUrl;

        public AudioInfo(String audioUrl) {
            this.audioUrl = audioUrl;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AudioInfo audioInfo = (AudioInfo)o;

            // A null URL equals only another null URL.
            return audioUrl != null ? audioUrl.equals(audioInfo.audioUrl) : audioInfo.audioUrl == null;

        }

        @Override
        public int hashCode() {
            return audioUrl != null ? audioUrl.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "AudioInfo{" +
                    "audioUrl='" + audioUrl + '\'' +
                    '}';
        }
    }

    /**
     * 类型为client-animation下的内容信息。
     *
     */
    public static class ClientAnimationInfo implements ContentInfo {

        public final int clientAnimationType;

        public ClientAnimationInfo(int clientAnimationType) {
            this.clientAnimationType = clientAnimationType;
        }

        /**
         * Like parseType, null and unknown names return 0.
         */
        public static int parseClientType(String clientType) {
            if (clientType == null) {
                return 0;
            }
            switch (clientType) {
                case "qi-qiu":
                    return 1;
                case "shu-ye":
                    return 2;
                case "xing-xing":
                    return 3;
                case "xue-hua":
                    return 4;
                case "zhi-xie":
                    return 5;
            }
            return 0;
        }

        public static String clientTypeName(int clientType) {
            switch (clientType) {
                case 1:
                    return "qi-qiu";
                case 2:
                    return "shu-ye";
                case 3:
                    return "xing-xing";
                case 4:
                    return "xue-hua";
                case 5:
                    return "zhi-xie";
                default:
                    // The fallback appends the raw code, so distinct unknown codes give distinct
                    // names.
                    return "unknow-" + clientType;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ClientAnimationInfo that = (ClientAnimationInfo)o;

            return clientAnimationType == that.clientAnimationType;

        }

        @Override
        public int hashCode() {
            // The code itself serves as the hash, which is consistent with equals comparing only
            // that field.
            return clientAnimationType;
        }

        @Override
        public String toString() {
            return "ClientAnimationInfo{" +
                    "clientAnimationType=" + clientTypeName(clientAnimationType) +
                    '}';
        }
    }

    /**
     * 类型为css-animation下的内容信息。
     *
     */
    public static class CssAnimationInfo implements ContentInfo {
        /** 图片列表。 */
        public final List pics;

        /** 文字列表。 */
        public final List texts;

        /** 动画CSS。 */
        public final String css;

        /** 配置信息。 */
        public final Map editInfo;

        /** 是否竖屏 */
        public final boolean vertical;

        /**
         * The lists and map are stored by reference, not copied, so later changes by the caller
         * show through this object.
         */
        public CssAnimationInfo(List pics, List texts, String css, Map editInfo, boolean vertical) {
            this.pics = pics;
            this.texts = texts;
            this.css = css;
            this.editInfo = editInfo;
            this.vertical = vertical;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CssAnimationInfo that = (CssAnimationInfo)o;

            if (vertical != that.vertical) return false;
            // List and map equality is the collections' own element-wise equality, so two distinct
            // lists with equal contents match.
            if (pics != null ? !pics.equals(that.pics) : that.pics != null) return false;
            if (texts != null ? !texts.equals(that.texts) : that.texts != null) return false;
            if (css != null ? !css.equals(that.css) : that.css != null) return false;
            return editInfo != null ? editInfo.equals(that.editInfo) : that.editInfo == null;

        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination over the same fields equals checks. The hash
            // follows the current contents of the stored collections.
            int result = pics != null ? pics.hashCode() : 0;
            result = 31 * result + (texts != null ? texts.hashCode() : 0);
            result = 31 * result + (css != null ? css.hashCode() : 0);
            result = 31 * result + (editInfo != null ? editInfo.hashCode() : 0);
            // The boolean contributes 1 or 0 as the last term.
            result = 31 * result + (vertical ? 1 : 0);
            return result;
        }

        @Override
        public String toString() {
            return "CssAnimationInfo{" +
                    "pics=" + pics +
                    ", texts=" + texts +
                    ", css='" + css + '\'' +
                    ", editInfo=" + editInfo +
                    ", vertical=" + vertical +
                    '}';
        }
    }

    /**
     * Overrides the inherited equality. It compares id, type, modified time and content, and not
     * etag, which the constructor derives from the modified time.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means an instance of a subclass never equals a CoverWidget.
        if (o == null || getClass() != o.getClass()) return false;

        CoverWidget that = (CoverWidget)o;

        if (widgetId != that.widgetId) return false;
        if (type != that.type) return false;
        if (modifiedTime != that.modifiedTime) return false;
        return contentInfo != null ? contentInfo.equals(that.contentInfo) : that.contentInfo == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high half into its low half. The same
        // fold is applied to modifiedTime below.
        int result = (int)(widgetId ^ (widgetId >>> 32));
        result = 31 * result + type;
        result = 31 * result + (int)(modifiedTime ^ (modifiedTime >>> 32));
        result = 31 * result + (contentInfo != null ? contentInfo.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the type through typeName so logs show names such as "bg-music" instead of codes.
        return "CoverWidget{" +
                "id=" + widgetId +
                ", type=" + typeName(type) +
                ", modifiedTime=" + modifiedTime +
                ", contentInfo=" + contentInfo +
                '}';
    }
}
