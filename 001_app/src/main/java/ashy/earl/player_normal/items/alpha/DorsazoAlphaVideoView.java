/*
 * Plays a video into an OpenGL texture and shows it as a view that can be transparent, sized from
 * half the video's width. TextureRenderer makes a Surface on the GL thread, and
 * SurfacePreparedTask carries it to AppContext's loop, which sets surfaceReady and surface and
 * calls startPlayer. startPlayer needs both a surface and a data source, so whichever of a play
 * call or the surface's arrival comes last builds the player. The renderer's one-shot frame
 * listener then runs startAfterPrepare on the first decoded frame. That method pauses the player,
 * applies looping and any saved position, and starts playback depending on playRequested and
 * holdPlayback. When the texture surface is destroyed, the playback position is saved and
 * everything is released.
 */
package ashy.earl.player_normal.items.alpha;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;

import ashy.earl.player.widget.DorsazoMediaPlayer;
import app.core.Logger2;
import com.dorsazo.player.base.app.AppContext;

public class DorsazoAlphaVideoView extends GLTextureView{

    /**
     * Chosen once, when the class loads, from Build.MODEL. When it is true, startPlayer creates
     * the ExoMediaPlayer implementation; otherwise it creates the FrameworkMediaPlayer one.
     */
    private static final boolean useAltPlayer = Build.MODEL.equals("VIM3") || Build.MODEL.contains("tx3288") || Build.MODEL.contains("Lenovo_3399");

    private String dataSource;
    private boolean playRequested;
    private boolean fullscreen = false;
    private boolean softRotate;

    private Boolean horizontalHint;
    private Surface surface;
    private DorsazoMediaPlayer player;
    private TextureRenderer renderer;

    private int videoWidth, videoHeight;
    /**
     * Stores the reported frame size and asks for a new layout so that onMeasure can size the view
     * from it. Until both values are non-zero, onMeasure falls back to the default measure.
     */
    private DorsazoMediaPlayer.OnVideoSizeChangeListener videoSizeListener = new DorsazoMediaPlayer.OnVideoSizeChangeListener() {
        @Override
        public void onVideoSizeChanged(DorsazoMediaPlayer mp, int w, int h) {
            Logger2.errorFormat("player", "%s~ onVideoSizeChanged:%dx%d, mHorizontalHint:%s", "video", w, h, horizontalHint);
            videoWidth = w;
            videoHeight = h;
            requestLayout();
        }
    };
    /**
     * Set by startAfterPrepare on the first frame, and cleared by startPlayer and release.
     * resume() starts the player directly only while it is true.
     */
    private boolean isPrepared;
    /**
     * Read when the texture surface is destroyed. The next startAfterPrepare seeks to it, but only
     * clears it when playback was requested.
     */
    private long savedPosition;
    private DorsazoMediaPlayer.OnPlayListener playEventListener = new DorsazoMediaPlayer.OnPlayListener() {
        @Override
        public void onPrepared(DorsazoMediaPlayer player) {
            Log.d("View", "onPrepared");
            player.start();
        }

        @Override
        public void onError(DorsazoMediaPlayer mp, Exception e) {
            Log.e("View", "onError", e);
            if (playListener != null)
                playListener.onError(mp, e);
        }

        @Override
        public void onPlayEnd(DorsazoMediaPlayer mp) {
            Log.d("View", "onPlayEnd");
            if (playListener != null)
                playListener.onPlayEnd(mp);
        }

    };
    private boolean surfaceReady;
    private DorsazoMediaPlayer.OnPlayListener playListener;
    /**
     * Set by playDataSource and never cleared by the code here. While it is true and playRequested
     * is false, the first frame stays paused until resume().
     */
    private boolean holdPlayback;
    private boolean useFastPrepare;

