package org.andengine.opengl.view;

import android.content.Context;
import android.opengl.GLSurfaceView;

import org.andengine.engine.Engine;
import org.andengine.opengl.util.GLState;

/**
 * Stand-in for AndEngine's RenderSurfaceView (org.andengine, not served by a registry): the GL
 * surface a scene renders into. A resolution policy measures it and sets the result through
 * setMeasuredDimensionProxy. No GL thread is run (nothing is drawn): the renderer listener is told
 * the surface is there when the view is attached to a window, and of each size change.
 */
public class RenderSurfaceView extends GLSurfaceView {
    private final GLState glState = new GLState();
    private Engine engine;
    private IRendererListener listener;

    public RenderSurfaceView(Context context) {
        super(context);
    }

    /** Lets a resolution policy set the measured size from outside the view. */
    public void setMeasuredDimensionProxy(int measuredWidth, int measuredHeight) {
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setRenderer(Engine engine, IRendererListener listener) {
        this.engine = engine;
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.onGameStateChanged(glState);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            listener.onSurfaceChanged(glState, w, h);
        }
    }

    /** An engine's surface runs no GL thread to pause or resume. */
    @Override
    public void onPause() {
        if (engine == null) {
            super.onPause();
        }
    }

    @Override
    public void onResume() {
        if (engine == null) {
            super.onResume();
        }
    }
}
