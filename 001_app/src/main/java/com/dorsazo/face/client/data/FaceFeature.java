/*
 * Carries face data across a Parcel. The outer object holds three optional nested results and two
 * strings, and each nested type writes itself as its own tagged object. Writing opens an object
 * header, writes each field under a numeric id and then closes the header. Reading takes the end
 * offset from the object header and loops over field headers until it reaches that offset,
 * choosing what to read by field id. Values are collected in locals and assigned to fields only
 * after the end check passes, so the write ids and read cases in each class must stay paired.
 */
package com.dorsazo.face.client.data;

import android.os.Parcel;
import android.os.Parcelable;

import ashy.earl.ipc.ParcelReader;
import ashy.earl.ipc.ParcelWriter;
import parcel.ParcelEntity;

@androidx.annotation.Keep
public class FaceFeature implements ParcelEntity {
    /**
     * Entry point for the parcel framework; it hands parsing to the protected constructor below.
     */
    public static final Parcelable.Creator<FaceFeature> CREATOR = new Parcelable.Creator<FaceFeature>() {
        @Override
        public FaceFeature createFromParcel(Parcel parcel) {
            return new FaceFeature(parcel);
        }

        @Override
        public FaceFeature[] newArray(int size) {
            return new FaceFeature[size];
        }
    };
    /**
     * The parcel constructor leaves this null when field 1 is absent, and likewise leaves the
     * other four fields null when ids 2 to 5 are missing.
     */
    public FaceInfo mFace;
    public CompareResult mCompare;
    public SearchResult mSearch;
    public String mIconUrl;
    public String mErrorDesc;

