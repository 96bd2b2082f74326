/*
 * Runs a resource check and then a ranged download into a local file, leaving the network side to
 * subclasses through doCheckResource, doDownload and releaseResource, which report back via
 * onCheckResult, writeStream and onFinish. Subclass work runs on callbackQueue, the executor
 * passed to the constructor, while Listener calls run on workQueue, the executor current at
 * construction. Each crossing runs inline when already on the target executor and otherwise posts
 * a TaskFactory.bind task keyed by one of the static handles. Once cancel sets the volatile flag,
 * listener paths skip their calls and stopTask releases resources and closes the file.
 */
package app.download;

import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.EmptyEventArgs;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.task.ReceiveEvent;
import app.task.ReceiveEventArgs;

import android.os.SystemClock;
import android.util.Log;

import app.core.IoUtils;
import app.core.Logger2;
import app.monitor.CommonUtils;
import app.resource.ResourceInfo;

import ashy.earl.common.task.TaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;

public abstract class DownloadTask {

	/**
	 * Calls arrive on the work queue and are skipped once the task is cancelled; onFailure also
	 * receives null when a download ends without error, because onFinish passes its error through
	 * unchanged.
	 */
	public interface Listener {
		void onFailure(IOException error);

		void onProgress(long current, long total);

		void onMoreSpaceNeeded(long size);

		/**
		 * Gets a response in state 1, 2 or 3 with the subclass's error, or null with a
		 * CheckException when onCheckResult rejected the response.
		 */
		void onCheckResult(DownloadTask.ResponseInfo responseInfo, IOException error);

		void onLog(String message);
	}

	protected abstract void doCheckResource(RequestInfo requestInfo);

	protected abstract void doDownload(String url, long start, long end);

	protected abstract void releaseResource();

	public static class RequestInfo {
		public final boolean resumeLoad;
		public final long oldFileSize;
		public final String etag;
		public final String modifyTime;
		public final String url;
		public final List uris;

		public RequestInfo(String url, String etag, String modifyTime, long oldFileSize, boolean resumeLoad, List uris) {
			this.url = url;
			this.etag = etag;
			this.modifyTime = modifyTime;
			this.oldFileSize = oldFileSize;
			this.resumeLoad = resumeLoad;
			this.uris = uris;
		}

		@Override
		public String toString() {
			return "RequestInfo{url='" + this.url + '\'' + ", etag='" + this.etag + '\'' + ", modifyTime='" + this.modifyTime + '\'' + ", oldFileSize=" + this.oldFileSize + ", resumeLoad=" + this.resumeLoad + ", uris=" + this.uris + '}';
		}
	}

	/**
	 * A dataSize of -1 makes writeStream treat the length as unknown and ask for more space each
	 * time it reaches its target offset.
	 */
	public static class ResponseInfo {
		public final String contentType;
		public final long dataSize;
		public final String encoding;
		public final HashMap headers;
		public final String etag;
		public final String modifyTime;
		public final long resumeOffset;
		public final int state;
		public final String url;

		public ResponseInfo(int state, String etag, String modifyTime, long dataSize, String contentType, String encoding, long resumeOffset, String url, HashMap headers) {
			this.state = state;
			this.etag = etag;
			this.modifyTime = modifyTime;
			this.dataSize = dataSize;
			this.contentType = contentType;
			this.encoding = encoding;
			this.resumeOffset = resumeOffset;
			this.url = url;
			this.headers = headers;
		}

		/**
		 * States 1 to 3 have names; any other value, such as 7, gives "unknow-7".
		 */
		public static String stateName(int state) {
			if (state == 1) {
				return "not-modified";
			}
			if (state == 2) {
				return "new-content";
			}
			if (state == 3) {
				return "resume-load";
			}
			return "unknow-" + state;
		}

