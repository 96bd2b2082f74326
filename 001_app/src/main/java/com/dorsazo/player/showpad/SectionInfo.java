/*
 * Light description of one section (its id, its thumbnail address and its duration) that is
 * parceled field by field for the client.
 */
package com.dorsazo.player.showpad;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class SectionInfo implements Parcelable {
    public long sectionId;
    /**
     * buildTasks fills this with the section's duration scaled by 1000.
     */
    public long duration;
    public String thumb;

    public static final Creator<SectionInfo> CREATOR = new Creator<SectionInfo>() {
        @Override
        public SectionInfo createFromParcel(Parcel in) {
            return new SectionInfo(in);
        }

        @Override
        public SectionInfo[] newArray(int size) {
            return new SectionInfo[size];
        }
    };

    /**
     * Used by buildTasks, which fills the public fields directly.
     */
    public SectionInfo() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is id, thumb, duration, which is not the declaration order. The parcel
        // constructor must read in exactly this order.
        dest.writeLong(sectionId);
        dest.writeString(thumb);
        dest.writeLong(duration);
    }

    public SectionInfo(Parcel in) {
        sectionId = in.readLong();
        thumb = in.readString();
        duration = in.readLong();
    }

}
