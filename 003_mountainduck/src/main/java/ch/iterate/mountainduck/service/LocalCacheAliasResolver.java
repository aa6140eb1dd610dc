/*
 * Resolves a path to a local file through a wrapped alias resolver first and, when that yields
 * null, through the local cache. Alias creation and string lookups go straight to the wrapped
 * resolver.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.sync.cache.LocalCache;

/**
 * Resolve alias to local file. Use fallback to resolve with cache when alias not found.
 */
public class LocalCacheAliasResolver implements LocalAliasResolver {

    private final LocalCache<?> cache;
    private final LocalAliasResolver proxy;

    public LocalCacheAliasResolver(final LocalCache<?> cache, final LocalAliasResolver proxy) {
        this.cache = cache;
        this.proxy = proxy;
    }

    @Override
    public String create(final Local file) {
        return proxy.create(file);
    }

    @Override
    public Local resolve(final String bookmark) {
        return proxy.resolve(bookmark);
    }

    @Override
    public Local resolve(final Path file) {
        // The wrapped resolver's resolve(Path) runs, so its own fallbacks apply before the cache
        // is tried.
        final Local resolved = proxy.resolve(file);
        if(null != resolved) {
            return resolved;
        }
        // log is the logger constant inherited from LocalAliasResolver.
        log.debug("Failure resolving alias for {} with {}", file, proxy);
        final Local local = cache.toLocal(file);
        // Null means neither the alias nor the cache knows the file, and callers must handle that.
        if(null == local) {
            log.warn("Failure resolving file {} in cache {}", file, cache);
            return null;
        }
        return local;
    }
}
