package com.dorsazo.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import ashy.earl.ipc.ParcelReader;
import ashy.earl.ipc.ParcelWriter;
import parcel.ParcelEntity;

/**
 * Connection state of a caller or POS source as the call-number service reports it ("ok",
 * "error" ...), when it was last updated and an optional detail. Travels field by field: 1 state,
 * 2 updateTime, 3 extra.
 */
@Keep
public class Status implements ParcelEntity {
    public final String state;
    public final long updateTime;
    public final String extra;

    public Status(String state, long updateTime, String extra) {
        this.state = state;
        this.updateTime = updateTime;
        this.extra = extra;
    }

    protected Status(Parcel src) {
        String readState = "";
        long readUpdateTime = 0;
        String readExtra = null;
        int end = ParcelReader.readObjectHeader(src);
        while (src.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(src);
            switch (ParcelReader.fieldId(header)) {
            case 1: readState = ParcelReader.readString(src, header); break;
            case 2: readUpdateTime = ParcelReader.readLong(src, header); break;
            case 3: readExtra = ParcelReader.readString(src, header); break;
            default: ParcelReader.skipField(src, header); break;
            }
        }
        if (src.dataPosition() != end) {
            throw new ParcelReader.ReaderException(end, src);
        }
        state = readState;
        updateTime = readUpdateTime;
        extra = readExtra;
    }

    @Override
    public String toString() {
        return "Status{" + state + ", " + updateTime + ", " + extra + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeString(dest, 1, state);
        ParcelWriter.writeLong(dest, 2, updateTime);
        ParcelWriter.writeString(dest, 3, extra);
        ParcelWriter.endHeader(dest, start);
    }

    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel source) {
            return new Status(source);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
