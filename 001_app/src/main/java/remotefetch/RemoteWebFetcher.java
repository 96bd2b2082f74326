/*
 * Binds to a remote web service over Android IPC, asks it to fetch a page for the current URL, and
 * answers its requests for sub-resources from a local data source or from resource info the caller
 * supplied. Binder callbacks are not handled on the binder thread; they are reposted as tasks onto
 * the executor captured at construction. A token counter tags each fetch, and callbacks carrying
 * any other token are dropped. When a fetch ends or is stopped, the binding is released after a 10
 * s delay unless a new fetch starts first. Binding itself has a 5 s timeout that starts a fresh
 * bind.
 */
package remotefetch;

import app.task.ActionKey;
import app.task.AsyncCallback;
import app.task.AsyncMethod;
import app.task.DataEventArgs;
import app.task.DelayedTask;
import app.task.ErrorArgs;
import app.task.EventArgs;
import app.task.EventUtils;
import app.task.ReceiveEvent;
import app.task.ReceiveEventArgs;
import app.task.ScheduledTask;
import app.download.TaskFactory;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import ashy.earl.cache.core.web.RemoteWebService;
import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import app.core.Logger2;
import app.core.StringUtils;
import app.data.DataSourceManager;
import app.resource.ResourceInfo;

import R.IRemoteWebService;
import R.IWebCallback;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;

