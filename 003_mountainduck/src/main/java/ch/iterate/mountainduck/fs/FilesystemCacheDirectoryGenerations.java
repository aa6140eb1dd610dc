/*
 * Wraps another FilesystemDirectoryGenerations and invalidates the FilesystemCache entry for a
 * directory whenever its generation is incremented or removed, then delegates the call.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;

public class FilesystemCacheDirectoryGenerations extends DelegatingFilesystemDirectoryGenerations {
    private final FilesystemCache cache;

    public FilesystemCacheDirectoryGenerations(FilesystemDirectoryGenerations proxy, FilesystemCache cache) {
        super(proxy);
        this.cache = cache;
    }

    @Override
    public Long increment(final Path directory) {
        // Invalidation runs before delegating, so the cached entry is already gone when the new
        // generation is stored.
        cache.invalidate(directory);
        return super.increment(directory);
    }

    @Override
    public void remove(final Path directory) {
        cache.invalidate(directory);
        super.remove(directory);
    }
}
