/*
 * Decides whether a failed resource-set load should be retried and schedules retries with a
 * growing delay. shouldRetry accepts only certain error types, then keeps one RetryPolicy per
 * ResourceSetParams in policies. Each policy schedules a task on the app TaskExecutor that calls
 * onRetry for its key. Network changes drive every policy at once: reconnecting advances them, and
 * losing the connection resets them and cancels their pending retries. onRemove drops a key's
 * policy and cancels its pending task.
 */
package app.cache2;

import app.task.ActionKey;
import app.task.EmptyEventArgs;
import app.task.EventArgs;
import app.task.ScheduledTask;
import app.download.TaskFactory;
import com.dorsazo.player.base.app.AppContext;
import app.core.Logger2;
import app.core.NetworkMonitor;
import app.download.DownloadTask;

import ashy.earl.common.task.Task;
import ashy.earl.common.task.TaskExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class CacheRetryManager extends CacheManager2.LoadPolicy implements NetworkMonitor.NetworkChangeListener {

    /**
     * Per-set backoff state. stage picks the delay and retryCount counts advances within the
     * stage. At most one retry task is pending, because advance cancels the previous one first.
     */
    private static class RetryPolicy {
        private static final ActionKey retryTask = new ActionKey(RetryPolicy.class, "retry") {
            @Override
            public Object invoke(Object target, EventArgs eventArgs) {
                return invoke((RetryPolicy)target,(EmptyEventArgs)eventArgs);
            }
            public Void invoke(RetryPolicy target, EmptyEventArgs args) {
                target.notifyRetry();
                return null;
            }
        };

        private final CacheRetryManager cache;
        private final ResourceSetParams key;

        private Task pendingTask;
        private int stage = 0;
        private int retryCount;
        private final TaskExecutor scheduler = AppContext.getTaskExecutor();

        private RetryPolicy(ResourceSetParams key, CacheRetryManager cache) {
            this.key = key;
            this.cache = cache;
        }

        /**
         * Stage 0 maps to no delay, but advance always leaves stage at 1 or more before
         * scheduling. Unknown stages fall back to 5 seconds.
         */
        private long delayFor(int stage) {
            switch (stage) {
                case 0:
                    return 0;
                case 1:
                    return 5000;
                case 2:
                    return 60000;
                case 3:
                    return 5 * 60000;
                case 4:
                    return 30 * 60000;
            }
            return 5000;
        }

        private static String describeStage(int stage) {
            switch (stage) {
                case 0:
                    return "none";
                case 1:
                    return "5-second";
                case 2:
                    return "1-minute";
                case 3:
                    return "5-minute";
                case 4:
                    return "30-minute";
            }
            return "unknow-" + stage;
        }

        /**
         * Clears pendingTask before calling back, so a later cancelPending does not cancel a task
         * that has already run.
         */
        private void notifyRetry() {
            pendingTask = null;
            cache.onRetry(key);
        }

        void advance() {
            cancelPending();

            // Moves to a longer retry interval once enough attempts were made at the current stage.
            int retryCount = this.retryCount++;
            // Keeps the old stage and the count read before the increment, only for the log line
            // below.
            int stage = this.stage;
            // Trace from a fresh policy: call 1 moves stage 0 to 1 with count 1, and calls 2 to 10
            // stay at 5 seconds. Call 11 reaches 11 > 10 and moves to stage 2 with count 1. Stage
            // 2 thus gives 20 one-minute retries and stage 3 thirty five-minute ones.
            switch (this.stage) {
                case 0:
                    this.stage = 1;
                    break;
                case 1:
                    if (this.retryCount > 10) {
                        this.retryCount = 1;
                        this.stage = 2;
                    }
                    break;
                case 2:
                    if (this.retryCount > 20) {
                        this.retryCount = 1;
                        this.stage = 3;
                    }
                    break;
                case 3:
                    if (this.retryCount > 30) {
                        this.retryCount = 1;
                        this.stage = 4;
                    }
                    break;
                case 4:
                    // Stage 4 keeps the 30-minute delay; the bound just below Integer.MAX_VALUE
                    // only keeps retryCount from overflowing, sending it back to stage 1.
                    if (this.retryCount > Integer.MAX_VALUE - 100) {
                        this.retryCount = 1;
                        this.stage = 1;
                    }
                    break;
            }

            Logger2.debugFormat("cache", "%s~ advancePolicy for %s: %s(%d) -> %s(%d)",
                    "DefaultSetRetryPolicy",
                    key.uniqueUri,
                    describeStage(stage),
                    retryCount,
                    describeStage(this.stage),
                    this.retryCount
            );

            Task task = TaskFactory
                    .create(retryTask, this)
                    .build();
            pendingTask = task;
            scheduler.schedule((ScheduledTask)task, delayFor(this.stage));
        }

        void cancelPending() {
            Task task = pendingTask;
            if (task == null) {
                return;
            }

            task.cancel();
            pendingTask = null;
        }

        /**
         * After a reset, the next advance starts again from stage 0, which means a 5-second retry.
         */
        void reset() {
            stage = 0;
            retryCount = 0;
            cancelPending();
        }
    }

    /**
     * Maps ResourceSetParams to RetryPolicy; a key gets an entry only once shouldRetry accepts an
     * error for it.
     */
    private HashMap policies = new HashMap();
    private NetworkMonitor cacheManager = NetworkMonitor.getInstance();

    public CacheRetryManager() {
        cacheManager.addListener(this);
    }

    @Override
    public void onNetworkChanged(boolean connected, String typeName, String extraInfo) {
        // Reconnecting schedules a retry for every tracked set, while disconnecting cancels them
        // and restarts each backoff.
        if (connected) {
            for (Iterator it = policies.values().iterator(); it.hasNext(); ) {
                RetryPolicy p = (RetryPolicy) it.next();
                p.advance();
            }
        } else {
            for (Iterator it = policies.values().iterator(); it.hasNext(); ) {
                RetryPolicy p = (RetryPolicy) it.next();
                p.reset();
            }
        }
    }

    @Override
    public void onRemove(ResourceSetParams p) {
        RetryPolicy it = (RetryPolicy) policies.remove(p);
        if (it != null) {
            it.cancelPending();
        }
    }

    @Override
    public boolean shouldRetry(ResourceSetParams p, CacheManager2.ErrorInfo error) {
        // Types 1, 3 and 6 are always retried. Type 7 is retried only when its IoErrorDetail
        // carries an HttpException with a 5xx status; e.g. 503 / 100 = 5 is retried, while 404
        // gives 4 and is not.
        switch (error.errorType) {
            case 1:
            case 3:
            case 6:
                break;
            case 7: {
                CacheManager2.ErrorDetail detail = error.detail;
                if (!(detail instanceof CacheManager2.IoErrorDetail)) {
                    return false;
                }

                Throwable cause = ((CacheManager2.IoErrorDetail)detail).exception;
                if (!(cause instanceof DownloadTask.HttpException)) {
                    return false;
                }

                int statusCode = ((DownloadTask.HttpException)cause).code;
                int type = statusCode / 100;

                if (type != 5) {
                    return false;
                }
                break;
            }
            default:
                return false;
        }

        RetryPolicy policy = (RetryPolicy) policies.get(p);
        if (policy == null) {
            policy = new RetryPolicy(p, this);
            policies.put(p, policy);
        }

        // Returns true even while offline; then no retry is scheduled until onNetworkChanged or
        // retryMatching advances the policy.
        if (cacheManager.isConnected()) {
            policy.advance();
        } else {
            policy.reset();
        }

        return true;
    }

    /**
     * Advances, and so reschedules, each policy whose key uri is in uris; a null or empty set does
     * nothing.
     */
    public void retryMatching(HashSet uris) {
        if (uris == null || uris.isEmpty()) {
            return;
        }

        for (Iterator it = policies.values().iterator(); it.hasNext(); ) {
            RetryPolicy p = (RetryPolicy) it.next();
            ResourceSetParams key = p.key;

            if (uris.contains(key.uri)) {
                p.advance();
            }
        }
    }
}
