/*
 * Carries one tracked face's detection result between processes as a Parcelable: a FaceResult
 * holds a track id, an engine mode and up to six optional sub-results, each a nested ParcelEntity
 * flattened inside the parent's record. Every type writes a tagged record through ParcelWriter,
 * calling beginObject, then writing one numbered field per member, then calling endObject. Each
 * type reads the record back in a constructor that loops over field headers until the parcel
 * position reaches the end value returned by readObjectHeader. Unknown field ids are skipped and
 * absent ones keep local defaults, so writer and reader only need to agree on the id of each
 * member. Nested members are read by handing their CREATOR to ParcelReader, so a FaceResult record
 * contains the records of FaceRect, Point2D and the rest inline.
 */
package com.dorsazo.face.client.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import parcel.ParcelEntity;
import ashy.earl.ipc.ParcelReader;
import ashy.earl.ipc.ParcelWriter;

/**
 * Top-level result for one face; its fields are public and mutable, like those of FaceRect,
 * GoogleFaceInfo and Landmark, while the other nested types make theirs final.
 */
public class FaceResult implements ParcelEntity {
    public int trackId;  /** face track id*/
    public int engineMode; /** support face engine mode*/
    public FaceRect rect; /*face rect*/
    public FaceAttribute attribute; /*face attribute*/
    public VipAuthInfo vipAuth;  /*vip face info*/
    public StFaceInfo stObj;  /*for ST Face Points*/
    public GoogleFaceInfo googleObj;  /*for Google Face Info*/
    public KangShiInfo kangShiObj;  /*for KangShi Face Info*/

