/*
 * Serializes a record of ints, strings, booleans and three nested records into an Android Parcel
 * and reads it back. Each of the four types writes a header, then its fields tagged by number, and
 * reads them back in a constructor that loops until the header's end position, dispatching on the
 * field id. Unknown ids are skipped, so a reader accepts a parcel from a writer that has more
 * fields, and an id that is missing leaves the local default. The outer object embeds the three
 * nested types as parcelables under ids 1, 2 and 5, and each nested type decodes itself through
 * its own CREATOR.
 */
package com.dorsazo.face.client.data;

import android.os.Parcel;
import android.os.Parcelable;

import ashy.earl.ipc.ParcelReader;
import ashy.earl.ipc.ParcelWriter;
import parcel.ParcelEntity;

/**
 * Instances come only from CREATOR or the Parcel constructor. The fields here are public and
 * mutable, unlike the final fields of Face.
 */
public class TrackObj implements ParcelEntity {
    /**
     * Ids 1 to 4 carry confidence, user tag, face token and the same-person flag. These numbers
     * are the wire format and must match between writeToParcel and the switch in the constructor.
     */
    public static final class Search implements ParcelEntity {
        public double mConfidence;
        public String mUserTag;
        public String mFaceToken;
        public boolean mSamePerson;

        protected Search(Parcel in) {
            // The returned value is compared with in.dataPosition(), so it is the position where
            // this object's fields end. The loop stops there, which keeps it from reading data
            // that follows this object in the parcel.
            int end = ParcelReader.readObjectHeader(in);
            // Locals hold defaults, so a field absent from the parcel yields 0.0, null or false. A
            // repeated id is simply assigned again, so the last occurrence wins.
            double confidence = 0.0;
            String userTag = null;
            String faceToken = null;
            boolean samePerson = false;

            while (in.dataPosition() < end) {
                int field = ParcelReader.readFieldHeader(in);
                // The id is derived from the header, but the whole header is still passed to each
                // reader call below.
                int fieldNumber = ParcelReader.getFieldId(field);
                switch (fieldNumber) {
                    case 1: {
                        confidence = ParcelReader.readDouble(in, field);
                    }
                    break;
                    case 2: {
                        userTag = ParcelReader.readString(in, field);
                    }
                    break;
                    case 3: {
                        faceToken = ParcelReader.readString(in, field);
                    }
                    break;
                    case 4: {
                        samePerson = ParcelReader.readBoolean(in, field);
                    }
                    break;
                    default: {
                        // Unknown ids are skipped rather than rejected. For example, a parcel
                        // whose writer added an id 5 still yields ids 1 to 4 here.
                        ParcelReader.skipUnknownField(in, field);
                    }
                    break;
                }
            }
            // If a read ran past the end position, the loop exits with the position beyond end,
            // and this throws instead of returning a partly read object.
            if (in.dataPosition() != end) {
                throw new ParcelReader.ParcelReadException(end, in);
            }

            // Members are set only after the end check, so a failed read never produces an
            // instance.
            mConfidence = confidence;
            mUserTag = userTag;
            mFaceToken = faceToken;
            mSamePerson = samePerson;
        }

        @Override
        public int describeContents() {
            // 0 declares that the flattened form holds no file descriptors or other special
            // objects.
            return 0;
        }

        @Override
        public String toString() {
            return "Search{" +
                    "mConfidence=" + mConfidence +
                    ", mUserTag='" + mUserTag + '\'' +
                    ", mFaceToken='" + mFaceToken + '\'' +
                    ", mSamePerson=" + mSamePerson +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The start position is handed to finishHeader after the last field, so every field
            // write must come between these two calls.
            int start = ParcelWriter.beginHeader(out);
            ParcelWriter.writeDouble(out, 1, mConfidence);
            ParcelWriter.writeString(out, 2, mUserTag);
            ParcelWriter.writeString(out, 3, mFaceToken);
            ParcelWriter.writeBoolean(out, 4, mSamePerson);
            ParcelWriter.finishHeader(out, start);
        }

        /**
         * The outer TrackObj constructor passes this to readParcelable to rebuild field 2.
         */
        public static final Parcelable.Creator<Search> CREATOR = new Parcelable.Creator<Search>() {
            @Override
            public Search createFromParcel(Parcel in) {
                return new Search(in);
            }

            @Override
            public Search[] newArray(int size) {
                return new Search[size];
            }
        };
    }

    /**
     * Ids 1 and 2 carry an int type and a message. Decoding follows the same header, loop and end
     * check as Search, with defaults 0 and null.
     */
    public static final class Error implements ParcelEntity {
        public int mType;
        public String mMessage;

