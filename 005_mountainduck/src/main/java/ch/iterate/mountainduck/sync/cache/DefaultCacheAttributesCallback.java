/*
 * Applies server attributes to the cached copy of a remote file and skips the update when the
 * stored metadata shows no change. setattr returns true when the cache attributes were written and
 * false when only the type was refreshed. getattr reads attributes back from the cache.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.serializer.PathAttributesDictionary;
import ch.iterate.mountainduck.fs.FilesystemOperations;
import ch.iterate.mountainduck.service.LocalCacheAliasResolver;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import com.dd.plist.NSDictionary;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultCacheAttributesCallback implements CacheAttributesCallback {
    private static final Logger log = LogManager.getLogger(DefaultCacheAttributesCallback.class.getName());

    private final LocalCache<?> cache;

    private final MetadataService<Path> metadata;
    private final LocalCacheAliasResolver resolver;
    private final FilesystemOperations<?> operations;

    public DefaultCacheAttributesCallback(final LocalCache<?> cache, final MetadataService<Path> metadata,
                                          final LocalCacheAliasResolver alias, final FilesystemOperations<?> operations) {
        this.cache = cache;
        this.metadata = metadata;
        this.resolver = alias;
        this.operations = operations;
    }

    @Override
    public boolean setattr(final Path file, final PathAttributes attr, final boolean prune) throws AccessDeniedException {
        final NSDictionary meta = metadata.read(file, MetadataStorage.Key.metadata);
        // Without stored server metadata there is nothing to compare against, so the attributes
        // are always applied.
        if(null == meta) {
            log.debug("No previous metadata from server for file {}", file);
            // The resolver maps the remote path to the alias that is passed along to the cache.
            cache.setattr(file, resolver.resolve(file), attr, prune);
            return true;
        }
        else {
            // The file type is recorded in metadata whenever earlier metadata exists, whether or
            // not the attributes changed.
            metadata.write(file, MetadataStorage.Key.type, MetadataStorage.Key.type.toDictionary(file.getType()));
            final PathAttributes previous = new PathAttributesDictionary().deserialize(meta);

            // Only update the cache when the attributes differ from the previously stored metadata
            if(changed(operations, file, previous, attr)) {
                cache.setattr(file, resolver.resolve(file), attr, prune);
                return true;
            }
            else {
                log.warn("Skip updating metadata for {}", file);
                // Even with unchanged attributes, the type of the cached entry is still set for
                // the resolved alias.
                cache.settype(file, resolver.resolve(file));
                return false;
            }
        }
    }

    public PathAttributes getattr(final Path file) throws BackgroundException {
        return cache.getattr(file);
    }
}