		@Override
		public String toString() {
			return "ResponseInfo{state=" + stateName(this.state) + ", etag='" + this.etag + '\'' + ", modifyTime='" + this.modifyTime + '\'' + ", dataSize=" + this.dataSize + ", contentType='" + this.contentType + '\'' + ", encoding='" + this.encoding + '\'' + ", resumeOffset=" + this.resumeOffset + ", url='" + this.url + '\'' + ", headers=" + this.headers + '}';
		}
	}

	/**
	 * Volatile because cancel may be called from any thread while both queues read it.
	 */
	private volatile boolean cancelled;
	protected final TaskExecutor callbackQueue;
	/**
	 * Opened by the first writeStream and nulled by closeFile, so a later writeStream reopens it.
	 */
	private RandomAccessFile file;
	/**
	 * Monitor for the waiting and resultSize handoff between awaitSpace and onSpaceGranted; cancel
	 * also notifies on it to wake a blocked writer.
	 */
	private final Object lock = new Object();
	/**
	 * Time of the last progress report that passed the throttle; starting at 0 lets the first
	 * report through.
	 */
	private long lastProgressTime;
	protected final Listener listener;
	private long offset;
	private RequestInfo requestInfo;
	private long resultSize;
	private ResponseInfo responseInfo;
	private final TaskExecutor workQueue;
	/**
	 * True from when awaitSpace posts its request until onSpaceGranted answers.
	 */
	private boolean waiting;

	/**
	 * Bound with TaskFactory.bind and posted to a queue; each unpacks the event arguments and forwards
	 * them to the matching task method.
	 */
	private static final AsyncCallback didCheckHandle = new AsyncCallback(DownloadTask.class, "didCheckResource") {
		@Override
		public Object run(Object receiver, EventArgs message) {
			return invoke((DownloadTask) receiver, (ErrorArgs) message);
		}

		// Runs on the work queue for a result posted by onCheckResult from another thread;
		// dispatchCheckResult drops it if the task was cancelled in between.
		public Void invoke(DownloadTask receiver, ErrorArgs message) {
			DownloadTask.notifyCheckResult(receiver,
					(ResponseInfo) message.first, (IOException) message.second);
			return null;
		}
	};
	private static final AsyncCallback progressHandle = new AsyncCallback(DownloadTask.class, "didLoadProgress") {

		@Override
		public Object run(Object receiver, EventArgs message) {
			return invoke((DownloadTask) receiver, (ErrorArgs) message);
		}

		public Void invoke(DownloadTask receiver, ErrorArgs message) {
			DownloadTask.notifyProgress(
					receiver, EventUtils.unbox((Long) message.first),
					EventUtils.unbox((Long) message.second));
			return null;
		}
	};
	private static final AsyncMethod didFinishHandle = new AsyncMethod(DownloadTask.class, "didDonwloadFinish") {

		@Override
		public Object run(Object receiver, EventArgs args) {
			return invoke((DownloadTask) receiver, (DataEventArgs) args);
		}

		public Void invoke(DownloadTask receiver, DataEventArgs args) {
			DownloadTask.notifyFinish(receiver,
					(IOException) args.first);
			return null;
		}
	};
	private static final AsyncMethod moreSpaceHandle = new AsyncMethod(DownloadTask.class, "didRequestMoreSpace") {

		@Override
		public Object run(Object receiver, EventArgs args) {
			return invoke((DownloadTask) receiver, (DataEventArgs) args);
		}

		// The size is the required offset from awaitSpace; the listener answers through
		// onSpaceGranted, which wakes the waiting writer.
		public Void invoke(DownloadTask receiver, DataEventArgs args) {
			DownloadTask.notifyMoreSpace(
					receiver, (Long) args.first);
			return null;
		}
	};

