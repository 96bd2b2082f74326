/*
 * Immutable caption style converted from the system CaptioningManager style. fromCaptionStyle
 * picks a conversion by API level. From 21, each attribute the user did not set falls back to
 * DEFAULT's value. Older levels copy the fields directly and always use a transparent window.
 * DEFAULT is white text on black, with a transparent window, edge type 0 and no typeface.
 */
package app.subtitle;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.accessibility.CaptioningManager;

import com.google.android.exoplayer2.util.Util;

public final class CaptionStyleCompat {

  /**
   * Supplies the fallback value for every attribute the API 21 path finds unset.
   */
  public static final CaptionStyleCompat DEFAULT =
      new CaptionStyleCompat(
          Color.WHITE, Color.BLACK, Color.TRANSPARENT, 0, Color.WHITE, null);

  public static CaptionStyleCompat fromCaptionStyle(CaptioningManager.CaptionStyle captionStyle) {
    return Util.SDK_INT >= 21
        ? fromCaptionStyleApi21(captionStyle)
        : fromLegacyCaptionStyle(captionStyle);
  }

  public final int foregroundColor;
  public final int backgroundColor;
  public final int windowColor;
  public final int edgeType;
  public final int edgeColor;
  public final Typeface typeface;

  public CaptionStyleCompat(
      int foregroundColor,
      int backgroundColor,
      int windowColor,
      int edgeType,
      int edgeColor,
      Typeface typeface) {
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.windowColor = windowColor;
    this.edgeType = edgeType;
    this.edgeColor = edgeColor;
    this.typeface = typeface;
  }

  @TargetApi(Build.VERSION_CODES.KITKAT)
  private static CaptionStyleCompat fromLegacyCaptionStyle(CaptioningManager.CaptionStyle captionStyle) {
    // The legacy style has no window color, so the window is forced to transparent.
    return new CaptionStyleCompat(
        captionStyle.foregroundColor,
        captionStyle.backgroundColor,
        /* windowColor= */ Color.TRANSPARENT,
        captionStyle.edgeType,
        captionStyle.edgeColor,
        captionStyle.getTypeface());
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static CaptionStyleCompat fromCaptionStyleApi21(CaptioningManager.CaptionStyle captionStyle) {
    // Each has check chooses between the user's value and DEFAULT's, so an unset edge color
    // becomes white. The typeface is copied without a fallback.
    return new CaptionStyleCompat(
        captionStyle.hasForegroundColor()
            ? captionStyle.foregroundColor
            : DEFAULT.foregroundColor,
        captionStyle.hasBackgroundColor()
            ? captionStyle.backgroundColor
            : DEFAULT.backgroundColor,
        captionStyle.hasWindowColor() ? captionStyle.windowColor : DEFAULT.windowColor,
        captionStyle.hasEdgeType() ? captionStyle.edgeType : DEFAULT.edgeType,
        captionStyle.hasEdgeColor() ? captionStyle.edgeColor : DEFAULT.edgeColor,
        captionStyle.getTypeface());
  }
}
