/*
 * A small Parcelable status record for one section, serialized through the BundleParcelable base
 * as a four-key Bundle. putToBundle and obtainFromBundle must keep matching keys and types.
 * CREATOR rebuilds instances through the Parcel constructor, which passes the read Bundle to
 * obtainFromBundle.
 */
package com.dorsazo.player.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class IpcSectionState extends BundleParcelable implements Parcelable {
    public String sectionType;
    public long scheduleId;
    public long sectionId;
    public boolean cached;

    public IpcSectionState() {
    }

    /**
     * Joins type and id with an underscore, so type "a" with id 42 gives "a_42", and a null type
     * gives "null_42". scheduleId is not part of it, so states that differ only by schedule share
     * the same value.
     */
    public String getUniqueUri() {
        return sectionType + "_" + sectionId;
    }

    /**
     * Package-private, yet reached from outside through the Parcel constructor; a null bundle
     * leaves the fields unchanged.
     */
    void obtainFromBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        sectionType = bundle.getString("sectionType");
        scheduleId = bundle.getLong("scheduleId");
        sectionId = bundle.getLong("sectionId");
        cached = bundle.getBoolean("cached");
    }


    @Override
    void putToBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        bundle.putString("sectionType", sectionType);
        bundle.putLong("scheduleId", scheduleId);
        bundle.putLong("sectionId", sectionId);
        bundle.putBoolean("cached", cached);
    }


    @Override
    public String toString() {
        return "IpcSectionState{" + "sectionType:'" + sectionType + "'" +
                ", scheduleId:" + scheduleId +
                ", sectionId:" + sectionId +
                ", cached:" + cached +
                '}';
    }

    public static final Creator<IpcSectionState> CREATOR = new Creator<IpcSectionState>() {
        @Override
        public IpcSectionState createFromParcel(Parcel in) {
            return new IpcSectionState(in);
        }

        @Override
        public IpcSectionState[] newArray(int size) {
            return new IpcSectionState[size];
        }
    };

    protected IpcSectionState(Parcel in) {
        obtainFromBundle(in.readBundle(getClass().getClassLoader()));
    }
}
