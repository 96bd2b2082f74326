/*
 * Video surface on a TextureView that creates and drives a DorsazoMediaPlayer. load or loadAndPlay
 * records the source and flags, and prepareSource builds a player only once a source is set and
 * the SurfaceTexture is available, so whichever comes last triggers it. When the texture is
 * destroyed, the play position is saved and the player released. The next available texture
 * prepares again, and onPrepared seeks back to that position and starts or holds playback
 * according to the flags. onMeasure either fills the parent or fits the video aspect ratio,
 * optionally turned 90 degrees by softRotate.
 */
package ashy.earl.player.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import app.core.Logger2;

import com.dorsazo.player.base.app.AppContext;

public class DorsazoTextureVideoView extends TextureView {
    private DorsazoMediaPlayer player;
    private Boolean keepRatio;
    private boolean fullscreen = false;
    private int videoWidth;
    private int videoHeight;
    private boolean surfaceReady;
    private String dataSource;
    private boolean prepared;
    private boolean hwDecode;
    /**
     * Set by play and loadAndPlay; makes onPrepared start playback and clear resumePos.
     */
    private boolean restartOnPrepare;
    /**
     * Set by load; keeps onPrepared from starting unless restartOnPrepare is set.
     */
    private boolean pausedOnPrepare;
    /**
     * Passed to the player factory; set by setReady and never cleared here.
     */
    private boolean ready;
    /**
     * Position saved when the texture is destroyed and sought to on the next prepare; 0 means
     * start from the beginning.
     */
    private long resumePos;
    private DorsazoMediaPlayer.OnPlayListener playListener;
    private boolean softRotate;
    /**
     * Wraps the current SurfaceTexture for the player; created in prepareSource and released with
     * the player.
     */
    private Surface surface;

    public DorsazoTextureVideoView(Context context) {
        super(context);
        initSurfaceListener();
    }

    private SurfaceTextureListener surfaceListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.e("zht", "zzz- surfaceTextureCreated");
            surfaceReady = true;
            // Covers the case where load ran before the texture existed.
            prepareSource();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.e("zht", "zzz- surfaceSizeChanged");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.e("zht", "zzz- surfaceTextureDestroyed");
            // Cleared first so a load arriving after destruction makes no attempt to build on a
            // dead texture.
            surfaceReady = false;
            if (player != null) {
                // Read before releasing, since releasePlayer nulls the player.
                resumePos = player.getPlayPos();
            }
            releasePlayer();
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private void initSurfaceListener() {
        setSurfaceTextureListener(surfaceListener);
    }

    private DorsazoMediaPlayer.OnVideoSizeChangeListener sizeListener = new DorsazoMediaPlayer.OnVideoSizeChangeListener() {
        @Override
        public void onVideoSizeChanged(DorsazoMediaPlayer dorsazoMediaPlayer, int width, int height) {
            videoWidth = width;
            videoHeight = height;
            // A new size triggers a layout pass so onMeasure can recompute the fitted box.
            requestLayout();
        }
    };

