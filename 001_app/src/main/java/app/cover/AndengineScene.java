/*
 * Hosts an engine and its GL surface view inside a player item, and builds the scene from renderer
 * callbacks. doPrepare creates the engine from the subclass's ScreenConfig and adds a
 * RenderSurfaceView that uses the engine as renderer and this object as listener. The first
 * onGameStateChanged call runs a chain of callbacks: createResources, buildScene, engine.setScene,
 * onGameCreated, and then a main-thread post that starts the engine. The flags gameCreating,
 * resourcesLoaded, reloadPending and enginePaused are shared by these steps. They decide whether a
 * later state change reloads, defers a reload or starts creation. doStop and doRelease undo this
 * by stopping the engine and removing the view.
 */
package app.cover;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.andengine.opengl.util.GLState;
import org.andengine.opengl.view.IRendererListener;
import org.andengine.opengl.view.RenderSurfaceView;

import ashy.earl.player.PlayItem;
import app.callback.CreateSceneCallback;
import app.callback.GameCreatedCallback;
import app.callback.PopulateCallback;
import app.cover2.CoverWidget;
import app.engine.AndengineEngine;
import app.font.FontManager;
import app.graphics.VertexManager;
import app.gl.VertexBufferManager;
import app.log.ErrorLogger;
import app.scene.Scene;
import settings.ScreenConfig;
import app.texture.TextureManager;

public abstract class AndengineScene extends PlayItem implements IRendererListener {
    /**
     * Static, so every instance shares it; the last doPrepare to run sets it together with
     * screenWidth.
     */
    private static float scale;
    private static int screenWidth;

    protected AndengineEngine engine;
    private boolean gameCreating;
    /**
     * True whenever the engine is stopped; doPrepare sets it and only resumeGame clears it.
     */
    private boolean enginePaused;
    /**
     * Set when a state change arrives while creation is still running; onGameCreated consumes it
     * and runs one reload.
     */
    private boolean reloadPending;
    private boolean resourcesLoaded;
    private FrameLayout rootLayout;
    protected RenderSurfaceView surfaceView;

    public AndengineScene(CoverWidget ownerWidget) {
        super("AndengineItem", ownerWidget);
    }

