/*
 * Describes a process started remotely: its three standard-stream descriptors, its pid and a
 * token, sent as a tagged-field record. IRuntimeModule.startProcess reads this object from its
 * reply. Writer and reader share field ids 1 to 5, unknown ids are skipped, and absent fields stay
 * null for the descriptors and -1 for pid and token.
 */
package ipc;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import parcel.ParcelEntity;
import ashy.earl.ipc.ParcelReader;
import ashy.earl.ipc.ParcelWriter;

public final class ProcessInfo implements ParcelEntity {
  /**
   * 标准输入输出
   */
  public final ParcelFileDescriptor stdin;
  public final ParcelFileDescriptor stdout;
  public final ParcelFileDescriptor stderr;

  /**
   * 进程ID
   */
  public final int pid;
  /**
   * Left at -1 when the record has no field 5.
   */
  public final int token;

  protected ProcessInfo(Parcel parcel) {
    // The returned value is the record's absolute end position, and it bounds the loop below.
    final int size = ParcelReader.readObjectHeader(parcel);

    ParcelFileDescriptor stdin = null;
    ParcelFileDescriptor stdout = null;
    ParcelFileDescriptor stderr = null;

    // -1 marks a pid or token the sender did not include.
    int pid = -1;
    int token = -1;

    while (parcel.dataPosition() < size) {
      final int tag = ParcelReader.readTag(parcel);
      final int id = ParcelReader.fieldId(tag);
      switch (id) {
      case 1:
        // Descriptors are rebuilt with ParcelFileDescriptor.CREATOR; a stream the sender omitted
        // stays null.
        stdin = ParcelReader.readParcelable(parcel,tag, ParcelFileDescriptor.CREATOR);
        break;
      case 2:
        stdout = ParcelReader.readParcelable(parcel,tag, ParcelFileDescriptor.CREATOR);
        break;
      case 3:
        stderr = ParcelReader.readParcelable(parcel,tag, ParcelFileDescriptor.CREATOR);
        break;
      case 4:
        pid = ParcelReader.readInt(parcel,tag);
        break;
      case 5:
        token = ParcelReader.readInt(parcel,tag);
        break;
      default:
        ParcelReader.skipUnknown(parcel,tag);
        break;
      }

    }

    // 读取位置必须正好停在对象末尾
    if (parcel.dataPosition() != size) {
      throw new ParcelReader.ReadException(size,parcel);
    }

    this.stdin = stdin;
    this.stdout = stdout;
    this.stderr = stderr;
    this.pid = pid;
    this.token = token;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    // Only pid and token are printed; the descriptors are left out.
    return "ProcessInfo{" +
      "pid=" + pid +
      ", token=" + token +
      '}';
  }

  public static final Parcelable.Creator<ProcessInfo> CREATOR = new Parcelable.Creator<ProcessInfo>() {
    public ProcessInfo createFromParcel(Parcel parcel) {
      return new ProcessInfo(parcel);
    }

    public ProcessInfo[] newArray(int length) {
      return new ProcessInfo[length];
    }
  };

  /**
   * 序列化字段
   *
   * 1. stdin 标准输入
   * 2. stdout 标准输出
   * 3. stderr 标准错误
   * 4. pid 进程ID
   * 5. token
   */
  @Override
  public void writeToParcel(android.os.Parcel dest, int flags) {
    // The header position must reach finishHeader after all five fields are written.
    final int header = ParcelWriter.beginHeader(dest);
    // flags are forwarded to each descriptor; with Parcelable.PARCELABLE_WRITE_RETURN_VALUE a
    // ParcelFileDescriptor closes itself after being written.
    ParcelWriter.writeParcelable(dest,1,stdin, flags);
    ParcelWriter.writeParcelable(dest,2,stdout, flags);
    ParcelWriter.writeParcelable(dest,3,stderr, flags);
    ParcelWriter.writeInt(dest,4,pid);
    ParcelWriter.writeInt(dest,5,token);
    ParcelWriter.finishHeader(dest,header);
  }
}
