package com.dorsazo.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The server's dispatch versions of one screen: a version number per data key (the name of the
 * API whose data it counts, e.g. "get_ds_player_schedule"). A holder refetches a key's data when
 * the version here passes the one it holds. Equal when screen and every version are equal, so an
 * unchanged version is not reported twice.
 */
public class DispatchVersion implements Parcelable {

    public static class Version {
        public final long version;

        public Version(long version) {
            this.version = version;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Version && ((Version) o).version == version;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(version);
        }

        @Override
        public String toString() {
            return String.valueOf(version);
        }
    }

    public final long screenId;
    private final Map<String, Version> versions;

    public DispatchVersion(long screenId, Map<String, Version> versions) {
        this.screenId = screenId;
        this.versions = versions;
    }

    /** No screen and no versions: what servers too old to be asked give. */
    public static DispatchVersion empty() {
        return new DispatchVersion(0, Collections.emptyMap());
    }

    /** The version of a data key, or null when the server counts none for it. */
    public Version get(String key) {
        return versions.get(key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DispatchVersion)) return false;
        DispatchVersion that = (DispatchVersion) o;
        return screenId == that.screenId && versions.equals(that.versions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(screenId, versions);
    }

    @Override
    public String toString() {
        return "DispatchVersion{screenId=" + screenId + ", versions=" + versions + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(screenId);
        dest.writeInt(versions.size());
        for (Map.Entry<String, Version> entry : versions.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeLong(entry.getValue().version);
        }
    }

    public static final Creator<DispatchVersion> CREATOR = new Creator<DispatchVersion>() {
        @Override
        public DispatchVersion createFromParcel(Parcel in) {
            long screenId = in.readLong();
            int size = in.readInt();
            Map<String, Version> versions = new HashMap<>();
            for (int i = 0; i < size; i++) {
                String key = in.readString();
                versions.put(key, new Version(in.readLong()));
            }
            return new DispatchVersion(screenId, versions);
        }

        @Override
        public DispatchVersion[] newArray(int size) {
            return new DispatchVersion[size];
        }
    };
}
