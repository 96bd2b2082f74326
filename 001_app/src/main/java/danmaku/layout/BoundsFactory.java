/*
 * Builds ScaledBounds for a layouter and then asks the layouter to place the size with the same
 * margins; create is the non-reversed shortcut.
 */
package danmaku.layout;

import danmaku.placement.Layouter;
import danmaku.size.Size;

public abstract class BoundsFactory {

    public static ScaledBounds create(Layouter layouter, Size size, int topMargin, int bottomMargin) {
        return createScaled(layouter, size, topMargin, bottomMargin, false);
    }

    public static ScaledBounds createScaled(
            Layouter layouter,
            Size size,
            int topMargin,
            int bottomMargin,
            boolean reversed) {
        float width = size.getWidth();
        float height = size.getHeight();
        // The margins become the bounds' x and y, and its edges are normalized against the
        // layouter's current width and height before place runs.
        ScaledBounds bounds = new ScaledBounds(
                layouter,
                topMargin,
                bottomMargin,
                width,
                height,
                reversed);
        layouter.place(size, topMargin, bottomMargin);
        return bounds;
    }
}
