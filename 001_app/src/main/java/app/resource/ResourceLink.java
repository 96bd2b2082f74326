/*
 * Links one resource set to one resource and can travel in a Parcel. It is built from the two ids,
 * from a database cursor row, or from a Parcel. The row id is zero unless it was read from a
 * cursor or a parcel. The row id is also left out of the content values written for inserts.
 */
package app.resource;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class ResourceLink implements Parcelable {
    /**
     * Kept mutable and outside the two-id constructor, so a new link keeps 0 here until it is set.
     */
    public long id;
    public final long resourceSetId;
    public final long resourceId;

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // Only the two foreign ids are written; the row id column is left out.
        values.put("resource_set_id", resourceSetId);
        values.put("resource_id", resourceId);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ResourceLink.class != o.getClass()) return false;
        ResourceLink that = (ResourceLink) o;
        // The row id takes part in equality, so a new link with id 0 and the same link read back
        // with a stored id are not equal.
        return id == that.id
                && resourceSetId == that.resourceSetId
                && resourceId == that.resourceId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, resourceSetId, resourceId);
    }

    @Override
    public String toString() {
        return "ResourceLink{" +
                "id:" + this.id +
                ", resourceSetId:" + this.resourceSetId +
                ", resourceId:" + this.resourceId +
                "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order id, set id, resource id must match the read order in the Parcel
        // constructor.
        dest.writeLong(this.id);
        dest.writeLong(this.resourceSetId);
        dest.writeLong(this.resourceId);
    }

    public ResourceLink(long resourceSetId, long resourceId) {
        this.resourceSetId = resourceSetId;
        this.resourceId = resourceId;
    }

    public ResourceLink(Cursor cursor) {
        // The cursor's columns 0 to 2 must be the row id, the resource set id and the resource id,
        // in that order.
        this.id = cursor.getLong(0);
        this.resourceSetId = cursor.getLong(1);
        this.resourceId = cursor.getLong(2);
    }

    private ResourceLink(Parcel in) {
        this.id = in.readLong();
        this.resourceSetId = in.readLong();
        this.resourceId = in.readLong();
    }

    public static final Parcelable.Creator<ResourceLink> CREATOR = new Parcelable.Creator<ResourceLink>() {
        @Override
        public ResourceLink createFromParcel(Parcel source) {
            return new ResourceLink(source);
        }

        @Override
        public ResourceLink[] newArray(int size) {
            return new ResourceLink[size];
        }
    };
}
