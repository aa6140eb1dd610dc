/*
 * Wraps another metadata storage with an in-memory LRU cache and moves writes and deletes onto a
 * background pool of five threads. Reads go through the cache. On a miss, its loader fetches from
 * the wrapped storage and stores an empty marker when that returns null, so a missing value is
 * cached too. Writes and deletes update the cache at once, so later reads see them before the
 * background task reaches the wrapped storage. A second LRU cache hands out one shared key object
 * per file and key, which serves as the monitor for background tasks and holds the latest pending
 * value.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.cache.LRUCache;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.threading.ThreadPoolFactory;

import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ThreadedMetadataStorage implements MetadataStorage<Local> {

    /**
     * Marker cached for keys without a stored value
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    private final MetadataStorage proxy;
    /**
     * set and delete return as soon as their task is queued here, before the wrapped storage is
     * updated.
     */
    private final ThreadPool pool = ThreadPoolFactory.get("metadata", 5);
    private final LRUCache<CacheKey, ByteBuffer> cache;
    /**
     * Shared key instances used as monitors for writes to the proxy
     */
    private final LRUCache<CacheKey, CacheKey> locks;

    public ThreadedMetadataStorage(final MetadataStorage proxy) {
        // Both caches get the capacity read from the preference "fs.sync.metadata.cache.size".
        this(proxy, PreferencesFactory.get().getInteger("fs.sync.metadata.cache.size"));
    }

    public ThreadedMetadataStorage(final MetadataStorage proxy, final int size) {
        this.proxy = proxy;
        this.cache = LRUCache.usingLoader(this::cache, size);
        // The loader returns its argument, so the first CacheKey requested for an entry becomes
        // the instance handed to later calls while it stays cached.
        this.locks = LRUCache.usingLoader(this::lock, size);
    }

    @Override
    public void set(final Local file, final Key key, final ByteBuffer value) throws IOException {
        // Swapping in the shared instance makes pending and the monitor common to every call on
        // this entry.
        final CacheKey k = locks.get(new CacheKey(file, key));
        cache.put(k, value);
        // A still-queued task for an earlier value can now see it was replaced: set A then set B
        // before A's task runs leaves pending as B, so A's task skips and only B is written.
        k.pending = value;
        pool.execute(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                synchronized(k) {
                    // Skip values replaced by a later set so an older value is never written last
                    if(k.pending == value) {
                        proxy.set(file, key, value);
                    }
                }
                return null;
            }
        });
    }

    @Override
    public ByteBuffer get(final Local file, final Key key) throws IOException {
        try {
            final ByteBuffer buffer = cache.get(new CacheKey(file, key));
            // Identity comparison against the marker turns a cached absence back into null.
            if(EMPTY != buffer) {
                return buffer;
            }
            return null;
        }
        catch(UncheckedExecutionException e) {
            // The loader wraps IOException, so the original is rethrown; any other cause is
            // wrapped in a new IOException.
            if(ExceptionUtils.getRootCause(e) instanceof IOException) {
                throw (IOException)ExceptionUtils.getRootCause(e);
            }
            throw new IOException(ExceptionUtils.getRootCause(e));
        }
    }

    @Override
    public void delete(final Local file, final Key key) throws IOException {
        final CacheKey k = locks.get(new CacheKey(file, key));
        // The marker makes get return null straight away, before the background delete runs.
        cache.put(k, EMPTY);
        pool.execute(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                synchronized(k) {
                    proxy.delete(file, key);
                }
                return null;
            }
        });
    }

    @Override
    public void close() {
        pool.shutdown(true);
    }

    /**
     * Runs on a cache miss in get and rethrows failures unchecked, because the loader cannot throw
     * IOException.
     */
    private ByteBuffer cache(CacheKey key) {
        try {
            final ByteBuffer buffer = proxy.get(key.file, key.key);
            if(null != buffer) {
                return buffer;
            }
            return EMPTY;
        }
        catch(IOException e) {
            throw new UncheckedExecutionException(e);
        }
    }

    private CacheKey lock(CacheKey key) {
        return key;
    }

    private final class CacheKey {
        final Local file;
        final Key key;
        /**
         * Latest value passed to set for this entry
         */
        volatile ByteBuffer pending;

        public CacheKey(final Local file, final Key key) {
            this.file = file;
            this.key = key;
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) {
                return true;
            }
            if(!(o instanceof CacheKey)) {
                return false;
            }
            final CacheKey cacheKey = (CacheKey) o;
            return Objects.equals(file, cacheKey.file) &&
                    key == cacheKey.key;
        }

        @Override
        public int hashCode() {
            return Objects.hash(file, key);
        }
    }
}
