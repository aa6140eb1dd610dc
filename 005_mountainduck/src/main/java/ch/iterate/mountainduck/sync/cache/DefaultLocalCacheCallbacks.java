/*
 * Builds the default set of cache callbacks, one per cache operation, all working on the same
 * cache. The add, attributes and rename callbacks share the metadata service. The add, delete,
 * placeholder, truncate and rename callbacks share the listener, so their status events all reach
 * one place.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FilesystemOperations;
import ch.iterate.mountainduck.service.LocalCacheAliasResolver;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.queue.SyncQueue;

public class DefaultLocalCacheCallbacks extends ProxyCacheCallbacks {

    public DefaultLocalCacheCallbacks(final LocalCache<?> cache, final MetadataService<Path> metadata,
                                      final LocalCacheAliasResolver alias, final SyncQueue.Listener listener,
                                      final FilesystemOperations<?> operations) {
        // The arguments are positional, so their order must match the parameter order of the
        // ProxyCacheCallbacks constructor.
        super(new DefaultCacheFindCallback(cache),
                new DefaultCacheAddCallback(cache, metadata, listener),
                new DefaultCacheDeleteCallback(cache, listener),
                new DefaultCachePlaceholderCallback(cache, listener),
                new DefaultCacheAttributesCallback(cache, metadata, alias, operations),
                new DefaultCacheTruncateCallback(cache, listener),
                new DefaultCacheInvalidateCallback(cache),
                new DefaultCacheRenameCallback(cache, metadata, listener)
        );
    }
}
