/*
 * SurfaceView counterpart of the texture-based video view: it creates a DorsazoMediaPlayer on the
 * holder's Surface once the surface exists and a source is set. Surface creation posts
 * prepareSource to the view's message queue. Destruction saves the position and releases the
 * player, and onPrepared seeks back and starts unless playback is held. keepRatio can normalise
 * the reported video size to landscape or portrait before onMeasure fits the view to that aspect
 * ratio or, in fullscreen, to the parent.
 */
package ashy.earl.player.widget;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorsazo.player.base.app.AppContext;

public class DorsazoVideoView extends SurfaceView {
    private DorsazoMediaPlayer player;
    /**
     * Null until setDisplayMode; when set, the stored video size is forced to landscape (true) or
     * portrait (false).
     */
    private Boolean keepRatio;
    private boolean fullscreen = false;
    private int videoWidth;
    private int videoHeight;
    private boolean surfaceReady;
    private String dataSource;
    private boolean prepared;
    private boolean hwDecode;
    private boolean restartOnPrepare;
    /**
     * Set by load and cleared by play or loadAndPlay; when true, onPrepared leaves playback
     * stopped.
     */
    private boolean pausedOnPrepare;
    private boolean ready;
    /**
     * Position saved when the surface is destroyed and sought to on the next prepare.
     */
    private long resumePos;
    private DorsazoMediaPlayer.OnPlayListener playListener;

    public DorsazoVideoView(Context context) {
        super(context);
        initCallback();
    }

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.e("", "zzz- surfaceCreated");
            surfaceReady = true;
            // Preparation is posted instead of run inline, so it happens after this callback
            // returns.
            post(new Runnable() {
                @Override
                public void run() {
                    prepareSource();
                }
            });
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }


        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.e("", "zzz- surfaceDestroyed");
            surfaceReady = false;
            // Position is captured before releasePlayer drops the player.
            if (player != null) {
                resumePos = player.getPlayPos();
            }
            // The Surface belongs to the holder, so only the player is released here.
            releasePlayer();
        }
    };

    private void initCallback() {
        getHolder().addCallback(surfaceCallback);
    }

    private DorsazoMediaPlayer.OnVideoSizeChangeListener sizeListener = new DorsazoMediaPlayer.OnVideoSizeChangeListener() {
        @Override
        public void onVideoSizeChanged(DorsazoMediaPlayer dorsazoMediaPlayer, int width, int height) {
            // Example: a 1080x1920 report becomes 1920x1080 with keepRatio true and stays
            // 1080x1920 with false; with null it is kept as reported.
            if (keepRatio == null) {
                videoWidth = width;
                videoHeight = height;
            } else {
                int w = Math.max(width, height);
                int h = Math.min(width, height);
                if (keepRatio) {
                    videoWidth = w;
                    videoHeight = h;
                } else {
                    videoWidth = h;
                    videoHeight = w;
                }
            }
            requestLayout();
        }
    };

    private DorsazoMediaPlayer.OnPlayListener internalPlayListener = new DorsazoMediaPlayer.OnPlayListener() {
        @Override
        public void onPrepared(DorsazoMediaPlayer player) {
            prepared = true;
            if (playListener != null) {
                playListener.onPrepared(player);
            }
            // The seek runs before restartOnPrepare zeroes resumePos, so even a restart resumes
            // from the saved position this once.
            if (resumePos > 0) {
                player.seekTo((int) resumePos);
            }
            if (restartOnPrepare) {
                resumePos = 0;
            }
            player.setLooping(true);
            // Holds only after load; play and loadAndPlay clear the flag.
            if (pausedOnPrepare) {
                return;
            }
            player.start();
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

    private void prepareSource() {
        if (!surfaceReady) {
            return;
        }
        if (dataSource == null) {
            return;
        }
        releasePlayer();
        player = DorsazoMediaPlayer.MediaPlayerFactory.createPlayer(ready, dataSource);
        // If the factory returns null, the view has no player and prepared stays false, so play
        // starts nothing.
        if (player == null) return;
        player.setOnVideoSizeChangeListener(sizeListener);
        player.setOnPlayListener(internalPlayListener);
        player.setDataSource(dataSource);
        player.prepare(hwDecode ? 1 : 3, getHolder().getSurface(), AppContext.getApplication());
        player.prepare(hwDecode ? 1 : 3, getHolder().getSurface(), getHolder(), getWidth(), getHeight(), AppContext.getApplication());
    }

    public DorsazoMediaPlayer getPlayer() {
        return player;
    }

    /**
     * Loads without starting: onPrepared seeks and stops; restartOnPrepare keeps any earlier
     * value.
     */
    public void load(String src, boolean hwDecode) {
        dataSource = src;
        this.hwDecode = hwDecode;
        pausedOnPrepare = true;
        prepareSource();
    }

    public void setReady() {
        ready = true;
    }

    /**
     * Same aspect fit as the texture view, with no rotation; fullscreen uses the parent spec as
     * is.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fullscreen) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        if (videoWidth == 0 || videoHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float videoRatio = (float) videoWidth / (float) videoHeight;
        float layoutRatio = (float) width / (float) height;
        int realWidthSpec;
        int realHeightSpec;
        if (videoRatio >= layoutRatio) {
            realHeightSpec = MeasureSpec.makeMeasureSpec((int) (width / videoRatio), MeasureSpec.EXACTLY);
            realWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        } else {
            realHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            realWidthSpec = MeasureSpec.makeMeasureSpec((int) (height * videoRatio), MeasureSpec.EXACTLY);
        }
        setMeasuredDimension(MeasureSpec.getSize(realWidthSpec), MeasureSpec.getSize(realHeightSpec));
    }

    public void setDisplayMode(boolean fullscreen, boolean keepRatio) {
        this.fullscreen = fullscreen;
        this.keepRatio = keepRatio;
    }

    /**
     * Clears the hold so a later prepare also starts; if already prepared, starts now.
     */
    public void play() {
        restartOnPrepare = true;
        pausedOnPrepare = false;
        if (prepared) {
            player.start();
        }
    }

    public void loadAndPlay(String src, boolean hwDecode) {
        dataSource = src;
        this.hwDecode = hwDecode;
        restartOnPrepare = true;
        pausedOnPrepare = false;
        prepareSource();
    }

    public void setOnPlayListener(DorsazoMediaPlayer.OnPlayListener l) {
        playListener = l;
    }

    /**
     * Leaves the holder's Surface alone, since the SurfaceView manages it.
     */
    public void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.stopAndRelease();
            player = null;
        }
    }
}
