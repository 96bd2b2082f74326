/*
 * Holds four final parameters that can cross a Parcel: writeToParcel writes p1 to p4 in order with
 * writeValue, and CREATOR rebuilds the object through the protected Parcel constructor, which
 * reads them back in the same order.
 */
package ashy.earl.task.closure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * 闭包的 4 个参数，可通过 Parcel 传递
 */
@Keep
public class Closure4<Param1, Param2, Param3, Param4> extends Params {
    public Closure4() {
        p1 = null;
        p2 = null;
        p3 = null;
        p4 = null;
    }

    public Closure4(Param1 p1, Param2 p2, Param3 p3, Param4 p4) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
    }

    /**
     * The fields are final, so after construction or unparceling each reference stays fixed.
     */
    public final Param1 p1;
    public final Param2 p2;
    public final Param3 p3;
    public final Param4 p4;

    @Override
    public String toString() {
        // For values 1, 2, null and "x" this yields P4{p1:1, p2:2, p3:null, p4:x}.
        return "P4{" +
                "p1:" + p1 +
                ", p2:" + p2 +
                ", p3:" + p3 +
                ", p4:" + p4 +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each value must be null or a type writeValue supports; the order must match the reads in
        // the Parcel constructor.
        dest.writeValue(this.p1);
        dest.writeValue(this.p2);
        dest.writeValue(this.p3);
        dest.writeValue(this.p4);
    }

    protected Closure4(Parcel in) {
        this.p1 = (Param1) in.readValue(getClass().getClassLoader());
        this.p2 = (Param2) in.readValue(getClass().getClassLoader());
        this.p3 = (Param3) in.readValue(getClass().getClassLoader());
        this.p4 = (Param4) in.readValue(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<Closure4> CREATOR = new Parcelable.Creator<Closure4>() {
        @Override
        public Closure4 createFromParcel(Parcel source) {
            return new Closure4(source);
        }

        @Override
        public Closure4[] newArray(int size) {
            return new Closure4[size];
        }
    };
}
