package com.dorsazo.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import ashy.earl.ipc.ParcelReader;
import ashy.earl.ipc.ParcelWriter;
import parcel.ParcelEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer of one POS source to a query: its name and version, and its records by kind
 * ("product", "promotion" ...). Travels field by field: 1 name, 2 version, 3 the kinds, each a
 * name and its typed list of records.
 */
@Keep
public class PosQueryRst implements ParcelEntity {
    public final String name;
    public final int version;
    public final Map<String, List<PosRecord>> data;

    public PosQueryRst(String name, int version, Map<String, List<PosRecord>> data) {
        this.name = name;
        this.version = version;
        this.data = data;
    }

    protected PosQueryRst(Parcel src) {
        String readName = "";
        int readVersion = 0;
        ArrayList<Kind> kinds = null;
        int end = ParcelReader.readObjectHeader(src);
        while (src.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(src);
            switch (ParcelReader.fieldId(header)) {
            case 1: readName = ParcelReader.readString(src, header); break;
            case 2: readVersion = ParcelReader.readInt(src, header); break;
            case 3: kinds = ParcelReader.readTypedList(src, header, Kind.CREATOR); break;
            default: ParcelReader.skipField(src, header); break;
            }
        }
        if (src.dataPosition() != end) {
            throw new ParcelReader.ReaderException(end, src);
        }
        name = readName;
        version = readVersion;
        data = new LinkedHashMap<>();
        if (kinds != null) {
            for (Kind kind : kinds) {
                data.put(kind.name, kind.records);
            }
        }
    }

    @Override
    public String toString() {
        return "PosQueryRst{" + name + ", v" + version + ", " + data + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ArrayList<Kind> kinds = new ArrayList<>();
        if (data != null) {
            for (Map.Entry<String, List<PosRecord>> e : data.entrySet()) {
                kinds.add(new Kind(e.getKey(), e.getValue()));
            }
        }
        int start = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeString(dest, 1, name);
        ParcelWriter.writeInt(dest, 2, version);
        ParcelWriter.writeTypedList(dest, 3, kinds, flags);
        ParcelWriter.endHeader(dest, start);
    }

    public static final Parcelable.Creator<PosQueryRst> CREATOR = new Parcelable.Creator<PosQueryRst>() {
        @Override
        public PosQueryRst createFromParcel(Parcel source) {
            return new PosQueryRst(source);
        }

        @Override
        public PosQueryRst[] newArray(int size) {
            return new PosQueryRst[size];
        }
    };

    /** One kind of records on the wire: 1 its name, 2 its records. */
    private static class Kind implements ParcelEntity {
        final String name;
        final List<PosRecord> records;

        Kind(String name, List<PosRecord> records) {
            this.name = name;
            this.records = records;
        }

        Kind(Parcel src) {
            String readName = null;
            List<PosRecord> readRecords = null;
            int end = ParcelReader.readObjectHeader(src);
            while (src.dataPosition() < end) {
                int header = ParcelReader.readFieldHeader(src);
                switch (ParcelReader.fieldId(header)) {
                case 1: readName = ParcelReader.readString(src, header); break;
                case 2: readRecords = ParcelReader.readTypedList(src, header, PosRecord.CREATOR); break;
                default: ParcelReader.skipField(src, header); break;
                }
            }
            if (src.dataPosition() != end) {
                throw new ParcelReader.ReaderException(end, src);
            }
            name = readName;
            records = readRecords == null ? new ArrayList<PosRecord>() : readRecords;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            int start = ParcelWriter.beginHeader(dest);
            ParcelWriter.writeString(dest, 1, name);
            ParcelWriter.writeTypedList(dest, 2, records, flags);
            ParcelWriter.endHeader(dest, start);
        }

        static final Parcelable.Creator<Kind> CREATOR = new Parcelable.Creator<Kind>() {
            @Override
            public Kind createFromParcel(Parcel source) {
                return new Kind(source);
            }

            @Override
            public Kind[] newArray(int size) {
                return new Kind[size];
            }
        };
    }
}
