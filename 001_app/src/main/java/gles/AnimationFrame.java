package gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An offscreen (pbuffer) surface on an EGL core, used to hold the context current while no
 * window surface is drawn to.
 */
public class AnimationFrame {
    protected final PlayerCacheManager eglCore;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private final int width;
    private final int height;

    public AnimationFrame(PlayerCacheManager eglCore, int width, int height) {
        this.eglCore = eglCore;
        this.width = width;
        this.height = height;
        surface = eglCore.createOffscreenSurface(width, height);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(surface);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void release() {
        if (surface != EGL14.EGL_NO_SURFACE) {
            eglCore.releaseSurface(surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
    }
}
