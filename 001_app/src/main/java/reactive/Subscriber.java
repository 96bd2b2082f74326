/*
 * Callbacks a stream delivers to its consumer: subscription, items, errors and completion.
 */
package reactive;

public interface Subscriber {
    void onError(Throwable error);
    void onComplete();
    void onSubscribe(Subscription sub);
    void onNext(Object next);
}
