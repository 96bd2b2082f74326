/*
 * Immutable screenshot settings that are built with Builder and sent as a tagged-field record to
 * the screen-capture module. build fills defaults for an unset format, crop rect, rotation and
 * quality, then hands the builder to the private constructor, which copies every field. The Parcel
 * constructor reads fields 1 to 8 in any order, skips unknown ids and keeps its own defaults for
 * absent ones. The two sets of defaults differ: a built object gets quality 80, while a parsed one
 * lacking field 4 gets 95.
 */
package ipc;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelEntity;
import ashy.earl.ipc.ParcelReader;
import ashy.earl.ipc.ParcelWriter;

public class ScreenshotOptions implements ParcelEntity {
  /**
   * 图片格式
   */
  public static String formatName(int format) {
    // 1 is jpg, 2 png and 3 webp; any other value such as 7 gives "unknow-7". build turns an unset
    // 0 into 1, so built options default to jpg.
    return switch (format) {
      case 3 -> "webp";
      case 2 -> "png";
      case 1 -> "jpg";

      default -> "unknow-" + format;
    };
  }

  /**
   * 屏幕旋转
   */
  public static String rotationName(int rotation) {
    // Counts quarter turns and returns degrees, for example 2 gives "180"; the builder's unset
    // marker -1 would print as "unknow--1".
    return switch (rotation) {
      case 0 -> "0";
      case 1 -> "90";
      case 2 -> "180";
      case 3 -> "270";

      default -> "unknow-" + rotation;
    };
  }

