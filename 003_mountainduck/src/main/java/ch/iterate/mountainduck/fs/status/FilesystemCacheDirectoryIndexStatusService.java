/*
 * Reports whether a directory's listing in the filesystem cache is fresh. The last-update time is
 * kept in the timestamp attribute of the cached entry, and setLastUpdated writes it there.
 * getStatus compares the age of that time with the fs.monitor.index.expire.ms preference. A
 * listing older than that limit reports remote, a newer one reports local, and an uncached
 * directory reports unknown.
 */
package ch.iterate.mountainduck.fs.status;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.FilesystemCache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FilesystemCacheDirectoryIndexStatusService implements DirectoryIndexStatusService {
    private static final Logger log = LogManager.getLogger(FilesystemCacheDirectoryIndexStatusService.class.getName());
    private final Preferences preferences
            = PreferencesFactory.get();

    private final FilesystemCache cache;

    public FilesystemCacheDirectoryIndexStatusService(final FilesystemCache cache) {
        this.cache = cache;
    }

    @Override
    public Status getStatus(final Path directory) {
        if(cache.isCached(directory)) {
            final Long ts = this.getLastUpdated(directory);
            // Example: with an expiry of 60000 and a listing last updated 90000 ms ago, 90000 >
            // 60000 gives remote. Had it been updated 30000 ms ago, the result would be local. An
            // age exactly equal to the expiry still counts as local.
            if(System.currentTimeMillis() - ts
                    > preferences.getLong("fs.monitor.index.expire.ms")) {
                if(log.isDebugEnabled()) {
                    log.warn(String.format("Return status %s", SyncState.remote));
                }
                return new Status(SyncState.remote);
            }
            return new Status(SyncState.local);
        }
        // Without a cache entry there is no timestamp to compare against.
        log.warn(String.format("Directory %s not cached", directory));
        return new Status(SyncState.unknown);
    }

    @Override
    public Long getLastUpdated(final Path directory) {
        return cache.get(directory).attributes().getTimestamp();
    }

    @Override
    public void setLastUpdated(final Path directory, final Long timestamp) {
        if(log.isDebugEnabled()) {
            log.debug(String.format("Set timestamp %d for %s", timestamp, directory));
        }
        // Writes into the cached entry's attributes, which is where getLastUpdated and getStatus
        // read it back.
        cache.get(directory).attributes().setTimestamp(timestamp);
    }
}
