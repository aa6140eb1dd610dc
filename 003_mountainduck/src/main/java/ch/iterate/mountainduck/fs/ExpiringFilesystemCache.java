/*
 * Decorates a FilesystemCache so that listings can be turned off entirely or treated as stale
 * after a fixed age. Only isValid is overridden. Storage and lookup stay with the wrapped cache.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.AttributedListAttributes;
import ch.cyberduck.core.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExpiringFilesystemCache extends ProxyFilesystemCache {
    private static final Logger log = LogManager.getLogger(ExpiringFilesystemCache.class.getName());

    private final boolean enable;

    /**
     * Maximum age in milliseconds, compared against the listing's timestamp. The value -1, the
     * default of the two-argument constructor, turns expiry off.
     */
    private final Long duration;

    public ExpiringFilesystemCache(final FilesystemCache proxy, final boolean enable) {
        this(proxy, enable, -1L);
    }

    public ExpiringFilesystemCache(final FilesystemCache proxy, final boolean enable, final Long expireDuration) {
        super(proxy);
        this.enable = enable;
        this.duration = expireDuration;
    }

    @Override
    public boolean isValid(final Path directory) {
        if (enable) {
            boolean valid = super.isValid(directory);
            if (valid) {
                if (-1L == duration) {
                    log.debug("Expiry disabled for cache of {}", directory);
                } else {
                    // Looked up only after the wrapped cache reports the entry valid, so an entry
                    // is present here.
                    final AttributedListAttributes<Path> attributes = get(directory).attributes();
                    final Long timestamp = attributes.getTimestamp();
                    // With a duration of 60000 and a listing stamped at t, a check at t+60001
                    // returns false.
                    if (timestamp + duration < System.currentTimeMillis()) {
                        log.info("Cache for {} from {} expired", directory, timestamp);
                        return false;
                    }
                }
            }
            return valid;
        } else {
            log.warn("Caching disabled for {}", directory);
            // With caching disabled, every directory is reported invalid, whatever the wrapped
            // cache holds.
            return false;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ExpiringFilesystemCache{");
        sb.append("enable=").append(enable);
        sb.append(", duration=").append(duration);
        sb.append('}');
        return sb.toString();
    }

}
