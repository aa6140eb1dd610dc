/*
 * Locks a vault through LockVaultWorker and then updates the cached attributes of the returned
 * home path. It uses the cache callbacks taken from the operations object at construction.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.vault.VaultRegistry;
import ch.cyberduck.core.worker.LockVaultWorker;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;

public class FilesystemLockVaultWorker extends LockVaultWorker {

    private final CacheCallbacks cache;

    public FilesystemLockVaultWorker(final FilesystemOperations<?> operations, final VaultRegistry registry, final Path directory) {
        super(registry, directory);
        this.cache = operations.getCacheCallbacks();
    }

    @Override
    public Path run(final Session<?> session) throws BackgroundException {
        // The path written to the cache is the one the superclass returns, not the constructor's
        // directory. A failure here skips the cache update.
        final Path home = super.run(session);
        // Update cached attributes of vault home
        cache.setattr(home, home.attributes(), false);
        return home;
    }
}
