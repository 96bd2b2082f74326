/*
 * Defines the immutable value types that carry torralix contents: a content set with its version,
 * and items that are resource keys carrying their download data. Both compare field by field,
 * which TorralixContentSource.setContents and NormalContentSource rely on to tell a real change
 * from a repeat. The static helpers convert between type names and codes and build the key each
 * item passes to its superclass.
 */
package torralix.content;

import app.cover2.Section;
import app.resource.ResourceKey;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TorralixContents {
    public final long taskId;
    public final List contents;
    public final List sections;
    public final List extras;
    /**
     * Compared with the dispatch version for get_multi_screen_play_contents; a lower value here
     * makes TorralixContentSource request again.
     */
    public final long version;
    public final String name;

    public TorralixContents(long taskId, List contents, List sections, List extras, long version, String name) {
        this.taskId = taskId;
        this.contents = contents;
        this.sections = sections;
        this.extras = extras;
        this.version = version;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TorralixContents contents1 = (TorralixContents) o;
        // Every field, version included, takes part, so the same items under a new version still
        // count as a change and get stored and broadcast again.
        if (taskId != contents1.taskId) return false;
        if (version != contents1.version) return false;
        if (!Objects.equals(contents, contents1.contents)) return false;
        if (!Objects.equals(sections, contents1.sections)) return false;
        if (!Objects.equals(name, contents1.name)) return false;
        return Objects.equals(extras, contents1.extras);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskId, contents, sections, extras, version, name);
    }

    public static class TorralixContent extends ResourceKey {
        public final int type;
        public final long taskId;
        public final long sectionId;
        public final String sectionType;
        public final double duration;
        public final String etag;
        /**
         * Holds CsData entries; NormalContentSource.toRequest downloads only those whose url
         * starts with http.
         */
        public final List csData;
        public final Section section;
        public final String videoThumb;
        /**
         * When both ids are non-zero, NormalContentSource reports them under the tag wddzp in
         * place of taskId and sectionId.
         */
        public final long vscfId;
        public final long vscsId;

        /**
         * Duration arrives as a float and is widened to the double field, so equality later
         * compares the widened value.
         */
        public TorralixContent(int type, long taskId, long sectionId, String sectionType, float duration, String etag, List csData,
                               Section section, String videoThumb, long vscfId, long vscsId) {
            // Section type "video" with id 12 gives the key "video_12". An empty type gives
            // "torralix_12".
            super(buildKey(sectionId, sectionType), etag);
            this.type = type;
            this.csData = csData;
            this.taskId = taskId;
            this.sectionId = sectionId;
            this.duration = duration;
            this.etag = etag;
            this.sectionType = sectionType;
            this.section = section;
            this.videoThumb = videoThumb;
            this.vscfId = vscfId;
            this.vscsId = vscsId;
        }

        // Content types: 1 video, 2 image, 3 tpl, 4 lottie, -1 unknown
        public static int parseType(String file) {
            if (file == null) {
                return -1;
            }
            // Matching is exact and case-sensitive, so Video or an empty string gives -1.
            switch (file) {
                case "image":
                    return 2;
                case "video":
                    return 1;
                case "tpl":
                    return 3;
                case "lottie":
                    return 4;
            }
            return -1;
        }

        /**
         * Reverses parseType for codes 1 to 4, so parseType of tpl is 3 and typeName of 3 is tpl
         * again; any other code, -1 included, yields the literal unknow.
         */
        public static String typeName(int t) {
            switch (t) {
                case 1:
                    return "video";
                case 2:
                    return "image";
                case 3:
                    return "tpl";
                case 4:
                    return "lottie";
            }
            return "unknow";
        }

        public static String buildKey(long sectionId, String sectionType) {
            // TextUtils.isEmpty treats null and the empty string alike, so both fall back to the
            // torralix prefix.
            if (TextUtils.isEmpty(sectionType)) {
                sectionType = "torralix";
            }
            return sectionType + "_" + sectionId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TorralixContent that = (TorralixContent) o;
            if (type != that.type) return false;
            if (taskId != that.taskId) return false;
            if (sectionId != that.sectionId) return false;
            // Double.compare rather than == makes NaN equal to NaN and keeps 0.0 apart from -0.0.
            if (Double.compare(that.duration, duration) != 0) return false;
            if (vscfId != that.vscfId) return false;
            if (vscsId != that.vscsId) return false;
            if (!Objects.equals(sectionType, that.sectionType))
                return false;
            if (!Objects.equals(etag, that.etag)) return false;
            if (!Objects.equals(csData, that.csData)) return false;
            if (!Objects.equals(section, that.section)) return false;
            return Objects.equals(videoThumb, that.videoThumb);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields equals checks, keeping equal items in the same hash
            // bucket.
            return Objects.hash(type, taskId, sectionId, sectionType, duration, etag, csData, section, videoThumb, vscfId, vscsId);
        }

        @Override
        public String toString() {
            return "TorralixContent{" +
                    "type=" + typeName(type) +
                    ", taskId=" + taskId +
                    ", sectionId=" + sectionId +
                    ", sectionType='" + sectionType + '\'' +
                    ", duration=" + duration +
                    ", etag='" + etag + '\'' +
                    ", csData=" + csData +
                    ", section=" + section +
                    ", videoThumb='" + videoThumb + '\'' +
                    ", vscfId=" + vscfId +
                    ", vscsId=" + vscsId +
                    '}';
        }

        /**
         * Pairs a key with a download url; two entries are equal only when both strings match,
         * nulls included.
         */
        public static class CsData {
            public final String csKey;
            public final String csUrl;

            public CsData(String csKey, String csUrl) {
                this.csKey = csKey;
                this.csUrl = csUrl;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                CsData csData = (CsData) o;
                if (!Objects.equals(csKey, csData.csKey)) return false;
                return Objects.equals(csUrl, csData.csUrl);
            }

            @Override
            public int hashCode() {
                // Combines the two string hashes with the usual factor 31, treating a null string
                // as 0.
                int result = csKey != null ? csKey.hashCode() : 0;
                result = 31 * result + (csUrl != null ? csUrl.hashCode() : 0);
                return result;
            }

            @Override
            public String toString() {
                return "CsData{" +
                        "csKey='" + csKey + '\'' +
                        ", csUrl='" + csUrl + '\'' +
                        '}';
            }
        }
    }
}
