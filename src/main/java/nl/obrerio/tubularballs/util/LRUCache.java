package nl.obrerio.tubularballs.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds at most capacity entries. Past that the least recently added or read entry is evicted and
 * handed to the listener.
 */
public class LRUCache<K, V> {

    private final LinkedHashMap<K, V> entries;
    private CacheEntryRemovedListener<K, V> entryRemovedListener;

    public LRUCache(final int capacity) {
        entries = new LinkedHashMap<K, V>(capacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                boolean evict = size() > capacity;
                if (evict && entryRemovedListener != null) {
                    entryRemovedListener.notifyEntryRemoved(eldest.getKey(), eldest.getValue());
                }
                return evict;
            }
        };
    }

    public void add(K key, V value) {
        entries.put(key, value);
    }

    /**
     * Null when absent; a hit counts as use.
     */
    public V get(K key) {
        return entries.get(key);
    }

    public List<V> retrieveAll() {
        return new ArrayList<V>(entries.values());
    }

    public void setEntryRemovedListener(CacheEntryRemovedListener<K, V> listener) {
        entryRemovedListener = listener;
    }

    public interface CacheEntryRemovedListener<K, V> {
        void notifyEntryRemoved(K key, V value);
    }
}
