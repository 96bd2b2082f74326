package ashy.earl.task.closure;

import android.os.Parcelable;

/**
 * The arguments of a call, carried in a Parcel: Closure1 to Closure7 hold one to seven of them.
 */
public abstract class Params implements Parcelable {
}
