/*
 * Models one set of interactive content as a versioned ResourceKey that carries three lists:
 * SingleContent sections, an untyped vs list and SceneLottieContent scenes. SingleContent and
 * SceneLottieContent are keys themselves, with ids built from their own fields. ProData, with its
 * Thumb list, and AlphaVideoData are value holders attached to a SingleContent. Every class
 * compares and hashes all of its fields, so two sets are equal only when every nested value
 * matches, and toString prints the whole tree.
 */
package app.interactive;

import android.text.TextUtils;

import ashy.earl.player_normal.data.LottieTask.LottieContent;
import app.cover2.Section;
import app.resource.ResourceKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Root key for one content set: the ResourceKey id is always the fixed string "interactive" and
 * the second key part is the version, so two sets with the same version share both key parts even
 * when their lists differ.
 */
public class InteractiveContents extends ResourceKey {
    /**
     * Value holder of an id, six strings and a list of Thumb pairs; the fields are final, but
     * thumbData is the caller's ArrayList stored by reference, so its contents can still change.
     */
    public static class ProData {
        public final String proMainUrl;
        public final long proId;
        public final String proEnName;
        public final String proName;
        public final String proDesc;
        public final String proShortDesc;
        public final String proDetailUrl;
        public final ArrayList<Thumb> thumbData;

        public ProData(String proMainUrl, long proId, String proEnName, String proName, String proDesc, String proShortDesc, String proDetailUrl, ArrayList<Thumb> thumbData) {
            this.proMainUrl = proMainUrl;
            this.proId = proId;
            this.proEnName = proEnName;
            this.proName = proName;
            this.proDesc = proDesc;
            this.proShortDesc = proShortDesc;
            this.proDetailUrl = proDetailUrl;
            this.thumbData = thumbData;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses getClass() rather than instanceof, so an instance of a subclass never equals a
            // ProData; every equals in this file makes the same check.
            if (o == null || getClass() != o.getClass()) return false;

            ProData proData = (ProData) o;

            // Compares the primitive id first; each string after it is null-safe, so two null
            // fields count as equal.
            if (proId != proData.proId) return false;
            if (proMainUrl != null ? !proMainUrl.equals(proData.proMainUrl) : proData.proMainUrl != null)
                return false;
            if (proEnName != null ? !proEnName.equals(proData.proEnName) : proData.proEnName != null)
                return false;
            if (proName != null ? !proName.equals(proData.proName) : proData.proName != null)
                return false;
            if (proDesc != null ? !proDesc.equals(proData.proDesc) : proData.proDesc != null)
                return false;
            if (proShortDesc != null ? !proShortDesc.equals(proData.proShortDesc) : proData.proShortDesc != null)
                return false;
            if (proDetailUrl != null ? !proDetailUrl.equals(proData.proDetailUrl) : proData.proDetailUrl != null)
                return false;
            // ArrayList equality is element-wise and order-sensitive and relies on Thumb.equals,
            // so the same thumbs in another order make two ProData unequal.
            return thumbData != null ? thumbData.equals(proData.thumbData) : proData.thumbData == null;
        }

        @Override
        public int hashCode() {
            int result = proMainUrl != null ? proMainUrl.hashCode() : 0;
            // Folds the 64-bit id into 32 bits by XORing its high half into its low half, e.g.
            // proId = 1L << 32 gives 0x100000001, which the cast truncates to 1. The running
            // result is multiplied by 31 before each field, so field order changes the hash.
            result = 31 * result + (int) (proId ^ (proId >>> 32));
            result = 31 * result + (proEnName != null ? proEnName.hashCode() : 0);
            result = 31 * result + (proName != null ? proName.hashCode() : 0);
            result = 31 * result + (proDesc != null ? proDesc.hashCode() : 0);
            result = 31 * result + (proShortDesc != null ? proShortDesc.hashCode() : 0);
            result = 31 * result + (proDetailUrl != null ? proDetailUrl.hashCode() : 0);
            // Hashes the same eight fields that equals compares, with null counted as 0, so equal
            // objects always get equal hashes.
            result = 31 * result + (thumbData != null ? thumbData.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "ProData{" +
                    "proMainUrl='" + proMainUrl + '\'' +
                    ", proId=" + proId +
                    ", proEnName='" + proEnName + '\'' +
                    ", proName='" + proName + '\'' +
                    ", proDesc='" + proDesc + '\'' +
                    ", proShortDesc='" + proShortDesc + '\'' +
                    ", proDetailUrl='" + proDetailUrl + '\'' +
                    ", thumbData=" + thumbData +
                    '}';
        }
    }

