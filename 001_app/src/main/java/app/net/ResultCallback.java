package app.net;

/**
 * The answer of an asynchronous call: its result, or the error that ended it (one of the two is
 * null). ApiRequest delivers its requests' answers through it.
 */
public interface ResultCallback<T, E> {
    void onResult(T result, E error);
}
