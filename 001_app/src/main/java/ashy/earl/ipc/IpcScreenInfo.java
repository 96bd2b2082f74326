/*
 * Holds a screen's settings and bind state as a Parcelable, so the object can be passed through
 * the IPC closures. It has only public fields and a no-argument constructor; callers fill the
 * fields directly. writeToParcel and the Parcel constructor list the ten fields in the same order,
 * and booleans travel as single bytes.
 */
package ashy.earl.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class IpcScreenInfo implements Parcelable {
    /**
     * These are the two string values used for bindState.
     */
    public static final String BIND_STATE_BIND = "bind";
    public static final String BIND_STATE_UNBIND = "unbind";
    public static final Creator<IpcScreenInfo> CREATOR = new Creator<IpcScreenInfo>() {
        public IpcScreenInfo createFromParcel(Parcel source) {
            return new IpcScreenInfo(source);
        }

        public IpcScreenInfo[] newArray(int size) {
            return new IpcScreenInfo[size];
        }
    };
    public boolean autoStart;
    public String bindState;
    public String did;
    public String env;
    public boolean horizontal;
    public String screenKey;
    public String screenName;
    public int runningLevel;
    public boolean supportRotate;
    public long userId;

    public IpcScreenInfo() {
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as byte 1 or 0. Any field that is added or reordered here must change
     * the same way in the Parcel constructor.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.screenKey);
        dest.writeByte(this.horizontal ? (byte) 1 : (byte) 0);
        dest.writeLong(this.userId);
        dest.writeString(this.bindState);
        dest.writeString(this.screenName);
        dest.writeByte(this.supportRotate ? (byte) 1 : (byte) 0);
        dest.writeString(this.env);
        dest.writeInt(this.runningLevel);
        dest.writeByte(this.autoStart ? (byte) 1 : (byte) 0);
        dest.writeString(this.did);
    }

    protected IpcScreenInfo(Parcel in) {
        this.screenKey = in.readString();
        // Any nonzero byte reads as true, matching the 1 written for true.
        this.horizontal = in.readByte() != 0;
        this.userId = in.readLong();
        this.bindState = in.readString();
        this.screenName = in.readString();
        this.supportRotate = in.readByte() != 0;
        this.env = in.readString();
        this.runningLevel = in.readInt();
        this.autoStart = in.readByte() != 0;
        this.did = in.readString();
    }
}