    // Called once the first decoded frame reaches the renderer.
    private void startAfterPrepare()
    {
        final DorsazoMediaPlayer player = this.player;
        // Pausing first holds the first frame while looping, the listener and the seek are
        // applied. Example: after playDataSource, playRequested is false and holdPlayback is true,
        // so neither branch below starts playback. After playImmediately, playRequested is true,
        // so playback starts and the saved position is dropped.
        player.pause();
        Log.d("alpha", "pause at first frame");
        isPrepared = true;
        player.setLooping(true);
        if (playListener != null)
            playListener.onPrepared(player);
        if (savedPosition > 0) {
            player.seekTo((int) savedPosition);
        }
        if (playRequested) {
            savedPosition = 0;
            player.start();
        } else if (!holdPlayback) {
            player.start();
        }
    }


    /**
     * Undoes the rotation and shift set by layoutLandscape, pivoting about the view's centre.
     */
    private void layoutPortrait() {
        int newWidth = getMeasuredWidth(), newHeight = getMeasuredHeight();
        setPivotX(newWidth / 2);
        setPivotY(newHeight / 2);
        setRotation(0);
        setTranslationX(0);
        setTranslationY(0);
    }

    /**
     * Rotates the view 90 degrees about a pivot built from the swapped measured sizes, then shifts
     * it by half their difference. Example: a measured size of 1080x1920 gives a pivot of (960,
     * 540) and a shift of 420 on both axes.
     */
    private void layoutLandscape() {
        int newWidth = getMeasuredWidth(), newHeight = getMeasuredHeight();
        setPivotX(newHeight / 2);
        setPivotY(newWidth / 2);
        setRotation(90);
        setTranslationX((newHeight - newWidth) / 2);
        setTranslationY((newHeight - newWidth) / 2);
    }


    public DorsazoAlphaVideoView(Context context) {
        super(context);
        this.initView();
    }

    public DorsazoAlphaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    /**
     * These static helpers let SurfacePreparedTask, running on the app loop, set private state and
     * trigger startPlayer.
     */
    static void setSurface(DorsazoAlphaVideoView view, Surface surface) {
        view.surface = surface;
    }

    static void setSurfaceReady(DorsazoAlphaVideoView view, boolean surfaceReady) {
        view.surfaceReady = surfaceReady;
    }

    static void onSurfacePrepared(DorsazoAlphaVideoView view) {
        view.startPlayer();
    }

    /**
     * Any earlier player is released before a new one is made. The frame listener is re-armed
     * because the renderer clears it after one frame. prepare receives 1 when fast prepare was
     * asked for and 3 otherwise, together with the Surface from the renderer.
     */
    private void startPlayer() {
        if (surfaceReady && dataSource != null) {
            if (this.player != null) {
                this.player.stopAndRelease();
            }
            isPrepared = false;
            renderer.setFrameListener(this::startAfterPrepare);
            this.player = DorsazoAlphaVideoView.useAltPlayer ? new DorsazoMediaPlayer.ExoMediaPlayer() : new DorsazoMediaPlayer.FrameworkMediaPlayer();
            Logger2.debug("alpha", "startPlayInner, use " + DorsazoAlphaVideoView.useAltPlayer + ": " + this.player);
            this.player.setOnVideoSizeChangeListener(this.videoSizeListener);
            this.player.setOnPlayListener(this.playEventListener);
            this.player.setDataSource(this.dataSource);
            this.player.prepare(useFastPrepare ? 1 : 3, this.surface, AppContext.getApplication());
        }
    }

    /**
     * Both listeners are registered before setRenderer, so the first onSurfaceCreated can already
     * report the Surface. The EGL config asks for 8-bit RGBA with a 16-bit depth buffer. A
     * non-opaque view lets the blended alpha show what lies behind it.
     */
    private void initView() {
        renderer = new TextureRenderer();
        renderer.setSurfaceListener(this::onSurfaceAvailable);
        renderer.setFrameListener(this::startAfterPrepare);

        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setPreserveEGLContextOnPause(true);
        setOpaque(false);

        setRenderer(renderer);
    }

    private void onSurfaceAvailable(Surface t) {
        // Hands the Surface to AppContext's loop, so the view's fields and the player are changed
        // there rather than inside the renderer callback.
        AppContext.getLoop().postTask(new SurfacePreparedTask(this, t));
    }

