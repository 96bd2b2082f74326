package app.cache.zip;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import app.core.IoUtils;
import app.download.DownloadTask;
import app.download.TaskFactory;
import app.resource.ResourceInfo;
import com.dorsazo.player.base.app.AppContext;
import zip.ZipEntry;

/**
 * The loader of the offline package being imported: while ZipImportJob's sets load, the download
 * queue asks loaderFactory first, and it serves each url the package defines from the package's
 * entry instead of the network (other urls go to the other loaders).
 */
class Rect2 {
    private static volatile ZipImportJob.TaskInfo activeTask;

    static final TaskFactory loaderFactory = new TaskFactory() {
        @Override
        public DownloadTask createTask(String url, DownloadTask.Listener listener) {
            ZipImportJob.TaskInfo task = activeTask;
            if (task == null) {
                return null;
            }
            ResourceInfo resource = task.resources.get(url);
            if (resource == null) {
                return null;
            }
            return new ZipLoader(listener, task, resource);
        }
    };

    static void setActiveTask(ZipImportJob.TaskInfo task) {
        activeTask = task;
    }

    private static class ZipLoader extends DownloadTask {
        private final ZipImportJob.TaskInfo task;
        private final ResourceInfo resource;
        private InputStream stream;

        ZipLoader(Listener listener, ZipImportJob.TaskInfo task, ResourceInfo resource) {
            super(AppContext.getLoop(5), listener);
            this.task = task;
            this.resource = resource;
        }

        @Override
        protected String getTag() {
            return "zip-loader";
        }

        /** The package holds the whole file, so every check answers a full load (2). */
        @Override
        protected void doCheckResource(RequestInfo requestInfo) {
            ZipEntry entry = task.zipFile.getEntry(resource.filePath);
            if (entry == null) {
                onCheckResult(null, new IOException(resource.filePath + " not in package"));
                return;
            }
            String tag = resource.tag;
            String etag = null;
            String modifyTime = null;
            if (!TextUtils.isEmpty(tag) && tag.startsWith("etag-")) {
                etag = tag.substring(5);
            } else if (!TextUtils.isEmpty(tag) && tag.startsWith("last-")) {
                modifyTime = tag.substring(5);
            }
            log("zip-loader-entry-" + resource.filePath);
            onCheckResult(new ResponseInfo(2, etag, modifyTime, entry.size(), resource.mimeType,
                    resource.encoding, -1, requestInfo.url, ResourceInfo.parseHeaders(resource.headers)), null);
        }

        @Override
        protected void doDownload(String path, long start, long end) {
            if (stream == null) {
                try {
                    stream = task.zipFile.openStream(task.zipFile.getEntry(resource.filePath));
                } catch (IOException e) {
                    onFinish(e);
                    return;
                }
            }
            writeStream(stream, path, start, end);
        }

        @Override
        protected void releaseResource() {
            IoUtils.closeQuietly(stream);
            stream = null;
        }
    }
}
