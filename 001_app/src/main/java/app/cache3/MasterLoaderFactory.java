/*
 * Supplies cache downloads that ask the master where a resource should come from and then hand the
 * work to a concrete loader. MasterInnerLoader registers with MasterManager under the url with its
 * screen id removed, and it sends a resource-load request once the master is connected. It reacts
 * to load-state replies by starting either a NetworkLoader or a MasterLoader aimed at a peer host.
 * The child's callbacks are forwarded through loaderListener, and doDownload hands the transfer to
 * whichever child is active.
 */
package app.cache3;

import android.text.TextUtils;

import app.download.DownloadTask;
import app.download.NetworkLoader;
import app.download.TaskFactory;
import app.monitor.CommonUtils;
import ashy.earl.common.task.TaskExecutor;

import java.io.IOException;

public class MasterLoaderFactory implements TaskFactory {

    @Override
    public DownloadTask createTask(String url, DownloadTask.Listener listener) {
        // The url is not used here, because the full request arrives later through checkResource.
        return new MasterInnerLoader(listener);
    }

    private static class MasterInnerLoader extends DownloadTask implements MasterManager.MasterStateListener, MasterManager.MasterMessageHandler {
        private MasterManager masterManager = MasterManager.getInstance();
        private NetworkLoader.Factory loaderFactory = NetworkLoader.FACTORY;
        /**
         * This is the key under which the task is registered with the manager. While it is
         * non-empty the task is still registered, and releaseResource checks that.
         */
        private String masterKey;
        private DownloadTask.RequestInfo request;
        /**
         * This records the source the active loader was started for: either the network marker or
         * a peer host. Repeated state messages that name the same source leave the running loader
         * alone.
         */
        private String lastSource;
        private DownloadTask activeLoader;
        /**
         * Relays every callback from the child loader to this task's own methods, so callers see
         * one task whichever loader does the work.
         */
        private DownloadTask.Listener loaderListener = new DownloadTask.Listener() {
            @Override
            public void onMoreSpaceNeeded(long needSize) {
                requestMoreSpace(needSize);
            }

            @Override
            public void onFailure(IOException ex) {
                onFinish(ex);
            }

            @Override
            public void onProgress(long current, long max) {
                reportProgress(current, max);
            }

            @Override
            public void onCheckResult(DownloadTask.ResponseInfo result, IOException ex) {
                MasterInnerLoader.this.onCheckResult(result, ex);
            }

            @Override
            public void onLog(String tag) {
                log(tag);
            }
        };

        private void stopActiveLoader() {
            if (activeLoader == null) {
                return;
            }
            activeLoader.cancel();
            activeLoader = null;
        }

        @Override
        protected String getTag() {
            return "master-inner-loader";
        }

        /**
         * Does nothing until the manager is connected. onMasterConnected calls this again, so a
         * request made while there is no master is sent once one appears.
         */
        private void requestResource() {
            if (!masterManager.isConnected()) {
                return;
            }
            DownloadTask.RequestInfo requestInfo = this.request;
            if (requestInfo == null) {
                return;
            }
            // This url is the same screen-id-free value that doCheckResource uses as the handler
            // key, so replies about it are routed back to this task.
            String url = CommonUtils.removeScreenId(requestInfo.url);
            MessageCodecs.ResourceLoadMessage message = new MessageCodecs.ResourceLoadMessage(url, requestInfo.uris);
            masterManager.sendMessage(3, message);
            log("master-request-resource");
        }

        @Override
        protected void releaseResource() {
            // Unregisters the task by mapping its key to null, then posts a type 4 message with
            // state 4. postMessage sends it on the manager's executor and drops it if the
            // manager's generation has changed in the meantime.
            if (!TextUtils.isEmpty(masterKey)) {
                masterManager.registerHandler(masterKey, null);
                masterManager.removeStateListener(this);
                MessageCodecs.LoadStateMessage message = new MessageCodecs.LoadStateMessage(masterKey, 4, null);
                masterKey = null;
                masterManager.postMessage(4, message);
            }
            if (activeLoader != null) {
                activeLoader.cancel();
                activeLoader = null;
            }
        }

        @Override
        public void onMasterConnected() {
            log("master-connected");
            requestResource();
        }

        @Override
        public void onMasterLost() {
            // Clearing lastSource makes the next state message start a loader again, even if it
            // names the same source as before.
            lastSource = null;
            log("master-lost-wait-master-online");
            stopActiveLoader();
        }

        @Override
        public void onEnableChanged(boolean enable) {
        }

        @Override
        public void handleMessage(MessageCodecs.LoadStateMessage msg) {
            // States 1 and 7 mean load from the network, 2 means load from the peer host named in
            // detail, and 3 means wait with no loader. Example: a state 2 naming host A while
            // lastSource is the network marker cancels the network loader and starts a
            // MasterLoader to host A. A second state 2 naming host A is then ignored.
            switch (msg.state) {
                case 1:
                case 7:
                    log("master-load-from-network");
                    if (!"LOAD_FROM_NETWORK".equals(lastSource)) {
                        String loaderSource = "LOAD_FROM_NETWORK";
                        stopActiveLoader();
                        lastSource = loaderSource;
                        // request is set in doCheckResource before any resource request is sent,
                        // so it is already set when a reply arrives.
                        DownloadTask loader = loaderFactory.createTask(request.url, loaderListener);
                        activeLoader = loader;
                        loader.checkResource(request);
                        return;
                    }
                    return;
                case 2:
                    String loaderSource2 = msg.detail;
                    log("master-load-from-" + loaderSource2);
                    // A state 2 that names no host is ignored, and any current loader keeps
                    // running.
                    if (TextUtils.isEmpty(loaderSource2)) {
                        return;
                    } else if (!loaderSource2.equals(lastSource)) {
                        stopActiveLoader();
                        lastSource = loaderSource2;
                        DownloadTask loader2 = new MasterLoader(loaderListener, loaderFactory.getExecutor(), loaderSource2);
                        activeLoader = loader2;
                        loader2.checkResource(request);
                        return;
                    } else {
                        return;
                    }
                case 3:
                    log("master-load-wait");
                    lastSource = null;
                    stopActiveLoader();
                    return;
                default:
                    return;
            }
        }

        @Override
        protected void doCheckResource(DownloadTask.RequestInfo requestInfo) {
            MasterManager masterManager = this.masterManager;
            // These registrations need MasterManager.init to have run first; otherwise
            // addStateListener and registerHandler throw IllegalStateException.
            masterManager.addStateListener(this);
            String url = CommonUtils.removeScreenId(requestInfo.url);
            masterKey = url;
            masterManager.registerHandler(url, this);
            this.request = requestInfo;
            requestResource();
        }

        @Override
        protected void doDownload(String tmpFilePath, long newFileSize, long oldFileSize) {
            // This works only after a state message has started a loader and that loader's check
            // has succeeded. Otherwise the download fails with an IOException.
            DownloadTask loader = activeLoader;
            if (loader == null) {
                onFinish(new IOException("no active loader"));
                return;
            }
            loader.download(tmpFilePath, newFileSize, oldFileSize);
        }

        public MasterInnerLoader(DownloadTask.Listener listener) {
            // The task runs on the default executor. Child MasterLoaders use the network loader
            // factory's executor instead.
            super(TaskExecutor.defaultExecutor(), listener);
        }
    }
}