    /**
     * Reads the record that writeToParcel produced. Each member is collected in a local and copied
     * to its field only after the whole record has been consumed and its end checked, so a
     * ReadException produces no object. A field id repeated in the record overwrites the earlier
     * value, so the last occurrence wins.
     */
    protected FaceResult(Parcel in) {
        // The returned value is compared against dataPosition, so it acts as the absolute parcel
        // position where this record ends, not as a count of bytes still to read.
        int size=ParcelReader.readObjectHeader(in);
        // Defaults for fields the sender omitted: 0 for both ints and null for every sub-result,
        // so a receiver must null-check each nested object before using it.
        int trackId = 0;
        int engineMode = 0;
        FaceRect rect = null;
        FaceAttribute attribute = null;
        VipAuthInfo vipAuth = null;
        StFaceInfo stObj = null;
        GoogleFaceInfo googleObj = null;
        KangShiInfo  kangShiObj = null;
        // Fields may arrive in any order; each pass consumes exactly one header and its payload,
        // moving dataPosition toward size.
        while (in.dataPosition() < size) {
            int header=ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(header)) {
                case 1:trackId=ParcelReader.readInt(in, header);continue;
                case 2:engineMode=ParcelReader.readInt(in, header);continue;
                // Nested records are parsed by giving the nested type's CREATOR to ParcelReader,
                // which runs that type's own constructor on the same parcel; the inner record
                // therefore has to end inside this one.
                case 3:rect=ParcelReader.readParcelable(in, header, FaceRect.CREATOR);continue;
                case 4:attribute=ParcelReader.readParcelable(in, header, FaceAttribute.CREATOR);continue;
                case 5:vipAuth=ParcelReader.readParcelable(in, header, VipAuthInfo.CREATOR);continue;
                case 6:stObj=ParcelReader.readParcelable(in, header, StFaceInfo.CREATOR);continue;
                case 7:googleObj=ParcelReader.readParcelable(in, header, GoogleFaceInfo.CREATOR);continue;
                case 8:kangShiObj=ParcelReader.readParcelable(in, header, KangShiInfo.CREATOR);continue;
                // An id with no case here is skipped using its header, so a writer can add members
                // under new ids and this reader still parses the rest of the record.
                default:ParcelReader.skipField(in,header);continue;
            }
        }
        // Ending with the position past size means the last field ran beyond this record's end;
        // throwing here stops the parent's parser from continuing at a misaligned position.
        if (in.dataPosition() != size) {
            throw new ParcelReader.ReadException(size, in);
        }
        this.trackId =trackId;
        this.engineMode=engineMode;
        this.rect=rect;
        this.attribute=attribute;
        this.vipAuth=vipAuth;
        this.stObj=stObj;
        this.googleObj=googleObj;
        this.kangShiObj=kangShiObj;
    }

    /**
     * Compares trackId, engineMode and each nested reference, treating two nulls as equal. Among
     * the nested types, only FaceRect overrides equals in this file, so the other sub-results
     * match only when both sides hold the same instance or both are null.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null || this.getClass() != obj.getClass()) return false;
        FaceResult mFace = (FaceResult)obj;
        if (this.trackId != mFace.trackId) return false;
        if (this.engineMode != mFace.engineMode) return false;
        // Same test for each reference: if this side is non-null, delegate to its equals;
        // otherwise the other side must be null too. A null on one side only fails.
        if ((this.rect != null) ? !this.rect.equals(mFace.rect): (mFace.rect != null)) return false;
        if ((this.attribute != null) ? !this.attribute.equals(mFace.attribute): (mFace.attribute != null)) return false;
        if ((this.vipAuth != null) ? !this.vipAuth.equals(mFace.vipAuth): (mFace.vipAuth != null)) return false;
        if ((this.stObj != null) ? !this.stObj.equals(mFace.stObj): (mFace.stObj != null)) return false;
        if ((this.googleObj != null) ? !this.googleObj.equals(mFace.googleObj): (mFace.googleObj != null)) return false;
        if ((this.kangShiObj != null) ? !this.kangShiObj.equals(mFace.kangShiObj): (mFace.kangShiObj != null)) return false;
        return true;
    }
    /**
     * Folds members with the multiplier 31, using 0 for a null reference. engineMode is left out,
     * which still keeps equal objects hashing equally because equals checks it in addition. With
     * trackId 5 and every reference null, the running value is 155, 4805, 148955, 4617605,
     * 143145755, and the last step overflows and wraps in int arithmetic.
     */
    @Override
    public int hashCode() {
        int result = this.trackId;
        result = 31 * result + ((this.rect != null) ? this.rect.hashCode(): 0);
        result = 31 * result + ((this.attribute != null) ? this.attribute.hashCode():0);
        result = 31 * result + ((this.vipAuth != null) ? this.vipAuth.hashCode():0);
        result = 31 * result + ((this.stObj != null) ? this.stObj.hashCode():0);
        result = 31 * result + ((this.googleObj != null) ? this.googleObj.hashCode():0);
        result = 31 * result + ((this.kangShiObj != null) ? this.kangShiObj.hashCode():0);
        return result;
    }
    /**
     * Log text with fixed labels that do not follow the field names. Each sub-result prints
     * through its own toString, which for VipAuthInfo, StFaceInfo and KangShiInfo is the default
     * class name and hash form.
     */
    @Override
    public String toString() {
        return "MFace{mTackID=" + trackId+
                ", mEngineMode="+engineMode+
                ", mRect=" + rect +
                ", mAttribute=" + attribute +
                ", mVipAuth=" + vipAuth +
                ", mStObj=" + stObj+
                ", mGoogleObj=" + googleObj+
                ", mKangShiObj=" + kangShiObj +
                "}";
    }
    /**
     * Writes members under ids 1 to 8, and those ids must match the cases in the reading
     * constructor. Renumbering only one side puts values into the wrong members or sends them to
     * skipField. endObject takes the value beginObject returned, so the two calls must enclose
     * exactly this object's fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int size=ParcelWriter.beginObject(dest);
        ParcelWriter.writeInt(dest, 1, trackId);
        ParcelWriter.writeInt(dest, 2,engineMode);
        // The caller's flags are passed down, so nested records are written with the same
        // Parcelable flags as the parent.
        ParcelWriter.writeParcelable(dest, 3, rect, flags);
        ParcelWriter.writeParcelable(dest, 4, attribute, flags);
        ParcelWriter.writeParcelable(dest, 5, vipAuth, flags);
        ParcelWriter.writeParcelable(dest, 6, stObj, flags);
        ParcelWriter.writeParcelable(dest, 7, googleObj, flags);
        ParcelWriter.writeParcelable(dest, 8, kangShiObj, flags);
        ParcelWriter.endObject(dest, size);
    }

    /**
     * Returning 0 declares that the flattened contents hold no file descriptors, the only bit
     * Parcelable defines for this mask.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable entry point used to rebuild a FaceResult from a parcel; createFromParcel
     * delegates to the protected constructor, which must read exactly the record writeToParcel
     * wrote.
     */
    public static final Parcelable.Creator<FaceResult> CREATOR = new Parcelable.Creator<FaceResult>() {
        @Override
        public FaceResult createFromParcel(Parcel source) {
            return new FaceResult(source);
        }

        @Override
        public FaceResult[] newArray(int size) {
            return new FaceResult[size];
        }
    };
    /**
     * Face bounding box in integer coordinates; it is the only nested type here with value
     * equality and a hash, so two rects with the same four edges are equal.
     */
    public static class FaceRect implements ParcelEntity {
        public int left;  /*left point x*/
        public int top; /*top point y*/
        public int right; /*right point x*/
        public int bottom;  /*bottom point y*/
        /**
         * Same tagged-record reading as FaceResult; edges missing from the record stay 0, so an
         * empty record yields Rect(0, 0 - 0, 0).
         */
        protected FaceRect(Parcel in) {
            int size=ParcelReader.readObjectHeader(in);
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            while (in.dataPosition() < size) {
                int header=ParcelReader.readFieldHeader(in);
                switch (ParcelReader.getFieldId(header)) {
                    case 1:left=ParcelReader.readInt(in, header);continue;
                    case 2:top=ParcelReader.readInt(in, header);continue;
                    case 3:right=ParcelReader.readInt(in, header);continue;
                    case 4:bottom=ParcelReader.readInt(in, header);continue;
                    default:ParcelReader.skipField(in,header);continue;
                }
            }
            if (in.dataPosition() != size) {
                throw new ParcelReader.ReadException(size, in);
            }
            this.left =left;
            this.top =top;
            this.right=right;
            this.bottom=bottom;
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj) return true;
            if(obj == null || this.getClass() != obj.getClass()) return false;
            FaceRect mRect = (FaceRect)obj;
            // Value equality on all four edges in their own positions, so Rect(1, 2 - 3, 4) and
            // Rect(3, 4 - 1, 2) differ.
            return this.left==mRect.left && this.top==mRect.top && this.right==mRect.right && this.bottom==mRect.bottom;
        }

        /**
         * Example: left 1, top 2, right 3, bottom 4 gives 1, then 31*1+2=33, then 31*33+3=1026,
         * then 31*1026+4=31810.
         */
        @Override
        public int hashCode() {
            int result = this.left;
            result = 31 * result + this.top;
            result = 31 * result + this.right;
            result = 31 * result + this.bottom;
            return result;
        }
        @Override
        public String toString() {
            // Prints as Rect(left, top - right, bottom), for example Rect(1, 2 - 3, 4); 32 is only
            // the builder's starting capacity.
            StringBuilder sb = (new StringBuilder(32))
                    .append("Rect(")
                    .append(left).append(", ")
                    .append(top).append(" - ")
                    .append(right).append(", ")
                    .append(bottom).append(")");
            return sb.toString();
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Ids 1 to 4 here are the ids the constructor maps to left, top, right and bottom.
            int size=ParcelWriter.beginObject(dest);
            ParcelWriter.writeInt(dest, 1, left);
            ParcelWriter.writeInt(dest, 2, top);
            ParcelWriter.writeInt(dest, 3, right);
            ParcelWriter.writeInt(dest, 4, bottom);
            ParcelWriter.endObject(dest, size);
        }
        @Override
        public int describeContents() {
            return 0;
        }
        public static final Parcelable.Creator<FaceRect> CREATOR = new Parcelable.Creator<FaceRect>() {
            @Override
            public FaceRect createFromParcel(Parcel source) {
                return new FaceRect(source);
            }

            @Override
            public FaceRect[] newArray(int size) {
                return new FaceRect[size];
            }
        };
    }
    /**
     * Per-face attributes; every field is final, so a parsed instance cannot be changed, only
     * replaced with a newly read one.
     */
    public static class FaceAttribute implements ParcelEntity {
        public final String gender;  /*face gender*/
        public final int beauty; /*beauty level*/
        public final int age;  /*face age*/
        public final boolean glasses;  /*face glasses*/
        public final boolean mask;  /*face mask*/
        public final boolean eyeOpen;  /*face eye open*/
        public final boolean beard;  /*face beard*/
        public final boolean smile;  /*face smile*/
        public final int smileValue;  /*face smile value*/
        public final boolean mouthOpen;  /*mouth open*/
        public final String emotionType;  /*face emotion type*/
        /**
         * Same reading loop as the other types; booleans default to false and strings to null when
         * their ids are absent.
         */
        protected FaceAttribute(Parcel in) {
            int size=ParcelReader.readObjectHeader(in);
            String gender = null;
            int beauty = 0;
            int age = 0;
            boolean glasses = false;
            boolean mask = false;
            boolean eyeOpen = false;
            boolean beard = false;
            boolean smile = false;
            // When id 9 is absent, smileValue reads as -1 here, while every other numeric member
            // in this file falls back to 0.
            int smileValue = -1;
            boolean mouthOpen=false;
            String emotionType=null;
            while (in.dataPosition() < size) {
                int header=ParcelReader.readFieldHeader(in);
                switch (ParcelReader.getFieldId(header)) {
                    case 1:gender=ParcelReader.readString(in, header);continue;
                    case 2:beauty=ParcelReader.readInt(in, header);continue;
                    case 3:age=ParcelReader.readInt(in, header);continue;
                    case 4:glasses=ParcelReader.readBoolean(in, header);continue;
                    case 5:mask=ParcelReader.readBoolean(in, header);continue;
                    case 6:eyeOpen=ParcelReader.readBoolean(in, header);continue;
                    case 7:beard=ParcelReader.readBoolean(in, header);continue;
                    case 8:smile=ParcelReader.readBoolean(in, header);continue;
                    case 9:smileValue=ParcelReader.readInt(in, header);continue;
                    case 10:mouthOpen=ParcelReader.readBoolean(in, header);continue;
                    case 11:emotionType=ParcelReader.readString(in, header);continue;
                    default:ParcelReader.skipField(in,header);continue;
                }
            }
            if (in.dataPosition() != size) {
                throw new ParcelReader.ReadException(size, in);
            }
            this.gender =gender;
            this.beauty =beauty;
            this.age =age;
            this.glasses=glasses;
            this.mask=mask;
            this.eyeOpen=eyeOpen;
            this.beard=beard;
            this.smile=smile;
            this.smileValue=smileValue;
            this.mouthOpen=mouthOpen;
            this.emotionType=emotionType;
        }
        @Override
        public String toString() {
            // Both strings are printed inside single quotes, so a null gender appears as 'null'.
            return "Attribute{gender=\'" + gender +
                    "\', beauty=" + beauty +
                    ", age=" + age +
                    ", glasses=" + glasses +
                    ", mask=" + mask +
                    ", eyeOpen=" + eyeOpen +
                    ", beard=" + beard +
                    ", smile=" + smile +
                    ", smileValue=" + smileValue +
                    ", mouthOpen=" + mouthOpen +
                    ", emotionType='" + emotionType + '\'' +
                    '}';
        }

        /**
         * Ids 1 to 11 map one-to-one to the reading switch. A new attribute needs an id that
         * neither side uses yet, added to both this method and the switch.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            int size=ParcelWriter.beginObject(dest);
            ParcelWriter.writeString(dest, 1, gender);
            ParcelWriter.writeInt(dest, 2, beauty);
            ParcelWriter.writeInt(dest, 3, age);
            ParcelWriter.writeBoolean(dest, 4, glasses);
            ParcelWriter.writeBoolean(dest, 5, mask);
            ParcelWriter.writeBoolean(dest, 6, eyeOpen);
            ParcelWriter.writeBoolean(dest, 7, beard);
            ParcelWriter.writeBoolean(dest, 8, smile);
            ParcelWriter.writeInt(dest, 9, smileValue);
            ParcelWriter.writeBoolean(dest, 10, mouthOpen);
            ParcelWriter.writeString(dest, 11, emotionType);
            ParcelWriter.endObject(dest, size);
        }
        @Override
        public int describeContents() {
            return 0;
        }
        /**
         * Rebuilds a FaceAttribute through the protected constructor; ParcelReader uses it when
         * reading field 4 of FaceResult.
         */
        public static final Parcelable.Creator<FaceAttribute> CREATOR = new Parcelable.Creator<FaceAttribute>() {
            @Override
            public FaceAttribute createFromParcel(Parcel source) {
                return new FaceAttribute(source);
            }

            @Override
            public FaceAttribute[] newArray(int size) {
                return new FaceAttribute[size];
            }
        };
    }
    /**
     * Authentication details for a face: two strings and a confidence value, all final. It defines
     * no equals, hashCode or toString of its own.
     */
    public static class VipAuthInfo implements ParcelEntity{
        public final String authCode;
        public final String authToken;
        public final double confidence;
        protected VipAuthInfo(Parcel in) {
            int size=ParcelReader.readObjectHeader(in);
            String authCode = null;
            String authToken = null;
            // Absent confidence reads as 0.0, and absent strings as null.
            double confidence = 0.0;
            while (in.dataPosition() < size) {
                int header=ParcelReader.readFieldHeader(in);
                switch (ParcelReader.getFieldId(header)) {
                    case 1:authCode=ParcelReader.readString(in, header);continue;
                    case 2:authToken=ParcelReader.readString(in, header);continue;
                    case 3:confidence=ParcelReader.readDouble(in, header);continue;
                    default:ParcelReader.skipField(in,header);continue;
                }
            }
            if (in.dataPosition() != size) {
                throw new ParcelReader.ReadException(size, in);
            }
            this.authCode =authCode;
            this.authToken =authToken;
            this.confidence=confidence;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            int size=ParcelWriter.beginObject(dest);
            ParcelWriter.writeString(dest, 1, authCode);
            ParcelWriter.writeString(dest, 2, authToken);
            ParcelWriter.writeDouble(dest, 3, confidence);
            ParcelWriter.endObject(dest, size);
        }
        @Override
        public int describeContents() {
            return 0;
        }
        public static final Parcelable.Creator<VipAuthInfo> CREATOR = new Parcelable.Creator<VipAuthInfo>() {
            @Override
            public VipAuthInfo createFromParcel(Parcel source) {
                return new VipAuthInfo(source);
            }
            @Override
            public VipAuthInfo[] newArray(int size) {
                return new VipAuthInfo[size];
            }
        };
    }
    /**
     * A point list plus five float scores. faceList is a raw ArrayList, so the compiler does not
     * check its element type; the reader decodes every element with Point2D.CREATOR.
     */
    public static class StFaceInfo implements ParcelEntity{
        public final ArrayList faceList; //face points
        public final float scoreA;
        public final float scoreB;
        public final float scoreC;
        public final float scoreD;
        public final float scoreE;
        protected StFaceInfo(Parcel in) {
            int size=ParcelReader.readObjectHeader(in);
            // Stays null when id 1 is missing, rather than becoming an empty list.
            ArrayList faceList = null;
            float scoreA = 0;
            float scoreB = 0;
            float scoreC = 0;
            float scoreD = 0;
            float scoreE = 0;
            while (in.dataPosition() < size) {
                int header=ParcelReader.readFieldHeader(in);
                switch (ParcelReader.getFieldId(header)) {
                    case 1:faceList=ParcelReader.readTypedList(in, header, Point2D.CREATOR);continue;
                    case 2:scoreA=ParcelReader.readFloat(in, header);continue;
                    case 3:scoreB=ParcelReader.readFloat(in, header);continue;
                    case 4:scoreC=ParcelReader.readFloat(in, header);continue;
                    case 5:scoreD=ParcelReader.readFloat(in, header);continue;
                    case 6:scoreE=ParcelReader.readFloat(in, header);continue;
                    default:ParcelReader.skipField(in,header);continue;
                }
            }
            if (in.dataPosition() != size) {
                throw new ParcelReader.ReadException(size, in);
            }
            this.faceList =faceList;
            this.scoreA=scoreA;
            this.scoreB=scoreB;
            this.scoreC=scoreC;
            this.scoreD=scoreD;
            this.scoreE=scoreE;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            int size=ParcelWriter.beginObject(dest);
            // The list goes under id 1 and is read back element by element as Point2D, so it has
            // to be written with Point2D elements to round-trip.
            ParcelWriter.writeTypedList(dest, 1, faceList, flags);
            ParcelWriter.writeFloat(dest, 2, scoreA);
            ParcelWriter.writeFloat(dest, 3, scoreB);
            ParcelWriter.writeFloat(dest, 4, scoreC);
            ParcelWriter.writeFloat(dest, 5, scoreD);
            ParcelWriter.writeFloat(dest, 6, scoreE);
            ParcelWriter.endObject(dest, size);
        }
        @Override
        public int describeContents() {
            return 0;
        }
        public static final Parcelable.Creator<StFaceInfo> CREATOR = new Parcelable.Creator<StFaceInfo>() {
            @Override
            public StFaceInfo createFromParcel(Parcel source) {
                return new StFaceInfo(source);
            }

            @Override
            public StFaceInfo[] newArray(int size) {
                return new StFaceInfo[size];
            }
        };
    }

    /**
     * Holds a center point, a landmark list and three probabilities, all mutable. landmarks is a
     * raw List whose elements the reader builds with Landmark.CREATOR.
     */
    public static class GoogleFaceInfo implements ParcelEntity {
        public Point2D center;
        public List landmarks;
        public float leftEyeOpenProbability;
        public float rightEyeOpenProbability;
        public float smilingProbability;
        protected GoogleFaceInfo(Parcel in) {
            int size=ParcelReader.readObjectHeader(in);
            Point2D center = null;
            List landmarks = null;
            float leftEyeOpenProbability = 0;
            float rightEyeOpenProbability = 0;
            float smilingProbability = 0;

            while (in.dataPosition() < size) {
                int header=ParcelReader.readFieldHeader(in);
                switch (ParcelReader.getFieldId(header)) {
                    // center, and each landmark's own point, are Point2D records nested one or two
                    // levels deep, all read through the same CREATOR-based recursion.
                    case 1:center=ParcelReader.readParcelable(in, header, Point2D.CREATOR);continue;
                    case 2:landmarks=ParcelReader.readTypedList(in, header, Landmark.CREATOR);continue;
                    case 3:leftEyeOpenProbability=ParcelReader.readFloat(in, header);continue;
                    case 4:rightEyeOpenProbability=ParcelReader.readFloat(in, header);continue;
                    case 5:smilingProbability=ParcelReader.readFloat(in, header);continue;
                    default:ParcelReader.skipField(in,header);continue;
                }
            }
            if (in.dataPosition() != size) {
                throw new ParcelReader.ReadException(size, in);
            }
            this.center =center;
            this.landmarks =landmarks;
            this.leftEyeOpenProbability=leftEyeOpenProbability;
            this.rightEyeOpenProbability=rightEyeOpenProbability;
            this.smilingProbability=smilingProbability;
        }
        /**
         * The landmark list prints through List.toString, which shows each Landmark in the default
         * Object form because Landmark has no toString here.
         */
        @Override
        public String toString() {
            return "GoogleObj{" + "mCenterPoint=" + center +
                    ", mLandmarks=" + landmarks +
                    ", mIsLeftEyeOpenProbability=" + leftEyeOpenProbability +
                    ", mIsRightEyeOpenProbability=" + rightEyeOpenProbability +
                    ", mIsSmilingProbability=" + smilingProbability +
                    '}';
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            int size=ParcelWriter.beginObject(dest);
            ParcelWriter.writeParcelable(dest, 1, center, flags);
            ParcelWriter.writeTypedList(dest, 2, landmarks, flags);
            ParcelWriter.writeFloat(dest, 3, leftEyeOpenProbability);
            ParcelWriter.writeFloat(dest, 4, rightEyeOpenProbability);
            ParcelWriter.writeFloat(dest, 5, smilingProbability);
            ParcelWriter.endObject(dest, size);
        }

        @Override
        public int describeContents() {
            return 0;
        }
        public static final Parcelable.Creator<GoogleFaceInfo> CREATOR = new Parcelable.Creator<GoogleFaceInfo>() {
            @Override
            public GoogleFaceInfo createFromParcel(Parcel source) {
                return new GoogleFaceInfo(source);
            }
            @Override
            public GoogleFaceInfo[] newArray(int size) {
                return new GoogleFaceInfo[size];
            }
        };
    }
    /**
     * Pairs a Point2D with an int type. point stays null and type stays 0 when the record omits
     * them.
     */
    public static class Landmark implements ParcelEntity {
        public Point2D point;
        public int type;

        protected Landmark(Parcel in) {
            int size=ParcelReader.readObjectHeader(in);
            Point2D point = null;
            int type = 0;
            while (in.dataPosition() < size) {
                int header=ParcelReader.readFieldHeader(in);
                switch (ParcelReader.getFieldId(header)) {
                    case 1:point=ParcelReader.readParcelable(in, header, Point2D.CREATOR);continue;
                    case 2:type=ParcelReader.readInt(in, header);continue;
                    default:ParcelReader.skipField(in,header);continue;
                }
            }
            if (in.dataPosition() != size) {
                throw new ParcelReader.ReadException(size, in);
            }
            this.point =point;
            this.type=type;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            int size=ParcelWriter.beginObject(dest);
            ParcelWriter.writeParcelable(dest, 1, point, flags);
            ParcelWriter.writeInt(dest, 2, type);
            ParcelWriter.endObject(dest, size);
        }

        @Override
        public int describeContents() {
            return 0;
        }
        public static final Parcelable.Creator<Landmark> CREATOR = new Parcelable.Creator<Landmark>() {
            @Override
            public Landmark createFromParcel(Parcel source) {
                return new Landmark(source);
            }

            @Override
            public Landmark[] newArray(int size) {
                return new Landmark[size];
            }
        };
    }

    /**
     * Immutable float coordinate pair, the leaf record inside StFaceInfo, GoogleFaceInfo and
     * Landmark. It has no equals, so two points compare by identity.
     */
    public static class Point2D implements ParcelEntity {
        public final float posX;
        public final float posY;

        /**
         * Both coordinates default to 0 when their ids are missing, so an empty record reads as
         * the origin.
         */
        protected Point2D(Parcel in) {
            int size=ParcelReader.readObjectHeader(in);
            float posX = 0;
            float posY = 0;
            while (in.dataPosition() < size) {
                int header=ParcelReader.readFieldHeader(in);
                switch (ParcelReader.getFieldId(header)) {
                    case 1:posX=ParcelReader.readFloat(in, header);continue;
                    case 2:posY=ParcelReader.readFloat(in, header);continue;
                    default:ParcelReader.skipField(in,header);continue;
                }
            }
            if (in.dataPosition() != size) {
                throw new ParcelReader.ReadException(size, in);
            }
            this.posX =posX;
            this.posY=posY;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            int size=ParcelWriter.beginObject(dest);
            ParcelWriter.writeFloat(dest, 1, posX);
            ParcelWriter.writeFloat(dest, 2, posY);
            ParcelWriter.endObject(dest, size);
        }
        @Override
        public int describeContents() {
            return 0;
        }
        public static final Parcelable.Creator<Point2D> CREATOR = new Parcelable.Creator<Point2D>() {
            @Override
            public Point2D createFromParcel(Parcel source) {
                return new Point2D(source);
            }

            @Override
            public Point2D[] newArray(int size) {
                return new Point2D[size];
            }
        };
    }

    /**
     * Wraps a single text string under id 1; any other id in its record is skipped.
     */
    public static class KangShiInfo implements ParcelEntity {
        public final String text;
        protected KangShiInfo(Parcel in) {
            int size=ParcelReader.readObjectHeader(in);
            String text = null;
            while (in.dataPosition() < size) {
                int header=ParcelReader.readFieldHeader(in);
                switch (ParcelReader.getFieldId(header)) {
                    case 1:text=ParcelReader.readString(in, header);continue;
                    default:ParcelReader.skipField(in,header);continue;
                }
            }
            // As in every type here, a record whose last field ends past its declared end is
            // rejected with ReadException rather than producing an object.
            if (in.dataPosition() != size) {
                throw new ParcelReader.ReadException(size, in);
            }
            // text stays null if the record had no id 1.
            this.text =text;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            int size=ParcelWriter.beginObject(dest);
            ParcelWriter.writeString(dest, 1, text);
            ParcelWriter.endObject(dest, size);
        }
        @Override
        public int describeContents() {
            return 0;
        }
        public static final Parcelable.Creator<KangShiInfo> CREATOR = new Parcelable.Creator<KangShiInfo>() {
            @Override
            public KangShiInfo createFromParcel(Parcel source) {
                return new KangShiInfo(source);
            }
            @Override
            public KangShiInfo[] newArray(int size) {
                return new KangShiInfo[size];
            }
        };
    }
}
