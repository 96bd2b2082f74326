/*
 * An abstract ExoPlayer MediaCodec video renderer that decodes onto a Surface and times each
 * output frame against a VsyncAligner. The surface arrives through handleMessage(1). Changing it
 * recreates the codec, and shouldInitCodec refuses to start without a valid one. Input and output
 * format callbacks fill in max-input-size, the displayed size, the pixel ratio and rotation.
 * processOutputBuffer decides for each decoded buffer whether to skip, render, drop or keep it for
 * a later call. Enabling and disabling start and stop the aligner, and isReady honours a joining
 * deadline. The notify hooks have empty bodies.
 */
package rensavel;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import com.google.android.exoplayer.CodecCounters;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmSessionManager;
import java.nio.ByteBuffer;
import util.Mimes;
import util.Platform;
import util.Tracing;

/**
 * Video renderer that aligns frame release times with the display vsync.
 */
public abstract class TorralixVideoRenderer extends MediaCodecTrackRenderer {

	private Surface surface;
	private boolean reportedDrawnToSurface;
	private boolean renderedFirstFrame;
	private long droppedFramesStartTimeMs;
	private int droppedFrames;
	private int consecutiveDroppedFrameCount;
	private int pendingRotationDegrees;
	private int unappliedRotationDegrees;
	/**
	 * Expected display time of the latest timed frame, in ms, plus the aligner's vsync offset. Set
	 * in processOutputBuffer.
	 */
	protected long lastFrameTimeMs;
	private final VsyncAligner releaseAligner;
	private final int scalingMode;
	private final long allowedJoiningTimeUs;
	private final int maxDroppedFramesToNotify;
	/**
	 * Deadline in elapsed-realtime microseconds; -1 means none. isReady reports ready until it
	 * passes.
	 */
	private long joiningDeadlineUs;
	private int currentWidth;
	private int currentHeight;
	private float currentPixelRatio;
	/**
	 * Ratio from the latest input format. onOutputFormatChanged copies it into currentPixelRatio,
	 * inverted for 90 or 270 degree rotation.
	 */
	private float pendingPixelRatio;
	private int lastReportedWidth;
	private int lastReportedHeight;
	private float lastReportedPixelRatio;

	public TorralixVideoRenderer(Context context, SampleSource source, MediaCodecSelector codecSelector, int scalingMode,
			long allowedJoiningTimeMs) {
		this(context, source, codecSelector, scalingMode, allowedJoiningTimeMs, null, null, -1);
	}

	private void notifyFrameRendered() {
	}

	private void notifyDroppedFrames() {
	}

	private void notifyVideoSizeChanged() {
	}

	/**
	 * Sets "max-input-size" from the frame size and mime type when the format
	 * does not carry it.
	 */
	private void applyMaxInputSize(MediaFormat format, boolean reconfigurable) {
		if (format.containsKey("max-input-size")) {
			return;
		}
		int height = format.getInteger("height");
		// A reconfigurable codec is sized for the largest declared dimensions, so later, larger
		// formats still fit its input buffers.
		if (reconfigurable && format.containsKey("max-height")) {
			height = Math.max(height, format.getInteger("max-height"));
		}
		int width = format.getInteger("width");
		if (reconfigurable && format.containsKey("max-width")) {
			width = Math.max(width, format.getInteger("max-width"));
		}
		String mime = format.getString("mime");
		int maxPixels;
		int minCompressionRatio;
		switch (mime) {
			case "video/3gpp":
			case "video/mp4v-es":
			case "video/x-vnd.on2.vp8":
				maxPixels = width * height;
				minCompressionRatio = 2;
				break;
			case "video/hevc":
			case "video/x-vnd.on2.vp9":
				maxPixels = width * height;
				minCompressionRatio = 4;
				break;
			case "video/avc": {
				// On this device model the key is left unset for H.264.
				if ("BRAVIA 4K 2015".equals(Platform.MODEL)) {
					return;
				}
				// round up to whole 16x16 macroblocks
				width += 15;
				int widthBlocks = width / 16;
				height += 15;
				// For 1920x1080 this gives 120 * 68 macroblocks * 256 = 2,088,960 pixels.
				maxPixels = widthBlocks * (height / 16) * 256;
				minCompressionRatio = 2;
				break;
			}
			default:
				return;
		}
		// Uses 1.5 bytes per pixel for a YUV 4:2:0 frame, divided by the minimum compression
		// ratio. For the 1080p H.264 case: 2,088,960 * 3 / 4 = 1,566,720 bytes.
		format.setInteger("max-input-size", maxPixels * 3 / (minCompressionRatio * 2));
	}

