package com.google.android.exoplayer;

import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player ExoPlayer.Factory builds (part of the ExoPlayer 1 stand-in): it plays the renderers'
 * sample source through android.media.MediaPlayer, which reads the bytes from the source's
 * DataSource. The video renderer's surface and the audio renderer's volume are applied to it; with
 * no audio renderer the sound is muted. States follow ExoPlayer 1: preparing on prepare(), ready
 * when MediaPlayer is prepared, ended at completion, idle after stop() or an error.
 */
final class MediaPlayerExoPlayer implements ExoPlayer {
    private final int rendererCount;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private MediaCodecVideoTrackRenderer video;
    private MediaCodecAudioTrackRenderer audio;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean prepared;

    MediaPlayerExoPlayer(int rendererCount) {
        this.rendererCount = rendererCount;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        if (renderers.length > rendererCount) {
            throw new IllegalArgumentException("Expected at most " + rendererCount + " renderers, got " + renderers.length);
        }
        releasePlayer();
        video = null;
        audio = null;
        ExtractorSampleSource source = null;
        for (TrackRenderer r : renderers) {
            r.attach(this);
            if (r instanceof MediaCodecVideoTrackRenderer) {
                video = (MediaCodecVideoTrackRenderer) r;
            } else if (r instanceof MediaCodecAudioTrackRenderer) {
                audio = (MediaCodecAudioTrackRenderer) r;
            }
            if (source == null && r.getSource() instanceof ExtractorSampleSource) {
                source = (ExtractorSampleSource) r.getSource();
            }
        }
        if (source == null) {
            throw new IllegalArgumentException("No renderer reads an ExtractorSampleSource");
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this::onPrepared);
        mediaPlayer.setOnCompletionListener(mp -> setState(STATE_ENDED));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            notifyError(new ExoPlaybackException("MediaPlayer error, what:" + what + ", extra:" + extra));
            return true;
        });
        mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && video != null) {
                video.notifyDrawn();
            }
            return false;
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (video != null) {
                video.notifySizeChanged(width, height);
            }
        });
        try {
            mediaPlayer.setDataSource(new SourceReader(source.getUri(), source.getDataSource()));
        } catch (RuntimeException e) {
            notifyError(new ExoPlaybackException(e));
            return;
        }
        applySurface();
        applyVolume();
        setState(STATE_PREPARING);
        mediaPlayer.prepareAsync();
    }

    private void onPrepared(MediaPlayer mp) {
        prepared = true;
        try {
            for (TrackRenderer r : new TrackRenderer[]{video, audio}) {
                if (r != null) {
                    r.enable(0);
                }
            }
        } catch (ExoPlaybackException e) {
            notifyError(e);
            return;
        }
        if (video != null) {
            mp.setVideoScalingMode(video.getVideoScalingMode());
            video.notifyFormat(new MediaFormat(null, mp.getVideoWidth(), mp.getVideoHeight()));
        }
        setState(STATE_READY);
        if (playWhenReady) {
            for (TrackRenderer r : new TrackRenderer[]{video, audio}) {
                if (r != null) {
                    r.start();
                }
            }
            mp.start();
        }
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        if (target instanceof TrackRenderer) {
            ((TrackRenderer) target).attach(this);
        }
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            notifyError(e);
        }
    }

    void applySurface() {
        if (mediaPlayer != null && video != null) {
            mediaPlayer.setSurface(video.getSurface());
        }
    }

    void applyVolume() {
        if (mediaPlayer != null) {
            float v = audio != null ? audio.getVolume() : 0f;
            mediaPlayer.setVolume(v, v);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && state == STATE_READY) {
            for (TrackRenderer r : new TrackRenderer[]{video, audio}) {
                if (r != null && playWhenReady) {
                    r.start();
                } else if (r != null) {
                    r.stop();
                }
            }
            if (playWhenReady) {
                seekToClock();
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        for (Listener l : listeners) {
            l.onPlayWhenReadyCommitted();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        if (!prepared) {
            return;
        }
        mediaPlayer.seekTo((int) positionMs);
        // From the end, a seek makes the media ready again and playing resumes when wanted.
        if (state == STATE_ENDED) {
            setState(STATE_READY);
            if (playWhenReady) {
                mediaPlayer.start();
            }
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.stop();
        }
        prepared = false;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        releasePlayer();
        listeners.clear();
    }

    /** A video renderer keeping its own clock sets where playing starts (synced playback). */
    private void seekToClock() {
        MediaClock clock = video != null ? video.getMediaClock() : null;
        if (clock != null && clock.getPositionUs() > 0) {
            mediaPlayer.seekTo((int) (clock.getPositionUs() / 1000));
        }
    }

    private void releasePlayer() {
        for (TrackRenderer r : new TrackRenderer[]{video, audio}) {
            if (r != null) {
                r.disable();
            }
        }
        if (video != null) {
            video.releaseCodec();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : UNKNOWN_TIME;
    }

    @Override
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (Listener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, newState);
        }
    }

    private void notifyError(ExoPlaybackException e) {
        prepared = false;
        for (Listener l : listeners) {
            l.onPlayerError(e);
        }
        setState(STATE_IDLE);
    }

    /** Serves MediaPlayer's reads from a DataSource, reopening it when a read jumps elsewhere. */
    private static final class SourceReader extends MediaDataSource {
        private final Uri uri;
        private final DataSource source;
        private long openAt = -1;
        private long size = -2;

        SourceReader(Uri uri, DataSource source) {
            this.uri = uri;
            this.source = source;
        }

        @Override
        public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            if (openAt != position) {
                if (openAt != -1) {
                    source.close();
                }
                source.open(new DataSpec(uri, position, -1));
                openAt = position;
            }
            int total = 0;
            while (total < size) {
                int n = source.read(buffer, offset + total, size - total);
                if (n < 0) {
                    break;
                }
                total += n;
            }
            openAt += total;
            return total == 0 && size > 0 ? -1 : total;
        }

        @Override
        public synchronized long getSize() throws IOException {
            if (size == -2) {
                if (openAt != -1) {
                    source.close();
                }
                size = source.open(new DataSpec(uri, 0, -1));
                openAt = 0;
            }
            return size;
        }

        @Override
        public synchronized void close() throws IOException {
            if (openAt != -1) {
                source.close();
                openAt = -1;
            }
        }
    }
}
