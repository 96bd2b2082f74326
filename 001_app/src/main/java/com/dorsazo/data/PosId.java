package com.dorsazo.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import ashy.earl.ipc.ParcelReader;
import ashy.earl.ipc.ParcelWriter;
import parcel.ParcelEntity;

import java.util.Objects;

/**
 * A POS (point-of-sale) source of the call-number service: its name and version. Travels field by
 * field like Caller: 1 name, 2 version.
 */
@Keep
public class PosId implements ParcelEntity {
    public final String name;
    public final int version;

    public PosId(String name, int version) {
        this.name = name;
        this.version = version;
    }

    protected PosId(Parcel src) {
        String readName = "";
        int readVersion = 0;
        int end = ParcelReader.readObjectHeader(src);
        while (src.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(src);
            switch (ParcelReader.fieldId(header)) {
            case 1: readName = ParcelReader.readString(src, header); break;
            case 2: readVersion = ParcelReader.readInt(src, header); break;
            default: ParcelReader.skipField(src, header); break;
            }
        }
        if (src.dataPosition() != end) {
            throw new ParcelReader.ReaderException(end, src);
        }
        name = readName;
        version = readVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PosId posId = (PosId) o;
        return version == posId.version && Objects.equals(name, posId.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }

    @Override
    public String toString() {
        return "PosId{" + name + ", v" + version + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeString(dest, 1, name);
        ParcelWriter.writeInt(dest, 2, version);
        ParcelWriter.endHeader(dest, start);
    }

    public static final Parcelable.Creator<PosId> CREATOR = new Parcelable.Creator<PosId>() {
        @Override
        public PosId createFromParcel(Parcel source) {
            return new PosId(source);
        }

        @Override
        public PosId[] newArray(int size) {
            return new PosId[size];
        }
    };
}
