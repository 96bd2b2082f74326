package app.download;

/**
 * Creates one DownloadTask per source, wired to the given listener.
 */
public interface TaskFactory {
	DownloadTask createTask(String source, DownloadTask.Listener listener);
}
