package danmaku.placement;

import danmaku.size.Size;
import danmaku.view.Viewport;

/**
 * A viewport that places an item of the given size between the top and bottom margins.
 */
public interface Layouter extends Viewport {

    void place(Size size, int topMargin, int bottomMargin);
}
