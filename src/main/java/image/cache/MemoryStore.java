/*
 * Keeps payloads in a HashMap keyed by a wrapper around the id. Two keys are equal when their
 * wrapped ids are equal, whatever their prefix, so load and remove find entries even though store
 * tags keys with keyPrefix and lookups use null. getSize reports 0 for every id.
 */
package image.cache;

import java.util.HashMap;

class MemoryStore<T, Payload> implements ItemStore<T, Payload> {
    @Override
    public int getSize(T itemId) {
        return 0;
    }

    @Override
    public Payload load(T itemId) {
        return entries.get(new CacheKey(itemId, null));
    }

    @Override
    public T store(T itemId, Payload payload) {
        entries.put(new CacheKey(itemId, keyPrefix), payload);
        return itemId;
    }

    @Override
    public T[] getIds() {
        // Ids come back in HashMap iteration order, which is unspecified.
        Object[] ids = new Object[entries.keySet().size()];

        int i = 0;
        for (MemoryStore<T, Payload>.CacheKey key : entries.keySet()) {
            ids[i] = key.getValue();
            i++;
        }

        return (T[]) ids;
    }

    @Override
    public void remove(T identity) {
        entries.remove(new CacheKey(identity, null));
    }

    private class CacheKey {
        private T value;
        private String prefix;

        public CacheKey(T value, String prefix) {
            this.value = value;
            this.prefix = prefix;
        }

        public T getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            // Calls value.equals, so a key's id must not be null; the prefix plays no part.
            return o instanceof MemoryStore<?, ?>.CacheKey && value.equals(((CacheKey) o).getValue());
        }

        // Constant hash: lookups rely on equals, which compares the value only.
        @Override
        public int hashCode() {
            return 1;
        }
    }

    private HashMap<MemoryStore<T, Payload>.CacheKey, Payload> entries = new HashMap<>();
    private String keyPrefix = "";
}
