/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Map with least recently used eviction above a maximum size and optional expiry. With a loader, missing values are
 * loaded on {@link #get(Object)}; failures of the loader are thrown as {@link UncheckedExecutionException}.
 */
public final class LRUCache<Key, Value> {

    private final com.google.common.cache.Cache<Key, Value> delegate;
    private final Function<Key, Value> loader;

    /**
     * @param listener   Told about removed entries or null
     * @param maximum    Maximum number of entries, negative for no limit
     * @param expiry     Milliseconds until entries expire, negative for never
     * @param lastAccess Expiry counts from the last access instead of the last write
     */
    private LRUCache(final Function<Key, Value> loader, final RemovalListener<Key, Value> listener,
                     final long maximum, final long expiry, final boolean lastAccess) {
        final CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
        if(maximum >= 0) {
            builder.maximumSize(maximum);
        }
        if(expiry >= 0) {
            if(lastAccess) {
                builder.expireAfterAccess(expiry, TimeUnit.MILLISECONDS);
            }
            else {
                builder.expireAfterWrite(expiry, TimeUnit.MILLISECONDS);
            }
        }
        if(null != listener) {
            this.delegate = builder.removalListener(listener).build();
        }
        else {
            this.delegate = builder.build();
        }
        this.loader = loader;
    }

    public static <K, V> LRUCache<K, V> build(final long maximum) {
        return new LRUCache<>(null, null, maximum, -1L, false);
    }

    public static <K, V> LRUCache<K, V> build(final RemovalListener<K, V> listener, final long maximum, final long expiry,
                                              final boolean lastAccess) {
        return new LRUCache<>(null, listener, maximum, expiry, lastAccess);
    }

    public static <K, V> LRUCache<K, V> usingLoader(final Function<K, V> loader) {
        return new LRUCache<>(loader, null, -1L, -1L, false);
    }

    public static <K, V> LRUCache<K, V> usingLoader(final Function<K, V> loader, final long maximum) {
        return new LRUCache<>(loader, null, maximum, -1L, false);
    }

    public static <K, V> LRUCache<K, V> usingLoader(final Function<K, V> loader, final RemovalListener<K, V> listener,
                                                    final long maximum, final long expiry, final boolean lastAccess) {
        return new LRUCache<>(loader, listener, maximum, expiry, lastAccess);
    }

    /**
     * @return Value held, or loaded and held when a loader is set; null if none
     */
    public Value get(final Key key) {
        if(null == loader) {
            return delegate.getIfPresent(key);
        }
        try {
            return delegate.get(key, () -> {
                final Value value = loader.apply(key);
                if(null == value) {
                    throw new NullValueException();
                }
                return value;
            });
        }
        catch(ExecutionException e) {
            throw new UncheckedExecutionException(e.getCause());
        }
        catch(UncheckedExecutionException e) {
            if(e.getCause() instanceof NullValueException) {
                return null;
            }
            throw e;
        }
    }

    public void put(final Key key, final Value value) {
        delegate.put(key, value);
    }

    /**
     * @return True if a value is held, without loading
     */
    public boolean contains(final Key key) {
        return delegate.getIfPresent(key) != null;
    }

    public void remove(final Key key) {
        delegate.invalidate(key);
    }

    public void clear() {
        delegate.invalidateAll();
    }

    /**
     * Remove expired entries now
     */
    public void evict() {
        delegate.cleanUp();
    }

    public boolean isEmpty() {
        return delegate.size() == 0;
    }

    public long size() {
        return delegate.size();
    }

    /**
     * @return Live view of the entries
     */
    public Map<Key, Value> asMap() {
        final ConcurrentMap<Key, Value> map = delegate.asMap();
        return map;
    }

    /**
     * Loader returned no value
     */
    private static final class NullValueException extends RuntimeException {
        NullValueException() {
            super(null, null, false, false);
        }
    }
}