public class RemoteWebFetcher implements RemoteFetcher {
    /**
     * Null until the first connection and again after a disconnect; handlers check it before
     * making IPC calls.
     */
    private IRemoteWebService remoteService;
    /**
     * Unpacks the (requestId, url) pair posted by onMessage; the request id is passed on as the
     * token argument and compared with the current token.
     */
    private static final AsyncCallback newRequestOp = new AsyncCallback(RemoteWebFetcher.class, "ipcNewRequest") {
        @Override
        public Object invoke(Object sender, final EventArgs eventArgs) {
            ErrorArgs realArgs = (ErrorArgs) eventArgs;
            return ((RemoteWebFetcher) sender).handleNewRequest(EventUtils.toInt((Integer) realArgs.first), (java.lang.String) realArgs.second);
        }
    };
    private static final AsyncMethod loadFinishOp = new AsyncMethod(RemoteWebFetcher.class, "ipcLoadFinish") {
        @Override
        public Object invoke(Object o, EventArgs eventArgs) {
            DataEventArgs realArgs = (DataEventArgs) eventArgs;
            return ((RemoteWebFetcher) o).handleLoadFinish(EventUtils.toInt((Integer) realArgs.first));
        }
    };
    /**
     * Incremented by startFetch, stopFetch and handleLoadFinish. Example: a fetch runs at token 5
     * and stopFetch makes it 6, so a late onFinished(5) is ignored.
     */
    private int token;
    /**
     * Null when no fetch is active; handleMakeDie refuses to unbind while it is set, and
     * handleServiceConnected re-sends it after a reconnect.
     */
    private String currentUrl;
    private FetchListener fetchListener;
    /**
     * The pending delayed unbind, kept so a new startFetch can cancel it.
     */
    private Task dieTask;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            handleServiceConnected(iBinder);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            handleServiceDisconnected();
        }
    };
    /**
     * Receives what the service reports through onDataReady, so that callback ends the current
     * fetch as cancelled.
     */
    private static final ReceiveEvent loadFailedOp = new ReceiveEvent(RemoteWebFetcher.class, "ipcLoadFailed") {
        @Override
        public Object invoke(final Object o, final EventArgs eventArgs) {
            ReceiveEventArgs realArgs = (ReceiveEventArgs) eventArgs;
            return ((RemoteWebFetcher) o).handleLoadFailed(EventUtils.toInt((Integer) realArgs.first), EventUtils.toInt((Integer) realArgs.second), (java.lang.String) realArgs.third);
        }
    };
    private Context appContext;
    /**
     * Resource info keyed by URL, cleared on every start and stop, so it only holds entries for
     * the current fetch.
     */
    private HashMap resourceMap = new HashMap();
    /**
     * URLs already reported missing during this fetch, so the listener hears about each URL at
     * most once per fetch.
     */
    private HashSet requestedUrls = new HashSet();
    private TaskExecutor scheduler;
    private static final ActionKey makeDieOp = new ActionKey(RemoteWebFetcher.class, "makeDie") {
        @Override
        public Object invoke(final Object o, final EventArgs eventArgs) {
            return ((RemoteWebFetcher) o).handleMakeDie();
        }
    };
    private Task connectTimeoutTask;
    private static final ActionKey connectTimeoutOp = new ActionKey(RemoteWebFetcher.class, "connectTimeout") {
        @Override
        public Object invoke(final Object o, final EventArgs eventArgs) {
            return ((RemoteWebFetcher) o).handleConnectTimeout();
        }
    };
    // 1 = disconnected, 2 = connecting, 3 = connected
    private int connectState;
    /**
     * Every callback that does work only posts a task bound to this instance, so the handlers run
     * on the scheduler.
     */
    private IWebCallback.Stub callback = new IWebCallback.Stub() {
        @Override
        public void onDataReady(int token, int type, String channelName) {
            scheduler.post(TaskFactory.bind3(RemoteWebFetcher.loadFailedOp, RemoteWebFetcher.this, token, type, channelName).toTask());
        }

        @Override
        public void onError(final int token, final int type) {

        }

        @Override
        public void onMessage(final String urlName, final int requestId) {
            scheduler.post(TaskFactory.bind2(RemoteWebFetcher.newRequestOp, RemoteWebFetcher.this, requestId, urlName).toTask());
        }

        @Override
        public void onFinished(final int token) {
            scheduler.post(TaskFactory.bind1(loadFinishOp, RemoteWebFetcher.this, token).toTask());
        }
    };

    /**
     * Starts in state 1, disconnected, and takes the executor of the constructing thread for all
     * later posts.
     */
    public RemoteWebFetcher(final Context context) {
        connectState = 1;
        StringUtils.checkThread();
        appContext = context.getApplicationContext();
        scheduler = TaskExecutor.current();
    }

    /**
     * Uses the live connection. On RemoteException the state is forced back to 1, because
     * connectServiceIfNeed does nothing in any other state; the rebind then re-sends currentUrl
     * from handleServiceConnected.
     */
    private void retryRemoteRequest() {
        try {
            remoteService.fetchPage(currentUrl, token);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
            connectState = 1;
            connectServiceIfNeed();
        }
    }

    private void cancelPendingDie() {
        if (dieTask != null) {
            dieTask.cancel();
            dieTask = null;
        }
    }

    private void cancelConnectTimeout() {
        if (connectTimeoutTask != null) {
            connectTimeoutTask.cancel();
            connectTimeoutTask = null;
        }
    }

    /**
     * Only acts from state 1: it moves to connecting, binds, and arms a 5 s timeout that replaces
     * any earlier one. A refused bind throws IllegalStateException.
     */
    private void connectServiceIfNeed() {
        Log.d("RemoteWebFetcher", "connectServiceIfNeed");
        if (connectState != 1)
            return;
        connectState = 2;
        Intent intent = new Intent(appContext, RemoteWebService.class);
        // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not running.
        if (!appContext.bindService(intent, serviceConnection, 1))
            throw new IllegalStateException("Can't bind remote service!");
        cancelConnectTimeout();
        DelayedTask connectTimeOutTask = (DelayedTask) (connectTimeoutTask = TaskFactory.bind(connectTimeoutOp, this));
        scheduler.postDelayed(connectTimeOutTask, 5000L);
    }

    /**
     * Runs when no connection arrived within 5 s; resetting to 1 lets connectServiceIfNeed issue a
     * new bind and arm a new timeout.
     */
    private Void handleConnectTimeout() {
        Log.d("RemoteWebFetcher", "connectTimeout");
        connectState = 1;
        connectServiceIfNeed();
        return null;
    }

    /**
     * A stale token is ignored. Unlike handleLoadFinish, the token is left unchanged here.
     */
    private Void handleLoadFailed(final int token, final int type, final String error) {
        Logger2.debug("RemoteWebFetcher", "ipcLoadFailed, token:" + token + ", type:" + type + ", description:" + error);
        if (this.token != token)
            return null;
        Log.e("", "pending die in load failed");
        scheduleDie();
        // The listener must already be set. It is called before currentUrl is cleared, so it still
        // receives the URL.
        fetchListener.onRequestCancelled(currentUrl);
        currentUrl = null;
        return null;
    }

    /**
     * Also ignored when the service is gone. Bumping the token drops any later callback for this
     * finished fetch before the listener is told.
     */
    private Void handleLoadFinish(final int token) {
        Log.d("RemoteWebFetcher", "didLoadFinish, token:" + token);
        if (this.token != token)
            return null;
        if (remoteService == null)
            return null;
        Log.e("", "pending die in load finish");
        scheduleDie();
        ++this.token;
        fetchListener.onRequestDone(currentUrl);
        currentUrl = null;
        return null;
    }

    /**
     * The service asks for a sub-resource URL. A string found by the data source is sent as UTF-8
     * bytes through a file descriptor via writeToCache. Otherwise stored resource info is pushed
     * via updateSettings, and the miss is reported to the listener.
     */
    private Void handleNewRequest(final int token, final String urlName) {
        Logger2.debug("RemoteWebFetcher", "ipcNewRequest, token:" + token + ", url:" + urlName);
        if (this.token != token)
            return null;
        if (this.remoteService == null)
            return null;
        String resource = DataSourceManager.getInstance().handleRequest(urlName, "cache");
        if (resource != null) {
            ParcelFileDescriptor wrapper = null;
            File file = null;
            MemoryFile memoryFile = null;
            try {
                byte[] byteArray = resource.getBytes("UTF-8");

                try {
                    // A shared-memory region sized to the encoded bytes; for example, a 6-byte
                    // string gets a 6-byte region written from offset 0.
                    memoryFile = new MemoryFile("ipc_response", byteArray.length);
                    memoryFile.writeBytes(byteArray, 0, 0, byteArray.length);
                    // MemoryFile does not expose its descriptor publicly, so it is read reflectively
                    Method method = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
                    FileDescriptor descriptor = (FileDescriptor) method.invoke(memoryFile);
                    // dup gives a separate descriptor owned by wrapper; both wrapper and
                    // memoryFile are closed in the finally block.
                    wrapper = ParcelFileDescriptor.dup(descriptor);
                } catch (Exception memoryFileException) {
                    Logger2.warn("RemoteWebFetcher", "MemoryFile failed, fallback to temp file. error: " + memoryFileException.getMessage());
                    if (memoryFile != null) {
                        memoryFile.close();
                        memoryFile = null;
                    }
                    File tempFile = File.createTempFile("ipc_response", ".tmp", appContext.getCacheDir());
                    file = tempFile;
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    try {
                        fos.write(byteArray);
                    } finally {
                        fos.close();
                    }
                    // The finally block closes this local descriptor and deletes the temp file
                    // after writeToCache has returned.
                    wrapper = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY);
                }
                if (wrapper != null)
                    remoteService.writeToCache(token, urlName, wrapper);
            } catch (Exception e) {
                e.printStackTrace();
                connectServiceIfNeed();
            } finally {
                try {
                    if (wrapper != null) wrapper.close();
                } catch (Exception ignored) {
                }
                if (memoryFile != null) memoryFile.close();
                if (file != null) file.delete();
            }
        } else {
            // No local data: fall back to info the caller supplied through setResource for this
            // fetch.
            ResourceInfo resourceInfo = (ResourceInfo) resourceMap.get(urlName);
            if (resourceInfo != null)
                try {
                    remoteService.updateSettings(token, resourceInfo);
                } catch (RemoteException remoteException) {
                    remoteException.printStackTrace();
                    connectServiceIfNeed();
                }
            // Reporting the miss gives the owner a chance to call setResource. When connected,
            // setResource then pushes the info to the service.
            if (!requestedUrls.contains(urlName)) {
                requestedUrls.add(urlName);
                fetchListener.onResourceMissing(urlName);
            }
        }
        return null;
    }

    /**
     * The delayed unbind is skipped if already disconnected or if a fetch is active again;
     * otherwise it unbinds and returns to state 1.
     */
    private Void handleMakeDie() {
        Log.d("RemoteWebFetcher", "makeDie");
        if (connectState == 1)
            return null;
        if (currentUrl != null)
            return null;
        appContext.unbindService(serviceConnection);
        connectState = 1;
        dieTask = null;
        Log.e("", "didDie");
        return null;
    }

    /**
     * Replaces any pending unbind, so the 10 s delay always counts from the latest end of a fetch.
     */
    private void scheduleDie() {
        Log.d("RemoteWebFetcher", "pendingDie");
        cancelPendingDie();
        ScheduledTask die = (ScheduledTask) (dieTask = TaskFactory.bind(makeDieOp, this).toTask());
        scheduler.postDelayed(die, 10000L);
    }

    /**
     * Cancels the timeout and moves to state 3. If startFetch ran while disconnected or
     * connecting, the page is requested now with the current token.
     */
    private Void handleServiceConnected(final IBinder service) {
        Log.d("RemoteWebFetcher", "didServiceConnected:" + service);
        cancelConnectTimeout();
        remoteService = IRemoteWebService.Stub.asInterface(service);
        connectState = 3;
        try {
            // Failure to register the callback is only logged; the fetch below is still attempted.
            remoteService.registerCallback(callback);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
        if (currentUrl != null) {
            try {
                remoteService.fetchPage(currentUrl, token);
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
                connectState = 1;
                connectServiceIfNeed();
            }
        }
        return null;
    }

    /**
     * Rebinds at once. currentUrl is kept, so an active fetch resumes when the new connection
     * arrives.
     */
    private Void handleServiceDisconnected() {
        Logger2.debug("RemoteWebFetcher", "serviceDisconnected");
        cancelConnectTimeout();
        remoteService = null;
        connectState = 1;
        connectServiceIfNeed();
        return null;
    }

    @Override
    public void setFetchListener(FetchListener fetchListener) {
        Log.d("RemoteWebFetcher", "setResourceFetchListener");
        StringUtils.checkThread();
        this.fetchListener = fetchListener;
    }

    @Override
    public void setResource(String url, ResourceInfo resourceInfo) {
        Log.d("RemoteWebFetcher", "setResource, url:" + url);
        StringUtils.checkThread();
        resourceMap.put(url, resourceInfo);
        if (connectState != 3)
            return;
        try {
            remoteService.updateSettings(token, resourceInfo);
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
            connectServiceIfNeed();
        }
    }

    /**
     * currentUrl is cleared first so the scheduled unbind can proceed. The service page is removed
     * only when connected. The token bump drops in-flight callbacks from the old fetch.
     */
    @Override
    public void stopFetch() {
        Log.d("RemoteWebFetcher", "stopFetch");
        StringUtils.checkThread();
        Log.e("", "pending die in stop fetch");
        currentUrl = null;
        scheduleDie();
        if (connectState == 3)
            try {
                remoteService.removePage(token);
            } catch (RemoteException ignored) {
            }
        ++token;
        requestedUrls.clear();
        resourceMap.clear();
    }

    /**
     * Cancels a pending unbind so the binding survives between back-to-back fetches, then starts a
     * new token and clears per-fetch state.
     */
    @Override
    public void startFetch(String url) {
        Log.d("RemoteWebFetcher", "startFetch:" + url);
        StringUtils.checkThread();
        cancelPendingDie();
        currentUrl = url;
        ++token;
        requestedUrls.clear();
        resourceMap.clear();
        // State 1 binds and the fetch is sent on connect; state 3 sends it now. State 2 needs
        // nothing, since handleServiceConnected sends currentUrl.
        switch (connectState) {
            case 1: {
                connectServiceIfNeed();
                break;
            }
            case 3:
                retryRemoteRequest();
                break;
        }
    }
}
