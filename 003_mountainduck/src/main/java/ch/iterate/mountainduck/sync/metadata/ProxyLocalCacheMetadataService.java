/*
 * Lets a metadata service keyed by local files be used with remote Path handles. Each per-file
 * call maps the path to its local cache file through LocalCache.toLocal and stores or reads the
 * metadata on that file. No lookup failure is caught here; whatever toLocal returns is passed on.
 * Lifecycle calls go straight to the wrapped service, and open returns this wrapper so callers
 * keep using Path keys.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.iterate.mountainduck.sync.cache.LocalCache;

import com.dd.plist.NSDictionary;

import java.util.concurrent.Future;

public class ProxyLocalCacheMetadataService implements MetadataService<Path> {

    private final LocalCache cache;
    private final MetadataService<Local> proxy;

    public ProxyLocalCacheMetadataService(final MetadataService<Local> proxy, final LocalCache cache) {
        this.cache = cache;
        this.proxy = proxy;
    }

    @Override
    public void flush() {
        proxy.flush();
    }

    @Override
    public Future<Boolean> write(final Path f, final MetadataStorage.Key key, final NSDictionary dictionary) {
        // Metadata for a remote path is attached to its cached local file, so two paths that map
        // to the same local file share entries.
        return proxy.write(cache.toLocal(f), key, dictionary);
    }

    @Override
    public NSDictionary read(final Path f, final MetadataStorage.Key key) {
        return proxy.read(cache.toLocal(f), key);
    }

    @Override
    public Future<Boolean> delete(final Path f, final MetadataStorage.Key key) {
        return proxy.delete(cache.toLocal(f), key);
    }

    @Override
    public void evict(final Path file) {
        proxy.evict(cache.toLocal(file));
    }

    @Override
    public void purge(final Path f, final boolean retain) {
        proxy.purge(cache.toLocal(f), retain);
    }

    @Override
    public MetadataService<Path> open(final Local directory) throws LocalAccessDeniedException {
        proxy.open(directory);
        return this;
    }

    @Override
    public void close() {
        proxy.close();
    }

    @Override
    public void destroy() {
        proxy.destroy();
    }
}
