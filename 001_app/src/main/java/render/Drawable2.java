package render;

import geometry.Bounds;
import graphics.Canvas2;

public interface Drawable2
{
	/**
	 * DrawList passes the same bounds unchanged to every entry.
	 */
	void draw(Canvas2 canvas, Bounds bounds);
}
