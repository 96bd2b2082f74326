/*
 * Process-wide queue that feeds URLs one at a time into a single RemoteWebFetcher and relays its
 * events to the listener of the request being served. enqueue appends a RequestInfo and posts
 * startNextIfIdle, which takes the head of the queue as currentRequest and starts it. When the
 * fetcher reports done or cancelled, the current request is cleared and the next start is posted.
 * Events that arrive with no current request make the fetcher stop. Only getInstance synchronizes;
 * the queue and current request are changed without locks.
 */
package remotefetch;

import app.task.ActionKey;
import app.task.EventArgs;
import app.download.TaskFactory;

import android.content.Context;
import android.util.Log;

import ashy.earl.common.task.TaskExecutor;

import app.resource.ResourceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResourceFetchManager {
    private static ResourceFetchManager instance;
    private static final ActionKey startFetchOp = new ActionKey(ResourceFetchManager.class, "startFetchIfNeed") {
        @Override
        public Object invoke(final Object o, EventArgs eventArgs) {
            return ((ResourceFetchManager) o).startNextIfIdle();
        }
    };
    /**
     * Null means idle, and startNextIfIdle may then take the next queued request.
     */
    private RequestInfo currentRequest;
    private List pendingRequests = new ArrayList();
    private RemoteFetcher fetcher;
    private TaskExecutor scheduler;

    private ResourceFetchManager(Context context) {
        fetcher = new RemoteWebFetcher(context);
        // Adapts fetcher events to the queue; each handler stops the fetcher if nothing is being
        // served.
        fetcher.setFetchListener(new FetchListener() {
            @Override
            public void onResourceMissing(String url) {
                deliverCachedResource(url);
            }

            @Override
            public void onRequestDone(String url) {
                finishCurrent();
            }

            @Override
            public void onRequestStarted(String url) {
                checkIdle();
            }

            @Override
            public void onRequestCancelled(String url) {
                cancelCurrent();
            }
        });
        scheduler = TaskExecutor.current();
    }

    /**
     * The context is used only by the call that creates the instance; later calls ignore it.
     */
    public static ResourceFetchManager getInstance(Context context) {
        ResourceFetchManager temp = instance;
        if (temp != null)
            return temp;
        else synchronized (ResourceFetchManager.class) {
            if (instance == null)
                instance = new ResourceFetchManager(context);
        }
        return instance;
    }

    private void finishCurrent() {
        if (currentRequest == null) {
            fetcher.stopFetch();
        } else {
            if (currentRequest.listener != null) {
                currentRequest.listener.onRequestDone(currentRequest.url);
            }
            currentRequest = null;
            // Posting the next start rather than calling it lets the fetcher finish its own
            // handler, which clears its currentUrl after notifying. A direct startFetch here would
            // have its new URL cleared.
            scheduler.post(TaskFactory.bind(startFetchOp, this).toTask());
            return;
        }
    }

    private void cancelCurrent() {
        if (currentRequest == null) {
            fetcher.stopFetch();
        } else {
            if (currentRequest.listener != null) {
                currentRequest.listener.onRequestCancelled(currentRequest.url);
            }
            currentRequest = null;
            scheduler.post(TaskFactory.bind(startFetchOp, this).toTask());
            return;
        }
    }

    /**
     * The fetcher reports a sub-resource it cannot serve. Info held by the current request is
     * pushed back; otherwise the request's listener is told and can answer via deliverResource.
     */
    private void deliverCachedResource(java.lang.String url) {
        if (currentRequest == null) {
            fetcher.stopFetch();
            return;
        }
        ResourceInfo res = currentRequest.getResource(url);
        if (res != null)
            fetcher.setResource(url, res);
        else {
            if (currentRequest.listener != null)
                currentRequest.listener.onResourceMissing(url);
        }
    }

    /**
     * Queue order is first in, first out; the listener hears onRequestStarted after the fetcher
     * has been started.
     */
    private Void startNextIfIdle() {
        Log.e("", "startFetchIfNeed, mCurrentRequestInfo:" + currentRequest + ", mRequestInfos:" + pendingRequests.size());
        if (currentRequest == null) {
            if (!pendingRequests.isEmpty()) {
                currentRequest = (RequestInfo) pendingRequests.remove(0);
                fetcher.startFetch(currentRequest.url);
                if (currentRequest.listener != null)
                    currentRequest.listener.onRequestStarted(currentRequest.url);
            }
        }
        return null;
    }

    private void checkIdle() {
        if (currentRequest == null) {
            fetcher.stopFetch();
            return;
        }
    }

    /**
     * The returned handle is what cancelRequest and deliverResource compare against.
     */
    public RequestInfo enqueue(final String urlName, final FetchListener listener) {
        RequestInfo resourceRequestInfo = new RequestInfo();
        resourceRequestInfo.url = urlName;
        resourceRequestInfo.listener = listener;
        pendingRequests.add(resourceRequestInfo);
        scheduler.post(TaskFactory.bind(startFetchOp, this).toTask());
        return resourceRequestInfo;
    }

    /**
     * Null is ignored. A queued request is simply dropped; the active one stops the fetcher and
     * lets the next request start.
     */
    public void cancelRequest(RequestInfo requestInfo) {
        if (requestInfo == null)
            return;
        pendingRequests.remove(requestInfo);
        if (requestInfo == currentRequest) {
            currentRequest = null;
            fetcher.stopFetch();
            scheduler.post(TaskFactory.bind(startFetchOp, this).toTask());
        }
    }

    /**
     * Answers for a request that is no longer current are dropped.
     */
    public void deliverResource(RequestInfo requestInfo, String urlName, ResourceInfo resourceInfo) {
        if (currentRequest != requestInfo)
            return;
        fetcher.setResource(urlName, resourceInfo);
    }

    public static class RequestInfo {
        /**
         * Creating a RequestInfo calls getInstance(null), so getInstance must already have run
         * with a real context, or the constructor fails dereferencing the null context.
         */
        private ResourceFetchManager manager = ResourceFetchManager.getInstance(null);
        private HashMap resourceMap;
        FetchListener listener;
        public String url;

        {
            resourceMap = new HashMap();
        }

        ResourceInfo getResource(final String urlName) {
            return (ResourceInfo) resourceMap.get(urlName);
        }
    }
}