        protected Error(Parcel in) {
            int end = ParcelReader.readObjectHeader(in);
            int type = 0;
            String message = null;

            while (in.dataPosition() < end) {
                int field = ParcelReader.readFieldHeader(in);
                int fieldNumber = ParcelReader.getFieldId(field);
                switch (fieldNumber) {
                    case 1: {
                        type = ParcelReader.readInt(in, field);
                    }
                    break;
                    case 2: {
                        message = ParcelReader.readString(in, field);
                    }
                    break;
                    default: {
                        ParcelReader.skipUnknownField(in, field);
                    }
                    break;
                }
            }
            if (in.dataPosition() != end) {
                throw new ParcelReader.ParcelReadException(end, in);
            }

            mType = type;
            mMessage = message;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "Error{" +
                    "mType=" + mType +
                    ", mMessage='" + mMessage + '\'' +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            int start = ParcelWriter.beginHeader(out);
            ParcelWriter.writeInt(out, 1, mType);
            ParcelWriter.writeString(out, 2, mMessage);
            ParcelWriter.finishHeader(out, start);
        }

        public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>() {
            @Override
            public Error createFromParcel(Parcel in) {
                return new Error(in);
            }

            @Override
            public Error[] newArray(int size) {
                return new Error[size];
            }
        };
    }

    /**
     * The fields are final, so the constructor reads into locals first and assigns each field
     * exactly once, after the end check. Ids 1 to 15 are fixed both here and in writeToParcel.
     */
    public static final class Face implements ParcelEntity {
        public final String faceToken;
        public final String imageUrl;
        public final int age;
        public final boolean hasGlasses;
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;
        public final String faceName;
        public final int score;
        public final boolean isLive;
        public final boolean isMasked;
        public final boolean isFrontal;
        public final boolean hasMark;
        public final boolean isBlocked;

        protected Face(Parcel in) {
            int end = ParcelReader.readObjectHeader(in);
            String faceToken = null;
            String imageUrl = null;
            String faceName = null;
            int age = 0;
            boolean hasGlasses = false;
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            int score = 0;
            boolean isLive = false;
            boolean isMasked = false;
            boolean isFrontal = false;
            boolean isBlocked = false;
            // The locals are declared in a different order from the ids. That has no effect,
            // because the switch dispatches by id, not by position.
            boolean hasMark = false;

            while (in.dataPosition() < end) {
                int field = ParcelReader.readFieldHeader(in);
                int fieldNumber = ParcelReader.getFieldId(field);
                switch (fieldNumber) {
                    case 1: {
                        faceToken = ParcelReader.readString(in, field);
                    }
                    break;
                    case 2: {
                        imageUrl = ParcelReader.readString(in, field);
                    }
                    break;
                    case 3: {
                        age = ParcelReader.readInt(in, field);
                    }
                    break;
                    case 4: {
                        hasGlasses = ParcelReader.readBoolean(in, field);
                    }
                    break;
                    case 5: {
                        left = ParcelReader.readInt(in, field);
                    }
                    break;
                    case 6: {
                        top = ParcelReader.readInt(in, field);
                    }
                    break;
                    case 7: {
                        right = ParcelReader.readInt(in, field);
                    }
                    break;
                    case 8: {
                        bottom = ParcelReader.readInt(in, field);
                    }
                    break;
                    case 9: {
                        faceName = ParcelReader.readString(in, field);
                    }
                    break;
                    case 10: {
                        score = ParcelReader.readInt(in, field);
                    }
                    break;
                    case 11: {
                        isLive = ParcelReader.readBoolean(in, field);
                    }
                    break;
                    case 12: {
                        isMasked = ParcelReader.readBoolean(in, field);
                    }
                    break;
                    case 13: {
                        isFrontal = ParcelReader.readBoolean(in, field);
                    }
                    break;
                    case 14: {
                        hasMark = ParcelReader.readBoolean(in, field);
                    }
                    break;
                    case 15: {
                        isBlocked = ParcelReader.readBoolean(in, field);
                    }
                    break;
                    default: {
                        ParcelReader.skipUnknownField(in, field);
                    }
                    break;
                }
            }
            // The same end check as the nested types; any throw here happens before a single final
            // field is assigned.
            if (in.dataPosition() != end) {
                throw new ParcelReader.ParcelReadException(end, in);
            }

            this.faceToken = faceToken;
            this.imageUrl = imageUrl;
            this.age = age;
            this.hasGlasses = hasGlasses;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.faceName = faceName;
            this.score = score;
            this.isLive = isLive;
            this.isMasked = isMasked;
            this.isFrontal = isFrontal;
            this.hasMark = hasMark;
            this.isBlocked = isBlocked;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Calls a writer for every field, ids 1 to 15 in ascending order, matching the cases
            // of the switch in the constructor.
            int start = ParcelWriter.beginHeader(out);
            ParcelWriter.writeString(out, 1, this.faceToken);
            ParcelWriter.writeString(out, 2, this.imageUrl);
            ParcelWriter.writeInt(out, 3, this.age);
            ParcelWriter.writeBoolean(out, 4, this.hasGlasses);
            ParcelWriter.writeInt(out, 5, this.left);
            ParcelWriter.writeInt(out, 6, this.top);
            ParcelWriter.writeInt(out, 7, this.right);
            ParcelWriter.writeInt(out, 8, this.bottom);
            ParcelWriter.writeString(out, 9, this.faceName);
            ParcelWriter.writeInt(out, 10, this.score);
            ParcelWriter.writeBoolean(out, 11, this.isLive);
            ParcelWriter.writeBoolean(out, 12, this.isMasked);
            ParcelWriter.writeBoolean(out, 13, this.isFrontal);
            ParcelWriter.writeBoolean(out, 14, this.hasMark);
            ParcelWriter.writeBoolean(out, 15, this.isBlocked);
            ParcelWriter.finishHeader(out, start);
        }

