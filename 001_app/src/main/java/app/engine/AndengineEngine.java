package app.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.andengine.engine.Engine;

import app.font.FontManager;
import app.gl.VertexBufferManager;
import app.graphics.VertexManager;
import app.scene.Scene;
import app.texture.TextureManager;
import render.Updatable;
import settings.ScreenConfig;

/**
 * The cover scenes' engine (AndEngine's Engine): once started it steps the scene and the frame
 * listener about 60 times a second on the main loop, with the seconds since the last step, until
 * it is stopped or released.
 */
public class AndengineEngine extends Engine {
    private static final long FRAME_MS = 16;

    private final ScreenConfig config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextureManager textureManager = new TextureManager();
    private final FontManager fontManager = new FontManager();
    private final VertexManager vertexManager = new VertexManager();
    private final VertexBufferManager shaderManager = new VertexBufferManager();
    private Scene scene;
    private Updatable frameListener;
    private boolean running;
    private long lastFrameMs;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            float seconds = (now - lastFrameMs) / 1000f;
            lastFrameMs = now;
            if (frameListener != null) {
                frameListener.update(seconds);
            }
            if (scene != null) {
                scene.update(seconds);
            }
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public AndengineEngine(ScreenConfig config) {
        this.config = config;
    }

    public void initialize() {
        shaderManager.onCreate();
    }

    public ScreenConfig getConfig() {
        return config;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public Scene getScene() {
        return scene;
    }

    public void setFrameListener(Updatable listener) {
        this.frameListener = listener;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        lastFrameMs = SystemClock.uptimeMillis();
        handler.postDelayed(frame, FRAME_MS);
    }

    /** Pauses the steps. */
    public void stop() {
        running = false;
        handler.removeCallbacks(frame);
    }

    public boolean isRunning() {
        return running;
    }

    /** Loads the textures again, as after a lost GL context. */
    public void reload() {
        vertexManager.reloadAll();
    }

    public void release() {
        stop();
        shaderManager.destroyAll();
        scene = null;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public FontManager getFontManager() {
        return fontManager;
    }

    public VertexManager getVertexManager() {
        return vertexManager;
    }

    public VertexBufferManager getShaderManager() {
        return shaderManager;
    }
}
