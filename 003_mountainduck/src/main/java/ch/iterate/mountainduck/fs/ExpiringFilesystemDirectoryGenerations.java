/*
 * Keeps a generation number for each directory in an expiring LRU cache keyed by
 * FilesystemCacheReference. increment stamps a directory with the current time and returns it, get
 * reads that stamp back, and remove or clear drop entries, after which get falls back to the
 * loader.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.CacheReference;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.cache.LRUCache;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExpiringFilesystemDirectoryGenerations implements FilesystemDirectoryGenerations {

    private static final Logger log = LogManager.getLogger(ExpiringFilesystemDirectoryGenerations.class.getName());

    /**
     * The loader returns null, so a directory that was never incremented, or was removed or
     * cleared, has no generation. The second argument is read from the fs.readdir.cache.expiry.ms
     * preference.
     */
    private final LRUCache<CacheReference<Path>, Long> generations = LRUCache.usingLoader(new Function<CacheReference<Path>, Long>() {
        @Override
        public Long apply(final CacheReference<Path> key) {
            return null;
        }
    }, PreferencesFactory.get().getLong("fs.readdir.cache.expiry.ms"));

    @Override
    public Long get(Path directory) {
        return generations.get(new FilesystemCacheReference(directory));
    }

    @Override
    public Long increment(final Path directory) {
        if(log.isDebugEnabled()) {
            log.debug(String.format("Increment generation of directory %s", directory));
        }
        // The generation is wall-clock milliseconds rather than a counter.
        final Long generation = System.currentTimeMillis();
        generations.put(new FilesystemCacheReference(directory), generation);
        return generation;
    }

    @Override
    public void clear() {
        generations.clear();
    }

    @Override
    public void remove(final Path directory) {
        if(log.isDebugEnabled()) {
            log.debug(String.format("Remove generation of directory %s", directory));
        }
        generations.remove(new FilesystemCacheReference(directory));
    }
}
