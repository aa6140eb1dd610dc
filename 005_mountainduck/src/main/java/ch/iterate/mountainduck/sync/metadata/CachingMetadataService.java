/*
 * Wraps another metadata service with an LRU cache keyed by file and metadata key. Repeated reads
 * then skip the underlying service, and writes of an unchanged dictionary are dropped. Reads fill
 * the cache through load, successful writes store the written dictionary, and deletes evict the
 * entry before forwarding. Absent values are cached as the shared EMPTY sentinel, which read turns
 * back into null.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.cache.LRUCache;
import ch.cyberduck.core.preferences.PreferencesFactory;

import com.dd.plist.NSDictionary;

import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;
import org.apache.log4j.Logger;

public class CachingMetadataService implements MetadataService<NSDictionary> {
    private static final Logger log = Logger.getLogger(CachingMetadataService.class.getName());

    /**
     * Sentinel for "no value", compared by identity. Because every instance shares it, read must
     * never hand it out to callers.
     */
    private static final NSDictionary EMPTY = new NSDictionary();

    /**
     * Capacity comes from the fs.sync.metadata.cache.size preference; load is the loader for keys
     * the cache does not hold.
     */
    private final LRUCache<CacheKey, NSDictionary> cache = LRUCache.usingLoader(this::load, PreferencesFactory.get().getLong("fs.sync.metadata.cache.size"));

    private final MetadataService<NSDictionary> proxy;

    public CachingMetadataService(final MetadataService<NSDictionary> proxy) {
        this.proxy = proxy;
    }

    @Override
    public Future<Boolean> write(final Local file, final MetadataStorage.Key key, final NSDictionary dictionary) {
        final CacheKey k = new CacheKey(file, key);
        // Checking contains first means the comparison below uses only an entry that is already
        // cached. It never triggers a load through the proxy just to compare.
        if(cache.contains(k)) {
            final NSDictionary current = this.read(file, key);
            if(null != current) {
                if(dictionary.equals(current)) {
                    if(log.isDebugEnabled()) {
                        log.debug(String.format("Skip write of %s for %s", key, file));
                    }
                    return ConcurrentUtils.constantFuture(true);
                }
            }
        }
        if(log.isDebugEnabled()) {
            log.debug(String.format("Write %s for %s", key, file));
        }
        // Blocks on the proxy's future so that only a confirmed write is cached. A failed or
        // interrupted wait leaves the cache unchanged, and the same future is still returned.
        Future<Boolean> result = proxy.write(file, key, dictionary);
        try {
            if(result.get()) {
                cache.put(k, dictionary);
            }
            else {
                log.warn(String.format("Do not cache %s for file %s", key, file));
            }
        }
        catch(ExecutionException | InterruptedException e) {
        }
        return result;
    }

    @Override
    public NSDictionary read(final Local file, final MetadataStorage.Key key) {
        NSDictionary dict = cache.get(new CacheKey(file, key));
        if(EMPTY == dict) {
            return null;
        }
        return dict;
    }

    @Override
    public Future<Boolean> delete(final Local file, final MetadataStorage.Key key) {
        if(log.isDebugEnabled()) {
            log.debug(String.format("Delete %s from cache for %s", key, file));
        }
        // Evicting first means a later read reloads from the proxy instead of serving the removed
        // value.
        cache.remove(new CacheKey(file, key));
        return proxy.delete(file, key);
    }

    @Override
    public void close() {
        cache.clear();
        proxy.close();
    }

    @Override
    public void flush(final Local file) {
        proxy.flush(file);
    }

    @Override
    public MetadataService<NSDictionary> open() {
        proxy.open();
        return this;
    }

    @Override
    public void purge(final Local file) {
        proxy.purge(file);
    }

    private NSDictionary load(CacheKey key) {
        // Entries for the delete and rename keys are never read from the proxy. They resolve to
        // EMPTY, so read returns null for them unless a write has cached a value.
        switch(key.key) {
            case delete:
            case rename:
                return EMPTY;
        }
        final NSDictionary dict = proxy.read(key.file, key.key);
        if(null == dict) {
            return EMPTY;
        }
        return dict;
    }

    private static final class CacheKey {
        final Local file;
        final MetadataStorage.Key key;

        public CacheKey(final Local file, final MetadataStorage.Key key) {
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

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CachingMetadataService{");
        sb.append("cache=").append(cache);
        sb.append('}');
        return sb.toString();
    }
}
