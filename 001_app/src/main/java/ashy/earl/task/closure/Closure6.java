/*
 * Holds six final parameters that can cross a Parcel: writeToParcel writes p1 to p6 in order with
 * writeValue, and CREATOR rebuilds the object through the protected Parcel constructor, which
 * reads them back in the same order.
 */
package ashy.earl.task.closure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * 闭包的 6 个参数，可通过 Parcel 传递
 */
@Keep
public class Closure6<Param1, Param2, Param3, Param4, Param5, Param6> extends Params {
    /**
     * With no arguments every parameter stays null, and those nulls survive parceling.
     */
    public Closure6() {
        p1 = null;
        p2 = null;
        p3 = null;
        p4 = null;
        p5 = null;
        p6 = null;
    }

    public Closure6(Param1 p1, Param2 p2, Param3 p3, Param4 p4, Param5 p5, Param6 p6) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
        this.p5 = p5;
        this.p6 = p6;
    }

    public final Param1 p1;
    public final Param2 p2;
    public final Param3 p3;
    public final Param4 p4;
    public final Param5 p5;
    public final Param6 p6;

    @Override
    public String toString() {
        // For values 1 to 6 this yields P6{p1:1, p2:2, p3:3, p4:4, p5:5, p6:6}.
        return "P6{" +
                "p1:" + p1 +
                ", p2:" + p2 +
                ", p3:" + p3 +
                ", p4:" + p4 +
                ", p5:" + p5 +
                ", p6:" + p6 +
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
        dest.writeValue(this.p5);
        dest.writeValue(this.p6);
    }

    protected Closure6(Parcel in) {
        // Values are read with the class loader of the runtime class; the casts are unchecked, so
        // a mismatch shows up only where a field is used.
        this.p1 = (Param1) in.readValue(getClass().getClassLoader());
        this.p2 = (Param2) in.readValue(getClass().getClassLoader());
        this.p3 = (Param3) in.readValue(getClass().getClassLoader());
        this.p4 = (Param4) in.readValue(getClass().getClassLoader());
        this.p5 = (Param5) in.readValue(getClass().getClassLoader());
        this.p6 = (Param6) in.readValue(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<Closure6> CREATOR = new Parcelable.Creator<Closure6>() {
        @Override
        public Closure6 createFromParcel(Parcel source) {
            return new Closure6(source);
        }

        @Override
        public Closure6[] newArray(int size) {
            return new Closure6[size];
        }
    };
}
