/*
 * Sits in front of another MetadataService and keeps one dictionary per file and key in an LRU
 * cache whose misses are loaded from the proxy. Writes run on a single-thread pool, and each write
 * is tracked in pending until it completes; read, evict and delete join the pending future for
 * their key before touching the cache. A shared empty-dictionary sentinel marks keys known to have
 * no value, so absence is cached too. flush waits for pending writes before flushing the proxy,
 * and close stops the pool, clears the cache and closes the proxy.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.cache.LRUCache;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.LoggingUncaughtExceptionHandler;
import ch.cyberduck.core.threading.ThreadPool;
import ch.cyberduck.core.threading.ThreadPoolFactory;

import com.dd.plist.NSDictionary;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Caches metadata in memory and writes through to the proxy asynchronously. Reads wait for pending writes of the same key.
 */
public class CachingMetadataService<File> implements MetadataService<File> {
    private static final Logger log = LogManager.getLogger(CachingMetadataService.class.getName());

    /**
     * Compared by identity, never by equals, so an empty dictionary that really came from the
     * proxy or from a write is returned as it is, not as null.
     */
    private static final NSDictionary EMPTY = new NSDictionary();

    private final LRUCache<CacheKey, NSDictionary> cache;
    /**
     * Holds the latest write future per key. Removal checks identity, so an older write that
     * finishes late never drops the entry of a newer one.
     */
    private final ConcurrentMap<CacheKey, CompletableFuture<Boolean>> pending = new ConcurrentHashMap<>();
    private final ThreadPool pool;

    private final MetadataService<File> proxy;
    private final Lock lock = new ReentrantLock();

    public CachingMetadataService(final MetadataService<File> proxy) {
        this(proxy, PreferencesFactory.get().getInteger("fs.sync.metadata.cache.size"));
    }

    public CachingMetadataService(final MetadataService<File> proxy, final int capacity) {
        this.proxy = proxy;
        cache = LRUCache.usingLoader(this::load, capacity);
        // One worker thread with a FIFO queue bounded by the cache capacity runs proxy writes in
        // submission order.
        pool = ThreadPoolFactory.get("caching-metadata", 1, ThreadPool.Priority.norm,
                new LinkedBlockingQueue<>(capacity), new LoggingUncaughtExceptionHandler());
    }

