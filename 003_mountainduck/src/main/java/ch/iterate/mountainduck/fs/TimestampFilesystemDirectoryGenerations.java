/*
 * Keeps a generation value for each directory, equal to the wall-clock millisecond of its last
 * increment, in an LRU cache. get creates a value the first time a directory is seen, increment
 * only ever moves a value forward, and remove and clear drop entries. Every lookup wraps the
 * directory in a new FilesystemCacheReference, so entries are matched by that reference's
 * equality.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.CacheReference;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.cache.LRUCache;
import ch.cyberduck.core.preferences.PreferencesFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Directory generation id represents the timestamp in milliseconds of the last increment
 */
public class TimestampFilesystemDirectoryGenerations implements FilesystemDirectoryGenerations {
    private static final Logger log = LogManager.getLogger(TimestampFilesystemDirectoryGenerations.class.getName());

    /**
     * The loader stamps the current time; the expiry comes from the fs.readdir.cache.expiry.ms
     * preference.
     */
    private final LRUCache<CacheReference<Path>, Long> generations = LRUCache.usingLoader(
            r -> System.currentTimeMillis(), null, -1L, PreferencesFactory.get().getLong("fs.readdir.cache.expiry.ms"), false);

    @Override
    public Long get(final Path directory) {
        // A directory that is unknown or has been evicted gets its value through increment, which
        // stores the current time.
        if(generations.contains(new FilesystemCacheReference(directory))) {
            return generations.get(new FilesystemCacheReference(directory));
        }
        return this.increment(directory);
    }

    @Override
    public Long increment(final Path directory) {
        log.debug("Increment generation of directory {}", directory);
        if(generations.contains(new FilesystemCacheReference(directory))) {
            final long now = System.currentTimeMillis();
            // Only a strictly later time replaces the stored one, so a clock that reads the same
            // or goes back keeps the old value; for example, stored 1000 and now 1000 returns
            // 1000.
            if(now > generations.get(new FilesystemCacheReference(directory))) {
                generations.put(new FilesystemCacheReference(directory), now);
            }
            else {
                log.debug("Skip updating generation to {} for {}", now, directory);
            }
        }
        else {
            generations.put(new FilesystemCacheReference(directory), System.currentTimeMillis());
        }
        // Reads the value back from the cache, so the caller gets the stored generation whichever
        // branch ran.
        return generations.get(new FilesystemCacheReference(directory));
    }

    @Override
    public void clear() {
        generations.clear();
    }

    @Override
    public void remove(final Path directory) {
        log.debug("Remove generation of directory {}", directory);
        generations.remove(new FilesystemCacheReference(directory));
    }
}
