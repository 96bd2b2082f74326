package ashy.earl.magicshell;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Part of the magic shell service stand-in: writes a field-tagged object (ProcessInfo ...) the way
 * the shell's parcel entities travel. An object header (id 0x4F45, size), then per field an int
 * header (id in the low 16 bits, size in the high 16, or 0xFFFF and the size in the next int) and
 * the value. Field ids are the array index plus one; null fields are left out.
 */
public final class SafeParcel {
  private static final int OBJECT_HEADER = 0x4F45;

  private SafeParcel() {
  }

  public static void write(Parcel parcel, Object[] fields) {
    int object = begin(parcel, OBJECT_HEADER);
    for (int i = 0; i < fields.length; i++) {
      Object value = fields[i];
      int id = i + 1;
      if (value instanceof Integer) {
        parcel.writeInt((4 << 16) | id);
        parcel.writeInt((Integer) value);
      } else if (value instanceof Long) {
        parcel.writeInt((8 << 16) | id);
        parcel.writeLong((Long) value);
      } else if (value instanceof String) {
        int start = begin(parcel, id);
        parcel.writeString((String) value);
        finish(parcel, start);
      } else if (value instanceof Parcelable) {
        int start = begin(parcel, id);
        ((Parcelable) value).writeToParcel(parcel, 0);
        finish(parcel, start);
      }
    }
    finish(parcel, object);
  }

  private static int begin(Parcel parcel, int id) {
    parcel.writeInt(0xFFFF0000 | id);
    parcel.writeInt(0);
    return parcel.dataPosition();
  }

  private static void finish(Parcel parcel, int start) {
    int end = parcel.dataPosition();
    parcel.setDataPosition(start - 4);
    parcel.writeInt(end - start);
    parcel.setDataPosition(end);
  }
}