  /**
   * Stay 0 when setSize is never called.
   */
  public final int width;
  public final int height;
  /**
   * 保存格式
   */
  public final int format;
  /**
   * 质量
   */
  public final int quality;
  /**
   * 剪切范围
   */
  public final Rect cropRect;
  /**
   * 屏幕旋转
   */
  public final int rotation;
  /**
   * 显示器ID
   */
  public final int displayId;
  /**
   * 时间戳
   */
  public final long timestamp;

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    // JSON-like output; timestamp is not included.
    return "{\"width\":" + width +
      ", \"height\":" + height +
      ", \"saveFormat\":" + formatName(format) +
      ", \"quality\":" + quality +
      ", \"cropRect\":" + cropRect +
      ", \"rotation\":" + rotationName(rotation) +
      ", \"displayId\":" + displayId +
      '}';
  }

  /**
   * 序列化选项
   * 1. width
   * 2. height
   * 3. format
   * 4. quality
   * 5. cropRect
   * 6. rotation
   * 7. displayId
   * 8. timestamp
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Field ids here must match the cases in the Parcel constructor.
    final int header = ParcelWriter.beginHeader(dest);
    ParcelWriter.writeInt(dest,1,width);
    ParcelWriter.writeInt(dest,2,height);
    ParcelWriter.writeInt(dest,3,format);
    ParcelWriter.writeInt(dest,4,quality);
    // build always sets a Rect, so a built object never writes a null crop rect.
    ParcelWriter.writeParcelable(dest,5,cropRect,flags);
    ParcelWriter.writeInt(dest,6,rotation);
    ParcelWriter.writeInt(dest,7,displayId);
    ParcelWriter.writeLong(dest,8,timestamp);
    ParcelWriter.finishHeader(dest,header);
  }

  public static final Parcelable.Creator<ScreenshotOptions> CREATOR = new Parcelable.Creator<ScreenshotOptions>() {
    public ScreenshotOptions createFromParcel(Parcel parcel) {
      return new ScreenshotOptions(parcel);
    }

    public ScreenshotOptions[] newArray(int length) {
      return new ScreenshotOptions[length];
    }
  };

  /**
   * 选项
   */
  public static final class Builder {
    private int width;
    private int height;
    /**
     * 保存格式
     */
    private int format;
    /**
     * 质量
     */
    private int quality = 0;
    /**
     * 剪切范围
     */
    private Rect cropRect;
    /**
     * 屏幕旋转
     */
    private int rotation = -1;
    /**
     * 显示器ID
     */
    private int displayId;

    /**
     * 时间戳
     */
    private long timestamp = -1;

    /**
     * A quality of 0 cannot be requested, since build treats it as unset and substitutes 80.
     */
    public Builder setQuality(
      int quality
    ) {
      this.quality = quality;
      return this;
    }

    /**
     * Passing -1 is the same as not calling this, because build maps it to 0.
     */
    public Builder setRotation(
      int rotation
    ) {
      this.rotation = rotation;
      return this;
    }

    /**
     * 0 is read as unset and becomes 1 (jpg) in build.
     */
    public Builder setFormat(
      int format
    ) {
      this.format = format;
      return this;
    }

    public Builder setSize(
      int width,
      int height
    ) {
      this.width = width;
      this.height = height;
      return this;
    }

    /**
     * Defaults are written into the builder itself before copying. For example, new
     * Builder().setSize(1080, 1920).build() gives format 1, quality 80, rotation 0, an empty Rect,
     * displayId 0 and timestamp -1.
     */
    public ScreenshotOptions build() {
      if (format == 0) {
        format = 1;
      }

      // Builder has no setter for cropRect, so build always supplies an empty Rect here.
      if (cropRect == null) {
        cropRect = new Rect();
      }

      if (rotation == -1) {
        rotation = 0;
      }

      if (quality == 0) {
        quality = 80;
      }

      return new ScreenshotOptions(this);
    }
  }

  private ScreenshotOptions(
    Builder builder
  ) {
    width = builder.width;
    height = builder.height;
    format = builder.format;
    quality = builder.quality;
    cropRect = builder.cropRect;
    rotation = builder.rotation;
    displayId = builder.displayId;
    timestamp = builder.timestamp;
  }

  protected ScreenshotOptions(Parcel parcel) {
    // The returned value is the absolute end offset of the record, and it bounds the loop below.
    int size = ParcelReader.readObjectHeader(parcel);

    int width = 0;
    int height = 0;
    long timestamp = 0;
    int rotation = 0;
    int displayId = 0;
    // Defaults for absent fields: an empty crop rect, format 1, quality 95, timestamp 0.
    Rect cropRect = new Rect();
    int format = 1;
    int quality = 95;

    while (parcel.dataPosition() < size) {
      final int tag2 = ParcelReader.readTag(parcel);
      switch (ParcelReader.fieldId(tag2)) {
      case 1:
        width = ParcelReader.readInt(parcel, tag2);
        break;
      case 2:
        height = ParcelReader.readInt(parcel, tag2);
        break;
      case 3:
        format = ParcelReader.readInt(parcel, tag2);
        break;
      case 4:
        quality = ParcelReader.readInt(parcel, tag2);
        break;
      case 5:
        // Replaces the default empty Rect with whatever Rect.CREATOR rebuilds from field 5.
        cropRect = ParcelReader.readParcelable(parcel,tag2, Rect.CREATOR);
        break;
      case 6:
        rotation = ParcelReader.readInt(parcel, tag2);
        break;
      case 7:
        displayId = ParcelReader.readInt(parcel, tag2);
        break;
      case 8:
        timestamp = ParcelReader.readLong(parcel, tag2);
        break;
      default:
        ParcelReader.skipUnknown(parcel,tag2);
        break;
      }
    }

    // 读取位置必须正好停在对象末尾
    if (parcel.dataPosition() != size) {
      // Any other final position means a field was misread, so construction fails instead of
      // returning partly filled options.
      throw new ParcelReader.ReadException(size,parcel);
    }

    this.width = width;
    this.height = height;
    this.format = format;
    this.quality = quality;
    this.cropRect = cropRect;
    this.rotation = rotation;
    this.displayId = displayId;
    this.timestamp = timestamp;
  }
}