	protected static final AsyncMethod checkResourceHandle = new AsyncMethod(DownloadTask.class, "checkResourceImpl") {
		@Override
		public Object run(Object receiver, EventArgs message) {
			return invoke((DownloadTask) receiver, (DataEventArgs) message);
		}

		public Void invoke(DownloadTask receiver, DataEventArgs message) {
			receiver.doCheckResource(
					(RequestInfo) message.first);
			return null;
		}
	};
	protected static final ActionKey releaseHandle = new ActionKey(DownloadTask.class, "releaseResourceImpl") {

		@Override
		public Object run(Object receiver, EventArgs message) {
			return invoke((DownloadTask) receiver, (EmptyEventArgs) message);
		}

		public Void invoke(DownloadTask receiver, EmptyEventArgs message) {
			receiver.releaseResource();
			receiver.closeFile();
			return null;
		}
	};
	protected static final ReceiveEvent downloadHandle = new ReceiveEvent(DownloadTask.class, "downloadImpl") {
		@Override
		public Object run(Object receiver, EventArgs message) {
			return invoke((DownloadTask) receiver, (ReceiveEventArgs) message);
		}

		public Void invoke(DownloadTask receiver, ReceiveEventArgs message) {
			receiver.doDownload(
					(String) message.first,
					EventUtils.unbox((Long) message.second),
					EventUtils.unbox((Long) message.third));
			return null;
		}
	};

	public static class CheckException extends IOException {
		public CheckException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	public static class HttpException extends IOException {
		public final int code;
		public final ResourceInfo response;

		public HttpException(int code, ResourceInfo shortResponse) {
			this.code = code;
			this.response = shortResponse;
		}

		@Override
		public String toString() {
			// Without a response only the code is printed; otherwise the code follows the
			// CommonUtils.lastChars text of the response detail.
			return this.response == null ? String.valueOf(this.code) : CommonUtils.lastChars(response.detail) + this.code;
		}
	}

	static void notifyCheckResult(DownloadTask task, ResponseInfo responseInfo, IOException error) {
		task.dispatchCheckResult(responseInfo, error);
	}

	static void notifyFinish(DownloadTask task, IOException error) {
		task.dispatchFinish(error);
	}

	static void notifyProgress(DownloadTask task, long current, long total) {
		task.dispatchProgress(current, total);
	}

	static void notifyMoreSpace(DownloadTask task, Long size) {
		task.dispatchMoreSpace(size);
	}

	/**
	 * Also clears responseInfo, so writing again needs a fresh accepted check result; a failed
	 * sync is ignored so the file still gets closed.
	 */
	private void closeFile() {
		this.responseInfo = null;
		RandomAccessFile randomAccessFile = this.file;
		if (randomAccessFile != null) {
			try {
				randomAccessFile.getFD().sync();
			} catch (IOException ignored) {
			}
		}

		IoUtils.closeQuietly(this.file);
		this.file = null;
	}

	protected abstract String getTag();

	/**
	 * The task must be built on the executor that should receive Listener calls, because workQueue
	 * is taken from TaskExecutor.current here.
	 */
	public DownloadTask(TaskExecutor taskExecutor, Listener listener) {
		this.callbackQueue = taskExecutor;
		this.workQueue = TaskExecutor.current();
		this.listener = listener;
	}

	/**
	 * Setting the flag before notifyAll lets a writer blocked in awaitSpace see it on waking and
	 * leave its loop.
	 */
	public void cancel() {
		this.cancelled = true;
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
		stopTask();
	}

	public void checkResource(RequestInfo requestInfo) {
		this.requestInfo = requestInfo;
		TaskExecutor taskExecutor = this.callbackQueue;
		// With a null callback queue the check runs on the calling thread.
		if (taskExecutor == null || TaskExecutor.current() == taskExecutor) {
			doCheckResource(requestInfo);
		} else {
			taskExecutor.post(TaskFactory.bind(checkResourceHandle, this, requestInfo));
		}
	}

	private void dispatchCheckResult(ResponseInfo responseInfo, IOException error) {
		if (!this.cancelled) {
			this.listener.onCheckResult(responseInfo, error);
		}
	}

	private void dispatchFinish(IOException error) {
		if (!this.cancelled) {
			this.listener.onFailure(error);
		}
	}

	private void dispatchProgress(long current, long total) {
		if (!this.cancelled) {
			this.listener.onProgress(current, total);
		}
	}

