/*
 * Callbacks a fetcher raises as a URL's request starts, finishes, is cancelled or lacks a
 * resource.
 */
package remotefetch;

public interface FetchListener {
    void onResourceMissing(String url);

    void onRequestDone(String url);

    void onRequestStarted(String url);

    void onRequestCancelled(String url);
}
