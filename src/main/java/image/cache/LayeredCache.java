/*
 * Two-tier cache: an in-memory map in front of a backing store, with an internal memory store
 * consulted when the backing store returns null. get fills the map from the lower tiers and on a
 * miss caches and returns the default value unless the call is marked important. put writes
 * through to the backing store and then to the map. Ids and sizes come only from the backing
 * store.
 */
package image.cache;

import io.printer.connection.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

class LayeredCache<T, V> implements ResourceCache<T, V> {

    public LayeredCache(ItemStore<T, V> backing, V defaultValue, AppLogger logger) {
        this.backing = backing;
        this.logger = logger;
        this.defaultValue = defaultValue;
    }

    /**
     * The map is updated only after the backing store succeeds, so a failed store leaves memory
     * unchanged and returns null.
     */
    private T persist(V value, T key) {
        T result = null;
        try {
            result = backing.store(key, value);
            memory.put(key, value);
        } catch (CacheException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return result;
    }

    @Override
    public Map<T, Integer> getSizes() {
        Map<T, Integer> sizes = new HashMap<>();

        for(T id: getIds()) {
            // One getSize call for each id the backing store lists.
            sizes.put(id, backing.getSize(id));
        }

        return sizes;
    }

    @Override
    public void evict(T id) {
        backing.remove(id);
        memory.remove(id);
    }

    @Override
    public T put(V value, T id, boolean priority) {
        // put returns null only when the backing store throws; otherwise it returns the backing
        // store's key, or the given id when the entry is kept.
        if(priority) {
            //Wariant priorytetowy nadpisuje wszystko.
            return persist(value, id);
        } else {
            // Without priority an entry already in memory, other than the cached default value,
            // is kept and its id returned.
            if(!memory.containsKey(id) || memory.get(id) == defaultValue) {
                //Dopisanie przy pustym kluczu.
                return persist(value, id);
            } else {
                //Nie zapisujemy, bo wpis istnieje.
                return id;
            }
        }
    }

    @Override
    public V get(T id, boolean important) {
        V result = memory.get(id);

        if(result != null) {
            //Pierwszy poziom: wpis pamięciowy.
            return result;
        }

        try {
            //Drugi poziom: wpis plikowy.
            result = backing.load(id);

            // Only a null return falls through to the fallback; a thrown CacheException skips it.
            if(result == null) {
                //Trzeci poziom: wpis tymczasowy.
                result = fallback.load(id);
            }
        } catch (CacheException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            // The id is appended on every failure, so repeated failures add duplicates, and the
            // default value is then used as on a miss.
            failedIds.add(id);
        }

        // With important true a miss returns null and caches nothing, so a later call tries the
        // lower tiers again. With important false the default value is cached, and later gets
        // return it until put or evict replaces it.
        if(result == null && important) {
            return null;
        } else {
            memory.put(id, result != null ? result : defaultValue);
            return result != null ? result : defaultValue;
        }
    }

    @Override
    public T[] getIds() {
        return backing.getIds();
    }

    private ItemStore<T, V> backing;
    private AppLogger logger;

    private HashMap<T, V> memory = new HashMap<>();
    private ItemStore<T, V> fallback = new MemoryStore<>();

    private ArrayList<T> failedIds = new ArrayList<>();
    private V defaultValue;
}
