/*
 * Defines callbacks for video decoder and rendering events, and an EventDispatcher that delivers
 * them on a chosen Handler. Each post method captures its arguments and posts a lambda; the
 * matching dispatch method later calls the listener on that handler's thread. A dispatcher built
 * with a null listener has a null handler, so no event is ever delivered.
 */
package app.player.events;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.Format;

import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.video.VideoSize;

public abstract interface VideoEventListener {

    public abstract void onFrameProcessed(long offset, int frameCount);

    public abstract void onDecoderInitialized(String decoderName, long initializedTimestamp, long initializationDuration);

    public abstract void onDecoderSelected(String decoderName);

    public abstract void onVideoInputFormatChanged(Format format);

    public abstract void onDroppedFrames(int count, long elapsed);

    public abstract void onDecoderEnabled(DecoderCounters counters);

    public abstract void onFrameRendered(Object output, long renderTime);

    public abstract void onDecoderDisabled(DecoderCounters counters);

    public abstract void onInputFormatChanged(Format format, DecoderReuseEvaluation renderData);

    public abstract void onDecoderError(Exception error);

    public abstract void onVideoSizeChanged(VideoSize videoSize);

    /**
     * Its fields are final and are set once, and the listener only ever runs on the handler's
     * thread.
     */
    public final static class EventDispatcher {

        private final VideoEventListener listener;


        private final Handler handler;


        public EventDispatcher(Handler handler, VideoEventListener listener) {
            // A handler is required whenever a listener is given; checkNotNull fails at
            // construction otherwise.
            this.handler = listener != null ? Assertions.checkNotNull(handler) : null;
            this.listener = listener;
        }


        public void postFrameRendered(Object output) {
            if (this.handler != null) {
                // The render time is read when posting, not when the listener runs, so delay in
                // the handler's queue does not shift it.
                long renderTime = SystemClock.elapsedRealtime();
                this.handler.post(() -> {
                    this.dispatchFrameRendered(output, renderTime);
                });
            }

        }


        /**
         * Unlike postFrameRendered, this reads no clock; offset and frameCount come from the
         * caller unchanged.
         */
        public void postFrameProcessed(long offset, int frameCount) {
            if (this.handler != null) {
                this.handler.post(() -> {
                    this.dispatchFrameProcessed(offset, frameCount);
                });
            }

        }

        /**
         * castNonNull only satisfies nullness checks; this is reached only when a listener exists,
         * because posting needs a handler.
         */
        private void dispatchFrameProcessed(long offset, int frameCount) {
            (Util.castNonNull(this.listener)).onFrameProcessed(offset, frameCount);
        }


        public void postDecoderError(Exception error) {
            if (this.handler != null) {
                this.handler.post(() -> {
                    this.dispatchDecoderError(error);
                });
            }

        }

        private void dispatchDecoderError(Exception error) {
            (Util.castNonNull(this.listener)).onDecoderError(error);
        }


        public void postVideoSizeChanged(VideoSize videoSize) {
            if (this.handler != null) {
                this.handler.post(() -> {
                    this.dispatchVideoSizeChanged(videoSize);
                });
            }

        }


        /**
         * The timestamp and duration are passed through as given; nothing here measures them.
         */
        public void postDecoderInitialized(String decoderName, long initializedTimestamp, long initializationDuration) {
            if (this.handler != null) {
                this.handler.post(() -> {
                    this.dispatchDecoderInitialized(decoderName, initializedTimestamp, initializationDuration);
                });
            }

        }

        private void dispatchDecoderInitialized(String decoderName, long initializedTimestamp, long initializationDuration) {
            (Util.castNonNull(this.listener)).onDecoderInitialized(decoderName, initializedTimestamp, initializationDuration);
        }


        public void postDecoderSelected(String decoderName) {
            if (this.handler != null) {
                this.handler.post(() -> {
                    dispatchDecoderSelected(decoderName);
                });
            }

        }

        private void dispatchDecoderSelected(String decoderName) {
            (Util.castNonNull(this.listener)).onDecoderSelected(decoderName);
        }


        public void postDecoderEnabled(DecoderCounters counters) {
            // Refreshes the counters on the calling thread before posting, and
            // dispatchDecoderEnabled refreshes them again on the handler thread before the
            // listener reads them. The counters must be non-null even when no listener is set.
            counters.ensureUpdated();
            if (this.handler != null) {
                this.handler.post(() -> {
                    dispatchDecoderEnabled(counters);
                });
            }

        }

        private void dispatchDecoderEnabled(DecoderCounters counters) {
            counters.ensureUpdated();
            (Util.castNonNull(this.listener)).onDecoderEnabled(counters);
        }


        public void postDroppedFrames(int count, long elapsed) {
            if (this.handler != null) {
                this.handler.post(() -> {
                    this.dispatchDroppedFrames(count, elapsed);
                });
            }

        }

        private void dispatchDroppedFrames(int count, long elapsed) {
            (Util.castNonNull(this.listener)).onDroppedFrames(count, elapsed);
        }


        /**
         * Unlike postDecoderEnabled, this does not refresh the counters.
         */
        public void postDecoderDisabled(DecoderCounters counters) {
            if (this.handler != null) {
                this.handler.post(() -> {
                    this.dispatchDecoderDisabled(counters);
                });
            }

        }

        private void dispatchDecoderDisabled(DecoderCounters counters) {
            (Util.castNonNull(this.listener)).onDecoderDisabled(counters);
        }


        public void postInputFormatChanged(Format format, DecoderReuseEvaluation renderData) {
            if (this.handler != null) {
                this.handler.post(() -> {
                    this.dispatchInputFormatChanged(format, renderData);
                });
            }

        }

        /**
         * Delivers the format twice in a fixed order: first onVideoInputFormatChanged with the
         * format alone, then onInputFormatChanged with the reuse evaluation.
         */
        private void dispatchInputFormatChanged(Format format, DecoderReuseEvaluation renderData) {
            (Util.castNonNull(this.listener)).onVideoInputFormatChanged(format);
            (Util.castNonNull(this.listener)).onInputFormatChanged(format, renderData);
        }

        private void dispatchFrameRendered(Object output, long renderTime) {
            (Util.castNonNull(this.listener)).onFrameRendered(output, renderTime);
        }

        private void dispatchVideoSizeChanged(VideoSize videoSize) {
            (Util.castNonNull(this.listener)).onVideoSizeChanged(videoSize);
        }

    }
}
