/*
 * Holds nine immutable values and moves them through a Parcel: a storage type and path, a MIME
 * type string, and three long/int pairs named used, reused and cached. writeToParcel writes them
 * under ids 1 to 9 inside one header. The Parcel constructor, reached through CREATOR, reads ids
 * until the header's end position, so the order of fields in the parcel doesn't matter, unknown
 * ids are skipped, and an id never seen leaves its field at 0 or null.
 */
package com.dorsazo.player.client.data;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelEntity;
import ashy.earl.ipc.ParcelWriter;
import ashy.earl.ipc.ParcelReader;

/**
 * All fields are final and set once, either as given to the public constructor or from a Parcel;
 * nothing checks the pairs against each other, so usedCount 0 with used 500 is accepted as is.
 */
public class CacheUsage implements ParcelEntity {

    public final int storageType;
    public final String storagePath;
    public final String mimeType;
    public final long used;
    public final int usedCount;
    public final long reused;
    public final int reusedCount;
    public final long cached;
    public final int cachedCount;

    public CacheUsage(int storageType, String storagePath, String mimeType, long used, int usedCount, long reused, int reusedCount, long cached, int cachedCount) {
        this.storageType = storageType;
        this.storagePath = storagePath;
        this.mimeType = mimeType;
        this.used = used;
        this.usedCount = usedCount;
        this.reused = reused;
        this.reusedCount = reusedCount;
        this.cached = cached;
        this.cachedCount = cachedCount;
    }

    /**
     * String concatenation prints a null path or MIME type as the text null inside the quotes,
     * e.g. storagePath='null'.
     */
    @Override
    public String toString() {
        return "CacheUsage{" +
                "storageType=" + storageType +
                ", storagePath='" + storagePath + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", used=" + used +
                ", usedCount=" + usedCount +
                ", reused=" + reused +
                ", reusedCount=" + reusedCount +
                ", cached=" + cached +
                ", cachedCount=" + cachedCount +
                '}';
    }

    /**
     * Each id and write call here pairs with one case in the Parcel constructor, so changing an id
     * or switching between writeInt and writeLong has to be done on both sides together.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        int saved = ParcelWriter.beginHeader(out);
        ParcelWriter.writeInt(out, 1, storageType);
        ParcelWriter.writeString(out, 2, storagePath);
        ParcelWriter.writeString(out, 3, mimeType);
        ParcelWriter.writeLong(out, 4, used);
        ParcelWriter.writeInt(out, 5, usedCount);
        ParcelWriter.writeLong(out, 6, reused);
        ParcelWriter.writeInt(out, 7, reusedCount);
        ParcelWriter.writeLong(out, 8, cached);
        ParcelWriter.writeInt(out, 9, cachedCount);
        ParcelWriter.finishHeader(out, saved);
    }

    public static final Parcelable.Creator<CacheUsage> CREATOR = new Parcelable.Creator<CacheUsage>() {
        @Override
        public CacheUsage createFromParcel(Parcel in) {
            return new CacheUsage(in);
        }

        @Override
        public CacheUsage[] newArray(int size) {
            return new CacheUsage[size];
        }
    };

    protected CacheUsage(Parcel in) {
        int pos = ParcelReader.readObjectHeader(in);
        // Start values for ids the parcel lacks: zero for every number, null for both strings.
        // Locals hold them until the end check, so a repeated id keeps its last value.
        int storageType = 0;
        String storagePath = null;
        String mimeType = null;
        long used = 0;
        int usedCount = 0;
        long reused = 0;
        int reusedCount = 0;
        long cached = 0;
        int cachedCount = 0;

        while (in.dataPosition() < pos) {
            int tag = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(tag)) {
                case 1:
                    storageType = ParcelReader.readInt(in, tag);
                    break;
                case 2:
                    storagePath = ParcelReader.readString(in, tag);
                    break;
                case 3:
                    mimeType = ParcelReader.readString(in, tag);
                    break;
                case 4:
                    used = ParcelReader.readLong(in, tag);
                    break;
                case 5:
                    usedCount = ParcelReader.readInt(in, tag);
                    break;
                case 6:
                    reused = ParcelReader.readLong(in, tag);
                    break;
                case 7:
                    reusedCount = ParcelReader.readInt(in, tag);
                    break;
                case 8:
                    cached = ParcelReader.readLong(in, tag);
                    break;
                case 9:
                    cachedCount = ParcelReader.readInt(in, tag);
                    break;
                // Ids outside 1 to 9 go to skipField, which lets the loop move on to the next
                // field header instead of stopping.
                default:
                    ParcelReader.skipField(in, tag);
                    break;
            }
        }
        // The loop leaves at or past pos; landing past it means the reads ran over the object's
        // end, and the constructor throws rather than assign any field.
        if (in.dataPosition() != pos) {
            throw new ParcelReader.ReflectorException(pos, in);
        } else {
            this.storageType = storageType;
            this.storagePath = storagePath;
            this.mimeType = mimeType;
            this.used = used;
            this.usedCount = usedCount;
            this.reused = reused;
            this.reusedCount = reusedCount;
            this.cached = cached;
            this.cachedCount = cachedCount;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
