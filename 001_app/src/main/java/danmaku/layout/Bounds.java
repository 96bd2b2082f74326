/*
 * Read-only contract for a region's size, edges, orientation flag and source viewport.
 */
package danmaku.layout;

import danmaku.view.Viewport;

public interface Bounds {

    float getWidth();

    float getHeight();

    float getTop();

    boolean isReversed();

    float getRight();

    Viewport getSource();

    float getLeft();

    float getBottom();
}
