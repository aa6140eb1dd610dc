/*
 * Keeps file metadata dictionaries in an in-memory Ehcache cache keyed by file and key. Reads are
 * answered from the cache, and changes are written back to a proxy store asynchronously. On a miss
 * the cache calls load, which reads from the proxy. Queued changes reach the proxy through write,
 * which turns the EMPTY sentinel into a proxy delete. Deletes are stored as that sentinel, so
 * reads see them at once. open must run before any read, write or delete, because it creates the
 * cache. A fair read-write lock lets reads run together, while update, write and delete run one at
 * a time.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.preferences.PreferencesFactory;

import com.dd.plist.NSDictionary;
import com.google.common.util.concurrent.Futures;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.builders.WriteBehindConfigurationBuilder;
import org.ehcache.spi.loaderwriter.CacheLoaderWriter;

/**
 * File Metadata store using a write-behind cache
 */
public class WriteBehindMetadataService implements MetadataService<String>, CacheLoaderWriter<WriteBehindMetadataService.CacheKey, NSDictionary> {
    private static final Logger log = LogManager.getLogger(WriteBehindMetadataService.class.getName());

    /**
     * Sentinel for an absent or deleted entry, compared only by reference, so a separately built
     * empty dictionary is stored and written as a normal value, not as a delete.
     */
    private static final NSDictionary EMPTY = new NSDictionary();

    private final MetadataService<String> proxy;

    /**
     * Maximum number of entries kept on heap; delay is the longest time in milliseconds a change
     * waits before its batch goes to the proxy.
     */
    private final int capacity;
    private final int delay;

    /**
     * Set only by open and null until then.
     */
    private CacheManager manager;
    private Cache<CacheKey, NSDictionary> cache;

    /**
     * Fair mode grants the lock roughly in arrival order, so a steady stream of reads cannot hold
     * off a writer indefinitely.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);

    public WriteBehindMetadataService(final MetadataService<String> proxy) {
        this(proxy,
            PreferencesFactory.get().getInteger("fs.sync.metadata.cache.size"),
            PreferencesFactory.get().getInteger("fs.sync.metadata.cache.commit.delay.ms")
        );
    }

    public WriteBehindMetadataService(final MetadataService<String> proxy, final int capacity, final int delay) {
        this.proxy = proxy;
        this.capacity = capacity;
        this.delay = delay;
    }

    @Override
    public NSDictionary load(final CacheKey key) {
        NSDictionary dict = proxy.read(key.file, key.key);
        // Caching the sentinel for a missing entry means later reads of the same key are served
        // from the cache without asking the proxy again.
        if(null == dict) {
            // Return empty to delete value in backend store
            return EMPTY;
        }
        return dict;
    }

    @Override
    public void write(final CacheKey key, final NSDictionary value) throws Exception {
        // Only the shared sentinel instance becomes a proxy delete. Waiting on the future makes a
        // proxy failure surface as an exception to the cache's write-behind writer.
        if(value == EMPTY) {
            proxy.delete(key.file, key.key).get();
        }
        else {
            proxy.write(key.file, key.key, value).get();
        }
    }

    @Override
    public void delete(final CacheKey key) throws Exception {
        // Blocks until the proxy delete finishes, so its failure is thrown back to the cache.
        proxy.delete(key.file, key.key).get();
    }

    @Override
    public WriteBehindMetadataService open(final Local directory) throws LocalAccessDeniedException {
        // A new manager and cache are built on each call; the cache holds at most capacity entries
        // on heap.
        manager = CacheManagerBuilder.newCacheManagerBuilder().build();
        manager.init();

        cache = manager.createCache("metadata", CacheConfigurationBuilder.newCacheConfigurationBuilder(CacheKey.class, NSDictionary.class, ResourcePoolsBuilder.heap(capacity))
            .withLoaderWriter(this)
            .add(WriteBehindConfigurationBuilder
                .newBatchedWriteBehindConfiguration(delay, TimeUnit.MILLISECONDS, PreferencesFactory.get().getInteger("fs.sync.metadata.cache.batch.size"))
                .queueSize(Integer.MAX_VALUE)
                // Greater than one concurrency enables non-strict ordering of updates
                .concurrencyLevel(PreferencesFactory.get().getInteger("fs.sync.metadata.cache.concurrency"))
                .enableCoalescing())
            .build());
        // Pass through
        proxy.open(directory);
        return this;
    }

    @Override
    public void close() {
        // The cache, whose write-behind writer calls into the proxy, is shut down before the proxy
        // is closed.
        manager.close();
        // Pass through
        proxy.close();
    }

    @Override
    public void destroy() {
        // Pass through
        proxy.destroy();
    }

    @Override
    public void flush() {
        // Pass through
        proxy.flush();
    }

    @Override
    public Future<Boolean> update(final String file, final MetadataStorage.Key key, final NSDictionary add, final Set<String> remove) {
        // The lock is reentrant, so if the inherited update calls write or delete on this thread,
        // they take the same write lock again without blocking.
        lock.writeLock().lock();
        try {
            log.debug("Update {} for {}", key, file);
            return MetadataService.super.update(file, key, add, remove);
        }
        catch(Exception e) {
            log.error("Failure updating {} for {}", key, file, e);
            return Futures.immediateFailedFuture(e);
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Future<Boolean> write(final String file, final MetadataStorage.Key key, final NSDictionary dictionary) {
        lock.writeLock().lock();
        try {
            log.debug("Write {} for {}", key, file);
            // True only means the value is now in the cache; the proxy write happens later in a
            // batch, and its failure is not reported through this future.
            cache.put(new CacheKey(file, key), dictionary);
            return Futures.immediateFuture(true);
        }
        catch(Exception e) {
            log.error("Failure writing {} for {}", key, file, e);
            return Futures.immediateFailedFuture(e);
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public NSDictionary read(final String file, final MetadataStorage.Key key) {
        lock.readLock().lock();
        try {
            // A miss calls load, so this can block on a proxy read. After delete, the cached
            // sentinel makes this return null even before the proxy delete has run.
            NSDictionary dict = cache.get(new CacheKey(file, key));
            if(dict != EMPTY) {
                return dict;
            }
            return null;
        }
        finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Future<Boolean> delete(final String file, final MetadataStorage.Key key) {
        lock.writeLock().lock();
        try {
            // Storing the sentinel rather than removing the entry makes the write-behind writer
            // later call the proxy delete through write, while reads already return null.
            log.debug("Delete {} from cache for {}", key, file);
            // Should we skip delete explicitly and instead load latest persisted key/value pair and writing to cache
            // when we have an empty value on cache miss?
            cache.put(new CacheKey(file, key), EMPTY);
            return Futures.immediateFuture(true);
        }
        catch(Exception e) {
            log.error("Failure deleting {} for {}", key, file, e);
            return Futures.immediateFailedFuture(e);
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Cache key made of file path and metadata key. The file is compared with equals but the key
     * by reference, so two distinct Key instances that are equal by value give separate entries.
     */
    public static final class CacheKey {
        final String file;
        final MetadataStorage.Key key;

        public CacheKey(final String file, final MetadataStorage.Key key) {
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
            CacheKey cacheKey = (CacheKey) o;
            return Objects.equals(file, cacheKey.file) &&
                key == cacheKey.key;
        }

        @Override
        public int hashCode() {
            return Objects.hash(file, key);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WriteBehindMetadataService{");
        sb.append("cache=").append(cache);
        sb.append('}');
        return sb.toString();
    }
}
