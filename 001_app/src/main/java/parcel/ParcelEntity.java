package parcel;

import android.os.Parcelable;

/**
 * A Parcelable written and read field by field through ashy.earl.ipc.ParcelWriter and
 * ParcelReader.
 */
public interface ParcelEntity extends Parcelable {
}
