/*
 * A log entry that crosses process boundaries as a tagged-field record. writeToParcel opens a
 * header, writes seven numbered fields and closes the header. The Parcel constructor reads the
 * header and then reads tagged fields until it reaches the record's end. Unknown ids are skipped
 * and absent fields keep their defaults, so records carrying extra or fewer fields still parse.
 * The exception travels only as stack-trace text and comes back as a plain Throwable whose message
 * is that text.
 */
package ipc;

import android.os.Parcel;
import android.util.Log;
import parcel.ParcelEntity;
import ashy.earl.ipc.ParcelReader;
import ashy.earl.ipc.ParcelWriter;

/**
 * 日志记录对象
 */
public class LogRecord implements ParcelEntity {
  private static final Object LOCK = new Object();

  /**
   * 日志等级
   * @see {@link android.util.Log#ASSERT} 等常量
   */
  public int level;
  /**
   * 日志标签
   */
  public String tag;
  /**
   * 日志内容
   */
  public String message;
  /**
   * 异常
   */
  public Throwable exception;
  /**
   * 日志时间
   */
  public long time;
  /**
   * 进程ID和线程ID
   */
  public long tid;
  public int pid;

  protected LogRecord(android.os.Parcel parcel) {
    // The returned value is compared with dataPosition(), so it serves as the absolute end offset
    // of this record in the parcel.
    int size = ParcelReader.readObjectHeader(parcel);

    // Defaults for fields the sender left out: VERBOSE level, null strings and zeros.
    int level = Log.VERBOSE;
    String tag = null;
    String message = null;
    long time = 0;
    long tid = 0;
    int pid = 0;

    Throwable exception = null;

    while (parcel.dataPosition() < size) {
      final int tag2 = ParcelReader.readTag(parcel);
      // Each case number matches the id that writeToParcel uses for the same field, so the two
      // must change together.
      switch (ParcelReader.fieldId(tag2)) {
      case 1:
        level = ParcelReader.readInt(parcel,tag2);
        break;
      case 2:
        tag = ParcelReader.readString(parcel,tag2);
        break;
      case 3:
        message = ParcelReader.readString(parcel,tag2);
        break;
      case 4:
        String stacktrace = ParcelReader.readString(parcel, tag2);
        // writeToParcel sends an empty string when there was no exception, so empty text maps back
        // to a null exception.
        if (stacktrace != null && !stacktrace.isEmpty()) {
          // Only the text survives: the rebuilt Throwable has the whole trace as its message, and
          // the original class and frames are lost.
          exception = new Throwable(stacktrace);
        }
        break;
      case 5:
        time = ParcelReader.readLong(parcel,tag2);
        break;
      case 6:
        tid = ParcelReader.readLong(parcel,tag2);
        break;
      case 7:
        pid = ParcelReader.readInt(parcel,tag2);
        break;

      default:
        ParcelReader.skipUnknown(parcel,tag2);
        break;
      }

    }

    // 读取位置必须正好停在对象末尾
    if (parcel.dataPosition() != size) {
      throw new ParcelReader.ReadException(size,parcel);
    }

    this.level = level;
    this.tag = tag;
    this.message = message;
    this.exception = exception;
    this.time = time;
    this.tid = tid;
    this.pid = pid;
  }

  /**
   * Maps Android Log priority constants to one letter; for example Log.WARN gives "W", and an
   * unlisted value such as 0 gives "?".
   */
  public static String levelName(int level) {
    switch (level) {
    case Log.VERBOSE:
      return "V";
    case Log.DEBUG:
      return "D";
    case Log.INFO:
      return "I";
    case Log.WARN:
      return "W";
    case Log.ERROR:
      return "E";
    case Log.ASSERT:
      return "A";
    default:
      return "?";
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    // Builds a JSON-like string with the level as its letter, for example {"level":"I", "tag":"x",
    // ...}; tag and message are inserted as they are.
    return "{\"level\":\"" + levelName(level) +
      "\", \"tag\":\"" + tag +
      "\", \"msg\":\"" + message +
      "\", \"time\":" + time +
      ", \"tid\":" + tid +
      ", \"pid\":" + pid +
      ", \"exception\":" + (exception != null ? "\"" + exception + "\"" : "null") +
      '}';
  }

  public static final Creator<LogRecord> CREATOR = new Creator<LogRecord>() {
    public LogRecord createFromParcel(android.os.Parcel parcel) {
      return new LogRecord(parcel);
    }

    public LogRecord[] newArray(int length) {
      return new LogRecord[length];
    }
  };

  @Override
  public void writeToParcel(android.os.Parcel dest, int flags) {
    // The value from beginHeader must be passed to finishHeader after the last field so the reader
    // can find the record's end.
    final int header = ParcelWriter.beginHeader(dest);
    ParcelWriter.writeInt(dest,1,level);
    ParcelWriter.writeString(dest,2,tag);
    ParcelWriter.writeString(dest,3,message);
    // getStackTraceString turns a null exception into empty text, which the reader treats as no
    // exception.
    ParcelWriter.writeString(dest,4,Log.getStackTraceString(exception));
    ParcelWriter.writeLong(dest,5,time);
    ParcelWriter.writeLong(dest,6,tid);
    ParcelWriter.writeInt(dest,7,pid);
    ParcelWriter.finishHeader(dest,header);
  }
}