    @Override
    public Future<Boolean> write(final File file, final MetadataStorage.Key key, final NSDictionary dictionary) {
        final CacheKey<File> cacheKey = new CacheKey<>(file, key);
        // The current value is compared only when the key is already cached. An equal dictionary
        // then skips the proxy and yields a completed true future. This read may block on a
        // pending write for the same key.
        if(cache.contains(cacheKey)) {
            final NSDictionary current = this.read(file, key);
            if(null != current && dictionary.equals(current)) {
                log.debug("Skip write of {} for {}", key, file);
                return ConcurrentUtils.constantFuture(true);
            }
        }
        log.debug("Write {} for {}", key, file);
        final CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                final Future<Boolean> result = proxy.write(file, key, dictionary);
                try {
                    // On success the new dictionary becomes the cached value. On a false result it
                    // is cached only for the rename, delete and write keys, and other keys keep
                    // their previous cached value.
                    if(result.get()) {
                        // Successful write
                        cache.put(cacheKey, dictionary);
                    }
                    else {
                        switch(key) {
                            case rename:
                            case delete:
                            case write:
                                // Cache deleted or completed write
                                cache.put(cacheKey, dictionary);
                                break;
                            default:
                                log.warn("Do not cache {} for file {}", key, file);
                                break;
                        }
                    }
                    return result.get();
                }
                catch(ExecutionException | InterruptedException e) {
                    if(e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    log.warn("Unhandled failure {}", e.toString());
                    return false;
                }
            }
        }, pool.executor());
        lock.lock();
        try {
            pending.put(cacheKey, result);
        }
        finally {
            lock.unlock();
        }
        // Deregistration takes the same lock as registration and removes the entry only if this
        // future is still the one mapped, so a newer write for the key stays pending.
        result.whenComplete((r, ex) -> {
            lock.lock();
            try {
                if(pending.get(cacheKey) == result) {
                    pending.remove(cacheKey);
                }
            }
            finally {
                lock.unlock();
            }
        });
        return result;
    }

    @Override
    public NSDictionary read(final File file, final MetadataStorage.Key key) {
        // Joining first lets an in-flight write for this key update the cache before the lookup.
        final CompletableFuture<Boolean> pending = this.pending.get(new CacheKey<File>(file, key));
        if(pending != null) {
            pending.join();
        }
        final NSDictionary dict = cache.get(new CacheKey<>(file, key));
        if(EMPTY == dict) {
            return null;
        }
        return dict;
    }

    @Override
    public void evict(final File file) {
        // For each key, waits for any pending write and then drops the cache entry, so the next
        // read loads from the proxy again.
        for(MetadataStorage.Key key : MetadataStorage.Key.values()) {
            log.debug("Delete {} from cache for {}", key, file);
            final CompletableFuture<Boolean> pending = this.pending.get(new CacheKey<File>(file, key));
            if(pending != null) {
                pending.join();
            }
            cache.remove(new CacheKey<File>(file, key));
        }
    }

    @Override
    public void purge(final File file, final boolean retain) {
        // filename, type, parent and symlinktarget are never deleted from the proxy. Every other
        // key is deleted there directly, bypassing this class's delete, so the cache is not
        // updated. With retain true those old cached values stay; with retain false all keys, the
        // four kept ones included, are evicted.
        for(MetadataStorage.Key key : MetadataStorage.Key.values()) {
            // Filter out keys required later for semantics
            switch(key) {
                case filename:
                case type:
                case parent:
                case symlinktarget:
                    break;
                default:
                    proxy.delete(file, key);
                    break;
            }
        }
        if(!retain) {
            // Purge caches to enforce reload.
            this.evict(file);
        }
    }

    @Override
    public Future<Boolean> delete(final File file, final MetadataStorage.Key key) {
        log.debug("Delete {} from cache for {}", key, file);
        final CompletableFuture<Boolean> pending = this.pending.get(new CacheKey<File>(file, key));
        if(pending != null) {
            pending.join();
        }
        // The sentinel is cached before the proxy delete runs, so later reads return null without
        // asking the proxy, even while the returned future is still incomplete.
        cache.put(new CacheKey<File>(file, key), EMPTY);
        return proxy.delete(file, key);
    }

    @Override
    public void close() {
        // The pool is shut down before the cache is cleared and the proxy is closed.
        pool.shutdown(true);
        cache.clear();
        proxy.close();
    }

    @Override
    public void flush() {
        // Waits on a snapshot of the futures pending at this moment, so writes started afterwards
        // are not awaited before the proxy flush.
        CompletableFuture.allOf(pending.values().toArray(new CompletableFuture[0])).join();
        proxy.flush();
    }

    @Override
    public MetadataService<File> open(final Local directory) throws LocalAccessDeniedException {
        // Returns this, not the proxy, so callers keep going through the cache.
        proxy.open(directory);
        return this;
    }

    private NSDictionary load(final CacheKey<File> key) {
        // A null from the proxy becomes the sentinel, so a missing value is cached instead of
        // being looked up again on every read.
        final NSDictionary dict = proxy.read(key.file, key.key);
        if(null == dict) {
            return EMPTY;
        }
        return dict;
    }

    /**
     * Two keys match when their files are equal and their keys are the same enum constant, so the
     * File type needs consistent equals and hashCode.
     */
    private static final class CacheKey<File> {
        final File file;
        final MetadataStorage.Key key;

        public CacheKey(final File file, final MetadataStorage.Key key) {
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
            final CacheKey<?> cacheKey = (CacheKey<?>) o;
            return Objects.equals(file, cacheKey.file) && key == cacheKey.key;
        }

        @Override
        public int hashCode() {
            return Objects.hash(file, key);
        }
    }

    @Override
    public void destroy() {
        proxy.destroy();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CachingMetadataService{");
        sb.append("cache=").append(cache);
        sb.append('}');
        return sb.toString();
    }
}
