/*
 * A drawable, updatable layer whose clear color can be changed.
 */
package app.render;

import render.Drawable2;
import render.Updatable;

public interface ClearTarget extends Drawable2, Updatable {
    void setClearColor(float r, float g, float b, float a);
}
