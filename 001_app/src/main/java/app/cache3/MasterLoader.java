/*
 * Fetches a resource from a peer host over a raw TCP socket rather than HTTP. doCheckResource
 * connects, writes a request header built from the caller's RequestInfo, reads the response header
 * and turns its status code into a check result. On a usable 200 or 206 it leaves the socket and
 * its input stream open, so a later doDownload can stream the body from networkStream into the
 * temporary file. Failure paths stop the task before they report, and releaseResource closes both
 * the socket and the stream.
 */
package app.cache3;

import android.text.TextUtils;

import app.core.IoUtils;
import app.download.DownloadTask;
import app.screen.net.CommandRegistry;
import ashy.earl.common.task.TaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

public class MasterLoader extends DownloadTask {
    private String host;
    /**
     * The socket and networkStream belong to this task from a successful check until
     * releaseResource, and doDownload needs networkStream to still be open.
     */
    private Socket socket;
    private InputStream networkStream;

    public MasterLoader(DownloadTask.Listener listener, TaskExecutor executor, String host) {
        super(executor, listener);
        this.host = host;
    }

    @Override
    protected void releaseResource() {
        // Only the socket is checked because the stream is always taken from it, so a task that
        // never opened a socket has no stream to close either.
        if (socket == null) {
            return;
        }
        CommandRegistry.untagSocket(socket);
        IoUtils.closeSocket(socket);
        socket = null;

        IoUtils.closeStream(networkStream);
        networkStream = null;
    }

    @Override
    protected String getTag() {
        return "master-loader";
    }

    @Override
    protected void doCheckResource(DownloadTask.RequestInfo requestInfo) {
        if (isCancelled()) {
            return;
        }
        log("master-loader-check");
        try {
            Socket socket = new Socket();
            this.socket = socket;
            // The port comes from the cache3.file.port system property and defaults to 23350. The
            // connect gives up after 10 seconds with an IOException, which the catch below
            // reports.
            socket.connect(new InetSocketAddress(this.host, Integer.getInteger("cache3.file.port", 23350)), 10_000);
            // Cancellation is checked after each blocking step (connect, then the header write),
            // so a cancelled task stops before doing more network work and reports nothing.
            if (isCancelled()) {
                return;
            }
            CommandRegistry.tagSocket(socket, MasterLoader.class, 0);
            HeaderIo.RequestHeader requestHeader = new HeaderIo.RequestHeader();
            requestHeader.url = requestInfo.url;
            // The request sends an entry size of 0. The real size comes back in the response
            // header's entrySize.
            requestHeader.entrySize = 0;
            requestHeader.etag = requestInfo.etag;
            requestHeader.modifyTime = requestInfo.modifyTime;
            requestHeader.oldFileSize = requestInfo.oldFileSize;
            requestHeader.resumeLoad = requestInfo.resumeLoad;
            requestHeader.uris = requestInfo.uris;
            HeaderIo.writeHeader(socket.getOutputStream(), requestHeader);
            if (isCancelled()) {
                return;
            }
            log("master-loader-connected");
            networkStream = socket.getInputStream();
            HeaderIo.ResponseHeader responseHeader = new HeaderIo.ResponseHeader();
            HeaderIo.readHeader(networkStream, responseHeader);
            DownloadTask.ResponseInfo response;
            int stateCode = responseHeader.stateCode;
            String eTag = responseHeader.etag;
            String modifyTime = responseHeader.modifyTime;
            long contentLength = responseHeader.entrySize;
            String mime = responseHeader.mime;
            String encoding = responseHeader.encoding;
            HashMap<String, String> headers = responseHeader.headers;
            // For example, a 304 is reported as kind 1 with start offset -1, and the task is
            // stopped first because no body follows. Any status outside 2xx becomes an
            // HttpException.
            if (stateCode == 304) {
                stopTask();
                response = new DownloadTask.ResponseInfo(1, eTag, modifyTime, contentLength, mime, encoding, -1L, requestInfo.url, headers);
                log("master-loader-304");
                onCheckResult(response, null);
                return;
            } else if (stateCode / 100 != 2) {
                stopTask();
                log("master-loader-" + stateCode);
                onCheckResult(null, new DownloadTask.HttpException(stateCode, null));
                return;
            } else if (stateCode == 200) {
                log("master-loader-200");
                onCheckResult(new DownloadTask.ResponseInfo(2, eTag, modifyTime, contentLength, mime, encoding, -1L, requestInfo.url, headers), null);
                return;
            } else if (stateCode == 206) {
                // The task falls back to a full load only when both the etag and the modify time
                // differ from the request. A match on either one accepts the partial response.
                if (!TextUtils.equals(requestInfo.etag, eTag) && !TextUtils.equals(requestInfo.modifyTime, modifyTime)) {
                    log("master-loader-206-content-mismatch");
                    stopTask();
                    loadFullResource(requestInfo);
                    return;
                }
                long startOffset = responseHeader.startOffset;
                // A 206 with a start offset of 0 or less gives nothing to resume from, so the task
                // retries as a full load.
                if (startOffset <= 0){
                    // invalid range
                    log("master-loader-206-no-range");
                    stopTask();
                    loadFullResource(requestInfo);
                    return;
                }
                try {
                    log("master-loader-206");
                    onCheckResult(new DownloadTask.ResponseInfo(3, eTag, modifyTime, contentLength, mime, encoding, startOffset, requestInfo.url, headers), null);
                    return;
                } catch (Exception e) {
                    log("master-loader-206-range-can't-parse-" + e.getMessage());
                    stopTask();
                    loadFullResource(requestInfo);
                    return;
                }
            } else {
                // Any other 2xx code, for example 201 or 204, is reported as an HttpException, the
                // same as an error status.
                stopTask();
                onCheckResult(null, new DownloadTask.HttpException(stateCode, null));
                return;
            }
        } catch (IOException exception) {
            stopTask();
            onCheckResult(null, exception);
            return;
        }
    }

    /**
     * Re-runs the check in the same call on a new socket, with etag and modify time cleared, old
     * file size 0 and resume off. The new request therefore describes no existing partial copy.
     */
    private void loadFullResource(DownloadTask.RequestInfo requestInfo) {
        doCheckResource(new DownloadTask.RequestInfo(requestInfo.url, null, null, 0, false, requestInfo.uris));
    }

    @Override
    protected void doDownload(String tmpFilePath, long newFileSize, long oldFileSize) {
        // networkStream is set only after the request header has been written. If the check failed
        // early or never ran, it is null and the download fails at once.
        InputStream is = this.networkStream;
        if (is == null) {
            onFinish(new IOException("mNetworkStream == null"));
            return;
        }
        writeStream(is, tmpFilePath, newFileSize, oldFileSize);
    }
}
