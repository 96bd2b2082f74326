/*
 * Something that renders itself into the GL state for a given camera.
 */
package render;

import org.andengine.engine.camera.Camera;
import org.andengine.opengl.util.GLState;

public interface Drawable2
{
	void draw(GLState canvas, Camera bounds);
}
