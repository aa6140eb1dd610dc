/*
 * Decides whether a file's locally cached copy is still fresh. It compares the current time with a
 * timestamp read from metadata under the key given at construction. A placeholder entry is checked
 * first and wins. An unset expiry or a missing timestamp gives unknown, so a chain can defer to
 * later services. Otherwise an age at or beyond the expiry gives remote, and a younger one gives
 * local.
 */
package ch.iterate.mountainduck.sync.status;

import ch.cyberduck.core.Path;
import ch.iterate.mountainduck.fs.FileStatusService;
import ch.iterate.mountainduck.sync.metadata.MetadataService;
import ch.iterate.mountainduck.sync.metadata.MetadataStorage;

import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Use local file if newer than expiry
 */
public class CacheExpiryStatusService implements FileStatusService {
    private static final Logger log = LogManager.getLogger(CacheExpiryStatusService.class.getName());

    private final MetadataService<Path> metadataService;
    private final MetadataStorage.Key key;

    /**
     * -1 means no expiry has been set, so getStatus answers only placeholder or unknown until
     * withExpiry replaces it.
     */
    private long expiry = -1L;

    public CacheExpiryStatusService(final MetadataStorage.Key key, final MetadataService<Path> metadataService) {
        this.key = key;
        this.metadataService = metadataService;
    }

    @Override
    public Status getStatus(final Path file, final EnumSet<Status.Flags> flags) {
        if(metadataService.read(file, MetadataStorage.Key.placeholder) != null) {
            return new Status(SyncState.placeholder);
        }
        if(-1L == expiry) {
            log.warn("Expiry not set");
            return new Status(SyncState.unknown);
        }
        long read = this.read(file);
        // A -1 timestamp is treated as absent.
        if(-1L == read) {
            log.warn("Missing key {} for file {}", key, file);
            return new Status(SyncState.unknown);
        }
        // With expiry 60000, a file stamped 10000 ms ago is local, and one stamped exactly 60000
        // ms ago is remote because the test is >=.
        if(System.currentTimeMillis() - read >= expiry) {
            log.warn("Local cache expired for {}. Return status {}", file, SyncState.remote);
            return new Status(SyncState.remote);
        }
        return new Status(SyncState.local);
    }

    protected long read(final Path file) {
        return key.toTimestamp(metadataService.read(file, key));
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public CacheExpiryStatusService withExpiry(long expiry) {
        log.debug("Use expiry {}", expiry);
        this.expiry = expiry;
        return this;
    }
}