        /**
         * Used by the outer constructor to rebuild field 1.
         */
        public static final Parcelable.Creator<Face> CREATOR = new Parcelable.Creator<Face>() {
            @Override
            public Face createFromParcel(Parcel in) {
                return new Face(in);
            }

            @Override
            public Face[] newArray(int size) {
                return new Face[size];
            }
        };
    }

    /**
     * These stay null when ids 1, 2 or 5 are absent from the parcel, so callers must check them
     * before use.
     */
    public Face mFace;
    public Search mSearch;
    public String mIconUrl;
    public int mTrackID;
    public Error mError;
    public int mTrackState;

    @Override
    public String toString() {
        // Face does not override toString, so mFace prints in the default Object form of class
        // name and hash, unlike Search and Error.
        return "TrackObj{" +
                "mFace=" + mFace +
                ", mSearch=" + mSearch +
                ", mIconUrl='" + mIconUrl + '\'' +
                ", mTrackID=" + mTrackID +
                ", mError=" + mError +
                ", mTrackState=" + mTrackState +
                '}';
    }

    protected TrackObj(Parcel in) {
        // Fields 1, 2 and 5 are handed to readParcelable with the nested CREATOR, whose
        // constructor does its own header loop and end check before this loop continues.
        int end = ParcelReader.readObjectHeader(in);
        Face face = null;
        Search search = null;
        String iconUrl = null;
        Error error = null;
        // An int id and state default to 0 when ids 4 or 6 are missing, so 0 cannot be told apart
        // from an absent field.
        int trackID = 0;
        int trackState = 0;

        while (in.dataPosition() < end) {
            int field = ParcelReader.readFieldHeader(in);
            int fieldNumber = ParcelReader.getFieldId(field);
            switch (fieldNumber) {
                case 1: {
                    face = ParcelReader.readParcelable(in, field, Face.CREATOR);
                }
                break;
                case 2: {
                    search = ParcelReader.readParcelable(in, field, Search.CREATOR);
                }
                break;
                case 3: {
                    iconUrl = ParcelReader.readString(in, field);
                }
                break;
                case 4: {
                    trackID = ParcelReader.readInt(in, field);
                }
                break;
                case 5: {
                    error = ParcelReader.readParcelable(in, field, Error.CREATOR);
                }
                break;
                case 6: {
                    trackState = ParcelReader.readInt(in, field);
                }
                break;
                default: {
                    ParcelReader.skipUnknownField(in, field);
                }
                break;
            }
        }
        if (in.dataPosition() != end) {
            throw new ParcelReader.ParcelReadException(end, in);
        }

        mFace = face;
        mSearch = search;
        mIconUrl = iconUrl;
        mTrackID = trackID;
        mError = error;
        mTrackState = trackState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = ParcelWriter.beginHeader(out);
        // flags is passed on to the nested writers, although the nested writeToParcel methods
        // shown here don't read it.
        ParcelWriter.writeParcelable(out, 1, mFace, flags);
        ParcelWriter.writeParcelable(out, 2, mSearch, flags);
        ParcelWriter.writeString(out, 3, mIconUrl);
        ParcelWriter.writeInt(out, 4, mTrackID);
        ParcelWriter.writeParcelable(out, 5, mError, flags);
        ParcelWriter.writeInt(out, 6, mTrackState);
        ParcelWriter.finishHeader(out, start);
    }

    /**
     * The Parcelable machinery looks up this static field by name to rebuild a TrackObj, so it
     * must stay public, static and final.
     */
    public static final Parcelable.Creator<TrackObj> CREATOR = new Parcelable.Creator<TrackObj>() {
        @Override
        public TrackObj createFromParcel(Parcel in) {
            return new TrackObj(in);
        }

        @Override
        public TrackObj[] newArray(int size) {
            return new TrackObj[size];
        }
    };
}
