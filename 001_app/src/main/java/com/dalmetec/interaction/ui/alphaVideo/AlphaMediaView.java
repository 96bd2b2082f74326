package com.dalmetec.interaction.ui.alphaVideo;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Plays one video file with transparency: a non-opaque TextureView fed by a MediaPlayer, over this
 * frame's alpha color, which shows wherever the video is transparent. Reports its state to one
 * listener: 111 preparing, 112 prepared, 113 playing, 114 play end, 115 error.
 */
public class AlphaMediaView extends FrameLayout implements TextureView.SurfaceTextureListener {
    public static final int STATE_IDLE = 110;
    public static final int STATE_PREPARING = 111;
    public static final int STATE_PREPARED = 112;
    public static final int STATE_PLAYING = 113;
    public static final int STATE_PLAY_END = 114;
    public static final int STATE_ERROR = 115;

    public interface PlayStateListener {
        void onStateChanged(int state);
    }

    private MediaPlayer player;
    private Surface surface;
    private String path;
    private int state = STATE_IDLE;
    private boolean playWhenPrepared;
    private PlayStateListener listener;
    private MediaPlayer.OnErrorListener errorListener;

    public AlphaMediaView(Context context) {
        super(context);
        TextureView video = new TextureView(context);
        video.setOpaque(false);
        video.setSurfaceTextureListener(this);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static String stateName(int state) {
        switch (state) {
            case STATE_IDLE: return "idle";
            case STATE_PREPARING: return "preparing";
            case STATE_PREPARED: return "prepared";
            case STATE_PLAYING: return "playing";
            case STATE_PLAY_END: return "play-end";
            case STATE_ERROR: return "error";
            default: return "unknown-" + state;
        }
    }

    /** The color shown where the video is transparent. */
    public void setAlphaColor(int color) {
        setBackgroundColor(color);
    }

    public void setPlayStateListener(PlayStateListener l) {
        listener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    public boolean hasVideo() {
        return path != null;
    }

    /** Prepares this file; it plays once prepared and play() was called. */
    public void setVideoFromFile(String file) {
        if (player != null && !TextUtils.equals(file, path)) {
            player.release();
            player = null;
            state = STATE_IDLE;
        }
        path = file;
        openIfReady();
    }

    public void play() {
        if (state == STATE_PREPARED || state == STATE_PLAY_END) {
            player.start();
            setState(STATE_PLAYING);
        } else {
            playWhenPrepared = true;
            if (player != null && state == STATE_IDLE) {
                setState(STATE_PREPARING);
                player.prepareAsync();
            }
        }
    }

    public void stop() {
        playWhenPrepared = false;
        if (player != null && state == STATE_PLAYING) {
            player.stop();
            setState(STATE_IDLE);
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        path = null;
        state = STATE_IDLE;
    }

    private void openIfReady() {
        if (path == null || surface == null || player != null) {
            return;
        }
        player = new MediaPlayer();
        player.setSurface(surface);
        player.setOnPreparedListener(mp -> {
            setState(STATE_PREPARED);
            if (playWhenPrepared) {
                playWhenPrepared = false;
                play();
            }
        });
        player.setOnCompletionListener(mp -> setState(STATE_PLAY_END));
        player.setOnErrorListener((mp, what, extra) -> {
            setState(STATE_ERROR);
            return errorListener != null && errorListener.onError(mp, what, extra);
        });
        try {
            player.setDataSource(path);
            setState(STATE_PREPARING);
            player.prepareAsync();
        } catch (IOException e) {
            setState(STATE_ERROR);
            if (errorListener != null) {
                errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    private void setState(int newState) {
        state = newState;
        if (listener != null) {
            listener.onStateChanged(newState);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        openIfReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
