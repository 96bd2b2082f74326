/*
 * Strategy given a RenderSurfaceView and its measure specs to decide its measured size.
 */
package resolution;

import org.andengine.opengl.view.RenderSurfaceView;

public interface ResolutionPolicy {
    void onMeasure(final RenderSurfaceView renderSurfaceView, final int widthMeasureSpec, final int heightMeasureSpec);
}
