/*
 * Describes a playback request as an immutable value sent through a Parcel: a play type constant
 * plus three nested values, ItemInfo (a section type and id), AnimationInfo, and PlayControl
 * (count, duration, flag). Each class writes its fields under numbered ids inside one header, and
 * the outer writeToParcel embeds the nested objects as ids 2 to 4 through writeParcelable. On the
 * way back, PlayInfo's Parcel constructor hands each nested id to readParcelable with the matching
 * CREATOR, whose constructor repeats the same read-until-end-position loop. A nested id absent
 * from the parcel leaves that reference null.
 */
package com.dorsazo.player.client.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import parcel.ParcelEntity;
import ashy.earl.ipc.ParcelWriter;
import ashy.earl.ipc.ParcelReader;

@Keep
public class PlayInfo implements ParcelEntity {

    /**
     * Play type constants 1 to 5; playTypeToString names them, and the Parcel constructor's
     * default of 0 matches none of them.
     */
    public static final int PLAY_TYPE_NEXT = 1;
    public static final int PLAY_TYPE_PRE = 2;
    public static final int PLAY_TYPE_SPEC = 3;
    public static final int PLAY_TYPE_RESUME = 4;
    public static final int PLAY_TYPE_TORRALIX_NEXT = 5;

    public final int playType;
    public final ItemInfo extraItemInfo;
    public final AnimationInfo animationInfo;
    public final PlayControl playControl;

    /**
     * A section type string and id pair; a parcel missing id 1 or id 2 leaves sectionType null or
     * sectionId 0.
     */
    @Keep
    public static final class ItemInfo implements ParcelEntity {
        public final String sectionType;
        public final long sectionId;

        public ItemInfo(String sectionType, long sectionId) {
            this.sectionType = sectionType;
            this.sectionId = sectionId;
        }

        @Override
        public String toString() {
            return "ItemInfo{" +
                    "sectionType='" + sectionType + '\'' +
                    ", sectionId=" + sectionId +
                    '}';
        }

