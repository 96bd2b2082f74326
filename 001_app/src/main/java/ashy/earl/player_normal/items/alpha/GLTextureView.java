package ashy.earl.player_normal.items.alpha;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that renders with OpenGL ES on its own thread, in the way GLSurfaceView does for
 * a SurfaceView: the renderer is told when the surface is made and resized, then draws frames
 * continuously (about 60 a second) until the surface texture is destroyed.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "GLTextureView";
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final long FRAME_INTERVAL_MS = 16;

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    private Renderer renderer;
    private int clientVersion = 2;
    private int[] configSpec = {8, 8, 8, 8, 16, 0};
    private boolean preserveContext;
    private GLThread thread;

    public GLTextureView(Context context) {
        super(context);
        super.setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
        configSpec = new int[]{red, green, blue, alpha, depth, stencil};
    }

    public void setPreserveEGLContextOnPause(boolean preserve) {
        preserveContext = preserve;
    }

    public boolean getPreserveEGLContextOnPause() {
        return preserveContext;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        thread = new GLThread(surface, width, height);
        thread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        GLThread t = thread;
        if (t != null) {
            t.resize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        GLThread t = thread;
        thread = null;
        if (t != null) {
            t.finish();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GLThread extends Thread {
        private final SurfaceTexture surfaceTexture;
        private int width;
        private int height;
        private boolean sizeChanged = true;
        private boolean done;

        GLThread(SurfaceTexture surfaceTexture, int width, int height) {
            super("GLTextureView");
            this.surfaceTexture = surfaceTexture;
            this.width = width;
            this.height = height;
        }

        synchronized void resize(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
        }

        void finish() {
            synchronized (this) {
                done = true;
            }
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            int[] attribs = {
                    EGL10.EGL_RED_SIZE, configSpec[0],
                    EGL10.EGL_GREEN_SIZE, configSpec[1],
                    EGL10.EGL_BLUE_SIZE, configSpec[2],
                    EGL10.EGL_ALPHA_SIZE, configSpec[3],
                    EGL10.EGL_DEPTH_SIZE, configSpec[4],
                    EGL10.EGL_STENCIL_SIZE, configSpec[5],
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0) {
                Log.e(TAG, "no EGL config for " + java.util.Arrays.toString(configSpec));
                egl.eglTerminate(display);
                return;
            }
            EGLConfig config = configs[0];
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                    new int[]{EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL10.EGL_NONE});
            EGLSurface surface = egl.eglCreateWindowSurface(display, config, surfaceTexture, null);
            if (surface == null || surface == EGL10.EGL_NO_SURFACE || !egl.eglMakeCurrent(display, surface, surface, context)) {
                Log.e(TAG, "EGL surface setup failed: 0x" + Integer.toHexString(egl.eglGetError()));
                egl.eglDestroyContext(display, context);
                egl.eglTerminate(display);
                return;
            }
            GL10 gl = (GL10) context.getGL();
            Renderer r = renderer;
            if (r != null) {
                r.onSurfaceCreated(gl, config);
            }
            while (true) {
                int w;
                int h;
                boolean changed;
                synchronized (this) {
                    if (done) {
                        break;
                    }
                    w = width;
                    h = height;
                    changed = sizeChanged;
                    sizeChanged = false;
                }
                if (r != null) {
                    if (changed) {
                        r.onSurfaceChanged(gl, w, h);
                    }
                    r.onDrawFrame(gl);
                    egl.eglSwapBuffers(display, surface);
                }
                try {
                    Thread.sleep(FRAME_INTERVAL_MS);
                } catch (InterruptedException e) {
                    break;
                }
            }
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }
    }
}
