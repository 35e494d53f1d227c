package util;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Keeps the last {@code capacity} items added, oldest first; adding to a full buffer drops the
 * oldest item.
 */
public class RingBuffer<T> {

    private final int capacity;

    private final ArrayDeque<T> items;

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        this.items = new ArrayDeque<>(capacity);
    }

    public synchronized void add(T item) {
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    /** The item at index, 0 being the oldest kept. */
    public synchronized T get(int index) {
        return new ArrayList<>(items).get(index);
    }

    public synchronized int size() {
        return items.size();
    }
}
