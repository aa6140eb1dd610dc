/*
 * Wraps cache callbacks so that each change to the cached tree also signals a
 * FileProviderReloadService built from the given FileProviderManagerInitializer. Every override
 * calls the wrapped callbacks first and signals only afterwards, so if the wrapped call throws, no
 * signal is sent.
 */
package ch.iterate.mountainduck.fileprovider;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.BackgroundException;
import ch.iterate.mountainduck.service.ReloadService;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;
import ch.iterate.mountainduck.sync.cache.ProxyCacheCallbacks;

import java.util.Set;

/**
 * Forwards calls to an embedded worker for handling
 */
public class SignalingFileProviderChangeCallback extends ProxyCacheCallbacks {
    /**
     * Created here from the initializer, one per callback instance.
     */
    private final FileProviderReloadService provider;

    public SignalingFileProviderChangeCallback(final FileProviderManagerInitializer provider, final CacheCallbacks worker) {
        super(worker);
        this.provider = new FileProviderReloadService(provider);
    }

    /**
     * Invalidation has no result to test, so it always signals.
     */
    @Override
    public void invalidate(Path workdir) {
        super.invalidate(workdir);
        provider.signal();
    }

    @Override
    public void invalidate(final Path workdir, ReloadService.Change change) {
        super.invalidate(workdir, change);
        provider.signal();
    }

    /**
     * Stamps the deletion with the current time and goes through the timestamped overload, so that
     * overload's signaling rule applies.
     */
    public Set<Path> delete(final Path file) throws BackgroundException {
        return this.delete(System.currentTimeMillis(), file);
    }

    @Override
    public Set<Path> delete(long timestamp, final Path file) throws BackgroundException {
        final Set<Path> result = super.delete(timestamp, file);
        // An empty result means nothing was removed, so no signal is sent.
        if(result.isEmpty()) {
            return result;
        }
        provider.signal();
        return result;
    }

    @Override
    public boolean rename(final Path from, final Path to) throws BackgroundException {
        // Rename, placeholder and setattr signal only when the wrapped call returns true.
        if(super.rename(from, to)) {
            provider.signal();
            return true;
        }
        return false;
    }

    @Override
    public boolean placeholder(final Path file, final PathAttributes attributes) throws BackgroundException {
        if(super.placeholder(file, attributes)) {
            provider.signal();
            return true;
        }
        return false;
    }

    @Override
    public boolean setattr(final Path file, final PathAttributes attributes, boolean deletelocalonly) throws BackgroundException {
        if(super.setattr(file, attributes, deletelocalonly)) {
            provider.signal();
            return true;
        }
        return false;
    }

    @Override
    public void truncate(final Path file) throws BackgroundException {
        // Truncation returns nothing, so it always signals after the wrapped call completes.
        super.truncate(file);
        provider.signal();
    }
}
