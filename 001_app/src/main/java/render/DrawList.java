package render;

import geometry.Bounds;
import graphics.Canvas2;
import queue.PresizedList;

public class DrawList extends PresizedList implements Drawable2
{
    public DrawList(int capacity)
    {
        super(capacity);
    }

    @Override
    public void draw(Canvas2 canvas, Bounds b)
    {
        // Draws from the last entry down to index 0, so index 0 is drawn last; every entry must be
        // a Drawable2.
        for (int i = size() - 1; i >= 0; i--)
            ((Drawable2)get(i)).draw(canvas, b);
    }
}
