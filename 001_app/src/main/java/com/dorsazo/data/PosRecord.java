package com.dorsazo.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import ashy.earl.ipc.ParcelReader;
import ashy.earl.ipc.ParcelWriter;
import parcel.ParcelEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One record of a POS query (a product, a promotion ...): its id and its JSON. Travels field by
 * field: 1 id, 2 the JSON text.
 */
@Keep
public class PosRecord implements ParcelEntity {
    public final String id;
    public final JSONObject json;

    public PosRecord(String id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    protected PosRecord(Parcel src) {
        String readId = null;
        String readJson = null;
        int end = ParcelReader.readObjectHeader(src);
        while (src.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(src);
            switch (ParcelReader.fieldId(header)) {
            case 1: readId = ParcelReader.readString(src, header); break;
            case 2: readJson = ParcelReader.readString(src, header); break;
            default: ParcelReader.skipField(src, header); break;
            }
        }
        if (src.dataPosition() != end) {
            throw new ParcelReader.ReaderException(end, src);
        }
        id = readId;
        JSONObject parsed;
        try {
            parsed = readJson == null ? new JSONObject() : new JSONObject(readJson);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        json = parsed;
    }

    @Override
    public String toString() {
        return "PosRecord{" + id + ", " + json + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginHeader(dest);
        ParcelWriter.writeString(dest, 1, id);
        ParcelWriter.writeString(dest, 2, json == null ? null : json.toString());
        ParcelWriter.endHeader(dest, start);
    }

    public static final Parcelable.Creator<PosRecord> CREATOR = new Parcelable.Creator<PosRecord>() {
        @Override
        public PosRecord createFromParcel(Parcel source) {
            return new PosRecord(source);
        }

        @Override
        public PosRecord[] newArray(int size) {
            return new PosRecord[size];
        }
    };
}
