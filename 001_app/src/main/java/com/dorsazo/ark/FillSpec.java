/*
 * Describes a fill as either a shader or a plain color, with accessors that report which one is
 * set.
 */
package com.dorsazo.ark;

import android.content.res.ColorStateList;
import android.graphics.Shader;

public final class FillSpec {
  private final Shader shader;
  private final ColorStateList colors;
  private int color;

  private FillSpec(Shader shader, ColorStateList colors, int color) {
    this.shader = shader;
    this.colors = colors;
    this.color = color;
  }

  static FillSpec ofColor(int color) {
    return new FillSpec(null, null, color);
  }

  public int getColor() {
    return color;
  }

  public Shader getShader() {
    return shader;
  }

  public boolean hasShader() {
    return shader != null;
  }

  /**
   * Any shader counts as a fill; without one, only a nonzero color does, so 0 means no fill.
   */
  public boolean hasFill() {
    return hasShader() || color != 0;
  }
}