    /**
     * Holds at the first frame: with holdPlayback true and playRequested false, startAfterPrepare
     * does not start playback, so a later resume() is needed.
     */
    public void playDataSource(String dataSource, boolean isFastPrepare) {
        this.dataSource = dataSource;
        this.useFastPrepare = isFastPrepare;
        holdPlayback = true;
        playRequested = false;
        startPlayer();
    }

    public void setFullscreen(boolean fullScreen, boolean horizontal) {
        this.fullscreen = fullScreen;
        horizontalHint = horizontal;
    }

    /**
     * Before preparation, this only records the request, and startAfterPrepare honours it on the
     * first frame.
     */
    public void resume() {
        playRequested = true;
        if (isPrepared)
            player.start();
    }

    /**
     * Unlike playDataSource, this leaves holdPlayback unchanged; playRequested alone makes
     * startAfterPrepare start playback.
     */
    public void playImmediately(String dataSource, boolean isFastPrepare) {
        this.dataSource = dataSource;
        useFastPrepare = isFastPrepare;
        playRequested = true;
        startPlayer();
    }

    /**
     * Each step checks for null, so repeated calls do nothing more. Clearing the frame listener
     * stops a pending first frame from reaching startAfterPrepare after the player has been
     * dropped.
     */
    public void release() {
        isPrepared = false;
        if (player != null) {
            player.stopAndRelease();
            player = null;
        }
        if (renderer != null) {
            renderer.setFrameListener(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    public DorsazoMediaPlayer getPlayer() {
        return player;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In fullscreen the video size is ignored. With softRotate, the specs are passed swapped
        // before the rotation is applied.
        if (fullscreen) {
            if (softRotate) {
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);
                layoutLandscape();
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                layoutPortrait();
            }
            return;
        }
        if (videoWidth != 0 && videoHeight != 0) {
            int currentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int currentHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Each video frame holds two halves side by side, so only half the width is shown.
            float actualViewRate = (videoWidth / 2f) / videoHeight;
            int newWidth, newHeight;
            if (softRotate) {
                newWidth = currentHeight;
                newHeight = currentWidth;
            } else {
                newWidth = currentWidth;
                newHeight = currentHeight;
            }
            float containerRate = newWidth / ((float) newHeight);
            int w, h;
            // Example: a 1920x1080 video gives a shown ratio of 960/1080, about 0.889. In a
            // 1080x1920 container (ratio 0.5625) the first branch runs, giving width 1080 and
            // height (int)(1080 / 0.889), about 1215. The spec named w holds the height and h
            // holds the width, which is why setMeasuredDimension takes h first.
            if (actualViewRate >= containerRate) {
                w = MeasureSpec.makeMeasureSpec((int) (newWidth / actualViewRate), MeasureSpec.EXACTLY);
                h = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
            } else {
                w = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
                h = MeasureSpec.makeMeasureSpec((int) (newHeight * actualViewRate), MeasureSpec.EXACTLY);
            }
            Logger2.errorFormat("player", "%s~ onMeasure, %dx%d mFullscreen:%b -> %dx%d", "video", videoWidth, videoHeight, fullscreen, newWidth, newHeight);
            setMeasuredDimension(MeasureSpec.getSize(h), MeasureSpec.getSize(w));
            if (softRotate) {
                layoutLandscape();
            } else {
                layoutPortrait();
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Clearing surfaceReady stops later play calls from building a player until a new surface
        // arrives. The position is read before release() drops the player.
        surfaceReady = false;
        if (player != null) {
            savedPosition = player.getPlayPos();
        }
        release();
        return super.onSurfaceTextureDestroyed(surface);
    }

    public void setOnPlayListener(DorsazoMediaPlayer.OnPlayListener listener) {
        this.playListener = listener;
    }

    public void setSoftRotate(boolean v)
    {
        // Skips the relayout when the value is unchanged.
        if (this.softRotate == v)
            return;
        this.softRotate = v;
        this.requestLayout();
    }

}
