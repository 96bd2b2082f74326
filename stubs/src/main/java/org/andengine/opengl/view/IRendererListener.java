package org.andengine.opengl.view;

import org.andengine.opengl.util.GLState;

/**
 * Stand-in for AndEngine's IRendererListener (not served by a registry): told when the render
 * surface is there (onGameStateChanged) and when its size changes.
 */
public interface IRendererListener {
    void onGameStateChanged(GLState glState);

    void onSurfaceChanged(GLState glState, int width, int height);
}
