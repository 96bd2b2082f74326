/*
 * Axis-aligned region anchored at x and y whose width and height can be swapped by the reversed
 * flag and multiplied by a scale factor. Its left, right, top and bottom edges are cached as
 * fractions of the source viewport's size, computed once in the constructor by updateBounds.
 */
package danmaku.layout;

import danmaku.view.Viewport;

public class ScaledBounds extends AbstractBounds {
    protected final float scale;
    protected final boolean reversed;
    protected float x;
    protected float y;
    protected float baseWidth;
    protected float baseHeight;
    protected float left;
    protected float right;
    protected float top;
    protected float bottom;

    public ScaledBounds(
            Viewport viewport,
            float baseX,
            float baseY,
            float width,
            float height,
            boolean reversed) {
        this(viewport, baseX, baseY, width, height, 1.0f, reversed);
    }

    public ScaledBounds(
            Viewport viewport,
            float baseX,
            float baseY,
            float width,
            float height,
            float scale,
            boolean reversed) {
        super(viewport);
        this.x = baseX;
        this.y = baseY;
        // Reversed bounds swap the given width and height, so a 30 by 10 input stores baseWidth 10
        // and baseHeight 30.
        if (reversed) {
            this.reversed = true;
            this.baseWidth = height;
            this.baseHeight = width;
        } else {
            this.reversed = false;
            this.baseWidth = width;
            this.baseHeight = height;
        }
        this.scale = scale;
        // updateBounds reads the viewport size through source, so it must run after
        // super(viewport) has stored it.
        updateBounds();
    }

    @Override
    public float getWidth() {
        return baseWidth * scale;
    }

    @Override
    public float getHeight() {
        return baseHeight * scale;
    }

    @Override
    public float getTop() {
        return top;
    }

    @Override
    public boolean isReversed() {
        return reversed;
    }

    @Override
    public float getRight() {
        return right;
    }

    @Override
    public float getLeft() {
        return left;
    }

    @Override
    public float getBottom() {
        return bottom;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * Edges divide by the viewport size and use the unscaled base size; x 100 and baseWidth 200 on
     * a 1000-wide viewport give left 0.1 and right 0.3. Call again after x, y or the viewport size
     * change.
     */
    public void updateBounds() {
        Viewport viewport = this.source;
        float viewWidth = viewport.getWidth();
        float viewHeight = viewport.getHeight();
        float left = getX();
        float top = getY();
        this.left = left / viewWidth;
        this.right = (left + baseWidth) / viewWidth;
        this.top = top / viewHeight;
        this.bottom = (top + baseHeight) / viewHeight;
    }
}
