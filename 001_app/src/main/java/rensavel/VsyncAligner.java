/*
 * Moves a wanted frame release time onto the nearest display vsync, then earlier by 80% of a vsync
 * period. It uses the latest vsync timestamp sampled by a process-wide VsyncTracker. The tracker
 * runs a Choreographer on its own HandlerThread. start and stop send messages to that thread, so
 * the Choreographer and the listener count are touched only there. While at least one listener is
 * registered, a frame callback refreshes the timestamp. When the last listener leaves, the
 * timestamp is reset to 0, and adjustReleaseTime then returns its input unchanged.
 */
package rensavel;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Choreographer;
import android.view.WindowManager;

/**
 * Moves frame release times onto the display's vsync.
 */
public final class VsyncAligner {

	private final boolean enabled;
	private final VsyncTracker tracker;
	private final long vsyncDurationNs;
	/**
	 * For a 60 Hz display, the duration is 16,666,666 ns and this offset is 13,333,332 ns.
	 */
	public final long vsyncOffsetNs;

	public VsyncAligner(Context context) {
		this(getRefreshRate(context), true);
	}

	/**
	 * Returns the vsync time closest to the given release time.
	 */
	private static long closestVsync(long releaseTime, long sampledVsyncTime, long vsyncDuration) {
		// Integer division truncates toward zero, so the first branch covers a release at or
		// before this point. The else branch moves one period forward. For example, with a sample
		// at 0, a period of 16,666,666 and a release at 40,000,000, the candidates are 33,333,332
		// and 49,999,998. The earlier one is nearer, and ties also go to the earlier vsync.
		long snappedAfter = sampledVsyncTime + (releaseTime - sampledVsyncTime) / vsyncDuration * vsyncDuration;
		long snappedBefore;
		if (releaseTime <= snappedAfter) {
			snappedBefore = snappedAfter - vsyncDuration;
		} else {
			snappedBefore = snappedAfter;
			snappedAfter = vsyncDuration + snappedAfter;
		}
		return snappedAfter - releaseTime >= releaseTime - snappedBefore ? snappedBefore : snappedAfter;
	}

	private static float getRefreshRate(Context context) {
		return ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getRefreshRate();
	}

	public long adjustReleaseTime(long releaseTimeNs) {
		VsyncTracker tracker = this.tracker;
		long lastVsyncNs = tracker != null ? tracker.lastVsyncNs : 0L;
		// With no sample yet, or after the last listener left, the release time passes through
		// unadjusted.
		return lastVsyncNs != 0L
				? closestVsync(releaseTimeNs, lastVsyncNs, vsyncDurationNs) - vsyncOffsetNs
				: releaseTimeNs;
	}

	public void stop() {
		if (enabled) {
			tracker.removeListener();
		}
	}

	public void start() {
		if (enabled) {
			tracker.addListener();
		}
	}

	private VsyncAligner(float refreshRate, boolean enabled) {
		this.enabled = enabled;
		if (enabled) {
			tracker = VsyncTracker.getInstance();
			vsyncDurationNs = (long) (1E09 / refreshRate);
			vsyncOffsetNs = vsyncDurationNs * 80L / 100L;
		} else {
			tracker = null;
			vsyncDurationNs = -1L;
			vsyncOffsetNs = -1L;
		}
	}

	/**
	 * Samples vsync times from a Choreographer on its own thread.
	 */
	private static final class VsyncTracker implements Choreographer.FrameCallback, Handler.Callback {
		private static final VsyncTracker INSTANCE = new VsyncTracker();
		/**
		 * Written on the tracker's thread and read from renderer threads, hence volatile.
		 */
		public volatile long lastVsyncNs;
		private Choreographer choreographer;
		private int listenerCount;
		private final HandlerThread thread = new HandlerThread("ChoreographerOwner:Handler");
		private final Handler handler;

		private VsyncTracker() {
			thread.start();
			handler = new Handler(thread.getLooper(), this);
			// Message 0 creates the Choreographer on this looper thread. Messages are handled in
			// order, so it exists before any add or remove message.
			handler.sendEmptyMessage(0);
		}

		private void handleAddListener() {
			if (++listenerCount == 1) {
				// Only the first listener posts a callback, so several renderers share one
				// sampling loop.
				choreographer.postFrameCallback(this);
			}
		}

		private void createChoreographer() {
			choreographer = Choreographer.getInstance();
		}

		public static VsyncTracker getInstance() {
			return INSTANCE;
		}

		private void handleRemoveListener() {
			if (--listenerCount == 0) {
				choreographer.removeFrameCallback(this);
				// Clearing the sample makes adjustReleaseTime stop snapping to a stale vsync.
				lastVsyncNs = 0L;
			}
		}

		public void addListener() {
			handler.sendEmptyMessage(1);
		}

		@Override
		public void doFrame(long frameTimeNanos) {
			lastVsyncNs = frameTimeNanos;
			// Re-posts with a 500 ms delay, sampling the vsync about twice a second rather than
			// every frame.
			choreographer.postFrameCallbackDelayed(this, 500L);
		}

		public void removeListener() {
			handler.sendEmptyMessage(2);
		}

		@Override
		public boolean handleMessage(Message message) {
			int what = message.what;
			if (what != 0) {
				if (what != 1) {
					if (what != 2) {
						// Unknown message codes are left unhandled.
						return false;
					}
					handleRemoveListener();
					return true;
				}
				handleAddListener();
				return true;
			}
			createChoreographer();
			return true;
		}
	}
}