    /**
     * Undoes any rotation: pivot at the centre, no rotation and no translation.
     */
    private void layoutNormal() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        setPivotX(width / 2);
        setPivotY(height / 2);
        setRotation(0);
        setTranslationX(0);
        setTranslationY(0);
    }

    /**
     * Turns the view 90 degrees; the measured sides are already swapped by onMeasure. Example:
     * measured 1080x1920 gives pivot (960, 540) and a shift of d = (1920 - 1080) / 2 = 420 on both
     * axes.
     */
    private void layoutRotated() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        setPivotX(height / 2);
        setPivotY(width / 2);
        setRotation(90);
        float d = (height - width) / 2;
        setTranslationX(d);
        setTranslationY(d);
    }

    private DorsazoMediaPlayer.OnPlayListener internalPlayListener = new DorsazoMediaPlayer.OnPlayListener() {
        @Override
        public void onPrepared(DorsazoMediaPlayer player) {
            prepared = true;
            if (playListener != null) {
                playListener.onPrepared(player);
            }
            player.setLooping(true);
            if (resumePos > 0) {
                // The saved position is restored first. restartOnPrepare then clears it and always
                // starts playback, overriding pausedOnPrepare. load resets restartOnPrepare to
                // false.
                player.seekTo((int) resumePos);
            }
            if (restartOnPrepare) {
                resumePos = 0;
                player.start();
            } else {
                if (pausedOnPrepare) {
                    // A load without play leaves the player prepared but stopped at the resumed
                    // position.
                    return;
                }
                player.start();
            }
        }

        @Override
        public void onError(DorsazoMediaPlayer player, Exception e) {
            Log.e("View", "onError", e);
            if (playListener != null) {
                playListener.onError(player, e);
            }
        }

        @Override
        public void onPlayEnd(DorsazoMediaPlayer player) {
            Log.d("View", "onPlayEnd");
            if (playListener != null) {
                playListener.onPlayEnd(player);
            }
        }
    };

    /**
     * Called from both load paths and from surface availability; the early returns make it a no-op
     * until a surface and a source both exist.
     */
    private void prepareSource() {
        if (!surfaceReady) {
            return;
        }
        if (dataSource == null) {
            return;
        }
        // Each call replaces any existing player and surface, so one player at a time is bound to
        // this view.
        releasePlayer();
        player = DorsazoMediaPlayer.MediaPlayerFactory.createPlayer(ready, dataSource);
        player.setOnVideoSizeChangeListener(sizeListener);
        player.setOnPlayListener(internalPlayListener);
        player.setDataSource(dataSource);
        if (surface != null) {
            surface.release();
            surface = null;
        }
        surface = new Surface(getSurfaceTexture());
        player.prepare(hwDecode ? 1 : 3, surface, AppContext.getApplication());
        player.prepare(hwDecode ? 1 : 3, surface, getSurfaceTexture(), getWidth(), getHeight(), AppContext.getApplication());
    }

    /**
     * Null before the first prepare and after release.
     */
    public DorsazoMediaPlayer getPlayer() {
        return player;
    }

    /**
     * Loads without starting: onPrepared seeks and stops there until play is called.
     */
    public void load(String src, boolean hwDecode) {
        dataSource = src;
        this.hwDecode = hwDecode;
        restartOnPrepare = false;
        pausedOnPrepare = true;
        prepareSource();
    }

    public void setReady() {
        ready = true;
    }

    /**
     * Fullscreen takes the parent's spec, swapped when softRotate is set so the rotated view
     * covers the parent. Otherwise, once the video size is known, the view shrinks to the largest
     * box with the video's ratio inside the space, which is also swapped when softRotate is set.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fullscreen) {
            if (softRotate) {
                super.onMeasure(heightMeasureSpec, widthMeasureSpec);
                layoutRotated();
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                layoutNormal();
            }
            return;
        }
        // Until the player reports a size, the default measurement is used.
        if (videoWidth == 0 || videoHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float videoRatio = (float) videoWidth / (float) videoHeight;
        if (softRotate) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        float layoutRatio = (float) width / (float) height;
        int realWidthSpec;
        int realHeightSpec;
        // Example: a 1920x1080 video (ratio 1.78) in 1000x1000 gives 1000 wide and (int)(1000 /
        // 1.78) = 562 high; a 1080x1920 video in the same space gives 1000 high and 562 wide.
        if (videoRatio >= layoutRatio) {
            realHeightSpec = MeasureSpec.makeMeasureSpec((int) (width / videoRatio), MeasureSpec.EXACTLY);
            realWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        } else {
            realHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            realWidthSpec = MeasureSpec.makeMeasureSpec((int) (height * videoRatio), MeasureSpec.EXACTLY);
        }
        Logger2.errorFormat("player", "%s~ onMeasure, %dx%d mFullscreen:%b -> %dx%d", "video", videoWidth, videoHeight, fullscreen, width, height);
        setMeasuredDimension(MeasureSpec.getSize(realWidthSpec), MeasureSpec.getSize(realHeightSpec));
        if (softRotate) {
            layoutRotated();
        } else {
            layoutNormal();
        }
    }

    /**
     * Only stores the flags; no layout is requested, so the change shows on the next measure pass.
     */
    public void setDisplayMode(boolean fullscreen, boolean keepRatio) {
        this.fullscreen = fullscreen;
        this.keepRatio = keepRatio;
    }

    /**
     * Starts now if already prepared; otherwise restartOnPrepare makes onPrepared start once
     * preparation finishes.
     */
    public void play() {
        restartOnPrepare = true;
        if (prepared) {
            player.start();
        }
    }

    /**
     * Leaves pausedOnPrepare as it was, but restartOnPrepare makes onPrepared start regardless.
     */
    public void loadAndPlay(String src, boolean hwDecode) {
        dataSource = src;
        this.hwDecode = hwDecode;
        restartOnPrepare = true;
        prepareSource();
    }

    public void setOnPlayListener(DorsazoMediaPlayer.OnPlayListener l) {
        playListener = l;
    }

    public void setSoftRotate(boolean soft) {
        // An unchanged value returns early, so no layout pass is requested.
        if (softRotate == soft) {
            return;
        }
        softRotate = soft;
        requestLayout();
    }


    /**
     * Clears prepared first so play cannot call start on a released player; both release steps
     * check for null, so repeated calls do nothing extra.
     */
    public void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.stopAndRelease();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
}