	private void setSurface(Surface surface) throws ExoPlaybackException {
		if (this.surface == surface) {
			return;
		}
		this.surface = surface;
		reportedDrawnToSurface = false;
		int state = getState();
		// In ExoPlayer's TrackRenderer, 2 and 3 are the enabled and started states. The codec is
		// configured with the surface, so it must be rebuilt to draw to the new one.
		if (state == 2 || state == 3) {
			releaseCodec();
			maybeInitCodec();
		}
	}

	@Override
	protected void onPositionReset(long positionUs) throws ExoPlaybackException {
		super.onPositionReset(positionUs);
		// After a seek, the next frame is treated as a first frame and shown at once.
		renderedFirstFrame = false;
		consecutiveDroppedFrameCount = 0;
		joiningDeadlineUs = -1L;
	}

	@Override
	protected boolean canReuseCodec(MediaCodec codec, boolean adaptive, com.google.android.exoplayer.MediaFormat oldFormat,
			com.google.android.exoplayer.MediaFormat newFormat) {
		// A codec is reused only for the same mime type, and unless it is adaptive, only for
		// identical dimensions.
		return newFormat.mimeType.equals(oldFormat.mimeType)
				&& (adaptive || oldFormat.width == newFormat.width && oldFormat.height == newFormat.height);
	}

	@Override
	protected void configureCodec(MediaCodec codec, boolean reconfigurable, MediaFormat format, MediaCrypto crypto) {
		applyMaxInputSize(format, reconfigurable);
		codec.configure(format, surface, crypto, 0);
	}

	@Override
	protected boolean supportsFormat(MediaCodecSelector codecSelector, com.google.android.exoplayer.MediaFormat format)
			throws MediaCodecUtil.DecoderQueryException {
		String mimeType = format.mimeType;
		// A video mime type is accepted if it is the unknown placeholder or a decoder exists for
		// it.
		return Mimes.isVideo(mimeType)
				&& ("video/x-unknown".equals(mimeType) || codecSelector.getDecoderInfo(mimeType, false) != null);
	}

	@Override
	public void handleMessage(int what, Object message) throws ExoPlaybackException {
		// 1: a new output surface
		if (what == 1) {
			setSurface((Surface) message);
		} else {
			super.handleMessage(what, message);
		}
	}

	@Override
	protected void onInputFormatChanged(MediaFormatHolder holder) throws ExoPlaybackException {
		super.onInputFormatChanged(holder);
		com.google.android.exoplayer.MediaFormat format = holder.format;
		float pixelRatio = format.pixelRatio;
		// -1 means the format leaves the value unset, so the defaults are a ratio of 1 and no
		// rotation.
		pendingPixelRatio = pixelRatio == -1.0F ? 1.0F : pixelRatio;
		int rotation = format.rotation;
		pendingRotationDegrees = rotation == -1 ? 0 : rotation;
	}

