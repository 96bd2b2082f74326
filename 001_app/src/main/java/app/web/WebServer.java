/*
 * Runs a local HTTP server through which a browser uploads, lists, deletes and selects archive
 * files kept under a root directory. The page and its static files are served from the app's
 * "push" assets. start records the root, port and listener, then starts a background handler
 * thread, queues cleanupFiles on it, registers the routes and listens. Uploads stream through a
 * FileUploader. When a request ends, an UploadEventTask on the handler thread extracts the archive
 * into a folder with the same base name. Only delete and show requests notify ResourceListeners.
 * Paths under the root built from client-supplied names are checked with isWithin before use.
 */
package app.web;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import app.core.Logger2;
import app.core.StringUtils;

import com.dorsazo.player.base.app.AppContext;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import zip.ZipUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer {
    private static final FileFilter archiveFilter = file -> isArchive(file);
    private static final FilenameFilter indexFilter = (file, name) -> isIndexFile(file, name);
    /**
     * resourceDirFilter keeps finished folders that hold an index.html.
     */
    private static final FileFilter resourceDirFilter = file -> isResourceDir(file);
    /**
     * Created in registerRoutes from the started thread's looper. It runs cleanup and extraction
     * away from the request threads.
     */
    private Handler handler;
    /**
     * Filled by start and emptied by stop. Each listener gets a list of zero or one absolute
     * folder path.
     */
    private List<ResourceListener> listeners = new ArrayList();
    private File rootDir;
    private final AsyncHttpServer router = new AsyncHttpServer();
    private final AsyncServer httpServer = new AsyncServer();
    private int port;
    /**
     * Started in registerRoutes. A Java thread can be started only once, so this instance supports
     * one start call.
     */
    private HandlerThread thread = new HandlerThread("WebService");
    /**
     * The uploader of the most recent upload request, so progress only reflects the most recently
     * opened file.
     */
    FileUploader uploader = new FileUploader();

    public interface ResourceListener {
        void onResourcesChanged(List<String> list);
    }

    /**
     * Streams one uploaded file into the root directory and counts the bytes received. open must
     * come before write, or the data never reaches disk.
     */
    public class FileUploader {
        private String fileName;
        private BufferedOutputStream output;
        private long bytesWritten;

        public void open(String fileName) {
            // Closing first ends any previous file, so each uploader has at most one open stream.
            close();
            this.fileName = fileName;
            this.bytesWritten = 0;
            if (!WebServer.getRootDir(WebServer.this).exists()) {
                WebServer.getRootDir(WebServer.this).mkdirs();
            }
            File out = new File(WebServer.getRootDir(WebServer.this), this.fileName);
            // Rejects names that resolve outside the root, e.g. "../x.zip". output stays null, so
            // later writes are only counted.
            if (!isWithin(WebServer.getRootDir(WebServer.this), out)) {
                Logger2.error("WebHelper", "Invalid file name " + this.fileName);
                this.output = null;
                return;
            }
            Logger2.debug("WebHelper", out.getAbsolutePath());
            try {
                this.output = new BufferedOutputStream(new FileOutputStream(out));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        public void write(byte[] data) {
            if (this.output != null) {
                try {
                    this.output.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Counted even when no file is open, so the progress size shows the bytes received.
            this.bytesWritten += (long) data.length;
        }

        public void close() {
            if (this.output != null) {
                try {
                    this.output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Once output is null, further calls do nothing.
            this.output = null;
        }

        static String getFileName(FileUploader fileUploader) {
            return fileUploader.fileName;
        }

        static BufferedOutputStream getOutput(FileUploader fileUploader) {
            return fileUploader.output;
        }

        static long getBytesWritten(FileUploader fileUploader) {
            return fileUploader.bytesWritten;
        }
    }

    /**
     * Runs on the handler thread after an upload request ends and extracts the uploaded archive
     * into a folder next to it.
     */
    private class UploadEventTask implements Runnable {
        private String eventFileName;
        private String eventType;

        public UploadEventTask(String eventType, String fileName) {
            this.eventType = eventType;
            this.eventFileName = fileName;
        }

        @Override
        public void run() {
            // Compares by identity. The shown poster passes this same literal, and identical
            // string literals are one interned object, so the check matches.
            if ("UPLOAD_ARK_LIST" == this.eventType) {
                String absolutePath;
                String filePath;
                // A null name means the request never opened a file. The joined path is checked
                // against the root before use.
                if (this.eventFileName != null && isWithin(WebServer.getRootDir(WebServer.this), new File(WebServer.getRootDir(WebServer.this), this.eventFileName))) {
                    Log.d("WebHelper", "onEvent() Constants.RxBusEventType [UPDATE_ARK_LIST] fileName = " + this.eventFileName);
                    absolutePath = WebServer.getRootDir(WebServer.this).getAbsolutePath() + File.separator + this.eventFileName;
                    filePath = null;
                    // replace removes every occurrence of the suffix, e.g. root/song.zip becomes
                    // root/song.
                    if (absolutePath.contains(".zip")) {
                        filePath = absolutePath.replace(".zip", "");
                    } else if (absolutePath.contains(".rar")) {
                        filePath = absolutePath.replace(".rar", "");
                    }
                    // filePath stays null for names without either suffix, so nothing is
                    // extracted.
                    if (filePath != null && isWithin(WebServer.getRootDir(WebServer.this), new File(filePath))) {
                        // Write into a "-tmp" folder first, then rename it into place.
                        String targetPath1 = filePath + "-tmp";
                        try {
                            ZipUtils.unzip("WebHelper", absolutePath, targetPath1);
                            // renameTo fails onto a non-empty folder, so an existing folder is
                            // removed first. If the rename still fails, the leftover "-tmp" folder
                            // is deleted by cleanupFiles on the next start.
                            deleteRecursively(new File(filePath));
                            if (!new File(targetPath1).renameTo(new File(filePath))) {
                                Logger2.error("WebHelper", "Can't rename " + targetPath1 + " to " + filePath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Static accessor used by the inner classes; it returns null after stop.
     */
    static File getRootDir(WebServer webServer) {
        return webServer.rootDir;
    }

    /**
     * Canonicalizes both paths, which resolves ".." and symlinks, and requires the file to lie
     * strictly below base. The trailing separator keeps /data/root2 from matching /data/root, and
     * base itself fails because its own path lacks that separator. An IOException counts as
     * outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = new File(base, ".").getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isArchive(File file) {
        String name = file.getName();
        if (name.endsWith(".zip") || name.endsWith(".rar")) {
            return true;
        }
        return false;
    }

    /**
     * Matches the exact name index.html, with case.
     */
    private static boolean isIndexFile(File currentFile, String fileName) {
        return fileName.equals("index.html");
    }

    // A resource directory is a finished (not "-tmp") directory holding an index.html.
    private static boolean isResourceDir(File file) {
        boolean z = false;
        if (!file.isDirectory()) {
            return false;
        }
        if (file.getName().endsWith("-tmp")) {
            return false;
        }
        // list returns null when the folder can't be read. At most one name can equal index.html,
        // so a length of 1 means the file is present.
        String[] indexFiles = file.list(indexFilter);
        if (indexFiles != null && indexFiles.length == 1) {
            z = true;
        }
        return z;
    }

    /**
     * Order matters: the handler needs the started thread's looper, and cleanup is queued before
     * any extraction task can be. Patterns are regular expressions: "/files/.*" takes per-file
     * actions and "/files" takes the upload itself.
     */
    private void registerRoutes() {
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
        this.handler.post(() -> cleanupFiles());
        this.router.get("/images/.*", (item, controller) -> sendResource(item, controller));
        this.router.get("/scripts/.*", (item, controller) -> sendResource(item, controller));
        this.router.get("/css/.*", (item, controller) -> sendResource(item, controller));
        this.router.get("/", (item, controller) -> handleIndex(item, controller));
        this.router.get("/files", (item, controller) -> handleFileList(item, controller));
        this.router.post("/files/.*", (item, controller) -> handleFileAction(item, controller));
        this.router.post("/files", (item, controller) -> handleUploadRequest(item, controller));
        this.router.get("/progress/.*", (item, controller) -> handleProgress(item, controller));
        this.router.listen(this.httpServer, this.port);
    }

    /**
     * Responds with a JSON array of {name, size} for the archives in the root. A JSONException
     * keeps the entries added so far.
     */
    private void handleFileList(AsyncHttpServerRequest item, AsyncHttpServerResponse controller) {
        JSONArray jsonFiles = new JSONArray();
        try {
            addFileEntries(jsonFiles);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        controller.send(jsonFiles.toString());
    }

    private void handleFileAction(AsyncHttpServerRequest item, AsyncHttpServerResponse controller) {
        // Expects a url-encoded body whose _method field selects delete or show. Any other value
        // only ends the response.
        UrlEncodedFormBody requestData = (UrlEncodedFormBody) item.getBody();
        Log.d("WebHelper", "startServer() delete or show");
        if ("delete".equalsIgnoreCase(requestData.get().getString("_method"))) {
            // The archive name is the URL after /files/, percent-decoded, e.g.
            // /files/my%20song.zip gives my song.zip.
            String archiveFileName = item.getUrl().replace("/files/", "");
            try {
                archiveFileName = URLDecoder.decode(archiveFileName, "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            File archiveFile = new File(this.rootDir, archiveFileName);
            if (isWithin(this.rootDir, archiveFile)) {
                deleteArchive(archiveFile);
                // deleteArchive has already removed the file and its folder, so listeners get an
                // empty list here.
                notifyResourceChanged(archiveFile);
            }
        } else if ("show".equalsIgnoreCase(requestData.get().getString("_method"))) {
            String resourceName = item.getUrl().replace("/files/", "");
            // Show accepts the archive name or the folder name. The suffix is stripped before
            // decoding, e.g. /files/a%20b.zip gives a b.
            if (!TextUtils.isEmpty(resourceName) && (resourceName.endsWith(".zip") || resourceName.endsWith(".rar"))) {
                resourceName = resourceName.replace(".zip", "").replace(".rar", "");
            }
            try {
                resourceName = URLDecoder.decode(resourceName, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.d("WebHelper", "startServer() show = " + resourceName);
            File resourceDir = new File(this.rootDir, resourceName);
            if (isWithin(this.rootDir, resourceDir)) {
                notifyResourceChanged(resourceDir);
            }
        }
        // The response ends in every branch, including unknown methods and rejected paths.
        controller.end();
    }

    private void handleIndex(AsyncHttpServerRequest item, AsyncHttpServerResponse controller) {
        try {
            // Serves push/index.html from the assets; a read failure gives 500.
            controller.send(readIndexHtml());
        } catch (IOException e) {
            e.printStackTrace();
            controller.code(500).end();
        }
    }

    private void sendResource(AsyncHttpServerRequest item, AsyncHttpServerResponse controller) {
        BufferedInputStream input;
        try {
            // Maps the URL to an asset under push/. Only %20 is decoded, and the leading slash and
            // any query string are dropped, e.g. /css/a%20b.css?v=2 gives push/css/a b.css.
            String resourceName = item.getUrl().replace("%20", " ");
            if (resourceName.startsWith("/")) {
                resourceName = resourceName.substring(1);
            }
            if (resourceName.indexOf("?") > 0) {
                resourceName = resourceName.substring(0, resourceName.indexOf("?"));
            }
            // The content type is set only for known extensions.
            if (!TextUtils.isEmpty(getMimeType(resourceName))) {
                controller.setContentType(getMimeType(resourceName));
            }
            Log.d("WebHelper", "sendResources() resourceName = " + resourceName);
            input = new BufferedInputStream(getAssets().open("push/" + resourceName));
            controller.sendStream(input, input.available());
        } catch (IOException e) {
            e.printStackTrace();
            // A missing asset gives 404.
            controller.code(404).end();
        }
    }

    private void handleUploadRequest(AsyncHttpServerRequest item, AsyncHttpServerResponse controller) {
        // Expects a multipart body. Parts arrive through the multipart callback, and the end
        // callback finishes the request.
        MultipartFormDataBody request = (MultipartFormDataBody) item.getBody();
        // Each request writes through its own uploader; the field keeps the latest for progress.
        FileUploader uploader = this.uploader = new FileUploader();
        request.setMultipartCallback(info -> handleUpload(request, info, uploader));
        item.setEndCallback(error -> onUploadError(controller, error, uploader));
    }

    private void handleUpload(MultipartFormDataBody request, Part info, FileUploader uploader) {
        // Expects the name field before the file part. The first non-file part installs the name
        // callback, and after that only a file part replaces the data callback.
        if (info.isFile()) {
            // Chunks go to the file this request opened with open.
            request.setDataCallback((emitter, data) -> onUploadChunk(uploader, data));
        } else if (request.getDataCallback() == null) {
            request.setDataCallback((emitter, data) -> onUploadData(uploader, data));
        }
    }

    private void onUploadChunk(FileUploader uploader, ByteBufferList dataChunk) {
        // getAllByteArray takes every pending byte; recycle then returns the buffers for reuse.
        uploader.write(dataChunk.getAllByteArray());
        dataChunk.recycle();
    }

    private void onUploadData(FileUploader uploader, ByteBufferList dataChunk) {
        try {
            // The field's bytes, decoded with the platform charset and then URL-decoded, name the
            // file to open, e.g. my%20song.zip opens "my song.zip".
            uploader.open(URLDecoder.decode(new String(dataChunk.getAllByteArray()), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        dataChunk.recycle();
    }

    /**
     * Runs when the request body ends, whether or not error is null. It closes the file, ends the
     * response and queues extraction of the uploaded name.
     */
    private void onUploadError(AsyncHttpServerResponse controller, Exception error, FileUploader uploader) {
        uploader.close();
        controller.end();
        this.handler.post(new UploadEventTask("UPLOAD_ARK_LIST", FileUploader.getFileName(uploader)));
    }

    /**
     * Reports only on the latest request's uploader, and only when the text after /progress/
     * equals its file name exactly, with no URL decoding. Otherwise it sends {}.
     */
    private void handleProgress(AsyncHttpServerRequest item, AsyncHttpServerResponse controller) {
        JSONObject jsonObject = new JSONObject();
        String fileName = item.getUrl().replace("/progress/", "");
        if (fileName.equals(FileUploader.getFileName(this.uploader))) {
            try {
                jsonObject.put("fileName", FileUploader.getFileName(this.uploader));
                jsonObject.put("size", FileUploader.getBytesWritten(this.uploader));
                // 1.0 when no file is open (finished, rejected or failed to open) and 0.1 while
                // writing.
                jsonObject.put("progress", FileUploader.getOutput(this.uploader) == null ? 1.0d : 0.1d);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        controller.send(jsonObject);
    }

    /**
     * Runs on the handler thread once start has queued it. The first pass keeps folders holding
     * index.html when an archive of the same name exists, and deletes the others. The second pass
     * deletes every other folder and any file whose base name is not a kept folder. For example,
     * a.zip with folder a is kept, while b.zip with no folder b is deleted. A missing root lists
     * as null and nothing happens.
     */
    private void cleanupFiles() {
        File tmpDir = this.rootDir;
        File[] tmpDirs = tmpDir.listFiles(resourceDirFilter);
        List<String> validDirs = new ArrayList();
        if (tmpDirs != null) {
            for (File dir : tmpDirs) {
                if (dir.getName().endsWith("-tmp")) {
                    Logger2.debug("WebHelper", "cleanup- delete " + dir);
                    deleteRecursively(dir);
                } else {
                    File parent = dir.getParentFile();
                    File zip = new File(parent, dir.getName() + ".zip");
                    File rar = new File(parent, dir.getName() + ".rar");
                    if (zip.exists() || rar.exists()) {
                        validDirs.add(dir.getName());
                    } else {
                        Logger2.debug("WebHelper", "cleanup- delete " + dir);
                        deleteRecursively(dir);
                    }
                }
            }
        }
        File[] files = tmpDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    if (!validDirs.contains(file.getName())) {
                        Logger2.debug("WebHelper", "cleanup- delete " + file);
                        deleteRecursively(file);
                    }
                } else if (!validDirs.contains(getBaseName(file))) {
                    Logger2.debug("WebHelper", "cleanup- delete " + file);
                    if (!file.delete()) {
                        Logger2.error("WebHelper", "Can't delete " + file);
                    }
                }
            }
        }
    }

    /**
     * Lists only .zip and .rar files directly in the root. A missing root leaves the array empty.
     */
    private void addFileEntries(JSONArray array) throws JSONException {
        File dir = this.rootDir;
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles(archiveFilter);
            if (files != null) {
                for (File file : files) {
                    JSONObject item = new JSONObject();
                    item.put("name", file.getName());
                    item.put("size", StringUtils.formatSize(file.length()));
                    array.put(item);
                }
            }
        }
    }

    /**
     * Deletes depth-first: children first, then the folder itself. A plain file passed in lists as
     * null and is left in place. Failures are logged, not thrown.
     */
    private void deleteRecursively(File dir) {
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        if (!file.delete()) {
                            Logger2.error("WebHelper", "Can't delete " + file);
                        }
                    } else if (file.isDirectory()) {
                        deleteRecursively(file);
                    }
                }
                if (!dir.delete()) {
                    Logger2.error("WebHelper", "Can't delete " + dir);
                }
            }
        }
    }

    private void deleteArchive(File archiveFile) {
        // The base name has every .zip and .rar removed, e.g. a.zip gives a. The folder a goes
        // first, then any leftover a-tmp, then the archive.
        String baseName = archiveFile.getName().replace(".zip", "").replace(".rar", "");
        File dir = archiveFile.getParentFile();
        if (dir != null) {
            File resourceDir = new File(dir, baseName);
            if (isWithin(dir, resourceDir)) {
                deleteRecursively(resourceDir);
            }
            deleteRecursively(new File(dir, baseName + "-tmp"));
            if (!archiveFile.delete()) {
                Logger2.error("WebHelper", "can't delete " + archiveFile);
            }
        }
    }

    private AssetManager getAssets() {
        return AppContext.get().getAssets();
    }

    /**
     * Chosen by suffix, first match wins. An unknown suffix gives "", so sendResource sets no
     * type.
     */
    private String getMimeType(String resourceName) {
        if (resourceName.endsWith(".css")) {
            return "text/css;charset=utf-8";
        }
        if (resourceName.endsWith(".js")) {
            return "application/javascript";
        }
        if (resourceName.endsWith(".swf")) {
            return "application/x-shockwave-flash";
        }
        if (resourceName.endsWith(".png")) {
            return "application/x-png";
        }
        if (resourceName.endsWith(".jpg") || resourceName.endsWith(".jpeg")) {
            return "application/jpeg";
        }
        if (resourceName.endsWith(".woff")) {
            return "application/x-font-woff";
        }
        if (resourceName.endsWith(".ttf")) {
            return "application/x-font-truetype";
        }
        if (resourceName.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (resourceName.endsWith(".eot")) {
            return "image/vnd.ms-fontobject";
        }
        if (resourceName.endsWith(".mp3")) {
            return "audio/mp3";
        }
        if (resourceName.endsWith(".mp4")) {
            return "video/mpeg4";
        }
        return "";
    }

    /**
     * Reads the whole asset in 10240-byte chunks and decodes it as UTF-8. The stream is closed on
     * both the success and the error path, and a read error is logged and rethrown to handleIndex.
     */
    private String readIndexHtml() throws IOException {
        BufferedInputStream input = null;
        String resultString;
        try {
            try {
                input = new BufferedInputStream(getAssets().open("push/index.html"));
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[10240];
                while (true) {
                    int count = input.read(buffer);
                    if (count <= 0) {
                        break;
                    }
                    output.write(buffer, 0, count);
                }
                resultString = new String(output.toByteArray(), "utf-8");
            } catch (IOException e3) {
                e3.printStackTrace();
                throw e3;
            }
        } catch (Throwable th) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e22) {
                    e22.printStackTrace();
                }
            }
            throw th;
        }
        try {
            input.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return resultString;
    }

    /**
     * e.g. a.zip gives a; a name without either suffix is returned unchanged.
     */
    private String getBaseName(File file) {
        return file.getName().replace(".zip", "").replace(".rar", "");
    }

    /**
     * Sends the folder's absolute path when it exists as a directory, otherwise an empty list. It
     * runs on the thread handling the request.
     */
    private void notifyResourceChanged(File resourcePath) {
        List<String> resourcePaths = new ArrayList();
        if (resourcePath != null && resourcePath.exists() && resourcePath.isDirectory()) {
            resourcePaths.add(resourcePath.getAbsolutePath());
        }
        Logger2.debugFormat("WebHelper", "notifyShowResourceChanged: %d resource", Integer.valueOf(resourcePaths.size()));
        for (ResourceListener listener : this.listeners) {
            listener.onResourcesChanged(resourcePaths);
        }
    }

    /**
     * Each call adds the listener and calls registerRoutes, which starts the handler thread and
     * begins listening on the port.
     */
    public void start(String rootPath, int port, ResourceListener listener) {
        this.rootDir = new File(rootPath);
        this.port = port;
        this.listeners.add(listener);
        registerRoutes();
    }

    public void stop() {
        // quitSafely lets messages that are already due run before the looper ends. Delayed ones
        // are dropped.
        this.thread.getLooper().quitSafely();
        this.router.stop();
        this.listeners.clear();
        this.port = 0;
        this.rootDir = null;
    }
}
