/*
 * Holds two final parameters that can cross a Parcel: writeToParcel writes p1 then p2, and CREATOR
 * rebuilds the object through the protected Parcel constructor, which reads them back in the same
 * order.
 */
package ashy.earl.task.closure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * 闭包的 2 个参数，可通过 Parcel 传递
 */
@Keep
public class Closure2<Param1, Param2> extends Params {
    public Closure2() {
        p1 = null;
        p2 = null;
    }

    public Closure2(Param1 p1, Param2 p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public final Param1 p1;
    public final Param2 p2;

    @Override
    public String toString() {
        // For p1 "a" and p2 null this yields P2{p1:a, p2:null}.
        return "P2{" +
                "p1:" + p1 +
                ", p2:" + p2 +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each value must be null or a type writeValue supports; this order must match the reads
        // in the Parcel constructor, or p1 and p2 come back swapped.
        dest.writeValue(this.p1);
        dest.writeValue(this.p2);
    }

    protected Closure2(Parcel in) {
        this.p1 = (Param1) in.readValue(getClass().getClassLoader());
        this.p2 = (Param2) in.readValue(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<Closure2> CREATOR = new Parcelable.Creator<Closure2>() {
        @Override
        public Closure2 createFromParcel(Parcel source) {
            return new Closure2(source);
        }

        @Override
        public Closure2[] newArray(int size) {
            return new Closure2[size];
        }
    };
}