    /**
     * A pair of two strings that forms one entry of ProData.thumbData; equality and hash use both
     * fields, and either may be null.
     */
    public static class Thumb {
        public final String artworkProUrl;
        public final String thumbProUrl;

        public Thumb(String artworkProUrl, String thumbProUrl) {
            this.artworkProUrl = artworkProUrl;
            this.thumbProUrl = thumbProUrl;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Thumb thumb = (Thumb) o;

            if (artworkProUrl != null ? !artworkProUrl.equals(thumb.artworkProUrl) : thumb.artworkProUrl != null)
                return false;
            return thumbProUrl != null ? thumbProUrl.equals(thumb.thumbProUrl) : thumb.thumbProUrl == null;
        }

        @Override
        public int hashCode() {
            int result = artworkProUrl != null ? artworkProUrl.hashCode() : 0;
            result = 31 * result + (thumbProUrl != null ? thumbProUrl.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Thumb{" +
                    "artworkProUrl='" + artworkProUrl + '\'' +
                    ", thumbProUrl='" + thumbProUrl + '\'' +
                    '}';
        }
    }

    /**
     * Value holder of a long id, a key string, a URL string and an int background value, compared
     * across all four fields.
     */
    public static class AlphaVideoData {
        public final long csId;
        public final String csKey;
        public final String csUrl;
        public final int csBgColor;

        public AlphaVideoData(long csId, String csKey, String csUrl, int csBgColor) {
            this.csId = csId;
            this.csKey = csKey;
            this.csUrl = csUrl;
            this.csBgColor = csBgColor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AlphaVideoData that = (AlphaVideoData) o;

            if (csId != that.csId) return false;
            if (csBgColor != that.csBgColor) return false;
            if (csKey != null ? !csKey.equals(that.csKey) : that.csKey != null) return false;
            return csUrl != null ? csUrl.equals(that.csUrl) : that.csUrl == null;
        }

        @Override
        public int hashCode() {
            // Objects.hash boxes the long and the int and combines the same four fields that
            // equals checks, so equal instances hash alike.
            return Objects.hash(csId, csKey, csUrl, csBgColor);
        }

        @Override
        public String toString() {
            return "AlphaVideoData{" +
                    "csID=" + csId +
                    ", csKey='" + csKey + '\'' +
                    ", csUrl='" + csUrl + '\'' +
                    ", csBgColor=" + csBgColor +
                    '}';
        }
    }

    /**
     * One section entry that is its own ResourceKey, keyed by makeId(sectionId, sectionType) with
     * etag as the second key part; it also keeps both values as public fields.
     */
    public static class SingleContent extends ResourceKey {
        public final int type;
        public final long sectionId;
        public final String sectionType;
        public final float duration;
        public final String etag;
        public final AlphaVideoData alphaVideoData;
        public final Section section;
        public final ProData proData;
        public final String playForm;

        public SingleContent(int type, long sectionId, String sectionType, float duration, String etag, AlphaVideoData alphaVideoData, Section section, ProData proData, String playForm) {
            // The super call must come first, so the id is computed from the raw arguments through
            // the static makeId rather than from fields.
            super(makeId(sectionId, sectionType), etag);
            this.type = type;
            this.sectionId = sectionId;
            this.sectionType = sectionType;
            this.duration = duration;
            this.etag = etag;
            this.alphaVideoData = alphaVideoData;
            this.section = section;
            this.proData = proData;
            this.playForm = playForm;
        }

        /**
         * Builds the key as the type, an underscore and the id. TextUtils.isEmpty treats null and
         * "" alike, so sectionType "video" with id 42 gives "video_42", while null or "" with id
         * 42 gives "interactive_42".
         */
        public static String makeId(long sectionId, String sectionType) {
            return (TextUtils.isEmpty(sectionType) ? "interactive" : sectionType) + "_" + sectionId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SingleContent that = (SingleContent) o;

            if (type != that.type) return false;
            if (sectionId != that.sectionId) return false;
            if (duration != that.duration) return false;
            // The remaining reference fields go through Objects.equals, which treats two nulls as
            // equal and otherwise uses each nested class's own equals.
            if (!Objects.equals(sectionType, that.sectionType)) return false;
            if (!Objects.equals(etag, that.etag)) return false;
            if (!Objects.equals(alphaVideoData, that.alphaVideoData)) return false;
            if (!Objects.equals(section, that.section)) return false;
            if (!Objects.equals(proData, that.proData)) return false;
            return Objects.equals(playForm, that.playForm);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, sectionId, sectionType, duration, etag, alphaVideoData, section, proData, playForm);
        }

        @Override
        public String toString() {
            // Nested objects print through their own toString, so one call dumps the section
            // together with its ProData, thumbs and alpha video data.
            return "SingleContent{" +
                    "type=" + type +
                    ", sectionId=" + sectionId +
                    ", sectionType='" + sectionType + '\'' +
                    ", duration=" + duration +
                    ", etag='" + etag + '\'' +
                    ", alphaVideoData=" + alphaVideoData +
                    ", section=" + section +
                    ", proData=" + proData +
                    ", playForm='" + playForm + '\'' +
                    '}';
        }
    }

