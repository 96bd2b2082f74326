/*
 * Contract for a fetcher driven by start and stop calls, fed per-URL resource info, and reporting
 * through a FetchListener.
 */
package remotefetch;

import app.resource.ResourceInfo;

public interface RemoteFetcher {
    void setFetchListener(FetchListener fetchListener);

    void setResource(String url, ResourceInfo resourceInfo);

    void stopFetch();

    void startFetch(String url);
}
