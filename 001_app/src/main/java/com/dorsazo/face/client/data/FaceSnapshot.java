/*
 * Carries a list, a cursor string and a long timestamp across a Parcel as a tagged object under
 * ids 1, 2 and 3. writeToParcel and the protected constructor share those ids. The constructor
 * reads until the end offset from the object header, skips unknown ids and throws ParseException
 * if it does not stop exactly on that offset.
 */
package com.dorsazo.face.client.data;

import android.os.Parcel;
import android.os.Parcelable;

import ashy.earl.ipc.ParcelReader;
import ashy.earl.ipc.ParcelWriter;
import parcel.ParcelEntity;

import java.util.ArrayList;

public class FaceSnapshot implements ParcelEntity {
    public static final Parcelable.Creator<FaceSnapshot> CREATOR = new Parcelable.Creator<FaceSnapshot>() {
        @Override
        public FaceSnapshot createFromParcel(Parcel parcel) {
            return new FaceSnapshot(parcel);
        }

        @Override
        public FaceSnapshot[] newArray(int size) {
            return new FaceSnapshot[size];
        }
    };
    /**
     * Null when field 1 is absent; cursor likewise stays null and timestamp stays 0 when their ids
     * are missing.
     */
    public final ArrayList items;
    public final String cursor;
    public final long timestamp;

    protected FaceSnapshot(Parcel parcel) {
        int end = ParcelReader.readObjectHeader(parcel);
        ArrayList items = null;
        long timestamp = 0L;
        String cursor = null;
        // fields are tagged with ids; unknown ids are skipped
        while (parcel.dataPosition() < end) {
            int fieldHeader = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    // Elements are built through FaceResult.CREATOR, so the list must have been
                    // written as FaceResult objects.
                    items = ParcelReader.readTypedList(parcel, fieldHeader, FaceResult.CREATOR);
                    break;
                case 2:
                    cursor = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 3:
                    timestamp = ParcelReader.readLong(parcel, fieldHeader);
                    break;
                default:
                    ParcelReader.skipField(parcel, fieldHeader);
                    break;
            }
        }
        // The final fields are assigned after this check, so a malformed parcel throws before any
        // of them is set.
        if (parcel.dataPosition() != end) {
            throw new ParcelReader.ParseException(end, parcel);
        }
        this.items = items;
        this.cursor = cursor;
        this.timestamp = timestamp;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginObjectHeader(parcel);
        // Passes the caller's flags on to the element writes. Ids 1 to 3 here pair with cases 1 to
        // 3 in the constructor.
        ParcelWriter.writeTypedList(parcel, 1, items, flags);
        ParcelWriter.writeString(parcel, 2, cursor);
        ParcelWriter.writeLong(parcel, 3, timestamp);
        ParcelWriter.finishObjectHeader(parcel, header);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
