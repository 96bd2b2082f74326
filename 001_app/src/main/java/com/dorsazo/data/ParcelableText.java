/*
 * Carries a single string through a Parcel as UTF-8 bytes. A static block looks up Parcel's
 * readBlob and writeBlob by reflection once; when found they are used, and otherwise, or when the
 * call fails, the bytes go as a plain byte array. A null text is written as null data and read
 * back as null.
 */
package com.dorsazo.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.nio.charset.Charset;

public class ParcelableText implements Parcelable {
    private static final Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * Each method stays null when its lookup fails, which sends every later read or write down the
     * byte array path.
     */
    private static final Method readBlobMethod;
    private static final Method writeBlobMethod;
    static {
        Method m;

        m = null;
        try {
            m = Parcel.class.getMethod("readBlob");
        } catch (Throwable e) {
        }
        readBlobMethod = m;

        m = null;
        try {
            m = Parcel.class.getMethod("writeBlob", byte[].class);
        } catch (Throwable e) {
        }
        writeBlobMethod = m;
    }

    public String text;

    @Override
    public int describeContents() { return 0; }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // If the blob call fails, the byte array path writes instead; the reading side must take
        // the matching path, since blob and byte array data are read by different calls.
        byte[] data = text == null ? null : text.getBytes(utf8Charset);
        if (writeBlobMethod != null) {
            try {
                writeBlobMethod.invoke(dest, data);
                return;
            } catch (Throwable ignored) {}
        }

        dest.writeByteArray(data);
    }

    public static final Creator<ParcelableText> CREATOR = new Creator<ParcelableText>() {
        @Override
        public ParcelableText createFromParcel(Parcel source) {
            return new ParcelableText(source);
        }

        @Override
        public ParcelableText[] newArray(int size) {
            return new ParcelableText[size];
        }
    };

    /**
     * Mirrors writeToParcel: it tries readBlob first and decodes whatever bytes it gets as UTF-8.
     */
    protected ParcelableText(Parcel src) {
        byte[] data = null;
        boolean read = false;

        if (readBlobMethod != null) {
            try {
                data = (byte[])readBlobMethod.invoke(src);
                read = true;
            } catch (Throwable ignored) {}
        }
        // With no method or a failed call, reading falls back to a byte array.
        if (!read) {
            data = src.createByteArray();
        }

        this.text = data != null ? new String(data, utf8Charset) : null;
    }
}
