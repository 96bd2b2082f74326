/*
 * Checks that a cached resource set is still usable and reports the outcome through a
 * CacheManager.LoadCallback. execute asks ResourceManager for on-disk info on each cached
 * resource, and the reply reaches onFileInfos through didGotFileInfosCall. If the request names a
 * web: template that matches a cached resource, verifyFiles runs in a MethodTask on the app
 * executor and its result reaches onVerified through didVerifyCall. A missing result or a changed
 * file fails the load and removes the request from retryCache.
 */
package app.cache2;

import app.task.AsyncCallback;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.download.TaskFactory;
import com.dorsazo.player.base.app.AppContext;
import app.core.StringUtils;
import app.monitor.CommonUtils;
import app.resource.CacheInfo;
import app.resource.ResourceInfo;
import app.util3.SystemUtils;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheLoadTask extends ashy.earl.common.task.StatefulTask {

    /**
     * Unpacks the reply: the first value is the list of ResourceManager.FileInfo and the second a
     * RuntimeException or null.
     */
    private static final AsyncCallback didGotFileInfosCall = new AsyncCallback(CacheLoadTask.class, "didGotFileInfos") {
        @Override
        public Object invoke(Object target, EventArgs eventArgs) {
            return invoke((CacheLoadTask) target, (ErrorArgs) eventArgs);
        }

        public Void invoke(CacheLoadTask task, ErrorArgs args) {
            task.onFileInfos((List) args.first, (RuntimeException) args.second);
            return null;
        }
    };
    /**
     * Runs verifyFiles with the uri-to-resource map and the full request list.
     */
    private static final AsyncCallback verifyTplCall = new AsyncCallback(CacheLoadTask.class, "verifyTpl") {
        @Override
        public Object invoke(Object target, EventArgs eventArgs) {
            return invoke((CacheLoadTask) target, (ErrorArgs) eventArgs);
        }

        public Boolean invoke(CacheLoadTask task, ErrorArgs args) {
            return task.verifyFiles((HashMap) args.first, (List) args.second);
        }
    };
    private static final AsyncCallback didVerifyCall = new AsyncCallback(CacheLoadTask.class, "didVerify") {
        @Override
        public Object invoke(Object target, EventArgs eventArgs) {
            return invoke((CacheLoadTask) target, (ErrorArgs) eventArgs);
        }

        public Void invoke(CacheLoadTask task, ErrorArgs args) {
            task.onVerified(EventUtils.toBoolean((Boolean) args.first), (RuntimeException) args.second);
            return null;
        }
    };

    /**
     * request holds the requested uri list; getResult() gives the cached CacheInfo and may be
     * null.
     */
    private final CacheManager2.ResourceSetLoad fileSet;
    private final CacheManager.LoadCallback callback;
    private final CacheManager retryCache;
    private final boolean verifyMedia;
    /**
     * Sent as the success flag once the file checks pass, even when template verification fails;
     * earlier failures send false.
     */
    private final boolean fromCache;

    CacheLoadTask(CacheManager2.ResourceSetLoad fileSet, CacheManager.LoadCallback callback,
                  CacheManager retryCache,boolean verifyMedia,boolean fromCache) {
        super("cache");
        this.fileSet = fileSet;
        this.callback = callback;
        this.retryCache = retryCache;
        this.verifyMedia = verifyMedia;
        this.fromCache = fromCache;
    }

    /**
     * Each resource must still be valid, have the recorded size and match its md5 when one is
     * recorded. The first mismatch fails the whole set. Otherwise it finishes at once or, if
     * templates are requested, starts asynchronous verification.
     */
    private void onFileInfos(List files,RuntimeException error) {
        setState(1);
        if (error != null) {
            error.printStackTrace();
            setErrorMessage(error.getMessage());
            callback.onComplete(false,null);
            return;
        }

        for (int i = 0,len = files.size();i < len;++i) {
            ResourceManager.FileInfo s = (ResourceManager.FileInfo)files.get(i);
            ResourceInfo r = s.resource;
            // A null md5 leaves only validity and size to decide; e.g. a resource recorded at 2048
            // bytes whose file now has 2000 fails.
            if (r.valid && r.size == s.size &&
                    (r.md5 == null || StringUtils.equals(s.hash, r.md5))) {
                continue;
            }

            String err = "cache-error-" + r;
            logError(err,"gvcj~ ");

            callback.onComplete(false, null);
            // A broken cached set is handed back to the cache manager to be loaded again.
            retryCache.removeParam(fileSet.request);

            return;
        }

        // If two resources share a uri, the later one wins.
        HashMap resources = new HashMap();
        List all = fileSet.getResult().resources;
        for (int i = 0,len = all.size();i < len;++i) {
            ResourceInfo r = (ResourceInfo)all.get(i);
            resources.put(r.uri, r);
        }

        // Keeps requested entries of the form web:<uri> whose stripped uri exactly matches a
        // cached resource; e.g. web:a.html looks up a.html. This list only decides whether
        // verification is needed.
        List tplFiles = new ArrayList();
        List paths = fileSet.request.resourceList;
        for (int i = 0,len = paths.size();i < len;++i) {
            String uri = (String)paths.get(i);
            if (!uri.startsWith("web:")) {
                continue;
            }

            uri = uri.substring(4);
            ResourceInfo r = (ResourceInfo)resources.get(uri);
            if (r != null) {
                tplFiles.add(r);
            }
        }

        if (tplFiles.isEmpty()) {
            logInfo("cache-ok","gvcj~ ");
            callback.onComplete(fromCache, fileSet.getResult());
            return;
        }

        // verifyFiles gets the whole request list, not tplFiles, and does its own lookups, adding
        // the normalized-url fallback.
        ashy.earl.common.task.MethodTask task = new ashy.earl.common.task.MethodTask(
                TaskFactory
                        .createVerify(verifyTplCall, this, resources, fileSet.request.resourceList),
                TaskFactory
                        .createCallback(didVerifyCall, this));
        // Registered as step 2 before execution, matching setState(2) in onVerified.
        startTask(2, task);
        AppContext.getExecutor().execute(task);
    }

    /**
     * An exception from verification is rethrown here rather than passed to the callback. A false
     * result still sends fromCache, but with a null result.
     */
    private void onVerified(boolean result,RuntimeException error) {
        setState(2);

        if (error != null) {
            throw error;
        }

        if (result) {
            logInfo("cache-ok","gvcj~ ");
            callback.onComplete(fromCache, fileSet.getResult());
        } else {
            logError("cache-error-tpl-error","gvcj~ ");
            callback.onComplete(fromCache, null);
        }
    }

    // Extracts the JSON object that a template page assigns to window.params.
    private static JSONObject parseWindowParams(String html) {
        // Returns null for null input, a missing marker, unbalanced braces or invalid JSON.
        if (html == null) {
            return null;
        }

        int offset = html.indexOf("window.params");
        if (offset == -1) {
            return null;
        }

        int start = -1,end = -1;
        int braceCount = 0;
        int len = html.length();

        // Counting braces keeps nested objects. For window.params = {a:{b:1}}; the count goes 1,
        // 2, 1, 0 and end is the last brace. Braces inside string values count too.
        for (;offset < len;offset++) {
            char c = html.charAt(offset);
            if (c == '{') {
                braceCount++;
                if (start == -1) {
                    start = offset;
                }
            } else if (c == '}') {
                if (--braceCount <= 0) {
                    end = offset;
                    break;
                }
            }
        }

        // start stays -1 when no opening brace follows, including when a closing brace comes first
        // and drops the count below zero.
        if (start <= 0 || end <= 0 || start >= end) {
            return null;
        }

        String params = html.substring(start, end+1);
        try {
            return new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs in the MethodTask on the executor. Fails on the first web: template that is missing,
     * unreadable or contains the text tpl file not find!. With verifyMedia set, it also fails when
     * no media is found but a template declares images.
     */
    private boolean verifyFiles(HashMap dirtyMap, List res) {
        boolean hasTplFile = false;
        for (int i = 0,len = res.size();i < len;++i) {
            String entry = (String)res.get(i);
            if (!entry.startsWith("web:")) {
                continue;
            }

            String uri = entry.substring(4);

            ResourceInfo file = (ResourceInfo)dirtyMap.get(uri);
            if (file == null) {
                // Tries again with the key that CommonUtils.normalizeUrl derives from the uri.
                file = (ResourceInfo)dirtyMap.get(CommonUtils.normalizeUrl(uri));
            }

            if (file == null) {
                reportFailure(CommonUtils.lastChars(entry) + "-not-exists");
                return false;
            } else if (file.size <= 10000 && !TextUtils.isEmpty(file.path)) {
                String content = SystemUtils.readFileToString(new File(file.path));
                if (content == null) {
                    reportFailure(CommonUtils.lastChars(entry) + "-file-not-exists");
                    return false;
                }

                if (content.contains("tpl file not find!")) {
                    reportFailure(CommonUtils.lastChars(entry) + "-tpl-not-found");
                    return false;
                }
            }

            hasTplFile = true;
        }

        if (!verifyMedia) {
            return true;
        }

        if (!hasTplFile) {
            return true;
        }

        // Any video or decodable image counts as media.
        boolean hasImage = false;
        // inJustDecodeBounds makes decodeFile read only the image header to fill outWidth and
        // outHeight, without allocating pixels.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        for (Iterator it = dirtyMap.values().iterator();it.hasNext();) {
            ResourceInfo r = (ResourceInfo)it.next();
            String mimeType = r.mimeType;
            if (mimeType != null && mimeType.startsWith("video/")) {
                hasImage = true;
                break;
            }

            // Reset before each file so an earlier size cannot count; a non-image leaves them at
            // -1.
            opts.outWidth = -1;
            opts.outHeight = -1;
            BitmapFactory.decodeFile(r.path, opts);
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                hasImage = true;
                break;
            }
        }

        // A requested uri ending in .mp4, in any letter case, counts as media too.
        for (int i = 0,len = res.size();i < len;++i) {
            String uri = (String)res.get(i);
            uri = uri.toLowerCase();
            if (uri.endsWith(".mp4")) {
                hasImage = true;
                break;
            }
        }

        if (hasImage) {
            return true;
        }

        // Without media, a template that expects images is not usable.
        for (int i = 0,len = res.size();i < len;++i) {
            String uri = (String)res.get(i);
            if (!uri.startsWith("web:")) {
                continue;
            }

            uri = uri.substring(4);

            ResourceInfo file = (ResourceInfo)dirtyMap.get(uri);
            if (file == null) {
                file = (ResourceInfo)dirtyMap.get(CommonUtils.normalizeUrl(uri));
            }

            if (file == null  || TextUtils.isEmpty(file.path)) {
                continue;
            }

            // Unlike the first pass, templates of any size are read here.
            String content = SystemUtils.readFileToString(new File(file.path));
            JSONObject params = parseWindowParams(content);
            if (params == null) {
                continue;
            }

            // optInt and optLong give 0 for absent keys, so params without img_count never fail.
            // For example, img_count 3 with template_id 42 returns false, while template_id 8165
            // is exempt.
            int templateCount = params.optInt("img_count");
            long tplId = params.optLong("template_id");
            if (templateCount >= 1 && tplId != 8165) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void execute() {
        // Without a cached result, the load fails and the request is handed back to be loaded again.
        final CacheInfo cs = fileSet.getResult();
        if (cs == null) {
            final String err = "cache-error-no-cache";
            logInfo(err,"gvcj~ ");
            callback.onComplete(false, null);
            retryCache.removeParam(fileSet.request);
            return;
        }

        // Registers the lookup as step 1, matching setState(1) in onFileInfos, which runs when the
        // callback fires.
        startTask(1, ResourceManager
                .getInstance()
                .getResourceFileInfosAsync(cs.resources, TaskFactory.createCallback(didGotFileInfosCall, this)));
    }

    public void startLoad() {
        runTask();
    }
}
