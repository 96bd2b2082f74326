/*
 * List of Drawable2 items that draws itself by drawing each element from the last index down to 0,
 * so index 0 is drawn last.
 */
package render;

import org.andengine.engine.camera.Camera;
import org.andengine.opengl.util.GLState;
import queue.PresizedList;

public class DrawList extends PresizedList implements Drawable2
{
    public DrawList(int capacity)
    {
        super(capacity);
    }

    @Override
    public void draw(GLState canvas, Camera b)
    {
        for (int i = size() - 1; i >= 0; i--)
            ((Drawable2)get(i)).draw(canvas, b);
    }
}
