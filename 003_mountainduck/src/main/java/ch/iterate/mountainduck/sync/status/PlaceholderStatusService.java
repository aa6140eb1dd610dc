/*
 * Derives status from metadata alone. A missing metadata entry means local, a placeholder entry
 * means placeholder, and anything else means synced. It never answers unknown, so in a chain it
 * ends the search. reset is passed to the proxy, which by default is a static service answering
 * unknown.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import java.util.EnumSet;

/**
 * Use placeholder metadata as local status
 */
public class PlaceholderStatusService implements FileStatusService {
    private final MetadataService<Path> metadata;

    /**
     * Used only by reset; getStatus never consults it.
     */
    private final FileStatusService proxy;

    public PlaceholderStatusService(final MetadataService<Path> metadata) {
        this(metadata, new StaticStatusService(new Status(SyncState.unknown)));
    }

    public PlaceholderStatusService(final MetadataService<Path> metadata, final FileStatusService proxy) {
        this.metadata = metadata;
        this.proxy = proxy;
    }

    @Override
    public Status reset(final Path file, final Status status) {
        return proxy.reset(file, status);
    }

    @Override
    public Status getStatus(final Path file, final EnumSet<Status.Flags> flags) {
        if(null == metadata.read(file, MetadataStorage.Key.metadata)) {
            // No metadata. Return local
            return new Status(SyncState.local);
        }
        // Placeholder is checked only after metadata is known to exist, so a placeholder key
        // without a metadata entry still reports local.
        if(null != metadata.read(file, MetadataStorage.Key.placeholder)) {
            // Placeholder set in metadata. Return placeholder
            return new Status(SyncState.placeholder);
        }
        return new Status(SyncState.synced);
    }
}
