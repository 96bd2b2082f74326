/*
 * A flat record of screen fields that crosses process boundaries as a Parcelable. Writing goes
 * through the inherited writeToParcel, which calls putToBundle to store each field under a key
 * named after it. Reading goes through CREATOR, whose Parcel constructor reads that Bundle back
 * and passes it to obtainFromBundle. The two methods must use the same keys and value types. A key
 * that is missing, or stored under another type, comes back as the getter's default: 0, false or
 * null.
 */
package com.dorsazo.player.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class IpcScreenInfo extends BundleParcelable implements Parcelable {
    public static final String BIND_STATE_BIND = "bind";
    public static final String BIND_STATE_UNBIND = "unbind";

    public long screenId;
    public String screenKey;
    public boolean horizontal;
    public long userId;
    public String bindState;
    public String screenName;
    public boolean supportRotate;
    public String env;
    public int runningLevel;
    public boolean autoStart;
    public String did;
    public String showpadVersion;
    public long shopId;

    public IpcScreenInfo() {
    }

    /**
     * A null bundle leaves every field at its current value, which is the Java default when called
     * from the Parcel constructor.
     */
    public void obtainFromBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        screenId = bundle.getLong("screenId");
        screenKey = bundle.getString("screenKey");
        horizontal = bundle.getBoolean("horizontal");
        userId = bundle.getLong("userId");
        bindState = bundle.getString("bindState");
        screenName = bundle.getString("screenName");
        supportRotate = bundle.getBoolean("supportRotate");
        env = bundle.getString("env");
        runningLevel = bundle.getInt("runningLevel");
        autoStart = bundle.getBoolean("autoStart");
        did = bundle.getString("did");
        showpadVersion = bundle.getString("showpadVersion");
        shopId = bundle.getLong("shopId");
    }


    @Override
    public void putToBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        bundle.putLong("screenId", screenId);
        bundle.putString("screenKey", screenKey);
        bundle.putBoolean("horizontal", horizontal);
        bundle.putLong("userId", userId);
        bundle.putString("bindState", bindState);
        bundle.putString("screenName", screenName);
        bundle.putBoolean("supportRotate", supportRotate);
        bundle.putString("env", env);
        bundle.putInt("runningLevel", runningLevel);
        bundle.putBoolean("autoStart", autoStart);
        bundle.putString("did", did);
        bundle.putString("showpadVersion", showpadVersion);
        bundle.putLong("shopId", shopId);
    }


    @Override
    public String toString() {
        return "IpcScreenInfo{" + "screenId:" + screenId +
                ", screenKey:'" + screenKey + "'" +
                ", horizontal:" + horizontal +
                ", userId:" + userId +
                ", bindState:'" + bindState + "'" +
                ", screenName:'" + screenName + "'" +
                ", supportRotate:" + supportRotate +
                ", env:'" + env + "'" +
                ", runningLevel:" + runningLevel +
                ", autoStart:" + autoStart +
                ", did:'" + did + "'" +
                ", showpadVersion:'" + showpadVersion + "'" +
                ", shopId:" + shopId +
                '}';
    }

    /**
     * The Android Parcelable contract requires this static field; Parcel looks it up to rebuild
     * instances and arrays on the receiving side.
     */
    public static final Creator<IpcScreenInfo> CREATOR = new Creator<IpcScreenInfo>() {
        @Override
        public IpcScreenInfo createFromParcel(Parcel in) {
            return new IpcScreenInfo(in);
        }

        @Override
        public IpcScreenInfo[] newArray(int size) {
            return new IpcScreenInfo[size];
        }
    };

    /**
     * The class loader of the runtime class is handed to readBundle so that the Bundle can resolve
     * any classes it needs while unmarshalling.
     */
    protected IpcScreenInfo(Parcel in) {
        obtainFromBundle(in.readBundle(getClass().getClassLoader()));
    }
}
