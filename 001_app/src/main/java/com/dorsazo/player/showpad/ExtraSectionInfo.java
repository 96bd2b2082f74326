/*
 * Carries one section's play type and, for web video sections, its video address and stream
 * connection fields across a process boundary. All fields are final and are set once, either by
 * the public constructor or by the parcel constructor. writeToParcel packs every field into a
 * single Bundle under string keys, and the parcel constructor reads the same keys back. The two
 * sides therefore match by key name, not by write order.
 */
package com.dorsazo.player.showpad;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class ExtraSectionInfo implements Parcelable {
    /**
     * Both writeToParcel and the parcel constructor use these keys. If a key is renamed on one
     * side only, that field reads back as its default: 0, false or null.
     */
    private static final String KEY_SECTION_ID = "SECTION_ID";
    private static final String KEY_TYPE = "TYPE";

    private static final String KEY_VIDEO_URL = "VIDEO_URL";
    private static final String KEY_IS_STREAM = "IS_STREAM";
    private static final String KEY_NAME = "NAME";

    private static final String KEY_STREAM_HOST = "STREAM_HOST";
    private static final String KEY_STREAM_PASS = "STREAM_PASS";
    private static final String KEY_STREAM_TYPE = "STREAM_TYPE";
    private static final String KEY_STREAM_DID = "STREAM_DID";
    private static final String KEY_STREAM_MIP = "STREAM_MIP";
    private static final String KEY_STREAM_USER = "STREAM_USER";


    public static final Creator<ExtraSectionInfo> CREATOR = new Creator<ExtraSectionInfo>() {
        @Override
        public ExtraSectionInfo createFromParcel(Parcel in) {
            return new ExtraSectionInfo(in);
        }

        @Override
        public ExtraSectionInfo[] newArray(int size) {
            return new ExtraSectionInfo[size];
        }
    };

    public final long sectionId;
    /**
     * Holds TYPE_WEBPAGE or TYPE_WEBVIDEO. ShowPadQueryService.buildTasks leaves it at 0 for any
     * other play type.
     */
    public final int type;
    public final String videoUrl;
    public final boolean isStream;
    public final String name;
    public final String streamHost;
    public final String streamPass;
    public final String streamType;
    public final String streamDid;
    public final String streamMip;
    public final String streamUser;

    /**
     * Values match the section play types 1 and 2 that buildTasks maps from.
     */
    public static final int TYPE_WEBPAGE = 1;
    public static final int TYPE_WEBVIDEO = 2;

    public ExtraSectionInfo(
        long sectionId, int type, String videoUrl, boolean isStream, String name,
        String streamHost, String streamPass, String streamType,
        String streamDid, String streamMip, String streamUser
    ) {
        this.sectionId = sectionId;
        this.type = type;
        this.videoUrl = videoUrl;
        this.isStream = isStream;
        this.name = name;
        this.streamHost = streamHost;
        this.streamPass = streamPass;
        this.streamType = streamType;
        this.streamDid = streamDid;
        this.streamMip = streamMip;
        this.streamUser = streamUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // With a Bundle, each value is looked up by key on read. A key missing on the reading side
        // yields a default value instead of shifting the fields after it.
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_SECTION_ID, sectionId);
        bundle.putInt(KEY_TYPE, type);

        bundle.putString(KEY_VIDEO_URL, videoUrl);
        bundle.putBoolean(KEY_IS_STREAM, isStream);
        bundle.putString(KEY_NAME, name);
        bundle.putString(KEY_STREAM_HOST, streamHost);
        bundle.putString(KEY_STREAM_PASS, streamPass);

        bundle.putString(KEY_STREAM_TYPE, streamType);
        bundle.putString(KEY_STREAM_DID, streamDid);
        bundle.putString(KEY_STREAM_MIP, streamMip);
        bundle.putString(KEY_STREAM_USER, streamUser);

        dest.writeBundle(bundle);
    }

    protected ExtraSectionInfo(Parcel in) {
        // The bundle holds only primitives and Strings, so no app class has to be loaded to read
        // it. writeToParcel always writes a non-null bundle.
        Bundle bundle = in.readBundle(ClassLoader.getSystemClassLoader());
        sectionId = bundle.getLong(KEY_SECTION_ID);
        type = bundle.getInt(KEY_TYPE);
        videoUrl = bundle.getString(KEY_VIDEO_URL);
        // An explicit false default keeps isStream false when the key is absent.
        isStream = bundle.getBoolean(KEY_IS_STREAM, false);
        name = bundle.getString(KEY_NAME);
        streamHost = bundle.getString(KEY_STREAM_HOST);
        streamPass = bundle.getString(KEY_STREAM_PASS);
        streamType = bundle.getString(KEY_STREAM_TYPE);
        streamDid = bundle.getString(KEY_STREAM_DID);
        streamMip = bundle.getString(KEY_STREAM_MIP);
        streamUser = bundle.getString(KEY_STREAM_USER);
    }
}
