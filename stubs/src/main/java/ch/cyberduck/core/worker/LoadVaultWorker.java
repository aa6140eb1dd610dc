/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Vault;
import ch.cyberduck.core.vault.VaultLoader;

import java.text.MessageFormat;

/**
 * Unlocks the vault in a folder
 */
public class LoadVaultWorker extends Worker<Vault> {
    private final VaultLoader loader;
    private final Path directory;

    public LoadVaultWorker(final VaultLoader loader, final Path directory) {
        this.loader = loader;
        this.directory = directory;
    }

    @Override
    public Vault run(final Session<?> session) throws BackgroundException {
        return loader.load(session, directory);
    }

    @Override
    public String getActivity() {
        return MessageFormat.format(LocaleFactory.localizedString("Unlock Vault {0}", "Cryptomator"), directory.getName());
    }
}