	private void dispatchMoreSpace(Long size) {
		if (!this.cancelled) {
			this.listener.onMoreSpaceNeeded(size);
		}
	}

	/**
	 * Drops reports closer than 500 ms to the last delivered one: after a report at 10000 ms, one
	 * at 10300 is dropped and one at 10500 goes through.
	 */
	protected void reportProgress(long current, long total) {
		if (!this.cancelled) {
			long elapsedRealtime = SystemClock.elapsedRealtime();
			if (elapsedRealtime - this.lastProgressTime >= 500) {
				log("progress-" + total + "-" + current);
				this.lastProgressTime = elapsedRealtime;
				if (TaskExecutor.current() == this.workQueue) {
					this.listener.onProgress(current, total);
				} else {
					this.workQueue.post(TaskFactory.bind(progressHandle, this, current, total));
				}
			}
		}
	}

	protected void stopTask() {
		TaskExecutor taskExecutor = this.callbackQueue;
		if (taskExecutor == null || TaskExecutor.current() == taskExecutor) {
			releaseResource();
			closeFile();
			return;
		}
		taskExecutor.post(TaskFactory.bind(releaseHandle, this));
	}

	/**
	 * Returns the granted target offset, or -1 when cancelled or when called on the work queue.
	 */
	protected long requestMoreSpace(long size) {
		if (this.cancelled) {
			return -1;
		}
		long offset = this.offset;
		long required = size + offset;
		log("request-more-space-" + required);
		// On the work queue the listener is only notified and -1 returned, so the thread that
		// delivers listener calls is not blocked; writeStream treats -1 as a refusal.
		if (TaskExecutor.current() == this.workQueue) {
			this.listener.onMoreSpaceNeeded(required);
			Log.e("dev", "requestMoreSpaceWithBlock: on create loop");
			return -1;
		}
		return awaitSpace(required);
	}

	protected void log(String message) {
		if (!this.cancelled) {
			this.listener.onLog(message);
		}
	}

	// Blocks until onSpaceGranted() answers or the task is cancelled
	protected long awaitSpace(long size) {
		// Setting waiting and posting both happen under the lock, so an answer cannot land before
		// the wait starts; interrupts are swallowed, and on cancel whatever resultSize holds is
		// returned.
		synchronized (this.lock) {
			this.waiting = true;
			this.workQueue.post(TaskFactory.bind(moreSpaceHandle, this, size));
			while (!this.cancelled && this.waiting) {
				try {
					this.lock.wait();
				} catch (InterruptedException e) {
				}
			}
			return this.resultSize;
		}
	}

	public void onSpaceGranted(long size) {
		synchronized (this.lock) {
			this.resultSize = size;
			this.waiting = false;
			this.lock.notifyAll();
		}
	}

	public final void download(String url, long start, long end) {
		var handle = callbackQueue;
		if (handle == null || TaskExecutor.current() == handle) {
			doDownload(url, start, end);
		} else {
			handle.post(TaskFactory.bind(downloadHandle, this, url, start, end));
		}
	}

