/*
 * Carries an animation kind and a duration through a Parcel as an immutable value. writeToParcel
 * puts both fields inside one header under ids 1 and 2. The Parcel constructor, reached through
 * CREATOR, reads ids back until the header's end position, skips ids it does not handle and keeps
 * defaults for absent ones. typeToString supplies the names that toString prints.
 */
package com.dorsazo.player.client.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import parcel.ParcelEntity;
import ashy.earl.ipc.ParcelWriter;
import ashy.earl.ipc.ParcelReader;

@Keep
public class AnimationInfo implements ParcelEntity {
    public static final int TYPE_ALPHA = 1;
    public static final int TYPE_SLIDE_CENTER_TO_RIGHT = 2;
    public static final int TYPE_SLIDE_CENTER_TO_LEFT = 3;
    public static final int TYPE_PUSH_BOTTOM_TO_TOP = 4;
    public static final int TYPE_PUSH_TOP_TO_BOTTOM = 5;

    public final int type;
    public final long duration;

    /**
     * Maps a type constant to a readable name; any other value falls to the default branch, so
     * typeToString(7) yields "unknow-7".
     */
    public static String typeToString(int type) {
        switch (type) {
            case TYPE_ALPHA:
                return "alpha";
            case TYPE_SLIDE_CENTER_TO_RIGHT:
                return "slide-center-to-right";
            case TYPE_SLIDE_CENTER_TO_LEFT:
                return "slide-center-to-left";
            case TYPE_PUSH_BOTTOM_TO_TOP:
                return "push-bottom-to-top";
            case TYPE_PUSH_TOP_TO_BOTTOM:
                return "push-top-to-bottom";
            default:
                return "unknow-" + type;
        }
    }

    public AnimationInfo(int type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "AnimationInfo{" +
                "type=" + typeToString(type) +
                ", duration=" + duration +
                '}';
    }

    /**
     * Ids 1 and 2 must match the cases in the Parcel constructor; the value from beginHeader is
     * handed back to finishHeader to close that same header.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        int saved = ParcelWriter.beginHeader(out);
        ParcelWriter.writeInt(out, 1, type);
        ParcelWriter.writeLong(out, 2, duration);
        ParcelWriter.finishHeader(out, saved);
    }

    public static final Parcelable.Creator<AnimationInfo> CREATOR = new Parcelable.Creator<AnimationInfo>() {
        @Override
        public AnimationInfo createFromParcel(Parcel in) {
            return new AnimationInfo(in);
        }

        @Override
        public AnimationInfo[] newArray(int size) {
            return new AnimationInfo[size];
        }
    };

    protected AnimationInfo(Parcel in) {
        int pos = ParcelReader.readObjectHeader(in);
        // Defaults apply when an id never appears: a parcel holding only id 2 with 300 builds type
        // TYPE_ALPHA and duration 300. Locals hold the values so a repeated id just overwrites,
        // and the final fields are set once, after the check.
        int type = TYPE_ALPHA;
        long duration = 0;
        while (in.dataPosition() < pos) {
            int tag = ParcelReader.readFieldHeader(in);
            switch (ParcelReader.getFieldId(tag)) {
                case 1:
                    type = ParcelReader.readInt(in, tag);
                    break;
                case 2:
                    duration = ParcelReader.readLong(in, tag);
                    break;
                default:
                    ParcelReader.skipField(in, tag);
                    break;
            }
        }
        // The loop only exits at or past pos, so this catches reads that ran past the object's end
        // and throws instead of assigning.
        if (in.dataPosition() != pos) {
            throw new ParcelReader.ReflectorException(pos, in);
        } else {
            this.type = type;
            this.duration = duration;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