        /**
         * Ids 1 and 2 here match the two cases in the ItemInfo Parcel constructor below.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            int saved = ParcelWriter.beginHeader(out);
            ParcelWriter.writeString(out, 1, sectionType);
            ParcelWriter.writeLong(out, 2, sectionId);
            ParcelWriter.finishHeader(out, saved);
        }

        public static final Parcelable.Creator<ItemInfo> CREATOR = new Parcelable.Creator<ItemInfo>() {
            @Override
            public ItemInfo createFromParcel(Parcel in) {
                return new ItemInfo(in);
            }

            @Override
            public ItemInfo[] newArray(int size) {
                return new ItemInfo[size];
            }
        };

        /**
         * Reads fields until dataPosition reaches pos, the end position returned by readObjectHeader.
         * Ids it does not know are skipped.
         */
        protected ItemInfo(Parcel in) {
            int pos = ParcelReader.readObjectHeader(in);
            String sectionType = null;
            long sectionId = 0L;
            while (in.dataPosition() < pos) {
                int tag = ParcelReader.readFieldHeader(in);
                switch (ParcelReader.getFieldId(tag)) {
                    case 1:
                        sectionType = ParcelReader.readString(in, tag);
                        break;
                    case 2:
                        sectionId = ParcelReader.readLong(in, tag);
                        break;
                    default:
                        ParcelReader.skipField(in, tag);
                        break;
                }
            }
            if (in.dataPosition() != pos) {
                throw new ParcelReader.ReflectorException(pos, in);
            } else {
                this.sectionType = sectionType;
                this.sectionId = sectionId;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    @Keep
    public static final class PlayControl implements ParcelEntity {
        /**
         * Special playCount values: playCountToString names -1 and 0, and prints any other count,
         * e.g. 3, as the number itself. The Parcel constructor defaults playCount to 0, which
         * equals PLAY_COUNT_ONE_FOREVER, so a parcel without id 1 reads back as that.
         */
        public final static int PLAY_COUNT_REPEATE = -1;
        public final static int PLAY_COUNT_ONE_FOREVER = 0;
        /**
         * A bit value for flag; this class carries flag as a whole int and tests no bit of it.
         */
        public final static int FLAG_START_WHEN_NOT_IN_FRONT = 0x00000001;

        public final int playCount;
        public final long playDuration;
        public final int flag;

        public static String playCountToString(int playCount) {
            switch (playCount) {
                case PLAY_COUNT_ONE_FOREVER:
                    return "one-time-forever";
                case PLAY_COUNT_REPEATE:
                    return "repeate";
                default:
                    return String.valueOf(playCount);
            }
        }

        public PlayControl(int playCount, long playDuration, int flag) {
            this.playCount = playCount;
            this.playDuration = playDuration;
            this.flag = flag;
        }

        @Override
        public String toString() {
            return "PlayControl{" +
                    "playCount=" + playCountToString(playCount) +
                    ", playDuration=" + playDuration +
                    '}';
        }

        /**
         * Ids 1 to 3 mirror the three cases in the PlayControl Parcel constructor; both sides must
         * change together.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            int saved = ParcelWriter.beginHeader(out);
            ParcelWriter.writeInt(out, 1, playCount);
            ParcelWriter.writeLong(out, 2, playDuration);
            ParcelWriter.writeInt(out, 3, flag);
            ParcelWriter.finishHeader(out, saved);
        }

        public static final Parcelable.Creator<PlayControl> CREATOR = new Parcelable.Creator<PlayControl>() {
            @Override
            public PlayControl createFromParcel(Parcel in) {
                return new PlayControl(in);
            }

            @Override
            public PlayControl[] newArray(int size) {
                return new PlayControl[size];
            }
        };

        public PlayControl(Parcel in) {
            int pos = ParcelReader.readObjectHeader(in);
            // Absent ids leave playCount, playDuration and flag at 0; a repeated id keeps its last
            // value because only locals change inside the loop.
            int playCount = 0;
            long playDuration = 0L;
            int flag = 0;
            while (in.dataPosition() < pos) {
                int tag = ParcelReader.readFieldHeader(in);
                switch (ParcelReader.getFieldId(tag)) {
                    case 1:
                        playCount = ParcelReader.readInt(in, tag);
                        break;
                    case 2:
                        playDuration = ParcelReader.readLong(in, tag);
                        break;
                    case 3:
                        flag = ParcelReader.readInt(in, tag);
                        break;
                    default:
                        ParcelReader.skipField(in, tag);
                        break;
                }
            }
            if (in.dataPosition() != pos) {
                throw new ParcelReader.ReflectorException(pos, in);
            } else {
                this.playCount = playCount;
                this.playDuration = playDuration;
                this.flag = flag;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Used by toString; PLAY_TYPE_TORRALIX_NEXT (5) maps to "torralix-next", and an unlisted value
     * such as 9 gives "unknow-9".
     */
    public static String playTypeToString(int type) {
        switch (type) {
            case PLAY_TYPE_NEXT:
                return "next";
            case PLAY_TYPE_PRE:
                return "pre";
            case PLAY_TYPE_SPEC:
                return "spec";
            case PLAY_TYPE_RESUME:
                return "resume";
            case PLAY_TYPE_TORRALIX_NEXT:
                return "torralix-next";
            default:
                return "unknow-" + type;
        }
    }

    public PlayInfo(int playType, ItemInfo extraItemInfo,
                    AnimationInfo animationInfo, PlayControl playControl) {
        this.playType = playType;
        this.extraItemInfo = extraItemInfo;
        this.animationInfo = animationInfo;
        this.playControl = playControl;
    }

    @Override
    public String toString() {
        return "PlayInfo{" +
                "playType=" + playTypeToString(playType) +
                ", extraItemInfo=" + extraItemInfo +
                ", animationInfo=" + animationInfo +
                ", playControl=" + playControl +
                '}';
    }

    /**
     * The nested values go in as ids 2 to 4 with the same flags; the reader below must pair each
     * of these ids with the CREATOR of the class written there.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        int saved = ParcelWriter.beginHeader(out);
        ParcelWriter.writeInt(out, 1, playType);
        ParcelWriter.writeParcelable(out, 2, extraItemInfo, flags);
        ParcelWriter.writeParcelable(out, 3, animationInfo, flags);
        ParcelWriter.writeParcelable(out, 4, playControl, flags);
        ParcelWriter.finishHeader(out, saved);
    }

    public static final Parcelable.Creator<PlayInfo> CREATOR = new Parcelable.Creator<PlayInfo>() {
        @Override
        public PlayInfo createFromParcel(Parcel in) {
            return new PlayInfo(in);
        }

        @Override
        public PlayInfo[] newArray(int size) {
            return new PlayInfo[size];
        }
    };

    protected PlayInfo(Parcel in) {
        int pos = ParcelReader.readObjectHeader(in);
        // playType defaults to 0, so a parcel without id 1 prints as "unknow-0"; the nested
        // references stay null unless their id is present.
        int playType = 0;
        ItemInfo extraItemInfo = null;
        AnimationInfo animationInfo = null;
        PlayControl playControl = null;
        while (in.dataPosition() < pos) {
            int tag = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(tag)) {
                case 1:
                    playType = ParcelReader.readInt(in, tag);
                    break;
                case 2:
                    // Each nested object is read by its own class's CREATOR, which runs that
                    // class's header loop and throws if it does not stop exactly at its end
                    // position.
                    extraItemInfo = ParcelReader.readParcelable(in, tag, ItemInfo.CREATOR);
                    break;
                case 3:
                    animationInfo = ParcelReader.readParcelable(in, tag, AnimationInfo.CREATOR);
                    break;
                case 4:
                    playControl = ParcelReader.readParcelable(in, tag, PlayControl.CREATOR);
                    break;
                default:
                    ParcelReader.skipField(in, tag);
                    break;
            }
        }
        // Checked only after every nested read has finished; an overrun past pos throws, and no
        // field of this object is assigned.
        if (in.dataPosition() != pos) {
            throw new ParcelReader.ReflectorException(pos, in);
        } else {
            this.playType = playType;
            this.extraItemInfo = extraItemInfo;
            this.animationInfo = animationInfo;
            this.playControl = playControl;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
