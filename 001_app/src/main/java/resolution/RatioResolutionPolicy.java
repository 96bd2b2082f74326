/*
 * Measures the render view to the largest size with a fixed width-to-height ratio that fits the
 * exact space given, shrinking one side.
 */
package resolution;

import android.view.View;

import org.andengine.opengl.view.RenderSurfaceView;

public class RatioResolutionPolicy extends ExactSizeResolutionPolicy {
    private final float ratio;

    public RatioResolutionPolicy(final float widthEntity, final float heightEntity) {
        ratio = widthEntity / heightEntity;
    }

    @Override
    public void onMeasure(final RenderSurfaceView renderSurfaceView, final int widthMeasureSpec, final int heightMeasureSpec) {
        checkExactMeasureSpecs(widthMeasureSpec, heightMeasureSpec);
        int widthMeasured = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMeasured = View.MeasureSpec.getSize(heightMeasureSpec);
        final float ratio = this.ratio;
        // With ratio 2 and 1000x1000, 1.0 < 2, so height becomes 500. With 1000x300, 3.33 >= 2, so
        // width becomes 600.
        if (widthMeasured / (float) heightMeasured < ratio)
            heightMeasured = Math.round(widthMeasured / ratio);
        else
            widthMeasured = Math.round(heightMeasured * ratio);
        renderSurfaceView.setMeasuredDimensionProxy(widthMeasured, heightMeasured);
    }
}
