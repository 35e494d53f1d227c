package app.stream;

/**
 * Source of items of type T, delivered to whoever subscribes.
 */
public interface Publisher<T> {
    // Subscribe a given subscriber to this publisher
    void subscribe(Subscriber<? super T> subscriber);
}
