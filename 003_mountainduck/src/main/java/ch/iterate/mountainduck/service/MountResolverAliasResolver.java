/*
 * Resolves a path through a wrapped alias resolver and, if that returns null, through the mount
 * resolver. Creating aliases and resolving alias strings are delegated unchanged.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.MountResolver;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resolve alias to local file. Use fallback to resolve with mount resolver when alias not found.
 */
public class MountResolverAliasResolver implements LocalAliasResolver {
    private static final Logger log = LogManager.getLogger(MountResolverAliasResolver.class.getName());

    private final MountResolver mount;
    private final LocalAliasResolver proxy;

    public MountResolverAliasResolver(final MountResolver mount, final LocalAliasResolver proxy) {
        this.mount = mount;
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
        // The wrapped resolver's result wins whenever it is non-null.
        final Local resolved = proxy.resolve(file);
        if(null != resolved) {
            return resolved;
        }
        // The mount resolver's answer is returned as is, without the logging the cache-based
        // resolver does.
        return mount.resolve(file);
    }
}
