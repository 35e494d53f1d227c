/*
 * Callbacks receiving a subscription, each item, an error or completion.
 */
package app.stream;

public interface Subscriber<T> {
    void onSubscribe(Subscription subscription);

    void onNext(T item);

    void onError(Throwable throwable);

    void onComplete();
}
