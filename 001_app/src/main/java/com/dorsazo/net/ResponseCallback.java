package com.dorsazo.net;

/**
 * {@link ResponseCallback} receives the response text body.
 */
public interface ResponseCallback {

    /**
     * Called with the response text.
     *
     * @param response Response text.
     */
    void onResponse(String response) throws NetCoreException, InterruptedException;
}