	/**
	 * Needs responseInfo from an accepted check result, since dataSize is read from it; each
	 * return not caused by cancellation goes through onFinish.
	 */
	protected void writeStream(InputStream stream, String url, long start, long end) {
		if (isCancelled()) {
			return;
		}
		if (file == null) {
			try {
				// The url argument is used as the local file path; opening with "rw" and seeking
				// to start lets a resumed range overwrite from that offset while earlier bytes
				// stay.
				file = new RandomAccessFile(url, "rw");
				if (start > 0) {
					if (file.read() == 0) {
						Logger2.error("ddd", "file error: " + url);
					}
				}
				file.seek(start);
			} catch (IOException e) {
				stopTask();
				onFinish(e);
				return;
			}
		}
		long dataSize = responseInfo.dataSize;
		long targetOffset = end;
		long maxLen = targetOffset - start;
		var len = 0L;

		try {
			var buffer = new byte[8192];
			long lastSyncTime = SystemClock.uptimeMillis();
			while (true) {
				long remaining = maxLen - len;
				// Reads are capped at 8192 bytes and at what remains: with start 1000 and end
				// 21000, maxLen is 20000 and reads ask for 8192, 8192, then 3616.
				int chunkSize = remaining > 8192 ? 8192 : (int) remaining;
				int read = stream.read(buffer, 0, chunkSize);
				if (isCancelled()) {
					return;
				}
				// A stream that ends before the target offset still counts as success.
				if (read == -1) {
					onFinish(null);
					return;
				}
				file.write(buffer, 0, read);
				long now = SystemClock.uptimeMillis();
				// Forces data to disk about every 30 seconds of writing rather than on every
				// chunk.
				if (now - lastSyncTime > 30000) {
					file.getFD().sync();
					lastSyncTime = now;
				}
				len += read;
				// Progress is in absolute file offsets, so total is dataSize plus start.
				reportProgress(start + len, dataSize + start);
				if (len >= maxLen) {
					// With a known size, reaching the target ends the download; with dataSize -1
					// the loop asks for a new target instead.
					if (dataSize != -1) {
						onFinish(null);
						return;
					}
					// Size unknown: ask for more room and keep reading
					targetOffset = requestMoreSpace(targetOffset);
					if (targetOffset < 0) {
						onFinish(new IOException("no more space granted"));
						return;
					}
					maxLen = targetOffset - start;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			onFinish(e);
		} catch (IllegalStateException e) {
			onFinish(new IOException(e));
		}
	}

	protected long getOffset() {
		return this.offset;
	}

	/**
	 * A true flag also runs stopTask, so each cancellation check releases resources and closes the
	 * file.
	 */
	protected final boolean isCancelled() {
		boolean wasCancelled = this.cancelled;
		if (wasCancelled) {
			stopTask();
		}
		return wasCancelled;
	}

	/**
	 * States 1 and 2 pass; state 3 passes only if resumeOffset is at most oldFileSize, so a resume
	 * at 2048 against an old file of 1024 bytes becomes a CheckException with a null response, as
	 * do unknown states.
	 */
	protected final void onCheckResult(ResponseInfo responseInfo, IOException error) {
		if (!this.cancelled) {
			this.responseInfo = responseInfo;
			if (responseInfo != null) {
				int state = responseInfo.state;
				if (state != 1 && state != 2) {
					if (state != 3) {
						error = new CheckException("unsupport check state:" + responseInfo.state, error);
						Logger2.errorFull("cache", error, "%s~ load [%s] unsupport check state:%d", getTag(), requestInfo.url, responseInfo.state);
						this.responseInfo = null;
						responseInfo = null;
					} else {
						long resumeOffset = responseInfo.resumeOffset;
						long oldFileSize = this.requestInfo.oldFileSize;
						if (resumeOffset > oldFileSize) {
							error = new CheckException("resume offset[" + responseInfo.resumeOffset + "] is bigger than old file size[" + this.requestInfo.oldFileSize + "]", error);
							Logger2.errorFull("cache", error, "%s~ load [%s] resume offset[%d] is bigger than old file size[%d]", getTag(), this.requestInfo.url, Long.valueOf(responseInfo.resumeOffset), Long.valueOf(oldFileSize));
							this.responseInfo = null;
							responseInfo = null;
						}
					}
				}
			}
			if (TaskExecutor.current() == this.workQueue) {
				this.listener.onCheckResult(responseInfo, error);
			} else {
				this.workQueue.post(TaskFactory.bind(didCheckHandle, this, responseInfo, error));
			}
		}
	}

	/**
	 * stopTask runs first so the file is synced and closed before the listener hears of the
	 * outcome.
	 */
	protected void onFinish(IOException error) {
		stopTask();
		if (!this.cancelled) {
			log("download-finish-" + error);
			if (TaskExecutor.current() == this.workQueue) {
				this.listener.onFailure(error);
			} else {
				this.workQueue.post(TaskFactory.bind(didFinishHandle, this, error));
			}
		}
	}
}