    /**
     * Defers resumeGame to the main looper, so the engine starts on the main thread after the
     * current creation chain has returned, not inside it.
     */
    private void postResumeGame() {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                resumeGame();
            }
        };
        handler.post(runnable);
    }

    @Override
    protected void doPrepare(FrameLayout layout) {
        rootLayout = layout;

        screenWidth = rootLayout.getWidth();
        // Float division keeps fractions: a 1080 px wide layout gives 1.5, a 720 px one gives 1.0.
        scale = screenWidth / 720.0F;
        // The engine begins stopped, and resumeGame clears this flag once the game exists.
        enginePaused = true;
        engine = createEngine(createEngineConfig());
        engine.initialize();

        surfaceView = new RenderSurfaceView(rootLayout.getContext());
        // The engine draws the frames, and this object receives the renderer callbacks that lead
        // to onGameStateChanged.
        surfaceView.setRenderer(engine, this);
        // Placing the surface above the window with an RGBA_8888 format lets the subclasses' fully
        // transparent backgrounds show what lies beneath.
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);

        reportPrepared(0);

        rootLayout.addView(surfaceView, 0);
    }

    @Override
    protected void doStart() {
    }

    @Override
    protected void doStop() {
        // Only a running engine is paused, so a stop before creation finishes, or a second stop,
        // does nothing.
        if (!enginePaused) {
            surfaceView.onPause();
            // onResumeResources is what stops the engine and sets enginePaused back to true.
            onResumeResources();
        }
    }

    @Override
    protected void doRelease() {
        // engine is nulled only after destroyTextures and onUnloadResources, because
        // destroyTextures reads the engine's config and managers.
        engine.release();
        try {
            destroyTextures();
        } catch (Throwable t) {
            ErrorLogger.logError(getClass().getSimpleName() + ".onDestroyResources failed. @(Thread: '" + Thread.currentThread().getName() + "')", t);
        }
        // Clearing resourcesLoaded keeps a later onGameStateChanged from taking the reload branch.
        onUnloadResources();
        engine = null;

        RenderSurfaceView renderSurfaceView = surfaceView;
        if (renderSurfaceView != null) {
            rootLayout.removeView(renderSurfaceView);
            surfaceView = null;
        }
    }

    public abstract ScreenConfig createEngineConfig();

    /**
     * Subclasses may override this to build another engine from the same config; doPrepare calls
     * it once per prepare.
     */
    public AndengineEngine createEngine(ScreenConfig config) {
        return new AndengineEngine(config);
    }

    // Creates resources, then builds and populates the scene, then marks the game as created.
    protected synchronized void startGameCreation() {
        // The callbacks are declared innermost first because each stage holds the next:
        // createScene passes populate to loadScene, and populate passes gameCreated to
        // populateScene.
        final GameCreatedCallback gameCreated = new GameCreatedCallback() {
            @Override
            public void onCreated() {
                // A failure in onGameCreated is logged here, so postResumeGame still runs and the
                // engine starts anyway.
                try {
                    onGameCreated();
                } catch (Throwable t) {
                    ErrorLogger.logError(AndengineScene.this.getClass().getSimpleName() + ".onGameCreated failed. @(Thread: '" + Thread.currentThread().getName() + "')", t);
                }
                postResumeGame();
            }
        };

        final PopulateCallback populate = new PopulateCallback() {
            @Override
            public void onPopulate(Scene scene) {
                engine.setScene(scene);
                try {
                    populateScene(scene, gameCreated);
                } catch (Throwable t) {
                    ErrorLogger.logError(AndengineScene.this.getClass().getSimpleName() + ".onPopulateScene failed. @(Thread: '" + Thread.currentThread().getName() + "')", t);
                }
            }
        };

        final CreateSceneCallback createScene = new CreateSceneCallback() {
            @Override
            public void onCreate() {
                try {
                    // Each stage runs inside the previous stage's try, so a throw ends the chain
                    // there. If buildScene throws, this catch logs it, and setScene, onGameCreated
                    // and resumeGame never run, which leaves the engine stopped.
                    loadScene(populate);
                } catch (Throwable t) {
                    ErrorLogger.logError(AndengineScene.this.getClass().getSimpleName() + ".onCreateScene failed. @(Thread: '" + Thread.currentThread().getName() + "')", t);
                }
            }
        };

        try {
            createGameWith(createScene);
        } catch (Throwable t2) {
            // Only a throw from createResources reaches this catch, because the later stages catch
            // their own failures.
            ErrorLogger.logError(getClass().getSimpleName() + ".onCreateGame failed. @(Thread: '" + Thread.currentThread().getName() + "')", t2);
        }
    }

    public final void createGameWith(CreateSceneCallback createScene) {
        // Resources come first so that buildScene can use the regions that createResources filled
        // in.
        createResources();
        createScene.onCreate();
    }

    public final void loadScene(PopulateCallback populate) {
        populate.onPopulate(buildScene());
    }

    protected abstract void createResources();

    protected abstract Scene buildScene();

    public void destroyTextures() {
        // Textures are cleared only when isFlagEnabled is set and fonts only when isRetryFailed is
        // set, so both, either or neither may be cleared.
        if (engine.getConfig().getConfigHolder().isFlagEnabled()) {
            getTextureManager().clear();
        }
        if (engine.getConfig().getConfigHolder().isRetryFailed()) {
            getFontManager().clear();
        }
    }

    public void onGameCreated() {
        // Resources are marked loaded before reloadPending is checked, so a state change that
        // arrived during creation leads to exactly one reloadResources here.
        resourcesLoaded = true;
        if (reloadPending) {
            reloadPending = false;
            try {
                reloadResources();
            } catch (Throwable t) {
                ErrorLogger.logError(getClass().getSimpleName() + ".onReloadResources failed. @(Thread: '" + Thread.currentThread().getName() + "')", t);
            }
        }
    }

    @Override
    public void onGameStateChanged(GLState state) {
        // There are three cases. After creation, it reloads and restarts a stopped engine; during
        // creation, it records a deferred reload; otherwise it begins creation.
        if (resourcesLoaded) {
            reloadResources();
            if (enginePaused && resourcesLoaded) {
                resumeGame();
            }
        } else if (gameCreating) {
            reloadPending = true;
        } else {
            // Set before creation starts, so a state change during creation is deferred and does
            // not start a second creation.
            gameCreating = true;
            startGameCreation();
        }
    }

    @Override
    public void onSurfaceChanged(GLState state, int width, int height) {
    }

    public void onUnloadResources() {
        resourcesLoaded = false;
    }

    public void onResumeResources() {
        enginePaused = true;
        engine.stop();
    }

    public final void populateScene(Scene scene, GameCreatedCallback gameCreated) {
        // The scene is ignored here because onPopulate has already handed it to the engine;
        // creation finishes at once.
        gameCreated.onCreated();
    }

    public void reloadResources() {
        engine.reload();
    }

    public void resumeGame() {
        engine.start();
        enginePaused = false;
    }

    protected final Context getAppContext() {
        // Valid only after doPrepare has set rootLayout.
        return rootLayout.getContext();
    }

    public TextureManager getTextureManager() {
        return engine.getTextureManager();
    }

    public FontManager getFontManager() {
        return engine.getFontManager();
    }

    public VertexManager getVertexManager() {
        return engine.getVertexManager();
    }

    public VertexBufferManager getShaderManager() {
        return engine.getShaderManager();
    }

    @Override
    public View getView2() {
        // Null after doRelease, because the view is removed and the field is cleared.
        return this.surfaceView;
    }
}
