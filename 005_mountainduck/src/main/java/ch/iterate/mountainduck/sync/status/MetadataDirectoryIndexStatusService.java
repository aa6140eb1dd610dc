/*
 * Stores and reads the time a directory was last indexed, under the indexed metadata key. Reads go
 * through the inherited CacheExpiryStatusService read, which uses the same key and an expiry taken
 * from a preference. Writes go straight to the metadata service.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetadataDirectoryIndexStatusService extends CacheExpiryStatusService implements DirectoryIndexStatusService {
    private static final Logger log = LogManager.getLogger(MetadataDirectoryIndexStatusService.class.getName());

    private final Preferences preferences
            = PreferencesFactory.get();

    private final MetadataService<Path> metadata;

    public MetadataDirectoryIndexStatusService(final MetadataService<Path> metadata) {
        super(MetadataStorage.Key.indexed, metadata);
        this.metadata = metadata;
        // Setting the expiry in the constructor means it already applies to the very first read.
        this.withExpiry(preferences.getLong("fs.monitor.index.expire.ms"));
    }

    @Override
    public Long getLastUpdated(final Path directory) {
        return this.read(directory);
    }

    @Override
    public void setLastUpdated(final Path directory, final Long timestamp) {
        log.debug("Set timestamp {} for {}", timestamp, directory);
        // The timestamp is wrapped by the key's toDictionary before it is written, and it is never
        // passed through the expiry logic that reads use.
        metadata.write(directory, MetadataStorage.Key.indexed, MetadataStorage.Key.indexed.toDictionary(timestamp));
    }
}
