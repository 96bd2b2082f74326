/*
 * Shows a looping video in a FrameLayout, using one of two startup orders picked once at class
 * load. In poster mode (useSurfaceView), createView shows a still image and reports ready once it
 * loads. The SurfaceView is added only in onDetach, which also sets started, and playback begins
 * after the player prepares, while the poster fades out. In the other mode the SurfaceView is
 * added in createView, the player is prepared as soon as its surface exists, readiness is reported
 * on prepare, and onDetach starts playback. load must have created the player before the surface
 * appears, because startPlay does nothing without both.
 */
package com.dorsazo.ark;

import com.bumptech.glide.load.engine.GlideException;

import com.dorsazo.ark2.RenderParams;
import com.dorsazo.ark2.RenderResources;

import com.bumptech.glide.request.target.Target;

import com.dorsazo.player.base.app.AppContext;

import device.DeviceCheck;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ashy.earl.player.widget.DorsazoMediaPlayer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.File;

class VideoLayer extends Layer {
    /**
     * prepared and started are the two conditions maybeStartVideo waits for.
     */
    private boolean prepared;
    private boolean started;
    private Surface surface;

    public VideoLayer(RenderParams spec, RenderResources context) {
        super("video", spec, context);
    }

    /**
     * Evaluated once when the class loads, so every instance uses the same mode.
     */
    private static final boolean useSurfaceView = DeviceCheck.isLegacyDevice() || !DeviceCheck.isModernDevice();

    private DorsazoMediaPlayer mediaPlayer;
    private ImageView posterView; // only in useSurfaceView==true
    private FrameLayout container;

