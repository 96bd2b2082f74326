/*
 * Holds a name, style and version that can be passed through a Parcel. Writing and reading use a
 * tagged layout from ParcelWriter and ParcelReader: an object header, then each field under its
 * own numeric id, so a reader can skip ids it does not know. The constants at the end name the
 * accepted style strings.
 */
package com.dorsazo.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import ashy.earl.ipc.ParcelReader;
import ashy.earl.ipc.ParcelWriter;
import parcel.ParcelEntity;

import java.util.Objects;

@Keep
public class Caller implements ParcelEntity {
    /**
     * Only name can be changed after construction; style and version are fixed.
     */
    public String name;
    public final String style;
    public final int version;

    public Caller(String name, String style, int version) {
        this.name = name;
        this.style = style;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Caller caller = (Caller) o;
        return version == caller.version
            && Objects.equals(name, caller.name)
            && Objects.equals(style, caller.style);
    }

    /**
     * Hashes by name alone, which equal callers share, so it stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field ids 1 to 3 must match the ids the Parcel constructor switches on; endHeader
        // records where the object ends so a reader can stop there.
        int positionStart = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeString(dest, 1, name);
        ParcelWriter.writeString(dest, 2, style);
        ParcelWriter.writeInt(dest, 3, version);
        ParcelWriter.endHeader(dest, positionStart);
    }

    public static final Parcelable.Creator<Caller> CREATOR = new Parcelable.Creator<Caller>() {
        @Override
        public Caller createFromParcel(Parcel source) {
            return new Caller(source);
        }

        @Override
        public Caller[] newArray(int size) {
            return new Caller[size];
        }
    };

    /**
     * Reads fields in any order until the header's end position, keeping the last value seen for a
     * repeated id. Fields absent from the parcel keep their defaults, empty strings and 0, and
     * unknown ids are skipped. Stopping anywhere other than exactly at the end position throws,
     * because a field ran past the object.
     */
    protected Caller(Parcel src) {
        String readName = "";
        String readStyle = "";
        int readversion = 0;
        int headEndPosition = ParcelReader.readObjectHeader(src);
        while (src.dataPosition() < headEndPosition) {
            int startPosition = ParcelReader.readFieldHeader(src);
            switch (ParcelReader.fieldId(startPosition )) {
            case 1: readName = ParcelReader.readString(src, startPosition ); break;
            case 2: readStyle = ParcelReader.readString(src, startPosition ); break;
            case 3: readversion = ParcelReader.readInt(src, startPosition ); break;
            default: ParcelReader.skipField(src, startPosition); break;
            }
        }
        if (src.dataPosition() != headEndPosition) {
            throw new ParcelReader.ReaderException(headEndPosition, src );
        }
        name = readName;
        style = readStyle;
        version = readversion;
    }

    //叫号样式
    public static final String STYLE_BIG_SMALL = "bigsmall";//大小屏样式
    public static final String STYLE_READY_WAIT = "waitready";//就绪等待样式
    public static final String FREE_TOTAL = "freetotal";//空档统计样式
    public static final String STYLE_DISHES_SORT = "dishesSort";//排序样式
    public static final String STYLE_SOLD_OUT_MENU = "menuSoldOut";//菜单沽清样式
    public static final String STYLE_DISTURB = "disturb";
}
