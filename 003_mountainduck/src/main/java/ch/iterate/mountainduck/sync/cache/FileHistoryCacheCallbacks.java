/*
 * Wraps a full set of cache callbacks and sends attribute updates, deletes and placeholders
 * through file-history helpers built around the same proxy. Every other method, including getattr,
 * is inherited from ProxyCacheCallbacks. Each helper calls the proxy directly, so history is
 * written after the wrapped operation returns.
 */
package ch.iterate.mountainduck.sync.cache;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.fs.MountResolver;
import ch.iterate.mountainduck.sync.history.FileHistory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;

import java.util.Set;

/**
 * Log all changes to file history
 */
public class FileHistoryCacheCallbacks extends ProxyCacheCallbacks {

    private final FileHistoryCacheAttributesCallbacks setattr;
    private final FileHistoryCacheDeleteCallback delete;
    private final FileHistoryCachePlaceholderCallback placeholder;

    public FileHistoryCacheCallbacks(final CacheCallbacks proxy, final Host bookmark, final FileHistory history, final MetadataService<Path> metadata, final MountResolver mount) {
        super(proxy);
        // The helpers wrap the proxy, not this object, so their calls do not come back through
        // these overrides.
        this.setattr = new FileHistoryCacheAttributesCallbacks(proxy, bookmark, history, metadata, mount);
        this.delete = new FileHistoryCacheDeleteCallback(proxy, bookmark, history, mount);
        this.placeholder = new FileHistoryCachePlaceholderCallback(proxy, bookmark, history, metadata, mount);
    }

    @Override
    public boolean setattr(final Path file, final PathAttributes attributes, final boolean prune) throws BackgroundException {
        return setattr.setattr(file, attributes, prune);
    }

    @Override
    public Set<Path> delete(final Path file) throws BackgroundException {
        // The helper does not override the one-argument delete, so its interface default supplies
        // the current time and calls the timestamped delete.
        return delete.delete(file);
    }

    @Override
    public Set<Path> delete(final long timestamp, final Path file) throws BackgroundException {
        return delete.delete(timestamp, file);
    }

    @Override
    public boolean placeholder(final Path file, final PathAttributes attr) throws BackgroundException {
        // Placeholder creation is handed to its history helper, which sees the same proxy as the
        // other two helpers.
        return placeholder.placeholder(file, attr);
    }
}
