package org.andengine.engine;

/**
 * Stand-in for AndEngine's Engine (not served by a registry): what a RenderSurfaceView renders.
 * Drawing is not rebuilt; the app's engine keeps its scene updated itself.
 */
public class Engine {
}
