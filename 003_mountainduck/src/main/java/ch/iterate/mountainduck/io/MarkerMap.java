/*
 * Holds values keyed by Marker in a set sorted by path and then offset, with an optional cap on
 * the number of entries. When put finds the cap reached, it evicts the entry with the smallest
 * marker and passes it to the removal listener before adding the new entry. Lookups scan the set
 * using Marker.equals. Removal and insertion use the sorted set's compareTo, which looks only at
 * the key.
 */
package ch.iterate.mountainduck.io;

import ch.cyberduck.core.exception.BackgroundException;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MarkerMap<V> {
    private static final Logger log = LogManager.getLogger(MarkerMap.class.getName());

    /**
     * Tuples are ordered by key alone, and the value plays no part in comparisons.
     */
    private final Set<KeyValueTuple<V>> internal = new TreeSet<>();
    private final int size;
    private final RemovalListener<Marker, V> listener;

    public interface RemovalListener<K, V> {
        void onRemoval(K key, V value);
    }

    public MarkerMap() {
        // With no arguments the map has no practical limit and removals notify nobody.
        this(Integer.MAX_VALUE, (RemovalListener<Marker, V>) (key, value) -> {
        });
    }

    public MarkerMap(final int size, final RemovalListener<Marker, V> listener) {
        this.size = size;
        this.listener = listener;
    }

    /**
     * Linear scan over all entries. Returns null when no key is equal.
     */
    public V get(final Marker key) {
        for(KeyValueTuple<V> t : internal) {
            if(t.key.equals(key)) {
                return t.value;
            }
        }
        return null;
    }

    public boolean remove(final Marker key) {
        // A tuple with a null value is enough to find the entry, because comparison uses the key
        // only.
        return internal.remove(new KeyValueTuple<>(key, null));
    }

    public Set<Marker> keySet() {
        final Set<Marker> values = new HashSet<>();
        for(KeyValueTuple<V> t : internal) {
            values.add(t.key);
        }
        return values;
    }

    public boolean containsKey(final Marker key) {
        // A stored null value counts as absent.
        return this.get(key) != null;
    }

    public Collection<V> values() {
        // Collected into a hash set, so equal values appear only once.
        final Set<V> values = new HashSet<>();
        for(KeyValueTuple<V> t : internal) {
            values.add(t.value);
        }
        return values;
    }

    private static final class KeyValueTuple<V> implements Comparable<KeyValueTuple<V>> {
        final Marker key;
        final V value;

        public KeyValueTuple(Marker key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public int compareTo(final KeyValueTuple<V> o) {
            return key.compareTo(o.key);
        }
    }

    public void put(final Marker key, final V value) throws BackgroundException {
        if(internal.size() >= size) {
            log.warn("Limit {} reached", size);
            // The smallest key is the lowest path, then the lowest offset. Example: with a cap of
            // 2 holding /a@0 and /b@0, putting /c@0 evicts /a@0 and reports it to the listener.
            final Optional<KeyValueTuple<V>> remove = internal.stream().min(Comparator.comparing(o -> o.key));
            if(remove.isPresent()) {
                Marker marker = remove.get().key;
                log.warn("Remove {} with marker {}", remove.get().value, marker);
                internal.remove(remove.get());
                listener.onRemoval(marker, remove.get().value);
            }
        }
        // TreeSet.add keeps an existing tuple whose key compares equal, so in that case the new
        // value is dropped.
        internal.add(new KeyValueTuple<>(key, value));
    }

    public void clear() {
        internal.clear();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MarkerMap{");
        sb.append("internal=").append(internal);
        sb.append('}');
        return sb.toString();
    }
}
