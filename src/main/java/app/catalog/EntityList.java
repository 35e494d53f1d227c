/*
 * Wraps an ArrayList as the base for typed entity lists, offering add, remove, indexed access and
 * size. getItems returns the backing list itself, so any change made through it shows in this
 * object.
 */
package app.catalog;

import java.util.ArrayList;
import java.util.List;

public class EntityList<T> {
    protected ArrayList<T> items;

    public EntityList() {
        items = new ArrayList<>();
    }

    public void add(T item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public EntityList<T> clone() throws CloneNotSupportedException {
        EntityList<T> res = new EntityList<>();
        res.items = new ArrayList<T>();
        for (T i : this.items)
            res.items.add(i);
        return res;
    }

    public void removeAt(int i) {
        items.remove(i);
    }

    /**
     * Removes only the first element equal to current and does nothing if none matches; removeAt
     * instead removes by position.
     */
    public void remove(T current) {
        items.remove(current);
    }

    public T get(int index) {
        return items.get(index);
    }

    /**
     * The first item in list order, or null for an empty list.
     */
    public T first() {
        return items.isEmpty() ? null : items.get(0);
    }

    public int size() {
        return items.size();
    }

    public List<T> getItems() {
        return items;
    }

    public void set(int i, T item) {
        items.set(i, item);
    }
}
