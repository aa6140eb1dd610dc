/*
 * Loads a vault through LoadVaultWorker and then pushes the directory's current attributes into
 * the cache callbacks taken from fs at construction.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Vault;
import ch.cyberduck.core.vault.VaultLoader;
import ch.cyberduck.core.worker.LoadVaultWorker;
import ch.iterate.mountainduck.sync.cache.CacheCallbacks;

public class FilesystemLoadVaultWorker extends LoadVaultWorker {

    private final CacheCallbacks cache;
    private final Path directory;


    public FilesystemLoadVaultWorker(final FilesystemOperations<?> fs, final VaultLoader loader, final Path directory) {
        super(loader, directory);
        this.cache = fs.getCacheCallbacks();
        this.directory = directory;
    }

    @Override
    public Vault run(final Session<?> session) throws BackgroundException {
        // Runs first, so the cache is updated only after a successful load. An exception here
        // leaves the cached attributes untouched.
        final Vault vault = super.run(session);
        // Update cached attributes of vault directory
        cache.setattr(directory, directory.attributes(), false);
        return vault;
    }
}
