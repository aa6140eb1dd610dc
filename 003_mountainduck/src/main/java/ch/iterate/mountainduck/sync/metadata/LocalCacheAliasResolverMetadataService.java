/*
 * Lets callers address metadata by remote Path while the proxy stores it under local cache files.
 * Each per-file call first maps the Path to a Local through the resolver and then forwards the
 * call. When the resolver returns null, write and delete return completed false futures, read
 * returns null, and evict and purge do nothing. flush, destroy, open and close reach the proxy
 * unchanged.
 */
package ch.iterate.mountainduck.sync.metadata;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.iterate.mountainduck.service.LocalCacheAliasResolver;

import com.dd.plist.NSDictionary;

import java.util.concurrent.Future;

import org.apache.commons.lang3.concurrent.ConcurrentUtils;

public class LocalCacheAliasResolverMetadataService implements MetadataService<Path> {

    private final MetadataService<Local> proxy;
    private final LocalCacheAliasResolver resolver;

    public LocalCacheAliasResolverMetadataService(final MetadataService<Local> proxy, final LocalCacheAliasResolver alias) {
        this.proxy = proxy;
        this.resolver = alias;
    }

    @Override
    public Future<Boolean> write(final Path file, final MetadataStorage.Key key, final NSDictionary dictionary) {
        // The resolver is asked again on every call; nothing here keeps earlier results.
        final Local resolved = resolver.resolve(file);
        if(null == resolved) {
            return ConcurrentUtils.constantFuture(false);
        }
        return proxy.write(resolved, key, dictionary);
    }

    @Override
    public NSDictionary read(final Path file, final MetadataStorage.Key key) {
        final Local resolved = resolver.resolve(file);
        if(null == resolved) {
            return null;
        }
        return proxy.read(resolved, key);
    }

    @Override
    public Future<Boolean> delete(final Path file, final MetadataStorage.Key key) {
        final Local resolved = resolver.resolve(file);
        if(null == resolved) {
            return ConcurrentUtils.constantFuture(false);
        }
        return proxy.delete(resolved, key);
    }

    @Override
    public void flush() {
        proxy.flush();
    }

    @Override
    public void destroy() {
        proxy.destroy();
    }

    @Override
    public void evict(final Path file) {
        final Local resolved = resolver.resolve(file);
        if(null == resolved) {
            return;
        }
        proxy.evict(resolved);
    }

    @Override
    public void purge(final Path file, final boolean retain) {
        final Local resolved = resolver.resolve(file);
        if(null == resolved) {
            return;
        }
        // The proxy's purge runs on the resolved Local, so the proxy decides which keys are
        // deleted and whether retain=false evicts.
        proxy.purge(resolved, retain);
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
}
