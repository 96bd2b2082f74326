/*
 * A section record and two nested attribute types, all serialized as flat Bundles through the
 * BundleParcelable base. The playType field picks which attribute class is expected in playAttrs
 * when reading back. WebVideoAttr extends WebAttr and writes its own keys into the same Bundle as
 * the parent's, so the key names in the two classes must not overlap. cachePolicy packs two flags
 * as decimal digits, which shouldCache and playWhenNoNetwork decode.
 */
package com.dorsazo.player.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class IpcSection extends BundleParcelable implements Parcelable {
    /**
     * These values are matched in obtainFromBundle to choose the class loader for playAttrs, and
     * in ResourceUrlCollector to choose which attribute URLs to collect.
     */
    public static final int PLAY_TYPE_WEB = 1;
    public static final int PLAY_TYPE_WEB_VIDEO = 2;

    public int playType;
    public long sectionId;
    public long modifyTime;
    public String etag;
    public String bigTplSnap;
    public String thumbUrl;
    public float duration;
    public long scheduleId;
    public String sectionType;
    public int cachePolicy;
    public Parcelable playAttrs;
    public String adSector;
    public int playOrder;
    public long interval_time;
    public String partner_attrs;

    public IpcSection() {
    }

    /**
     * Unmatched values fall through to a label that keeps the number, so 7 gives "unknow-7".
     */
    public static String playTypeToString(int playType) {
        switch (playType) {
            case PLAY_TYPE_WEB:
                return "web";
            case PLAY_TYPE_WEB_VIDEO:
                return "webvideo";
        }
        return "unknow-" + playType;
    }

    /**
     * Reads keys in the same names and types that putToBundle writes; a null bundle leaves the
     * fields untouched.
     */
    public void obtainFromBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        playType = bundle.getInt("playType");
        sectionId = bundle.getLong("sectionId");
        modifyTime = bundle.getLong("modifyTime");
        etag = bundle.getString("etag");
        bigTplSnap = bundle.getString("bigTplSnap");
        thumbUrl = bundle.getString("thumbUrl");
        duration = bundle.getFloat("duration");
        scheduleId = bundle.getLong("scheduleId");
        sectionType = bundle.getString("sectionType");
        cachePolicy = bundle.getInt("cachePolicy");
        // setClassLoader runs before getParcelable so the nested attribute class can be resolved
        // when it is unmarshalled. Any playType other than the two constants skips this read,
        // leaving playAttrs at its prior value, which is null on a fresh instance, even if the
        // sender stored one.
        switch (playType) {
            case PLAY_TYPE_WEB:
                bundle.setClassLoader(WebAttr.class.getClassLoader());
                playAttrs = bundle.getParcelable("playAttrs");
                break;
            case PLAY_TYPE_WEB_VIDEO:
                bundle.setClassLoader(WebVideoAttr.class.getClassLoader());
                playAttrs = bundle.getParcelable("playAttrs");
                break;
        }
        adSector = bundle.getString("adSector");
        playOrder = bundle.getInt("playOrder");
        interval_time = bundle.getLong("interval_time");
        // The key begins with a space, and putToBundle writes the same spaced key, so the two must
        // change together or the value reads back as null.
        partner_attrs = bundle.getString(" partner_attrs");
    }


    /**
     * Integer division takes the tens digit, so 10 and 11 return true, while 1, 21 and negative
     * values return false.
     */
    public boolean shouldCache() {
        return cachePolicy/10 == 1;
    }

    /**
     * Takes the units digit, so 11 and 1 return true, while 10 and 12 return false; -1 % 10 is -1,
     * so negatives are false.
     */
    public boolean playWhenNoNetwork() {
        return cachePolicy%10 == 1;
    }


    @Override
    public void putToBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        bundle.putInt("playType", playType);
        bundle.putLong("sectionId", sectionId);
        bundle.putLong("modifyTime", modifyTime);
        bundle.putString("etag", etag);
        bundle.putString("bigTplSnap", bigTplSnap);
        bundle.putString("thumbUrl", thumbUrl);
        bundle.putFloat("duration", duration);
        bundle.putLong("scheduleId", scheduleId);
        bundle.putString("sectionType", sectionType);
        bundle.putInt("cachePolicy", cachePolicy);
        bundle.putParcelable("playAttrs", playAttrs);
        bundle.putString("adSector", adSector);
        bundle.putInt("playOrder", playOrder);
        bundle.putLong("interval_time", interval_time);
        bundle.putString(" partner_attrs", partner_attrs);
    }


    @Override
    public String toString() {
        return "IpcSection{" + "playType=" + playType +
                ", sectionId=" + sectionId +
                ", modifyTime=" + modifyTime +
                ", etag='" + etag + "'" +
                ", bigTplSnap='" + bigTplSnap + "'" +
                ", thumbUrl='" + thumbUrl + "'" +
                ", duration=" + duration +
                ", scheduleId=" + scheduleId +
                ", sectionType='" + sectionType + "'" +
                ", cachePolicy=" + cachePolicy +
                ", playAttrs=" + playAttrs +
                ", adSector='" + adSector + "'" +
                ", playOrder=" + playOrder +
                ", interval_time=" + interval_time +
                ", partner_attrs='" + partner_attrs + "'" +
                '}';
    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor,
     * which reads the Bundle written by writeToParcel.
     */
    public static final Creator<IpcSection> CREATOR = new Creator<IpcSection>() {
        @Override
        public IpcSection createFromParcel(Parcel in) {
            return new IpcSection(in);
        }

        @Override
        public IpcSection[] newArray(int size) {
            return new IpcSection[size];
        }
    };

    /**
     * Reads one Bundle and fills the fields from it, mirroring the single Bundle written by the
     * inherited writeToParcel.
     */
    protected IpcSection(Parcel in) {
        obtainFromBundle(in.readBundle(getClass().getClassLoader()));
    }

    /**
     * Attribute set for PLAY_TYPE_WEB sections, stored in IpcSection.playAttrs as a nested
     * Parcelable inside the outer Bundle.
     */
    @Keep
    public static class WebAttr extends BundleParcelable implements Parcelable {

        public long templateId;
        public long productId;
        public String playUrl;
        public String editUrl;
        public String html5CacheUrl;
        public int width;
        public int height;

        public WebAttr() {
        }
        /**
         * Public and non-final so that WebVideoAttr can extend it and read the parent's keys from
         * the same Bundle.
         */
        public void obtainFromBundle(Bundle bundle) {
            if (bundle == null) {
                return;
            }
            templateId = bundle.getLong("templateId");
            productId = bundle.getLong("productId");
            playUrl = bundle.getString("playUrl");
            editUrl = bundle.getString("editUrl");
            html5CacheUrl = bundle.getString("html5CacheUrl");
            width = bundle.getInt("width");
            height = bundle.getInt("height");
        }

        @Override
        public void putToBundle(Bundle bundle) {
            if (bundle == null) {
                return;
            }
            bundle.putLong("templateId", templateId);
            bundle.putLong("productId", productId);
            bundle.putString("playUrl", playUrl);
            bundle.putString("editUrl", editUrl);
            bundle.putString("html5CacheUrl", html5CacheUrl);
            bundle.putInt("width", width);
            bundle.putInt("height", height);
        }

        @Override
        public String toString() {
            return "WebAttr{" + "templateId:" + templateId +
                    ", productId:" + productId +
                    ", playUrl:'" + playUrl + "'" +
                    ", editUrl:'" + editUrl + "'" +
                    ", html5CacheUrl:'" + html5CacheUrl + "'" +
                    ", width:" + width +
                    ", height:" + height +
                    '}';
        }

        public static final Creator<WebAttr> CREATOR = new Creator<WebAttr>() {
            @Override
            public WebAttr createFromParcel(Parcel in) {
                return new WebAttr(in);
            }

            @Override
            public WebAttr[] newArray(int size) {
                return new WebAttr[size];
            }
        };

        protected WebAttr(Parcel in) {
            obtainFromBundle(in.readBundle(getClass().getClassLoader()));
        }
    }

    /**
     * Adds video placement and source fields for PLAY_TYPE_WEB_VIDEO, so a WebVideoAttr also
     * passes as a WebAttr.
     */
    @Keep
    public static class WebVideoAttr extends WebAttr {
        public int x;
        public int y;
        public int w;
        public int h;
        public String videoUrl;
        public String videoThumb;
        public boolean fullscreen;
        public boolean isStream;

        public WebVideoAttr() {
        }

        @Override
        public void obtainFromBundle(Bundle bundle) {
            if (bundle == null) {
                return;
            }
            super.obtainFromBundle(bundle);
            x = bundle.getInt("x");
            y = bundle.getInt("y");
            w = bundle.getInt("w");
            h = bundle.getInt("h");
            videoUrl = bundle.getString("videoUrl");
            videoThumb = bundle.getString("videoThumb");
            fullscreen = bundle.getBoolean("fullscreen");
            isStream = bundle.getBoolean("isStream");
        }

        @Override
        public void putToBundle(Bundle bundle) {
            if (bundle == null) {
                return;
            }
            super.putToBundle(bundle);
            bundle.putInt("x", x);
            bundle.putInt("y", y);
            bundle.putInt("w", w);
            bundle.putInt("h", h);
            bundle.putString("videoUrl", videoUrl);
            bundle.putString("videoThumb", videoThumb);
            bundle.putBoolean("fullscreen", fullscreen);
            bundle.putBoolean("isStream", isStream);
        }

        @Override
        public String toString() {
            return "WebVideoAttr{" + "templateId:" + templateId +
                    ", productId:" + productId +
                    ", playUrl:'" + playUrl + "'" +
                    ", editUrl:'" + editUrl + "'" +
                    ", html5CacheUrl:'" + html5CacheUrl + "'" +
                    ", width:" + width +
                    ", height:" + height +
                    ", x:" + x +
                    ", y:" + y +
                    ", w:" + w +
                    ", h:" + h +
                    ", videoUrl:'" + videoUrl + "'" +
                    ", videoThumb:'" + videoThumb + "'" +
                    ", fullscreen:" + fullscreen +
                    ", isStream:" + isStream +
                    '}';
        }

        public static final Creator<WebVideoAttr> CREATOR = new Creator<WebVideoAttr>() {
            @Override
            public WebVideoAttr createFromParcel(Parcel in) {
                return new WebVideoAttr(in);
            }

            @Override
            public WebVideoAttr[] newArray(int size) {
                return new WebVideoAttr[size];
            }
        };

        /**
         * Goes through the overriding obtainFromBundle, so both parent and child fields are
         * restored from the single Bundle.
         */
        protected WebVideoAttr(Parcel in) {
            obtainFromBundle(in.readBundle(getClass().getClassLoader()));
        }
    }
}