    /**
     * The public no-arg constructor lets callers fill these mutable fields before writing. The
     * nested types can only be built from a parcel.
     */
    public FaceFeature() {}

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The returned value is needed by finishObjectHeader at the end, so every field write must
        // sit between the two calls.
        int header = ParcelWriter.beginObjectHeader(parcel);
        // Passes the caller's flags on to the nested object's write.
        ParcelWriter.writeParcelable(parcel, 1, mFace, flags);
        ParcelWriter.writeParcelable(parcel, 2, mCompare, flags);
        ParcelWriter.writeParcelable(parcel, 3, mSearch, flags);
        // These ids are the contract with the constructor: id 4 written here is read back into
        // mIconUrl by case 4. Renumbering only one side would send values to the wrong field or
        // skip them.
        ParcelWriter.writeString(parcel, 4, mIconUrl);
        ParcelWriter.writeString(parcel, 5, mErrorDesc);
        ParcelWriter.finishObjectHeader(parcel, header);
    }

    protected FaceFeature(Parcel parcel) {
        // end is the offset just past this object's data, taken from its header; the loop below
        // must stop exactly there.
        int end = ParcelReader.readObjectHeader(parcel);
        FaceInfo face = null;
        CompareResult compare = null;
        SearchResult search = null;
        String iconUrl = null;
        String errorDesc = null;
        // fields are tagged with ids; unknown ids are skipped
        while (parcel.dataPosition() < end) {
            // Each field starts with a header whose id selects the case, and the matching read
            // call moves the position past that field.
            int fieldHeader = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(fieldHeader)) {
                case 1:
                    face = ParcelReader.readParcelable(parcel, fieldHeader, FaceInfo.CREATOR);
                    break;
                case 2:
                    compare = ParcelReader.readParcelable(parcel, fieldHeader, CompareResult.CREATOR);
                    break;
                case 3:
                    search = ParcelReader.readParcelable(parcel, fieldHeader, SearchResult.CREATOR);
                    break;
                case 4:
                    iconUrl = ParcelReader.readString(parcel, fieldHeader);
                    break;
                case 5:
                    errorDesc = ParcelReader.readString(parcel, fieldHeader);
                    break;
                default:
                    // Skipping lets a parcel that carries extra ids, such as a field 6, still
                    // parse while keeping the known fields.
                    ParcelReader.skipField(parcel, fieldHeader);
                    break;
            }
        }
        // If a field read runs past end, the position no longer equals end and construction fails
        // here.
        if (parcel.dataPosition() != end) {
            throw new ParcelReader.ParseException(end, parcel);
        }
        // Fields are assigned only after the end check, so a failed parse never yields a partly
        // filled object.
        mFace = face;
        mCompare = compare;
        mSearch = search;
        mIconUrl = iconUrl;
        mErrorDesc = errorDesc;
    }

    @Override
    public int describeContents() {
        // Returns 0, declaring no special contents such as file descriptors.
        return 0;
    }

    /**
     * Holds two strings, an age, a glasses flag and a box given as left, top, width and height.
     * All fields are final and are set only from a parcel.
     */
    public static final class FaceInfo implements ParcelEntity {
        public static final Parcelable.Creator<FaceInfo> CREATOR = new Parcelable.Creator<FaceInfo>() {
            @Override
            public FaceInfo createFromParcel(Parcel parcel) {
                return new FaceInfo(parcel);
            }

            @Override
            public FaceInfo[] newArray(int size) {
                return new FaceInfo[size];
            }
        };

        public final String label;
        public final String summary;
        public final int age;
        public final boolean glasses;
        public final int left;
        public final int top;
        public final int width;
        public final int height;

        protected FaceInfo(Parcel parcel) {
            int end = ParcelReader.readObjectHeader(parcel);
            String label = null;
            String summary = null;
            // These defaults stand when an id is missing. For example, a parcel with only ids 1
            // and 3 gives a label and an age, null summary, glasses false and a box of all zeros.
            int age = 0;
            boolean glasses = false;
            int left = 0;
            int top = 0;
            int width = 0;
            int height = 0;
            // Uses the same tagged-field loop as the outer class; ids 1 to 8 map to the eight
            // fields in declaration order.
            while (parcel.dataPosition() < end) {
                int fieldHeader = ParcelReader.readHeader(parcel);
                switch (ParcelReader.getFieldId(fieldHeader)) {
                    case 1:
                        label = ParcelReader.readString(parcel, fieldHeader);
                        break;
                    case 2:
                        summary = ParcelReader.readString(parcel, fieldHeader);
                        break;
                    case 3:
                        age = ParcelReader.readInt(parcel, fieldHeader);
                        break;
                    case 4:
                        glasses = ParcelReader.readBoolean(parcel, fieldHeader);
                        break;
                    case 5:
                        left = ParcelReader.readInt(parcel, fieldHeader);
                        break;
                    case 6:
                        top = ParcelReader.readInt(parcel, fieldHeader);
                        break;
                    case 7:
                        width = ParcelReader.readInt(parcel, fieldHeader);
                        break;
                    case 8:
                        height = ParcelReader.readInt(parcel, fieldHeader);
                        break;
                    default:
                        ParcelReader.skipField(parcel, fieldHeader);
                        break;
                }
            }
            // The position must land exactly on end, or the parse fails before any field is set.
            if (parcel.dataPosition() != end) {
                throw new ParcelReader.ParseException(end, parcel);
            }
            this.label = label;
            this.summary = summary;
            this.age = age;
            this.glasses = glasses;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Writes the eight fields under ids 1 to 8, matching the constructor's cases.
            int header = ParcelWriter.beginObjectHeader(parcel);
            ParcelWriter.writeString(parcel, 1, label);
            ParcelWriter.writeString(parcel, 2, summary);
            ParcelWriter.writeInt(parcel, 3, age);
            ParcelWriter.writeBoolean(parcel, 4, glasses);
            ParcelWriter.writeInt(parcel, 5, left);
            ParcelWriter.writeInt(parcel, 6, top);
            ParcelWriter.writeInt(parcel, 7, width);
            ParcelWriter.writeInt(parcel, 8, height);
            ParcelWriter.finishObjectHeader(parcel, header);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Holds a double score and a matched flag, both final and set only from a parcel.
     */
    public static final class CompareResult implements ParcelEntity {
        public static final Parcelable.Creator<CompareResult> CREATOR = new Parcelable.Creator<CompareResult>() {
            @Override
            public CompareResult createFromParcel(Parcel parcel) {
                return new CompareResult(parcel);
            }

            @Override
            public CompareResult[] newArray(int size) {
                return new CompareResult[size];
            }
        };

        public final double score;
        public final boolean matched;

        protected CompareResult(Parcel parcel) {
            int end = ParcelReader.readObjectHeader(parcel);
            // Absent ids leave score at 0.0 and matched false, so a parcel without field 2 reads
            // as not matched.
            double score = 0.0;
            boolean matched = false;
            while (parcel.dataPosition() < end) {
                int fieldHeader = ParcelReader.readHeader(parcel);
                switch (ParcelReader.getFieldId(fieldHeader)) {
                    case 1:
                        score = ParcelReader.readDouble(parcel, fieldHeader);
                        break;
                    case 2:
                        matched = ParcelReader.readBoolean(parcel, fieldHeader);
                        break;
                    default:
                        ParcelReader.skipField(parcel, fieldHeader);
                        break;
                }
            }
            if (parcel.dataPosition() != end) {
                throw new ParcelReader.ParseException(end, parcel);
            }
            this.score = score;
            this.matched = matched;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            int header = ParcelWriter.beginObjectHeader(parcel);
            // Ids 1 and 2 here pair with cases 1 and 2 in the constructor.
            ParcelWriter.writeDouble(parcel, 1, score);
            ParcelWriter.writeBoolean(parcel, 2, matched);
            ParcelWriter.finishObjectHeader(parcel, header);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Holds a score, a person id and name, and a matched flag. Unlike the other nested types, its
     * fields are not final, so callers may change them after parsing and before writing again.
     */
    public static final class SearchResult implements ParcelEntity {
        public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
            @Override
            public SearchResult createFromParcel(Parcel parcel) {
                return new SearchResult(parcel);
            }

            @Override
            public SearchResult[] newArray(int size) {
                return new SearchResult[size];
            }
        };

        public double score;
        public String personId;
        public String personName;
        public boolean matched;

        protected SearchResult(Parcel parcel) {
            int end = ParcelReader.readObjectHeader(parcel);
            double score = 0.0;
            // personId and personName stay null unless ids 2 and 3 are present.
            String personId = null;
            String personName = null;
            boolean matched = false;
            while (parcel.dataPosition() < end) {
                int fieldHeader = ParcelReader.readHeader(parcel);
                switch (ParcelReader.getFieldId(fieldHeader)) {
                    case 1:
                        score = ParcelReader.readDouble(parcel, fieldHeader);
                        break;
                    case 2:
                        personId = ParcelReader.readString(parcel, fieldHeader);
                        break;
                    case 3:
                        personName = ParcelReader.readString(parcel, fieldHeader);
                        break;
                    case 4:
                        matched = ParcelReader.readBoolean(parcel, fieldHeader);
                        break;
                    default:
                        ParcelReader.skipField(parcel, fieldHeader);
                        break;
                }
            }
            // Same exact-end check as the other readers.
            if (parcel.dataPosition() != end) {
                throw new ParcelReader.ParseException(end, parcel);
            }
            this.score = score;
            this.personId = personId;
            this.personName = personName;
            this.matched = matched;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            int header = ParcelWriter.beginObjectHeader(parcel);
            // The reader chooses by id, so the write order does not affect parsing; what matters
            // is the id each value carries.
            ParcelWriter.writeDouble(parcel, 1, score);
            ParcelWriter.writeString(parcel, 2, personId);
            ParcelWriter.writeString(parcel, 3, personName);
            ParcelWriter.writeBoolean(parcel, 4, matched);
            ParcelWriter.finishObjectHeader(parcel, header);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