    /**
     * Adds a full-size SurfaceView at index 0, beneath any poster already in the container, so the
     * poster covers the video until it fades. The surface callbacks drive playback: creation
     * stores the surface and prepares the player, and destruction releases it.
     */
    private void attachVideo() {
        Log.e("ddd", "attachVideo:" + container.getWidth() + "*" + container.getHeight());
        SurfaceView surfaceView = new SurfaceView(container.getContext()) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                Log.d("VideoLayer", "ooo- onLayout() called with: changed = [" + changed + "], left = [" + left + "], top = [" + top + "], right = [" + right + "], bottom = [" + bottom + "]");
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                Log.d("VideoLayer", "ooo- onMeasure() called with: widthMeasureSpec = [" + widthMeasureSpec + "], heightMeasureSpec = [" + heightMeasureSpec + "]");
            }
        };
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.e("ddd", "surfaceCreated");
                surface = holder.getSurface();
                // In poster mode readiness was already reported by showPoster, so this callback
                // reports it only in the other mode.
                startPlay(() -> {
                    if (!useSurfaceView) {
                        notifyReady();
                    }
                });
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d("VideoLayer", "ooo- surfaceChanged() called with: holder = [" + holder + "], format = [" + format + "], width = [" + width + "], height = [" + height + "]");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Ending the surface also ends the player. Because mediaPlayer is then null, a
                // later surface makes startPlay return without preparing.
                releasePlayer();
            }
        });
        container.addView(surfaceView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        onVideoAttached();
    }

    /**
     * The SurfaceView is now in the container: have the container lay it out at its size.
     */
    private void onVideoAttached() {
        container.requestLayout();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stopAndRelease();
            this.mediaPlayer = null;
        }
    }

    private void fadeOutPoster() {
        if (posterView == null) {
            return;
        }
        // Fades to transparent over 500 ms, and the view stays in the container. In the other mode
        // posterView is null and nothing happens.
        posterView.animate().alpha(0f).setDuration(500).start();
    }

    private void maybeStartVideo() {
        // Called from both onDetach and onPrepared, so whichever of started and prepared becomes
        // true last starts the player.
        if (!started) {
            return;
        }
        if (prepared) {
            mediaPlayer.start();
            Log.e("ddd", "maybeStartVideo");
            fadeOutPoster();
        }
    }

    private void startPlay(Runnable onReady) {
        Log.e("ddd", "startPlay, mSurface:" + surface + ", mPlayer:" + mediaPlayer);
        // Both the surface and the player must exist; otherwise nothing is prepared and this path
        // reports no readiness.
        if (surface == null|| mediaPlayer == null) {
            return;
        }
        final String path = context.getVideoPath(spec.video);
        Log.e("ddd", "VideoView setVideoPath: " + path);
        mediaPlayer.setDataSource(path);
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnPlayListener(new DorsazoMediaPlayer.PlayListenerAdapter() {
            @Override
            public void onPrepared(DorsazoMediaPlayer player) {
                prepared = true;
                Log.e("ddd", "onPrepared:" + path);
                maybeStartVideo();
                if (onReady != null) {
                    onReady.run();
                }
            }

            @Override
            public void onError(DorsazoMediaPlayer player, Exception error) {
                // Once the context is initialized, a playback error counts as ready so the layer
                // does not hold things up; before that it is reported as an error.
                if (context.initialized) {
                    notifyReady();
                } else {
                    notifyError(error);
                }
            }
        });
        mediaPlayer.prepare(1, surface, AppContext.get());
    }

    /**
     * Shows the "&lt;video&gt;.jpg" preview image in the container and reports ready once it has
     * loaded or failed; without a preview file it reports ready right away.
     */
    private void showPoster() {
        if (!useSurfaceView) {
            throw new RuntimeException("Wrong state");
        }
        // The poster sits next to the video, named as the video's full path with .jpg appended.
        String posterFile = context.getVideoPath(spec.video) + ".jpg";
        if (!new File(posterFile).exists()) {
            notifyReady();
            return;
        }
        ImageView poster = new ImageView(container.getContext());
        poster.setScaleType(ImageView.ScaleType.FIT_XY);
        posterView = poster;
        container.addView(poster);
        ((RequestBuilder) Glide.with(AppContext.get()).load(posterFile).skipMemoryCache(true)).listener(new com.bumptech.glide.request.RequestListener() {
            public boolean onImageReady(Drawable resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean dataFromCache) {
                poster.setImageDrawable(resource);
                notifyReady();
                // Returning false lets Glide go on to set the result into the target as usual.
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException ex, Object model, Target target, boolean firstResource) {
                notifyReady();
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean dataFromCache) {
                // Adapts the untyped listener callback to the typed helper above.
                return onImageReady((Drawable) resource, model, target, dataSource, dataFromCache);
            }
        }).into(poster);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e("ddd", "start");
        // Marks the layer as started. In poster mode this is when the SurfaceView is created;
        // otherwise a player that is already prepared starts here.
        started = true;
        if (useSurfaceView) {
            attachVideo();
        } else {
            maybeStartVideo();
        }
    }

    @Override
    void detach() {
        super.detach();
        // Releases the player and clears the poster's drawable, so the view no longer holds the
        // image.
        releasePlayer();
        if (posterView != null) {
            posterView.setImageDrawable(null);
            posterView = null;
        }
    }

    @Override
    public void computeFrame(Context displayContext, float scale) {
        // Size sources are checked in order and later ones win: box over aspect over width/height.
        // Width 100 and height 50 with a 200x100 box and scale 1.5 give a 300x150 frame. If none
        // is set, the size stays 0x0.
        int viewW = 0, viewH = 0;
        if (spec.width != -1 && spec.height != -1) {
            viewW = (int) (spec.width * scale);
            viewH = (int) (spec.height * scale);
        }
        if (spec.aspect.width > 0 && spec.aspect.height > 0) {
            viewW = (int) (spec.aspect.width * scale);
            viewH = (int) (spec.aspect.height * scale);
        }
        if (spec.box.width > 0 && spec.box.height > 0) {
            viewW = (int) (spec.box.width * scale);
            viewH = (int) (spec.box.height * scale);
        }
        // Elements 4 and 5 of the affine matrix, scaled, become the frame origin. When setFrame
        // returns false, the view is not measured again.
        if (!setFrame((int) (spec.transform.affine.matrix[4] * scale), (int) (spec.transform.affine.matrix[5] * scale), viewW, viewH)) {
            return;
        }
        Log.e("VideoLayer", viewW + "x" + viewH + ", scale:" + scale);
        // The view is measured at exactly the computed size and then given layout params of the
        // same size.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(viewW, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(viewH, View.MeasureSpec.EXACTLY);
        ensureView(displayContext).measure(widthSpec, heightSpec);
        getView().setLayoutParams(new FrameLayout.LayoutParams(viewW, viewH));
    }

    @Override
    protected View createView(Context displayContext) {
        // The container is the layer's view, and the child it gets first depends on the mode.
        container = new FrameLayout(displayContext);
        if (useSurfaceView) {
            showPoster();
        } else {
            attachVideo();
        }
        return container;
    }

    @Override
    protected void load() {
        // Creates the player for the layer's video file. startPlay and maybeStartVideo use this
        // instance, and releasePlayer clears it.
        mediaPlayer = DorsazoMediaPlayer.MediaPlayerFactory.createPlayer(context.getVideoPath(spec.video));
    }
}
