/*
 * Judges whether a directory listing in the filesystem cache is fresh. It uses the timestamp on
 * the cached listing's attributes as the last update time. An uncached directory gives unknown. A
 * cached one older than the configured interval gives remote, otherwise local. getLastUpdated and
 * setLastUpdated both go through cache.get, so they read and write that same attribute.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.fs.FilesystemCache;

import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Use fs.monitor.index.expire.ms to determine expiry
 */
public class FilesystemCacheDirectoryIndexStatusService implements DirectoryIndexStatusService {
    private static final Logger log = LogManager.getLogger(FilesystemCacheDirectoryIndexStatusService.class.getName());

    /**
     * The expiry interval is read from preferences on every call, so changing the setting applies
     * to the next check.
     */
    private final Preferences preferences = PreferencesFactory.get();

    private final FilesystemCache cache;

    public FilesystemCacheDirectoryIndexStatusService(final FilesystemCache cache) {
        this.cache = cache;
    }

    @Override
    public Status getStatus(final Path directory, final EnumSet<Status.Flags> flags) {
        if(cache.isCached(directory)) {
            // Check last update if directory was list before and is older than expiration interval
            final Long ts = this.getLastUpdated(directory);
            // The comparison is strict: with an interval of 30000, a listing exactly 30000 ms old
            // is still local.
            if(System.currentTimeMillis() - ts > preferences.getLong("fs.monitor.index.expire.ms")) {
                if(log.isDebugEnabled()) {
                    log.warn("Return status {}", SyncState.remote);
                }
                return new Status(SyncState.remote);
            }
            return new Status(SyncState.local);
        }
        log.warn("Directory {} not cached", directory);
        return new Status(SyncState.unknown);
    }

    @Override
    public Long getLastUpdated(final Path directory) {
        return cache.get(directory).attributes().getTimestamp();
    }

    @Override
    public void setLastUpdated(final Path directory, final Long timestamp) {
        log.debug("Set timestamp {} for {}", timestamp, directory);
        cache.get(directory).attributes().setTimestamp(timestamp);
    }
}
