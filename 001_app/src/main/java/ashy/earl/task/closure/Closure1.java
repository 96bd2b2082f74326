/*
 * Holds one final parameter that can cross a Parcel: writeToParcel writes p1 with writeValue, and
 * CREATOR rebuilds the object through the protected Parcel constructor, which reads it back.
 */
package ashy.earl.task.closure;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * 闭包的 1 个参数，可通过 Parcel 传递
 */
@Keep
public class Closure1<Param1> extends Params {
    public Closure1() {
        p1 = null;
    }

    public Closure1(Param1 p1) {
        this.p1 = p1;
    }

    public final Param1 p1;

    @Override
    public String toString() {
        return "P1{" +
                "p1:" + p1 +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // p1 may be null or any type writeValue supports; other types make writing throw.
        dest.writeValue(this.p1);
    }

    protected Closure1(Parcel in) {
        // The cast is unchecked, so a wrong type fails only where p1 is later used.
        this.p1 = (Param1) in.readValue(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<Closure1> CREATOR = new Parcelable.Creator<Closure1>() {
        @Override
        public Closure1 createFromParcel(Parcel source) {
            return new Closure1<>(source);
        }

        @Override
        public Closure1[] newArray(int size) {
            return new Closure1[size];
        }
    };
}