	@Override
	protected void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
		boolean hasCrop = format.containsKey("crop-right") && format.containsKey("crop-left")
				&& format.containsKey("crop-bottom") && format.containsKey("crop-top");
		// Crop bounds are inclusive: crop-left 0 and crop-right 1919 give a width of 1920.
		this.currentWidth = hasCrop ? format.getInteger("crop-right") - format.getInteger("crop-left") + 1
				: format.getInteger("width");
		int height;
		if (hasCrop) {
			height = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;
		} else {
			height = format.getInteger("height");
		}
		currentHeight = height;
		float pixelRatio = currentPixelRatio = pendingPixelRatio;
		// From API 21 the rotation is applied by swapping the dimensions. On older versions it is
		// only recorded in unappliedRotationDegrees.
		if (Platform.SDK_INT >= 21) {
			int rotation = this.pendingRotationDegrees;
			// swap width and height for rotated video
			if (rotation == 90 || rotation == 270) {
				int width = this.currentWidth;
				this.currentWidth = height;
				currentHeight = width;
				currentPixelRatio = 1.0F / pixelRatio;
			}
		} else {
			unappliedRotationDegrees = this.pendingRotationDegrees;
		}
		codec.setVideoScalingMode(scalingMode);
	}

	@Override
	protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec, ByteBuffer buffer,
			MediaCodec.BufferInfo info, int index, boolean shouldSkip) {
		if (shouldSkip) {
			skipOutputBuffer(codec, index);
			consecutiveDroppedFrameCount = 0;
			return true;
		}
		// The first frame after a reset or start is rendered at once, whatever its timestamp, so
		// the surface shows a picture.
		if (!renderedFirstFrame) {
			if (Platform.SDK_INT >= 21) {
				renderOutputBufferAt(codec, index, System.nanoTime());
			} else {
				renderOutputBuffer(codec, index);
			}
			consecutiveDroppedFrameCount = 0;
			return true;
		}
		if (getState() != 3) {
			// Not started, so the buffer is kept (false) and offered again later.
			return false;
		}
		long elapsedSinceLoopStartUs = SystemClock.elapsedRealtime() * 1000L - elapsedRealtimeUs;
		// Microseconds until the frame is due, corrected for the time since the render loop began.
		// With presentation 1,040,000, position 1,000,000 and 5,000 elapsed, the result is 35,000.
		long earlyUs = info.presentationTimeUs - positionUs - elapsedSinceLoopStartUs;
		long systemTimeNs = System.nanoTime();
		long releaseTimeNs = releaseAligner.adjustReleaseTime(earlyUs * 1000L + systemTimeNs);
		// The aligner snaps the release time to a vsync and pulls it earlier by the vsync offset.
		// The early time is recomputed from that adjusted value.
		long adjustedEarlyUs = (releaseTimeNs - systemTimeNs) / 1000L;
		lastFrameTimeMs = (positionUs + elapsedSinceLoopStartUs + adjustedEarlyUs) / 1000L
				+ releaseAligner.vsyncOffsetNs / 1000000L;
		if (adjustedEarlyUs < 0L) {
			// the frame is late
			dropOutputBuffer(codec, index);
			return true;
		}
		if (Platform.SDK_INT >= 29) {
			// From API 29 a frame due within 50 ms is queued with its release timestamp, leaving
			// the timing to the platform.
			if (adjustedEarlyUs < 50000L) {
				renderOutputBufferAt(codec, index, releaseTimeNs);
				consecutiveDroppedFrameCount = 0;
				return true;
			}
		} else if (adjustedEarlyUs < 20000L) {
			if (adjustedEarlyUs > 1000L) {
				try {
					// Older versions sleep off any wait over 1 ms, then render immediately. Frames
					// due later than 20 ms are kept for a later call.
					Thread.sleep(adjustedEarlyUs / 1000L);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			renderOutputBuffer(codec, index);
			consecutiveDroppedFrameCount = 0;
			return true;
		}
		return false;
	}

	@Override
	protected boolean isReady() {
		// Ready once a frame has shown, the codec is not yet initialized, or the source state is
		// 2. Otherwise it reports ready only until joiningDeadlineUs passes, then clears the
		// deadline.
		if (super.isReady() && (renderedFirstFrame || !isCodecInitialized() || getSourceState() == 2)) {
			joiningDeadlineUs = -1L;
			return true;
		}
		if (joiningDeadlineUs == -1L) {
			return false;
		}
		if (SystemClock.elapsedRealtime() * 1000L < joiningDeadlineUs) {
			return true;
		}
		joiningDeadlineUs = -1L;
		return false;
	}

	@Override
	protected void onDisabled() {
		currentWidth = -1;
		currentHeight = -1;
		currentPixelRatio = -1.0F;
		pendingPixelRatio = -1.0F;
		lastReportedWidth = -1;
		lastReportedHeight = -1;
		lastReportedPixelRatio = -1.0F;
		// Stopping the aligner releases this renderer's vsync listener, matching the start in
		// onEnabled.
		releaseAligner.stop();
		super.onDisabled();
	}

	@Override
	protected void onEnabled(int index, long positionUs, boolean joining) throws ExoPlaybackException {
		super.onEnabled(index, positionUs, joining);
		if (joining && allowedJoiningTimeUs > 0L) {
			// Converts to a deadline in microseconds, matching the clock that isReady reads.
			joiningDeadlineUs = SystemClock.elapsedRealtime() * 1000L + allowedJoiningTimeUs;
		}
		releaseAligner.start();
	}

	@Override
	protected boolean shouldInitCodec() {
		if (super.shouldInitCodec()) {
			Surface surface = this.surface;
			if (surface != null && surface.isValid()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onStarted() {
		super.onStarted();
		droppedFrames = 0;
		// Starts a new counting window for dropped frames.
		droppedFramesStartTimeMs = SystemClock.elapsedRealtime();
	}

	protected void dropOutputBuffer(MediaCodec codec, int index) {
		Tracing.begin("dropVideoBuffer");
		codec.releaseOutputBuffer(index, false);
		Tracing.end();
		CodecCounters counters = this.counters;
		counters.dropped++;
		droppedFrames++;
		counters.maxConsecutiveDropped = Math.max(++consecutiveDroppedFrameCount, counters.maxConsecutiveDropped);
		// Notifies only when the count equals the threshold exactly, not on every drop past it.
		if (droppedFrames == maxDroppedFramesToNotify) {
			notifyDroppedFrames();
		}
	}

	@Override
	protected void onStopped() {
		joiningDeadlineUs = -1L;
		notifyDroppedFrames();
		super.onStopped();
	}

	protected void renderOutputBuffer(MediaCodec codec, int index) {
		notifyVideoSizeChanged();
		Tracing.begin("releaseOutputBuffer");
		codec.releaseOutputBuffer(index, true);
		Tracing.end();
		counters.rendered++;
		renderedFirstFrame = true;
		notifyFrameRendered();
	}

	protected void renderOutputBufferAt(MediaCodec codec, int index, long releaseTimeNs) {
		notifyVideoSizeChanged();
		Tracing.begin("releaseOutputBuffer");
		codec.releaseOutputBuffer(index, releaseTimeNs);
		Tracing.end();
		counters.rendered++;
		renderedFirstFrame = true;
		notifyFrameRendered();
	}

	protected void skipOutputBuffer(MediaCodec codec, int index) {
		Tracing.begin("skipVideoBuffer");
		codec.releaseOutputBuffer(index, false);
		Tracing.end();
		counters.skipped++;
	}

	public TorralixVideoRenderer(Context context, SampleSource source, MediaCodecSelector codecSelector, int scalingMode,
			long allowedJoiningTimeMs, Handler handler, Listener listener, int maxDroppedFramesToNotify) {
		this(context, source, codecSelector, scalingMode, allowedJoiningTimeMs, null, false, handler, listener,
				maxDroppedFramesToNotify);
	}

	public TorralixVideoRenderer(Context context, SampleSource source, MediaCodecSelector codecSelector, int scalingMode,
			long allowedJoiningTimeMs, DrmSessionManager drmManager, boolean playClearSamplesWithoutKeys, Handler handler,
			Listener listener, int maxDroppedFramesToNotify) {
		super(source, codecSelector, drmManager, playClearSamplesWithoutKeys, handler, listener);
		releaseAligner = new VsyncAligner(context);
		this.scalingMode = scalingMode;
		// The joining time is given in milliseconds and stored in microseconds.
		this.allowedJoiningTimeUs = 1000L * allowedJoiningTimeMs;
		this.maxDroppedFramesToNotify = maxDroppedFramesToNotify;
		joiningDeadlineUs = -1L;
		currentWidth = -1;
		currentHeight = -1;
		currentPixelRatio = -1.0F;
		pendingPixelRatio = -1.0F;
		lastReportedWidth = -1;
		lastReportedHeight = -1;
		lastReportedPixelRatio = -1.0F;
	}

	public interface Listener extends MediaCodecTrackRenderer.EventListener {
	}
}