    /**
     * Ordered list of sections; equality depends on both element order and SingleContent.equals.
     */
    public final List<SingleContent> singleContents;
    /**
     * A raw List with no element type, so callers must know what it holds; it still takes part in
     * equals, hashCode and toString.
     */
    public final List vsContents;
    public final List<SceneLottieContent> sceneLottieContents;
    public final long version;

    /**
     * Stores the given lists by reference; a version of 7 reaches the super constructor as the
     * string "7" through String.valueOf.
     */
    public InteractiveContents(List<SingleContent> singleContents, List vsContents, List<SceneLottieContent> sceneLottieContents, long version) {
        super("interactive", String.valueOf(version));
        this.vsContents = vsContents;
        this.singleContents = singleContents;
        this.sceneLottieContents = sceneLottieContents;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InteractiveContents that = (InteractiveContents) o;

        // Compares the version first as the cheapest field; the three lists then use null-safe
        // List equality.
        if (version != that.version) return false;
        if (!Objects.equals(vsContents, that.vsContents)) return false;
        if (!Objects.equals(singleContents, that.singleContents))
            return false;
        return Objects.equals(sceneLottieContents, that.sceneLottieContents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vsContents, singleContents, sceneLottieContents, version);
    }

    @Override
    public String toString() {
        return "InteractiveContents{" +
                "vsContents=" + vsContents +
                ", singleContents=" + singleContents +
                ", sceneLottieContents=" + sceneLottieContents +
                ", version=" + version +
                '}';
    }

    /**
     * 场景数据
     */
    public static class SceneLottieContent extends ResourceKey {
        public final String themeTargetType; //主题
        public final String ralsaVel; //场景类型
        public final String activityId; //活动id
        public final String type; //场景类别

        /**
         * The only non-final field in this file, yet it takes part in equals and hashCode, so
         * reassigning it while the object is a HashSet member or HashMap key leaves it under a
         * stale hash.
         */
        public LottieContent resLottie;

        public SceneLottieContent(String themeTargetType, String ralsaVel, String activityId, String type, LottieContent
                resLottie) {
            // The id joins the four strings with underscores, e.g. "a", "b", "c", "d" gives
            // "a_b_c_d", and a null field appears as the text "null"; themeTargetType alone is
            // passed as the second key part.
            super(themeTargetType + "_" + ralsaVel + "_" + activityId + "_" + type, themeTargetType);
            this.themeTargetType = themeTargetType;
            this.ralsaVel = ralsaVel;
            this.activityId = activityId;
            this.type = type;
            this.resLottie = resLottie;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SceneLottieContent that = (SceneLottieContent) o;
            // All five fields must match; resLottie is compared through Objects.equals and so
            // depends on LottieContent's own equals.
            return Objects.equals(themeTargetType, that.themeTargetType) && Objects.equals(ralsaVel, that.ralsaVel) && Objects.equals(activityId, that.activityId) && Objects.equals(type, that.type) && Objects.equals(resLottie, that.resLottie);
        }

        @Override
        public int hashCode() {
            return Objects.hash(themeTargetType, ralsaVel, activityId, type, resLottie);
        }

        @Override
        public String toString() {
            return "SceneLottieContent{" +
                    "themeTargetType='" + themeTargetType + '\'' +
                    ", ralsaVel='" + ralsaVel + '\'' +
                    ", activityId='" + activityId + '\'' +
                    ", type='" + type + '\'' +
                    ", resLottie=" + resLottie +
                    '}';
        }
    }
}
