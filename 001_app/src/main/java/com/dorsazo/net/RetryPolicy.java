package com.dorsazo.net;

/**
 * {@link RetryPolicy} decides whether a failed request should be tried again.
 */
public interface RetryPolicy {

    boolean shouldRetry(NetCoreException e);

    /**
     * The default retry policy: api and client errors are not retried,
     * except a client time-not-sync error; every other error is retried.
     */
    RetryPolicy DEFAULT = new RetryPolicy() {
        @Override
        public boolean shouldRetry(NetCoreException errorCode) {
            // Order matters: API errors are refused first, then client time-not-sync is retried
            // before the blanket refusal of client errors.
            if (errorCode.type == NetCoreException.TYPE_API) return false;
            if (errorCode.type == NetCoreException.TYPE_CLIENT && errorCode.code == NetCoreException.ERR_TIME_NOT_SYNC)
                return true;
            if (errorCode.type == NetCoreException.TYPE_CLIENT) return false;

            return true;
        }
    };
}
