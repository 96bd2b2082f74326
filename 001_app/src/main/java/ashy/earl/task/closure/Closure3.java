/*
 * Holds three final parameters that can cross a Parcel: writeToParcel writes p1, p2 and p3 in
 * turn, and CREATOR rebuilds the object through the protected Parcel constructor, which reads them
 * back in that order.
 */
package ashy.earl.task.closure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * 闭包的 3 个参数，可通过 Parcel 传递
 */
@Keep
public class Closure3<Param1, Param2, Param3> extends Params {
    /**
     * With no arguments every parameter stays null, and those nulls survive parceling.
     */
    public Closure3() {
        p1 = null;
        p2 = null;
        p3 = null;
    }

    public Closure3(Param1 p1, Param2 p2, Param3 p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public final Param1 p1;
    public final Param2 p2;
    public final Param3 p3;

    @Override
    public String toString() {
        return "P3{" +
                "p1:" + p1 +
                ", p2:" + p2 +
                ", p3:" + p3 +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each value must be null or a type writeValue supports, otherwise writing throws.
        dest.writeValue(this.p1);
        dest.writeValue(this.p2);
        dest.writeValue(this.p3);
    }

    protected Closure3(Parcel in) {
        // Reads must follow the write order; the casts are unchecked, so a type mismatch surfaces
        // only where a field is used.
        this.p1 = (Param1) in.readValue(getClass().getClassLoader());
        this.p2 = (Param2) in.readValue(getClass().getClassLoader());
        this.p3 = (Param3) in.readValue(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<Closure3> CREATOR = new Parcelable.Creator<Closure3>() {
        @Override
        public Closure3 createFromParcel(Parcel source) {
            return new Closure3(source);
        }

        @Override
        public Closure3[] newArray(int size) {
            return new Closure3[size];
        }
    };
}
