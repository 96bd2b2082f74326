package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.TestSupport.idleUntil;

import android.app.Application;

import app.cache2.CacheManager2Test;
import app.resource.ResourceInfo;

import ashy.earl.common.task.DebugTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * C2: resources downloaded over http by the download queue: a full load (200), a check of a stored
 * file answered "not modified" (304), and an interrupted load resumed from where it stopped (206).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadTest {
    static MockWebServer server;
    static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    static final String ETAG = "\"v1\"";
    static String part;
    static int interruptions;

    /** What one load reported. */
    static class Result implements CacheManager.LoadListener {
        ResourceInfo resource;
        Throwable error;
        int errorType;
        boolean done;

        @Override
        public void onLoadError(String url, int errType, Throwable e, DebugTracker debug) {
            errorType = errType;
            error = e;
            done = true;
        }

        @Override
        public void onLoadProgress(String url, long loaded, long total) {
        }

        @Override
        public void onLoadStarted(String url) {
        }

        @Override
        public void onLoadSucceed(String url, ResourceInfo resource, DebugTracker debug) {
            this.resource = resource;
            done = true;
        }
    }

    static String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + path;
    }

    static Result load(String path) throws InterruptedException {
        Result result = new Result();
        CacheManager.getInstance().enqueue(url(path), result, null, null);
        idleUntil(() -> result.done);
        assertTrue(result.done);
        return result;
    }

    static String read(ResourceInfo resource) throws Exception {
        return new String(Files.readAllBytes(new File(resource.path).toPath()), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        CacheManager2Test.startCache();
        if (server != null) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; sb.length() < 200000; i++) sb.append("line ").append(i).append('\n');
        part = sb.toString();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                String range = request.getHeader("Range");
                String ifNoneMatch = request.getHeader("If-None-Match");
                log.add(path + " range=" + range + " if-none-match=" + ifNoneMatch);
                String body = path.startsWith("/part") ? part : "document " + path;
                if (path.startsWith("/missing")) {
                    return new MockResponse().setResponseCode(404);
                }
                if (path.startsWith("/dated")) {
                    // validated by its Last-Modified alone, which the 206 answer leaves out
                    if (range == null) {
                        MockResponse full = new MockResponse().setHeader("Last-Modified", "Mon, 06 Nov 2023 08:00:00 GMT").setBody(part);
                        return interruptions-- > 0 ? full.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) : full;
                    }
                    int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                    return new MockResponse().setResponseCode(206)
                            .setHeader("Content-Range", "bytes " + from + "-" + (part.length() - 1) + "/" + part.length())
                            .setBody(part.substring(from));
                }
                if (path.startsWith("/changed") && ifNoneMatch != null) {
                    // answers "not modified" under another version: the client loads it all again
                    return new MockResponse().setResponseCode(304).setHeader("ETag", "\"v2\"");
                }
                if (range != null) {
                    int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                    return new MockResponse().setResponseCode(206).setHeader("ETag", ETAG)
                            .setHeader("Content-Range", "bytes " + from + "-" + (body.length() - 1) + "/" + body.length())
                            .setBody(body.substring(from));
                }
                if (ETAG.equals(ifNoneMatch)) {
                    return new MockResponse().setResponseCode(304).setHeader("ETag", ETAG);
                }
                MockResponse full = new MockResponse().setHeader("ETag", ETAG).setBody(body);
                if (path.startsWith("/part") && interruptions-- > 0) {
                    full.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                }
                return full;
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    @Test
    public void fullThenNotModifiedThenResumed() throws Exception {
        Result first = load("/doc.txt");
        assertNull(first.error);
        assertEquals("document /doc.txt", read(first.resource));
        assertEquals("etag-" + ETAG, first.resource.tag);

        Result again = load("/doc.txt");
        assertNull(again.error);
        assertEquals("/doc.txt range=null if-none-match=" + ETAG, log.get(log.size() - 1));
        assertEquals(first.resource.path, again.resource.path);
        assertEquals("document /doc.txt", read(again.resource));

        interruptions = 1;
        Result broken = load("/part.bin");
        assertNotNull(broken.error);
        Result resumed = load("/part.bin");
        assertNull(resumed.error);
        String last = log.get(log.size() - 1);
        assertTrue(last, last.startsWith("/part.bin range=bytes=") && !last.startsWith("/part.bin range=bytes=0-"));
        assertEquals(part, read(resumed.resource));
    }

    @Test
    public void errorsAndChangedVersions() throws Exception {
        Result missing = load("/missing.txt");
        assertTrue(missing.error instanceof DownloadTask.HttpException);
        assertEquals(404, ((DownloadTask.HttpException) missing.error).code);

        Result unsupported = new Result();
        CacheManager.getInstance().enqueue("ftp://host/file", unsupported, null, null);
        idleUntil(() -> unsupported.done);
        assertNotNull(unsupported.error);

        // a 304 under other validators than the ones sent is not trusted: the file is loaded again
        Result first = load("/changed.txt");
        assertNull(first.error);
        Result again = load("/changed.txt");
        assertNull(again.error);
        assertEquals("/changed.txt range=null if-none-match=null", log.get(log.size() - 1));
        assertEquals("document /changed.txt", read(again.resource));
    }

    @Test
    public void aResumeAnsweredWithoutItsDateIsLoadedAgainInFull() throws Exception {
        interruptions = 1;
        assertNotNull(load("/dated.bin").error);
        Result resumed = load("/dated.bin");
        assertNull(resumed.error);
        assertEquals(part, read(resumed.resource));
    }
}
