/*
 * Base for parcelable data types that flatten their fields into one Bundle, then write that Bundle
 * to the Parcel.
 */
package com.dorsazo.player.data;

import android.os.Bundle;
import android.os.Parcel;

public abstract class BundleParcelable {

    public int describeContents() {
        return 0;
    }


    abstract void putToBundle(Bundle bundle);

    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        putToBundle(bundle);
        dest.writeBundle(bundle);
    }
}
