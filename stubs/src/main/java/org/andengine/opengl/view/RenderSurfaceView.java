package org.andengine.opengl.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for AndEngine's RenderSurfaceView (org.andengine, not served by a registry): the GL
 * surface a scene renders into. A resolution policy measures it and sets the result through
 * setMeasuredDimensionProxy.
 */
public class RenderSurfaceView extends GLSurfaceView {
    public RenderSurfaceView(Context context) {
        super(context);
    }

    /** Lets a resolution policy set the measured size from outside the view. */
    public void setMeasuredDimensionProxy(int measuredWidth, int measuredHeight) {
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
