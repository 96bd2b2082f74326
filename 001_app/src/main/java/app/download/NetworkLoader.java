/*
 * Downloads a resource over HTTP with OkHttp for the download task framework. A shared Factory
 * builds one client and a lazily made four-thread executor, and each task runs a check request and
 * then streams the body. doCheckResource builds a GET, adds a referer when the target host shares
 * the lookup node's domain suffix, and adds Range or conditional headers from the previous
 * attempt. The response code picks a ResponseInfo kind for onCheckResult (1 for 304, 2 for 200, 3
 * for 206), an error, or a fresh retry without resume data. doDownload reads the body kept in the
 * response field, and releaseResource cancels the call and closes that body.
 */
package app.download;

import android.net.Uri;
import android.text.TextUtils;

import app.core.IoUtils;

import app.monitor.CommonUtils;

import app.screen.net.CommandRegistry;

import com.dorsazo.data.Lookup;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.player.base.app.RequestTimeoutMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ashy.earl.common.task.TaskExecutor;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkLoader extends DownloadTask {

    /**
     * Single shared factory, so every task it creates reuses one client and one executor.
     */
    public static final Factory FACTORY = new Factory();

    public static class Factory implements TaskFactory {

        private final OkHttpClient client;

        public Factory() {
            // Starts from the 30-second client, then clears application interceptors, pins
            // HTTP/1.1 and sets 20-second connect, read and write timeouts on the derived client.
            OkHttpClient base = NetCore.getInstance().getOkHttpForTimeout(
                    30 * 1000);
            OkHttpClient.Builder builder = base.newBuilder();
            builder.interceptors().clear();
            List<Protocol> protocols = new ArrayList<>();
            protocols.add(Protocol.HTTP_1_1);
            builder.protocols(protocols);
            builder.connectTimeout(20 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(20 * 1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(20 * 1000, TimeUnit.MILLISECONDS);
            this.client = builder.build();
        }

        @Override
        public DownloadTask createTask(String url, Listener listener) {
            return new NetworkLoader(listener, getExecutor(), client);
        }

        /**
         * Double-checked lazy init; volatile makes the assigned executor visible to other threads
         * that skip the lock.
         */
        private volatile TaskExecutor executor;

        public TaskExecutor getExecutor() {
            if (executor == null) {
                synchronized (this) {
                    if (executor == null) {
                        executor = TaskExecutor.create("network", 4);
                    }
                }
            }
            return executor;
        }
    }

    private final RequestTimeoutMonitor logger = RequestTimeoutMonitor.getInstance();

    private final OkHttpClient client;
    /**
     * call, stream and response belong to the request in flight; releaseResource clears them.
     */
    private Call call;
    private InputStream stream;
    private Response response;

    public NetworkLoader(Listener listener, TaskExecutor executor, OkHttpClient client) {
        super(executor, listener);
        this.client = client;
    }

    /**
     * Adds the referer only when the request host ends with the referer's suffix: referer
     * a.example.com gives suffix example.com, so cdn.example.com gets the header and other.org
     * does not. A null host or a parse failure still sets it; a null referer sets nothing.
     */
    private void addReferer(String url, Request.Builder builder) {
        String referer = getRefererHost();
        if (referer == null) {
            return;
        }
        String suffix = toDomainSuffixes(referer);
        try {
            String urlHost = Uri.parse(url).getHost();
            if (urlHost != null && !urlHost.endsWith(suffix)) {
                return;
            }
        } catch (Throwable ignored) {
        }
        builder.header("referer", referer);
        log("header-referer-" + referer);
    }

    /**
     * Parses an HTTP date header into epoch milliseconds, appending GMT when absent; returns def
     * when the header is missing or unparsable.
     */
    private static long getDateHeader(Response response, String name, long def) {
        String value = getHeader(response, name);
        if (value == null) {
            return def;
        }
        try {
            if (!value.contains("GMT")) {
                value = value + " GMT";
            }
            return Date.parse(value);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Case-insensitive name match over the response headers; returns the first matching value or
     * null.
     */
    public static String getHeader(Response response, String name) {
        for (String item : response.headers().names()) {
            if (name.equalsIgnoreCase(item)) {
                return response.header(item);
            }
        }
        return null;
    }

    /**
     * Takes the first GC node with a non-empty CDomain, else the host of its non-empty base URL;
     * null if the lookup throws or no node qualifies.
     */
    private String getRefererHost() {
        List<Lookup.Node> nodes;
        try {
            nodes = NetCore.getInstance().getLookup(-2L).nodeOf("GC");
        } catch (NetCoreException e) {
            return null;
        }
        for (Lookup.Node node : nodes) {
            if (!node.getCDomain().isEmpty()) {
                return node.getCDomain();
            }
            if (!node.getBaseUrl().isEmpty()) {
                Uri uri = Uri.parse(node.getBaseUrl());
                String host = uri.getHost();
                if (host != null && !host.isEmpty()) {
                    return host;
                }
            }
        }
        return null;
    }

    // drops the first label of hosts with three or more labels
    private static String toDomainSuffixes(String host) {
        // Hosts with fewer than three labels, such as example.com, come back unchanged;
        // b.a.example.com becomes a.example.com.
        String[] items = host.split("\\.");
        if (items.length < 3) {
            return host;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < items.length; i++) {
            String s = items[i];
            sb.append(s);
            sb.append(".");
        }
        // Removes the dot appended after the last label.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Repeats the check with etag, modify time, old size and resume cleared, so the request
     * carries neither Range nor conditional headers.
     */
    private void retryFull(RequestInfo requestInfo) {
        RequestInfo newData = new RequestInfo(requestInfo.url, null, null,
                0, false, requestInfo.uris);
        doCheckResource(newData);
    }

    @Override
    protected void reportProgress(long downloadSize, long totalSize) {
        super.reportProgress(downloadSize, totalSize);
        // Calls markRequestStart with the current call's URL on each progress report; nothing
        // happens when no call exists.
        Call localCall = this.call;
        if (localCall == null) {
            return;
        }
        HttpUrl url = localCall.request().url();
        if (url != null) {
            logger.markRequestStart(url.toString());
        }
    }

    @Override
    public void stopTask() {
        super.stopTask();
    }

    @Override
    protected void releaseResource() {
        // Cancels the call and reports its URL done, then under the lock closes the body and drops
        // response and stream so doDownload cannot reuse them.
        Call localCall = this.call;
        if (localCall == null) {
            return;
        }
        localCall.cancel();
        HttpUrl url = this.call.request().url();
        logger.markRequestDone(url.toString());
        this.call = null;
        synchronized (this) {
            if (response != null) {
                try {
                    IoUtils.closeQuietly(response.body());
                } catch (IllegalStateException e) {
                }
                response = null;
                stream = null;
            }
        }
    }

    @Override
    protected String getTag() {
        return "network-loader";
    }

    @Override
    protected void doCheckResource(RequestInfo info) {

        // Cancellation checks recur after each blocking step so a stopped task reports no result.
        if (isCancelled()) {
            return;
        }
        log("network-loader-check");

        try {

            CommandRegistry.register(NetworkLoader.class, 0);

            // A null URL passes this check; any scheme other than http or https is rejected and
            // reported through the catch below.
            if (info.url != null
                    && (!info.url.startsWith("http://") && !info.url.startsWith("https://"))) {
                throw new IOException("Unsupport url:" + info.url);
            }

            Request.Builder requestBuilder = new Request.Builder()
                    .url(info.url).get();
            addReferer(info.url, requestBuilder);
            this.call = client.newCall(new Request.Builder().url(info.url).get().build());
            logger.markRequestStart(call.request().url().toString());

            if (isCancelled()) {
                return;
            }

            // Resume asks for bytes from oldFileSize onward, so 1024 gives "bytes=1024-".
            // Otherwise, with an existing file, the ETag is preferred over Last-Modified as the
            // validator.
            if (info.resumeLoad && info.oldFileSize >= 0) {
                requestBuilder.header("Range", "bytes=" + info.oldFileSize + "-");
                log("try-resume-" + info.oldFileSize);
            } else if (!info.resumeLoad && info.oldFileSize > 0) {
                if (!TextUtils.isEmpty(info.etag)) {
                    requestBuilder.header("If-None-Match", info.etag);
                } else if (!TextUtils.isEmpty(info.modifyTime)) {
                    requestBuilder.header("If-Modified-Since", info.modifyTime);
                }
            }
            NetCore.getInstance().installSecurityProvider();
            Call realCall = client.newCall(requestBuilder.build());
            this.call = realCall;
            // Blocking execute; the response is kept in the field for doDownload and
            // releaseResource.
            response = realCall.execute();
            if (isCancelled()) {
                return;
            }
            log("network-loader-connected");

            int code = response.code();
            String etag = getHeader(response, "ETag");
            String modifyTime = getHeader(response, "Last-Modified");
            long expireTime = getDateHeader(response, "Expires", -1);
            long dateTime = getDateHeader(response, "Date", -1);
            // An Expires earlier than the server Date marks the content stale already, so its
            // validators are dropped.
            if (expireTime > 0 && expireTime < dateTime) {
                etag = null;
                modifyTime = null;
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("body is null");
            }
            long contentLength = body.contentLength();
            String contentType = getHeader(response, "Content-Type");
            String mimeType = CommonUtils.stripParams(contentType);
            String charset = CommonUtils.getCharset(contentType);

            // Copies every header; for a repeated name the last value wins.
            HashMap<String, String> headers = new HashMap<>();
            int len = response.headers().size();
            for (int i = 0; i < len; i++) {
                headers.put(response.headers().name(i), response.headers().value(i));
            }

            // A 304 is trusted only if the returned validators match the stored ones; otherwise
            // the whole file is fetched again.
            if (code == 304) { // target file not changed
                stopTask();
                if (!TextUtils.isEmpty(info.etag) && !TextUtils.equals(info.etag, etag)) {
                    log("network-loader-304-etag-mismatch-" + etag + "-vs-" + info.etag);
                    retryFull(info);
                    return;
                }
                if (!TextUtils.isEmpty(info.modifyTime)
                        && !TextUtils.equals(info.modifyTime, modifyTime)) {
                    log("network-loader-304-modify-mismatch-" + modifyTime + "-vs-"
                            + info.modifyTime);
                    retryFull(info);
                    return;
                }
                ResponseInfo notMod = new ResponseInfo(
                        1,
                        etag, modifyTime,
                        contentLength, mimeType, charset,
                        -1, info.url, headers);
                log("network-loader-304");
                onCheckResult(notMod, null);
                return;
            }

            // The requested start lies beyond what the server has, so the download restarts from
            // zero.
            if (code == 416) { // range not right
                log("network-loader-416-range-not-satisfiable");
                stopTask();
                retryFull(info); // retry full download
                return;
            }

            // Any non-2xx code ends the task with an HttpException.
            if (code / 100 != 2) { // request failed
                stopTask();
                log("network-loader-" + code);
                onCheckResult(null, new HttpException(code, null));
                return;
            }

            if (code == 200) { // full download
                log("network-loader-200");
                ResponseInfo modify = new ResponseInfo(
                        2,
                        etag, modifyTime,
                        contentLength, mimeType, charset,
                        -1, info.url, headers);
                onCheckResult(modify, null);
                return;
            }

            // 2xx codes other than 200 and 206 are treated as failures.
            if (code != 206) {
                stopTask();
                onCheckResult(null, new HttpException(code, null));
                return;
            }

            // resume file, 206 Partial Content
            if (info.etag != null && !info.etag.equals(etag)
                    || info.modifyTime != null && !info.modifyTime.equals(modifyTime)) { // file
                // changed
                log("network-loader-206-content-mismatch");
                // Since && binds tighter than ||, a changed ETag or a changed Last-Modified
                // restarts from zero; a null stored value skips that comparison.
                stopTask();
                retryFull(info);
                return;
            }

            long resumeFrom;
            // The header looks like "bytes 1024-2047/4096"; a missing or unexpected form forces a
            // full retry.
            String range = response.header("Content-Range");

            if (TextUtils.isEmpty(range)) {
                log("network-loader-206-no-range");
                stopTask();
                retryFull(info);
                return;
            }
            range = range.trim();
            if (!range.startsWith("bytes")) {
                log("network-loader-206-range-can't-parse");
                stopTask();
                retryFull(info);
                return;
            }
            try {
                // Drops "bytes" and passes the rest, such as "1024-2047/4096", to parseLeadingLong
                // for the resume offset.
                range = range.substring(5).trim();
                resumeFrom = CommonUtils.parseLeadingLong(range);
                log("network-loader-206");
                ResponseInfo partial = new ResponseInfo(
                        3,
                        etag, modifyTime,
                        contentLength, mimeType, charset,
                        resumeFrom, info.url, headers);
                onCheckResult(partial, null);
            } catch (Exception e) {
                log("network-loader-206-range-can't-parse-" + e.getMessage());
                stopTask();
                retryFull(info);
                return;
            }
        } catch (Throwable t) {
            // Any failure, including the unsupported URL and a null body, stops the task and
            // reports a wrapped IOException.
            stopTask();
            onCheckResult(null, new IOException(t));
        }

    }

    @Override
    protected void doDownload(String path, long resumeFrom, long total) {
        // Needs a prior successful check: the call must be set, and the body stream is opened once
        // from the stored response and then reused.
        if (this.call == null) {
            onFinish(new IOException("mConnection == null"));
            return;
        }
        if (stream == null) {
            stream = response.body().byteStream();
        }
        writeStream(stream, path, resumeFrom, total);
    }

}
